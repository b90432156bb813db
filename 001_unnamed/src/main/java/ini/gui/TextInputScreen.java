/*
 * Edits the text of a TextInput in a native TextBox that has Ok and Back commands. The constructor
 * only builds the box, and callers show it through getDisplayable. On Ok, the text is written back
 * and compared with the text captured at construction, and onFieldBlur is sent to the listener on
 * a new thread via run. Both commands then return to the previous displayable and ask the listener
 * to refresh.
 */
package ini.gui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import unnamed.ItemList2;
import unnamed.Strings;
import unnamed.MixedTextItem;
import unnamed.TextInput;

/**
 * A screen that handles an input text.
 */
public final class TextInputScreen 
implements 
Runnable,
CommandListener
{
    /**
     * Screen for inputs
     */
    private TextBox textBox;

    /**
     * Ok.
     */
    private Command okCommand;

    /**
     * Back.
     */
    private Command backCommand;

    /**
     * Reference to the text input where the changes will be reflected.
     */
    private TextInput textItem = null;

    private MixedTextItem pendingItem = null;

    /**
     * Reference to previous {@link javax.microedition.lcdui.Displayable}.
     */
    private Displayable previousDisplayable = null;

    /**
     * Listener for this screen.
     */
    private FormListener resultListener;

    private Object [] listenerArgs;

    /**
     * Set on Ok when the entered text differs from originalText, and passed on to onFieldBlur.
     */
    private boolean textChanged;

    /**
     * The item's text at construction, used as the baseline for textChanged.
     */
    private String originalText;

    public TextInputScreen (String title, TextInput textItem, int constaints, int maxSize,
                            Displayable previousDisplayable, FormListener resultListener, Object [] listenerArgs)
    {
        super ();
        this.resultListener = resultListener;
        this.listenerArgs = listenerArgs;

        // Initialize commands
        okCommand = new Command (Strings.getText("Ok"),
                                 Command.OK, 1);

        backCommand = new Command (Strings.getText("Back"),
                                   Command.BACK, 1);

        this.previousDisplayable = previousDisplayable;

        // Initialize text item
        this.textItem = textItem;

        originalText = textItem.getText();

        // Cut the text if necessary
        String shownText = originalText;
        // Text longer than maxSize is cut to its first maxSize - 1 characters, so it fits the
        // box's capacity. For example, 15 characters with maxSize 10 leave 9.
        if (originalText.length() > maxSize)
            shownText = originalText.substring (0, maxSize - 1);

        textBox = new TextBox (title,
                               shownText,
                               maxSize,
                               constaints);

        textBox.addCommand (okCommand);
        textBox.addCommand (backCommand);
        textBox.setCommandListener (this);
    }


    /**
     * Handle commands
     *
     * @param c the command that fired
     */
    public final void commandAction (Command c, Displayable d)
    {
        if (c == okCommand)
        {
            if (textItem != null)
            {
                textItem.setText (textBox.getString ());

                if (originalText == null || !originalText.equals(textBox.getString()))
                {
                    textChanged = true;
                }

                // onFieldBlur runs on its own thread, so it can happen before or after the screen
                // switch and the refresh below.
                Thread onFieldBlur = new Thread (this);
                onFieldBlur.start();
            }
            else
            {
                ItemList2 orderList = null;

                orderList.clearItems();
                orderList.addItem (textBox.getString ());
            }
        }

        // The previous screen is restored for both Ok and Back.
        ItMobile.getInstance().showScreen (previousDisplayable);
        if (resultListener != null) resultListener.refresh();
    }


    public final Displayable getDisplayable ()
    {
        return textBox;
    }

    /**
     * Thread body for the Ok path. It reads textItem and textChanged as they were set before the
     * thread started.
     */
    public final void run()
    {
        if (resultListener != null) resultListener.onFieldBlur (textItem, textChanged);
    }
}
