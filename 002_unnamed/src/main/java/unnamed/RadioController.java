/*
 * Runs the radio client. A control thread steps through the startup, login and error states, then,
 * once STATE_STARTED is set, repeatedly handles playback events. Other threads reach it in two
 * ways: setState notifies the lock object to move the startup and login states along, while the
 * request and callback methods set bits in the events mask and notify this object to wake
 * manageState. LoginThread fills the session, playlist and first songs through the static
 * accessors at the end. A background ArtLoader and short-lived threads fetch album art, cover art
 * and search results, and several lists are loaded from the service on first request and then
 * cached.
 */
package unnamed;

import com.garremex.ideasradio.IdeasRadioMIDlet;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * Class that control all the radio.
 *
 */
public final class RadioController implements Runnable {

	// commands
	private static final int EVT_STOP = 0x0001;
	/**
	 * Each event constant is its own bit, so several can be pending in events at once; manageState
	 * handles them in its fixed order within one wake.
	 */
	private static final int EVT_PLAY = 0x0002;
	private static final int EVT_SKIP = 0x0004;
	private static final int EVT_SHUTDOWN = 0x0008;
	private static final int EVT_DONE = 0x0010;
	private static final int EVT_PAUSE = 0x0020;
	private static final int EVT_CHAN = 0x0040;
	private static final int EVT_FINISHED = 0x0080;
	private static final int EVT_MUTE = 0x0100;
	private static final int EVT_UNMUTE = 0x0200;
	private static final int EVT_RPT_ON = 0x0400;
	private static final int EVT_RPT_OFF = 0x0800;

	/**
	 * Set by the constructor, so getInstance returns the most recently built controller, or null
	 * before any.
	 */
	private static RadioController instance = null;
	private IdeasRadioMIDlet midlet;
	public Display display;
	private Thread thread;
	private LoginThread loginThread;
	private RadioCanvas canvas;

	private ApiSession service = null;

	// lists
	public Playlist history = null;
	private GenreList genres = null;
	private Playlist playlist = null;
	private ChannelList channels = null;
	/**
	 * Created once by init and kept across resumes; the audio class chosen depends on the detected
	 * RTSP support.
	 */
	private Playable player = null;
	private Playable prebufferPlayer = null;
	/**
	 * The song in the player. startPlayer2 replaces it with nextSong when one is queued, otherwise
	 * with the result of fetchNextSong.
	 */
	public Track currentSong = null;
	/**
	 * Queued track used before any playlist fetch; it is cleared when the playlist is dropped or a
	 * genre change is applied.
	 */
	private Track nextSong = null;
	private HelpList adInfo = null;
	private String pendingChannel = null;
	/**
	 * Genre numbers as strings, held until checkGenres sends them; genresPending says whether they
	 * still need sending.
	 */
	private Vector genreSelection = null;
	private Hashtable customPlaylists = null;
	public Hashtable results = null;
	public Thumbnail coverArt = null;
	public Hashtable
			cache = null;

	// helper threads
	private ArtLoader artLoader = null;

	// state
	private int state = STATE_STARTUP;
	private boolean debugEnabled;
	public int volume = 70;

	private Image splashImage = null;
	private Image playerIcons = null;

	public boolean repeat = false;
	// user state
	private String sessionId = null;
	/**
	 * Name of the playlist last played, updated whenever a playlist is fetched or a channel is
	 * left.
	 */
	public String previousChannel = null;

	/**
	 * Stays null when none of the three media types is supported.
	 */
	private String mediaCode;

	/**
	 * Clearing this ends the control loop once the current state step finishes.
	 */
	private boolean running;

	// supported media types, computed on startup
	public boolean supportsRtsp = false;
	public boolean supportsAac = false;
	public boolean supportsMpeg = false;

	/**
	 * Zero until startPlayback first runs; the idle check measures whole minutes from this time.
	 */
	private long playStartTime = 0;
	private boolean timeWarned = false;
	/**
	 * Minutes of play before the idle warning, followed by idleGrace further minutes before
	 * shutdown. LoginThread replaces both with the server's values.
	 */
	private int idleTimeout = 30;
	private int idleGrace = 5;

	// credentials
	public String uid = null;
	private String password = null;

	// Thread states
	public static final int STATE_STARTUP = 1;
	/**
	 * These are plain values rather than bit flags; run switches on the whole value, and the loop
	 * ends only through running.
	 */
	public static final int STATE_LOGIN_REQ = 2;
	public static final int STATE_LOGIN_DO = 4;
	public static final int STATE_LOGIN_ERROR = 8;
	public static final int STATE_CONN_ERROR = 9;
	public static final int STATE_STARTED = 5;
	private static final int STATE_SHUTDOWN = 7;

	/**
	 * Only the startup, login and error states wait on lock, and setState wakes them; manageState
	 * waits on this object instead.
	 */
	private final Object lock = new Object();
	/**
	 * Bit mask of pending EVT_ flags. postEvent sets them, and they are cleared one flag at a time
	 * as they are handled.
	 */
	private int events = 0;
	/** Set when another thread posts an event, so manageState handles it without waiting. */
	private boolean posted = false;
	/**
	 * Chooses which event branch manageState runs. startPlayer2 and startPlayback set it, and
	 * stopCurrent clears it.
	 */
	private boolean playing = false;
	private boolean prebuffering = false;
	private boolean genresPending = false;
	/**
	 * Reported to the service with each stopped song. Only a permitted skip sets it, and it is
	 * reset when the next song starts.
	 */
	private boolean skipped = false;

	/**
	 * Order matters here: media support is detected before init creates the player, and the canvas
	 * exists before init shows it and sizes the art loader. Credentials come from the application
	 * descriptor; a missing password leads to the login that sends the uid alone.
	 */
	public RadioController(IdeasRadioMIDlet midlet) {
		this.midlet = midlet;
		this.display = midlet.getDisplay();
		RadioController.instance = this;
		detectMediaSupport();
		service = new ApiSession(this);
		canvas = new RadioCanvas(this);
		cache = new Hashtable();
		uid = midlet.getAppProperty("Garremex-UID");
		password = midlet.getAppProperty("Garremex-PWD");
		init();
	}

