package unnamed;

import java.util.Calendar;
import java.util.Date;

/**
 * Keeps the offset between the device clock and the server clock.
 */
public final class ServerClock {

    /**
     * The singleton instance.
     */
    public static volatile ServerClock instance = new ServerClock();
    /**
     * The current offset in milliseconds.
     */
    private long offset = 0;

    /**
     * Private constructor for the only instance.
     */
    private ServerClock() {
        // This array is local and is never used.
        int[] values = {0, 0};
    }

    /**
     * When a date is received from the server calculate the local offset.
     * @param serverTime the server time
     */
    public void setOffsetFrom(Calendar serverTime) {
        // Offset is local minus server time, so a positive value means the device clock runs
        // ahead.
        offset = System.currentTimeMillis() - serverTime.getTime().getTime();
    }

    /**
     * Set the local offset from the given value.
     * @param offset the offset to use
     */
    public void setOffset(long offset) {
        this.offset = offset;
    }

    /**
     * Return the current server time as HH:MM.
     * @return the formatted time
     */
    public String toString() {
        Calendar calendar = Calendar.getInstance();
        // Subtracting the offset turns local time back into server time.
        calendar.setTime(new Date(System.currentTimeMillis() - offset));
        int m = calendar.get(Calendar.MINUTE);
        int h = calendar.get(Calendar.HOUR_OF_DAY);

        StringBuffer time = new StringBuffer(5);
        // Pads each field to two digits, so 9:05 shows as "09:05".
        time.append(h / 10 % 10);
        time.append(h % 10);
        time.append(':');
        time.append(m / 10 % 10);
        time.append(m % 10);
        return time.toString();
    }

    /**
     * Return the current offset against the server.
     * @return the current offset value
     */
    public long getOffset() {
        return offset;
    }

}
