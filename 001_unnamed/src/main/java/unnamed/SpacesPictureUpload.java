/*
 * Streams a picture upload from a byte array or from a file, and builds the XML header and data
 * tags sent with it. The byte-array constructor sets input and remaining at once. The path
 * constructor starts a FileOpener thread, and getTypeName joins that thread before reading
 * remaining.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.io.file.FileConnection;

public final class SpacesPictureUpload extends BoundedStream {
    private String fileName;
    private String caption;
    public String filePath;
    public FileConnection fileConnection;
    public boolean failed = false;
    private Thread loader;

    public SpacesPictureUpload(Callback handler, byte[] data, String fileName, String caption) {
        super(handler, null, -1);
        this.fileName = fileName;
        this.caption = caption;
        this.input = new ByteArrayInputStream(data);
        this.remaining = data.length;
    }

    public SpacesPictureUpload(Callback handler, String path, String fileName, String caption) throws IOException {
        super(handler, null, -1);
        filePath = path;
        this.fileName = fileName;
        this.caption = caption;
        System.gc();
        loader = new FileOpener(this, handler);
        loader.start();
        if (failed) {
            throw new IOException();
        }
    }

    public final void start2() {
        if (handler == null) {
            return;
        }
        // Reports the file name and bytes read so far; without a handler nothing happens.
        handler.onComplete(fileName, bytesRead);
    }

    /**
     * Builds the upload header; caption and file name are inserted with XML escaping.
     * The header carries the size, so a file being opened by FileOpener is waited for.
     */
    public final String getTypeName() {
        if (loader != null) {
            try {
                loader.join();
            } catch (InterruptedException ignored) {
            }
        }
        // Example: a file 'a.jpg' of 2048 bytes with no caption gives <uploadSpacesPicture
        // fileName='a.jpg' size='2048'/>; the caption attribute appears only when the caption is
        // non-empty.
        StringBuffer sb = new StringBuffer("<uploadSpacesPicture fileName='");
        Callback.appendEscaped(sb, fileName);
        sb.append("' size='");
        sb.append(remaining);
        if (caption != null && caption.length() > 0) {
            sb.append("' caption='");
            Callback.appendEscaped(sb, caption);
        }
        sb.append("'/>");
        return sb.toString();
    }

    public final String resolveName(String id) {
        StringBuffer sb = new StringBuffer("<spacesPictureData data='");
        sb.append(id);
        sb.append("'/>");
        return sb.toString();
    }

    public final void dispose() {
        super.dispose();
        if (fileConnection != null) {
            try {
                // A failed close is ignored.
                fileConnection.close();
            } catch (Throwable ignored) {
            }
        }
    }
}
