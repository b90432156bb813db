package unnamed;

/**
 * A very trivial holder object for RGB values.
 */
public final class RgbColor {

    /**
     * The red component of the color.
     */
    public int red;

    /**
     * The green component of the color.
     */
    public int green;

    /**
     * The blue component of the color.
     */
    public int blue;

    /**
     * Class constructor taking RGB values as separate ints.
     *
     * @param red   the red component
     * @param green the green component
     * @param blue  the blue component
     */
    public RgbColor(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    /**
     * Class constructor taking RGB values as packed into an int,
     * where bits 16..23 represent the red component, bits 8..15 the
     * green component, and bits 0..7 the blue component.
     *
     * @param pack  the packed RGB values
     */
    public RgbColor(int pack) {
        this.blue = (pack & 255);
        pack >>= 8;
        this.green = (pack & 255);
        pack >>= 8;
        this.red = (pack & 255);
    }

}
