package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Shows the current track's art, three text lines plus a status line in a box, and scrolls an
 * overlong title on a background thread.
 */
public final class AlbumArtPanel extends BaseCanvas implements Runnable {
	
	private RadioController controller = null;
	
	//current song info
	private Track song = null;
	private Image albumArt = null;
	private Image placeholderArt = null;
	
	private Image animationSheet = null;
	private int frameWidth = 0, frameHeight = 0;

	private String statusText = null;
	
	//a reference to the current font used to paint the screen
	private Font f = TextUtils.fontPlain;
	private boolean paintDisabled = false;
	
	//reference to the graphics object, for the scrolling thread
	private Graphics g = null;
	
	//variables to manage the scroll logic
	private int scrollPos = 0;
	private int scrollDir = 1;
	
	private final Object sync = new Object();
	private boolean scrollRunning = false;
	

	public AlbumArtPanel(int width, int height) {
		super(width, height);
		
		// Needs the controller singleton to exist already, and the player icon sheet and splash
		// image are read once here.
		this.controller = RadioController.getInstance();
		
		this.animationSheet = this.controller.getPlayerIcons();
		this.placeholderArt = this.controller.getSplashImage(); 
		
		if (this.animationSheet != null){
			// The sheet is treated as three square frames across, so frame size is width/3; with a
			// 96 px wide sheet each frame is 32x32.
			this.frameHeight = this.animationSheet.getWidth() / 3;
			this.frameWidth = this.frameHeight;
		}
		
		//remember the current song here
		this.song = this.controller.currentSong;
		// Status text comes from previousChannel on the controller, not from the track.
		this.statusText = this.controller.previousChannel;

		//start the text scrolling thread
		Thread scrollThread = new Thread(this);
		scrollThread.start();
	}
	
	
	public final void refresh(){
		this.song = this.controller.currentSong;
		this.statusText = this.controller.previousChannel;
		// Throws if currentSong is null, since title is read for the log before anything else.
		DebugLog.append2("album art - updating song "+this.song.title);
		// Clearing the art makes paint take the icon from the new track.
		this.albumArt = null;
	}


	public final void resetArt(){
		this.albumArt = null;
		this.paintDisabled = false;
	}


