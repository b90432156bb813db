/*
 * Talks to an XML-over-HTTP radio service for a MIDP client. Each public call builds a query URL,
 * sends it through sendRequest and turns the reply into lists, playlists, flags or user-facing
 * texts. All traffic runs on one NetRunner worker thread: the calling thread submits a URL while
 * holding responseLock and waits. The worker hands the result back through onResponse for text or
 * onImageLoaded for images; each stores it in a pending field and notifies. sendRequest parses the
 * status element's code attribute into responseCode, which callers inspect after an IOException.
 * After a login reply carries an sid, buildBaseUrl inserts that session id into every later URL.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public final class ApiSession {

    /**
     * Shared by every instance. The constructor replaces this initial value with the controller's
     * server URL. Both login methods and buildBaseUrl start their URLs from it.
     */
    private static String baseUrl = new String("http://api.radio-service.example/");
    /**
     * Media code taken from the controller and sent as the encid parameter by getPlaylist2. It is
     * static, so the most recently constructed session sets it for all sessions.
     */
    private static String clientId;
    /**
     * Null until a login reply carries an sid attribute. Once set, buildBaseUrl adds it to every
     * later URL.
     */
    private String sessionId = null;
    private String idleTime = null;
    private String offTime = null;
    private String userId = null;
    /**
     * Message handed to ChannelException when a playlist request ends with status 510.
     */
    private String playlistError = "";
    /**
     * Status code parsed by the latest sendRequest. Callers read it inside their IOException
     * handlers to pick a more specific exception, so it must be read before another request
     * overwrites it.
     */
    private int responseCode=0;
    private String loginPath = new String("index.aspx?a=login");
    private String loginPromoPath = new String("index.aspx?a=loginPromo");
    private String setGenreListPath = new String("index.aspx?a=setGenreList&gid=");
    private String getGenreListPath = new String("index.aspx?a=getGenreList");
    private String getChannelListPath = new String("index.aspx?a=getChannelList");
    private String getHelpListPath = new String("index.aspx?a=getHelpList");
    private String cancelRenewPath = new String("index.aspx?a=cancelRenewAccount");
    private String setActivePlaylistPath = new String("index.aspx?a=setActivePlaylist");
    private static String playIdParam = new String("&nplayid=");
    private String getCustomPlaylistsPath = new String("index.aspx?a=getCustomPlaylists");
    private String getPlaylistContentPath = new String("index.aspx?a=getPlaylistContent");
    private String createPlaylistPath = new String("index.aspx?a=createPlaylist");
    private String deletePlaylistPath = new String("index.aspx?a=deletePlaylist");
    private String addElementPath = new String("index.aspx?a=addElementToPlaylist");
    private String removeElementPath = new String("index.aspx?a=removeElementFromPlaylist");
    private String musicSearchPath = new String("index.aspx?a=musicSearch");
    private String forwardSongPath = new String("index.aspx?a=forwardSong");
    private String getMessageContentPath = new String("index.aspx?a=getMessageContent");
    private static String getPlayListPath = new String("index.aspx?a=getPlayList");
    private static String sourceParam = new String("&source=");
    private static String encIdParam = new String("&encid=");
    private static String maxParam = new String("&max=");
    /**
     * Value sent as the max parameter by getPlaylist2.
     */
    private static int defaultMaxTracks= 6;
	private static String setTrackInfoPath = new String("index.aspx?a=setTrackInformation");
    /**
     * The single worker thread that performs every HTTP exchange for this session.
     */
    private NetRunner netRunner = null;
    /**
     * Monitor for the hand-off. A caller waits on it after submitting a URL, and onResponse or
     * onImageLoaded notify it once the worker has a result.
     */
    private final Object responseLock = new Object();
    /**
     * Hand-off slots written on the worker thread and read by the waiting caller. sendRequest
     * clears pendingResponse after reading it. pendingImage keeps its value until the next image
     * result replaces it.
     */
    private Image pendingImage = null;
    private String pendingResponse = null;
    private RadioController controller;
    /**
     * When true, most methods log their URLs and steps, and log writes to DebugLog instead of
     * System.out.
     */
    private boolean debugEnabled = false;

    /**
     * Copies the debug flag, server URL and media code from the controller, overwriting the static
     * base URL and client id. It then starts the worker so requests can be submitted at once.
     */
    public ApiSession(RadioController midlet) {
        new String("index.aspx?a=ping");
        controller = midlet;
        debugEnabled = midlet.isDebugEnabled();
        baseUrl = midlet.getServerUrl();
        clientId = midlet.getMediaCode();
        // Start the NetRunner thread.
        netRunner = new NetRunner();
        netRunner.start();
    }

    public final String getIdleTime(){
        return this.idleTime;
    }

    public final String getOffTime(){
        return this.offTime;
    }

    public final String getSessionId(){
        return this.sessionId;
    }

    private String buildBaseUrl() {
        if( this.sessionId == null )
            return baseUrl;
        else
            return baseUrl + "(" + sessionId + ")/";
    }

    /**
     * Logs in by user name only, through the loginPromo action, adding carrier, version, device
     * model, make and device info as parameters. Returns true only when the reply has a login
     * element with an sid attribute; in that case uid, idletime and offtime are also stored. A
     * ParseFailure from the request is logged and gives false, while an IOException propagates to
     * the caller.
     */
    public final boolean login2(String username) throws IOException {
        if (debugEnabled) log("login()");
        boolean ret = false;
        StringBuffer sb = new StringBuffer();
        sb.append(baseUrl);
        sb.append(loginPromoPath);
        sb.append("&uname=");
        sb.append(username);
        sb.append("&carid=");
        sb.append(this.controller.getCarrierId());
        sb.append("&cid=USA");
        sb.append("&mobver=");
        sb.append(this.controller.getVersion());
        sb.append("&mod=");
        sb.append(this.controller.getDeviceModel());
        sb.append("&man=");
        sb.append(this.controller.getDeviceMake());
        sb.append("&phoneconfig=");
        sb.append(TextUtils.getDeviceInfo());
        // The complete URL, base included, is encoded in one pass after every value is appended,
        // rather than each value on its own.
        String loginUrl = TextUtils.urlEncode(sb.toString());
        if (debugEnabled) log(loginUrl);
		String res = null;
		try {
	       	res = sendRequest(loginUrl);
		} catch (ParseFailure ex) {
			if (debugEnabled)
                log("**Session Exception in Login: " + ex.toString());
		}
        if (res != null) {
            String clm = TextUtils.findFirstElement("login", res);
            if (clm != null) {
                // uid is stored even when sid is missing; setTrackInfo2 later adds it to track
                // reports when it is non-empty.
                ApiSession.this.sessionId = TextUtils.getAttribute("sid", clm);
                ApiSession.this.userId = TextUtils.getAttribute("uid", clm);
                // Only a present sid counts as a successful login. Without one, the session stays
                // without an id and buildBaseUrl keeps producing plain base URLs.
                if( sessionId != null ){
                    this.idleTime = TextUtils.getAttribute("idletime", clm);
                    this.offTime = TextUtils.getAttribute("offtime", clm);
                    if (debugEnabled) log(loginUrl);
                    if (debugEnabled) log("Login successful");
                    ret = true;
                } else {
                    ApiSession.this.sessionId = null;
                }
                // Any exception while reading the UpdateAppURL element is swallowed, so this step
                // cannot change the login result.
                try{
                    clm = TextUtils.findFirstElement("UpdateAppURL", res);
                    if( clm != null ){
                        if( controller.isDebugEnabled()){
                            String debug = "UpdateElement: " + clm;
                        }
                        String updateUrl,required;
                        updateUrl = TextUtils.getAttribute("url", clm);
                        required = TextUtils.getAttribute("required", clm);
                        if( updateUrl != null && required != null ){
                            if( required.equals("1")){
                                //Mandatory
                            }
                            else{
                                //Optional
                            }
                        }
                    }
                }catch(Exception e){
                }

            }
        }
        return ret;
    }

    /**
     * Same flow and reply handling as login2, but uses the login action and adds the password. The
     * parameter order differs: cid comes before carid.
     */
    public final boolean loginWithPassword(String username, String password) throws IOException {
        if (debugEnabled) log("login()");
        boolean ret = false;
        StringBuffer sb = new StringBuffer();
        sb.append(baseUrl);
        sb.append(loginPath);
        sb.append("&uname=");
        sb.append(username);
        sb.append("&pass=");
        sb.append(password);
        sb.append("&cid=USA");
        sb.append("&carid=");
        sb.append(this.controller.getCarrierId());
        sb.append("&mobver=");
        sb.append(this.controller.getVersion());
        sb.append("&mod=");
        sb.append(this.controller.getDeviceModel());
        sb.append("&man=");
        sb.append(this.controller.getDeviceMake());
        sb.append("&phoneconfig=");
        sb.append(TextUtils.getDeviceInfo());
        String loginUrl = TextUtils.urlEncode(sb.toString());
        // The full URL carries the password, so only the endpoint is logged
        if (debugEnabled) log(baseUrl + loginPath);
		// A ParseFailure from status 521 or 522 is logged and leads to false; an IOException
		// leaves the method.
		String res = null;
		try {
	       	res = sendRequest(loginUrl);
		} catch (ParseFailure ex) {
			if (debugEnabled)
                log("**Session Exception in Login: " + ex.toString());
		}
        if (res != null) {
            String clm = TextUtils.findFirstElement("login", res);
            if (clm != null) {
                // The uid attribute is stored even when no sid comes back. A missing sid resets
                // sessionId to null so later URLs carry no session segment.
                ApiSession.this.sessionId = TextUtils.getAttribute("sid", clm);
                ApiSession.this.userId = TextUtils.getAttribute("uid", clm);
                if( sessionId != null ){
                    this.idleTime = TextUtils.getAttribute("idletime", clm);
                    this.offTime = TextUtils.getAttribute("offtime", clm);
                    if (debugEnabled) log("Login successful idletime = " + idleTime + " , offtime = " + offTime);
                    ret = true;
                } else {
                    ApiSession.this.sessionId = null;
                }
                try{
                    clm = TextUtils.findFirstElement("UpdateAppURL", res);
                    if( clm != null ){
                        if( controller.isDebugEnabled()){
                            String debug = "UpdateElement: " + clm;
                        }
                        String updateUrl,required;
                        updateUrl = TextUtils.getAttribute("url", clm);
                        required = TextUtils.getAttribute("required", clm);
                        if( updateUrl != null && required != null ){
                            if( required.equals("1")){
                                //Mandatory
                            }
                            else{
                                //Optional
                            }
                        }
                    }
                }catch(Exception e){
                }

            }
        }
        return ret;
    }

    /**
     * Returns a GenreList built from the reply, or null in three cases: the request fails with an
     * IOException, the reply is null, or GenreList construction throws. A ParseFailure from status
     * 521 or 522 still reaches the caller.
     */
    public final GenreList getGenres() throws ParseFailure {
        if (debugEnabled) log("getGenreList()");
        GenreList result = null;
        String url = buildBaseUrl() + getGenreListPath;
        if (debugEnabled) log(url);
        try {
            String res = sendRequest(url);
            if (res != null) {
                try {
                    result = new GenreList(res);
                }
                catch( Exception e ){
                    if (debugEnabled) log("Error parsing genre list: " + e.toString());
                }
            } else {
                if (debugEnabled) log("Didn't get genre xml");
            }
        } catch (IOException ex) {
        }
        return result;
    }

    /**
     * Same pattern as getGenres for the channel list. It returns null on IOException, a null reply
     * or a parse error; ParseFailure propagates.
     */
    public final ChannelList getChannels2() throws ParseFailure {
        if (debugEnabled) log("getChannels()");
        ChannelList result = null;
        String url = buildBaseUrl() + getChannelListPath;
        if (debugEnabled) log(url);
        try {
            String res = sendRequest(url);
            if (res != null) {
                try {
                    result = new ChannelList(res);
                }
                catch( Exception e ){
                    if (debugEnabled) log("**getChannel: " + e.toString());
                }
            }
        } catch (IOException ex) {
        }
        return result;
    }

    public final Playlist getPlaylist2() throws ParseFailure, ChannelException {
        return getPlaylist(clientId, defaultMaxTracks);
    }

    /**
     * Returns a Playlist parsed from the reply, or null when the reply is missing or Playlist
     * construction throws. An IOException whose parsed status was 510 becomes a ChannelException;
     * any other IOException yields null.
     */
    private Playlist getPlaylist(String id, int count) throws ParseFailure, ChannelException {
        if (debugEnabled) log("MHttpSession::getPlaylist()");
        Playlist ret = null;
        String url = buildBaseUrl() + getPlayListPath + sourceParam + "mmix" +
		encIdParam + id + maxParam + count;
        if (debugEnabled) log(url);

        try {
            String res = sendRequest(url);
            if ( res != null) {
                try {
                    ret = new Playlist(res);
                    if (debugEnabled) log("Got playlist");
                } catch( Exception e ){
                    if (debugEnabled) log("**MHTTPSession.getPlaylist() Ex: " + e.toString());
                }
            } else {
                if (debugEnabled) log("**couldn't get playlist");
            }
        } catch (IOException ex) {
            // responseCode still holds the code that sendRequest parsed just before throwing,
            // which is what lets this check distinguish 510.
            if (responseCode == 510){
                throw new ChannelException(playlistError);
            }
        }
        return ret;
    }

    /**
     * Makes the playlist with the given id active on the server. Returns true when sendRequest
     * returns a reply. Status 530 becomes a ServiceException; other IOExceptions give false.
     */
    public final boolean setActiveChannel2(final String id) throws ParseFailure, ServiceException {
        if (debugEnabled) log("setActiveChannel()");
        boolean ret = false;
        String url = buildBaseUrl() + setActivePlaylistPath + playIdParam + id;
        if (debugEnabled) log(url);
        try {
            String res = sendRequest(url);
            if (res != null) {
                ret = true;
            }
        } catch (IOException ex) {
            if (debugEnabled) log("**setChannel: " + ex.toString());
            if( responseCode==530 ){
                throw new ServiceException();
            }
        }
        return ret;
    }

    /**
     * Sends the genre ids joined by commas after the gid parameter. For example, ["3","7"]
     * produces "...&gid=3,7". A null or empty vector sends nothing and returns false. Non-String
     * elements raise ClassCastException, which the general catch logs.
     */
    public final boolean setGenres2(Vector genreList) throws ParseFailure {
        boolean res = false;
        if (debugEnabled) log("setGenres()");
        try {
            StringBuffer glist = new StringBuffer();
            String url = buildBaseUrl() + this.setGenreListPath;
            if (debugEnabled) log(url);

            if (genreList != null && genreList.size() > 0) {
                for (int i=0; i < genreList.size(); i++) {
                    String genre = (String)genreList.elementAt(i);
                    glist.append(genre + ",");
                }
                // Drops the trailing comma. The size check above guarantees at least one genre was
                // appended, so the buffer is never empty here.
                glist.deleteCharAt(glist.length()-1);
                String res2 = sendRequest(url + glist.toString());
                if (res2 != null) {
                    res = true;
                }
            }
        } catch( ParseFailure ex ){
        	throw ex;
        } catch (Exception ex) {
            if (debugEnabled) log("**updateGenreList: " + ex.toString());
        }
        if (debugEnabled && !res) {
            log("**Genres not updated");
        }
        return res;
    }

	/**
	 * Reports play statistics for a track: id, played length, pause, buffered amount, the track's
	 * rating and a 1 or 0 skipped flag. A null track sends nothing. The reply is ignored;
	 * IOExceptions are dropped and only ParseFailure escapes.
	 */
	public final void setTrackInfo2(final Track tinfo, int len, int pause, int buffered, boolean skipped) throws ParseFailure {
        if (debugEnabled) log("setTrackInfo()");
		if (tinfo != null){
			StringBuffer ainc = new StringBuffer(buildBaseUrl());
            ainc.append(ApiSession.setTrackInfoPath);
			ainc.append("&tid=" + tinfo.id );
			ainc.append("&tlength=" + len );
			ainc.append("&tpause=" + pause );
			ainc.append("&tbuffer=" + buffered );
			ainc.append("&rating=" + tinfo.rating );
			if (skipped)
				ainc.append("&tskipped=1");
			else
				ainc.append("&tskipped=0");
			// uid is appended only after a login reply supplied a non-empty value.
			if( userId != null && userId.length()>0 ){
				ainc.append("&uid=" + userId );
			}
			if (debugEnabled) log(ainc.toString());
			try {
				sendRequest(ainc.toString());
			} catch (IOException ex) {
			}
		}
	}

    /**
     * Blocking request path for text. It hands the URL to the worker, waits for onResponse and
     * then classifies the reply by its status code. Being synchronized on the session, it lets
     * only one text request or image fetch from this session wait at a time. Replies with a 2xx
     * code or 580 are returned. Codes 521 and 522 throw ParseFailure. Every other case throws
     * IOException carrying the reply text, including a missing or unparsable code.
     */
    private synchronized String sendRequest(final String url) throws ParseFailure, IOException {
        // Now wait for a notification that the result is ready.
        synchronized(responseLock) {
            netRunner.submit(url, false); // inside the lock, so a fast answer cannot notify before the wait
            try {
                // Blocks until the worker calls onResponse; the wait releases responseLock, which
                // lets the worker's notify get in.
                responseLock.wait();
            }
            catch(Exception e) {
                DebugLog.remember("** ex: " + e);
            }
        }
        // We now have a response from the server.
        String ret = pendingResponse;
        // Cleared so that a later request can never read this reply a second time.
        pendingResponse = null;

        // Reset before parsing so a reply without a usable status leaves 0 rather than the
        // previous request's code.
        responseCode = 0;
        String status = null;
        // The code comes from the first status element's code attribute. For example, a reply
        // containing code="201" gives 201 and is returned unchanged. An absent element or a
        // non-numeric code leaves 0.
        if( ret != null ){
            status = TextUtils.findFirstElement("status", ret);
            if(status != null){
		        String code = TextUtils.getAttribute("code", status);
                try{
                    responseCode = Integer.parseInt(code.trim());
                }catch(Exception e1){}
            }
        }
        // Replies without a status code become an IOException carrying the text. These include
        // exception messages that the worker delivers after a failed connection.
        if (responseCode == 0) {
            throw new IOException(ret);
        }
        // Any 2xx status is a valid response
        if (responseCode < 200 || responseCode >= 300) {
            // Worked cases: 521 throws ParseFailure, 520 or 404 throws IOException, and 580 breaks
            // out so the reply is returned as if it were a success.
            switch(responseCode){
                case 0:
                    throw new IOException(ret);
                case 520:
                    throw new IOException(ret);
                case 521:
                    throw new ParseFailure(ret);
                case 522:
                    throw new ParseFailure(ret);
                case 580:
                    break;
                default:
                    throw new IOException(ret);
            }
        }

        return ret;
    }

    /**
     * Unlike the other fetchers, it catches every exception, ParseFailure included, and returns
     * null instead.
     */
    public final HelpList getHelp2() {
        if (debugEnabled) log("getHelp()");
        HelpList result = null;
        String url = buildBaseUrl() + getHelpListPath;
        if (debugEnabled) log(url);
        try {
            String msg = sendRequest(url);
            if (msg != null) {
                result = new HelpList(msg);
            }
        }
        catch (Exception ex) {
            if (debugEnabled) log("***getHelp: " + ex.toString());
        }
        return result;
    }

    /**
     * Routes one line of output: to DebugLog in debug mode, otherwise to System.out. Unguarded
     * calls, such as the catch blocks of the playlist methods and logTo from the worker, therefore
     * still print to the console when debug is off.
     */
    private void log(String item) {
        if (debugEnabled) {
            DebugLog.append2(item);
        } else {
            System.out.println(item);
        }
    }

    /**
     * Always reports false; no request is made.
     */
    public final boolean isSubscribed() {
        return false;
    }

    /**
     * Maps each playlist's playid attribute to a new Playlist built from its lname label and id. A
     * repeated playid replaces the earlier entry. An exception while walking the elements is
     * logged, and the entries added so far are returned. A failed request or missing reply gives
     * an empty table.
     */
    public final Hashtable getCustomPlaylists2() throws ParseFailure {
        if (debugEnabled) log("MHttpSession::getCustomPlaylists()");
        Hashtable ret = new Hashtable();
        String url = this.buildBaseUrl() + getCustomPlaylistsPath;
        if (debugEnabled) log(url);
        try {
            String res = sendRequest(url);
            if ( res != null) {
                try {
                    TextUtils.findFirstElement( "playlists", res);
                    String curlbl=null;
                    String curpid=null;
                    String clm = null;
                    Enumeration elements = TextUtils.findElements( "playlist", res);
                    while( elements.hasMoreElements() ){
                        clm = (String)elements.nextElement();
                        curpid = TextUtils.getAttribute( "playid", clm);
                        curlbl = TextUtils.getAttribute( "lname", clm);
                        if (debugEnabled) log(" - pid = "+curpid);
                        if (debugEnabled) log(" - label = "+curlbl);
                        // Hashtable.put rejects null keys and values; a playlist element without a
                        // playid throws here and ends the loop through the catch below.
                        ret.put( curpid, new Playlist(curlbl, curpid, true) );
                    }
                    if (debugEnabled) log("Got playlist");
                } catch( Exception e ){
                    if (debugEnabled) log("**getCustomPlaylists ex: " + e.toString());
                }
            } else {
                if (debugEnabled) log("**couldn't get playlist");
            }
        } catch (IOException ex) {
        }
        return ret;
    }

    /**
     * Creates a playlist with the URL-encoded name and returns the playid attribute of the first
     * playlist element in the reply. Returns null when the reply has no such element or the
     * request throws IOException.
     */
    public final String createPlaylist2( String name ) throws ParseFailure {
        String ret = null;
        if( debugEnabled )log("MHttpSession::createPlaylist()");
        StringBuffer cplBuffer = new StringBuffer(buildBaseUrl());
        cplBuffer.append(this.createPlaylistPath);
        cplBuffer.append("&lname=" + TextUtils.urlEncode( name ));
        if( debugEnabled )log(cplBuffer.toString());
        try{
            String res = sendRequest(cplBuffer.toString());
            String playlist = TextUtils.findFirstElement("playlist", res);
            if(playlist != null ){
                ret = TextUtils.getAttribute("playid", playlist);
            }
        }catch(IOException e ){
            log("**Ex create playlist: " + e);
        }
        return ret;
    }

    /**
     * Returns true whenever sendRequest completes without IOException, meaning a 2xx or 580
     * status; the reply body is not examined. ParseFailure reaches the caller.
     */
    public final boolean deletePlaylist2( String playId ) throws ParseFailure {
        boolean ret = false;
        if( debugEnabled )log("MHttpSession::deletePlaylist()");
        StringBuffer dplBuffer = new StringBuffer(buildBaseUrl());
        dplBuffer.append(this.deletePlaylistPath);
        dplBuffer.append("&playid="+playId);
        if( debugEnabled )log(dplBuffer.toString());
        try{
            String res = sendRequest(dplBuffer.toString());
            ret = true;
        }catch(IOException e ){
            log("**Ex delete playlist: " + e);
        }
        return ret;
    }

    /**
     * Adds an element to a playlist, passing the element kind code as etype and its id as eid. It
     * succeeds on the same terms as deletePlaylist2: no IOException means true.
     */
    public final boolean addElementToPlaylist2( String playId, String elementId, String elementCode ) throws ParseFailure {
        boolean ret = false;
        if( debugEnabled )log("MHttpSession::addElementToPlaylist()");
        StringBuffer apbBuffer = new StringBuffer(buildBaseUrl());
        apbBuffer.append(this.addElementPath);
        apbBuffer.append("&playid="+playId);
        apbBuffer.append("&etype="+elementCode);
        apbBuffer.append("&eid="+elementId);
        if( debugEnabled )log(apbBuffer.toString());
        try{
            String res = sendRequest(apbBuffer.toString());
            ret = true;
        }catch(IOException e ){
            log("**Ex addElementToPlaylist: " + e);
        }
        return ret;
    }

    /**
     * Mirror of addElementToPlaylist2 using the remove action, with the same parameters and the
     * same success rule.
     */
    public final boolean removeElementFromPlaylist2( String playId, String elementId, String elementCode ) throws ParseFailure {
        boolean ret = false;
        if( debugEnabled )log("MHttpSession::removeElementFromPlaylist()");
        StringBuffer rpbBuffer = new StringBuffer(buildBaseUrl());
        rpbBuffer.append(this.removeElementPath);
        rpbBuffer.append("&playid="+playId);
        rpbBuffer.append("&etype="+elementCode);
        rpbBuffer.append("&eid="+elementId);
        if( debugEnabled )log(rpbBuffer.toString());
        try{
            String res = sendRequest(rpbBuffer.toString());
            ret = true;
        }catch(IOException e ){
            log("**Ex removeElementFromPlaylist: " + e);
        }
        return ret;
    }

    /**
     * Fetches at most 25 entries of one playlist and parses them with the same routine as search
     * results. IOException and ParseFailure are both logged, and the empty table is returned.
     */
    public final Hashtable getPlaylistContent(String playId) throws ParseFailure {
        Hashtable ret = new Hashtable();
        if( debugEnabled )log("session.getPlaylistContent()");
        StringBuffer sbuffer = new StringBuffer(buildBaseUrl());
        sbuffer.append(this.getPlaylistContentPath);
        sbuffer.append("&playid="+playId);
        sbuffer.append("&max="+25 );
        if( debugEnabled )log(sbuffer.toString());
        try{
            String res = sendRequest(sbuffer.toString());
            ret = parseSearchResults( res );
        }catch(IOException e ){
            log("**IOex: " + e);
        }catch(ParseFailure ef ){
            log("**SessionEx: " + ef);
        }
        return ret;
    }

    /**
     * Builds a table from category label to a Vector of Track2 entries. It covers up to three
     * sections (tracks, albums, artists), each used only when present with a count above zero. Any
     * exception, such as a non-numeric count, stops parsing; the categories already put are kept.
     */
    private Hashtable parseSearchResults( String res ){
        Hashtable ret = new Hashtable();
        try{
            String clm = null;
            String [] filters = { "tracks", "albums", "artists" };
            String [] elements = { "track", "album", "artist" };
            // cur always equals i; the arrays are paired by position, so filters[k] and
            // elements[k] name the section and its child element.
            int cur = 0;
            for (int i = 0; i < filters.length; i++) {
                cur = i;
                clm = TextUtils.findFirstElement(filters[cur], res);
                if (clm != null) {
                    String count = TextUtils.getAttribute("count", clm);
                    // A count of 0 or a missing count skips the section entirely, so no empty
                    // category key is created.
                    if (count != null && Integer.parseInt(count) > 0) {
                        Enumeration elms = TextUtils.findElements(elements[cur], clm);
                        if (elms != null) {
                            Vector y = new Vector();
                            while (elms.hasMoreElements()) {
                                String clmr = (String) elms.nextElement();
                                String title = TextUtils.getAttribute("title",
                                        clmr);
                                String trackid = TextUtils.getAttribute("trackid",
                                        clmr);
								String album = TextUtils.getAttribute("album",
										clmr);
								String albumId = TextUtils.getAttribute("albumid",
										clmr);
								String artist = TextUtils.getAttribute("artist",
										clmr);
								String artistid = TextUtils.getAttribute("artistid",
										clmr);
                                // Each item is read with all six attributes, but only the branch
                                // matching the current section adds it. For example, in the tracks
                                // section, title "Song" with artist "Band" and trackid "42" gives
                                // title "Song-Band", url KIND_TRACK and number "42".
                                if (filters[cur].equals("tracks") && title != null) {
                                    Track2 tTrack;
                                    tTrack = new Track2();
                                    tTrack.title = title + "-" + artist;
                                    tTrack.url = tTrack.KIND_TRACK;
									tTrack.number = trackid;
                                    y.addElement(tTrack);
                                }
								// Album entries carry the album id in number and KIND_FOLDER in
								// url.
								if (filters[cur].equals("albums") && album != null) {
									Track2 tTrack;
									tTrack = new Track2();
									tTrack.title = album + "-" + artist;
									tTrack.url = tTrack.KIND_FOLDER;
									tTrack.number = albumId;
									y.addElement(tTrack);
								}
								// Artist entries use the artist name alone as title, KIND_STREAM
								// as url and the artist id as number.
								if (filters[cur].equals("artists") && artist != null) {
									Track2 tTrack;
									tTrack = new Track2();
									tTrack.title = artist;
									tTrack.url = tTrack.KIND_STREAM;
									tTrack.number = artistid;
									y.addElement(tTrack);
								}
                            }
							// Each section's results are stored under a fixed display label, one
							// key per section.
							String category = null;
							if (filters[cur].equals("tracks"))
								category = "Canciones";
							else if (filters[cur].equals("albums")){
								category = "Albums";
							}else if (filters[cur].equals("artists")){
								category = "Artistas";
							}
                            ret.put(category, y);
                        }
                    }
                }
            }

        }catch(Exception e ){
            log("**Ex search: " + e);
        }
        return ret;
    }

    /**
     * Sends the URL-encoded query and parses the reply into the same category table as
     * getPlaylistContent. Failures are logged and give an empty table.
     */
    public final Hashtable search2(String query) throws ParseFailure {
        Hashtable ret = new Hashtable();
        if( debugEnabled )log("MHttpSession::search()");
        StringBuffer sbuffer = new StringBuffer(buildBaseUrl());
        sbuffer.append(this.musicSearchPath);
        sbuffer.append("&query="+TextUtils.urlEncode(query));
        if( debugEnabled )log(sbuffer.toString());
        try{
            String res = sendRequest(sbuffer.toString());
            ret = parseSearchResults( res );
        }catch(IOException e ){
            log("**IOex: " + e);
        }catch(ParseFailure ef ){
            log("**SessionEx: " + ef);
        }
        return ret;
    }

    /**
     * Sends a track id and a destination number with an empty message parameter. Returns the raw
     * status element text on success, or "API Error: " followed by the exception on IOException.
     */
    public final String forwardSong2( String forwardNumber, String audioId ) throws ParseFailure {
        if( debugEnabled )log("MHttpSession::forwardSong()");
        StringBuffer sbuffer = new StringBuffer(buildBaseUrl());
        sbuffer.append(this.forwardSongPath);
        sbuffer.append("&fnumb="+forwardNumber);
        sbuffer.append("&message=");
        sbuffer.append("&tid="+audioId);
        if( debugEnabled )log(sbuffer.toString());
        String ret = null;
        try{
            String res = sendRequest(sbuffer.toString());
            String clm = TextUtils.findFirstElement("status", res);
            String code = TextUtils.getAttribute("code", clm);
            String message = TextUtils.getAttribute("message", clm);
            log( clm );
            ret = clm;
        }catch(IOException e ){
            log("**Ex forwardSong: " + e);
            ret = "API Error: " + e;
        }
        return ret;
    }

    /**
     * Returns a Thumbnail whose title is the message text and whose subtitle is the image source,
     * only when the status code is "200". Any other successful code gives null. A missing message
     * or image element makes the parsing below throw; that exception is not caught here.
     */
    public final Thumbnail getMessageContent2() throws ParseFailure {
        if( debugEnabled )log("MHttpSession::getMessageContent()");
        Thumbnail ret = null;
        StringBuffer sbuffer = new StringBuffer(buildBaseUrl());
        sbuffer.append(this.getMessageContentPath);
        if( debugEnabled )log(sbuffer.toString());
        try{
            String res = sendRequest(sbuffer.toString());
            String clm = TextUtils.findFirstElement("status", res);
            String code = TextUtils.getAttribute("code", clm);
            if( debugEnabled )log(" response: " + res);
            if( code.equals("200")){
                clm = TextUtils.findFirstElement("message", res);
                String imgUrl = TextUtils.findFirstElement("image", res);
                String channelId = TextUtils.findFirstElement("channel", res);
                // Takes the text between the element's first '>' and the next '<'. For example,
                // "<message>Hola</message>" yields "Hola". The image element is cut the same way.
                String msg = clm.substring( clm.indexOf(">")+1, clm.indexOf("<", clm.indexOf(">")));
                String imgSrc = imgUrl.substring( imgUrl.indexOf(">")+1, imgUrl.indexOf("<", imgUrl.indexOf(">")));
                if( debugEnabled )log(" message: " + msg);
                if( debugEnabled )log(" image: " + imgSrc);
                ret = new Thumbnail();
                ret.title = msg;
                ret.subtitle = imgSrc;
            }
        }catch(IOException e ){
            log("**Ex message content: " + e);
        }
        return ret;
    }

    /**
     * Maps the status code and message attribute of a cancellation reply to one of several fixed
     * user-facing texts. Code 200 selects the confirmation and 210 the already-requested text. A
     * code matching no branch, or an IOException, returns null.
     */
    public final String cancelRenewAccount() throws ParseFailure {
        if( debugEnabled )log("MHttpSession::forwardSong()");
        StringBuffer sbuffer = new StringBuffer(buildBaseUrl());
        sbuffer.append(this.cancelRenewPath);
        if( debugEnabled )log(sbuffer.toString());
        String ret = null;
        try{
            String res = sendRequest(sbuffer.toString());
            String clm = TextUtils.findFirstElement("status", res);
            String code = TextUtils.getAttribute("code", clm);
            String message = TextUtils.getAttribute("message", clm);
            log("Cancelation response " + clm);
            if( code.equals( "200") ){
                ret = "La solicitud para cancelar tu suscripcion mensual al servicio de Onda Musical ha sido enviado exitosamente.\n" +
                        "Si deseas renovar tu subscripci\u00f3n entra a la secci\u00f3n de Onda Musical en el Portal Onda desde tu Celumax.";
            }else if( code.equals( "500") && message.equals( "" )){
                ret = "Esta opci\u00f3n no puede ser procesada, ya que no tienes una sucripci\u00f3n con renovaci\u00f3n autom\u00e1tica.";
            }else if( code.equals( "500") && message.length()==0 ){
                ret = "Por el momento la solicitud no pudo ser procesada, por favor intenta de nuevo mas tarde";
            }else if( code.equals( "210")){
                ret = "La solicitud de cancelaci\u00f3n de renovaci\u00f3n autom\u00e1tica ya fue enviada y recibida anteriormente";
            }
        }catch(IOException e ){
        }
        return ret;
    }

    /**
     * Image counterpart of sendRequest. It submits the URL in binary mode, waits for onImageLoaded
     * and returns whatever image it stored. The result is null when the status was not 200 or the
     * bytes could not be decoded.
     */
    public final synchronized Image fetchImage(String url) {
        // Now wait for a notification that the result is ready.
        synchronized(responseLock) {
            netRunner.submit(url, true); // inside the lock, so a fast answer cannot notify before the wait
            try {
                responseLock.wait();
            }
            catch(Exception e) {
                DebugLog.remember("** ex: " + e);
            }
        }
        // We now have a response from the server.
        return pendingImage;
    }

    /**
     * Runs on the worker thread. It decodes the bytes only when status is HTTP_OK; the -1 passed
     * on failures and any non-200 code give a null image. It then wakes the caller waiting in
     * fetchImage.
     */
    public final void onImageLoaded(byte[] data, int status) {
        if (status != HttpConnection.HTTP_OK) {
            pendingImage = null;
        }
        else {
            try {
                Image img = Image.createImage(data,0,data.length);
                pendingImage = img;
            }
            catch(Exception e) {
                log("** ex-8 " + e);
                // A decode failure still falls through to the notify below, so fetchImage never
                // stays blocked on a bad image.
                pendingImage = null;
            }
        }
        synchronized(responseLock) {
            try {
                responseLock.notify();
            }
            catch(Exception e) {
                log("** ex-6 " + e);
            }
        }
    }


    /**
     * Runs on the worker thread. The reply is stored before notifying, so the caller sees it as
     * soon as it re-acquires responseLock and resumes.
     */
    public final void onResponse(String response) {
        pendingResponse = response;
        synchronized(responseLock) {
            try {
                responseLock.notify();
            }
            catch(Exception e) {
                log("** ex-7 " + e);
            }
        }
    }

    /**
     * Background loop that performs one HTTP request at a time. It sleeps until submit stores a
     * URL, fetches it as text or binary, and reports through the outer session's callbacks.
     */
    private class NetRunner extends Thread {

        /**
         * Shared by both fetch methods and reassigned on each request and redirect.
         */
        private HttpConnection hc = null;
        private boolean running;
        private String url;
        private boolean binary;
        /**
         * Status of the last binary fetch, passed to onImageLoaded.
         */
        private int httpStatus=0;

        NetRunner() {
            running = true;
        }

        /**
         * Holds this thread's monitor except while waiting, so submit from another thread can only
         * store a new URL between requests. The loop continues as long as running stays true.
         */
        public synchronized void run() {
            while(running) {
                try {
                    DebugLog.append2("net runner wait");
                    if (url == null) {
                        this.wait(); // a request submitted before this thread ran is taken at once
                    }
                }catch(InterruptedException ie) {}
                if( this.running ) {
                    DebugLog.append2("net runner wakeup");
                    dispatch();
                    // Cleared after each request so the loop waits for the next submit instead of
                    // repeating this one.
                    url = null;
                }
            }
        }

        /**
         * Called from the requesting thread. It blocks until the worker is idle or waiting, then
         * stores the request and wakes the worker.
         */
        public synchronized void submit(String url, boolean binary) {
            this.url = url;
            this.binary = binary;
            this.notify();
        }

        /**
         * Does nothing when no URL is set. Otherwise the binary flag chosen by submit decides
         * between image bytes and text.
         */
        private void dispatch() {
            if (url != null) {
                if (binary) {
                    this.fetchBinary(url);
                } else {
                    this.fetchText(url);
                }
            }
        }

        /**
         * Fetches a text reply and always ends by calling onResponse, with either the body or an
         * exception message. The waiting caller therefore always wakes. Temporary redirects are
         * followed by recursion before any reply is delivered.
         */
        private void fetchText(String uri) {
            hc = null;
            String new_uri = "";
            InputStream is = null;
            InputStreamReader isr = null;

            char[] resptext = null;

            if (uri.indexOf( "http://", 6)!=-1)
                uri = uri.substring(uri.indexOf("http://", 6));

            try {
                // Never log the password parameter of a login request
                int passIndex = uri.indexOf("&pass=");
                logTo(ApiSession.this, "to open url\n" + (passIndex != -1 ? uri.substring(0, passIndex) : uri));

                hc = (HttpConnection)Connector.open(uri);
                logTo(ApiSession.this, "to open input stream");
                is = hc.openInputStream();
                isr = new InputStreamReader(is, "UTF-8");

                // getLength returns -1 when the server sends no length. That selects the
                // byte-by-byte read below, which decodes the whole body as UTF-8 at the end.
                int resplen = (int)hc.getLength();

                logTo(ApiSession.this, "conn length " + Integer.toString(resplen));

                if (resplen > 0) {
                    int total = 0;
                    int howmany = 0;
                    resptext = new char[resplen];
                    logTo(ApiSession.this, "reading bytes");
                    // Reads into the char array until the reported length is filled or the reader
                    // signals end of stream.
                    while (total != resplen && howmany != -1) {
                        howmany = isr.read(resptext, total, resplen - total);
                        total += howmany;
                    }
                }
                else {
                    // A read error here is only logged; whatever bytes arrived before it are still
                    // decoded and delivered.
                    ByteArrayOutputStream bin = new ByteArrayOutputStream();
                    int chr;
                    try {
                        while ((chr = is.read()) != -1) {
                            bin.write(chr);
                        }
                    }
                    catch (IOException ioe) {
                        logTo(ApiSession.this, "** ex-1 " + ioe.toString());
                    }
                    String buffstr = new String(bin.toByteArray(), "UTF-8");
                    resptext = buffstr.toCharArray();

                }
                try {
                    //If it has a redirect, we'll move onto the new location
                    if (hc.getResponseCode() == HttpConnection.HTTP_MOVED_TEMP) {
                        String page = new String(resptext);
                        new_uri = TextUtils.decodeEntities(TextUtils.substringBetween(page, "href='" , "'>"));
                        if (new_uri == null)
                            new_uri = TextUtils.decodeEntities(TextUtils.substringBetween(page, "href=\"" , "\">"));

                        // Absolute location redir
                        new_uri = "http://" + hc.getHost() + new_uri;
                        try {is.close();is = null;hc.close();hc=null;} catch(Exception e){
                            DebugLog.append2("** ex-2 " + e);
                        }
                        // The recursive call delivers its own reply, so returning here skips the
                        // final onResponse for the redirect page.
                        fetchText(new_uri);
                        return;
                    }
                }
                catch(Exception ue){
                    if( ApiSession.this.debugEnabled)DebugLog.append2("** ex-3 " + ue );
                    ApiSession.this.onResponse(ue.getMessage());
                }

            }
            catch( IOException ete ){
                logTo(ApiSession.this, "** ex-4 " + ete.toString());
                // The exception message has no status element, so sendRequest turns it into an
                // IOException for the waiting caller.
                ApiSession.this.onResponse(ete.getMessage());
                return;
            }
            catch( Exception eu ){
                logTo(ApiSession.this, "** ex-5 " + eu.toString());
                ApiSession.this.onResponse(eu.getMessage());
                return;
            }
			finally {
				// Closing is attempted on every path. Errors are ignored, including those from
				// references already set to null after a redirect.
				try {is.close();}catch(Exception ig) {}
				try {hc.close();}catch(Exception ig) {}
			}
            // Copies the characters read into a String for delivery.
            StringBuffer rr = new StringBuffer();
            rr.append( resptext );

            ApiSession.this.onResponse(rr.toString());
        }

        /**
         * Fetches raw bytes for an image and always ends in onImageLoaded, so fetchImage wakes.
         * Connection or read failures pass the exception message bytes with status -1, which
         * yields a null image.
         */
        private void fetchBinary(String uri) {
            ByteArrayOutputStream bin = new ByteArrayOutputStream();
            InputStream is = null;
            byte [] dataArray;
            try {
                logTo(ApiSession.this, "to open HttpConnection to uri\n" + uri);

                hc = (HttpConnection)Connector.open(uri);
            }
            catch (Exception ex) {
                logTo(ApiSession.this, "** ex-6 " + ex);
                // String.valueOf turns a null message into "null", so getBytes never fails here.
                ApiSession.this.onImageLoaded(String.valueOf(ex.getMessage()).getBytes(), -1);
                return;
            }

            try {
                // The status is read before the body; onImageLoaded uses it to decide whether to
                // decode the bytes.
                httpStatus = hc.getResponseCode();
                is = hc.openInputStream();
                hc.getLength();
                byte[] tmp = new byte[4096];
                main_loop:
                while (running) {
                    int rd = is.read(tmp);
                    if (rd > 0) {
                        bin.write(tmp, 0, rd);
                        //Force write
                        bin.flush();
                    } else {
                        break main_loop;
                    }
                }

            }catch(Exception e ){
                logTo(ApiSession.this, "** ex-6 " + e);
                ApiSession.this.onImageLoaded(String.valueOf(e.getMessage()).getBytes(), -1);
                return;
            }
			finally {
				try {is.close();}catch(Exception ig) {}
				try {hc.close();}catch(Exception ig) {}
			}

            dataArray = bin.toByteArray();

            // The status recorded above travels with the bytes, so a non-200 body is discarded
            // rather than decoded.
            ApiSession.this.onImageLoaded(dataArray, httpStatus);
            try {bin.close();} catch (Exception e) {}
        }
    }
    /**
     * Logs a message through the given session's logger.
     */
    public static void logTo(ApiSession api, String s)
    {
        // Goes through log, so the worker's output reaches DebugLog only in debug mode and
        // System.out otherwise.
        api.log(s);
    }
	
	/**
     * Returns whether debug logging is enabled for the given session.
     */
    public static boolean isDebugEnabled(ApiSession api)
    {
        // Reads the flag copied from the controller at construction.
        return api.debugEnabled;
    }
}
