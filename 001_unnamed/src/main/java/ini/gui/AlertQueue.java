/*
 * Keeps a single queue of modal alerts and acts on the answer the user gives to each one.
 * showAlert wraps its arguments in an AlertInfo, appends it under the instance lock, and shows it
 * at once if nothing is on screen. showNext removes the head of the queue and passes its text,
 * labels and optional icons to AlertScreen, which gets this object as its result handler in the
 * constructor. onProgress2 takes the result code for the current alert, dispatches on the alert's
 * type byte, then clears showing and current and moves on to the next queued alert. The
 * pendingBrowserAlert and pendingExitAlert flags, with pendingUrl, carry state from an update
 * prompt to the browser alert that follows it, and handleBack reads them.
 */
package ini.gui;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.ByteIndex;
import unnamed.ChatChannel;
import unnamed.ChatController;
import unnamed.Contact;
import unnamed.ConnectionManager;
import unnamed.DisplayItem;
import unnamed.EntryIndex;
import unnamed.FileTransfer2;
import unnamed.ImageCache;
import unnamed.LoginSession;
import unnamed.MailFolder;
import unnamed.MainCanvas;
import unnamed.Messenger;
import unnamed.Strings;
import unnamed.NotificationQueue;
import unnamed.PhaseState;
import unnamed.PlatformInfo;
import unnamed.ProgressListener;
import unnamed.Rect;
import unnamed.RmsStore;

