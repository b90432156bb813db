/*
 * Persists the application's settings, session data, user credentials, contacts, groups, saved
 * mails, transfer paths and build markers in MIDP record stores, with one named store for each
 * kind of data. Each method that opens a store also closes it in a finally block, so no store
 * handle outlives a call. A single-value setting lives in record 1, which is added on the first
 * save and overwritten with setRecord after that. Multi-field rows are either length-prefixed
 * string lists, built by saveStrings and parsed by loadStrings or loadGroups, or strings joined
 * with the "$[#" separator and split by splitOnDelimiter. Most failures are caught, usually
 * printed, and turned into a default return such as null, -1, 0, false or an empty array.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Holds only static entry points, so callers never create an instance; the store name passed to
 * openRecordStore is the only thing that ties a save method to its matching load method.
 */
public final class RmsStore {

  /**
   * ItemList is an inner (non-static) class, so creating one needs an enclosing RmsStore;
   * loadGroups uses this single instance for that.
   */
  private static RmsStore sharedInstance = new RmsStore();

  /**
   * Encodes data as a run of entries, each a two-byte big-endian length followed by the string's
   * bytes in the platform default encoding, and writes the result as one record of the named
   * store. When the store is empty, or index is outside 1..getNumRecords(), a new record is added
   * and its new record ID is returned. Otherwise record index is overwritten and index is
   * returned. Returns -1 if encoding or storing fails. For example, {"ab"} is stored as the bytes
   * 0, 2, 'a', 'b'.
   */
  private static final int saveStrings(String name, String[] data, int index) {
    int retIndex = -1;
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    byte[] bytes;

    try{
      // data and each of its elements must be non-null, because only IOException is caught around
      // this loop.
      for(int i = 0 ; i < data.length ; i++ ) {
        byte[] b = data[i].getBytes();
        // Writes the high byte and then the low byte of the length, keeping only the low 16 bits.
        // For example, a length of 300 is written as 0x01, 0x2C, which the readers decode back as
        // 256 + 44.
        stream.write( (byte) (b.length >> 8 ) );
        stream.write( (byte) b.length );
        stream.write( b );
      }
      bytes = stream.toByteArray();
    } catch( IOException e ){ e.printStackTrace(); return retIndex; }
    finally {
      try{ stream.close(); } catch( IOException ex ){ }
    }

    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore( name, true );

      int num;
      // The assignment inside the condition captures the record count before it is compared. For
      // example, with 3 records, an index of 2 calls setRecord(2), while an index of 0, -1 or 5
      // falls through to addRecord, whose return value is the new record ID.
      if( ( num = store.getNumRecords() ) == 0 || index < 1 || index > num )
        retIndex = store.addRecord( bytes, 0, bytes.length );
      else {
        retIndex = index;
        store.setRecord(index, bytes, 0, bytes.length);
      }
    } catch( Throwable t ) { 
      t.printStackTrace(); 
      return -1;
    } finally {
      // Closing in finally balances the open even when the write failed; an error from the close
      // itself is ignored so that it cannot replace the result.
      if( store != null )
              try {
                store.closeRecordStore();
              } catch( Throwable t2 ){ 
              }
    }

