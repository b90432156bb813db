package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays a stream as a chain of players, one per 256 KB chunk; when one ends, the next prefetched
 * one takes its place.
 */
public final class AudioPlayer extends MusicPlayer implements PlayerListener, Runnable {
	
	private Player auxPlayer;
	
	// Current position and offset of the actual reproduction (used as paging)
	private long position;
	/**
	 * Seconds already played by earlier chunks, added to the current player's media time in
	 * getCount.
	 */
	private long baseOffset;
	private String mimeType;
	

	// Class-scope control variables
	private volatile boolean running;
	/**
	 * Set after a swap so the run loop asks the reader for the next chunk only once the new player
	 * has started.
	 */
	private boolean swapPending;
	/** Set when the reader gives up on the stream, so no chunk player is waited for. */
	private volatile boolean readerFailed;
	/** The state the run loop carried out last. */
	private int handledState;
	/** Set when the media ends, so only the close that follows reports the song finished. */
	private boolean ended;


	// Reader status and threads
	private StreamReader reader;
	private Thread playerThread;
	private final Object swapLock;


	/**
	 * Creates the player and starts the player and reader threads
	 **/
	public AudioPlayer(RadioController midlet){
		super(midlet);
		this.mimeType = "audio/mpeg";
		
		this.position = 0;
		this.baseOffset = 0;

		this.swapPending = false;
		this.running = true;
		
		this.swapLock = new Object();


		// Initialize threads
		super.midlet = midlet;
		logError("(init)free mem bef "+freeMemory());
		// The player thread must be running before the reader exists; both then wait for
		// notifications.
		this.startThreads();
		logError("(init)free mem aft "+freeMemory());
	}


	private void startThreads(){
        this.playerThread = new Thread(this);
        this.playerThread.start();
        
        // the reader creates a prefetched player for each chunk of the stream
        this.reader = new StreamReader();
	}


	/*
	 * Reads the audio stream in chunks and creates a player for each chunk
	 */
	private final class StreamReader implements Runnable {
    	private String url;
    	private HttpConnection connection;
    	private boolean active;


    	public boolean streaming;
    	public Player player;
    	private ByteArrayInputStream buffer;
    	public Thread thread;

    	// buffer control
    	// bufferSize sets the size of each byte chunk given to the player
    	private int bufferSize;
    	private byte[] data;
    	private long bytesRead;
    	private int partCount;


		StreamReader(){
        	this.player = null;
        	this.buffer = null;
        	this.thread = null;
        	
        	// default trama size
        	this.bufferSize = 256 * 1024;
        	this.data = null;
        	this.bytesRead = 0;
        	this.partCount = 0;
        	this.active = true;

        	this.thread = new Thread(this); 
        	this.thread.start();
            logError("Thread.count:"+Thread.activeCount());
    	}

    	public final synchronized void connect(String url){
        	this.url = url;
        	this.bytesRead = 0;
        	// Cleared under the lock that a read of the stream before holds until it has failed, so
        	// its failure is not taken for one of this stream.
        	AudioPlayer.this.readerFailed = false;
        	logError("audio reader make connection\n"+url);
			// Wakes the reader's run loop, which then opens this URL and reads the first chunk.
			this.notify();
    	}


    	public final synchronized void bufferNext(){
    		logError("bufferNextTrama");
    		this.notify();
    	}


    	public final synchronized void cancel(){
            logError("audio reader cancel");
            // Only a reader waiting in readPart for the next part is woken: an idle reader woken
            // here would open the last URL again and hold this lock meanwhile.
            boolean reading = this.streaming;
    		try{
    			this.streaming = false;
    			// Closing the connection makes a blocking read fail, ending readPart through its
    			// catch block.
    			if (this.connection != null)
    				this.connection.close();
    		} catch (IOException ioe){ //ignore 
    		}
    		if (reading)
    			this.notify();
    	}


        public final synchronized void run() {
        	while(this.active){
        		try{
	            	logError("audio reader wait");
	                logError("Thread.count:"+Thread.activeCount());
	                // Sleeps until connect, bufferNext or cancel notifies; the lock is held during
	                // readPart.
	                this.wait();
	            	logError("audio reader waked up");
	                logError("Thread.count:"+Thread.activeCount());
        		} catch (InterruptedException ie) { //ignore
        		}
        		
        		// check if it has to keep running this thread
        		if (this.active){
	            	logError("audio reader wakeup");
        			this.readPart();
            	} 
        	} // end while
        	logError("----+--> reader ended");
        }


