package ini.gui;

import java.util.Calendar;

import javax.microedition.lcdui.AlertType;

import unnamed.ChannelListener;
import unnamed.ContactListener;
import unnamed.Contact;
import unnamed.ConnectionManager;
import unnamed.ImageCache;
import unnamed.Listener;
import unnamed.MainCanvas;
import unnamed.Messenger;
import unnamed.MenuList;
import unnamed.ScrollableItemList;
import unnamed.ServiceListener;
import unnamed.Rect;
import unnamed.StyledText;
import unnamed.TextInput;
import unnamed.TitledContainer;
import unnamed.Strings;
import unnamed.Validator;
import unnamed.Widget;

///////////////////////////////////////////////////////////////////////////////
//
//  CLASS
//
///////////////////////////////////////////////////////////////////////////////
public final class ContactEditor implements ChannelListener, Listener, ContactListener, FormListener, ScreenCallback
{
  private String id;
  
  private ScreenCallback listener;
  
  private String firstName;
  private String lastName;
  private String location;
  private String phone;
  private String birthday;
  
  // Values entered by the user, null where nothing changed
  private String displayName;
  private String newFirstName;
  private String newLastName;
  private String newLocation;
  private String newBirthday;
  private String newPhone;
  
  private TitledContainer modifyContactForm;
  private MainCanvas screenManager;

  private ScrollableItemList form;
  
  private TextInput firstNameField;
  private TextInput lastNameField;
  private TextInput phoneField;
  private TextInput locationField;
  private TextInput birthdayField;

  private int size;
  private StyledText modifyCommand;
  private StyledText cancelCommand;
  private StyledText deleteCommand;
  private StyledText okCommand;
  
  private MenuList viewCommands;
  private MenuList editCommands;
  
  private MessengerScreen messengerScreen;
  
  /**
   * Initializes the interface, and sets up the callback handler.
   *
   * @param listener the one who will receive result values and/or messages
   * @param contactId the contact's identifier
   * @param name contact's display name / nickname
   * @param firstName contact's first name
   * @param lastName contact's last name
   * @param phone contact's phone number
   * @param location contact's current location
   * @param birthday contact's birthday date
   */
  public ContactEditor(ScreenCallback listener, String contactId, String name, String firstName, String lastName, 
    String phone, String location, String birthday)
  {
    this.id = contactId;  // Store the reference to the contact being edited
    this.listener = listener;
    
    // Set the local fields with current values of the contact
    this.firstName = firstName;
    this.lastName = lastName;
    this.phone = phone;
    this.location = location;
    this.birthday = birthday;
    
    // Get a reference to the main Canvas, to manipulate the display
    this.screenManager = ItMobile.getMainCanvas();
    
    // Get the width available for the input fields
    size = screenManager.getMenuWidth();
    
    screenManager.beginBusy();
    
    // Create a form to place the labels and input fields
    form = new ScrollableItemList( null, false, true, ( byte ) 1, true);
    
    Strings.getText( "DisplayName" );
    
    firstNameField = new TextInput( 
      Strings.getText( "FirstName" ), 0, size );
    lastNameField = new TextInput( 
      Strings.getText( "LastName" ), 0, size );
    phoneField = new TextInput( 
      Strings.getText( "Phone" ), 0, size );
    locationField = new TextInput( 
      Strings.getText( "Location" ), 0, size );
    birthdayField = new TextInput( 
      Strings.getText( "Birthday" ), 0, size );
    
    // Set the fields with values, or show "Loading..." message until then
       
    if ( firstName != null && ! firstName.equals( "" ) )
      firstNameField.setText( firstName );
    else
      firstNameField.setText( Strings.getText( "Loading4" ) );
    // Each field shows its current value when one was given, otherwise the loading text until
    // addContact replaces it.
    form.addItem( firstNameField, true, true, 0, 0 );
    
    if ( lastName != null && ! lastName.equals( "" ) )
      lastNameField.setText( lastName );
    else
      lastNameField.setText( Strings.getText( "Loading4" ) );
    form.addItem( lastNameField, true, true, 0, 0 );
    
    if ( phone != null && ! phone.equals( "" ) )
      phoneField.setText( phone );
    else
      phoneField.setText( Strings.getText( "Loading4" ) );
    form.addItem( phoneField, true, true, 0, 0 );
    
    if ( location != null && ! location.equals( "" ) )
      locationField.setText( location );
    else
      locationField.setText( Strings.getText( "Loading4" ) );
    form.addItem( locationField, true, true, 0, 0 );
    
    if ( birthday != null && ! birthday.equals( "" ) )
      birthdayField.setText( birthday );
    else
      birthdayField.setText( Strings.getText( "Loading4" ) );
    form.addItem( birthdayField, true, true, 0, 0 );

    form.focusFirstSelectable();
    
    
    editCommands = new MenuList( this );
    
    // Delete and Ok form the edit-mode menu and carry action codes 54 and 55.
    deleteCommand = new StyledText( null, Strings.getText( "Delete" ), 
      null, null, ( byte ) -1, ( byte ) 54 );
    
    okCommand = new StyledText( null, Strings.getText( "Ok" ), 
      null, null, ( byte ) -1, ( byte ) 55 );
    
    editCommands.leftItem = deleteCommand;
    editCommands.rightItem = okCommand;
    
    
    viewCommands = new MenuList( this );
    
    cancelCommand = new StyledText( null, Strings.getText( "Cancel" ), 
      null, null, ( byte ) -1, ( byte ) 3 );
    
    viewCommands.rightItem = cancelCommand;
    
    modifyCommand = new StyledText( null, Strings.getText( "Modify" ), 
      null, null, ( byte ) -1, ( byte ) 2 );
    
    viewCommands.leftItem = modifyCommand;
    
    // The screen opens in view mode with Modify and Cancel; the byte on each command is the action
    // code that onAction compares.
    screenManager.gameState = viewCommands;
    
    // Build the screen interface
    modifyContactForm = new TitledContainer( 
      Strings.getText( "ModifyContact" ), null, form );
    
    modifyContactForm.image = ImageCache.loadImage( "/verPerfil.png" );
    
    // Register to receive the contact's data
    Messenger.getInstance().addListener( this );
    
    screenManager.endBusy();
    
    // Show the screen to the user
    screenManager.attachChild( modifyContactForm );
  }

