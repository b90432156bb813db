package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class AudioPlayer2 extends MusicPlayer implements PlayerListener, Runnable {

	/**
	 * This flag is volatile because the player thread reads it while other threads may change it.
	 */
	private volatile boolean running = true;

	/**
	 * Set when a command is waiting for the player thread; guarded by this monitor.
	 */
	private boolean pending;

	private Thread thread;

	/*
	 * last media time, in seconds
	 */
	private long lastMediaTime;

	/**
	 * Creates new AudioPlayer2
	 */
	public AudioPlayer2(RadioController mainAppMidlet) {
		super(mainAppMidlet);

		this.midlet = mainAppMidlet;

		/*
		 * create new thread for the player
		 */
		thread = new Thread(this);
		/*
		 * will wait in run method
		 */
		thread.start();
	}

	/**
	 * Sets the track and creates a player for it
	 */
	public final void addItem(Track s) {
		this.listener = s;
		if (this.player != null) {
			this.player.removePlayerListener(this);
			this.player.close();
		}
		this.player = null;
		logError("set song: " + listener.title);
		logError("Song url " + listener.getStreamUrl());
		
		createPlayer();
	}

	/**
	 * Requests the player thread to start playback
	 */
	public final boolean start() {
		logError("to start playing song");

		// Returns false once the player thread has ended, so no state is set.
		if (!thread.isAlive()) {
			logError("Error in AudioPlayer.start(): already closed");

			return false;
		}

		// State is written under the monitor and then notify wakes the thread, which acts on
		// whatever state is current when it wakes.
		synchronized (this) {
			state = 1;
			logError("+++ state.Start");
			/*
			 * wake up playthread to start player
			 */
			loaded = false;

			pending = true;
			this.notify();
		}

		return true;
	}

	/**
	 * Requests the player thread to pause playback
	 */
	public final boolean pause() {
		if (!thread.isAlive()) {
			logError("Error in AudioPlayer.pause(): already closed");
			return false;
		}

		synchronized (this) {
			state = 2;
			loaded = true;
			pending = true;
			this.notify();
		}

		return true;
	}

	/**
	 * Requests the player thread to close the player
	 */
	public final boolean stop() {
		return requestStop();
	}

	/**
	 * 
	 * @return false if the player thread has already ended
	 */
	private boolean requestStop() {
		if (!thread.isAlive()) {
			return false;
		}

		synchronized (this) {
			state = 4;

			pending = true;
			this.notify();
		}

		return true;
	}

	/**
	 * Independent player thread
	 */
	public final void run() {
		logError("player runner run");

		while (running) {

			// wait for commands
			synchronized (this) {

				try {
					logError("player runner wait");
					// Each loop pass waits for a pending command and then handles the current state once.
					while (!pending) {
						this.wait();
					}
					pending = false;
					logError("player runner waked up");
				} catch (InterruptedException ex) {
				} catch (Exception e) {
					logError("** Ex (wait run): " + e);
				}
			}

			try {

				switch (state) {
					case 1: // start
						// In repeat mode the player is muted but the level is still set.
						VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");

						if (midlet.isRepeat()) {
							vc.setMute(true);
							vc.setLevel(midlet.getVolume());
						} else {
							vc.setLevel(midlet.getVolume());
						}

						logError("player.start");
						player.start();

						long mediaTime = player.getMediaTime();
						logError("media time " + mediaTime);

						midlet.onSongDone();

						break;
					case 2: // pause
						logError("player.stop");
						player.stop();

						break;
					case 3: // stop and rewind
						logError("player.stop");
						player.stop();
						// Stopping also rewinds the media time to 0.
						player.setMediaTime(0);
						break;
					case 4: // close
						logError("player.close");
						player.close();
						// The reference is cleared after close so the garbage collection below can
						// reclaim the player.
						player = null;
						logError("fm bef gc " + getFreeMemory());
						System.gc();
						logError("fm aft gc " + getFreeMemory());
						logError("app.notifySongFinished");
						midlet.onPlayerFinished(this);
						break;
				}
			} catch (MediaException m) {
				logError("** MediaEx: " + m);
			} catch (Exception e) {
				logError("** Ex: " + e);
			}
		}

		logError("----+--> player ended");
	}

	/**
	 * Runs concurrently into the Player's own thread
	 * 
	 * @param player
	 * @param event
	 * @param eventData
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
		if (event.equals(PlayerListener.VOLUME_CHANGED)) {
			// Volume changes are mirrored to the controller only while the player is STARTED.
			if (this.player != null && this.player.getState() == Player.STARTED) {

				VolumeControl vc = (VolumeControl) eventData;
				int changedVolume = vc.getLevel();
				setVolume(changedVolume);
				midlet.setVolume(changedVolume);

				if (midlet.isRepeat()) {
					vc.setMute(true);
					return;
				}
			}
		} else if (event.equals(PlayerListener.CLOSED)) {
			logError("Player closed");
			// Both closed and endOfMedia mark state 4 and report the finish to the controller from
			// the player's own thread, unless the finish was already reported for this close.
			if (state == 4) {
				return;
			}
			state = 4;
			if (player != null) {
				player.close();
			}

			logError("song finished");
			midlet.onPlayerFinished(this);
			return;
		} else if (event.equals(PlayerListener.END_OF_MEDIA)) {
			logError("End of media");

			state = 4;
			if (player != null) {
				player.close();
			}

			logError("song finished");
			midlet.onPlayerFinished(this);
			return;
		} else if (event.equals(PlayerListener.ERROR)) {
			logError("**Error desc: " + eventData);
			state = 4;
			if (player != null) {
				player.close();
			}

			stop();

			logError("song finished");
		}
	}

	/**
	 * returns the playback position in seconds
	 */
	public final int getCount() {
		if (player != null && player.getState() == Player.STARTED) {
			// Media time is in microseconds; for example, 2,500,000 gives 2. When not started, the
			// last value is returned again.
			lastMediaTime = player.getMediaTime() / 1000000;
		}

		return (int) lastMediaTime;
	}

	/**
	 * Return the free memory available
	 * @return free memory
	 */
	private static long getFreeMemory() {
		return Runtime.getRuntime().freeMemory();
	}

	/**
	 * Creates a new player given a specific stream url
	 */
	private void createPlayer() {
		final String songURL = listener.getStreamUrl();

		try {
			logError("(helper)fm bef create " + getFreeMemory());
			logError("Manager.createPlayer for \n" + songURL);
			player = Manager.createPlayer(songURL);
			logError("(helper)fm bef realize " + getFreeMemory());
			// The player is realized and prefetched before start, and the listener is attached
			// only after start succeeds.
			player.realize();
			logError("auxplayer.realize");
			logError("(helper)fm bef prefetch " + getFreeMemory());
			player.prefetch();
			logError("auxplayer.prefetch");
			logError("(helper)fm aft prefetch " + getFreeMemory());

			VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");

			if (midlet.isRepeat()) {
				vc.setMute(true);
				vc.setLevel(midlet.getVolume());
			} else {
				vc.setLevel(midlet.getVolume());
			}

			logError("player.start");
			player.start();
			player.addPlayerListener(this);

			state = 1;
			loaded = false;

			midlet.onSongDone();
		} catch (Exception ioe) {
			logError("** createPlayer ex " + ioe.getMessage());
			if (player != null) {
				player.close();
				player = null;
			}
		}
	}
}
