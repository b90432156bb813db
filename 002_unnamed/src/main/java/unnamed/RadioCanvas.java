/*
 * Hosts every screen of the application on one full-screen GameCanvas and switches between them by
 * an integer screen id. While the canvas is shown, a timer tick every 100 ms runs
 * updateCurrentScreen, which builds the component for the current id on first use, adds it to a
 * shared ComponentContainer and sets visibility flags. The tick then paints the container only
 * when repaintNeeded is set and flushes the off-screen buffer. keyPressed translates codes through
 * KeyMapper and hands them to the component for the current id. setScreen and restoreScreen keep a
 * one-step return target, and pausePlayer and resumePlayer raise flags that a later tick on the
 * player screen consumes.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class RadioCanvas extends GameCanvas
{
  /**
   * Starts on 7, the splash panel; the first visit to screen 0 hides menuScreen without a null
   * check, so the splash must have been built before it.
   */
  private int screenId = 7;
  /**
   * Single return target for restoreScreen; it also starts on the splash id.
   */
  private int previousScreenId = 7;
    
  private RadioController app;
  /**
   * Raised by every key press; most list and dialog cases of updateCurrentScreen clear it and turn
   * it into one repaint, so those screens redraw only after input.
   */
  private boolean inputPending = false;
  /**
   * Read and cleared by paintScreens; nothing is drawn on a tick where it stays false.
   */
  private boolean repaintNeeded = false;
  
  /**
   * One container holds every screen; this class never removes a component from it and only hides
   * components through their visible flag.
   */
  private ComponentContainer screens = null; 
  
  private ImagePanel menuScreen = null;
  private ConfirmDialog infoScreen = null;
  private ContinueMenuScreen noticeScreen = null;
  private LoaderAnimation loadingScreen = null; 
  private PlayerScreen playerScreen = null;  
  
  private ChannelScreen channelsScreen = null;
  private PlaylistScreen playlistsScreen = null;
  private MyMixScreen stationScreen = null;
  private WhatsNewScreen newReleasesScreen = null;
  private MusicServerScreen helpScreen = null;
  private SearchScreen searchScreen = null;
  private RenewalCancelScreen subscriptionScreen = null;
  private OptionsScreen configScreen = null;
  private RegistrationScreen loginScreen = null;
  private SongListScreen historyScreen = null;
  private InfoScreen aboutScreen = null;
  private ScrollListScreen debugScreen = null; 
  
  /**
   * Built together with playerScreen on the first visit to screen 0; cases 1 to 6 set it visible
   * without a null check, so screen 0 must be visited before any of them.
   */
  private ScrollMenu backdropScreen = null;
  
  /**
   * Created anew in each showNotify and cancelled and cleared in hideNotify.
   */
  private Timer repaintTimer; //only visible when the canvas is showing
  
  /**
   * Captured once in initLayout, after full-screen mode was requested; several cases read getWidth
   * and getHeight again instead.
   */
  private int width;
  private int height;
  
  /**
   * Set by pausePlayer and resumePlayer and consumed only by a tick while screenId is 0; until
   * then they stay raised.
   */
  private boolean playerPausePending = false;
  private boolean playerResumePending = false;
    
  public RadioCanvas(RadioController controller)
  {
	  // Passing false keeps game-action keys flowing to keyPressed instead of suppressing them for
	  // polling.
	  super(false);
	  app = controller;
      // Requested before initLayout so the stored width and height are read after the switch.
      this.setFullScreenMode(true);
      initLayout();
  }

  private void initLayout()
  {
    width = getWidth();
    height = getHeight();
    
    screens = new ComponentContainer();    
  }
  
  public final void showNotify()
  {
    // A cancelled java.util.Timer cannot be scheduled again, so each show creates a fresh one.
    repaintTimer = new Timer();
    // The off-screen Graphics is fetched once here and reused by every tick.
    final Graphics g = getGraphics();
    TimerTask task = new TimerTask(){

      public final void run()
      {
        // State for the current id is updated first, so a screen created on this tick can already
        // be painted in the same tick.
        RadioCanvas.refreshScreen(RadioCanvas.this);
        RadioCanvas.this.paintScreens(g);
        // Flushes on every tick, even when paintScreens drew nothing.
        RadioCanvas.this.flushGraphics();
      }
    };
    // No initial delay, then every 100 ms, about ten updates a second.
    repaintTimer.schedule(task, 0L, 100L);
  }
  
  public final void hideNotify()
  {
    if(repaintTimer != null)
    {
      repaintTimer.cancel();
      // Cleared so a second hide does nothing and the next showNotify starts with a new timer.
      repaintTimer = null;
    }
  }
  
  public final void keyPressed(int code)
  {
    // Translated before dispatch, so screens receive KeyMapper codes such as 17 for fire.
    int translated = KeyMapper.mapKeyCode(code);
    // The controller's idle time is reset on every key, whether or not a screen handles it.
    app.updateIdleTime();
    // Raised even for ids that have no handler here, such as 7 or 8.
    inputPending = true;
    switch(screenId)
    {
		case 0:
	      if(playerScreen != null)
	    	  playerScreen.handleKey(translated);
	      break;
	      
		case 1:
			if(channelsScreen != null)
	          channelsScreen.handleKey(translated);
			break;
		case 2:
			if(stationScreen != null)
				stationScreen.handleKey(translated);
			break;
		case 3:
			if(newReleasesScreen != null)
				newReleasesScreen.handleKey(translated);
			break;
		case 4:
			if(historyScreen != null)
				historyScreen.handleKey(translated);
			break;
		case 5:
			if(searchScreen != null)
				searchScreen.handleKey(translated);
			break;
		case 6:
			if(playlistsScreen != null)
				playlistsScreen.handleKey(translated);
			break;
		
		// Ids 9 and 16 both use infoScreen, because updateCurrentScreen builds the same field for
		// either notice.
		case 9:
			if(infoScreen != null)
				infoScreen.handleKey(translated);
			break;
		case 10:
			if(subscriptionScreen != null)
				subscriptionScreen.handleKey(translated);
			break;
		case 12:
			if(helpScreen != null)
				helpScreen.handleKey(translated);
			break;
		case 13:
			if(aboutScreen != null)
	            aboutScreen.handleKey(translated);
			break;
		case 14:
			if(configScreen != null)
				configScreen.handleKey(translated);
			break;
		case 15:
			if(noticeScreen != null)
				noticeScreen.handleKey(translated);
			break;
		case 16:
			if(infoScreen != null)
				infoScreen.handleKey(translated);
			break;
		case 19:
			if(debugScreen != null)
				debugScreen.handleKey(translated);
			break;
		case 18:	
			if(loginScreen != null)
				loginScreen.handleKey(translated); 
			break;     		 
		// The splash (7), loading (8) and id 11 take no keys.
		default:
			break;      
    }
   
  }
  
  /**
   * Runs on every timer tick, for the current id only. The first visit to an id builds its
   * component and inserts it into the container; later visits only adjust visible flags and, where
   * needed, request a repaint. Components for other ids keep their visibility unless a case hides
   * them explicitly.
   */
  private void updateCurrentScreen()
  {
    switch (screenId)
	  {
	    	case 7:    		
	    		if(menuScreen == null) 
	    		{
	    			menuScreen = new ImagePanel(app.getSplashImage());
	    			// Appended with addComponent, unlike every other screen, which is inserted at
	    			// a fixed index.
	    			screens.addComponent(menuScreen);
	    			menuScreen.visible = true;
	    			repaintNeeded = true;
	    		}
	    		
	    		break;
	    		
	    	case 0:
	    		if(playerScreen == null)
	    		{
	    			// The backdrop exists only from this point on, and the list cases depend on
	    			// it.
	    			backdropScreen = new ScrollMenu(width, height);
	                screens.addComponentAt(backdropScreen, 1);
	    			playerScreen = new PlayerScreen("Ideas Radio", getWidth(), getHeight(), false);
	    			screens.addComponentAt(playerScreen, 1);    			
	    			// Screen 7 created menuScreen; screen 8 may not have run yet.
	    			if (loadingScreen != null)
	    				loadingScreen.visible = true;
	    			menuScreen.visible = false;
	    		} 
	    		else
	    		{
	    			// When both flags are raised, the resume branch runs first and the pause
	    			// branch then hides the loading screen again.
	    			if (playerResumePending) 
	    			{
	    				playerScreen.closingMotion2();
	    				playerResumePending = false;
	    				if (loadingScreen != null)
	    					loadingScreen.visible = true;
	    			}
	    			
	    			if (playerPausePending)
	    			{
	    				menuScreen.visible = false;
	    				playerScreen.initMotion2();
	    				playerPausePending = false;
	    				if (loadingScreen != null) 
	    				{
	    					loadingScreen.visible = false;
	    				}
	    			}
	    		}
	    		
	    		if (loadingScreen != null) 
	    		{
	    			// Advanced on every tick while the player is current, so the animation steps
	    			// every 100 ms.
	    			loadingScreen.advanceFrame();
	    		}

	    		playerScreen.visible = true;	    		
	    		backdropScreen.visible = true;	    		
	    		// Unlike most list screens, the player view is repainted on every tick.
	    		repaintNeeded = true;
	    		
	    		break;
	    		
	    	case 8:
	        	// The first tick on this id creates the animation, and each later tick steps it.
	        	if(loadingScreen == null)
	    		{
	    			loadingScreen = new LoaderAnimation(getWidth(), getHeight());
	          		screens.addComponentAt(loadingScreen, 0); 		    	
	    		}
	    	    else
	    	    {
	    	    	loadingScreen.advanceFrame();
	    	    }
	    		 
	    		loadingScreen.visible = true;
	    	    repaintNeeded = true;
	    		
	    		break;
	    		
	    	case 4: 
	        	// Repaints on creation, then only after input: a key sets inputPending, the next
	        	// tick clears it and sets repaintNeeded, and paintScreens draws once.
	        	if(historyScreen == null)
	        	{
	        		historyScreen = new SongListScreen("Historial", width, height);      		        	
	          		screens.addComponentAt(historyScreen, 0);
	              	repaintNeeded = true;
	        	}
	        	
	        	historyScreen.visible = true;
	        	backdropScreen.visible = true;  
	        	if(inputPending)
	            {
	              inputPending = false;
	              repaintNeeded = true;
	            }
	        	break;
	        	
	    	case 5: 
	        	if(searchScreen == null)
	        	{
	        		searchScreen = new SearchScreen("Búsquedas", null, width, height, false);      		        	
	          		screens.addComponentAt(searchScreen, 0);
	          		repaintNeeded = true;
	        	}	        	
	    		searchScreen.visible = true;   
	    		backdropScreen.visible = true;   
	            if(inputPending)
	            {
	              inputPending = false;
	              repaintNeeded = true;
	            }        	
	        	break;
	        	
	    	case 6: 
	        	if(playlistsScreen == null)
	        	{
	        		playlistsScreen = new PlaylistScreen("Mis Listas", getWidth(), getHeight(), false);
	          		screens.addComponentAt(playlistsScreen, 0);    			
	          		repaintNeeded = true;
	        	}        	
	    		playlistsScreen.visible = true;	    		
	    		backdropScreen.visible = true;	    		
	    		// This list screen requests a repaint on every tick, not only after input.
	    		repaintNeeded = true;
	        	break;
	        	
	    	case 3: 
	        	if(newReleasesScreen == null)
	        	{
	        		newReleasesScreen = new WhatsNewScreen("Lo Nuevo", getWidth(), getHeight(), false);      		        	
	          		screens.addComponentAt(newReleasesScreen, 0); 
	          		repaintNeeded = true;
	        	}
	        	
	        	newReleasesScreen.visible = true;	    		
	    		backdropScreen.visible = true;	    		
	            if(inputPending)
	            {
	              inputPending = false;
	              repaintNeeded = true;
	            }        	
	        	break;
	        	
	    	case 1: 
	        	if(channelsScreen == null)
	        	{
	        		channelsScreen = new ChannelScreen("Canales", getWidth(), getHeight(), false);
	          		screens.addComponentAt(channelsScreen, 0);    
	          		repaintNeeded = true;
	        	}
	        	
	        	channelsScreen.visible = true;	    		
	    		backdropScreen.visible = true;	    		
	            if(inputPending)
	            {
	              inputPending = false;
	              repaintNeeded = true;
	            }        	
	        	break;
	        	
	    	case 2: 
	        	if(stationScreen == null)
	        	{    
	        		stationScreen = new MyMixScreen("Mi Estación", getWidth(), getHeight(), false);    
	          		screens.addComponentAt(stationScreen, 0);    
	          		repaintNeeded = true;
	        	}
	        	
	        	stationScreen.visible = true;		    		
	    		backdropScreen.visible = true;
	            if(inputPending)
	            {
	              inputPending = false;
	              repaintNeeded = true;
	            }        	
	        	break;
	        	
	    	case 19:
	        	if(debugScreen == null)
	        	{
	        		debugScreen = new ScrollListScreen("Debugger", width, height, false);
	          		screens.addComponentAt(debugScreen, 0);   
	        	}
	        	// The debug view hides the backdrop and redraws on every tick; inputPending is
	        	// left raised here.
	        	if(backdropScreen != null)
	            {
	              backdropScreen.visible = false;
	            }
	        	debugScreen.visible = true;
	        	repaintNeeded = true;
	            break;
	            
	    	case 9:
	        	if(infoScreen == null)
	        	{
	        		// Building the dialog drops the loading animation by hiding it and clearing
	        		// the field, so later player ticks skip advanceFrame and a later visit to id 8
	        		// builds a new one.
	        		if(loadingScreen != null)
	                {
	                  loadingScreen.visible = false;
	                  loadingScreen = null;
	                }
	        		String title = "AVISO";
	        		String message = "No se logró establecer comunicación con el servidor de música\n\nPor favor verifica lo siguiente:\n\nA) Que haya buena señal de datos 2G (GPRS o EDGE) y/o 3G (UMTS) en el sitio donde te encuentras ahora\n\nB) Que el punto de acceso* a Internet esté configurado corréctamente\n\n* NOTA: Para verificar que el punto de acceso sea el correcto, te recomendamos lo siguiente:\n\nEnvía un mensaje de texto con la palabra TODAS al número 500. Con esto recibirás en tu teléfono las configuraciones necesarias para la conexión a Internet, sólo tienes que aceptarlas una vez que te lleguen a tu teléfono celular.\n\nTambién puedes consultar nuestras guías de configuración en el sitio WAP de Ideas Radio, consúltalas navegando desde tu teléfono celular.";
	        		String link = app.getGuidesUrl();
	        		// Ids 9 and 16 share infoScreen, so whichever notice is reached first fixes
	        		// the dialog's text and link, and reaching the other id later shows that same
	        		// dialog.
	        		infoScreen = new ConfirmDialog(title, message, link, width, height);
	        		screens.addComponentAt(infoScreen, 0);    
	        		repaintNeeded = true;
	        	}
	        	
	        	infoScreen.visible = true;
	            if(inputPending)
	            {
	              inputPending = false;
	              repaintNeeded = true; 
	            }
	            break;
	    		
	    	case 15:
	        	if(noticeScreen == null)
	        	{
	        		String infoText = "Ideas Radio requiere iniciar una conexión de datos por Internet para obtener la música. Esta conexión no tiene ningún costo extra para tí. Permite el acceso a Internet aceptando las conexiones cuando te sea indicado por esta aplicación, o de lo contrario no podrás escuchar tu música favorita. Si después de aceptar la conexión detectas algún problema con esta aplicación por favor comunícate a atención a clientes desde tu teléfono móvil.";
	        		noticeScreen = new ContinueMenuScreen("Aviso", infoText, width, height);
	        		screens.addComponentAt(noticeScreen, 0);  
	        		repaintNeeded = true;
	        	}
	        	
	        	noticeScreen.visible = true;
	            if(inputPending)
	            {
	              inputPending = false;
	              repaintNeeded = true;
	            }
	            break;	 
	 
	    	case 16: 
	        	if(infoScreen == null)
	        	{
	        		if(loadingScreen != null)
	                {
	                  loadingScreen.visible = false;
	                  loadingScreen = null;
	                }
	        		String title = "AVISO";
	        		String message = "Tu suscripción al servicio Ideas Radio ha expirado. \nPara renovar selecciona la opción mostrada en el menú de tu teléfono.";
	        		String link = app.getRenewalUrl();
	        		infoScreen = new ConfirmDialog(title, message, link, width, height);
	        		screens.addComponentAt(infoScreen, 0);   
	        		
	        		repaintNeeded = true;
	        	}
	        	
	        	infoScreen.visible = true;
	            if(inputPending)
	            {
	              inputPending = false;
	              repaintNeeded = true;
	            }
	            break;
	            
	    	case 10:
	    		if(subscriptionScreen == null)
	        	{
	        		String title = "Suscripción".toUpperCase();
	        		String infoText = "Aviso: Esta opción únicamente aplica para suscripciones mensuales de postpago.\nAquí puedes cancelar la renovación automática de tu suscripción mensual.\n\nPor favor confirma que deseas cancelar tu suscripción, con lo cual no se te cobrará nuevamente el servicio al finalizar tu suscripción vigente.";
	        		subscriptionScreen = new RenewalCancelScreen(title, infoText, getWidth(), getHeight());
	          		screens.addComponentAt(subscriptionScreen, 0);   
	        		
	        		repaintNeeded = true;
	        	}       	
	    		// The subscription, about and help views each hide the other two and the backdrop,
	    		// so only one of them is visible at a time.
	    		if (backdropScreen != null) 
	    		{
	    			backdropScreen.visible = false;
	    		}
	    		if(aboutScreen != null)
	    		{
	    			aboutScreen.visible = false;
	    		}
	    		if(helpScreen != null)
	    		{
	    			helpScreen.visible = false;
	    		}
	    		// Inserted at index 0 again on every tick, not only when created; the about, help
	    		// and options cases do the same.
	    		screens.addComponentAt(subscriptionScreen, 0);
	    		subscriptionScreen.visible = true;
	            if(inputPending)
	            {
	              inputPending = false;
	              repaintNeeded = true;
	            }
	            break;	           
	            
	            
	    	case 13:
	    		if(aboutScreen == null)
	        	{
	        		String title = "Acerca de".toUpperCase();
	        		// Built only once. The supported-format list follows the controller's flags:
	        		// with RTSP and MP3 support but no AAC it reads "Este teléfono soporta: RTSP,
	        		// 3GPP, MP3".
	        		StringBuffer deviceInfo = new StringBuffer();
	        		deviceInfo.append("Suscripción vigente para: ");
	        		deviceInfo.append( (app.getUid()) + "\n");
	        		deviceInfo.append("\nEste teléfono soporta:");
	        		if(app.supportsRtsp)
	        		{
	        			deviceInfo.append(" RTSP, 3GPP,");
	        		}
	        		if(app.supportsAac)
	        		{
	        			deviceInfo.append(" AAC,");
	        		}
	        		if(app.supportsMpeg)
	        		{
	        			deviceInfo.append(" MP3");
	        		}
	        		deviceInfo.append("\nVersión: ");
	        		deviceInfo.append( (app.getVersion() + "\n") );
	        		// Memory figures are taken when the screen is first built and are not
	        		// refreshed on later visits.
	        		deviceInfo.append( (RadioController.getMemoryInfo() + "\n\n"));
	        		deviceInfo.append("Patentes en trámite" + " \n\n"+ " Copyright 2009, Ejemplo Apps S.A. Todos los derechos reservados.");
	        		aboutScreen = new InfoScreen(title, deviceInfo.toString(), width, height);
	        		screens.addComponentAt(aboutScreen, 0);   
	        		repaintNeeded = true;
	        	}
	    		
	    		if (backdropScreen != null) 
	    		{
	    			backdropScreen.visible = false;
	    		}
	    		if(subscriptionScreen != null)
	    		{
	    			subscriptionScreen.visible = false;
	    		}
	    		if(helpScreen != null)
	    		{
	    			helpScreen.visible = false;
	    		}
	    		screens.addComponentAt(aboutScreen, 0);      		
	    		aboutScreen.visible = true;
	            if(inputPending)
	            {
	              inputPending = false;
	              repaintNeeded = true;
	            }
	            break;	            

	    	case 12:
	    		if(helpScreen == null)
	        	{
	        		String helpTitle = "Ayuda".toUpperCase();	        		
	           		helpScreen = new MusicServerScreen(helpTitle, null, width, height);
	          		screens.addComponentAt(helpScreen, 0);   
	        		
	        		repaintNeeded = true;
	        	}	        	
	    		
	    		if (backdropScreen != null) 
	    		{
	    			backdropScreen.visible = false;
	    		}
	    		if(aboutScreen != null)
	    		{
	    			aboutScreen.visible = false;
	    		}
	    		if(subscriptionScreen != null)
	    		{
	    			subscriptionScreen.visible = false;
	    		}
	    		screens.addComponentAt(helpScreen, 0);      		
	    		helpScreen.visible = true;
	            if(inputPending)
	            {
	              inputPending = false;
	              repaintNeeded = true;
	            }
	            break;	            
	        	
	    	case 14:
	    		if(configScreen == null)
	    		{
	    			// Not inserted when created; the insertion below runs on every tick, so this
	    			// screen also repaints on every tick.
	    			configScreen = new OptionsScreen("Opciones".toUpperCase(), "Teclas del reproductor:\n0: reproducir / pausa\n#: repetir\n*: siguiente canción", width, height);
	    		}
	    		if (backdropScreen != null)
	    		{
	    			backdropScreen.visible = false;
	    		}
	    		screens.addComponentAt(configScreen, 0);
	    		configScreen.visible = true;
	    		repaintNeeded = true;
	    		break;

	    	case 18:
	        	if(loginScreen == null)
	        	{
	        		String loginButtonTitle = "Ingresar";
	        		loginScreen = new RegistrationScreen(loginButtonTitle, width, height);
	        		screens.addComponentAt(loginScreen, 0);    
	        		
	        		repaintNeeded = true;
	        	}
	        	
	        	loginScreen.visible = true;
	            if(inputPending)
	            {
	              inputPending = false;
	              repaintNeeded = true;
	            }
	            break;
	            
	        default:    
        		break;
	  }   
	    
  }
  
  /**
   * Called by the timer after each update; draws the whole container from the origin only when a
   * repaint was requested, then clears the request.
   */
  public final void paintScreens(Graphics g)
  {
    if(repaintNeeded)
    {
      screens.paintChildren(g, 0, 0);
      repaintNeeded = false;
    }
  }
  
  public final void setScreen(int targetScreenId)
  {
	// The id being left becomes the return target unless it is one of the overlay ids 10, 11, 12,
	// 13 or 19, and selecting the current id again changes nothing. Example: from 0, setScreen(12)
	// stores 0; setScreen(13) keeps 0 because 12 is an overlay; restoreScreen then returns to 0.
	if(targetScreenId != screenId) {
		// overlay screens are not remembered as the screen to return to
		if (screenId != 12 &&
				screenId != 13 &&
				screenId != 10 &&
				screenId != 19 &&
				screenId != 11) {
			previousScreenId = screenId;
		}
	}
    screenId = targetScreenId;
  }
  
  public final void restoreScreen()
  {
    // One level only: previousScreenId is left as is, so a second call stays on the same id.
    // Visibility flags are not touched here.
    screenId = previousScreenId;
  }
  
  public final void returnToPlayer()
  {	
	// Hides only the list screen for ids 1 to 6; components for other ids keep their visibility.
	switch(screenId)
	{
		case 1:
			if (channelsScreen != null) 
			{
				channelsScreen.visible = false;
			}
			break;
		case 2:
			if (stationScreen != null) 
			{
				stationScreen.visible = false;
			}
	       	break;
		case 3:
			if (newReleasesScreen != null) 
			{
				newReleasesScreen.visible = false;
			}
	       	break;
		case 4:
			if (historyScreen != null) 
			{
				historyScreen.visible = false;
			}
	       	break;
		case 5:
			if (searchScreen != null) 
			{
				searchScreen.visible = false;
			}
	       	break;	        	
		case 6:
			if (playlistsScreen != null) 
			{
				playlistsScreen.visible = false;
			}
	       	break;
	    default:
	       	break;
	}
    
    // setScreen records the list screen being left as the return target.
    setScreen(0);
    
    if (playerScreen != null) 
	{
    	playerScreen.visible = true;
    	
    	playerScreen.showIdleWarning();
	} 
  }

  public final void pausePlayer()
  {
    // Only raises a flag; the transition runs on a later tick while screenId is 0.
    playerPausePending = true;
  }

  public final void resumePlayer()
  {
    playerResumePending = true;
  }
  
  /**
   * Static entry point that the timer task calls to run updateCurrentScreen on the given canvas.
   */
  public static void refreshScreen(RadioCanvas rc)
  {
	rc.updateCurrentScreen();
  }

}
