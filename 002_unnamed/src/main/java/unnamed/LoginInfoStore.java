package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Guarda y lee los datos de la sesión en el celular.
 */
public final class LoginInfoStore {
	/**
	 * Almacena los datos que necesitamos grabar en el celular:
	 * usuario y los indicadores de la sesión
	 */
	public static void saveLogin(boolean acceptTerms, String username)
	{
		// One acceptTerms value is stored both as the remember flag (record 1) and as the autoplay
		// flag (record 4).
		saveRememberFlag(acceptTerms);
		
		saveAutoPlayFlag(acceptTerms);
		
		// Usuario
		saveUsername(username);
	}

	/**
	 * Almacena los datos que necesitamos grabar en el celular:
	 * usuario, password y los indicadores de la sesión
	 */
	public static void saveLoginWithPassword(boolean acceptTerms, String username, String password)
	{
		saveRememberFlag(acceptTerms);
		
		saveAutoPlayFlag(acceptTerms);
		
		// Usuario y password 
		saveUsername(username);
		savePassword(password);
	}
	
	/**
	 * Lee el indicador guardado en el registro 1.
	 */
	public static boolean isRememberLogin()
	{
		boolean accepted = false;
		// Fields are fixed record ids in "LoginInfo": 1 remember, 2 user, 3 password, 4 autoplay.
		RecordStore store = openStore("LoginInfo");
		
		if (store != null) {
			byte[] data = null;
			
			try {
				// A missing record or an unreadable store counts as false.
				data = readRecord(store, 1);
			} catch (InvalidRecordIDException e) {
				data = null;
			}
			
			// Si existía el dato lo usa
			if (data != null)
					accepted = (data[0] == 0) ? false : true;
		}
		
		closeStore(store);
		
		return accepted;
	}

	/**
	 * Almacena el indicador en el registro 1
	 */
	private static void saveRememberFlag(boolean accepted)
	{
		RecordStore store = openStore("LoginInfo");
		
		if (store != null) {
			byte[] data = new byte[1];
			data[0] = (byte)(accepted?1:0);
			writeRecord(store, data, 1);
		}		
		
		closeStore(store);
	}

	/**
	 * Indica si al entrar a la aplicación se reproduce automáticamente
	 */
	public static boolean isAutoPlay()
	{
		boolean accepted = false;
		RecordStore store = openStore("LoginInfo");
		
		if (store != null) {
			byte[] data = null;
			
			// Lee indicador de reproducción automática
			try {
				data = readRecord(store, 4);
			} catch (InvalidRecordIDException e) {
				data = null;
			}
			
			// Si existía el dato lo usa
			if (data != null)
					accepted = (data[0] == 0) ? false : true;
		}
		
		closeStore(store);
		
		return accepted;
	}

	/**
	 * Almacena el indicador de reproducción automática
	 */
	private static void saveAutoPlayFlag(boolean autoplay)
	{
		RecordStore store = openStore("LoginInfo");
		
		if (store != null) {
			byte[] data = new byte[1];
			data[0] = (byte)(autoplay ? 1 : 0);
			writeRecord(store, data, 4);
		}		
		
		closeStore(store);
	}
	
	
	/**
	 * Devuelve el nombre de usuario
	 */
	public static String getUsername()
	{
		String username = null;
		RecordStore store = openStore("LoginInfo");
		
		if (store != null) {
			byte[] data = null;
			
			// Lee el nombre de usuario
			try {
				data = readRecord(store, 2);
			} catch (InvalidRecordIDException e) {
				// The second attempt reads the same record; if it fails too, null is returned.
				try {
					data = readRecord(store, 2);
				} catch (Exception e2) {
					data = null;
				}
			}
			
			// Si existía el dato lo usa
			if (data != null)
					username = new String(data);
		}
		
		closeStore(store);
		
		return username;
	}
	
	/**
	 * Almacena el nombre de usuario
	 */
	private static void saveUsername(String username)
	{
		RecordStore store = openStore("LoginInfo");
		
		// A null username leaves the stored one unchanged.
		if (store != null && username != null) {
			byte[] data = username.getBytes();
			writeRecord(store, data, 2);
		}		
		
		closeStore(store);
	}
	
	/**
	 * Almacena el password
	 */
	private static void savePassword(String password)
	{
		RecordStore store = openStore("LoginInfo");
		
		if (store != null && password != null) {
			byte[] data = password.getBytes();
			writeRecord(store, data, 3);
		}		
		
		closeStore(store);
		
	}
	
	
	/**
	 * Abre el almacenamiento de datos del celular donde guardamos las
	 * cosas de la sesión. Si no existe lo crea.
	 */
	private static RecordStore openStore(String storeName)
	{
		RecordStore store = null;
		
		try {
			// Opens without creating first; only when the store is absent does it retry with
			// creation. Other failures return null, which every caller checks.
			store = RecordStore.openRecordStore(storeName, false);
		} catch (RecordStoreNotFoundException e) {
			try {
				store = RecordStore.openRecordStore(storeName, true);
			}
			catch (Exception e2) {
			}
		} catch (Exception e) {
		}
		
		return store;
	}

	/**
	 * Cierra el almacenamiento de datos del celular donde guardamos las
	 * cosas de la sesión.
	 */
	private static void closeStore(RecordStore store)
	{
		try {
			if (store != null)
				store.closeRecordStore();
		} catch (Exception e2) {
		}
	}
	
	/**
	 * Lee un dato del almacén de información de la sesión
	 */
	private static byte[] readRecord(RecordStore store, int id) throws InvalidRecordIDException
	{
		byte[] data = null;
		
		try {
			// Store errors give null; only InvalidRecordIDException reaches the caller.
			data = store.getRecord(id);
		}
		catch (RecordStoreNotOpenException e) {
			// No está abierto
		}
		catch (RecordStoreException e) {
			// Tiene algún otro error
		}
		
		return data;
	}
	
	/**
	 * Graba un dato al almacén de información de la sesión
	 */
	private static boolean writeRecord(RecordStore store, byte[] data, int id)
	{
		boolean saved = true;

		// Si existía el dato lo reemplaza
		try {
			// addRecord assigns the next free id, not id, so empty records fill the missing
			// lower ids first and the record lands at its intended id.
			store.setRecord(id, data, 0, data.length);				
		} catch (InvalidRecordIDException e) {
			// No existe lo agregamos
			try {
				while (store.getNextRecordID() < id)
					store.addRecord(null, 0, 0);
				store.addRecord(data, 0, data.length);
			}
			catch (Exception e2) {
				saved = false;
			}
		}
		catch (Exception e2) {
			// Error indeterminado
			saved = false;
		}
		
		return saved;
	}
}
