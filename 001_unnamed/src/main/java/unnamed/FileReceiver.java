/*
 * Receives an incoming file into a '.part' file and, when disposed, either renames it to the final
 * name or deletes it. The constructor validates both names and removes any existing file with the
 * final name. It then creates the part file, opens its output stream for the inherited writer, and
 * gets a transfer id from the dispatcher's listener. dispose reports that id back only after the
 * rename or delete succeeds. notifyListener passes the bytes written so far to the listener.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class FileReceiver extends StreamWriter {
    private String sourceName;
    private String baseName;
    private String finalName;
    private FileConnection connection;
    private int transferId;
    public Object context;
    private final ServerEventDispatcher dispatcher;

    public FileReceiver(ServerEventDispatcher owner, String directory, String finalName,
                        String sourceName, String baseName, Object context) {
        super(owner, null, -1);
        try {
            this.dispatcher = owner;
            this.finalName = finalName;
            this.sourceName = sourceName;
            this.baseName = baseName;
            this.context = context;
            try {
                // Both names are appended to directory, and rename takes a bare name, so path
                // separators and dot names are refused.
                checkFileName(finalName);
                checkFileName(baseName);
                this.connection = (FileConnection) Connector.open(directory + finalName,
                        Connector.READ_WRITE);
                if (connection.exists()) {
                    // The old file is gone from this point, so an unfinished transfer leaves
                    // neither it nor the part file.
                    connection.delete();
                }
                connection.close();
                String tempPath = directory + baseName + ".part";
                this.connection = (FileConnection) Connector.open(tempPath, Connector.READ_WRITE);
                if (connection.exists()) {
                    connection.delete();
                }
                connection.create();
                this.out = connection.openOutputStream();
                this.transferId = ServerEventDispatcher.getListener(owner).getStatusCode(tempPath);
            } catch (IOException ex) {
                // The connection open at the moment of failure is closed before the exception goes
                // on.
                if (connection != null) {
                    connection.close();
                }
                throw ex;
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final void notifyListener() {
        if (listener == null) {
            return;
        }
        listener.updateTransferProgress(sourceName, baseName, bytesWritten, context);
    }

    public final void dispose() {
        super.dispose();
        boolean shouldComplete = false;
        try {
            // Zero bytes remaining means the whole file arrived.
            if (remaining == 0) {
                connection.rename(finalName);
            } else {
                connection.delete();
            }
            shouldComplete = true;
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            try {
                connection.close();
            } catch (Throwable ignored) {
            }
        }
        // No report is made when the rename or delete threw.
        if (shouldComplete) {
            ServerEventDispatcher.getListener(dispatcher).setLogLevel(transferId);
        }
    }

    private static void checkFileName(String name) throws IOException {
        if (name == null || name.length() == 0 || name.indexOf('/') != -1
                || name.indexOf('\\') != -1 || name.equals(".") || name.equals("..")) {
            throw new IOException("Invalid file name: " + name);
        }
    }

    static String getSourceName(FileReceiver receiver) {
        return receiver.sourceName;
    }

    static String getBaseName(FileReceiver receiver) {
        return receiver.baseName;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable propagates unchanged; the RuntimeException
        // return type only lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