        private final void readPart(){
        	int read = 0;
        	int offset;
        	InputStream songStream = null;
        	
        	this.streaming = true;

        	/* Asks for the URL to read */
        	try{
            	logError("to open HttpConnection to uri\n"+url);
            	this.connection = (HttpConnection) Connector.open(this.url);
            	
        	} catch (Exception ioe){
        		logError("** ex-16 "+ioe);
        		AudioPlayer.this.onReaderFailed();
        		return;
        	}

        	try{
            	// read the audio stream and write it to the buffer
            	songStream = this.connection.openInputStream();
            	// The stream needs a known content length; zero or an unknown length ends
            	// streaming before any chunk is read.
            	int song_length = (int) this.connection.getLength();

            	while (active && streaming){
	        		// if total song size goes greater than the remaining bytes, exit		
            		if (song_length <= 0){
	            		logError(" exit because song length: "+song_length);
            			this.streaming = false;
            			AudioPlayer.this.onReaderFailed();
            			return;
             		} else if (this.bytesRead >= song_length){
	            		logError(" exit because bytes_read "+this.bytesRead+" > song_length "+song_length);
            			this.streaming = false;
            			return;
            		}
            		
            		offset = 0;
            		this.data = new byte[this.bufferSize];
	            	while (active && streaming && offset < this.bufferSize
	        				&& (read = songStream.read(this.data, offset, this.bufferSize-offset)) > 0){
	            		offset += read;
	            		this.bytesRead += read;
	            	}
	            	
	            	// last part: fill the rest of the buffer
	            	if (offset < this.bufferSize){
	            		logError(" ---->> last trama read");
	            		for (int i=offset; i < this.bufferSize; i++)
	            			this.data[i] = (byte) 0xFF;
	            		this.streaming = false;
	            	}
	            	// The player reads straight from this chunk's array; the next chunk is read
	            	// into an array of its own.
	            	this.buffer = new ByteArrayInputStream(this.data);
	            	logError("part["+this.partCount+"] buffered\n" +
	            			"bytes read so far: "+this.bytesRead);

	            	logError("creating rplayer with BAIS");
	        		this.createPlayer(this.buffer);
	        		this.partCount++;
        	        //the garbage collector is called to throw away all temporary data
        	        logError("(reader)free mem bef "+freeMemory());
        	        System.gc();
        	        logError("(reader)free mem aft "+freeMemory());
	            	
	            	// now wait until the player asks for the next part
            		if (active && streaming)
            			synchronized (this){
        	            	try {
        	            		logError("reader wait");
        						this.wait();
    	            			logError("reader awaked");
        	            	} catch (InterruptedException ie) { //ignore
        	            	} catch (Exception e){
        	            		logError("** Ex (wait reader): "+e);
        	            	}
            			}
            	} // end while active && streaming
        	} catch (Exception e){
            	logError("** ex-26 "+e);
        		streaming = false;
        		AudioPlayer.this.onReaderFailed();
        		return;
    		} finally {
    			// Either stream or connection can be null here; the empty catch blocks absorb
    			// that.
    			try{songStream.close();} catch (Exception e){} 
    			try{this.connection.close();} catch (Exception e){}
    		}
        	logError("--> buffering ended");
        }


    	/**
    	 * Take the buffer and sends it to the Manager to create a player
    	 */
		private void createPlayer(ByteArrayInputStream buffer){
			this.player = null;
			
			try {
            	logError("Manager.createPlayer");
            	// Each chunk goes through create, realize and prefetch; after each step an
            	// inactive reader closes the player and returns early.
            	this.player = Manager.createPlayer(buffer, AudioPlayer.getMimeType(AudioPlayer.this));
            	if (!this.active){
            		this.player.close();
            		return;
            	}
            	
            	logError("rplayer.realize");
            	this.player.realize();
            	if (!this.active){
            		this.player.close();
            		return;
            	}
            	
            	logError("rplayer.prefetch");
            	this.player.prefetch();
            	if (!this.active){
            		this.player.close();
            		return;
            	}
				
			} catch (Exception ex) {
				logError("** createPlayer ex "+ex.getMessage());
				if (this.player != null)
					this.player.close();
				this.player = null;
				this.streaming = false;
				AudioPlayer.this.onReaderFailed();
			}
			
			// Also reached after an exception, when the listener receives no player.
			AudioPlayer.this.onPlayerReady();
		}
    }


	//------------ Interface controls for the player model ---------
	/*
	 * Executed from the app controller.
	 * Drops the current players and asks the reader to connect to the stream of the track
	 */
	public final void addItem(Track listener){
		// Both players are dropped; the first chunk's player arrives later through onPlayerReady.
		// A new track is not a paused one, so the next start swaps its player in.
		super.listener = listener;
		super.player = null;
		this.auxPlayer = null;
		this.position = 0;
		super.loaded = false;
		
		logError("-->> reader.makeConnection: \n"+super.listener.getStreamUrl());
		// The URL is taken from the track at this moment.
		this.reader.connect(super.listener.getStreamUrl());
		logError("-->> after makeConnection");
	}


