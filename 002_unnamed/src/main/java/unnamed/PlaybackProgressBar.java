/*
 * Draws the playback bar for the current song from the RadioController singleton: an outline, a
 * remaining-time label and a filled part. When no song is current, or when the position or
 * duration is rejected, only the outline is drawn.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PlaybackProgressBar extends BaseCanvas
{

    private RadioController controller;

    public PlaybackProgressBar(int width, int height)
    {
        super(width, height);
        controller = null;
        controller = RadioController.getInstance();
    }

    public final void paint(Graphics g)
    {
        int x = posX;
        int y = posY;
        // The label width is measured with a sample string, and the bar stops short of that space.
        int textW = TextUtils.fontSmall.stringWidth("-00:00");
        int progW = width - (2 + textW + 3);
        g.setColor(0x808080);
        g.drawRect(x + 4, y + 6, progW, 5);
        Track song = controller.currentSong;
        if(song != null)
        {
            int pos = controller.getPlaybackPosition();
            int dur = controller.getCurrentSongLength();
            // A negative duration, or a position or duration at or beyond this magnitude, skips
            // the label and the fill.
            if(Math.abs(pos) >= 0x3b9aca00 || Math.abs(dur) >= 0x3b9aca00 || dur < 0)
                return;
            // Remaining seconds are split into minutes and seconds. Example: dur 245 and pos 60
            // leave 185, which prints as -3:05 because seconds under 10 get a leading zero.
            int mins = (dur - pos) / 60;
            int secs = (dur - pos) % 60;
            String remaining = "-";
            remaining = (new StringBuffer()).append(remaining).append(mins).toString();
            remaining = (new StringBuffer()).append(remaining).append(":").toString();
            remaining = (new StringBuffer()).append(remaining).append(secs > 9 ? "" : "0").toString();
            remaining = (new StringBuffer()).append(remaining).append(secs).toString();
            g.setFont(TextUtils.fontSmall);
            g.setColor(0xffffff);
            g.drawString(remaining, width - 2, y + 10, Graphics.BASELINE | Graphics.RIGHT);
            if(dur > 0)
            {
                // The fill scales pos/dur onto the span from x + 5 to barEnd and clamps at barEnd.
                // A zero duration skips this step, which avoids dividing by zero.
                int barEnd = width - textW - 5;
                int barPos = ((barEnd - (x + 4 + 1)) * pos) / dur + (x + 4 + 1);
                if(barPos > barEnd)
                    barPos = barEnd;
                g.setColor(0xffffff);
                g.fillRect(x + 4 + 1, y + 7, barPos, 4);
            }
            return;
        } else
        {
            return;
        }
    }
}
