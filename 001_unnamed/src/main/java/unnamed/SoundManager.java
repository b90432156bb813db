package unnamed;

import ini.gui.ItMobile;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements Runnable, PlayerListener
{
	public static volatile SoundManager	instance		= new SoundManager();

	// A Player that is currently playing a sound (or null if no
	// sound is being played back).
	private Player						player			= null;

	private boolean						stopped			= false;

	private Vector						queue			= new Vector();

	private Thread						thread;

	// Notification bits: 1 = vibration, 2 = sound.
	private int							defaultMask		= 3;

	private int							messageMask		= 3;

	// A Hashtable for mapping a handle to the player being used
	// for the associated sound.
	private Hashtable					playersByHandle	= new Hashtable(5);

	private SoundManager()
	{
	}

	/**
	 * Set a bitwise mask to customize the notification type used for messages.
	 * By default, both sound and vibration are enabled when a message arrives.
	 * 
	 * @param messageMask
	 *            A bitwise mask indicating the mask to apply to the default
	 *            notification mask for messages (1 = vibration, 2 = sound).
	 */
	public final void setMessageMask(int messageMask)
	{
		this.messageMask = messageMask;
	}

	/**
	 * Set a bitwise mask to customize the default notification type. By
	 * default, both sound and vibration are enabled for all notifications.
	 * 
	 * @param mask
	 *            A bitwise mask indicating the mask to apply to the default
	 *            notification mask (1 = vibration, 2 = sound).
	 */
	public final void setDefaultMask(int mask)
	{
		defaultMask = mask;
	}

	public final void start()
	{
		stopped = false;

		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Play a vibration notification.
	 */
	private static void vibrate()
	{
		ItMobile.getInstance().getDisplay().vibrate(500);
	}

	private final void playSound(String source)
	{
		InputStream inStream = null;
		try
		{

			inStream = getClass().getResourceAsStream(source);
			try
			{
				// The resource is always decoded as WAV. The player field is overwritten, so only
				// the most recent player stays referenced.
				player = Manager.createPlayer(inStream, "audio/x-wav");
			}
			catch (IOException e)
			{
				e.printStackTrace();
				if (player != null) player.close();
				return;
			}
			catch (MediaException e)
			{
				e.printStackTrace();
				if (player != null) player.close();
				return;
			}

			player.addPlayerListener(this);

			if (player.getState() == Player.UNREALIZED)
			{
				player.realize();
			}
			final VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
			if (vc != null)
			{
				vc.setLevel(100);
			}

			if (player.getState() == Player.REALIZED)
			{
				player.prefetch();
			}

		}
		catch (MediaException e)
		{
			e.printStackTrace();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}

		// This runs even if setup failed above. The input stream is closed only when the player
		// reaches PREFETCHED.
		if (player != null && player.getState() == Player.PREFETCHED)
		{
			try
			{
				player.start();
			}
			catch (MediaException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (inStream != null)
				{
					try
					{
						inStream.close();
					}
					catch (Throwable ex)
					{
						// Dont care
					}
				}
			}
		}

	}

	/**
	 * The worker loop waits while the queue is empty, then handles one tag per pass. It never
	 * returns.
	 */
	public final void run()
	{
		while (true)
		{

			Tag tag;

			synchronized (queue)
			{
				if (queue.size() == 0)
				{
					try
					{
						queue.wait();
					}
					catch (InterruptedException e)
					{
					}
				}
			}

			// If the device is running low in memory, force GC.
			if (Runtime.getRuntime().freeMemory() < 256 * 1024)
			{
				System.gc();
			}

			if (queue.size() > 0)
			{

				tag = (Tag) queue.firstElement();
				if (tag.flagged)
				{
					// Message tags are masked with messageMask and all others with defaultMask.
					// Bit 1 vibrates and bit 2 plays the sound, so a mask of 0 silences the tag
					// completely.
					tag.kind &= messageMask;
				}
				else
				{
					tag.kind &= defaultMask;
				}
				switch(tag.kind)
				{
					case 1:
						vibrate();
						break;
					case 2:
						playSound(tag.text);
						break;
					case 3:
						vibrate();
						playSound(tag.text);
						break;
					default:
						break;
				}

				// The tag is removed only after it has been played, so producers can append to the
				// queue meanwhile. Index 0 is still the same tag because only this thread removes
				// elements.
				queue.removeElementAt(0);
			}

		}
	}

	/**
	 * Queues a sound notification to indicate a new e-mail has been received.
	 */
	public final void playNewEmail()
	{
		synchronized (queue)
		{
			// A new-email tag is marked so that messageMask applies instead of defaultMask.
			queue.addElement(new Tag(this, 3, "/newemail.wav", true));
			queue.notifyAll();
		}
	}

	/**
	 * Queues a sound notification to indicate a IM message has been received.
	 */
	public final void playMessage()
	{
		synchronized (queue)
		{
			PlatformInfo.getInstance().getModel();
			queue.addElement(new Tag(this, 3, "/message.wav"));
			queue.notifyAll();
		}
	}

	public final void playerUpdate(Player player, String event, Object eventData)
	{
		// When the clip ends, the player unregisters and closes itself so its resources are
		// released.
		if (event.equals(PlayerListener.END_OF_MEDIA))
		{
			try
			{
				player.removePlayerListener(this);
				if (player.getState() != Player.CLOSED)
				{
					player.close();
				}
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
		}
		else if (event.equals(PlayerListener.ERROR))
		{
			// Get the associated handle from the Hashtable so
			// that we can remove it.
			Object handle = null;
			// If no entry matches, handle is left as the last key enumerated and that entry is
			// removed.
			for (Enumeration e = playersByHandle.keys(); e.hasMoreElements();)
			{
				handle = e.nextElement();
				if (playersByHandle.get(handle) == player)
				{
					break;
				}
			}
			if (handle != null)
			{
				// Remove the player registration
				playersByHandle.remove(handle);
			}
		}

	}

}