	/**
	 * Starts: with nothing loaded it waits for a chunk player,
	 * otherwise it resumes the current one.
	 */
	public final boolean start(){
		logError("-->> inside play");
    	if (!this.playerThread.isAlive()){
    		logError("Error in AudioPlayer.start(): already closed");
    		return false;
    	}
    	
    	// The loaded flag is set only by the pause path, so true means resuming a paused player. It
    	// is cleared before the player is started, so a pause that comes while it starts keeps it.
    	boolean resume = super.loaded;
    	super.loaded = false;
    	if (!resume)
    		this.swapPlayers();
    	else{
			logError("-->> notify play");
	    	synchronized(this) {
	    		super.state = 1; // play
		    	try {
		    		this.notify();
		    	} catch (Exception e){
            		logError("** Ex (notify play): "+e);
		    	}
	        }
    	}
    	return true;
	}
	

	/**
	 * Pauses: state 2, and the loaded flag makes the next start resume instead of swapping.
	 */
	public final boolean pause(){
		if (!this.playerThread.isAlive()){
    		logError("Error in AudioPlayer.pause(): already closed");
    		return false;
    	}

		synchronized(this) {
			super.state = 2; // pause
		    try {
		    	this.notify();
		    } catch (Exception e){
        		logError("** Ex (notify pause): "+e);
		    }
		}
		super.loaded = true;
    	return true;
	}


	/**
	 * Stops: state 4 makes the run loop close both players and cancel the reader.
	 */
	public final boolean stop(){
		if (!this.playerThread.isAlive()){
    		logError("Error in AudioPlayer.stop(): already closed");
    		return false;
    	}
		
		synchronized(this){
			super.state = 4; // closed
			logError("notify state close");
	    	try {
	    		this.notify();
		    } catch (Exception e){
	    		logError("** Ex (notify stop): "+e);
		    }
		}
		return true;
	}
	//------------ END ----------------------------------------------
	
	
	// Main thread in charge of Player operation
	public final void run(){
        //wait until the next state is notified by the actions above
        while (this.running == true){
            synchronized (this){
            	try{
            		logError("player runner wait");
	                logError("Thread.count:"+Thread.activeCount());
            		// Each notify carries one state change; the switch below runs that state. A
            		// change notified while the last one was carried out found no one waiting, so
            		// it is run without waiting.
            		if (super.state == this.handledState)
            			this.wait();
                	logError("player runner waked up");
	                logError("Thread.count:"+Thread.activeCount());
                } catch (InterruptedException ie){ //ignore
                } catch (Exception e){
                	logError("** Ex (wait run): "+e);
                }
                this.handledState = super.state;
            }

            try{
	            switch (this.handledState){
	                case 4: // closed
	                	/* close the players and cancel the buffering of the reader */
	                	logError("player.close");
	                    // No player may have been swapped in yet.
	                    if (super.player != null)
	                    	super.player.close();
	                    if (this.auxPlayer != null){
		                	logError("close auxplayer");
	                    	this.auxPlayer.close();
	                    	this.auxPlayer = null;
	                    }
	                    this.reader.cancel();
	                    // The next stream counts its position from zero again.
	                    this.baseOffset = 0;
	                    
	                    /* notify the app that the song has finished; its own closes need no report */
	                    if (this.ended){
	                    	this.ended = false;
	                    	logError("app.notifySongFinished");
	                    	super.midlet.onPlayerFinished(this);
	                    }

	   					break;
	                case 2: // pause
	                	logError("player.stop");
	                    super.player.stop();
	                    break;
	                case 1: // play
		            	// Obtained before start so that repeat mode can mute the player.
		            	VolumeControl volumeControl =
		            		(VolumeControl) super.player.getControl("VolumeControl");
	            		
	            		int newVolLevel = super.midlet.getVolume();
	                	logError("setting vol level: "+newVolLevel);
		
						// set the volume level kept by the app
						this.setVolume(newVolLevel);
						
		        		// in case it's playing in repeat-mode, set sound off by default
		        		if (super.midlet.isRepeat())
		        			volumeControl.setMute(true);
		        		
	                	logError("player.start");
		        		super.player.start();
		        		
		            	/* after a swap, ask the reader to buffer the next part while this one plays */
    					if (this.swapPending && this.reader.streaming
		                		&& this.reader != null && this.reader.thread.isAlive()){
		                	logError("reader.bufferNextTrama");
	            	        this.reader.bufferNext();
	            	        this.swapPending = false;
	                	}
		        		
	                	break;
	            } // end switch
            } catch (MediaException ex){
                logError("Error while sending commands to Player\n** MediaEx "+ex);
            } catch (Exception e){
                logError("Error while sending commands to Player\n** Ex "+e);
            }
        }
        logError("----+--> player ended");
    }


