package unnamed;

/**
 * 字符数组对类
 * 用于存储一对字符数组
 */

/**
 * CharArrayPair类 - 字符数组对数据结构
 * 
 * 这是一个简单的数据容器类，用于存储一对字符数组。
 * 主要功能：
 * 1. 将字符串转换为字符数组进行存储
 * 2. 提供两个独立的字符数组字段
 * 3. 支持null值处理
 */
public final class CharArrayPair {
    // 第一个字符数组
    public char[] firstChars;
    
    // 第二个字符数组
    public char[] secondChars;

    /**
     * 构造函数
     * 
     * 创建字符数组对对象，将传入的字符串转换为字符数组存储。
     * 当传入null时对应的字符数组字段保持为null。
     * 
     * @param p1 第一个字符串参数，如果为null则firstChars字段保持null
     * @param p2 第二个字符串参数，如果为null则secondChars字段保持null
     */
    public CharArrayPair(String p1, String p2) {
        // A null string leaves its field null rather than an empty array, so readers must check
        // each field for null.
        if (p1 != null) {
            firstChars = p1.toCharArray();
        }

        if (p2 != null) {
            secondChars = p2.toCharArray();
        }
    }
}
