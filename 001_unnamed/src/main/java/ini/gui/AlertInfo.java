/*
 * Holds everything needed to show one queued alert: title, text, alert type, three soft-key
 * labels, a kind byte, an optional payload and a listener. The constructor fixes all of these.
 * Only the listener and a flags byte can change afterwards. The labels are read through static
 * accessors that take the instance.
 */
package ini.gui;

import javax.microedition.lcdui.AlertType;

final class AlertInfo {
    private String title;
    private String text;
    private AlertType alertType;
    private String leftLabel;
    private String rightLabel;
    private String middleLabel;
    /**
     * Returned by getType; the constructor stores it unchanged.
     */
    private byte kind;
    private Object payload;

    private ScreenCallback listener;
    /**
     * Not set by the constructor, so it reads 0 until setFlags is called.
     */
    private byte flags;

    public AlertInfo(AlertQueue queue, String title, String text, AlertType alertType, String leftLabel, String rightLabel, String middleLabel, byte kind, Object payload, ScreenCallback listener) {
        this.title = title;
        this.text = text;
        this.alertType = alertType;
        this.leftLabel = leftLabel;
        this.rightLabel = rightLabel;
        this.middleLabel = middleLabel;
        this.kind = kind;
        this.payload = payload;
        this.listener = listener;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getText() {
        return this.text;
    }

    public final AlertType getAlertType() {
        return this.alertType;
    }

    public final byte getType() {
        return this.kind;
    }

    public final Object getPayload() {
        return this.payload;
    }

    public final ScreenCallback getListener() {
        return this.listener;
    }

    public final void setListener(ScreenCallback listener) {
        this.listener = listener;
    }

    public final void setFlags(byte flags) {
        this.flags = flags;
    }

    public final byte getFlags() {
        return this.flags;
    }

    /**
     * The label accessors take the alert as an argument instead of being instance getters. Each
     * returns the value given to the constructor, which may be null.
     */
    static String getLeftLabel(AlertInfo info) {
        return info.leftLabel;
    }

    static String getRightLabel(AlertInfo info) {
        return info.rightLabel;
    }

    static String getMiddleLabel(AlertInfo info) {
        return info.middleLabel;
    }

    static Object peekPayload(AlertInfo info) {
        return info.payload;
    }
}
