package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * 字节数组写入器
 * 
 * 这是一个专门用于将数据写入内存字节数组的流写入器实现类。
 * 继承自StreamWriter，提供了字节数组作为底层存储的写入功能。
 * 
 * 设计特点：
 * - 基于ByteArrayOutputStream实现内存写入
 * - 支持预设缓冲区大小
 * - 提供获取完整字节数组的便捷方法
 */
final class ByteArrayWriter extends StreamWriter {
    
    /**
     * 构造函数
     * 
     * 创建字节数组写入器实例，初始化底层的内存输出流。
     * 
     * @param dispatcher 分发器，传给父类
     * @param bufferSize 初始缓冲区大小
     */
    public ByteArrayWriter(ServerEventDispatcher dispatcher, int bufferSize) {
        // The same bufferSize sets both the initial capacity of the memory stream and the size
        // handed to StreamWriter; the stream still grows past it as needed.
        super(dispatcher, new ByteArrayOutputStream(bufferSize), bufferSize);
    }

    /**
     * 获取当前写入的字节数组数据
     * 
     * 返回累积写入到内存缓冲区中的所有字节数据。
     * 返回的数组是原始数据的副本，修改它不会影响写入器内部状态。
     * 
     * @return 包含所有已写入数据的字节数组
     */
    public final byte[] getData() {
        // The cast holds because the constructor always passes a ByteArrayOutputStream as out;
        // toByteArray returns a new copy on each call.
        return ((ByteArrayOutputStream)out).toByteArray();
    }
}
