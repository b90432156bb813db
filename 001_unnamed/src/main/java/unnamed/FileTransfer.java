package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * A bounded stream used to send the bytes of a file or byte array.
 */
public final class FileTransfer extends BoundedStream {

    /**
     * The target chat ID.
     */
    public String chatId;
    /**
     * The sync ID.
     */
    private String syncId;
    /**
     * The transfer ID.
     */
    public String transferId;
    /**
     * The user data.
     */
    private Object userData;
    /**
     * The file connection for streamed file transfers.
     */
    private FileConnection fileConnection;

    /**
     * Constructor taking the data to send.
     * @param handler the callback handler
     * @param data the byte array to send
     * @param chatId the target id to send the message to
     * @param syncId the sync id
     * @param transferId the transfer id
     * @param userData the user data
     */
    public FileTransfer(Callback handler, byte[] data, String chatId,
            String syncId, String transferId, Object userData) {
        // Passes -1 and no stream to the parent, then fills input and remaining from the byte
        // array.
        super(handler, null, -1);
        this.chatId = chatId;
        this.syncId = syncId;
        this.transferId = transferId;
        this.userData = userData;
        this.input = new ByteArrayInputStream(data);
        this.remaining = data.length;
        // Builds a string and discards it.
        new StringBuffer().append("FileTransfer: chatId=").append(chatId).append(" transferId=").append(transferId).toString();
    }

    /**
     * Constructor taking the file url.
     * @param handler the callback handler
     * @param path the file path
     * @param chatId the target id to send the message to
     * @param syncId the sync id
     * @param transferId the transfer id
     * @param userData the user data
     * @throws IOException if the file can't be opened or its size is unknown
     */
    public FileTransfer(Callback handler, String path, String chatId,
            String syncId, String transferId, Object userData) throws IOException {
        super(handler, null, -1);
        this.chatId = chatId;
        this.syncId = syncId;
        this.transferId = transferId;
        this.userData = userData;
        try {
            fileConnection = (FileConnection) Connector.open(path, Connector.READ);
            // When the file does not exist the constructor returns with no input and a remaining
            // of 0, without throwing.
            if (!fileConnection.exists()) {
                fileConnection.close();
                return;
            }
            this.input = fileConnection.openInputStream();
            this.remaining = (int) fileConnection.fileSize();
            // fileSize is -1 when the size is unknown, and the error is then thrown to the caller.
            if (remaining == -1) {
                throw new IOException("Cannot set the file size.");
            }
        } catch (IOException e) {
            // Closes the connection on any IOException before rethrowing it, so a failed
            // constructor holds no open file.
            if (fileConnection != null) {
                fileConnection.close();
            }
            throw e;
        }
    }

    /**
     * Notify the handler about this transfer.
     */
    public void start2() {
        if (handler == null) {
            return;
        }
        handler.onTransferEvent(chatId, transferId, bytesRead, userData);
    }

    /**
     * Return the request that starts the file transfer.
     */
    public String getTypeName() {
        StringBuffer buffer = new StringBuffer(100);
        buffer.append("<startFileTransfer chatId='");
        buffer.append(chatId);
        buffer.append("' syncId='");
        buffer.append(syncId);
        buffer.append("' transferId='");
        buffer.append(transferId);
        buffer.append("' size='");
        // The declared size is the remaining count read at the time this request is built.
        buffer.append(remaining);
        buffer.append("'/>");
        return buffer.toString();
    }

    /**
     * Return the request carrying a chunk of the transfer data.
     * @param data the encoded data
     */
    public String resolveName(String data) {
        StringBuffer buffer = new StringBuffer(100);
        buffer.append("<fileTransferData chatId='");
        buffer.append(chatId);
        buffer.append("' syncId='");
        buffer.append(syncId);
        buffer.append("' transferId='");
        buffer.append(transferId);
        buffer.append("' data='");
        // data is inserted without escaping, so it must not contain a single quote.
        buffer.append(data);
        buffer.append("'/>");
        return buffer.toString();
    }

    /**
     * Dispose this bounded stream.
     */
    public void dispose() {
        super.dispose();
        if (fileConnection != null) {
            try {
                fileConnection.close();
            } catch (Throwable t) {
            }
        }
    }
}
