/*
 * Builds a three-tab settings form (General, Messenger, Hotmail), fills its check items and
 * start-service chooser from RmsStore, and lets the user toggle them. On save, it writes the
 * values back and applies them to sound masks, alerts, text-input mode, the mail screen and the
 * server connection. The constructor does all loading and layout once, and restore() then puts the
 * form and its command menu on the main canvas. Toggles all pass through onItemAdded, whether they
 * come from the items' own listeners or from onAction command 0. currentTab, kept current by
 * onProgress, decides which list command 0 and onItemRemoved read. Save and back both end by
 * calling restore() on the screen that opened this one.
 */
package ini.gui;

import javax.microedition.lcdui.Image;

import unnamed.ByteIndex;
import unnamed.Callback2;
import unnamed.ChannelListener;
import unnamed.ComboBox;
import unnamed.ConnectionManager;
import unnamed.FocusableItem;
import unnamed.IconLabel;
import unnamed.IconTextItem;
import unnamed.ImageCache;
import unnamed.ItemListBox;
import unnamed.ItemListener;
import unnamed.Listener;
import unnamed.MainCanvas;
import unnamed.MenuList;
import unnamed.Strings;
import unnamed.NotificationQueue;
import unnamed.PlatformInfo;
import unnamed.RmsStore;
import unnamed.ScrollableItemList;
import unnamed.Separator;
import unnamed.SoundManager;
import unnamed.Spacer;
import unnamed.StyledText;
import unnamed.TextFonts;
import unnamed.TextInput;
import unnamed.TextLabel;
import unnamed.Widget;

/**
 * One instance serves as the listener for every check item, the chooser, the tab box and the
 * command menu. Its callbacks therefore tell sources apart by reference comparison against the
 * item fields.
 */