    return retIndex;
  }

  /**
   * Reads record 1 of the named store and splits it back into the strings that saveStrings wrote.
   * Because the store is opened with create set to true, reading a store that was never written
   * creates it empty and returns null.
   */
  private static final String[] loadStrings(String name, int index) {
    byte[] data = null;
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore( name, true);

      if( store.getNumRecords() > 0 )
        data = store.getRecord( 1 );
    } catch( Throwable t ) { 
    t.printStackTrace(); 
    } finally {
      if( store != null )
        try {
        store.closeRecordStore();
        } catch( Throwable t2 ){ 
        }
    }

    // data stays null when the store is empty and also when opening or reading failed, so null
    // covers both cases.
    if( data == null )
      return null;

    Vector vector = new Vector();
    // each entry: two length bytes (big endian) followed by the string bytes
    for( int i = 0 ; i < data.length ; ) {
      // The high byte is shifted and masked with 0xFF00 to undo the sign extension of Java's
      // signed byte, and the low byte is masked with 0xFF. For example, 0x80, 0x00 decodes to
      // 32768, not a negative size. The ++i moves i onto the low length byte.
      int size = ( data[ i ] << 8 & 0xFF00 ) + ( data[ ++i ] & 0xFF );
      byte[] b = new byte[ size ];
      // The second ++i moves i to the first string byte, and i += size then lands on the next
      // entry's high length byte. For example, the bytes 0,2,'a','b',0,1,'c' give "ab" (i ends at
      // 4) and then "c" (i ends at 7, so the loop ends). A truncated record throws
      // ArrayIndexOutOfBoundsException, and no catch covers this loop.
      System.arraycopy( data, ++i, b, 0, b.length );
      i+= size;
      // new String(b) uses the platform default encoding, the same one that getBytes() used in
      // saveStrings, so the text round-trips on the same device.
      vector.addElement( new String( b ) );
    }
    String[] strings = new String[ vector.size() ];
    vector.copyInto( strings );
    vector.removeAllElements();
    return strings;
  }

    /**
     * Reads every record of the named store and turns each one into an ItemList. Each ItemList
     * pairs the record ID with the strings decoded using the same length-prefixed layout that
     * loadStrings reads. Returns an empty array when the store has no records, and null when
     * opening or reading fails. No comparator is given, so the order is whatever the platform's
     * enumeration yields.
     */
    private static final ItemList[] loadGroups( String name ) {
    byte[][] input = null;
    int[] indexes = null;
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore( name, true);

      int num;
      if( ( num = store.getNumRecords() ) > 0 ) {
        // Both arrays are sized from the record count taken before enumerating; the enumeration
        // yields one ID for each record, so index stays below num.
        input = new byte[ num ][];
        indexes = new int[ num ];

        int index = 0;
        // keepUpdated is true, so the enumeration follows changes made to the store while it is
        // being walked.
        RecordEnumeration e = store.enumerateRecords( null, null, true);
        try {
          while ( e.hasNextElement() ) {
            // The record ID is kept next to its bytes so that callers such as listContacts can
            // report each group by the ID that identifies it in the store.
            int i = e.nextRecordId();
            input[ index ] = store.getRecord( i );
            indexes[ index++ ] = i;
          }
        } finally {
          // destroy runs even if getRecord throws, which releases the enumeration before the store
          // is closed in the outer finally.
          e.destroy();
        }
      }
    } catch( Throwable t ) {
      t.printStackTrace(); 
      return null;
    } finally {
        if( store != null )
          try {
            store.closeRecordStore();
          } catch( Throwable t2 ) {
          }
    }

    if( input == null )
      return new ItemList[ 0 ];

    ItemList[] lists = new ItemList[ input.length ];
    // A single Vector is reused for every record and is emptied at the end of each iteration, so
    // strings never leak from one group into the next.
    Vector v = new Vector();
    for( int k = 0 ; k < input.length ; k++ ) {
      byte[] data = input[ k ];
      for( int i = 0 ; i < data.length ; ) {
        int size = ( data[ i ] << 8 & 0xFF00 ) + ( data[ ++i ] & 0xFF );
        byte[] b = new byte[ size ];
        System.arraycopy( data, ++i, b, 0, b.length );
        i+= size;
        v.addElement( new String( b ) );
      }
      // The qualified sharedInstance.new syntax creates the inner ItemList bound to the shared
      // outer instance.
      lists[ k ] = sharedInstance.new ItemList();
      lists[ k ].index = indexes[ k ];
      lists[ k ].items = new String[ v.size() ];
      v.copyInto( lists[ k ].items );
      v.removeAllElements();
    }
    return lists;
  }

  /**
   * Stores the version as a one-string list; passing index 1 adds record 1 on the first save and
   * overwrites it afterwards.
   */
  public static final void saveAppVersion(String appVersion) {
    saveStrings( "AppVersion", new String[]{ appVersion }, 1 );
  }

  /**
   * Returns the first decoded string, or null when no version has been saved or the read failed.
   */
  public static final String loadAppVersion() {
    String[] temp = loadStrings( "AppVersion", -1 );
    return temp == null ? null : temp[0];
  }
  
  /**
   * Deletes every record store that listRecordStores reports for this suite; that call returns
   * null when there are none. If one deletion fails, for example because that store is still open,
   * the error is printed and the loop moves on to the next store.
   */
  public static final void deleteAllStores(){
    String[] stores = RecordStore.listRecordStores();
    if( stores != null ) {
      for( int i = 0 ; i < stores.length ; i++ ) {
        try {
          RecordStore.deleteRecordStore( stores[ i ] );
        } catch( Throwable e ){ 
          e.printStackTrace(); 
        }
      }
    }
  }

  /**
   * The whole array is encoded into record 1, so the profile is always read back as a unit and
   * with the same number of strings.
   */
  public static final void saveProfileInfo(String[] profileInfo) {
    saveStrings( "ProfileInfo", profileInfo, 1 );
  }

  /**
   * Returns null when no profile has been saved, otherwise the strings in the order they were
   * saved.
   */
  public static final String[] loadProfileInfo() {
    return loadStrings( "ProfileInfo", -1 );
  }

  /**
   * Looks up the credentials block stored under order in the User store. When a block matches, the
   * method replaces the contents of the three buffers with the stored user name, password and
   * box-type text and returns true. When nothing matches, or an error occurs, the buffers keep
   * their previous contents and the method returns false.
   */
  public static final boolean readUser(byte order, StringBuffer userName, StringBuffer password, StringBuffer boxtype) {
    RecordStore store = null;
    boolean found = false;
    try{
      store = RecordStore.openRecordStore( "User", true);

      // An action of 0 selects transferUser's read mode, which fills the buffers instead of
      // writing them.
      found = transferUser( store, (byte) 0, order, userName, password, boxtype);
    } catch( Throwable t ) { 
    t.printStackTrace(); 
    } finally {
      if( store != null )
        try {
          store.closeRecordStore();
        } catch( Throwable t2 ){ 
          t2.printStackTrace(); 
        }
    }

    return found;
  }

  /**
   * Every flag-valued setting is stored as the one-letter text "t" or "f" produced here.
   */
  private static String boolToText( boolean v ) {
    return v ? "t" : "f";
  }

  /**
   * Only the exact text "t" is read as true; null, "f", "true" or any other text gives false.
   */
  public static boolean textToBool( String v ) {
    return ( v != null && v.equals("t") );
  }

  /**
   * Record 1 holds "t" or "f". length() counts characters, which equals the byte count for these
   * one-letter ASCII strings.
   */
  public static final void saveSetupNativeInput( boolean enabled ) {
    RecordStore store = null;
    try {
      String enab = boolToText( enabled );
      store = RecordStore.openRecordStore("SetupNativeInput", true);
      if( store.getNumRecords() > 0 )
        store.setRecord( 1, enab.getBytes(), 0, enab.length() );
      else
        store.addRecord( enab.getBytes(), 0, enab.length() );
    } catch( Throwable t ){ 
    } finally {
    if( store != null )
      try {
        store.closeRecordStore();
      } catch( Throwable t2 ){ 
        t2.printStackTrace(); 
      }
    }
  }

  /**
   * Appends to the buffer rather than replacing its contents, so the caller should pass an empty
   * StringBuffer. The default is "f" (disabled) when nothing has been saved.
   */
  public static void loadSetupNativeInput( StringBuffer enabled ) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("SetupNativeInput", true);
      if( store.getNumRecords() == 0 )
        enabled.append("f");
      else
        enabled.append( new String( store.getRecord( 1 ) ) );
    } catch( Throwable t ) {
      t.printStackTrace(); 
    } finally {
      if( store != null )
        try {
          store.closeRecordStore();
        } catch( Throwable t2 ){ 
          t2.printStackTrace(); 
        }
    }
  }

  /**
   * Stores the four flags as records 1 to 4, in parameter order. Each step decides between
   * setRecord and addRecord based on the record count as it stands after the previous step.
   */
  public static final void saveSetupMessenger(boolean color256, boolean fileTx,
      boolean updateFriends, boolean coloredFriends) {
    RecordStore store = null;
    try {
      String c256   = boolToText( color256 );
      String fTx    = boolToText( fileTx );
      String uFrnds = boolToText( updateFriends );
      String cFrnds = boolToText( coloredFriends );

      store = RecordStore.openRecordStore( "SetupMessenger", true );
      if( store.getNumRecords() > 0 )
        store.setRecord(1, c256.getBytes(), 0, c256.length() );
      else
        store.addRecord( c256.getBytes(), 0, c256.length() );

      // The count is read again after the previous step. On a fresh store the first step added
      // record 1, so the count is now 1 and fTx is added as record 2; records 3 and 4 follow the
      // same way.
      if( store.getNumRecords() > 1 )
        store.setRecord(2, fTx.getBytes(), 0, fTx.length());
      else
        store.addRecord( fTx.getBytes(), 0, fTx.length() );

      if( store.getNumRecords() > 2)
        store.setRecord(3, uFrnds.getBytes(), 0, uFrnds.length());
      else
        store.addRecord( uFrnds.getBytes(), 0, uFrnds.length() );

      if( store.getNumRecords() > 3 )
        store.setRecord(4, cFrnds.getBytes(), 0, cFrnds.length());
      else
        store.addRecord( cFrnds.getBytes(), 0, cFrnds.length() );

    } catch( Throwable t ) {
      t.printStackTrace(); 
    } finally {
      if( store != null )
        try {
          store.closeRecordStore();
        } catch( Throwable t2 ){ 
          t2.printStackTrace(); 
        }
    }
  }

  /**
   * Stores five flags as records 1 to 5, in parameter order, using the same pattern as
   * saveSetupMessenger of re-reading the record count before each write.
   */
  public static final void saveSetupHotmail( boolean passwdSave,
      boolean userSave, boolean autoLogin, boolean updateFriends,
      boolean coloredFriends ) {
    RecordStore store = null;
    try {
      String ps = boolToText( passwdSave );
      String us = boolToText( userSave );
      String al = boolToText( autoLogin );
      String uf = boolToText( updateFriends );
      String cf = boolToText( coloredFriends );

      store = RecordStore.openRecordStore("SetupHotmail", true);
      if( store.getNumRecords() > 0 )
        store.setRecord(1, ps.getBytes(), 0, ps.length());
      else
        store.addRecord(ps.getBytes(), 0, ps.length() );

      if( store.getNumRecords() > 1 )
        store.setRecord(2, us.getBytes(), 0, us.length());
      else
        store.addRecord( us.getBytes(), 0, us.length() );

      if( store.getNumRecords() > 2 )
        store.setRecord(3, al.getBytes(), 0, al.length());
      else
        store.addRecord( al.getBytes(), 0, al.length() );

      if( store.getNumRecords() > 3)
        store.setRecord(4, uf.getBytes(), 0, uf.length());
      else
        store.addRecord( uf.getBytes(), 0, uf.length() );

      if( store.getNumRecords() > 4 )
        store.setRecord(5, cf.getBytes(), 0, cf.length());
      else
        store.addRecord( cf.getBytes(), 0, cf.length() );

    } catch( Throwable t ) { 
    t.printStackTrace(); 
    } finally {
      if( store != null )
        try {
          store.closeRecordStore();
        } catch( Throwable t2 ){ 
          t2.printStackTrace(); 
        }
    }
  }

  /**
   * Appends to the four buffers. An empty store yields "t" for all four. Otherwise records 1 to 4
   * are read in order, and if one is missing, the InvalidRecordIDException is caught and only the
   * buffers before it have been filled.
   */
  public static final void loadSetupMessenger(StringBuffer color256, StringBuffer fileTx,
      StringBuffer updateFriends, StringBuffer coloredFriends) {
    
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore( "SetupMessenger", true );
      if( store.getNumRecords() == 0 ){
    	color256.append("t");
        fileTx.append("t");
        updateFriends.append("t");
        coloredFriends.append("t");
      } else {
        color256.append( new String( store.getRecord( 1 ) ) );
        fileTx.append( new String( store.getRecord( 2 ) ) );
        updateFriends.append( new String( store.getRecord( 3 ) ) );
        coloredFriends.append( new String( store.getRecord( 4 ) ) );
      }
    } catch( Throwable t ) {
      t.printStackTrace(); 
    } finally {
      if( store != null )
        try {
          store.closeRecordStore();
        } catch( Throwable t2 ){ 
          t2.printStackTrace(); 
        }
    }
  }

  /**
   * When the store is empty, every buffer defaults to "t" except autoLogin, which defaults to "f".
   * Otherwise the buffers are filled from records 1 to 5, in the order that saveSetupHotmail
   * writes them.
   */
  public static final void loadSetupHotmail(StringBuffer passw, StringBuffer user,
      StringBuffer autoLogin, StringBuffer updateFriends,
      StringBuffer coloredFriends) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore( "SetupHotmail", true );
      if( store.getNumRecords() == 0 ) {
        passw.append("t");
        user.append("t");
        autoLogin.append("f");
        updateFriends.append("t");
        coloredFriends.append("t");
      } else {
        passw.append( new String( store.getRecord( 1 ) ) );
        user.append( new String( store.getRecord( 2 ) ) );
        autoLogin.append( new String( store.getRecord( 3 ) ) );
        updateFriends.append( new String( store.getRecord( 4 ) ) );
        coloredFriends.append( new String( store.getRecord( 5 ) ) );
      }
    } catch( Throwable t ) {
      t.printStackTrace(); 
    } finally {
      if( store != null )
        try {
          store.closeRecordStore();
        } catch( Throwable t2 ){ 
          t2.printStackTrace(); 
        }
    }
  }

  /**
   * Deleting a store that does not exist is not an error here, and any other failure is also
   * ignored without being printed.
   */
  public static final void deleteConnection() {
    try{
      RecordStore.deleteRecordStore( "Connection" );
    } catch( RecordStoreNotFoundException e ){ 
    } catch( Throwable t ) { 
    }
  }

  /**
   * Returns a two-element array holding the id from record 1 and the connection from record 2, as
   * written by saveConnection. Both elements are null when the store is empty or the read fails.
   */
  public static final String[] loadConnection() {
    RecordStore store = null;
    String[] data = { null, null };
    try{
      store = RecordStore.openRecordStore("Connection", true );
      if( store.getNumRecords() != 0 ) {
        data[ 0 ] = new String( store.getRecord( 1 ) );
        data[ 1 ] = new String( store.getRecord( 2 ));
      }
    } catch( Throwable t ) { 
    t.printStackTrace(); 
    } finally {
      if( store != null )
        try {
          store.closeRecordStore();
        } catch( Throwable t2 ){ 
          t2.printStackTrace(); 
        }
    }
    return data;
  }


  /**
   * Splits on every occurrence of the literal delimiter and keeps empty fields. For example,
   * "a$[#$[#b" gives {"a", "", "b"}, a trailing delimiter gives a trailing "", and "abc" gives
   * {"abc"}. The last piece is always added, so the result is never empty and never null. All
   * callers pass "$[#".
   */
  private static String[] splitOnDelimiter(String iValue, String iDelim) {
    Vector iVectorDelim = new Vector();
    int index1 = iValue.indexOf(iDelim);
    while (index1 >= 0) {
      String strTmp = iValue.substring(0, index1);
      iVectorDelim.addElement(strTmp);
      iValue = iValue.substring(index1 + iDelim.length());
      index1 = iValue.indexOf(iDelim);
    }
    iVectorDelim.addElement(iValue);
    String[] retVal = null;
    if (iVectorDelim.size() > 0) {
      retVal = new String[iVectorDelim.size()];
      for (int i = 0; i < iVectorDelim.size(); i++) {
        retVal[i] = (String)iVectorDelim.elementAt(i);
      }
    }
    return retVal;
  }

  /**
   * The session text is kept as record 1: it is added on the first save and overwritten on later
   * saves.
   */
  public static void saveSession( String session ) {
    RecordStore store = null;
    try{
      store = RecordStore.openRecordStore("Session", true);

      if( store.getNumRecords() > 0)
        store.setRecord( 1, session.getBytes(), 0, session.length() );
      else
        store.addRecord( session.getBytes(), 0, session.length() );

    } catch( Throwable t ) {
      t.printStackTrace(); 
    } finally {
      if( store != null )
        try { 
          store.closeRecordStore();
        } catch( Throwable t2 ){ 
          t2.printStackTrace(); 
        }
    }
  }
  
  
   /**
    * The value is stored as decimal text; for example, -1500 is stored as the characters "-1500".
    */
   public static final void saveDeltaServerTime( long serverTime ) {
    RecordStore store = null;
    try {
      byte[] b;
      store = RecordStore.openRecordStore("DeltaServerTime", true );
      if( store != null && (b = Long.toString( serverTime ).getBytes()) != null ) {
          if( store.getNumRecords() == 0 )
            store.addRecord(b, 0, b.length);
          else
            store.setRecord( 1, b, 0, b.length );
       }
    } catch( Throwable t ) { 
    t.printStackTrace(); 
    } finally {
      if( store != null )
        try {
          store.closeRecordStore();
        } catch( Throwable t2 ){ 
          t2.printStackTrace(); 
        }
    }
  }
  
  
  /**
   * Parses record 1 back into a long. Returns 0 when nothing has been saved, when the store cannot
   * be read, or when the text does not parse (the NumberFormatException is caught).
   */
  public static final long loadDeltaServerTime(){
    long serverTime = 0;
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("DeltaServerTime", true );
      if( store != null && store.getNumRecords() > 0 ) {
        byte[] data = store.getRecord( 1 );
        if( data != null )
          serverTime = Long.parseLong( new String( data ) );
      }
    } catch( Throwable t ){
       t.printStackTrace(); 
    } finally {
      if( store != null )
        try { 
          store.closeRecordStore();
        } catch( Throwable t2 ){ 
          t2.printStackTrace(); 
        }
    }
    
    return serverTime;
  }
  
  
  /**
   * The path is kept in record 1. Failures on save are swallowed without being printed.
   */
  public static void savePath( String path ) {
    RecordStore store = null;
    try{
      store = RecordStore.openRecordStore("Path", true);

      if( store.getNumRecords() > 0)
        store.setRecord( 1, path.getBytes(), 0, path.length() );
      else
        store.addRecord( path.getBytes(), 0, path.length() );

    } catch( Throwable t ) {
    } finally {
      if( store != null )
        try { 
          store.closeRecordStore();
        } catch( Throwable t2 ){ 
          t2.printStackTrace(); 
        }
    }
  }
  
  
  /**
   * Returns the saved path, or null when nothing has been saved or the read fails.
   */
  public static String loadPath() {
    RecordStore store = null;
    String path = null;
    try {
      store = RecordStore.openRecordStore("Path", true);
      if( store.getNumRecords() > 0 )
        path = new String(store.getRecord(1));
    } catch(Throwable t) {
    t.printStackTrace(); 
    } finally {
      if( store != null )
          try { 
          store.closeRecordStore();
          } catch( Throwable t2 ){ 
            t2.printStackTrace(); 
          }
    }

    return path;
  }
  
  /**
   * A null list is ignored, and any previously saved value stays in place.
   */
  public static final void saveListId(String list) {
    if (list == null) return;
    RecordStore store = null;
    try{
      store = RecordStore.openRecordStore("ListId", true);
      if( store.getNumRecords() > 0)
        store.setRecord( 1, list.getBytes(), 0, list.length() );
      else
        store.addRecord( list.getBytes(), 0, list.length() );
    } catch( Throwable t ) {
    } finally {
      if( store != null )
        try {
          store.closeRecordStore();
        } catch( Throwable t2 ){ 
          t2.printStackTrace(); 
        }
    }
  }

  /**
   * Returns null when no list id has been saved; deleteSession and deleteListId remove the store.
   */
  public static final String loadListId() {
    byte[] data = null;
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore( "ListId", true);

      if( store.getNumRecords() > 0 )
        data = store.getRecord( 1 );
      
    } catch( Throwable t ) {
      t.printStackTrace(); 
    } finally {
        if( store != null )
          try {
            store.closeRecordStore();
        } catch( Throwable t2 ) {
          t2.printStackTrace(); 
        }
    }
    
    return (data != null ? new String(data) : null);
  }
  
  /**
   * Stores the code as one raw byte rather than as text.
   */
  public static final void saveService(byte code) {
    byte[] data = new byte[] {code};
    RecordStore store = null;
    try{
      store = RecordStore.openRecordStore("Service", true);
      if( store.getNumRecords() > 0)
        store.setRecord( 1, data, 0, data.length );
      else
        store.addRecord( data, 0, data.length );
    } catch( Throwable t ) {
    } finally {
      if( store != null )
        try {
          store.closeRecordStore();
        } catch( Throwable t2 ){ 
          t2.printStackTrace(); 
        }
    }
  }

  /**
   * Returns 0 both when nothing has been saved and on failure, so a saved code of 0 cannot be told
   * apart from no saved code.
   */
  public static final byte loadService() {
    byte[] data = null;
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore( "Service", true);

      if( store.getNumRecords() > 0 )
        data = store.getRecord( 1 );
      
    } catch( Throwable t ) {
      t.printStackTrace(); 
    } finally {
        if( store != null )
          try {
            store.closeRecordStore();
        } catch( Throwable t2 ) {
          t2.printStackTrace(); 
        }
    }
    
    return (data != null ? data[0] : (byte) 0);
  }
  
  public static final void deleteService(){
    try{
      RecordStore.deleteRecordStore( "Service" );
    } catch( RecordStoreNotFoundException e ){ 
    } catch( Throwable t ) { 
    }
  }
  
  
  /**
   * Maps codes 0 to 6 to their single digit as text. Any other code leaves state as "", which is
   * still written.
   */
  public static final void saveState(byte code){
    RecordStore store = null;
    try{
      String state = "";
      if(code == (byte)0)
        state = "0";
      else if(code == (byte)1)
        state = "1";
      else if(code == (byte)2)
        state = "2";
      else if(code == (byte)3)
        state = "3";
      else if(code == (byte)4)
        state = "4";
      else if(code == (byte)5)
        state = "5";
      else if(code == (byte)6)
        state = "6";

      store = RecordStore.openRecordStore("saveState", true);
      if( store.getNumRecords() > 0)
        store.setRecord( 1, state.getBytes(), 0, state.length());
      else
        store.addRecord( state.getBytes(), 0, state.length());
    } catch( Throwable t ) {
    } finally {
      if( store != null )
        try {
          store.closeRecordStore();
        } catch( Throwable t2 ){ 
          t2.printStackTrace(); 
        }
    }
  }

  /**
   * Returns the saved digit text, or null when no state has been saved.
   */
  public static final String getState() {
    byte[] data = null;
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore( "saveState", true);

      if( store.getNumRecords() > 0 )
        data = store.getRecord( 1 );
      
    } catch( Throwable t ) {
      t.printStackTrace(); 
    } finally {
        if( store != null )
          try {
            store.closeRecordStore();
        } catch( Throwable t2 ) {
          t2.printStackTrace(); 
        }
    }
    
    return (data != null ? new String(data) : null);
  }
  
  public static final void deleteSavedState(){
    try{
      RecordStore.deleteRecordStore( "saveState" );
    } catch( RecordStoreNotFoundException e ){ 
    } catch( Throwable t ) { 
    }
  }
  
  
  /**
   * Returns record 1 as text, or null when no session has been saved.
   */
  public static String loadSession(){
    RecordStore store = null;
    String session = null;
    try {
      store = RecordStore.openRecordStore("Session", true);
      if( store.getNumRecords() > 0 ) {
        byte[] data = store.getRecord(1);
        session = new String( data );
      }
    } catch(Throwable t) {
    t.printStackTrace(); 
    } finally {
      if( store != null )
          try { 
          store.closeRecordStore();
          } catch( Throwable t2 ){ 
            t2.printStackTrace(); 
          }
    }

    return session;
  }

  /**
   * Appends a contact row with nine fields in this order: email, nickname, flags, groups joined
   * with ',' by Rect.join, scene, the sound, alert and remote flags as "t"/"f", and id. Null
   * nickname, flags and id, and a null join result, become empty fields so the row keeps its field
   * count. Returns the new record ID, which updateContact, deleteContact and listContacts use as
   * the contact's index. Returns -1 on failure.
   */
  public static final int addContact( String email, String nickname,
                                      String flags, String[] groups,
                                      String scene, boolean sound,
                                      boolean alert, boolean remote,
                                      String id ) {
    int ret = -1;
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore( "Contacts", true);
      String grps = Rect.join( groups, ',' );
      if( grps == null ) grps = "";
      String nick = nickname == null ? "" : nickname;
      String flgs = flags == null ? "" : flags;
      String idd = id == null ? "" : id;

      // No field may contain "$[#", or the split in listContacts would misalign the nine fields. A
      // null email or scene is concatenated as the text "null".
      String contact = email+"$[#"+nick+"$[#"+flgs+"$[#"+grps+"$[#"+scene+"$[#"+boolToText( sound )+"$[#"+boolToText( alert )+"$[#"+boolToText( remote )+"$[#"+idd;
      // Contact rows use UTF-8 here, in updateContact and in listContacts, so the text does not
      // depend on the platform default encoding that most other stores use.
      byte bytes[] = contact.getBytes("UTF-8");
      ret = store.addRecord( bytes, 0, bytes.length );
    } catch( Throwable t ) {
      t.printStackTrace(); 
    } finally {
      if( store != null )
        try { 
          store.closeRecordStore();
        } catch( Throwable t2 ){ 
          t2.printStackTrace(); 
        }
    }

    return ret;
  }

  /**
   * The two stores are deleted independently: a missing store is not an error, and a failure on
   * Contacts does not stop the deletion of Groups.
   */
  public static final void deleteContactsAndGroups(){
	  
    try{
      RecordStore.deleteRecordStore( "Contacts" );
    } catch( RecordStoreNotFoundException e ){ 
    } catch( Throwable t ) { 
      t.printStackTrace(); 
    }

    try{
      RecordStore.deleteRecordStore( "Groups" );
    } catch( RecordStoreNotFoundException e ){ 
    } catch( Throwable t ) { 
      t.printStackTrace(); 
    }
  }

  /**
   * Also clears the saved list id, so that a new session does not start with the previous list id.
   */
  public static final void deleteSession() {
    try{
      RecordStore.deleteRecordStore( "Session" );
    } catch( RecordStoreNotFoundException e ){ 
    } catch( Throwable t ) {
      t.printStackTrace(); 
    }
    deleteListId();
  }

  public static final void deleteListId() {
    try {
      RecordStore.deleteRecordStore("ListId");
    } catch( RecordStoreNotFoundException e ) {
    } catch( Throwable t ) {
    }
  }

  /**
   * Rewrites the contact stored under record ID index. The mail, nickname, flags, groups, scene
   * and id fields are replaced, and the sound field (field 5) is set from transmit, while the
   * stored alert and remote fields (fields 6 and 7) are kept. For example, stored flags
   * "t","f","t" with transmit false become "f","f","t". An index with no record is skipped without
   * any output.
   */
  public static final void updateContact( String mail, String nickname, String flags,
                                          String[] groups, int index, String scene,
                                          boolean transmit, String id ) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore( "Contacts", true);
      byte[] data = null;
      // The inner catch turns a missing record into data == null, so the update is skipped; other
      // store errors reach the outer catch.
      try {
        data = store.getRecord( index );
      } catch( InvalidRecordIDException e ) {
      }

      if( data != null ) {

        // The stored row needs at least eight fields for contact[6] and contact[7]. A shorter row
        // throws, the exception is caught below, and the record is left unchanged.
        String[] contact = splitOnDelimiter( new String( data, "UTF-8" ), "$[#" );

        String grps = Rect.join( groups, ',' );
        if( grps == null ) grps = "";
        String nick = nickname == null ? "" : nickname;
        String flgs = flags == null ? "" : flags;
        String idd = id == null ? "" : id;

        StringBuffer buffer = new StringBuffer();
        buffer.append(mail).append("$[#");
        buffer.append( nick ).append("$[#");
        buffer.append( flgs ).append("$[#");
        buffer.append( grps ).append("$[#");
        buffer.append( scene ).append("$[#");
        buffer.append( boolToText(transmit) ).append("$[#");
        buffer.append( contact[6] ).append("$[#");
        buffer.append( contact[7] ).append("$[#");
        buffer.append( idd );

        byte[] b = buffer.toString().getBytes( "UTF-8" );
        store.setRecord( index, b, 0, b.length );
      }
      
    } catch( Throwable t ) {
      t.printStackTrace(); 
    } finally {
      if( store != null )
        try {
        store.closeRecordStore();
      } catch( Throwable t2 ){
        t2.printStackTrace(); 
      }
    }
  }

  /**
   * i is the record ID that addContact returned; an unknown ID raises an exception, which is
   * printed.
   */
  public static final void deleteContact( int i ) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore( "Contacts", true);
      store.deleteRecord( i );
    } catch( Throwable t ) { 
      t.printStackTrace(); 
    } finally {
      if( store != null )
        try {
        store.closeRecordStore();
      } catch( Throwable t2 ){
        t2.printStackTrace(); 
      }
    }
  }

  /**
   * First reports every group from the Groups store through updateGroup, passing its record ID and
   * its first two strings. Then it reports each contact through addContact with its record ID, the
   * decoded fields, the group list passed through Rect.split, "" for the seventh argument, and the
   * three flags converted by textToBool. Any exception silently ends the listing, and the listener
   * keeps whatever was already delivered.
   */
  public static final void listContacts(ClientListener listener) {
    RecordStore store = null;
    try {
      // If loadGroups fails it returns null, and the resulting exception on items.length ends the
      // listing before any contact is sent.
      ItemList[] items = loadGroups("Groups");
      for( int i = 0 ; i < items.length ; i++ )
        listener.updateGroup( items[ i ].index, items[ i ].items[ 0 ], items[ i ].items[ 1 ] );

      store = RecordStore.openRecordStore( "Contacts", true);
      RecordEnumeration e = store.enumerateRecords( null, null, true);
      try {
        while ( e.hasNextElement() ) {
          int index = e.nextRecordId();
          byte[] data = store.getRecord( index );
          String[] contact = splitOnDelimiter( new String( data, "UTF-8" ), "$[#" );
          listener
              .addContact( index, contact[ 0 ], contact[ 1 ], contact[ 2 ],
                           Rect.split( contact[ 3 ], ',' ), contact[ 4 ],
                           "",
                           textToBool( contact[ 5 ] ), textToBool( contact[ 6 ] ),
                           textToBool( contact[ 7 ] ), contact[8] );
        }
      } finally {
        e.destroy();
      }
    } catch( Throwable t ) { 
    } finally {
      if( store != null )
        try {
          store.closeRecordStore();
        } catch( Throwable t2 ){ 
          t2.printStackTrace(); 
        }
    }
  }

  /**
   * Stores the name and flags as one Groups record. A groupIndex between 1 and the current record
   * count overwrites that record; any other value, such as 0, -1 or count + 1, adds a new group.
   * Returns the record ID, or -1 on failure. For example, with 3 groups, a groupIndex of 2
   * overwrites record 2 and a groupIndex of 4 adds a new record.
   */
  public static final int addGroup( int groupIndex, String name, String flags ) {
    return saveStrings("Groups", new String[]{ name, flags }, groupIndex );
  }
  
  /**
   * If a credentials block with this order byte already exists, its user name, password and
   * box-type records are overwritten through transferUser's write mode. Otherwise four new records
   * are appended. The box type is stored as "t" when updateBoxtype is set and as "f" otherwise.
   */
  public static final void saveUser(byte order, boolean updateBoxtype, String userName, String password) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("User", true);

      String boxtype = "f";
      if( updateBoxtype )
        boxtype = "t";

      boolean found = transferUser( store, (byte) 1, order, new StringBuffer( userName ), new StringBuffer( password ), new StringBuffer( boxtype ) );

      if( !found ) {
        // The order of these four adds defines the block layout: the order byte, then the user
        // name, the password and the box type. transferUser relies on this layout when it steps
        // through the records four at a time.
        store.addRecord(new byte[]{ order }, 0, 1);
        store.addRecord(userName.getBytes(), 0, userName.length());
        store.addRecord(password.getBytes(), 0, password.length());
        store.addRecord(boxtype.getBytes(), 0, boxtype.length());
      }
    } catch( Throwable t ) { 
    t.printStackTrace(); 
    } finally{
      if( store != null )
        try{ 
          store.closeRecordStore();
        } catch( Throwable t2 ){ 
          t2.printStackTrace(); 
        }
    }
  }

  // action 0 reads the user stored under the given order, action 1 overwrites it
  private static boolean transferUser( RecordStore store, byte action, byte order,
      StringBuffer userName, StringBuffer password,
      StringBuffer boxtype ) throws RecordStoreException {
    // The buffer holds 113 bytes (50 + 50 + 10 + 3) and is reused for every read. A record longer
    // than that makes getRecord throw ArrayIndexOutOfBoundsException, which propagates to readUser
    // or saveUser.
    boolean found = false;
    byte[] data = new byte[ 50 + 50 + 10 + 3 ];
    // Visits record IDs 1, 5, 9 and so on, comparing the first byte of each block's first record
    // with order, and stops at the first match. For example, with 8 records and order stored at
    // record 5, i = 1 does not match, i = 5 matches, and records 6, 7 and 8 are used.
    for( int i = 1 ; i <= store.getNumRecords() && !found ; i += 4 ) {
      store.getRecord(i, data, 0);
      if( data[ 0 ] == order )
        switch( action ) {
        case 0:
          // The buffers are cleared only once a match is found, so a failed lookup leaves the
          // caller's values untouched.
          userName.delete(0, userName.length() );
          password.delete(0, password.length() );
          boxtype.delete(0, boxtype.length() );

          // getRecord returns the number of bytes it copied, so only that prefix of the reused
          // buffer becomes the string, and leftover bytes from a longer earlier record are
          // ignored.
          int len = store.getRecord(i + 1, data, 0);
          userName.append( new String( data, 0, len ) );
          len = store.getRecord(i + 2, data, 0);
          password.append( new String( data, 0, len ) );
          len = store.getRecord(i + 3, data, 0);
          boxtype.append( new String( data, 0, len ) );
          found = true;
          break;
        case 1:
          // Write mode replaces only the three value records; the order record at i is left as it
          // is.
          store.setRecord( i + 1, userName.toString().getBytes(), 0, userName.length() );
          store.setRecord( i + 2, password.toString().getBytes(), 0, password.length() );
          store.setRecord( i + 3, boxtype.toString().getBytes(), 0, boxtype.length() );
          found = true;
          break;
        }
    }
    return found;
  }

  /**
   * Scans every SavedMails row and keeps those whose first field equals userMail and whose second
   * field equals type as decimal text. Each kept row becomes a FileEntry built from fields 2 to
   * 14, with name set to downloadPath and marked and optionA set to true. A malformed row throws,
   * the scan stops, and the rows collected so far are still returned.
   */
  public static final Vector loadSavedMails(String userMail, byte type, String downloadPath) {
    Vector vector = new Vector();
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("SavedMails", true);
      RecordEnumeration e = store.enumerateRecords( null, null, true );
      try {
        while ( e.hasNextElement() ) {
          byte[] data = store.getRecord( e.nextRecordId() );
          String[] mail = splitOnDelimiter( new String( data ), "$[#" );
          // saveMail appends the byte type through the int overload, so a type of 3 is stored as
          // "3" and a type of -1 as "-1"; String.valueOf produces the same text.
          if( mail[1].equals( String.valueOf( type ) ) && mail[0].equals( userMail ) ) {
        	  
            FileEntry file = new FileEntry();
            file.id = mail[2];
            file.title = mail[ 3 ];
            file.link = mail[ 4 ];
            file.source = mail[ 5 ];
            file.author = mail[6];
            file.notes = mail[7];
            file.subject = mail[8];
            file.location = mail[9];
            file.reference = mail[10];
            // optionB was written with append(boolean) as "true" or "false", so it is compared
            // with "true" rather than read with textToBool.
            file.optionB = mail[11].equals( String.valueOf( true ) );
            
            Calendar cal = Calendar.getInstance();
            // Field 12 holds the milliseconds recorded by saveMail when the row was last saved.
            cal.setTime( new Date( Long.parseLong( mail[12] ) ) );
            file.date = cal;
            file.name = downloadPath;
            
            file.marked = true;
            file.optionA = true;
            // The entry is added only when both fields are non-empty; saveMail leaves fields 13
            // and 14 empty when the mail had no entries.
            if( mail[13] != null && !mail[13].equals( "" ) && mail[14] != null && !mail[14].equals( "" ) )
              file.addEntry( null, mail[13], null, mail[14] );
            vector.addElement( file );
          }
        }
      } finally {
        e.destroy();
      }

    } catch(Throwable t) {
      t.printStackTrace(); 
    } finally {
      if( store != null )
        try{ store.closeRecordStore();
        } catch( Throwable t2 ){ 
          t2.printStackTrace(); 
        }
    }

    return vector;
  }

  /**
   * Looks for an existing row whose id field (field 2) equals file.id and overwrites it; otherwise
   * a new row is appended. The lookup compares only the id, not the user or the type, so each mail
   * id has at most one row.
   */
  public static final void saveMail(String userName, FileEntry file, byte type) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("SavedMails", true);

      RecordEnumeration e = store.enumerateRecords( null, null, true);
      int index = -1;
      try {
        while ( e.hasNextElement() ) {
          int i = e.nextRecordId();
          byte[] data = store.getRecord( i );
          String[] mail = splitOnDelimiter( new String( data ), "$[#" );
          if( mail[2].equals( String.valueOf( file.id ) ) ) {
            index = i;
            break;
          }
        }
      } finally {
        e.destroy();
      }

      StringBuffer buffer = new StringBuffer();
      buffer.append(userName).append("$[#");
      // StringBuffer has no byte overload, so the byte widens to int and is written in decimal,
      // for example "3".
      buffer.append(type).append("$[#");
      buffer.append(file.id).append("$[#");
      // A null field is appended as the text "null", and is later read back as that text.
      buffer.append(file.title).append("$[#");
      buffer.append(file.link).append("$[#");
      buffer.append(file.source).append("$[#");
      buffer.append(file.author).append("$[#");
      buffer.append(file.notes).append("$[#");
      buffer.append(file.subject).append("$[#");
      buffer.append(file.location).append("$[#");
      buffer.append(file.reference).append("$[#");
      buffer.append(file.optionB).append("$[#");
      // Recording the save time means that every re-save refreshes field 12.
      buffer.append( System.currentTimeMillis() ).append("$[#");
      if( file.entries.size() > 0 ) {
        // Fields 13 and 14 come from elements 1 and 4 of the first entry, which must be an
        // Object[] with at least five elements. Without entries, the else branch adds a single
        // "$[#", so both fields split out as "".
        buffer.append( ( (Object[]) file.entries.elementAt(0) )[ 1 ] );
        buffer.append("$[#");
        buffer.append( ( (Object[]) file.entries.elementAt(0) )[ 4 ] );
      } else buffer.append("$[#");

      // Uses the platform default encoding, which matches new String(data) in loadSavedMails,
      // deleteMail and rewriteMail.
      byte[] bytes = buffer.toString().getBytes();
      if( index == -1 )
        store.addRecord( bytes, 0, bytes.length );
      else
        store.setRecord( index, bytes, 0, bytes.length );

    } catch( Throwable t ) {
      t.printStackTrace(); 
    } finally {
      if( store != null )
        try{ store.closeRecordStore();
        } catch( Throwable t2 ){ 
          t2.printStackTrace(); 
        }
    }

  }

  /**
   * Deletes the first row whose id field matches idMail. When no row matches, index stays -1 and
   * nothing is deleted.
   */
  public static final void deleteMail(String idMail) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("SavedMails", true);

      RecordEnumeration e = store.enumerateRecords( null, null, true);
      int index = -1;
      try {
        while ( e.hasNextElement() ) {
          int i = e.nextRecordId();
          byte[] data = store.getRecord( i );
          String[] mail = splitOnDelimiter( new String( data ), "$[#" );
          if( mail[2].equals( String.valueOf( idMail ) ) ) {
            index = i;
            break;
          }
        }
      } finally {
        e.destroy();
      }

      // Record IDs start at 1, so only a real match makes index greater than -1.
      if( index > -1 ) store.deleteRecord(index);


    } catch( Throwable t ) {
      t.printStackTrace(); 
    } finally {
      if( store != null )
        try{ store.closeRecordStore();
        } catch( Throwable t2 ){ 
          t2.printStackTrace(); 
        }
    }
  }
  
  // rewrites the saved mail with its read flag set
  public static final void rewriteMail(String idMail) {
	    // Rebuilds all fifteen fields of the matching row unchanged, including the field 12
	    // timestamp, except that field 11 becomes "true". The row must have at least 15 fields,
	    // which saveMail always writes.
	    RecordStore store = null;
	    try {
	      store = RecordStore.openRecordStore("SavedMails", true);

	      RecordEnumeration e = store.enumerateRecords( null, null, true);
	      int index = -1;  
	      String buffer = "";
	      try {
	        while ( e.hasNextElement() ) {
	          int i = e.nextRecordId();
	          byte[] data = store.getRecord( i );
	          String[] mail = splitOnDelimiter( new String( data ), "$[#" );
	          
	          if( mail[2].equals( String.valueOf( idMail ) ) ) {
	            index = i;
	            // Only the matching row fills buffer; when nothing matches, buffer stays "" but
	            // index stays -1, so nothing is written.
	            buffer = "";
	        	buffer+=mail[0]+"$[#";
	        	buffer+=mail[1]+"$[#";
	        	buffer+=mail[2]+"$[#";
	        	buffer+=mail[3]+"$[#";
	        	buffer+=mail[4]+"$[#";
	        	buffer+=mail[5]+"$[#";
	        	buffer+=mail[6]+"$[#";
	        	buffer+=mail[7]+"$[#";
	        	buffer+=mail[8]+"$[#";
	        	buffer+=mail[9]+"$[#";
	        	buffer+=mail[10]+"$[#";
	        	// Concatenating true gives "true$[#", the same text that saveMail writes and
	        	// loadSavedMails compares against.
	        	buffer+=true+"$[#";
	        	buffer+=mail[12]+"$[#";
	        	buffer+=mail[13]+"$[#";
	        	buffer+=mail[14];
	            break;
	          }
	        }
	      } finally {
	        e.destroy();
	      }

	      byte[] bytes = buffer.getBytes();
	      if( index > -1 ) store.setRecord( index, bytes, 0, bytes.length );


	    } catch( Throwable t ) {
	      t.printStackTrace(); 
	    } finally {
	      if( store != null )
	        try{ store.closeRecordStore();
	        } catch( Throwable t2 ){ 
	          t2.printStackTrace(); 
	        }
	    }
	  }
  

  /**
   * Appends the path as a new record, so duplicates are kept. Returns the record ID that
   * deleteTransferPath expects, or -1 on failure. getBytes runs before the try, so a null path
   * throws to the caller.
   */
  public static final int addTransferPath(String path) {
    int ret = -1;
    byte[] data = path.getBytes();
    RecordStore store = null;
    try{
      store = RecordStore.openRecordStore("TransferPaths", true);
      ret = store.addRecord( data, 0, data.length );
    } catch( Throwable t ){
      t.printStackTrace(); 
    } finally {
      if( store != null )
        try {
          store.closeRecordStore();
        } catch( Throwable t2 ){ 
          t2.printStackTrace(); 
        }
    }
    return ret;
  }

  /**
   * index must be a record ID returned by addTransferPath; an unknown ID raises an exception,
   * which is printed.
   */
  public static final void deleteTransferPath(int index){
    RecordStore store = null;
    try{
      store = RecordStore.openRecordStore("TransferPaths", true);
      store.deleteRecord(index);
    } catch( Throwable t ){
      t.printStackTrace(); 
    } finally {
      if( store != null )
        try{
          store.closeRecordStore();
        } catch( Throwable t2 ){ 
          t2.printStackTrace(); 
        }
    }
  }

  /**
   * Returns the paths in enumeration order. The result is an empty array when the store is empty
   * or fails before any record is read, and a partial list if it fails midway.
   */
  public static final String[] loadTransferPaths() {
    Vector vector = new Vector();
    RecordStore store = null;
    try{
      store = RecordStore.openRecordStore("TransferPaths", true);
      RecordEnumeration e = store.enumerateRecords( null, null, true );
      try {
        while ( e.hasNextElement() )
          vector.addElement( new String( e.nextRecord() ) );
      } finally {
        e.destroy();
      }
    } catch(Throwable t) {
      t.printStackTrace(); 
    } finally {
      if( store != null )
        try{ 
           store.closeRecordStore();
        } catch( Throwable t2 ){ 
          t2.printStackTrace(); 
        }
    }
    String[] tPaths = new String[ vector.size() ];
    vector.copyInto( tPaths );
    return tPaths;
  }

  /**
   * Unlike the other delete methods, a missing store here is printed as an error rather than
   * ignored.
   */
  public static final void deleteTransferPaths() {
    try{
      RecordStore.deleteRecordStore( "TransferPaths" );
    } catch( Throwable t ) { 
    t.printStackTrace(); 
    }
  }

  /**
   * Returns true as soon as the enumeration yields one record, so the loop body runs at most once.
   */
  public static final boolean hasBuildUpdate () {
    RecordStore store = null;
    boolean ret = false;
    try{
      store = RecordStore.openRecordStore("buildUpdate", true);
      RecordEnumeration e = store.enumerateRecords( null, null, true );
      try {
        while ( e.hasNextElement() ){
          ret = true;
          break;
        }
      } finally {
        e.destroy();
      }
    } catch(Throwable t) {
      t.printStackTrace(); 
    } finally {
      if( store != null )
        try{ 
           store.closeRecordStore();
        } catch( Throwable t2 ){ 
          t2.printStackTrace(); 
        }
    }
    return ret;
  }

  /**
   * Compares the stored build texts for exact, case-sensitive equality with build.
   */
  public static final boolean containsBuildUpdate (String build) {
    RecordStore store = null;
    boolean ret = false;
    try{
      store = RecordStore.openRecordStore("buildUpdate", true);
      RecordEnumeration e = store.enumerateRecords( null, null, true );
      try {
        while ( e.hasNextElement() ){
          String u = new String(store.getRecord( e.nextRecordId() ));
          if(u.equals(build)) {
            ret = true;
            break;
          }
        }
      } finally {
        e.destroy();
      }
    } catch(Throwable t) {
      t.printStackTrace(); 
    } finally {
      if( store != null )
        try{ 
           store.closeRecordStore();
        } catch( Throwable t2 ){ 
          t2.printStackTrace(); 
        }
    }
    return ret;
  }

  /**
   * Adds build only when no record already matches exactly, so the store behaves like a set of
   * build strings.
   */
  public static final void addBuildUpdate (String build) {
    RecordStore store = null;
    try{
      store = RecordStore.openRecordStore("buildUpdate", true);
      RecordEnumeration e = store.enumerateRecords( null, null, true );
      boolean contains = false;
      try {
        while ( e.hasNextElement() ){
          String u = new String(store.getRecord( e.nextRecordId() ));
          if(u.equals(build)) {
            contains = true;
            break;
          }
        }
      } finally {
        e.destroy();
      }

      if(!contains)
        store.addRecord(build.getBytes(), 0, build.length());
    } catch(Throwable t) {
      t.printStackTrace(); 
    } finally {
      if( store != null )
        try{ 
           store.closeRecordStore();
        } catch( Throwable t2 ){ 
          t2.printStackTrace(); 
        }
    }
  }

  /**
   * Removes every recorded build at once; any failure, including a missing store, is ignored.
   */
  public static final void deleteBuildUpdate() {
    try{
      RecordStore.deleteRecordStore( "buildUpdate" );
    } catch( Throwable t ) { 
    }
  }

  public static final void deleteAutoSuscription() {
    try{
      RecordStore.deleteRecordStore( "autoSuscription" );
    } catch( Throwable t ) { 
    }
  }

  /**
   * The text is kept in record 1: it is added on the first save and overwritten after that.
   */
  public static void saveAutoSuscription( String session ) {
    RecordStore store = null;
    try{
      store = RecordStore.openRecordStore("autoSuscription", true );

      if( store.getNumRecords() > 0)
        store.setRecord( 1, session.getBytes(), 0, session.length() );
      else
        store.addRecord( session.getBytes(), 0, session.length() );

    } catch( Throwable t ) {
      t.printStackTrace(); 
    } finally {
      if( store != null )
        try { 
          store.closeRecordStore();
        } catch( Throwable t2 ){ 
          t2.printStackTrace(); 
        }
    }
  }

  /**
   * Returns the text of the first record in enumeration order, or "false" when nothing is found.
   */
  public static String loadAutoSuscription(){
    RecordStore store = null;
    String session = "false";
    try {
      // Opens without creating, so a store that was never saved raises
      // RecordStoreNotFoundException; it is caught silently and the default "false" is returned.
      store = RecordStore.openRecordStore("autoSuscription", false );
      RecordEnumeration e = store.enumerateRecords( null, null, true);
      try {
        while ( e.hasNextElement() ) {
          byte[] data = store.getRecord( e.nextRecordId() );
          session = new String( data );
          break;
        }
      } finally {
        e.destroy();
      }
    } catch(Throwable t) {
    } finally {
      if( store != null )
          try { 
          store.closeRecordStore();
          } catch( Throwable t2 ){ 
            t2.printStackTrace(); 
          }
    }

    return session;
  }

  /**
   * Writes id to record 1 and connection to record 2. On a fresh store, the count is 1 after the
   * first add, so the connection is added as record 2; this is the layout that loadConnection
   * reads.
   */
  public static final void saveConnection ( String id, String connection ) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore( "Connection", true );
      if(store.getNumRecords() > 0)
        store.setRecord( 1, id.getBytes(), 0, id.length() );
      else
        store.addRecord( id.getBytes(), 0, id.length() );

      if(store.getNumRecords() > 1)
        store.setRecord( 2, connection.getBytes(), 0, connection.length() );
      else
        store.addRecord( connection.getBytes(), 0, connection.length() );
    }catch(Throwable t) {
       t.printStackTrace(); 
    } finally {
      if( store != null )
        try {
         store.closeRecordStore();
        } catch( Throwable t2 ){ 
          t2.printStackTrace(); 
        }
    }
  }

  /**
   * Stores the server id as text in record 1; loadServer parses that text as an int.
   */
  public static final void saveServer ( String id ) {
    RecordStore store = null;
    try{
      store = RecordStore.openRecordStore("Server", true);
      if(store.getNumRecords() > 0)
        store.setRecord( 1, id.getBytes(), 0, id.length() );
      else
        store.addRecord( id.getBytes(), 0, id.length() );
    }catch(Throwable t){
      t.printStackTrace(); 
    } finally {
      if( store != null )
        try { 
          store.closeRecordStore();
        } catch( Throwable t2 ){ 
          t2.printStackTrace(); 
        }
    }
  }

  /**
   * Returns the first record parsed as an int. Returns -1 when the store does not exist (it is
   * opened without creating), when it is empty, or when the text is not a valid integer.
   */
  public static final int loadServer(){
    RecordStore store = null;
    int serverId = -1;
    try {
      store = RecordStore.openRecordStore("Server", false );
      RecordEnumeration e = store.enumerateRecords( null, null, true);
      try {
        while ( e.hasNextElement() ) {
          byte[] data = store.getRecord( e.nextRecordId() );
          String s = new String( data );
          serverId = Integer.parseInt( s );
          break;
        }
      } finally {
        e.destroy();
      }
    } catch(Throwable t) {
    } finally {
      if( store != null )
          try { 
          store.closeRecordStore();
          } catch( Throwable t2 ){ 
            t2.printStackTrace(); 
          }
    }

    return serverId;
  }

  /**
   * Record 1 holds "t" or "f" from boolToText.
   */
  public static final void saveEncrypted ( boolean e ) {
    RecordStore store = null;
    try{
      String encryp = boolToText( e );

      store = RecordStore.openRecordStore("Encrypted", true);
      if(store.getNumRecords() > 0)
        store.setRecord( 1, encryp.getBytes(), 0, encryp.length() );
      else
        store.addRecord( encryp.getBytes(), 0, encryp.length() );
    }catch(Throwable t) {
       t.printStackTrace(); 
    } finally {
      if( store != null )
        try { 
          store.closeRecordStore();
        } catch( Throwable t2 ){ 
          t2.printStackTrace(); 
        }
    }
  }

  /**
   * Reads the first record through textToBool; a missing or empty store, or any failure, gives
   * false.
   */
  public static final boolean loadEncrypted(){
    RecordStore store = null;
    boolean encryp = false;
    try {
      store = RecordStore.openRecordStore("Encrypted", true );
      RecordEnumeration e = store.enumerateRecords( null, null, true);
      try {
        while ( e.hasNextElement() ) {
          byte[] data = store.getRecord( e.nextRecordId() );
          String se = new String( data );
          encryp = textToBool( se );
          break;
        }
      } finally {
        e.destroy();
      }
    } catch(Throwable t) {
    } finally {
      if( store != null )
          try { 
          store.closeRecordStore();
          } catch( Throwable t2 ){
            t2.printStackTrace(); 
          }
    }

    return encryp;
  }

  /**
   * Opens without creating, so the method returns null when the store has never been saved, when
   * it has no records, or when the read fails.
   */
  public static String loadContactsOrder(){
    RecordStore store = null;
    String contactsOrder = null;
    try {
      store = RecordStore.openRecordStore("ContactsOrder", false );
      RecordEnumeration e = store.enumerateRecords( null, null, true);
      try {
        while ( e.hasNextElement() ) {
          byte[] data = store.getRecord( e.nextRecordId() );
          contactsOrder = new String( data );
          break;
        }
      } finally {
        e.destroy();
      }
    } catch(RecordStoreNotFoundException e) {
    } catch(Throwable t) {
    } finally {
      if( store != null )
          try { 
          store.closeRecordStore();
          } catch( Throwable t2 ){ 
            t2.printStackTrace(); 
          }
    }

    return contactsOrder;
  }

  /**
   * The order text is kept in record 1: it is added on the first save and overwritten after that.
   */
  public static void saveContactsOrder( String contactsOrder ) {
    RecordStore store = null;
    try{
      store = RecordStore.openRecordStore("ContactsOrder", true);

      if( store.getNumRecords() > 0)
        store.setRecord( 1, contactsOrder.getBytes(), 0, contactsOrder.length() );
      else
        store.addRecord( contactsOrder.getBytes(), 0, contactsOrder.length() );

    } catch( Throwable t ) {
      t.printStackTrace(); 
    } finally {
      if( store != null )
        try { 
          store.closeRecordStore();
        } catch( Throwable t2 ){ 
          t2.printStackTrace(); 
        }
    }
  }

  /**
   * Stored as a one-string list in record 1, in the same way as the app version.
   */
  public static final void savePhoneNumber(String phoneNumber) {
    saveStrings( "PhoneNumber", new String[]{ phoneNumber }, 1 );
  }

  /**
   * Returns the first decoded string, or null when no number has been saved.
   */
  public static final String loadPhoneNumber() {
    String[] temp = loadStrings( "PhoneNumber", -1 );
    return temp == null ? null : temp[0];
  }

  /**
   * Holds one record decoded by loadGroups.
   */
  private final class ItemList {
    /**
     * The record ID of the row in its store, not a position in the returned array.
     */
    int index;
    /**
     * The strings decoded from the record, in the order that saveStrings wrote them; for groups
     * this is the name followed by the flags.
     */
    String[] items;
  }
}
