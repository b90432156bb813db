/*
 * Collects everything its StreamWriter base writes in an in-memory ByteArrayOutputStream whose
 * initial size is bits, and getData returns a copy of the bytes written so far; label and flagged
 * are simply stored alongside.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

final class DataBuffer extends StreamWriter {
    public String label;
    public boolean flagged;

    public byte[] getData() {
        // out is ByteArrayOutputStream
        return ((ByteArrayOutputStream) this.out).toByteArray();
    }

    public DataBuffer(ServerEventDispatcher engine, int bits, String label,
            boolean gzip) {
        super(engine, new ByteArrayOutputStream(bits), bits);
        this.label = label;
        this.flagged = gzip;
    }
}
