package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 抽象滚动条类
 * 
 * 这是一个抽象基类，用于定义滚动条组件的通用行为和属性。
 * 该类继承自BaseComponent。
 */
public abstract class ScrollBar2
    extends BaseComponent {

    /**
     * 宽度（像素）
     */
    protected int width = 0;

    /**
     * 高度（像素）
     */
    protected int height = 0;

    /**
     * 滚动偏移量
     * 
     * 表示滚动条块的位置偏移，默认值为0，表示从顶部开始。
     */
    protected int offset = 0;

    /**
     * 滚动范围
     * 
     * 表示可滚动内容的总范围。
     * 当range为0时，表示没有可滚动的内容。
     */
    protected int range = 0;

    /**
     * 滚动条块长度
     * 
     * 根据可见区域和滚动范围计算得出。
     */
    protected int thumbLength;

    /**
     * 抽象方法，由子类实现。
     * 
     * @param height 高度（像素）
     */
    public abstract void setTrackHeight(int height);

    /**
     * 获取内部宽度
     * 
     * @return 宽度（像素）
     */
    public final int getInnerWidth() {
        return width;
    }

    /**
     * 获取内部高度
     * 
     * @return 高度（像素）
     */
    public final int getInnerHeight() {
        return height;
    }

    /**
     * 设置滚动范围
     * 
     * 设置滚动条的可滚动范围，并根据范围计算滚动条块的长度。
     * 当范围发生变化时，会重新计算thumbLength的值。
     * 
     * 计算公式：当range > 0时，thumbLength = (height - 4) * (height - 4) / (range + (height - 4))
     * 否则 thumbLength = height - 4。
     * 
     * @param range 新的滚动范围值
     */
    public final void setRange(int range) {
        // Returning early on an unchanged range keeps the old thumbLength, so a later change of
        // height alone does not resize the thumb until range changes.
        if (this.range == range) {
            return;
        }

        this.range = range;

        if (this.range > 0) {
            // The thumb shrinks as range grows: with height 44 the track is 40, so range 40 gives
            // 40*40/80 = 20 pixels and range 0 gives the full 40.
            thumbLength = (height - 4) * (height - 4) /
                (this.range + (height - 4));
        }
        else {
            thumbLength = height - 4;
        }
    }

    /**
     * 设置滚动偏移量
     * 
     * 当range > 0时，根据滚动条的高度和范围计算实际的偏移值，
     * 并确保偏移量不会为负值。
     * 
     * 计算公式：offset = value * (height - (thumbLength + 4)) / range
     * 
     * @param value 内容中的滚动位置
     */
    public final void setOffset(int value) {
        // With range zero or negative the offset stays unchanged, which also avoids dividing by
        // zero.
        if (this.range > 0) {
            // This maps a content position onto the free track: height 44, thumb 20 and range 40
            // turn value 20 into 20*20/40 = 10 pixels.
            value = value * (this.height - (this.thumbLength + 4)) / this.range;
            this.offset = value > 0 ? value : 0;
        }
    }

    /**
     * 绘制
     * 
     * 抽象方法，由子类实现。
     * 
     * @param g 图形上下文
     */
    public abstract void paint(Graphics g);
}
