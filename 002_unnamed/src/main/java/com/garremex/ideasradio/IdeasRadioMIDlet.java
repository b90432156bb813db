package com.garremex.ideasradio;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.RadioController;

/*
 * Main MIDlet class. It bootstraps the application
 */
public class IdeasRadioMIDlet extends MIDlet {
	
	/* Application display. Used to draw in the screen. */
	private Display display = null;
	
	/* Main application controller */
	private RadioController controller = null;
	
	/* a few parameters loaded from the MIDlet properties */
	private String serverUrl;
	private String version;
	private String carrierId;
	private String carrierLength;
	private String deviceMake;
	private String deviceModel;
	private String renewalUrl;
	private String guidesUrl;
	
	/*
	 * Called by the VM when the application starts or resumes.
	 * The first time it loads the properties and creates the controller;
	 * on resume it initializes the controller again and requests a new stream.
	 */
	public void startApp(){
		// A null controller marks the first start; later calls come after pauseApp and reuse the
		// existing controller.
		if (controller == null){
			// first time this app starts
			this.display = Display.getDisplay(this);

			// Any failure while reading properties is swallowed, so fields not yet assigned stay
			// null and the controller is still created.
			try{
				this.loadAppProperties();
			} catch (Exception e) {
				// ignored
			}
			
			// The controller is given this MIDlet, so display and properties must be set before
			// this line.
			controller = new RadioController(this);
			
		} else if (controller != null){
			//this method has been called to resume after a pause
			this.controller.init();	//initialize the main application
			this.controller.requestPlay();	//request a new stream
		}
	}

	
	/*
	 * Called by the VM when it suspends the application;
	 * requests the controller to close the network stream
	 */
	public void pauseApp() {
		// pauseApp can arrive before startApp has created the controller, hence the null check.
		if (this.controller != null)
			this.controller.requestPause();
		
	}
	
	public void destroyApp(boolean unconditional){
		// No null check here: a destroy before the first startApp would throw.
		this.controller.cleanup();
	}

	/**
	 * Load application properties from the Java jad
	 */
	private void loadAppProperties(){
		this.serverUrl = this.getAppProperty("Garremex-API");
		// A missing MIDlet-Version or Garremex-Language attribute becomes the text "null" in the
		// string, e.g. "v1.0.null".
		this.version = 	"v"+this.getAppProperty("MIDlet-Version") +
						"."+this.getAppProperty("Garremex-Language");
		this.carrierId = this.getAppProperty("Garremex-Carrier-Id");
		this.carrierLength = this.getAppProperty("Garremex-Carrier-Length");
		this.deviceMake = this.getAppProperty("Garremex-Make");
		this.deviceModel = this.getAppProperty("Garremex-Model");
		this.guidesUrl = this.getAppProperty("Garremex-Guides-URL");
		this.renewalUrl = this.getAppProperty("Garremex-Renewal-URL");
	}

	/**
	 * Returns the displayable on which we draw
	 * @return javax.microedition.lcdui.Display
	 */
	public Display getDisplay(){
		return this.display;
	}

	/**
	 * Returns the server url to perform requests
	 * @return java.lang.String
	 */
	public String getServerURL(){
		return this.serverUrl;
	}

	/**
	 * Returns the full version string
	 * @return java.lang.String
	 */
	public String getVersion() {
		return this.version;
	}

	/**
	 * Returns the string Id of the carrier obtained from the jad
	 * @return java.lang.String
	 */
	public String getCarrierId() {
		return this.carrierId;
	}

	/**
	 * Returns the length of the carrier id number obtained from the jad
	 * @return java.lang.String
	 */
	public String getCarrierLength() {
		return this.carrierLength;
	}

	/**
	 * Returns the device make (manufacturer)
	 * @return java.lang.String
	 */
	public String getDeviceMake() {
		return this.deviceMake;
	}

	/**
	 * Returns the device model
	 * @return java.lang.String
	 */
	public String getDeviceModel() {
		return this.deviceModel;
	}
	
	/**
	 * Returns the device full name (make + model)
	 * @return java.lang.String
	 */
	public String getDeviceName(){
		// Null make or model also prints as "null", e.g. "null X1".
		return this.deviceMake+" "+this.deviceModel;
	}

	/**
	 * Returns the renewal url
	 * @return java.lang.String
	 */
	public String getRenewalURL() {
		return this.renewalUrl;
	}

	/**
	 * Returns the guides url
	 * @return java.lang.String
	 */
	public String getGuidesURL() {
		return this.guidesUrl;
	}
}