  public final void onReset()
  {
  }

  public final void onStateChange( byte state )
  {
  }

  public final void onKey( byte keyState )
  {
  }

  /**
   * Shows this screen again with the view commands.
   *****************************************************************************/
  public final void restore()
  {
    // Switching the commands between beginBusy and endBusy keeps the canvas from drawing a
    // half-changed state.
    screenManager.beginBusy();
    screenManager.gameState = viewCommands;
    screenManager.endBusy();
    screenManager.attachChild( modifyContactForm );
  }

  public final void onAction( MenuList src, byte action )
  {
    // Cancel the editing
    if ( action == 3 )
    {
      // Unregisters before going back, so contact data arriving later no longer writes into this
      // editor's fields.
      Messenger.getInstance().removeListener( this );
      listener.restore();
      return; // End the execution
    }
    
    if ( action == 54 )
    {
      TextInput field = ( TextInput ) form.getItem( form.getSelectedIndex() );

      field.keyPressed( -8 );
      
      return; // End the execution
    }
    
    if ( action == 2 )
    {
      String birthdayStr = birthdayField.getText();
      String phoneStr = phoneField.getText();
      
      // Check if the input fields have valid values
      if ( ( firstNameField.getText().equals( Strings.getText( "Loading4" ) ) ) || 
           ( lastNameField.getText().equals( Strings.getText( "Loading4" ) ) ) || 
           ( phoneField.getText().equals( Strings.getText( "Loading4" ) ) ) || 
           ( locationField.getText().equals( Strings.getText( "Loading4" ) ) ) || 
           ( birthdayField.getText().equals( Strings.getText( "Loading4" ) ) ) )
      {
        // Data still loading, do nothing
        return; // End the execution
      }
      
      messengerScreen = ItMobile.getInstance().mainView;
      
      // Validate the values entered
      if ( ( firstNameField.getText().equals( "" ) ) && 
           ( lastNameField.getText().equals( "" ) ) &&
           ( phoneField.getText().equals( "") ) && 
           ( locationField.getText().equals( "" ) ) && 
           ( birthdayField.getText().equals( "" ) ) )
      {
        screenManager.beginBusy();
        AlertQueue.getInstance().showAlert( Strings.getText( "InputError" )
          , Strings.getText( "EmptyModify" ), 
            AlertType.WARNING, Strings.getText( "Ok" ), null, 
            null, ( byte ) 2, null, this, 
              ( byte ) 18 );
        screenManager.endBusy();
        return; // End the execution
      }
      else if ( !Validator.isValidDate( birthdayStr ) 
        && !birthdayStr.equals( formatDate( null, true ) ) )
      {
        screenManager.beginBusy();
        AlertQueue.getInstance().showAlert( Strings.getText( "InputError" ),
          Strings.getText( "InvalidDate" ), 
            AlertType.WARNING, Strings.getText( "Ok" ), null, 
            null, ( byte ) 2, null, this, 
              ( byte ) 18 );
        screenManager.endBusy();
        return; // End the execution
      }
      else if ( !Validator.isNumeric( phoneStr ) )
      {
        screenManager.beginBusy();
        AlertQueue.getInstance().showAlert( Strings.getText( "InputError" ),
          Strings.getText( "InvalidPhone" ), 
            AlertType.WARNING, Strings.getText( "Ok" ), null, 
              null, ( byte ) 2, null, this, 
                ( byte ) 18 );
        screenManager.endBusy();
        return; // End the execution
      }
      
      // Retrieve the values that were entered
      newFirstName = firstNameField.getText();
      newLastName = lastNameField.getText();
      newPhone = phoneField.getText();
      newLocation = locationField.getText();
      newBirthday = birthdayField.getText();
      
        
      displayName = null;
      
      // Send only the values that were changed
      if ( ( firstName == null && firstNameField.getText().equals( "" ) )  
          || ( firstName != null && firstName.equals( firstNameField.getText() ) ) )
        newFirstName = null;
      
      if ( ( lastName == null && lastNameField.getText().equals( "" ) ) 
          || ( lastName != null && lastName.equals( lastNameField.getText() ) ) )
        newLastName = null;
      
      if ( ( phone == null && phoneField.getText().equals( "" ) )
          || ( phone != null && phone.equals( phoneField.getText() ) ) )
        newPhone = null;
      
      if ( ( location == null && locationField.getText().equals( "" ) ) 
          || ( location != null && location.equals( locationField.getText() ) ) )
        newLocation = null;
      
      if ( ( birthday == null && birthdayField.getText().equals( "" ) ) 
          || ( birthday != null && birthday.equals( birthdayField.getText() ) ) )
        newBirthday = null;
      
      // Get the connection 
      ServiceListener connectionAux = 
        ConnectionManager.getInstance().getConnection();
      
      // Parse the birthday given as DD/MM/YYYY, unless it is the default text
      Calendar birthdayDate = null;
      // The birthday is converted only when it changed, is not empty and is not the localized
      // placeholder from formatDate(null, true), so an untouched placeholder never reaches
      // Integer.parseInt.
      if ( newBirthday != null && !newBirthday.equals( "" ) 
        && !newBirthday.equals( formatDate( null, true ) ) )
      {
        // Expects day/month/year order, matching formatDate; for "05/03/1990" parts are
        // {"05","03","1990"}, giving 1990, month index 2 and day 5.
        String[] parts = Rect.split( newBirthday, '/' );
        birthdayDate = Calendar.getInstance();
        birthdayDate.set( Calendar.YEAR, Integer.parseInt( parts[2] ) );
        // Calendar months start at zero, so March (3) is stored as 2; formatDate adds the 1 back.
        birthdayDate.set( Calendar.MONTH, Integer.parseInt( parts[1] ) - 1 );
        birthdayDate.set( Calendar.DATE, Integer.parseInt( parts[0] ) );
      }
      
      // Send the command to create/update a contact in the roster      
      connectionAux.addContact(
        id, null, newFirstName, newLastName, newPhone, newLocation, 
          null, birthdayDate, null, null );
      
    // Runs after the request is sent, without waiting for any reply, and hands the display back to
    // the caller.
    Messenger.getInstance().removeListener( this );
    listener.restore();
  }
    if (  action == 55 )
    {
      TextInput editedField = ( TextInput ) form.getItem( form.getSelectedIndex() );

      editedField.stopEditing();
      
      // Let the U.I. continue and change the state of the system
      screenManager.beginBusy();
      // Leaving edit mode restores the Modify/Cancel commands.
      screenManager.gameState = viewCommands;
      screenManager.endBusy();
      screenManager.reset2();
    }

  }