public final class SettingsScreen implements ChannelListener, Listener, ItemListener, ScreenCallback, Callback2 {
   private ScrollableItemList messengerList;
   private ScrollableItemList generalList;
   private ScrollableItemList hotmailList;
   private IconTextItem messengerVibrate;
   private IconTextItem messengerSound;
   private IconTextItem notifyOnline;
   private IconTextItem notifyImSms;
   private IconTextItem saveSentMessages;
   private IconTextItem hotmailVibrate;
   private IconTextItem hotmailSound;
   private IconTextItem notifyEmailSms;
   private IconTextItem turnOnNotifications;
   private IconTextItem nativeInputText;
   /**
    * The screen to return to; its restore() is called after both save and back.
    */
   private ScreenCallback listener;
   private MainCanvas activeDisplay;
   private MenuList commandHandler;
   /**
    * Canvas captured in the constructor and used for busy state and repaints; activeDisplay is
    * fetched again on each restore().
    */
   private MainCanvas display;
   private Separator spacer;
   private StyledText saveCommand;
   private StyledText backCommand;
   private ItemListBox tabbedForm;
   private ComboBox serviceChooser;
   /**
    * Index of the tab shown: 0 General, 1 Messenger, 2 Hotmail. This matches the insertItem order
    * at the end of the constructor.
    */
   private int currentTab = 0;
   /**
    * The was* flags hold the stored values loaded at construction. On save they are compared with
    * the current state, so the server is only told about settings that actually changed.
    */
   private boolean wasNotifyImSms;
   private boolean wasTurnOnNotifications;
   private boolean wasNotifyEmailSms;
   /**
    * Tab the screen was opened on. When it is 0, save skips all server notification calls, even if
    * the user later switched tabs.
    */
   private int initialTab;
   /**
    * Set to true only after the list's items are added; onItemRemoved reads the list's selection
    * only once it is set.
    */
   private boolean messengerReady = false;
   private boolean hotmailReady = false;
   public SettingsScreen(ScreenCallback listener, int initialTab) {
      this.listener = listener;
      this.messengerList = new ScrollableItemList(null, false, true, (byte)1, true);
      this.generalList = new ScrollableItemList(null, false, true, (byte)1, true);
      this.hotmailList = new ScrollableItemList(null, false, true, (byte)1, true);
      this.initialTab = initialTab;
      this.currentTab = initialTab;
      this.display = ItMobile.getMainCanvas();
      // Check items and the chooser take three quarters of the canvas width, e.g. 240 pixels gives
      // 180.
      int itemWidth = this.display.getWidth2() * 3 / 4;
      // The whole build runs between beginBusy and endBusy, closed at the end of the constructor.
      this.display.beginBusy();
      this.tabbedForm = new ItemListBox(false);
      this.tabbedForm.badgeImage = ImageCache.loadImage("/setupScreenHeader.png");
      this.tabbedForm.setPrimaryText(Strings.getText("Configuration"));
      this.tabbedForm.addListener(this);
      ItMobile.styleTabs(this.tabbedForm);
      // Both listed device models get the "3" header images; every other device gets the "2" set.
      if(!PlatformInfo.getInstance().isModel("m7600") && !PlatformInfo.getInstance().isModel("kp570")) {
         this.tabbedForm.setHeaderFillImage(ImageCache.loadImage("/topFull2.png"));
         this.tabbedForm.headerImage = ImageCache.loadImage("/topLeftFull2.png");
      } else {
         this.tabbedForm.setHeaderFillImage(ImageCache.loadImage("/topFull3.png"));
         this.tabbedForm.headerImage = ImageCache.loadImage("/topLeftFull3.png");
      }

      this.tabbedForm.arrowImage = ImageCache.loadImage("/arrow_tab.png");
      this.tabbedForm.arrowDisabledImage = ImageCache.loadImage("/arrow_tab.png");
      this.tabbedForm.trailingImage = ImageCache.loadImage("/wlConfiguration.png");
      this.commandHandler = new MenuList(this);
      this.saveCommand = new StyledText(null, Strings.getText("SaveSettings"), new ByteIndex(ImageCache.menuCommonIconPalette, 12), null, (byte)-1, (byte)1);
      this.backCommand = new StyledText(null, Strings.getText("Back"), new ByteIndex(ImageCache.menuCommonIconPalette, 2), null, (byte)-1, (byte)2);
      this.commandHandler.leftItem = this.saveCommand;
      this.commandHandler.rightItem = this.backCommand;
      // These icons are static on FocusableItem, so setting them here affects every focusable item
      // in the program, not just this form.
      FocusableItem.focusIcon = ImageCache.loadImage("/selected.png");
      FocusableItem.normalIcon = ImageCache.loadImage("/notSelected.png");
      Image image = ImageCache.loadImage("/wlBig.png");
      Integer font = TextFonts.SIZE_SMALL_PLAIN;
      this.serviceChooser = new ComboBox(0, itemWidth, false, font);
      this.serviceChooser.setListener(this);
      this.serviceChooser.addItem(Strings.getText("Messenger"), "Messenger");
      this.serviceChooser.addItem(Strings.getText("Hotmail"), "Hotmail");
      this.serviceChooser.addItem(Strings.getText("Spaces"), "Spaces");
      this.serviceChooser.addItem(Strings.getText("SelectService"), "Service");
      byte service;
      // Stored service byte to chooser option: 1 maps to option 0 (Messenger), 2 to 1, 3 to 2, and
      // 0 or any unknown value to option 3, the "Service" placeholder. Save maps back the other
      // way, so an unknown byte is rewritten as 0.
      if((service = RmsStore.loadService()) == 1) {
         this.serviceChooser.setOption(0);
      } else if(service == 2) {
         this.serviceChooser.setOption(1);
      } else if(service == 3) {
         this.serviceChooser.setOption(2);
      } else {
         this.serviceChooser.setOption(3);
      }

      this.generalList.addItem(new Spacer(), true, false, 0, 0);
      this.generalList.addItem(new IconLabel(null, image, 0, false, false), true, false, 0, 0);
      this.generalList.addItem(new Spacer(), true, false, 0, 0);
      this.nativeInputText = new IconTextItem(Strings.getText("NativeInputText"), 0, itemWidth, font);
      this.nativeInputText.normalColor = 16777215;
      this.nativeInputText.setListener(this);
      StringBuffer nativeInputBuffer;
      // RmsStore fills the buffer with the stored text, and textToBool turns it into the initial
      // check state.
      RmsStore.loadSetupNativeInput(nativeInputBuffer = new StringBuffer());
      this.nativeInputText.setChecked(RmsStore.textToBool(nativeInputBuffer.toString()));
      this.generalList.addItem(this.nativeInputText, true, true, 0, 0);
      this.generalList.addItem(new Spacer(), true, false, 0, 0);
      this.generalList.addItem(new TextLabel(Strings.getText("IniciarEn"), 0, -1, font, false), true, false, 0, 0, 1);
      this.generalList.addItem(this.serviceChooser, true, true, 0, 0);
      // Each list gets its first selectable item focused once its items are in place; here that is
      // the native-input item.
      this.generalList.focusFirstSelectable();
      image = ImageCache.loadImage("/wlmBig.png");
      this.messengerList.addItem(new Spacer(), true, false, 0, 0);
      this.messengerList.addItem(new IconLabel(null, image, 0, false, false), true, false, 0, 0);
      this.messengerList.addItem(new Spacer(), true, false, 0, 0);
      this.messengerSound = new IconTextItem(Strings.getText("EnableSound"), 1, itemWidth, font);
      this.messengerVibrate = new IconTextItem(Strings.getText("EnableVibrate"), 1, itemWidth, font);
      this.notifyOnline = new IconTextItem(Strings.getText("NotifyOnline"), 1, itemWidth, font);
      this.notifyImSms = new IconTextItem(Strings.getText("NotifyImSMS"), 1, itemWidth, font);
      this.messengerSound.normalColor = 16777215;
      this.messengerVibrate.normalColor = 16777215;
      this.notifyOnline.normalColor = 16777215;
      this.notifyImSms.normalColor = 16777215;
      this.messengerSound.setListener(this);
      this.messengerVibrate.setListener(this);
      this.notifyOnline.setListener(this);
      this.notifyImSms.setListener(this);
      this.messengerList.addItem(new TextLabel(Strings.getText("Notifications"), 1, -1, font, false), true, false, 0, 26);
      this.messengerList.addItem(new Spacer(), true, false, 0, 0);
      this.messengerList.addItem(this.messengerSound, true, true, 0, 8);
      this.messengerList.addItem(this.messengerVibrate, true, true, 0, 8);
      this.messengerList.addItem(this.notifyOnline, true, true, 0, 8);
      this.messengerList.addItem(this.notifyImSms, true, true, 0, 8);
      this.messengerReady = true;
      this.messengerList.focusFirstSelectable();
      StringBuffer soundText = new StringBuffer();
      StringBuffer vibrateText = new StringBuffer();
      StringBuffer imSmsText = new StringBuffer();
      StringBuffer onlineText = new StringBuffer();
      // The buffers are passed in the order sound, vibrate, IM SMS, online, which must match
      // loadSetupMessenger's parameter order.
      RmsStore.loadSetupMessenger(soundText, vibrateText, imSmsText, onlineText);
      this.messengerVibrate.setChecked(RmsStore.textToBool(vibrateText.toString()));
      this.messengerSound.setChecked(RmsStore.textToBool(soundText.toString()));
      this.notifyImSms.setChecked(RmsStore.textToBool(imSmsText.toString()));
      this.notifyOnline.setChecked(RmsStore.textToBool(onlineText.toString()));
      // Snapshot for the change check in onAction; only IM SMS among the Messenger items is sent
      // to the server.
      this.wasNotifyImSms = RmsStore.textToBool(imSmsText.toString());
      image = ImageCache.loadImage("/wlhBig.png");
      this.hotmailList.addItem(new Spacer(), true, false, 0, 0);
      this.hotmailList.addItem(new IconLabel(null, image, 0, false, false), true, false, 0, 0);
      this.hotmailList.addItem(new Spacer(), true, false, 0, 0);
      this.saveSentMessages = new IconTextItem(Strings.getText("SaveSentMessages"), 1, itemWidth, null, null, font);
      this.hotmailSound = new IconTextItem(Strings.getText("EnableSound"), 1, itemWidth, null, null, font);
      this.hotmailVibrate = new IconTextItem(Strings.getText("EnableVibrate"), 1, itemWidth, null, null, font);
      this.notifyEmailSms = new IconTextItem(Strings.getText("NotifyEmailSMS"), 1, itemWidth, null, null, font);
      this.turnOnNotifications = new IconTextItem(Strings.getText("TurnOnNotifications"), 1, itemWidth, null, null, font);
      this.saveSentMessages.normalColor = 16777215;
      this.hotmailSound.normalColor = 16777215;
      this.hotmailVibrate.normalColor = 16777215;
      this.notifyEmailSms.normalColor = 16777215;
      this.turnOnNotifications.normalColor = 16777215;
      this.saveSentMessages.setListener(this);
      this.hotmailSound.setListener(this);
      this.hotmailVibrate.setListener(this);
      this.notifyEmailSms.setListener(this);
      this.turnOnNotifications.setListener(this);
      this.spacer = new Separator();
      this.hotmailList.addItem(this.saveSentMessages, true, true, 0, 8);
      this.hotmailList.addItem(new Spacer(), true, false, 0, 0);
      // A separator between spacers splits the save-sent option from the notification group below
      // it.
      this.hotmailList.addItem(this.spacer, true, false, 0, 0);
      this.hotmailList.addItem(new Spacer(), true, false, 0, 0);
      this.hotmailList.addItem(new TextLabel(Strings.getText("Notifications"), 1, -1, font, false), true, false, 0, 26);
      this.hotmailList.addItem(new Spacer(), true, false, 0, 0);
      this.hotmailList.addItem(this.turnOnNotifications, true, true, 0, 8);
      this.hotmailList.addItem(this.hotmailSound, true, true, 0, 8);
      this.hotmailList.addItem(this.hotmailVibrate, true, true, 0, 8);
      this.hotmailList.addItem(this.notifyEmailSms, true, true, 0, 8);
      this.hotmailReady = true;
      this.hotmailList.focusFirstSelectable();
      StringBuffer mailSoundText = new StringBuffer();
      StringBuffer mailVibrateText = new StringBuffer();
      StringBuffer saveSentText = new StringBuffer();
      StringBuffer emailSmsText = new StringBuffer();
      StringBuffer mailNotifyText = new StringBuffer();
      // Buffer order is sound, vibrate, save-sent, email SMS, notifications on, which differs from
      // the order the items are listed in the form.
      RmsStore.loadSetupHotmail(mailSoundText, mailVibrateText, saveSentText, emailSmsText, mailNotifyText);
      this.saveSentMessages.setChecked(RmsStore.textToBool(saveSentText.toString()));
      this.hotmailSound.setChecked(RmsStore.textToBool(mailSoundText.toString()));
      this.hotmailVibrate.setChecked(RmsStore.textToBool(mailVibrateText.toString()));
      this.notifyEmailSms.setChecked(RmsStore.textToBool(emailSmsText.toString()));
      this.turnOnNotifications.setChecked(RmsStore.textToBool(mailNotifyText.toString()));
      this.wasTurnOnNotifications = RmsStore.textToBool(mailNotifyText.toString());
      this.wasNotifyEmailSms = RmsStore.textToBool(emailSmsText.toString());
      // Tab indexes 0, 1 and 2 must stay in this order because currentTab values are compared with
      // them.
      this.tabbedForm.insertItem(0, Strings.getText("General"), ImageCache.loadImage("/configurationIcon.png"), this.generalList, false);
      this.tabbedForm.insertItem(1, Strings.getText("Messenger"), ImageCache.loadImage("/msnlive.png"), this.messengerList, false);
      this.tabbedForm.insertItem(2, Strings.getText("Hotmail"), ImageCache.loadImage("/iconoMail.png"), this.hotmailList, false);
      // Selecting the starting tab is only possible after all three tabs are inserted.
      this.tabbedForm.setSelectedIndex(this.currentTab);
      this.display.endBusy();
   }