	public static RadioController getInstance() {
		return instance;
	}

	/**
	 * The control thread starts before the art loader and player exist, so run() must not touch
	 * either of them before STATE_STARTED. On resume the control thread and the player holding
	 * the paused song are kept, so the play request goes on with that song.
	 */
	public final void init() {
		if (canvas != null) {
			display.setCurrent(canvas);
		}

		running = true;
		if (thread == null || !thread.isAlive()) {
			thread = new Thread(this);
			thread.start();
		}

		// A new loader thread starts on each call, and it chooses its art size from the canvas at
		// that moment.
		artLoader = new ArtLoader();

		if (player == null)
			player = createPlayer();
	}

	/**
	 * Loads the album art of a track in the background.
	 */
	private final class ArtLoader extends Thread {
		/**
		 * Target square size in pixels: the shorter canvas side, or 0 without a canvas.
		 */
		private int size;
		private String urlPrefix;
		/**
		 * Holds only the latest request. A newer request replaces one not yet taken, so only the
		 * last track asked for is loaded.
		 */
		private Track pendingTrack;
		private boolean running;

		ArtLoader() {
			running = true;
			chooseUrlPrefix();
			start();
		}

		public synchronized final void requestArt(Track track) {
			this.pendingTrack = track;
			notify();
		}

		/**
		 * Takes the request under the lock, then fetches outside it, so requestArt is not blocked
		 * by the network. Images larger than size in either dimension go through
		 * GraphicsUtil.tileImage at size by size; a failed fetch leaves the track's icon
		 * unchanged.
		 */
		private void loadArt() {
			Track track;
			synchronized (this) {
				track = pendingTrack;
				pendingTrack = null;
			}
			if (track == null)
				return;
			String url = urlPrefix + track.artFile;
			Image img;
			if ((img = service.fetchImage(url)) != null) {
				if (img.getWidth() > size || img.getHeight() > size) {
					img = GraphicsUtil.tileImage(img, size, size);
				}
				track.icon = img;
			}
		}

		/**
		 * Waits only while nothing is pending, so a request made during a load is taken right
		 * after that load without another notify.
		 */
		public final void run() {
			while (running) {
				synchronized (this) {
					try {
						if (pendingTrack == null)
							this.wait();
					} catch (InterruptedException ie) {
					}
				}
				if (running) {
					loadArt();
				}
			}
		}

		/**
		 * Picks one of three art prefixes from the shorter canvas side: 230 or more gets the
		 * largest, 160 to 229 the middle one, and anything smaller the default. A 240 by 320
		 * portrait screen gives size 240 and the largest; a 220 by 176 landscape screen gives 176
		 * and the middle one.
		 */
		private void chooseUrlPrefix() {
			int width = 0, height = 0;

			if (canvas != null) {
				width = canvas.getWidth();
				height = canvas.getHeight();
			}

			if (width > height) {
				// base off height, since orientation is landscape
				this.size = height;
			} else {
				// base off width, since orientation is portrait
				this.size = width;
			}

			if (size >= 230) {
				this.urlPrefix = "http://cdn.example/o2/album_art/300/";
			} else if (size >= 160) {
				this.urlPrefix = "http://cdn.example/o2/album_art/160/";
			} else
				this.urlPrefix = "http://cdn.example/o2/album_art/";
		}
	}

