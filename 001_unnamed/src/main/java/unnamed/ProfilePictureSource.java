/*
 * Streams a local file, opened read-only through the file connection API, as profile picture data.
 * The constructor opens the file and records its size as the byte count left to send. The two
 * string methods wrap that size or a data payload in small XML-style elements. dispose releases
 * the base stream and then the file connection.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class ProfilePictureSource extends BoundedStream {
    private FileConnection connection;

    public ProfilePictureSource(Callback callback, String url) throws IOException {
        super(callback, null, -1);

        try {
            this.connection = (FileConnection) Connector.open(url, Connector.READ);
            // A missing file is closed and the constructor returns without opening an input stream
            // or setting the byte count.
            if (!this.connection.exists()) {
                this.connection.close();
                return;
            }

            this.input = this.connection.openInputStream();
            // The file size is cast to int and becomes the remaining count.
            this.remaining = (int) this.connection.fileSize();
        } catch (IOException e) {
            // Partly opened resources are closed before the original exception is passed on.
            if (this.connection != null) {
                this.connection.close();
                if (this.input != null) {
                    this.input.close();
                }
            }

            throw e;
        }
    }

    public final void start2() {
    }

    public final String getTypeName() {
        // A 2048-byte file yields <newProfilePicture format='png' size='2048'/>.
        StringBuffer buffer = new StringBuffer("<newProfilePicture format='png' size='");
        buffer.append(this.remaining);
        buffer.append("'/>");
        return buffer.toString();
    }

    public final String resolveName(String data) {
        StringBuffer buffer = new StringBuffer("<profilePictureData data='");
        buffer.append(data);
        buffer.append("'/>");
        return buffer.toString();
    }

    public final void dispose() {
        super.dispose();
        // Close errors are swallowed so disposal always finishes.
        if (this.connection != null) {
            try {
                this.connection.close();
            } catch (Throwable e) {
            }
        }
    }
}
