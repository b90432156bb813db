/*
 * Holds shared look-and-feel values for the text editor: static colors, a default font, line
 * height, screen width, and the editor's frame and input-mode images, all set up once on class
 * initialization. Each instance adds layout fields and focus, selection and enabled flags. Static
 * initializers run in textual order, so defaultFont is set before the block that derives
 * lineHeight from it, and MainCanvas.instance must exist before the class is first used.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class ThemeBase {

	protected int marginX;
	protected int itemHeight;
	protected int itemGap;
	public static int highlightColor;
	public static int blackColor;
	public static int selectedColor;
	public static int whiteColor;
	public static int disabledColor;
	public static int darkColor;

	// Font
	public static Font defaultFont = TextFonts.getFont(TextFonts.SIZE_MEDIUM_PLAIN);

	// Images
	public static Image bgStrip;
	public static Image leftIconPlain;
	public static Image midIconSmall;
	public static Image midIconSquare;
	public static Image modeIconCase;
	public static Image modeIconDefault;
	public static Image modeIconNum;
	public static Image modeIconPlain;
	public static Image modeIconPlainCase;
	public static Image modeIconPlainNum;
	public static Image modeIconSquare;
	public static Image modeIconSquareCase;
	public static Image modeIconSquareNum;
	public static Image rightIconPlain;
	public static Image rightIconSmall;
	public static Image rightIconSquare;

	public static int lineHeight;
	public static int screenWidth;
	public static int scrollOffset;

	// Flag
	private boolean pressedFlag;
	private boolean focused;
	protected boolean selectedFlag;
	public int labelY;
	public int valueY;
	public int maxWidth;
	public boolean visibleFlag;
	protected boolean enabledFlag;

	static {
		highlightColor = 0x00EAF1F7;
		blackColor = 0x00000000;
		selectedColor = 0x005994C4;
		whiteColor = 0x00FFFFFF;
		disabledColor = 0x00787878;
		darkColor = 0x00303030;
	}

	{
		marginX = 0;
		// Instance initializers run after all static setup, so lineHeight is already known here.
		itemHeight = 20;
		itemGap = 4;
		pressedFlag = false;
		// labelY and valueY both start at lineHeight + 2, which is the default font's height plus
		// 4.
		labelY = lineHeight + 2;
		valueY = lineHeight + 2;
		maxWidth = 150;
		enabledFlag = false;
	}

	static {
		TextFonts.getFont(TextFonts.SIZE_MEDIUM_BOLD);
		lineHeight = defaultFont.getHeight() + 2;
		// Screen width is captured once, here; a null MainCanvas.instance makes class
		// initialization fail.
		screenWidth = MainCanvas.instance.getWidth();
		MainCanvas.instance.getHeight();
		scrollOffset = 0;
		// The text editor's frame pieces and input-mode icons.
		bgStrip = ImageCache.loadImage("/t9/bgStrip.png");
		leftIconPlain = ImageCache.loadImage("/t9/leftIconPlain.png");
		midIconSmall = ImageCache.loadImage("/t9/midIconSmall.png");
		midIconSquare = ImageCache.loadImage("/t9/midIconSquare.png");
		modeIconCase = ImageCache.loadImage("/t9/modeIconCase.png");
		modeIconDefault = ImageCache.loadImage("/t9/modeIconDefault.png");
		modeIconNum = ImageCache.loadImage("/t9/modeIconNum.png");
		modeIconPlain = ImageCache.loadImage("/t9/modeIconPlain.png");
		modeIconPlainCase = ImageCache.loadImage("/t9/modeIconPlainCase.png");
		modeIconPlainNum = ImageCache.loadImage("/t9/modeIconPlainNum.png");
		modeIconSquare = ImageCache.loadImage("/t9/modeIconSquare.png");
		modeIconSquareCase = ImageCache.loadImage("/t9/modeIconSquareCase.png");
		modeIconSquareNum = ImageCache.loadImage("/t9/modeIconSquareNum.png");
		rightIconPlain = ImageCache.loadImage("/t9/rightIconPlain.png");
		rightIconSmall = ImageCache.loadImage("/t9/rightIconSmall.png");
		rightIconSquare = ImageCache.loadImage("/t9/rightIconSquare.png");
	}

	/**
	 * Not final, so subclasses can react to focus; the other accessors are final.
	 */
	public void setFocus(boolean b) {
		focused = b;
	}

	public final boolean isFocusedState() {
		return focused;
	}

	public final void setSelected(boolean v) {
		selectedFlag = v;
	}

	public final boolean isSelectedState() {
		return selectedFlag;
	}

	/**
	 * Always returns false, whatever enabledFlag holds.
	 */
	public final boolean isEnabledState() {
		return false;
	}

}