	/**
	 * Stops both players before ending the control loop and destroying the application; unlike
	 * cleanup, it keeps the canvas reference.
	 */
	public final void shutdown() {
		if (player != null) {
			player.stop();
			player = null;
		}

		if (prebufferPlayer != null) {
			prebufferPlayer.stop();
			prebufferPlayer = null;
		}

		running = false;

		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	public final Displayable getDisplayable() {
		if (canvas != null) {
			return canvas;
		}
		return null;
	}

	/**
	 * The new state is stored before the lock is notified, so a control thread that wakes sees it.
	 * The login state also rechecks state before waiting, so a change made earlier is not missed.
	 */
	public final void setState(int state) {
		DebugLog.append2("notifying state change");
		this.state = state;
		DebugLog.append2(" ---+-> state " + state);

		synchronized (lock) {
			try {
				DebugLog.append2("mutex.notify()");
				lock.notify();
			} catch (Exception ex) {
				DebugLog.remember("**Exception: " + ex);
			}
		}
	}

	/**
	 * Ignored when not playing, so a completion reported after a stop starts nothing.
	 */
	public final void onSongDone() {
		synchronized (lock) {
			if (playing)
				postEvent(EVT_DONE);
		}
	}

	/**
	 * Rebuilds and shows the canvas if cleanup released it. The idle clock starts only on the
	 * first call, so later calls do not extend the allowed play time.
	 */
	public final void startPlayback() {
		playing = true;
		if (history == null)
			history = new Playlist();
		if (canvas == null) {
			canvas = new RadioCanvas(this);
			display.setCurrent(canvas);
		}
		if (playStartTime == 0)
			playStartTime = System.currentTimeMillis();
	}

	/**
	 * Plays whatever LoginThread left in currentSong without touching nextSong, so the queued
	 * second track follows it.
	 */
	private void playCurrentSong() {
		if (currentSong != null) {
			DebugLog.append2("load song image");
			loadSongImage(currentSong);

			DebugLog.append2("create player");
			player.addItem(currentSong);
			System.currentTimeMillis();
			DebugLog.append2("play song");
			playSong(currentSong);
		}
	}

	/**
	 * Acts only when a selection is pending, and clears the pending flag before the service call,
	 * so a rejected selection is not sent again unless it is set anew. Returns false only for that
	 * rejection. Example: with selection "3" and "7", a playing genre 7 song is kept and nothing
	 * is fetched; with a genre 5 song, the new playlist's first track becomes nextSong.
	 */
	private boolean checkGenres() throws ParseFailure, ChannelException {
		boolean result = true;
		try {
			if (genresPending && genreSelection != null) {
				genresPending = false;
				if (service.setGenres2(genreSelection)) {
					clearPlaylist();
					// The song keeps playing; unless its genre id matches a selected genre
					// number, the new playlist's first song plays next (or now, with no song).
					if (currentSong == null
							|| !matchesGenre(genreSelection, currentSong)) {
						Track first = fetchNextSong();
						if (currentSong == null)
							currentSong = first;
						nextSong = first;
						if (first != null) {
							if (!playing)
								postEvent(EVT_PLAY);
						}
					}
					genreSelection = null;
					result = true;
				} else {
					result = false;
				}
			}
		} catch (NullPointerException ex) {
			DebugLog.remember("**checkGenres ex: " + ex);
		}
		return result;
	}

	/**
	 * With the playlist dropped, fetchNextSong loads a new one from the service on its next call.
	 */
	private void clearPlaylist() {
		playlist = null;
		nextSong = null;
	}

	/**
	 * Each selection entry is parsed as an int and compared with track.genreId. Entries that fail
	 * to parse are skipped. Null input gives false.
	 */
	private static boolean matchesGenre(Vector selectedGenres, Track track) {
		boolean result = false;
		try {
			if (selectedGenres != null && track != null) {
				Enumeration e = selectedGenres.elements();
				while (e != null && e.hasMoreElements() && !result) {
					try {
						String g = (String) e.nextElement();
						int n = Integer.parseInt(g.trim());
						if (n == track.genreId) {
							result = true;
						}
					} catch (Exception ex) {
						DebugLog.remember("class 11::2 " + e);
					}

				}
			}
		} catch (Exception ex) {
			DebugLog.remember("class 11::3 " + ex);
		}
		return result;
	}

	/**
	 * Releases the canvas and both players and ends the control loop; startPlayback creates a
	 * fresh canvas if playback starts again.
	 */
	public final void cleanup() {
		DebugLog.append2("======> cleaning up!!");

		if (canvas != null) {
			canvas = null;
		}

		if (player != null) {
			player.stop();
			player = null;
		}

		if (prebufferPlayer != null) {
			prebufferPlayer.stop();
			prebufferPlayer = null;
		}

		running = false;
	}

	/**
	 * events is changed under this object's lock, like clearEvent, so no bit is lost or brought
	 * back. The notify wakes manageState, which waits on this object; posted keeps another thread's
	 * event that comes while it is busy. The control thread's own retries wait for the next event.
	 */
	private void postEvent(int e) {
		synchronized (this) {
			events |= e;
			posted |= Thread.currentThread() != thread;
			try {
				notify();
			} catch (Exception ex) {
				DebugLog.remember("** notify ex: " + ex);
			}
		}
	}

	/**
	 * Clears only the given bits, so other pending events stay set.
	 */
	private synchronized void clearEvent(int e) {
		events &= ~e;
	}

	/**
	 * True only when every bit of e is set; each caller passes a single flag.
	 */
	private boolean hasEvent(int e) {
		if ((events & e) == e)
			return true;
		else
			return false;
	}

	private void detectMediaSupport() {
		supportsRtsp = supportsProtocol("audio/3gpp", "rtsp");
		supportsAac = supportsProtocol("audio/aac", "http");
		supportsMpeg = supportsProtocol("audio/mpeg", "http");

		DebugLog.append2("supportsRTSP: " + String.valueOf(supportsRtsp));
		DebugLog.append2("supportsAAC: " + String.valueOf(supportsAac));
		DebugLog.append2("supportsMPEG: " + String.valueOf(supportsMpeg));

		selectMediaCode();
	}

	/**
	 * Converts bytes to whole kilobytes by integer division, so 1,500,000 free bytes show as
	 * 1464KB.
	 */
	public static String getMemoryInfo() {
		Runtime runtime = Runtime.getRuntime();
		long freeMemory = runtime.freeMemory() / 1024;
		long totalMemory = runtime.totalMemory() / 1024;

		String memoryInfo = "";
		memoryInfo = "Memoria total: " + totalMemory + "KB" + "\n"
				+ "Memoria libre: " + freeMemory + "KB";

		return memoryInfo;
	}

	/**
	 * A null protocol list from Manager counts as unsupported.
	 */
	private static boolean supportsProtocol(String mediaType, String protocol) {
		String protocols[] = Manager.getSupportedProtocols(mediaType);
		if (protocols != null) {
			for (int i = 0; i < protocols.length; i++) {
				if (protocols[i].equals(protocol)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The preference order is RTSP, then MPEG, then AAC. The first supported type sets the code,
	 * and the others are ignored.
	 */
	private void selectMediaCode() {
		if (supportsRtsp) {
			this.mediaCode = "6";
		} else if (supportsMpeg) {
			this.mediaCode = "11";
		} else if (supportsAac) {
			this.mediaCode = "8";
		}
	}

	public final String getMediaCode() {
		return mediaCode;
	}

	/**
	 * Returns the server's id, or null if the service call fails. The new list is also cached, so
	 * later edits can refresh it.
	 */
	public final String createPlaylist(String name) {
		String id = null;
		try {
			id = service.createPlaylist2(name);
			customPlaylists.put(id, new Playlist(name, id, false));
		} catch (Exception e) {
		}
		return id;
	}

	/**
	 * The cached entry is removed before the server call, so a failed delete still drops it
	 * locally.
	 */
	public final boolean deletePlaylist(String id) {
		customPlaylists.remove(id);
		try {
			return service.deletePlaylist2(id);
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Returns true once the service call succeeds, even if the refresh that follows fails and is
	 * only logged.
	 */
	public final boolean addToPlaylist(String playlistId, String track,
	                                   String artist) {
		try {
			service.addElementToPlaylist2(playlistId, track, artist);
			refreshPlaylist(playlistId);
			return true;
		} catch (ParseFailure e) {
			DebugLog.remember("** add to playlist ex: " + e);
		}
		return false;
	}

	public final boolean removeFromPlaylist(String playlistId, String track,
	                                        String artist) {
		try {
			service.removeElementFromPlaylist2(playlistId, track, artist);
			refreshPlaylist(playlistId);
			return true;
		} catch (ParseFailure e) {
			DebugLog.remember("** remove from playlist ex: " + e);
		}
		return false;
	}

	/**
	 * Replaces the cached list's track map with fresh content; an unknown id or an empty cache is
	 * only logged.
	 */
	private void refreshPlaylist(String playlistId) {
		try {
			Playlist pl = (Playlist) customPlaylists.get(playlistId);
			pl.trackMap = service.getPlaylistContent(playlistId);
		} catch (Exception e) {
			DebugLog.remember("** update playlist ex: " + e);
		}
	}

	/**
	 * Null when the service call fails.
	 */
	public final String getTrackUrl(String playlistId, String trackId) {
		String url = null;
		try {
			url = service.forwardSong2(playlistId, trackId);
		} catch (Exception e) {
		}
		return url;
	}

	/**
	 * Fetches the message content on a new thread, then loads the image whose address is its
	 * subtitle. The width is read when the thread is built, and is 128 without a canvas. Wider
	 * images go to tileImage at that width with the height kept in proportion, so a 400 by 200
	 * image on a 240-wide canvas gets 240 by 120.
	 */
	public final void loadCoverArt() {
		new Thread() {
			private int width;

			{
				if (canvas != null)
					this.width = canvas.getWidth();
				else
					this.width = 128;
			}

			public synchronized final void begin() {
				this.start();
			}

			public final void run() {
				try {
					coverArt = service.getMessageContent2();
				} catch (Exception ex) { }

				if (coverArt != null) {
					String url = coverArt.subtitle;
					Image img;
					if ((img = service.fetchImage(url)) != null) {
						if (img.getWidth() > this.width) {
							int h = (img.getHeight() * this.width) / img.getWidth();
							img = GraphicsUtil.tileImage(img, this.width, h);
						}
						coverArt.icon = img;
					}
				}
			}
		}.begin();
	}

	/**
	 * Clears results first so callers can poll for a non-null value; a failed search leaves it
	 * null.
	 */
	public final void loadChannel(final String id) {
		results = null;

		Thread t = new Thread() {
			private final String channelQuery;

			{
				this.channelQuery = id;
			}

			public final void run() {
				try {
					results = service.search2(channelQuery);
				} catch (Exception ex) {
				}
			}
		};
		t.start();
	}

	/**
	 * Screen ids are passed to the canvas unchanged; without a canvas the call does nothing.
	 */
	public final void updateCanvasStatus(int id) {
		if (canvas != null)
			canvas.setScreen(id);
	}

	/** Opens the top menu's section i; its items are the screen ids 0 to 6. */
	public final void openSection(int i) {
		updateCanvasStatus(i);
	}

	public final void refreshCanvas() {
		if (canvas != null)
			canvas.restoreScreen();
	}

	public final void setVolume(int vol) {
		volume = vol;
	}

	public final int getVolume() {
		return volume;
	}

	public final boolean isRepeat() {
		return repeat;
	}

	/**
	 * On failure the service is tried once more. A null result after both attempts is not cached,
	 * so the next call tries again.
	 */
	public final GenreList getGenres() {
		if (genres == null) {
			try {
				genres = service.getGenres();
				DebugLog.append2("genres: " + genres.size());
			} catch (Exception ex) {
				DebugLog.remember("**ex(genres) " + ex);
				try {
					genres = service.getGenres();
					DebugLog.append2("genres: " + genres.size());
				} catch (Exception newex) {
					DebugLog.remember("**ex(genres) " + newex);
				}
			}
		}
		return genres;
	}

	public final void setGenreSelection(Vector selection) {
		this.genreSelection = selection;
		genresPending = true;
	}

	/**
	 * Cached after the first successful load; a failure returns null and is retried on the next
	 * call.
	 */
	public final ChannelList getChannels() {
		if (channels == null) {
			try {
				channels = service.getChannels2();
				DebugLog.append2("channels loaded");
			} catch (Exception e) {
				DebugLog.remember("**ex(channels) " + e);
			}
		}
		return channels;
	}

	/**
	 * After the list of playlists loads, the track content of each playlist is fetched too.
	 */
	public final Hashtable getCustomPlaylists() {
		if (customPlaylists == null) {
			try {
				customPlaylists = service.getCustomPlaylists2();
				if (customPlaylists != null) {
					loadCustomPlaylists();
				}
			} catch (Exception ex) {
				DebugLog.remember("** getCustomPlaylists ex: " + ex);
			}
		}
		return customPlaylists;
	}

	public final boolean isDebugEnabled() {
		return debugEnabled;
	}

	public final String getServerUrl() {
		return midlet.getServerURL();
	}

	public final String getVersion() {
		return midlet.getVersion();
	}

	public final String getCarrierId() {
		return midlet.getCarrierId();
	}

	public final String getCarrierLength() {
		return midlet.getCarrierLength();
	}

	public final String getDeviceMake() {
		return midlet.getDeviceMake();
	}

	public final String getDeviceModel() {
		return midlet.getDeviceModel();
	}

	/**
	 * Reads the descriptor property on each call, not the uid field that login may have filled
	 * from storage.
	 */
	public final String getUid() {
		return midlet.getAppProperty("Garremex-UID");
	}

	public final String getRenewalUrl() {
		return midlet.getRenewalURL();
	}

	public final String getGuidesUrl() {
		return midlet.getGuidesURL();
	}

	/**
	 * Each pass handles the current state once and then loops. STARTUP waits up to half a second
	 * before choosing a login path, and the login and error states block on lock until setState
	 * moves them on.
	 */
	public void run() {
		while (running) {
			switch (state) {
				case STATE_STARTUP: {
					synchronized (lock) {
						try {
							lock.wait(500);
						} catch (Exception ex) {
							DebugLog.remember("**Exception: " + ex);
						}
					}

					// check for token
					boolean autoLogin = LoginInfoStore.isAutoPlay();
					// Either the auto-play flag or the remember-login flag sends startup straight
					// to login; with neither, the login screen is shown.
					if (!autoLogin) {
						autoLogin = LoginInfoStore.isRememberLogin();
					}

					if (!autoLogin) {
						state = STATE_LOGIN_REQ;
					} else {
						state = STATE_LOGIN_DO;
					}
					break;
				}

				case STATE_LOGIN_REQ: {
					updateCanvasStatus(15);

					synchronized (lock) {
						try {
							lock.wait();
						} catch (Exception ex) {
							DebugLog.remember("**Exception: " + ex);
						}
					}
					break;
				}

				case STATE_LOGIN_DO: {
					// A uid from the descriptor takes priority over the stored username. With
					// neither, screen 18 is shown and the thread waits for a setState before the
					// login below starts.
					if (this.uid == null || this.uid.equals("")) {
						this.uid = LoginInfoStore.getUsername();

						if (this.uid == null || this.uid.equals("")) {
							updateCanvasStatus(18);

							synchronized (lock) {
								try {
									lock.wait();
								} catch (Exception ex) {
									DebugLog.remember("**Exception: " + ex);
								}
							}

						}
					}
					// the login runs only once, on its own thread
					if (loginThread == null) {
						// The credentials are saved right after the thread starts, so they are
						// stored whether or not the login succeeds.
						if (password != null && !password.equals("")) {
							loginThread = new LoginThread(this, this.uid, this.password);
							loginThread.start();
							LoginInfoStore.saveLoginWithPassword(true, this.uid, this.password);
						} else {
							loginThread = new LoginThread(this, this.uid);
							loginThread.start();
							LoginInfoStore.saveLogin(true, this.uid);
						}
						updateCanvasStatus(8);
					}

					synchronized (lock) {
						try {
							// Skips the wait when LoginThread has already set its result.
							if (state == STATE_LOGIN_DO)
								lock.wait();
						} catch (Exception ex) {
							DebugLog.remember("**Exception: " + ex);
						}
					}
					break;
				}

				case STATE_STARTED: {
					// manageState itself waits for events, so this case does not spin.
					manageState();
					break;
				}

				case STATE_LOGIN_ERROR: {
					updateCanvasStatus(16);

					synchronized (lock) {
						try {
							lock.wait();
						} catch (Exception ex) {
							DebugLog.remember("**Exception: " + ex);
						}
					}
					break;
				}

				case STATE_CONN_ERROR: {
					updateCanvasStatus(9);

					synchronized (lock) {
						try {
							lock.wait();
						} catch (Exception ex) {
							DebugLog.remember("**Exception: " + ex);
						}
					}
					break;
				}
			}    // switch( state )
		}    // while( running )
	}

	/**
	 * Each call waits for one postEvent notify, unless another thread posted an event since the
	 * last wait, then handles every pending event.
	 */
	private void manageState() {
		synchronized (this) {
			try {
				if (!posted)
					wait();
			} catch (InterruptedException ie) {
				DebugLog.remember("** ex: " + ie);
			} catch (Exception e) {
				DebugLog.remember("** ex: " + e);
			}
			posted = false;
		}

		// Player commands run first, whether or not a song is playing; after them, exactly one of
		// the two branches below runs, chosen by playing.
		try {
			// Player commands
			if (hasEvent(EVT_MUTE)) {
				clearEvent(EVT_MUTE);
				if (player != null)
					player.mute();
			}
			if (hasEvent(EVT_UNMUTE)) {
				clearEvent(EVT_UNMUTE);
				if (player != null)
					player.unmute();
			}
			if (hasEvent(EVT_RPT_ON)) {
				clearEvent(EVT_RPT_ON);
				if (player != null)
					player.volumeUp();
			}
			if (hasEvent(EVT_RPT_OFF)) {
				clearEvent(EVT_RPT_OFF);
				if (player != null)
					player.volumeDown();
			}
			if (hasEvent(EVT_PAUSE)) {
				clearEvent(EVT_PAUSE);
				if (player != null)
					player.pause();
			}
			// Shutdown ends the control loop after this pass, but the play branches below still
			// run once.
			if (hasEvent(EVT_SHUTDOWN)) {
				clearEvent(EVT_SHUTDOWN);
				try {
					if (player != null)
						player.stop();
					running = false;
					state = STATE_SHUTDOWN;

				} catch (Exception e) {
				}
			}

			// When not playing, a pending genre change is applied, a play request starts the next
			// song, and a channel request switches the channel.
			if (!playing) {
				checkGenres();
				if (hasEvent(EVT_PLAY)) {
					clearEvent(EVT_PLAY);
					startPlayer2();
					// Setting genresPending again makes later checkGenres calls resend a selection
					// that is still held.
					genresPending = true;
				}
				if (hasEvent(EVT_CHAN)) {
					clearEvent(EVT_CHAN);
					try {
						if (pendingChannel != null
								&& service.setActiveChannel2(pendingChannel)) {
							playlist = null;
							stopPlayback();
							startPlayer2();
						}
					} catch (ServiceException ex) {
					}
					// pendingChannel was just cleared, so the second channel switch below never
					// runs. Only the genre check takes effect here.
					pendingChannel = null;
					clearEvent(EVT_CHAN);
					checkGenres();
					genresPending = true;
					try {
						if (pendingChannel != null
								&& service.setActiveChannel2(pendingChannel)) {
							playlist = null;
							startPlayer2();
						}
					} catch (ServiceException ex) {
						postEvent(EVT_PLAY);
					}
					pendingChannel = null;
				}
			} else {
				DebugLog.append2("--> playing...");
				// A song completion while playing applies any pending genre change, updates the
				// canvas and wakes the login thread if it is still running, but this branch starts
				// no new song.
				if (hasEvent(EVT_DONE)) {
					DebugLog.append2("--> EVT_DONE...");
					clearEvent(EVT_DONE);
					// this should be checked everytime to get the next song right
					if (playlist != null && !playlist.achieved) {
						checkGenres();
						genresPending = true;
					}
					if (canvas != null) {
						DebugLog.append2("to notify song started");
						canvas.pausePlayer();
					}
					if (loginThread != null && loginThread.isAlive()) {
						DebugLog.append2(" wakeup main thread");
						loginThread.wake();
					}
					DebugLog.append2("Starting prebuffer");
					prebuffer();
				}
				if (hasEvent(EVT_STOP)) {
					DebugLog.append2("--> EVT_STOP...");
					clearEvent(EVT_STOP);
					stopPlayback();
					if (canvas != null) {
						canvas.resumePlayer();
					}
				}
				// A finish reported by the current player reports the song to the service, then
				// startPlayer2 moves to nextSong or fetches another.
				if (hasEvent(EVT_FINISHED)) {
					DebugLog.append2("--> EVT_FINISHED...");
					clearEvent(EVT_FINISHED);
					stopCurrent();
					if (canvas != null) {
						canvas.resumePlayer();
					}
					startPlayer2();
					genresPending = true;
				}
				if (hasEvent(EVT_SKIP)) {
					DebugLog.append2("--> EVT_SKIP...");
					clearEvent(EVT_SKIP);
					// Skip is allowed only once the player position is past the song's minPlaySeconds.
					// currentSong must not be null here.
					if (currentSong.minPlaySeconds >= 0
							&& player != null
							&& player.getCount() > currentSong.minPlaySeconds) {
						// Reached, for example, with minPlaySeconds 30 and a count of 31; a count
						// of 30 or a negative minPlaySeconds takes the refusal branch.
						DebugLog.append2("--> stopCurrent...");
						skipped = true;
						stopCurrent();
						if (canvas != null) {
							DebugLog.append2("--> notifySongFinished...");
							canvas.resumePlayer();
						}
						if (playlist != null && !playlist.achieved) {
							DebugLog.append2("--> checkGenres...");
							checkGenres();
							genresPending = true;
						}
						DebugLog.append2("--> startPlayer...");
						startPlayer2();
						DebugLog.append2("--> after startPlayer...");
					} else {
						DebugLog.append2("Skip not allowed");
					}
				}

				DebugLog.append2("--> echo (2)...");
				// While playing, a play request only resumes a paused player and never starts a
				// new song.
				if (hasEvent(EVT_PLAY)) {
					clearEvent(EVT_PLAY);
					if (player != null && player.isPaused())
						player.start();
				}
				// A channel change here stops the current song first, then switches and starts the
				// new channel's first track; a service error posts a play event for the next wake.
				if (hasEvent(EVT_CHAN)) {
					DebugLog.append2("--> EVT_CHAN...");
					clearEvent(EVT_CHAN);
					stopPlayback();
					checkGenres();
					genresPending = true;
					try {
						if (pendingChannel != null) {
							if (service.setActiveChannel2(pendingChannel)) {
								playlist = null;
								startPlayer2();
							}
						}
					} catch (ServiceException ex) {
						postEvent(EVT_PLAY);
					}
					pendingChannel = null;
				}
				// warn on APP exit because of expired trial; checked after the events, so a song
				// that the events above started is the one paused
				long now = System.currentTimeMillis();
				// Elapsed time is counted in whole minutes and is checked only when an event wakes
				// this method. With limits 30 and 5, the first check after 31 minutes warns and
				// pauses, and one after 36 minutes shuts down.
				long elapsed = (now - playStartTime) / (60 * 1000);
				if ((elapsed > idleTimeout) && !timeWarned) {
					timeWarned = true;
					canvas.returnToPlayer();
					player.pause();
				}
				if ((elapsed > idleTimeout + idleGrace) && timeWarned) {
					shutdown();
				}
			}
		} catch (ParseFailure ex) {
			// Returns the loop to STATE_LOGIN_DO. Because loginThread is already set, no new login
			// starts there, and the loop waits for the next setState.
			state = STATE_LOGIN_DO;
		} catch (ChannelException ex) {
			playing = false;
			try {
				stopPlayback();
			} catch (ParseFailure e) {
			}
		} catch (Exception e) {
			// Any other error drops the playlist and both songs and posts a play event, so the
			// next wake starts over from a freshly fetched playlist.
			DebugLog.remember("Error while managging state: " + e);
			DebugLog.remember("prebuffering = " + prebuffering);
			DebugLog.remember("state = " + state);
			DebugLog.remember("event = " + events);
			playlist = null;
			currentSong = null;
			nextSong = null;
			playing = false;
			genreSelection = null;
			postEvent(EVT_PLAY);
		}
	}

	public final void requestSkip() {
		postEvent(EVT_SKIP);
	}

	/**
	 * Callbacks from any player other than the current one, such as the prebuffer player, are
	 * ignored.
	 */
	public final void onPlayerFinished(Playable p) {
		if (p == player) {
			synchronized (lock) {
				if (playing)
					postEvent(EVT_FINISHED);
			}
		}
	}

	public final void requestPlay() {
		postEvent(EVT_PLAY);
	}

	public final void requestPause() {
		postEvent(EVT_PAUSE);
	}

	public final void requestMute() {
		postEvent(EVT_MUTE);
	}

	public final void requestUnmute() {
		postEvent(EVT_UNMUTE);
	}

	/**
	 * Flips the flag at once; the matching event reaches the player on the next manageState pass.
	 */
	public final void toggleRepeat() {
		repeat = !repeat;
		if (repeat)
			postEvent(EVT_RPT_ON);
		else
			postEvent(EVT_RPT_OFF);
	}

	/**
	 * Clears playing even when there is no player. It then reports the stopped song's position,
	 * size, index and skip flag to the service; a ParseFailure from that report reaches the
	 * caller.
	 */
	private void stopCurrent() throws ParseFailure {
		try {
			playing = false;
			if (player != null) {
				player.stop();
				if (canvas != null) {
					canvas.resumePlayer();
				}
				if (service != null && currentSong != null) {
					service.setTrackInfo2(currentSong, player.getCount(),
							player.getSize(), player.getIndex(), skipped);

					Vector lastMessages = DebugLog.takeLastMessages();
					if (lastMessages != null && lastMessages.size() > 0) {
						for (int i = 0; i < lastMessages.size(); ++i) {
							lastMessages.elementAt(i);
						}
					}
				}
			}
		} catch (NullPointerException ex) {
			DebugLog.remember("**Exception: " + ex);
		} catch (ArrayIndexOutOfBoundsException ex) {
			DebugLog.remember("**Exception: " + ex);
		} catch (ClassCastException ex) {
			DebugLog.remember("**Exception: " + ex);
		}
	}

	/**
	 * Returns to the channel list's default only when no playlist is loaded or the current one is
	 * marked achieved.
	 */
	public final void reloadChannel() {
		if (channels != null && (playlist == null || playlist.achieved))
			setChannel(channels.defaultChannel);
	}

	/**
	 * Does nothing for null or for the channel already playing. The channel list is loaded first
	 * if no screen has loaded it yet.
	 */
	public final void setChannel(String id) {
		if (id != null && (playlist == null || !playlist.playId.equals(id))) {
			pendingChannel = id;
			if (playlist != null) {
				previousChannel = playlist.playName;
			}
			getChannels().addToFavorites(pendingChannel);
			postEvent(EVT_CHAN);
		}
	}

	/**
	 * Drops the playlist, the prebuffer player and the queued song before stopping, so the next
	 * start fetches a fresh playlist.
	 */
	private void stopPlayback() throws ParseFailure {
		playlist = null;
		if (prebufferPlayer != null)
			prebufferPlayer.stop();
		prebufferPlayer = null;
		nextSong = null;

		stopCurrent();
	}

	/**
	 * Returns the queued nextSong without clearing it. Otherwise it takes the playlist's next
	 * track and, when that gives none, replaces the playlist from the service. previousChannel
	 * then follows whichever playlist is held.
	 */
	private Track fetchNextSong() throws ParseFailure, ChannelException {
		Track track = null;
		if (nextSong != null) {
			track = nextSong;
			return track;
		}
		try {
			if (playlist != null) {
				track = playlist.nextTrack();
			}
			if (track == null) {
				playlist = service.getPlaylist2();
				if (playlist != null) {
					track = playlist.nextTrack();
				}
			}
		} catch (NullPointerException ex) {
			DebugLog.remember("Unable to get playlist: " + ex);
		}
		if (playlist != null) {
			previousChannel = playlist.playName;
		}

		return track;
	}

	private void prebuffer() throws ParseFailure, ChannelException {
		prebuffering = true;
		prebuffering = false;
	}

	/**
	 * Sets playing and clears skipped first. A queued nextSong is used and cleared; otherwise
	 * fetchNextSong supplies the song.
	 */
	private void startPlayer2() throws ParseFailure, ChannelException {
		DebugLog.append2("----------> inside startPlayer()");
		playing = true;
		skipped = false;
		if (nextSong != null) {
			currentSong = nextSong;
			nextSong = null;
		} else {
			currentSong = fetchNextSong();
		}
		DebugLog.append2("----------> now currentSong is " + currentSong.title);
		if (currentSong != null) {
			DebugLog.append2("load song image");
			loadSongImage(currentSong);
			DebugLog.append2("create player for " + currentSong.title);
			DebugLog.append2("====> ABC");
			player.addItem(currentSong);
			DebugLog.append2("====> DFG");
			System.currentTimeMillis();

			playSong(currentSong);
		}
	}

	/**
	 * Adds the song to history before starting the player, and notifies the canvas even when
	 * nothing was started; the result is true in every case.
	 */
	private boolean playSong(Track song) {
		DebugLog.append2("-- inside play()");
		if (player != null && song != null) {
			if (history != null)
				history.addTrack(song);
			DebugLog.append2("-- player.play()");
			player.start();
		}
		if (canvas != null) {
			DebugLog.append2("-- playerCanvas.notifySongStarted()");
			canvas.pausePlayer();
		}

		return true;
	}

	/**
	 * RTSP support selects AudioPlayer2; otherwise AudioPlayer is used.
	 */
	private Playable createPlayer() {
		Playable p;

		if (supportsRtsp)
			p = new AudioPlayer2(this);
		else
			p = new AudioPlayer(this);

		return p;
	}

	public final int getPlaybackPosition() {
		if (player != null)
			return player.getCount();
		else
			return 0;
	}

	public final int getCurrentSongLength() {
		if (currentSong != null)
			return currentSong.length;
		else
			return 0;
	}

	/**
	 * False when there is no player.
	 */
	public final boolean isPlayerPaused() {
		boolean ret = false;
		if (player != null)
		if (player.isPaused())
			ret = true;
		else
			ret = false;
		return ret;
	}

	public final HelpList getAdInfo() {
		if (adInfo == null) {
			try {
				adInfo = service.getHelp2();
			} catch (Exception e) {
				DebugLog.remember("**ex(d) " + e);
			}
		}
		return adInfo;
	}

	/**
	 * Null when the service call fails.
	 */
	public final String getServerMessage() {
		try {
			return service.cancelRenewAccount();
		} catch (Exception ex) {
			return null;
		}
	}

	public final void openUrl(String url) {
		try {
			midlet.platformRequest(url);
		} catch (ConnectionNotFoundException ex) {
			DebugLog.remember("**ex while open url: " + url);
			DebugLog.remember("**ex: " + ex);
		}
	}

	/**
	 * Restarts the idle clock and clears the warning; the posted play event resumes a player that
	 * the warning paused.
	 */
	public final void resetIdleTimer() {
		playStartTime = System.currentTimeMillis();
		timeWarned = false;
		requestPlay();
	}


	/**
	 * Restarts the idle clock without clearing a warning already given, so a warned session shuts
	 * down once timeout plus grace minutes have passed from this call.
	 */
	public final void updateIdleTime() {
		playStartTime = System.currentTimeMillis();
	}

	/**
	 * Builds a square ten pixels smaller than the shorter screen side and fills it one pixel at a
	 * time: each one-pixel clip draws the source shifted so the matching source pixel lands there.
	 * For a 120 by 160 screen the size is 110; with a 220-wide source, column 55 is drawn at dx 55
	 * - 110 = -55 and shows source column 110.
	 */
	private static Image createThumbnail(Image image, int width, int height) {
		int size;
		if (width > height) {
			// base off height, since orientation is landscape
			size = height - 10;
		} else {
			// base off width, since orientation is portrait
			size = width - 10;
		}

		Image thumb = Image.createImage(size, size);
		Graphics g = thumb.getGraphics();

		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				g.setClip(x, y, 1, 1);
				int dx = x - (x * image.getWidth() / size);
				int dy = y - (y * image.getHeight() / size);
				g.drawImage(image, dx, dy, Graphics.LEFT | Graphics.TOP);
			}
		}

		// The copy makes the thumbnail immutable.
		thumb = Image.createImage(thumb);
		return thumb;
	}

	/**
	 * Widths under 130 use the small splash, under 230 the medium one, and all others the large
	 * one. The image is shrunk when it plus a 10-pixel margin exceeds either screen side. The
	 * first call needs a canvas.
	 */
	public final Image getSplashImage() {
		if (splashImage == null) {
			int width = ((Canvas) canvas).getWidth();
			int height = ((Canvas) canvas).getHeight();

			String path;
			if (width < 130) {
				path = "/splash_S.png";
			} else if (width < 230) {
				path = "/splash_M.png";
			} else {
				path = "/splash_L.png";
			}

			try {
				this.splashImage = Image.createImage(path);
			} catch (IOException ex) {
			}

			if (this.splashImage != null) {
				int imgHeight = splashImage.getHeight();
				int imgWidth = splashImage.getWidth();
				if (imgHeight + 10 > height || imgWidth + 10 > width) {
					splashImage = createThumbnail(splashImage, width, height);
				}
			}
		}
		return splashImage;
	}

	/**
	 * Icon size follows the canvas width: over 256 gets 32-pixel icons, over 192 gets 24, and
	 * anything else 16, so a 240-wide screen uses 24. Without a canvas nothing is loaded, and a
	 * later call tries again.
	 */
	public final Image getPlayerIcons() {
		if (playerIcons == null) {
			try {
				if (canvas != null) {
					int max = ((Canvas) canvas).getWidth();
					if (max > 256) {
						playerIcons = Image.createImage("/player_icons_32x32.png");
					} else if (max > 192) {
						playerIcons = Image.createImage("/player_icons_24x24.png");
					} else {
						playerIcons = Image.createImage("/player_icons_16x16.png");
					}
				}
			} catch (Exception ex) {
				DebugLog.remember("**load icons ex: " + ex);
			}
		}
		return playerIcons;
	}

	/**
	 * Needs init to have created the art loader first.
	 */
	private void loadSongImage(Track track) {
		artLoader.requestArt(track);
	}

	/**
	 * Fills the tracks of every cached playlist; an error stops the loop and leaves the remaining
	 * playlists without content.
	 */
	private void loadCustomPlaylists() {
		try {
			Enumeration e = customPlaylists.keys();
			while (e.hasMoreElements()) {
				String id = (String) e.nextElement();
				Hashtable content = service.getPlaylistContent(id);
				Playlist pl = (Playlist) customPlaylists.get(id);
				pl.trackMap = content;
				customPlaylists.put(id, pl);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * These static accessors let LoginThread read and set the controller's private state; each
	 * setter returns the value it stored.
	 */
	public static Hashtable setResults(RadioController x, Hashtable y) {
		x.results = y;
		return y;
	}

	public static ApiSession getService(RadioController x) {
		return x.service;
	}

	public static String setSessionId(RadioController x, String y) {
		x.sessionId = y;
		return y;
	}

	public static String getSessionId(RadioController x) {
		return x.sessionId;
	}

	public static int setIdleTimeout(RadioController x, int y) {
		x.idleTimeout = y;
		return y;
	}

	public static int setIdleGrace(RadioController x, int y) {
		x.idleGrace = y;
		return y;
	}

	public static int getIdleTimeout(RadioController x) {
		return x.idleTimeout;
	}

	public static Playlist setPlaylist(RadioController x, Playlist y) {
		x.playlist = y;
		return y;
	}

	public static String setPreviousChannel(RadioController x, String y) {
		x.previousChannel = y;
		return y;
	}

	public static Playlist getPlaylist(RadioController x) {
		return x.playlist;
	}

	public static Track setCurrentSong(RadioController x, Track y) {
		x.currentSong = y;
		return y;
	}

	public static Track getCurrentSong(RadioController x) {
		return x.currentSong;
	}

	public static Track setNextSong(RadioController x, Track y) {
		x.nextSong = y;
		return y;
	}

	public static Track getNextSong(RadioController x) {
		return x.nextSong;
	}

	public static void startFirstSong(RadioController x) {
		x.playCurrentSong();
	}

	public static RadioCanvas getPlayerCanvas(RadioController x) {
		return x.canvas;
	}

	public static Thumbnail setCoverArt(RadioController x, Thumbnail y) {
		x.coverArt = y;
		return y;
	}

	public static Thumbnail getCoverArt(RadioController x) {
		return x.coverArt;
	}
}
