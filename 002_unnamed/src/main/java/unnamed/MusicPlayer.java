/*
 * Base class for a media player that owns a Player and controls it through the player's
 * VolumeControl; subclasses supply start. volumeUp and volumeDown step the level by 10 within 0 to
 * 100 and pass the new level to the controller's setVolume. Every control method does nothing and
 * returns true while no player is set, and logs and returns false when the control call throws.
 */
package unnamed;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public abstract class MusicPlayer implements Playable {

	public int state = 0;
	public Track listener = null;
	public RadioController midlet = null;
	public Player player = null;
	public boolean loaded = false;

	public MusicPlayer(RadioController midlet) {
		new Trace();
		this.midlet = midlet;
	}

	public final boolean isPaused() {				
		return loaded; 
	}

	public final boolean volumeUp() {
		if(player != null){
			try{	
				VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
				// Steps by 10 and caps at 100; a level of 95 becomes 100.
				int vol = vc.getLevel() + 10;
				if(vol > 100){
					vol = 100;
				}
				vc.setLevel(vol);
				midlet.setVolume(vol);
			}
			catch (Exception e) {
				logError("**Ex vol up: " + e);
				return false;
			}
		}  
		return true;
	}

	public final boolean volumeDown() {				
		if(player != null){
			try{	
				VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
				// Floors at 0; a level of 5 becomes 0.
				int vol = vc.getLevel() - 10;
				if(vol < 0){
					vol = 0;
				}
				vc.setLevel(vol);
				midlet.setVolume(vol);
			}
			catch (Exception e) {
				logError("**Ex vol down: " + e);
				return false;
			}
		}
		return true;
	}

	public final boolean setVolume(int vol) {				
		if(player != null){
			try{	
				VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
				// The value goes straight to the control, with no clamping and no report to the
				// controller.
				vc.setLevel(vol);
			}
			catch (Exception e) {	
				logError("**Ex set volume: " + e);
				return false;
			}
		}
		return true;
	}

	/**
	 * Mutes; the matching unmute unmutes. Both return false only when the control call throws.
	 */
	public final boolean mute() { 
		if(player != null){
			try{
				VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");	
				vc.setMute(true);					
			}
			catch (Exception e) {
				logError("**Ex mute: " + e);
				return false;
			}	
		}
		return true;
	}

	public final boolean unmute() { 
		if(player != null){
			try{
				VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
				vc.setMute(false);
			}
			catch (Exception e) {
				logError("**Ex unmute: " + e);
				return false;
			}
		}
		return true;
	}

	public abstract boolean start(); 

	/**
	 * Default list sizes; subclasses may override getCount and getSize, while getIndex is final
	 * and gives 0.
	 */
	public int getCount() { 
		return 0;
	}

	public int getSize() { 
		return 0;
	}

	public final int getIndex() { 
		return 0;
	}

	/**
	 * Every failure message in this class goes through here to the debug log.
	 */
	public static void logError(String msg){
		DebugLog.append2(msg);
	}

}
