/*
 * Holds a text with a kind code and a flag; both constructors set kind to 3.
 */
package unnamed;

final class Tag {
    public int kind;
    public String text;
    public boolean flagged = false;

    public Tag(SoundManager token, int length, String text) {
        this.kind = 3;
        this.text = text;
    }

    public Tag(SoundManager token, int length, String text, boolean flagged) {
        this.kind = 3;
        this.text = text;
        this.flagged = true;
    }
}
