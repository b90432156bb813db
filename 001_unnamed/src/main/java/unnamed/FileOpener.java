/*
 * Opens the owner's file on a separate thread and stores the connection, the input stream and the
 * byte count in the owner's fields. The thread passes nothing back except through those fields. If
 * the file does not exist, the connection is closed and the method returns without setting input
 * or failed. An IOException closes any connection already open, sets it to null and sets failed.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class FileOpener extends Thread {
    private final SpacesPictureUpload owner;

    FileOpener(SpacesPictureUpload owner, Callback callback) {
        this.owner = owner;
    }

    public final void run() {
        try {
            this.owner.fileConnection = (FileConnection)Connector.open(this.owner.filePath, Connector.READ);
            if(!this.owner.fileConnection.exists()) {
                this.owner.fileConnection.close();
                return;
            }

            this.owner.input = this.owner.fileConnection.openInputStream();
            // The long file size is narrowed to int here.
            this.owner.remaining = (int)this.owner.fileConnection.fileSize();
        } catch (IOException openError) {
            if(this.owner.fileConnection != null) {
                try {
                    this.owner.fileConnection.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }

                this.owner.fileConnection = null;
            }

            this.owner.failed = true;
        }
    }
}
