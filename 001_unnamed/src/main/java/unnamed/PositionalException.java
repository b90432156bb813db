package unnamed;

/**
 * 带位置信息的异常类
 * 用于包装异常信息并提供解析位置信息
 */

/**
 * 带位置信息的异常类
 * 
 * 这是一个自定义异常类，继承自Exception类，用于包装和传递异常信息以及位置信息。
 * 
 * 功能特点：
 * - 包装原始异常信息
 * - 记录解析位置信息
 * - 支持异常链的传递
 */
public final class PositionalException extends Exception {

    /**
     * 详细异常信息
     * 
     * 当这个字段不为null时，说明当前异常是由另一个异常导致的。
     */
    private Throwable detail;

    /**
     * 构造函数
     * 
     * 创建一个带有位置信息的异常，将错误消息、解析位置和原始异常整合在一起。
     * 
     * 字符串构建逻辑：
     * 1. 基础错误消息（如果提供）
     * 2. 位置信息（如果位置不为null）
     * 3. 原始异常信息（如果原始异常不为null）
     * 
     * @param ex 基础错误消息
     * @param context 提供位置信息的解析对象
     * @param root 原始异常，导致这个异常的根本原因
     */
    public PositionalException(String ex,
                               XmlReader context,
                               Throwable root) {

        // Each part adds its own trailing space or prefix only when present, so with all three
        // arguments null the message is empty; the root goes through its toString.
        super( (ex == null ? "" : ex + " ") +
               (context == null ? "" : "(position:" + context.getPositionDescription() + ") ") +
               (root == null ? "" : "caused by: " + root));

        this.detail = root;
    }

    /**
     * 打印堆栈跟踪
     * 
     * 重写异常的printStackTrace方法，实现异常链的完整输出。
     * 如果存在原始异常，会按照以下格式输出：
     * 
     * 错误消息; nested exception is:
     * 原始异常的堆栈跟踪...
     */
    public final void printStackTrace() {
        if (detail == null) {
            super.printStackTrace();
        }
        else {
            // Locking System.err keeps the header line and the nested trace together when other
            // threads print at the same time.
            synchronized (System.err) {
                System.err.println(super.getMessage() +
                                   "; nested exception is:");
                // Only the nested trace is printed in this branch, not this exception's own stack.
                detail.printStackTrace();
            }
        }
    }
}
