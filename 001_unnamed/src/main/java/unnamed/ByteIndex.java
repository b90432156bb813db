package unnamed;

/**
 * 字节索引类
 * 用于存储字节代码和索引信息
 */

/**
 * ByteIndex类 - 字节索引数据结构
 * 
 * 这是一个简单的数据容器类，用于存储字节值和其对应的索引位置信息。
 * 
 * 字段说明：
 * - code: byte类型的值，存储具体的字节内容
 * - index: int类型的值，存储该字节对应的索引位置
 */
public final class ByteIndex {
    /**
     * 字节值
     * 存储具体的字节内容，范围从-128到127
     */
    public byte code;
    
    /**
     * 索引位置
     */
    public int index;
    
    /**
     * 构造函数
     * 
     * 创建一个包含字节值和索引位置的ByteIndex对象。
     * 
     * @param code 字节值，要存储的具体字节内容
     * @param index 索引位置
     */
    public ByteIndex(byte code, int index) {
        // Both fields are public and mutable, so any holder can change code or index after
        // construction; nothing here checks that the index is non-negative.
        this.code = code;
        this.index = index;
    }
}
