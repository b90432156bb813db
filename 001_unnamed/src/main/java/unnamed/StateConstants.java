/*
 * Four integer state codes, 0 to 3, held as static fields.
 */
package unnamed;

/**
 * 状态常量类
 */
public final class StateConstants {
    public static int STATE_IDLE = 0;
    
    public static int STATE_ACTIVE = 1;
    
    public static int STATE_PAUSED = 2;
    
    public static int STATE_DONE = 3;
}