	/* (non-Javadoc)
	 * @see javax.microedition.media.PlayerListener#playerUpdate(javax.microedition.media.Player, java.lang.String, java.lang.Object)
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
		// Only a started player copies its volume back to the app, so a volume set before start
		// does not override the app's level.
		if (event.equals(PlayerListener.VOLUME_CHANGED)){
			logError("VOLUME_CHANGED detected");
			
			if (super.player != null && super.player.getState() == Player.STARTED){
				VolumeControl vol = (VolumeControl) eventData;
				int newVolLevel = vol.getLevel();
            	logError("setting vol level: "+newVolLevel);
        		this.setVolume(newVolLevel);
        		super.midlet.setVolume(newVolLevel);
        		
        		// in case it's playing in repeat-mode, set sound off by default
        		if (super.midlet.isRepeat())
        			vol.setMute(true);
            	return;
			}
		} else if (event.equals(PlayerListener.END_OF_MEDIA)){
			logError("END_OF_MEDIA detected");
			// Adds the finished chunk's seconds to the base, so later chunks carry on counting the
			// elapsed time, and the count of an ended song is its played time.
			this.position = (player.getMediaTime() / 1000000) + this.baseOffset;
			this.baseOffset = this.position;
			// Swap while a next player is ready or still coming; only when neither is left does
			// the track end.
			if (this.auxPlayer != null || this.reader.streaming){
				logError("swap players!");
				this.swapPlayers();
				if (super.player == player){
					this.ended = true;
					this.stop();
				}
				return;
			} else {
            	// default action when song ends: close it
				logError("song ended, close player");
				this.ended = true;
	            this.stop();
			}
		}
	}


	/**
	 * Get the total free memory
	 * @return memory in bytes
	 */
	public static long freeMemory() {
	    return Runtime.getRuntime().freeMemory();
	}


	/**
     * Swap the player when the next one is ready
     */
    private void swapPlayers(){
    	// wait until the next player is assigned; checked under the lock that onPlayerReady
    	// notifies, so a player assigned just before the wait is not waited for in vain
    		synchronized (this.swapLock){
            	try {
            		logError("-->> swapPlayers wait");
            		if (this.auxPlayer == null && !this.readerFailed)
            			this.swapLock.wait();
                	logError("-->> swapPlayers waked up");
	            } catch (InterruptedException ie){ //ignore
            	} catch (Exception e){
            		logError("** Ex (wait init): "+e);
            	}
    	}

	    if (this.auxPlayer != null){
	    	logError("swapPlayers");
	    	// Only the new current player gets this listener, so END_OF_MEDIA for it triggers the
	    	// next swap.
	    	if (super.player != null)
	    		super.player.close();
	    	super.player = this.auxPlayer;
        	this.auxPlayer = null;
        	super.player.addPlayerListener(this);
    		synchronized (this){
    			super.state = 1; // play
    			this.swapPending = true;
            	try {
            		this.notify();
    	        } catch (Exception e){
            		logError("** Ex (notify play): "+e);
    	        }
    		}
    	}
    }


	public final void onPlayerReady(){
    	logError("auxplayer = reader.getPlayer()");
    	// Stores the reader's latest player, which may be null if creating it failed.
    	this.auxPlayer = this.reader.player;
    	synchronized (this.swapLock){
            try{
            	logError("notify player ready");
            	this.swapLock.notify();
			} catch (Exception e){
        		logError("** Ex (notify ready): "+e);
            }
    	}
    	logError("notify StreamDone");
		// Sent for every chunk, not only the last one.
		super.midlet.onSongDone();
    }


	private void onReaderFailed(){
		synchronized (this.swapLock){
			this.readerFailed = true;
			this.swapLock.notify();
		}
	}


	public final int getCount(){
		// only count while the player still exists and plays; paused or finished, the last count
		// stays, so the report of a stopped song carries its played time
		if (super.player != null && super.player.getState() == Player.STARTED)
			this.position = (super.player.getMediaTime() / 1000000) + this.baseOffset;
		
		return (int) this.position;
	}


	/**
	 * Every chunk player uses this type, so the chunks must be in a format it can decode.
	 */
	public static String getMimeType(AudioPlayer opp) {
		return opp.mimeType;
	}
}
