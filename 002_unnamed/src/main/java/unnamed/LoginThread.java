/*
 * Performs one login against the controller's service on its own thread and, on success, fills the
 * controller's session, idle limits, playlist and first two tracks before switching it to
 * STATE_STARTED and starting playback. A login exception ends the thread with STATE_CONN_ERROR,
 * and a refused login ends it with STATE_LOGIN_ERROR. Each setState call wakes the controller
 * thread that waits on its lock in the login state.
 */
package unnamed;

/**
 * Logs in on a background thread, loads the first playlist and starts playback.
 */
public final class LoginThread extends Thread {

    private String uid = null;
    private String password = null;
    private final RadioController controller;
    
    
    public LoginThread( RadioController controller, String uid, String password) {
    	this.controller = controller;
        this.uid = uid;
        this.password = password;
    }
    
    /**
     * Leaves password null, so run takes the login path that sends the uid alone.
     */
    public LoginThread( RadioController controller, String uid ) {
    	this.controller = controller;
    	this.uid = uid;
    }
    
    public synchronized final void wake() {
        notify();
    }
    
    public final void run() {
        boolean success;
        try {
            // A null or empty password selects login2 with the uid alone; only this path stores
            // the login itself, and only when the login succeeds.
            if( password == null || password.equals( "" ) ) {
                DebugLog.append2( "preload login: " + uid );
                if( (success = RadioController.getService( controller ).login2( uid )) ) {
                    LoginInfoStore.saveLogin( true, uid );
                }
            } else {
                DebugLog.append2( "login: " + uid );
                success = RadioController.getService( controller ).loginWithPassword( uid, password );
            }
        } catch( Exception e ) {
            // Any exception from either login call counts as a connection error rather than a
            // refused login, and the thread stops before the success check.
            DebugLog.remember( "**conn error: " + e );
            DebugLog.append2( "STATE_CONN_ERROR" );
            controller.setState( RadioController.STATE_CONN_ERROR );
            return;
        }

        DebugLog.append2("loginsuccess "+ String.valueOf(success) );
        if( success ) {
            RadioController.setSessionId( controller, RadioController.getService( controller ).getSessionId() );
            DebugLog.append2( "sessionID received" );
    
            boolean update = RadioController.getService( controller ).isSubscribed();
            DebugLog.append2( "update: " + String.valueOf( update ) );

            try {
                // Both limits come from server strings. If either parse fails, both fall back, so
                // an idle time of 45 with an unreadable off time ends as 30 and 5.
                RadioController.setIdleTimeout( controller, Integer.parseInt( RadioController.getService( controller ).getIdleTime() ) );
                RadioController.setIdleGrace( controller, Integer.parseInt( RadioController.getService( controller ).getOffTime() ) );
            } catch( NumberFormatException ex ) {
                RadioController.setIdleTimeout( controller, 30 );
                RadioController.setIdleGrace( controller, 5 );
            }
            DebugLog.append2( "idle_time: " + RadioController.getIdleTimeout( controller ) );
            
            // The first two tracks of the fetched playlist become the current and next songs. An
            // error here is only logged, so the player still starts, possibly with no current
            // song.
            try {
                // initial playlist
                RadioController.setPlaylist( controller, RadioController.getService( controller ).getPlaylist2() );
                RadioController.setPreviousChannel( controller, RadioController.getPlaylist( controller ).playName );
                DebugLog.append2("chann_name: "+RadioController.getPlaylist( controller ).playName);
                RadioController.setCurrentSong( controller, RadioController.getPlaylist( controller ).nextTrack() );
                DebugLog.append2("curr_song: "+RadioController.getCurrentSong( controller ).title);
                RadioController.setNextSong( controller, RadioController.getPlaylist( controller ).nextTrack() );
                DebugLog.append2("next_song: "+RadioController.getNextSong( controller ).title);
            } catch( Exception e ) {
                DebugLog.remember( "**ex(a) " + e );
            }

            DebugLog.append2( "VIEW_PLAYER" );
            controller.updateCanvasStatus( 0 );

            DebugLog.append2( "STATE_STARTED" );
            // STATE_STARTED is set before startPlayback and startFirstSong, so the controller loop
            // moves on to manageState while this thread starts the first song.
            controller.setState(RadioController.STATE_STARTED);

            DebugLog.append2( "init_player" );
            controller.startPlayback();
            
            DebugLog.append2( "start first song" );
            RadioController.startFirstSong(controller);

        } else {
            DebugLog.remember( "**could not login" );
            DebugLog.append2( "STATE_LOGIN_ERROR"  );
            controller.setState(RadioController.STATE_LOGIN_ERROR );
        }
    }
}