  /**
   * Converts the given Calendar instance into a string with format DD/MM/YYYY.
   *
   * @param d the date converted to string
   * @param isBirthday if the date is null, indicates that the default date 
   * format text must be returned instead of an empty string
   * @return the string for the given date
   *   
   ****************************************************************************/
  public static final String formatDate( Calendar d, boolean isBirthday )
  {
    // If the date is given, return the formatted string with the date's values
    if ( d != null )
    {
      // Format the date as DD/MM/YYYY
      return padTwo( d.get( Calendar.DATE ) )+ 
              "/"+
              padTwo( d.get( Calendar.MONTH ) + 1)+"/"+
              "" + d.get( Calendar.YEAR ) + "";
    }
    
    // If the date was null, but this value is a valid choice, return the 
    // respective standard value
    else if ( isBirthday )
    {
      // The placeholder shown for an unknown birthday; onAction compares against this same text to
      // skip parsing.
      return Strings.getText( "DefaultDateFormat" );
    }
    else
    {
      // Return an empty string
      return "";
    }
  }

    /**
     * Adds one leading zero to values below 10, so 5 becomes "05" and 12 stays "12"; a negative
     * one-digit value such as -5 already has two characters and is left as "-5".
     */
    private static final String padTwo(int value)
    {
        String s;

        // Put a padding zero in front of the value, if necessary
        if ( (s = String.valueOf( value )).length() < 2)
        {
            s = "0" + s;
        }

        return s;
    }

