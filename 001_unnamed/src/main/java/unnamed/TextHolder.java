/*
 * Holds one entry's text as a char array, together with active and selected flags and two Integer
 * bounds. Same-package code reads and changes these through static accessors that each take the
 * holder as an argument; each setter returns the value it stored.
 */
package unnamed;

final class TextHolder
{

    public TextHolder(ChoiceGroup2 group, String s, boolean flag, boolean flag1, Integer integer, Integer integer1)
    {
        // The string must be non-null, or toCharArray throws NullPointerException.
        chars = s.toCharArray();
        active = flag;
        selected = flag1;
        minValue = integer;
        maxValue = integer1;
    }

    static boolean setSelected(TextHolder holder, boolean flag)
    {
        return holder.selected = flag;
    }

    static boolean setActive(TextHolder holder, boolean flag)
    {
        return holder.active = flag;
    }

    static char[] setChars(TextHolder holder, char ac[])
    {
        return holder.chars = ac;
    }

    static boolean isActive(TextHolder holder)
    {
        return holder.active;
    }

    static boolean isSelected(TextHolder holder)
    {
        return holder.selected;
    }

    static Integer getMinValue(TextHolder holder)
    {
        return holder.minValue;
    }

    static Integer getMaxValue(TextHolder holder)
    {
        return holder.maxValue;
    }

    static char[] getChars(TextHolder holder)
    {
        return holder.chars;
    }

    private char chars[];
    private boolean active;
    private boolean selected;
    private Integer minValue;
    private Integer maxValue;
}
