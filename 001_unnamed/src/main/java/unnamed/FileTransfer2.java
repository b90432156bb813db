/*
 * Tracks one file transfer's byte count and state, and mirrors them on a ProgressPanel that shows
 * the file name and a status line. updateProgress turns the byte count into a percentage and moves
 * to the finished state when the count reaches the size. setState swaps the status text and resets
 * the count on start, cancel, failure and denial. Each UI change is wrapped in MainCanvas
 * beginBusy and endBusy.
 */
package unnamed;

import java.io.OutputStream;

public final class FileTransfer2 {
    private int bytesTransferred;
    public int fileSize;
    public String fileName;
    public String localPath;
    public String destination;
    private byte state;
    public boolean usesFile;

    public String path;
    public boolean usesStream;

    public ProgressPanel progressBar;

    public FileTransfer2(String name, int size, String localPath, String path) {
        this.fileName = name;
        this.fileSize = size;
        this.bytesTransferred = 0;
        progressBar = new ProgressPanel();
        progressBar.addLine(fileName);
        progressBar.addLine(Strings.getText("FileTransferStarting"));
        this.localPath = localPath;
        this.destination = null;
        usesStream = false;
        usesFile = true;
    }

    public FileTransfer2(String name, int size, OutputStream stream, String destination) {
        fileName = name;
        fileSize = size;
        bytesTransferred = 0;
        progressBar = new ProgressPanel();
        progressBar.addLine(fileName);
        progressBar.addLine(Strings.getText("FileTransferStarting"));
        this.destination = destination;
        usesStream = true;
    }

    public final void updateProgress(int bytes) {
        bytesTransferred = bytes;
        MainCanvas.instance.beginBusy();
        // Example: 512 of 2048 bytes gives 25. A size of zero or less, or a count at or past the
        // size, shows 100.
        if (fileSize > 0 && bytesTransferred < fileSize) {
            int pct = bytesTransferred * 100 / fileSize;
            progressBar.setProgress(pct);
        } else {
            progressBar.setProgress(100);
        }
        // Only an exact match with the size marks the transfer finished.
        if (bytesTransferred == fileSize) {
            setState((byte) 3);
        }
        MainCanvas.instance.endBusy();
    }

    public final void setState(byte newState) {
        state = newState;
        MainCanvas.instance.beginBusy();
        String msgKey;
        // Each call removes one line before adding the text for the new state; a state outside 0
        // to 6 adds no line.
        progressBar.removeLine();
        if (newState == 0) {
            msgKey = Strings.getText("FileTransferStarting");
            progressBar.addLine(msgKey);
            progressBar.hideLabel();
            progressBar.setProgress(0);
            bytesTransferred = 0;
        } else if (newState == 1) {
            msgKey = Strings.getText("FileTransferReceiving");
            progressBar.addLine(msgKey);
            progressBar.showLabel();
        } else if (newState == 2) {
            msgKey = Strings.getText("FileTransferSending");
            progressBar.addLine(msgKey);
            progressBar.showLabel();
        } else if (newState == 3) {
            msgKey = Strings.getText("FileTransferFinished");
            // Finished keeps the byte count and leaves the label as it was.
            progressBar.addLine(msgKey);
        } else if (newState == 4) {
            msgKey = Strings.getText("FileTransferCanceled");
            progressBar.addLine(msgKey);
            progressBar.hideLabel();
            bytesTransferred = 0;
        } else if (newState == 5) {
            msgKey = Strings.getText("FileTransferFailed");
            progressBar.addLine(msgKey);
            progressBar.hideLabel();
            bytesTransferred = 0;
        } else if (newState == 6) {
            msgKey = Strings.getText("FileTransferDenied");
            progressBar.addLine(msgKey);
            progressBar.hideLabel();
            bytesTransferred = 0;
        }
        MainCanvas.instance.endBusy();
        MainCanvas.instance.reset2();
    }

    public final byte getState() {
        return state;
    }
}