  public final void showStatus(byte id, String channel, boolean block, boolean bypass){
  }

  public final void onFieldBlur( TextInput field, boolean abort )
  {
  }

  /**
   * Opens a text input screen for the selected field.
   *
   * @param selected reference to the item that was selected
   ****************************************************************************/
  public final void onSelect( Widget selected )
  {
    // Check which input field was selected
    TextInputScreen iInput = null;
    MainCanvas screenManager = ItMobile.getMainCanvas();
    Strings.getText( "DisplayName" );
    
    
    // Create a TextInputScreen for each field in the contact editor
    if( selected == firstNameField )
    {
      iInput = 
        new TextInputScreen( 
        Strings.getText( "FirstName" ), (TextInput)selected, 
          0,40, screenManager, this, null);
    }
    else if( selected == lastNameField )
    {
      iInput = 
        new TextInputScreen( 
        Strings.getText( "LastName" ), (TextInput)selected, 
          0,40, screenManager, this, null);
    }

    else if( selected == phoneField )
    {
      iInput = 
        new TextInputScreen( 
        Strings.getText( "Phone" ), (TextInput)selected, 
          0,40, screenManager, this, null);
    }
    else if( selected == locationField )
    {
      // Location gets a 256-character input limit, while name and phone fields get 40.
      iInput = 
        new TextInputScreen( 
        Strings.getText( "Location" ), (TextInput)selected, 
          0,256, screenManager, this, null);
    }
    else if( selected == birthdayField )
    {
      // The birthday input is limited to 129 characters.
      iInput = 
        new TextInputScreen( 
        Strings.getText( "Birthday" ), (TextInput)selected, 
        0, 129, screenManager, this, null);
    }
    
    // If no field is currently being edited, show the input screen
    if ( !TextInput.editMode )
    {
      // If the selected widget is none of the five fields, iInput stays null here.
      ItMobile.getInstance().showScreen( iInput.getDisplayable() );
    }
  }