	/*
	 * This thread runs scrolling the song title on the lower part of the screen.
	 * If the scrolling looks too fast, the wait value at the end of the loop can be
	 * increased to slow it down.
	 * @see java.lang.Thread#run()
	 */
	public final void run(){
		// The thread has no stop path besides this flag, and nothing shown clears it, so the loop
		// lasts for the panel's life.
		this.scrollRunning = true;
		
		//x position of the text
		int textX = this.posX - this.width/2 + 5;
		
		// The lock is held for the whole loop; wait(300) releases it between steps, giving one
		// step about every 300 ms.
		synchronized (this.sync){
			try{
				//run this thread while scrolling is enabled
				while(this.scrollRunning){
					if (this.g != null){
						
						//check if there's really something to do:
						Track current = this.song;
						if (this.visible && !this.focused && current != null && this.scrollOverflow(current.title, textX) > 0){
							this.scrollPos += this.scrollDir;
						}
						
					}

					//wait before the next scroll step
					this.sync.wait(300);
                }
			} catch (InterruptedException e) { //ignore
			}
		}
		scrollRunning = false;
	}
	
	
	private String scrollText(String text, int scrollOverflow){
		String out;
		// scrollPos ranges 0..overflow; hitting either end reverses scrollDir, so the title
		// bounces back and forth.
		if (this.scrollPos < 0){
			this.scrollPos = 0;
			this.scrollDir = 1;
		} else if (this.scrollPos > scrollOverflow){
			this.scrollPos = scrollOverflow;
			this.scrollDir = -1;
		}
		// Drops scrollPos leading characters; overflow is in characters, so the index stays within
		// the string.
		out = text.substring(this.scrollPos);
		return out;
	}
	
	
	private int scrollOverflow(String text, int textX){
		//maximum text width (right aligned)
		int maxTextWidth = this.posX + this.width/2;
		int textWidth = this.f.stringWidth(text);
		int out = 0;
		// Overflow is counted in whole average-width characters: a 200 px title of 20 chars with
		// 150 px free gives (200-150)/10 = 5.
		if (textX + textWidth > maxTextWidth){
			out = (textWidth - (maxTextWidth - textX))
						/ (textWidth / text.length());
		}
		return out;
	}
	
	
	public final void paint(Graphics g){
		int textY, textX, lineH;
		int panelH;
		
		//remember the graphics object for the scrolling thread
		if (this.g == null)
			this.g = g;
		
		if (!this.paintDisabled){
			//set the current font used to draw in the screen
			g.setFont(this.f);
			
			/*
			 * Draw the album art, or the placeholder if it can't be drawn:
			 */
			if (this.song != null) {
				this.albumArt = this.song.icon;
				try{
					// A null icon throws on drawImage and the placeholder is drawn in its place.
					g.drawImage(this.albumArt, this.posX, this.posY, Graphics.HCENTER | Graphics.TOP);
				} catch (Exception e) {
					g.drawImage(this.placeholderArt, this.posX, this.posY, Graphics.HCENTER | Graphics.TOP);
				}
			}
			
			/*
			 * Draw the translucent box under the album art
			 */
			lineH = this.f.getHeight();
			// The box holds four text lines: title, artist, album and status.
			panelH = lineH * 4;
			textX = this.posX - this.width/2 + 5;
			textY = this.posY + (this.height - panelH);
			GraphicsUtil.drawTranslucentBox(g, this.posX, textY, this.width, panelH, Graphics.HCENTER | Graphics.TOP);
			
			
			/*
			 * Draw title, artist, album and status in different colors
			 */
			if (this.song != null){
				g.setColor(0x00FFFFFF);
				
				//draw song name scrolling in case that doesn't fit
				int scrollOverflow = this.scrollOverflow(this.song.title, textX);
				if (scrollOverflow > 0)
					g.drawString(this.scrollText(this.song.title, scrollOverflow),
								textX, textY,
								Graphics.LEFT | Graphics.TOP);
				else
					g.drawString(this.song.title,
							textX, textY,
							Graphics.LEFT | Graphics.TOP);
				
				textY += lineH;
				g.setColor(0x00DDDDDD);
				g.drawString(this.song.artist,
							textX, textY,
							Graphics.LEFT | Graphics.TOP);
				
				textY += lineH;
				g.setColor(0x00AAAAAA);
				g.drawString(this.song.album,
							textX, textY,
							Graphics.LEFT | Graphics.TOP);
				
				//draw the current state of the song
				textY += lineH;
				g.setColor(0x00FF0000);
				g.drawString(this.statusText,
							textX, textY,
							Graphics.LEFT | Graphics.TOP);

			} //end current song is not null
		}

		//TODO: This animation positions are hardcoded, change this
		int imageY;
		// Only positions 1 and 5 get an indicator frame from the sheet; other values draw nothing.
		if (this.song != null && (this.song.rating == 1 || this.song.rating == 5)){
			int lineH2 = this.f.getHeight();
			imageY = this.posY + this.height + 5;
			
			int referencePointY = imageY;
			int referencePointX = (this.width-this.frameWidth);
			
			referencePointY -= (lineH2*4);
			
			if (this.song.rating == 1){
				g.drawRegion(this.animationSheet, 0, this.frameHeight*2, this.frameWidth, this.frameHeight, Sprite.TRANS_NONE, referencePointX, referencePointY, Graphics.LEFT | Graphics.TOP);
			} else if (this.song.rating == 5){
				g.drawRegion(this.animationSheet, this.frameWidth*2, this.frameHeight, this.frameWidth, this.frameHeight, Sprite.TRANS_NONE, referencePointX, referencePointY, Graphics.LEFT | Graphics.TOP);
			}
		}
	}
}