   /**
    * Attaches the tab form and installs the command menu as the canvas's gameState. The menu was
    * built with this screen as its callback, so onAction receives its commands.
    */
   public final void restore() {
      this.activeDisplay = ItMobile.getMainCanvas();
      this.activeDisplay.attachChild(this.tabbedForm);
      this.activeDisplay.gameState = this.commandHandler;
   }

   /**
    * Toggles whichever item was activated. Sound, vibrate and email SMS on the Hotmail tab flip
    * only while "turn on notifications" is checked. Turning notifications off clears all three;
    * turning it back on leaves them unchecked. A source matching no field changes nothing but
    * still triggers the repaint.
    */
   public final void onItemAdded(FocusableItem changed) {
      boolean checked;
      if(changed == this.messengerVibrate) {
         this.messengerVibrate.setChecked(!this.messengerVibrate.isChecked());
      } else if(changed == this.messengerSound) {
         this.messengerSound.setChecked(!this.messengerSound.isChecked());
      } else if(changed == this.notifyOnline) {
         this.notifyOnline.setChecked(!this.notifyOnline.isChecked());
      } else if(changed == this.notifyImSms) {
         this.notifyImSms.setChecked(!this.notifyImSms.isChecked());
      } else if(changed == this.saveSentMessages) {
         this.saveSentMessages.setChecked(!this.saveSentMessages.isChecked());
      } else {
         FocusableItem target;
         if(changed == this.turnOnNotifications) {
            this.turnOnNotifications.setChecked(!this.turnOnNotifications.isChecked());
            // This check runs after the flip, so it sees the new state: a true-to-false change
            // clears the dependents.
            if(!this.turnOnNotifications.isChecked()) {
               this.hotmailSound.setChecked(false);
               this.hotmailVibrate.setChecked(false);
               target = this.notifyEmailSms;
               checked = false;
               target.setChecked(checked);
            }
         } else if(changed == this.hotmailSound) {
            if(this.turnOnNotifications.isChecked()) {
               this.hotmailSound.setChecked(!this.hotmailSound.isChecked());
            }
         } else if(changed == this.hotmailVibrate) {
            if(this.turnOnNotifications.isChecked()) {
               this.hotmailVibrate.setChecked(!this.hotmailVibrate.isChecked());
            }
         } else if(changed == this.notifyEmailSms) {
            if(this.turnOnNotifications.isChecked()) {
               this.notifyEmailSms.setChecked(!this.notifyEmailSms.isChecked());
            }
         } else if(changed == this.nativeInputText) {
            target = this.nativeInputText;
            if(!this.nativeInputText.isChecked()) {
               checked = true;
            } else {
               checked = false;
            }

            target.setChecked(checked);
         }
      }

      // Repaints after every call, including calls where nothing was toggled.
      this.display.reset2();
   }