  /**
   * Fills the fields with the attributes of the given contact.
   *
   * @param contactId the contact's identifier
   * @param firstName the contact's first name
   * @param lastName the contact's last name
   * @param location city where the contact lives
   * @param birthday the contact's birthday
   * @param phone contact's primary telephone number
   */
  public void addContact(String contactId, String firstName, 
    String lastName, String location, Calendar birthday, String phone, 
    String email, String des, String address, boolean fake)
  {
    // A null value from the contact data becomes an empty field, not the loading text, so a
    // missing value is not mistaken for data still loading.
    if ( firstName == null )
    {
      firstNameField.setText("");
    }
    else firstNameField.setText( firstName );
    
    if ( lastName == null )
    {
      lastNameField.setText("");
    }
    else lastNameField.setText( lastName );
    
    if ( phone == null )
    {
      phoneField.setText("");
    }
    else phoneField.setText( phone );
    if ( location == null )
    {
      locationField.setText("");
    }
    else locationField.setText( location );
    
    // A null birthday shows the localized default date format rather than an empty string.
    birthdayField.setText(  formatDate( birthday, true ) );
    
    // Register as the listener of each field
    firstNameField.setListener( this );
    lastNameField.setListener( this );
    phoneField.setListener( this );
    locationField.setListener( this );
    birthdayField.setListener( this );
    
    // These originals are replaced with the loaded contact data, so later change detection
    // compares against it rather than the constructor arguments.
    this.firstName = firstName; 
    this.lastName = lastName;
    this.phone = phone;
    this.location = location;
    // The stored birthday goes through the same formatter as the field text, so the equality check
    // in onAction compares like with like, including the placeholder when no date is known.
    this.birthday = formatDate( birthday, true );
    
  }

  // Remaining callbacks
  
  public void refresh()
  {
    // Redraws the canvas so changes to the fields become visible.
    screenManager.reset2();  
  }
  
  public void onDelete( String s )
  {
    
  }
  
  public void onNotice( String s )
  {
    
  }
  
  public void onTick()
  {
    
  }
  
  public void onSwap( String s1, String s2 )
  {
    
  }
  
  public void onMove( String s1, String s2 )
  {
    
  }
  
  public void onIgnore( String s )
  {
    
  }
  
  public void onRemoveAll( String s )
  {
    
  }
  
  public void onToggle( TextInput s, boolean flag )
  {
    
  }
  
  public void onRename( String s )
  {
    
  }
  
  public void onUpdate( String s1, String s2, String s3 )
  {
    
  }
  
  public void onNickname( String s )
  {
    
  }
  
  public void onGroupEdit( String s1, String s2 )
  {
    
  }
  
  public void addQuad( String s1, String s2, String s3, String s4 )
  {
    
  }
  
  public void addOptions( String s, boolean l, boolean e, String[] opt )
  {
    
  }
  
  public void addRecord( String s1, String s2, String s3, String s4, String s5, boolean flag )
  {
    
  }
  
  public void addList( String s, String[] opt )
  {
    
  }
  
  public void addNote( String desc, String state, String text )
  {
    
  }
  
  public void addBool( String s1, String s2, boolean flag )
  {
    
  }
  
  public void handleEvent( Contact c )
  {
    
  }
  
  public void onConnect()
  {
    
  }
  
  public void onDisconnect()
  {
    
  }
  
  public void addFlagged( String s1, boolean flag, String text )
  {
    
  }
  
  public void onSync()
  {
    
  }
  
  public void addBatch( String[] batch )
  {
    
  }
  
  public void addGroup( String id, String name, String tag, String abbreviation, String status, String type, boolean online )
  {
    
  }
  
  public void onClose()
  {
    
  }
  
  public void setBusy( boolean flag )
  {
    
  }
  
  public void setAvatar( byte[] data )
  {
    
  }
  
  public void addDetailed( String s1, String s2, String s3, Calendar cd, boolean flag, int po, boolean b, String s, String s4, String s6 )
  {
    
  }
  
  public void setDisplayName( String s )
  {
    
  }
  
  public void updatePair( String s, String v )
  {
    
  }
  
  public void onRefresh()
  {
    
  }
  
  public void removePair( String s, String v )
  {
    
  }
  
  public void showStatusNote( byte type, String s1, String s2, boolean flag )
  {
    
  }
  
  public boolean isOnline()
  {
    // This editor always reports itself as offline.
    return false;
  }
}
