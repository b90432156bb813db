package unnamed;

import java.util.Vector;

/** Clase para almacenar y recuperar los mensajes del debug. */
public final class DebugLog {
    private static Vector messages = null;
    private static Vector lastMessages = null;
    /**
     * Time base for the optional timestamps, fixed when the class loads.
     */
    private static long startTime = System.currentTimeMillis();
    private static boolean showTimestamps = false;

    private DebugLog() {
        ;
    }

    /**
     * Agrega un mensaje al log.
     */
    public static synchronized void log(Object msg) {
        try {
            if(msg != null) {
                String data = msg.toString();
                System.out.println(data);

                /** Preguntamos si queremos mostrar el tiempo
                 * y en caso de tenerlo, lo agregamos.
                 */
                if(DebugLog.showTimestamps) {
                    long currentTime = System.currentTimeMillis();
                    currentTime = currentTime - DebugLog.startTime;
                    // The elapsed time in milliseconds is added after the text, e.g. "x[1500]",
                    // and only to the stored copy, not to the printed one.
                    data += "[" + (int) currentTime + "]";
                }

                /** Agregamos el elemento a la lista. */
                append2(data);
            }
        }
        catch(Exception ex) {
            ;
        }
    }
    
    /**
     * Agrega un mensaje al log y a la lista de mensajes recientes.
     */
    public static void remember(Object msg) {
        try {
            log(msg);
            if(lastMessages == null) {
                lastMessages = new Vector(5);
            }

            if(lastMessages != null && msg != null) {
                // Holds at most 5 messages; later ones are dropped until takeLastMessages empties
                // the buffer.
                if(lastMessages.size() < 5) {
                    lastMessages.addElement(msg.toString());
                }
            }
        }
        catch(Exception e) {
            ;
        }
    }

    /**
     * Agrega el mensaje al inicio del vector. Si existen más de 50
     * mensajes, elimina el más antiguo.
     */
    public static void append2(String msg) {
        if(messages == null) {
            messages = new Vector(10);
        }

        if(messages != null && msg != null) {
            // Newest message goes first, so index 0 is always the most recent one.
            messages.insertElementAt(msg, 0);

            // Because one message is added per call, a single removal keeps the list at 50
            // messages at most.
            if(messages.size() > 50) {
                try {
                    messages.removeElementAt(messages.size()-1);
                }
                catch(Exception n) {
                    ;
                }
            }
        }
    }

    /**
     * Regresa los mensajes del vector.
     */
    public static Vector getMessages() {
        // Returns the live vector, not a copy, and null before the first message is logged.
        return messages;
    }

    /**
     * Regresa los ultimos mensajes temporales. Cada
     * que se llama a esta funcion el buffer se vacia.
     */
    public static Vector takeLastMessages() {
        Vector aux = DebugLog.lastMessages;
        lastMessages = null;

        return aux;
    }
}