   public final void onAction(MenuList menu, byte command) {
      // Command 0 forwards the focused item on the Messenger or Hotmail tab to onItemAdded. On the
      // General tab nothing is forwarded here, and items that are not FocusableItem, such as
      // labels and spacers, are ignored.
      if(command == 0) {
         Widget selected = null;
         if(this.currentTab == 1) {
            selected = this.messengerList.getItem(this.messengerList.getSelectedIndex());
         } else if(this.currentTab == 2) {
            selected = this.hotmailList.getItem(this.hotmailList.getSelectedIndex());
         }

         if(selected instanceof FocusableItem) {
            this.onItemAdded((FocusableItem)selected);
         }

         return;
      }

      // Command 1 is save: it persists every setting first, then applies it at runtime, then
      // returns.
      if(command == 1) {
         RmsStore.saveSetupNativeInput(this.nativeInputText.isChecked());
         ItMobile.getInstance().mainView.setNativeInput(this.nativeInputText.isChecked());
         // editMode is the inverse of native input: checking native input turns editMode off.
         TextInput.editMode = !this.nativeInputText.isChecked();
         RmsStore.saveSetupMessenger(this.messengerSound.isChecked(), this.messengerVibrate.isChecked(), this.notifyImSms.isChecked(), this.notifyOnline.isChecked());
         RmsStore.saveSetupHotmail(this.hotmailSound.isChecked(), this.hotmailVibrate.isChecked(), this.saveSentMessages.isChecked(), this.notifyEmailSms.isChecked(), this.turnOnNotifications.isChecked());
         // Alert mask: 2 = sound, 1 = vibrate
         int defaultMask = 0;
         // Messenger mask example: sound and vibrate give 2|1 = 3, vibrate alone gives 1, neither
         // gives 0.
         if(this.messengerSound.isChecked()) {
            defaultMask = 2;
         }

         if(this.messengerVibrate.isChecked()) {
            defaultMask |= 1;
         }

         SoundManager.instance.setDefaultMask(defaultMask);
         int messageMask = 0;
         // When notifications are off, the Hotmail mask stays 0 whatever the sound and vibrate
         // items hold.
         if(this.turnOnNotifications.isChecked()) {
            if(this.hotmailSound.isChecked()) {
               messageMask = 2;
            }

            if(this.hotmailVibrate.isChecked()) {
               messageMask |= 1;
            }
         }

         SoundManager.instance.setMessageMask(messageMask);
         // Online-contact alerts follow the notifyOnline check directly.
         NotificationQueue.instance.alertsEnabled = this.notifyOnline.isChecked();
         if(this.initialTab != 0) {
            // Each server call is made only when the value differs from the snapshot taken at
            // construction. Toggling a setting twice and saving therefore sends nothing.
            if(this.wasTurnOnNotifications != this.turnOnNotifications.isChecked()) {
               ConnectionManager.getInstance().getConnection().setEmailNotifications(this.turnOnNotifications.isChecked());
            }

            if(this.wasNotifyEmailSms != this.notifyEmailSms.isChecked()) {
               ConnectionManager.getInstance().getConnection().setEmailSmsNotifications(this.notifyEmailSms.isChecked());
            }

            if(this.wasNotifyImSms != this.notifyImSms.isChecked()) {
               ConnectionManager.getInstance().getConnection().setImSmsNotifications(this.notifyImSms.isChecked());
            }
         }

         // The mail screen's request-receipt flag is set from the saveSentMessages item.
         ItMobile.getInstance().mailScreen.setRequestReceipt(this.saveSentMessages.isChecked());
         String serviceName;
         // getSelectedValue returns the key given to addItem, not the translated label, so these
         // comparisons hold in any language.
         if((serviceName = (String)this.serviceChooser.getSelectedValue()).equals("Messenger")) {
            RmsStore.saveService((byte)1);
         } else if(serviceName.equals("Hotmail")) {
            RmsStore.saveService((byte)2);
         } else if(serviceName.equals("Spaces")) {
            RmsStore.saveService((byte)3);
         } else {
            RmsStore.saveService((byte)0);
         }

         this.listener.restore();
         return;
      }

      // Command 2 is back: it returns without saving, and the built items and snapshots are left
      // unchanged.
      if(command == 2) {
         this.listener.restore();
      }
   }

   public final void onKey(byte key) {
   }

   public final void onItemRemoved(FocusableItem item) {
      // Repaints on tab 1 or 2 but does nothing on the General tab. The ready flags keep the
      // list's selection from being read before its items exist.
      if(this.currentTab != 0) {
         if(this.currentTab == 1 && this.messengerReady) {
            this.messengerList.getItem(this.messengerList.getSelectedIndex());
         } else if(this.currentTab == 2 && this.hotmailReady) {
            this.hotmailList.getItem(this.hotmailList.getSelectedIndex());
         }

         this.display.reset2();
      }

   }

   public final void onSelect(Widget widget) {
   }

   /**
    * The tab box reports the tab now shown, which onAction and onItemRemoved read.
    */
   public final void onProgress(int value) {
      this.currentTab = value;
   }

   public final void onComplete(int value) {
   }

   public final void onMessage(String message, int code) {
   }

   public final void onToggle(TextInput input, boolean enabled) {
   }
}
