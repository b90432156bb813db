/*
 * Shows a GridPanel of emoticons or symbols on the main canvas in a titled scrollable form, with
 * Insert and Cancel softkeys routed to onAction. The grid's mode picks both the title and the
 * image: mode 2 gives the emoticon ones, and any other mode gives the symbol ones. Insert hands
 * the choice to the grid through activate. Cancel leaves either for the active chat view or for
 * the text box that was being edited. restoreScreen reattaches the form and the softkeys after
 * another screen has taken the canvas.
 */
package ini.gui;

import javax.microedition.lcdui.TextBox;

import unnamed.BaseComponent;
import unnamed.ChannelListener;
import unnamed.GridPanel;
import unnamed.ImageCache;
import unnamed.MainCanvas;
import unnamed.MenuList;
import unnamed.Strings;
import unnamed.PhaseState;
import unnamed.ScrollableItemList;
import unnamed.Spacer;
import unnamed.StyledText;
import unnamed.TitledContainer;

public final class EmoticonPickerScreen 
implements 
ChannelListener
{
    private MenuList commandHandler;
    private StyledText insertCommand;
    private StyledText cancelCommand;


    /**
     * Main title
     */
    private TitledContainer emoticonForm;


    private MainCanvas display;

    /**
     * Form where fields are places.
     */
    private ScrollableItemList contentForm;


    /**
     * Text box shown again when the picker is cancelled.
     */
    private TextBox textBox;
    
    /**
     * The caller's grid, which is shared and reset each time a picker is built.
     */
    private final GridPanel emoticonList;
    private BaseComponent parentScreen;

    public EmoticonPickerScreen ( GridPanel emoticons, TextBox textBox, BaseComponent parentScreen)
    {
        super();
        this.parentScreen = parentScreen;
        this.emoticonList = emoticons;
        this.textBox = textBox;
        display = ItMobile.getMainCanvas();
        display.beginBusy();

        contentForm = new ScrollableItemList (null, false, true, (byte) 1, false);
        contentForm.addItem (new Spacer (2), true, false, 0, 0);

        emoticonList.reset();
        contentForm.addItem (emoticonList, true, true, 0, 0);
        contentForm.focusFirstSelectable();

        if (emoticonList.getMode() == 2)
            emoticonForm = new TitledContainer (Strings.getText("Emoticons"), null, contentForm);
        else
            emoticonForm = new TitledContainer (Strings.getText("Symbols"), null, contentForm);

        if (emoticonList.getMode() == 2)
            emoticonForm.image = ImageCache.loadImage ("/emoticons.png");
        else
            emoticonForm.image = ImageCache.loadImage ("/symbols.png");

        display.attachChild (emoticonForm);

        commandHandler = new MenuList (this);
        insertCommand = new StyledText
        (
            null, Strings.getText("InsertEmoticon1"),
            null, null, (byte) -1, (byte) 1
        );

        cancelCommand = new StyledText
        (
            null, 
            Strings.getText("Cancel"),
            null, null, (byte) -1, (byte) 2
        );

        commandHandler.leftItem = insertCommand;
        commandHandler.rightItem = cancelCommand;

        // Assigning the MenuList to the canvas routes softkey presses to onAction.
        display.gameState = commandHandler;

        display.endBusy();
    }

    public final void restoreScreen ()
    {
        // Restore emoticon list
        display.attachChild (emoticonForm);
        ItMobile.getInstance().showScreen(display);

        // Restore softkeys
        commandHandler.leftItem = insertCommand;
        commandHandler.rightItem = cancelCommand;
        display.gameState = commandHandler;
    }

    public final void onAction(MenuList menuId, byte action) 
    {
        if (action == 1)
            emoticonList.activate();
        else if (action == 2)
        {
            // Cancel returns to the active chat when there is one. Otherwise the parent component
            // and the chat menu go back on the canvas, the phase is set to 4, and the text box is
            // shown again.
            if (ItMobile.getInstance().mainView.isChatActive())
            {
                ItMobile.getInstance().mainView.returnToChat();
            }
            else
            {
                display.attachChild (parentScreen);
                display.gameState = ItMobile.getInstance ().mainView.chatMenu;
                PhaseState.getInstance().current = 4;
                ItMobile.getInstance ().showScreen (textBox);
            }
        } else if (action == 100) {
            // Actions 100 and 101 resize the canvas to 176 by 220, or to the same size with width
            // and height swapped.
            ItMobile.getMainCanvas().sizeChanged(176, 220);
        } else if (action == 101) {
            ItMobile.getMainCanvas().sizeChanged(220, 176);        
        }
    }
}
