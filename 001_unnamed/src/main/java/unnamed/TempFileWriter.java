/*
 * Writes incoming stream data to a freshly created local file. The constructor replaces any
 * existing file at the URL and opens an output stream for the base writer. dispose lets the base
 * writer finish, deletes the file when bytes were still expected, and closes the connection. The
 * source identifier, type and tag are kept as given.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class TempFileWriter extends StreamWriter {
    private String sourceId;
    private String sourceType;
    private String sourceTag;
    private FileConnection connection;

    public TempFileWriter(ServerEventDispatcher dispatcher, String url, String sourceId, String sourceType, String sourceTag)
            throws IOException {
        super(dispatcher, null, -1);

        this.sourceId = sourceId;
        this.sourceType = sourceType;
        this.sourceTag = sourceTag;

        try {
            this.connection = (FileConnection) Connector.open(url, Connector.READ_WRITE);
            // An existing file is deleted first so create() starts from an empty file.
            if (this.connection.exists()) {
                this.connection.delete();
            }

            this.connection.create();
            this.out = this.connection.openOutputStream();
        } catch (SecurityException e) {
            // On a security or I/O failure the connection is closed before the exception is
            // rethrown.
            if (this.connection != null) {
                this.connection.close();
            }

            throw e;
        } catch (IOException e) {
            if (this.connection != null) {
                this.connection.close();
            }

            throw e;
        }
    }

    public final void dispose() {
        super.dispose();

        try {
            // remove the file if it was not completely written
            if (this.remaining > 0) {
                this.connection.delete();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // The connection is closed even when deletion fails, and close errors are ignored.
            try {
                this.connection.close();
            } catch (Throwable e) {
            }

        }
    }
}