public final class AlertQueue
  implements ProgressListener, ScreenCallback, CommandListener
{
  /**
   * Set when an update prompt of type 22 queues a browser alert. handleBack then records
   * pendingUrl and returns to a screen, and clears this flag.
   */
  private boolean pendingBrowserAlert = false;
  /**
   * Set when an update prompt of type 21 queues a browser alert, so that leaving that alert ends
   * the MIDlet. No shown code clears it.
   */
  private boolean pendingExitAlert = false;

  /**
   * First element of the update payload, saved before the browser alert replaces current, so
   * handleBack can still pass it to RmsStore.addBuildUpdate.
   */
  private String pendingUrl;
  /**
   * Public flag that this class only ever sets to false, when update or browser alerts are
   * handled.
   */
  public boolean busy = false;
  private static AlertQueue instance;
  public Vector alertQueue = new Vector();
  /**
   * True from the moment showNext takes an alert until onProgress2 finishes with it. While it is
   * true, showAlert only queues.
   */
  public boolean showing = false;
  /**
   * The alert now on screen whose result onProgress2 waits for. It is null between alerts, so a
   * result that arrives then is ignored by the switch.
   */
  public AlertInfo current;
  /**
   * Resolved when the field is initialised, before the constructor body registers this object as
   * its result handler.
   */
  private AlertScreen displayManager = AlertScreen.getInstance();
  private MainCanvas mainCanvas;
  private MessengerScreen messengerScreen;
  private MailScreen mailScreen;
  private SpacesUploadScreen pageManager;

  /**
   * Private so that getInstance is the only way to get an instance. It registers with AlertScreen
   * so that the screen's results come back to this queue.
   */
  private AlertQueue() {
    this.displayManager.setResultHandler(this);
    this.mainCanvas = ItMobile.getMainCanvas();
  }

  /**
   * Creates the instance on the first call and returns the same one after that. Nothing here locks
   * this check.
   */
  public static AlertQueue getInstance() {
    if (instance == null)
      instance = new AlertQueue();
    return instance;
  }

  /**
   * paramByte1 is the type code that onProgress2 switches on. paramObject is the payload that each
   * type casts in its own way. paramIClickListener is the screen restored afterwards. paramByte2
   * is the phase written once the alert is queued. The AlertInfo is built before the lock, so only
   * the queue work happens under it.
   */
  public final void showAlert(String paramString1, String paramString2, AlertType paramAlertType, String paramString3, String paramString4, String paramString5, byte paramByte1, Object paramObject, ScreenCallback paramIClickListener, byte paramByte2)
  {
    AlertInfo localAlertInfo1 = new AlertInfo(this, paramString1, paramString2, paramAlertType, paramString3, paramString4, paramString5, paramByte1, paramObject, paramIClickListener);
    synchronized (this)
    {
      this.mailScreen = ItMobile.getInstance().mailScreen;
      // While a mail is being edited, most alerts are followed by a prompt to save the draft
      if ((PhaseState.getInstance().current == 13) && (this.mailScreen.isInState((short)MailScreen.STATE_COMPOSE)) && (paramByte1 != 26) && (paramByte1 != 33) && (paramByte1 != 41) && (paramByte1 != 23))
      {
        // The save-draft prompt has type 43 and is queued straight after the original alert, so it
        // appears once that alert is answered. Types 26 and 41 are left out, and their handlers
        // save the mail themselves on result 2.
        AlertInfo localAlertInfo2 = new AlertInfo(this, Strings.getText("SaveMail"), Strings.getText("AskSaveDraft"), AlertType.WARNING, Strings.getText("Yes"), Strings.getText("No"), null, (byte)43, null, paramIClickListener);
        this.alertQueue.addElement(localAlertInfo1);
        this.alertQueue.addElement(localAlertInfo2);
        // If an alert is already showing, this one waits. The tail of onProgress2 will show it
        // later.
        if (!this.showing) showNext();
      }
      else {
        this.alertQueue.addElement(localAlertInfo1);
        if (!this.showing) showNext();
      }
    }

    // -1 leaves the current phase unchanged
    if (paramByte2 != -1) {
      // The phase is changed only when the main messenger view exists, and only after the alert
      // has been queued and maybe shown.
      this.messengerScreen = ItMobile.getInstance().mainView;
      if (this.messengerScreen != null)
        PhaseState.getInstance().setState(paramByte2);
    }
  }

  /**
   * Left empty because answers to alerts arrive through the AlertScreen result handler, not
   * through LCDUI commands.
   */
  public final void commandAction(Command paramCommand, Displayable paramDisplayable)
  {
  }

  /**
   * The queue must not be empty here, because Vector.firstElement throws NoSuchElementException on
   * an empty vector. Each caller checks this, or has just added an element.
   */
  private void showNext()
  {
    synchronized (this) {
      // Clears whatever MainCanvas is showing before the alert screen takes over.
      MainCanvas.instance.setDisplay(null);
      AlertInfo localAlertInfo = (AlertInfo)this.alertQueue.firstElement();
      this.showing = true;
      // Removing the head in the same synchronized block as the read means two callers cannot take
      // the same alert.
      this.alertQueue.removeElementAt(0);

      this.current = localAlertInfo;
    }

    // Types 19, 12 and 37 pass two icons from menuCommonIconPalette. Type 19 uses indices 30 and
    // 29, and types 12 and 37 both use 27 and 28. All other types pass null and show no icons.
    if (this.current.getType() == 19) {
      this.displayManager.show(this.current.getTitle(), this.current.getText(), this.current.getAlertType(), AlertInfo.getLeftLabel(this.current), AlertInfo.getRightLabel(this.current), AlertInfo.getMiddleLabel(this.current), new ByteIndex(ImageCache.menuCommonIconPalette, 30), new ByteIndex(ImageCache.menuCommonIconPalette, 29));
      return;
    }
    if (this.current.getType() == 12) {
      this.displayManager.show(this.current.getTitle(), this.current.getText(), this.current.getAlertType(), AlertInfo.getLeftLabel(this.current), AlertInfo.getRightLabel(this.current), AlertInfo.getMiddleLabel(this.current), new ByteIndex(ImageCache.menuCommonIconPalette, 27), new ByteIndex(ImageCache.menuCommonIconPalette, 28));
      return;
    }
    if (this.current.getType() == 37) {
      this.displayManager.show(this.current.getTitle(), this.current.getText(), this.current.getAlertType(), AlertInfo.getLeftLabel(this.current), AlertInfo.getRightLabel(this.current), AlertInfo.getMiddleLabel(this.current), new ByteIndex(ImageCache.menuCommonIconPalette, 27), new ByteIndex(ImageCache.menuCommonIconPalette, 28));
      return;
    }
    this.displayManager.show(this.current.getTitle(), this.current.getText(), this.current.getAlertType(), AlertInfo.getLeftLabel(this.current), AlertInfo.getRightLabel(this.current), AlertInfo.getMiddleLabel(this.current), null, null);
  }

  /**
   * Handles the result code the user chose for the current alert. The screen references are read
   * again from ItMobile on each call, because the handlers below use whatever those fields hold
   * now. Codes 1 to 4 mean different things to different types, as each case tests them.
   */
  public final void onProgress2(int paramInt)
  {
    this.messengerScreen = ItMobile.getInstance().mainView;
    this.mailScreen = ItMobile.getInstance().mailScreen;
    this.pageManager = ItMobile.getInstance().connector;
    if (this.current != null) {
      switch (this.current.getType())
      {
      case 0:
        // When a browser alert from an update prompt is pending, handleBack decides the next
        // screen. Otherwise the listener, if there is one, is restored. Type 0 alerts raised for a
        // missing connection use this queue as their listener, and its restore does nothing.
        if ((!this.pendingBrowserAlert) && (!this.pendingExitAlert)) {
          if (this.current.getListener() != null)
            this.current.getListener().restore();
          break;
        }
        handleBack();
        break;
      case 1: {
        // The payload is a string passed straight to the connection: result 2 accepts the request
        // and result 1 declines it. Any other code only changes the screen.
        String str = (String)this.current.getPayload();
        if (paramInt == 2)
          ConnectionManager.getInstance().getConnection().acceptRequest(str);
        else if (paramInt == 1)
          ConnectionManager.getInstance().getConnection().declineRequest(str);
        // Common routing back to a screen, used again below. MODE_SINGLE goes to the mail screen,
        // MODE_MULTI goes to the connector page, and any other value restores the alert's
        // listener.
        if (ItMobile.getInstance().fetchFlag == ModeFlags.MODE_SINGLE) {
          this.mailScreen.restore();
          break;
        }
        if (ItMobile.getInstance().fetchFlag == ModeFlags.MODE_MULTI) {
          this.pageManager.restore();
          break;
        }
        this.current.getListener().restore();
        break;
      }
      case 2:
        if (ItMobile.getInstance().fetchFlag == ModeFlags.MODE_SINGLE) {
          this.mailScreen.restore();
          break;
        }
        if (ItMobile.getInstance().fetchFlag == ModeFlags.MODE_MULTI) {
          this.pageManager.restore();
          break;
        }
        this.current.getListener().restore();
        break;
      case 3:
        if (paramInt == 2) {
          Contact localContact = (Contact)this.current.getPayload();
          ConnectionManager.getInstance().getConnection().allowContact(localContact.getKind(), localContact.getId());
        }
        this.current.getListener().restore();
        break;
      case 9: {
        // fetchFlag is set to 0 so that later routing by fetchFlag falls through to the listener.
        // The payload is an Object array holding the chat channel at index 0 and the file transfer
        // at index 1.
        ItMobile.getInstance().fetchFlag = 0;
        Object[] arrayOfObject = (Object[])this.current.getPayload();
        ChatChannel localChatChannel = (ChatChannel)arrayOfObject[0];
        FileTransfer2 localFileTransfer2 = (FileTransfer2)arrayOfObject[1];
        // The row in contactList is chatOffset plus the channel's position in chatList. For
        // example, an offset of 1 and a channel at index 2 selects row 3, and the notification
        // state is updated for that same row.
        this.messengerScreen.contactList.setSelectedIndex(this.messengerScreen.chatOffset + this.messengerScreen.chatList.indexOf(localChatChannel));
        NotificationQueue.instance.updateState((byte)0, this.messengerScreen.chatOffset + this.messengerScreen.chatList.indexOf(localChatChannel));
        ItMobile.getInstance().showScreen(this.mainCanvas);
        // Result 2 opens a file browser, with the whole payload array as its callback data.
        // Setting phase 14 keeps the tail of this method from showing the next queued alert over
        // the browser.
        if (paramInt == 2) {
          FileBrowser localFileBrowser = new FileBrowser(this.messengerScreen, false, 2, true);
          localFileBrowser.setCallback(this.messengerScreen, this.current.getPayload());
          localFileBrowser.setHostPage(this.current.getListener());
          PhaseState.getInstance().current = 14;
          localFileBrowser.restore();
          break;
        }
        if (paramInt == 1) {
          // Result 1 adds a local denial message that names the file to the chat, then cancels the
          // upload.
          this.messengerScreen.showMessage(localChatChannel, Strings.formatMessage("fileTransferDeniedByMe", new String[] { localFileTransfer2.fileName }), false, true, true, true);
          ChatController.instance.cancelUpload(localChatChannel, localFileTransfer2);
          this.current.getListener().restore();
        }
        break;
      }
      case 11:
        try {
          // Asks the MIDlet to destroy itself unconditionally. If it throws
          // MIDletStateChangeException, only the stack trace is printed.
          ItMobile.getInstance().destroyApp(true);
        } catch (MIDletStateChangeException localMIDletStateChangeException) {
          localMIDletStateChangeException.printStackTrace();
        }
        break;
      case 12:
        // For type 12, result 2 allows the contact in the payload and result 4 denies it. The
        // listener is restored after either one, or after neither.
        if (paramInt == 2) {
          Contact localContact = (Contact)this.current.getPayload();
          ConnectionManager.getInstance().getConnection().allowContact(localContact.getKind(), localContact.getId());
        }
        else if (paramInt == 4) {
          Contact localContact = (Contact)this.current.getPayload();
          ConnectionManager.getInstance().getConnection().denyContact(localContact.getKind(), localContact.getId());
        }
        this.current.getListener().restore();
        break;
      case 13:
        if (paramInt == 2) {
          Contact localContact = (Contact)this.current.getPayload();
          ConnectionManager.getInstance().getConnection().denyContact(localContact.getKind(), localContact.getId());
        }
        this.current.getListener().restore();
        break;
      case 14: {
        // The chat is removed at row k of contactList but at k minus 1 in chatList, so in this
        // path the two lists are one row apart.
        int k = this.messengerScreen.contactList.getSelectedIndex();
        if (paramInt == 2) {
          ChatChannel localChatChannel = (ChatChannel)this.current.getPayload();
          // Everything is wrapped in a Throwable catch so that a failure during removal still lets
          // the listener be restored below.
          try {
            this.mainCanvas.beginBusy();
            this.messengerScreen.contactList.removeItem(k);
            this.messengerScreen.contactList.setSelectedIndex(0);
            NotificationQueue.instance.updateState((byte)0, 0);
            this.messengerScreen.chatList.removeElementAt(k - 1);
            localChatChannel.view = null;
            this.mainCanvas.gameState = this.messengerScreen.contactMenu;
            this.mainCanvas.endBusy();
            LoginSession localLoginSession = Messenger.getInstance().getSession((byte)0);

            Contact[] arrayOfContact = localChatChannel.getMembers();
            // Each member of the closed chat is updated in session 0 before the chat is closed in
            // ChatController.
            for (int m = 0; m < arrayOfContact.length; m++)
            {
              localLoginSession.updateItem(arrayOfContact[m], (byte)0);
            }
            this.messengerScreen.setActiveChat(-1);
            ChatController.instance.closeChat(localChatChannel);
          }
          catch (Throwable localThrowable2)
          {
            localThrowable2.printStackTrace();
          }
        }
        this.current.getListener().restore();
        break;
      }
      case 15:
        if (paramInt == 2) {
          // The payload is a comma-separated string and each piece is invited separately. For
          // example, "a,b" makes two sendInvite calls, one for "a" and one for "b".
          String[] arrayOfString = Rect.split((String)AlertInfo.peekPayload(this.current), ',');
          for (int j = 0; j < arrayOfString.length; j++)
          {
            ConnectionManager.getInstance().getConnection().sendInvite((byte)0, null, null, null, null, arrayOfString[j], null, null, null);
          }
        }
        this.current.getListener().restore();
        break;
      case 16:
        if (paramInt == 2) {
          // The payload is a Vector of DisplayItem, and each one is removed from the mail screen
          // in order.
          Vector localVector = (Vector)AlertInfo.peekPayload(this.current);
          for (int i = 0; i < localVector.size(); i++)
            this.mailScreen.removeMailItem((DisplayItem)localVector.elementAt(i), true);
        }
        this.current.getListener().restore();
        break;
      case 17:
        if (paramInt == 2) {
          // Inside the trash or root folder the second argument to removeMail is false. In every
          // other folder it is true.
          if ((this.mailScreen.currentFolderId.equals(MailFolder.PARENT_TRASH)) || (this.mailScreen.currentFolderId.equals(MailFolder.PARENT_ROOT)))
            this.mailScreen.removeMail(null, false);
          else
            this.mailScreen.removeMail(null, true);
        }
        this.current.getListener().restore();
        break;
      case 18:
        if (paramInt == 2) {
          this.mailScreen.removeMail((String)AlertInfo.peekPayload(this.current), true);
          this.current.getListener().restore();
          break;
        }
        // Any result other than 2 reopens the selected item and does not restore the listener.
        this.mailScreen.openSelectedItem();
        break;
      case 19:
        if (paramInt == 2) {
          // Result 2 goes back to the main list if the previous phase was 11, and otherwise
          // restores the listener.
          if (PhaseState.getInstance().previous == 11) {
            this.messengerScreen.showMainList();
            break;
          }
          this.current.getListener().restore();
          break;
        }
        if (paramInt == 3) {
          // Result 3 logs out and closes the session. Result 4 also clears the account and deletes
          // the stored session and connection records. A ClosingScreen is created for its side
          // effects in both cases.
          new ClosingScreen();
          ItMobile.getInstance().showScreen(this.mainCanvas);
          ConnectionManager.getInstance().getConnection().logout();
          ConnectionManager.getInstance().getConnection().closeSession();
          break;
        }
        if (paramInt == 4) {
          new ClosingScreen();
          ItMobile.getInstance().showScreen(this.mainCanvas);
          ConnectionManager.getInstance().getConnection().logout();
          ConnectionManager.getInstance().getConnection().clearAccount();
          RmsStore.deleteSession();
          RmsStore.deleteConnection();
        }
        break;
      case 20:
        if (paramInt == 2) {
          // With no listener a LoadingScreen is started. Otherwise the phase is taken from the
          // alert's flags before the listener is restored.
          if (this.current.getListener() == null) {
            new LoadingScreen();
            break;
          }
          PhaseState.getInstance().current = this.current.getFlags();
          this.current.getListener().restore();
          break;
        }
        if (paramInt == 1) {
          new ClosingScreen();
          PhaseState.getInstance().current = 20;
          // Before exiting, the login form is saved. A name that contains "@" is stored as typed.
          // Any other name has the selected domain value appended. The password is stored only if
          // its box is checked, and otherwise an empty string is stored.
          if ((this.messengerScreen != null) && (this.messengerScreen.savePasswordBox != null) && (this.messengerScreen.emailFields != null) && (this.messengerScreen.emailFields.length > 0)) {
            String str2 = this.messengerScreen.emailFields[0].getText();
            String str4 = this.messengerScreen.passwordFields[0].getText();
            if (str2.indexOf("@") > -1) {
              if (this.messengerScreen.savePasswordBox.isChecked())
                RmsStore.saveUser((byte)0, this.messengerScreen.autoLoginBox.isChecked(), str2, str4);
              else {
                RmsStore.saveUser((byte)0, this.messengerScreen.autoLoginBox.isChecked(), str2, "");
              }
            }
            else if (this.messengerScreen.savePasswordBox.isChecked())
            {
              // An empty name with save-password checked unchecks both boxes, so auto-login is
              // saved as false.
              if (str2.equals(""))
              {
                this.messengerScreen.autoLoginBox.setChecked(false);
                this.messengerScreen.savePasswordBox.setChecked(false);
              }
              RmsStore.saveUser((byte)0, this.messengerScreen.autoLoginBox.isChecked(), new StringBuffer().append(str2).append((String)this.messengerScreen.domainChoice.getSelectedValue()).toString(), str4);
            }
            else
            {
              RmsStore.saveUser((byte)0, this.messengerScreen.autoLoginBox.isChecked(), new StringBuffer().append(str2).append((String)this.messengerScreen.domainChoice.getSelectedValue()).toString(), "");
            }
          }

          ((MIDlet)ItMobile.getInstance()).notifyDestroyed();
        }
        break;
      case 21:
        if (paramInt == 2) {
          ((MIDlet)ItMobile.getInstance()).notifyDestroyed();
          break;
        }
        if (paramInt == 1) {
          RmsStore.deleteBuildUpdate();
          // The payload is a String array. Index 0 is kept as pendingUrl and index 1 becomes the
          // URL of the browser alert of type 47.
          this.pendingUrl = ((String[])this.current.getPayload())[0];
          String str2 = ((String[])this.current.getPayload())[1];
          // Clearing showing and current before showAlert makes the new alert show at once. The
          // return below skips the tail, which would otherwise clear that new alert.
          this.showing = false;
          this.current = null;

          getInstance().showAlert(Strings.getText("AlertSubBrowserAMX"), Strings.getText("BrowserAlertAMX"), AlertType.WARNING, Strings.getText("Ok"), Strings.getText("Cancel"), null, (byte)47, str2, this.messengerScreen, (byte)18);

          // Marks that leaving the browser alert should end the MIDlet.
          this.pendingExitAlert = true;
          return;
        }
        break;
      case 22:
        if (paramInt == 2) {
          // Result 2 records payload index 0 as a build update and returns to a screen. Phases 0
          // and 17 go to login or loading instead. handleBack uses the same routing.
          RmsStore.addBuildUpdate(((String[])this.current.getPayload())[0]);
          ItMobile.getInstance().showScreen(this.mainCanvas);
          this.messengerScreen.resetState();
          this.messengerScreen.pendingLogin = true;
          getInstance().busy = false;
          if ((PhaseState.getInstance().current != 0) && (PhaseState.getInstance().current != 17)) {
            if (PhaseState.getInstance().previous == 11) {
              this.messengerScreen.showMainList();
              break;
            }
            if (ItMobile.getInstance().fetchFlag == ModeFlags.MODE_SINGLE) {
              this.mailScreen.restore();
              break;
            }
            if (ItMobile.getInstance().fetchFlag == ModeFlags.MODE_MULTI) {
              this.pageManager.restore();
              break;
            }
            this.current.getListener().restore();
            break;
          }
          if (this.messengerScreen.connectionReady) {
            this.messengerScreen.backOrLogin();
            break;
          }
          new LoadingScreen();
          break;
        }
        if (paramInt == 1) {
          RmsStore.deleteBuildUpdate();
          this.pendingUrl = ((String[])this.current.getPayload())[0];
          String str2 = ((String[])this.current.getPayload())[1];
          this.showing = false;
          this.current = null;

          getInstance().showAlert(Strings.getText("AlertSubBrowserAMX"), Strings.getText("BrowserAlertAMX"), AlertType.WARNING, Strings.getText("Ok"), Strings.getText("Cancel"), null, (byte)47, str2, this.messengerScreen, (byte)-1);

          // Marks that handleBack should later record pendingUrl and return to a screen, as result
          // 2 does here.
          this.pendingBrowserAlert = true;
          return;
        }
        break;
      case 23:
        if (paramInt == 2) {
          // The phase is read before the LoadingScreen is created, and it is written back only if
          // session 0 exists.
          byte b = PhaseState.getInstance().current;
          new LoadingScreen();
          EntryIndex localEntryIndex = Messenger.getInstance().getSession((byte)0);
          Messenger.getInstance().addListener(this.messengerScreen);
          if (localEntryIndex != null) {
            PhaseState.getInstance().current = b;
            ConnectionManager.getInstance().getConnection().resync();

            if (ItMobile.getInstance().fetchFlag == ModeFlags.MODE_MULTI) {
              ItMobile.getInstance().connector.restore();
              break;
            }
            if (ItMobile.getInstance().fetchFlag == ModeFlags.MODE_SINGLE) {
              ItMobile.getInstance().mailScreen.restore();
              break;
            }
            ItMobile.getInstance().mainView.restore();
            break;
          }
          // With no session a new connection is started. Any result other than 2 ends the MIDlet.
          this.messengerScreen.connect(true);
          break;
        }
        ((MIDlet)ItMobile.getInstance()).notifyDestroyed();
        break;
      case 24: {
        String str = (String)this.current.getPayload();
        Messenger.getInstance().addListener(this.messengerScreen);
        // The payload string selects the recovery: "gologin" shows the login screen, "1002" clears
        // the messenger, mail and connector state first, and anything else, null included,
        // reconnects.
        if ((str != null) && (str.equals("gologin"))) {
          this.messengerScreen.showLogin((byte)0);
        }
        else if ((str != null) && (str.equals("1002"))) {
          this.messengerScreen.clearSession();
          ItMobile.getInstance().mailScreen.clear();
          ItMobile.getInstance().connector.clear();
          this.messengerScreen.showLogin((byte)0);
        }
        else {
          this.messengerScreen.reconnect();
        }
        this.current.getListener().restore();
        break;
      }
      case 25:
        if ((!this.pendingBrowserAlert) && (!this.pendingExitAlert)) {
          // A payload here is itself a ScreenCallback and is restored ahead of any other routing.
          // Access-denied alerts raised from type 47 use this type.
          if (this.current.getPayload() != null) {
            ScreenCallback localIClickListener1 = (ScreenCallback)this.current.getPayload();
            localIClickListener1.restore();
            break;
          }
          if (PhaseState.getInstance().current == 11) {
            this.messengerScreen.showMainList();
            break;
          }
          if (this.current.getListener() != null) {
            if (ItMobile.getInstance().fetchFlag == ModeFlags.MODE_SINGLE) {
              this.mailScreen.restore();
              break;
            }
            if (ItMobile.getInstance().fetchFlag == ModeFlags.MODE_MULTI) {
              this.pageManager.restore();
              break;
            }
            this.current.getListener().restore();
            break;
          }
          this.messengerScreen.restore();
          break;
        }
        handleBack();
        break;
      case 26:
        if (paramInt == 2) {
          this.mailScreen.saveMail(null, (byte)0);
        }
        if (this.current.getListener() != null) {
          this.current.getListener().restore();
        }
        break;
      case 27:
        if (paramInt == 2) {
          ((MIDlet)ItMobile.getInstance()).notifyDestroyed();
          break;
        }
        if (paramInt == 1) {
          ConnectionManager.getInstance().getConnection().disconnect();
          this.messengerScreen.restartSession();
          new LoadingScreen();
          this.messengerScreen.reconnect();
        }
        break;
      case 28:
        this.current.getListener().restore();
        break;
      case 29:
        this.pageManager.restore();
        this.current.getListener().restore();
        break;
      case 30:
        this.current.getListener().restore();
        break;
      case 31:
        if (paramInt == 2) {
          // Only result 2 sends the acknowledgement, and every result restores the listener.
          ConnectionManager.getInstance().getConnection().acknowledge();
          this.current.getListener().restore();
          break;
        }
        this.current.getListener().restore();
        break;
      case 32:
        this.mailScreen.onResult(null);
        this.current.getListener().restore();
        break;
      case 33:
        this.mailScreen.reopenCompose();
        break;
      case 34:
        this.mailScreen.showAddressBook(MailScreen.LOAD_REFRESH);
        break;
      case 35:
        this.mailScreen.openSelectedItem();
        // The phase is set to 13 after the item is opened.
        PhaseState.getInstance().current = 13;
        break;
      case 36:
        if (paramInt == 2) {
          Contact localContact = (Contact)this.current.getPayload();
          // For types 36 and 37 the contact is removed by id only, and the address book is always
          // reloaded afterwards.
          ConnectionManager.getInstance().getConnection().removeContact(localContact.getId());
        }
        this.mailScreen.showAddressBook(MailScreen.LOAD_REFRESH);
        break;
      case 37:
        if (paramInt == 2) {
          Contact localContact = (Contact)this.current.getPayload();
          ConnectionManager.getInstance().getConnection().removeContact(localContact.getId());
        }
        else if (paramInt == 4) {
          Contact localContact = (Contact)this.current.getPayload();
          ConnectionManager.getInstance().getConnection().denyContact(localContact.getKind(), localContact.getId());
        }
        this.mailScreen.showAddressBook(MailScreen.LOAD_REFRESH);
        break;
      case 38:
        this.current.getListener().restore();
        // The phase is set after the listener is restored.
        PhaseState.getInstance().current = 15;
        break;
      case 39:
        this.mailScreen.showEditContact();
        break;
      case 40:
        this.mailScreen.showAttachmentPicker();
        break;
      case 41:
        if (paramInt == 2) {
          this.mailScreen.saveMail(null, (byte)0);
        }
        // After the optional save, the last notification picks the screen. Kind 0 shows its
        // status, kind 1 reloads mails, and any other kind opens the contact whose id was stored.
        if (NotificationQueue.instance.lastKind == 0) {
          ItMobile.getInstance().mainView.showNotification(NotificationQueue.instance.lastStatus);
          break;
        }
        if (NotificationQueue.instance.lastKind == 1) {
          this.mailScreen.reloadMails(true);
          break;
        }
        ItMobile.getInstance().mainView.openContact(Messenger.getInstance().getSession((byte)0).findById(NotificationQueue.instance.lastId), false);
        break;
      case 42: {
        String str = (String)this.current.getPayload();
        // The folder is reloaded only when the mail screen is already in the folder named by the
        // payload.
        if (this.mailScreen.currentFolderId.equals(str)) {
          this.mailScreen.loadFolder(str, false);
        }
        this.mailScreen.restore();
        break;
      }
      case 43:
        if (paramInt == 2) {
          this.mailScreen.saveMail(null, (byte)0);
        }
        if (this.current.getListener() != null) {
          // Answer to the save-draft prompt queued by showAlert. fetchFlag is reset before the
          // listener is restored, and nothing happens when there is no listener.
          ItMobile.getInstance().fetchFlag = 0;
          this.current.getListener().restore();
        }
        break;
      case 44:
        if (paramInt == 2) {
          // Same as type 20, except that with no listener the pending action is cleared and the
          // login resumes.
          if (this.current.getListener() == null) {
            new LoadingScreen();
            this.messengerScreen.pendingAction = null;
            this.messengerScreen.resumeLogin();
            break;
          }
          PhaseState.getInstance().current = this.current.getFlags();
          this.current.getListener().restore();
          break;
        }
        if (paramInt == 1) {
          new ClosingScreen();
          PhaseState.getInstance().current = 20;
          // Same saving of the login form as type 20, but without the step that unchecks the boxes
          // when the name is empty.
          if ((this.messengerScreen != null) && (this.messengerScreen.savePasswordBox != null) && (this.messengerScreen.emailFields != null) && (this.messengerScreen.emailFields.length > 0)) {
            String str1 = this.messengerScreen.emailFields[0].getText();
            String str3 = this.messengerScreen.passwordFields[0].getText();
            if (str1.indexOf("@") > -1) {
              if (this.messengerScreen.savePasswordBox.isChecked())
                RmsStore.saveUser((byte)0, this.messengerScreen.autoLoginBox.isChecked(), str1, str3);
              else {
                RmsStore.saveUser((byte)0, this.messengerScreen.autoLoginBox.isChecked(), str1, "");
              }
            }
            else if (this.messengerScreen.savePasswordBox.isChecked())
            {
              RmsStore.saveUser((byte)0, this.messengerScreen.autoLoginBox.isChecked(), new StringBuffer().append(str1).append((String)this.messengerScreen.domainChoice.getSelectedValue()).toString(), str3);
            }
            else
            {
              RmsStore.saveUser((byte)0, this.messengerScreen.autoLoginBox.isChecked(), new StringBuffer().append(str1).append((String)this.messengerScreen.domainChoice.getSelectedValue()).toString(), "");
            }
          }

          ((MIDlet)ItMobile.getInstance()).notifyDestroyed();
        }
        break;
      case 45:
        if (paramInt == 1) {
          ((MIDlet)ItMobile.getInstance()).notifyDestroyed();
        }
        break;
      case 46:
        // The payload is a Boolean. True opens a file picker over the mail screen in
        // STATE_FILE_PICK, and false returns to the compose state.
        if (((Boolean)this.current.getPayload()).booleanValue()) {
          FileBrowser localFileBrowser = new FileBrowser(this.mailScreen, false, 2, true);
          localFileBrowser.setCallback(this.mailScreen, null);
          localFileBrowser.setHostPage(this.mailScreen);
          this.mailScreen.setState((short)MailScreen.STATE_FILE_PICK);
          localFileBrowser.restore();
          break;
        }
        this.mailScreen.setState((short)MailScreen.STATE_COMPOSE);
        this.mailScreen.restore();
        break;
      case 47:
        // The payload is the URL given to platformRequest. Each failure path clears showing and
        // current, queues an error alert with phase 17 kept when it is current, and returns to
        // skip the tail.
        getInstance().busy = false;
        if (paramInt == 2) {
          String str = (String)this.current.getPayload();
          ScreenCallback localIClickListener = this.current.getListener();
          try {
            ((MIDlet)ItMobile.getInstance()).platformRequest(str);
            if ((!this.pendingBrowserAlert) && (!this.pendingExitAlert)) {
              if (PhaseState.getInstance().current == 11)
                this.messengerScreen.showMainList();
              else
                this.current.getListener().restore();
            }
          }
          catch (SecurityException localSecurityException) {
            this.showing = false;
            this.current = null;
            if (PhaseState.getInstance().current == 17)
              getInstance().showAlert(Strings.getText("AlertSubAccessDenied"), Strings.getText("FileSystemPermissionDenied"), AlertType.ERROR, Strings.getText("Ok"), null, null, (byte)25, null, localIClickListener, (byte)17);
            else {
              getInstance().showAlert(Strings.getText("AlertSubAccessDenied"), Strings.getText("FileSystemPermissionDenied"), AlertType.ERROR, Strings.getText("Ok"), null, null, (byte)25, null, localIClickListener, (byte)-1);
            }
            getInstance().busy = false;
            return;
          } catch (ConnectionNotFoundException localConnectionNotFoundException) {
            this.showing = false;
            this.current = null;
            String str2 = PlatformInfo.getInstance().getModel();
            // For the two model strings checked here, a missing connection is reported as an
            // access-denied alert of type 25. Every other model gets a connection-lost alert of
            // type 0 whose listener is this queue.
            if ((!str2.equals("f305")) && (!str2.equals("w395"))) {
              if (PhaseState.getInstance().current == 17)
                getInstance().showAlert(Strings.getText("ConnectionLost"), Strings.getText("ConnectionNotFound"), AlertType.ERROR, Strings.getText("Ok"), null, null, (byte)0, null, this, (byte)17);
              else {
                getInstance().showAlert(Strings.getText("ConnectionLost"), Strings.getText("ConnectionNotFound"), AlertType.ERROR, Strings.getText("Ok"), null, null, (byte)0, null, this, (byte)18);
              }
            }
            else if (PhaseState.getInstance().current == 17)
              getInstance().showAlert(Strings.getText("AlertSubAcceessDenied "), Strings.getText("FileSystemPermissionDenied"), AlertType.ERROR, Strings.getText("Ok"), null, null, (byte)25, null, localIClickListener, (byte)17);
            else {
              getInstance().showAlert(Strings.getText("AlertSubAcceessDenied "), Strings.getText("FileSystemPermissionDenied"), AlertType.ERROR, Strings.getText("Ok"), null, null, (byte)25, null, localIClickListener, (byte)18);
            }

            localConnectionNotFoundException.printStackTrace();
            getInstance().busy = false;
            return;
          } catch (Throwable localThrowable1) {
            this.showing = false;
            this.current = null;
            // The message text is built as "Error: ", then the exception message, then "(URL: ",
            // then the URL, then ")".
            if (PhaseState.getInstance().current == 17)
              getInstance().showAlert(Strings.getText("Error"), new StringBuffer().append("Error: ").append(localThrowable1.getMessage()).append("(URL: ").append(str).append(")").toString(), AlertType.ERROR, Strings.getText("Ok"), null, null, (byte)0, null, localIClickListener, (byte)17);
            else {
              getInstance().showAlert(Strings.getText("Error"), new StringBuffer().append("Error: ").append(localThrowable1.getMessage()).append("(URL: ").append(str).append(")").toString(), AlertType.ERROR, Strings.getText("Ok"), null, null, (byte)0, null, localIClickListener, (byte)18);
            }

            getInstance().busy = false;
            return;
          }
          // After a successful request, an alert that came from an update prompt ends the MIDlet.
          // Otherwise the screen was already restored above.
          if ((!this.pendingBrowserAlert) && (!this.pendingExitAlert)) {
            break;
          }
          ((MIDlet)ItMobile.getInstance()).notifyDestroyed();
          break;
        }
        // Any result other than 2 hands the decision to handleBack.
        handleBack();
        break;
      case 48:
        this.messengerScreen.restartSession();
        break;
      default:
        break;
      }
    }

    // Runs after every handled type except the returning paths above. Phase 14, set when a file
    // browser opens, holds queued alerts back until showNextIfAny is called.
    this.showing = false;
    this.current = null;
    if ((this.alertQueue.size() > 0) && (PhaseState.getInstance().current != 14))
      showNext();
  }

  /**
   * Shows the next queued alert and returns true if one was waiting. It does not check showing, so
   * the caller must make sure no alert is on screen.
   */
  public final boolean showNextIfAny()
  {
    boolean bool = false;
    if (this.alertQueue.size() > 0) {
      showNext();
      bool = true;
    }
    return bool;
  }

  public final void onKey(byte paramByte)
  {
  }

  /**
   * Left empty, so alerts that use this queue as their listener leave the screen unchanged when
   * restored.
   */
  public final void restore()
  {
  }

  /**
   * Chooses the screen to show after an alert is dismissed. A pending update browser alert records
   * pendingUrl and routes as type 22 does for result 2. A pending exit ends the MIDlet. Otherwise
   * it goes to the main list in phase 11, or restores the listener if there is one.
   */
  private void handleBack()
  {
    if (this.pendingBrowserAlert) {
      RmsStore.addBuildUpdate(this.pendingUrl);
      ItMobile.getInstance().showScreen(this.mainCanvas);
      this.messengerScreen.resetState();
      this.messengerScreen.pendingLogin = true;
      if ((PhaseState.getInstance().current != 0) && (PhaseState.getInstance().current != 17)) {
        if (PhaseState.getInstance().previous == 11)
          this.messengerScreen.showMainList();
        else if (ItMobile.getInstance().fetchFlag == ModeFlags.MODE_SINGLE)
          this.mailScreen.restore();
        else if (ItMobile.getInstance().fetchFlag == ModeFlags.MODE_MULTI)
          this.pageManager.restore();
        else
          this.current.getListener().restore();
      }
      else if (this.messengerScreen.connectionReady)
        this.messengerScreen.backOrLogin();
      else
        new LoadingScreen();
      // Cleared only here, after the routing, so the next call takes the ordinary path.
      this.pendingBrowserAlert = false;
      return;
    }
    if (this.pendingExitAlert) {
      ((MIDlet)ItMobile.getInstance()).notifyDestroyed();
      return;
    }
    if (PhaseState.getInstance().current == 11) {
      this.messengerScreen.showMainList();
      return;
    }
    if (this.current.getListener() != null)
      this.current.getListener().restore();
  }
}
