/*
 * Runs a desktop chat window built with SWT. The constructor parses an '@'-separated key=value
 * launch argument into the shared UserInfo, then builds a shell with custom top and bottom bars,
 * two embedded browsers in a vertical SashForm and a remote-request pane, and runs the event loop
 * until the shell is disposed. Background threads hold ChatSession connections: one on the local
 * IPC port (as listener or as viewer child) and one on the agent port. Callers from other threads
 * use public methods that move widget work onto the UI thread with syncExec. The flags closing,
 * shuttingDown and reconnecting decide whether lost connections are restarted, and after the loop
 * the window notifies the agent connection, frees its images and exits the JVM.
 */
package Chatting;

import Chatting.Com.ChatHttpClient;
import Chatting.Com.ChatSession;
import Chatting.Com.UserInfo;
import Chatting.codec.AppContext;
import Chatting.codec.ByteTokenizer;
import Chatting.modal.BrowserContainer;
import Chatting.widgets.RegionLayout;
import Chatting.widgets.ResizeGrip;
import Chatting.widgets.SpriteButton;

import com.apple.eawt.Application;
import com.jobjects.jst.RegistryException;
import com.jobjects.jst.RegistryKey;
import com.jobjects.jst.RegistryManager;
import com.jobjects.jst.SystemToolkit;

import control.AppleMenuListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

import sun.misc.BASE64Decoder;

/**
 * main creates exactly one instance, and its constructor never returns normally because it ends in
 * System.exit(0), so all later work happens in event callbacks and the IPC threads.
 */
public final class ChatWindow
{
	/**
	 * Both are created in the constructor. SWT lets only the thread that created the Display touch
	 * these widgets, which is why the public callbacks further down wrap their widget calls in
	 * display.syncExec.
	 */
	Display display = null;
	Shell shell = null;

    /**
     * Loaded once by loadImages before any widget that draws them is built, and disposed one by
     * one after the event loop ends.
     */
    Image topCenterCenterImage;
    Image topCenterRightImage;
    Image topCenterLeftImage;
    Image topBackgroundImage;
    Image topLeftImage;
    Image topRightImage;
    private Image topButton1Image;
    private Image topButton2Image;
    private Image closeButtonImage;
    private Image minimizeButtonImage;
    private Image userBannerImage;
    Image top2LeftImage;
    Image top2RightImage;
    private Image top3CenterUpImage;
    private Image top3CenterDownImage;
    private Image top3LeftImage;
    private Image top3RightImage;
    private Image buttonsBackLeftImage;
    private Image buttonsBackRightImage;
    private Image buttonsBackImage;
    private Image companyBannerImage;
    private Image downButton1Image;
    private Image downButton2Image;
    private Image downButton3Image;
    private Image downButton4Image;
    private Image flashIconSmallImage;
    Image flashIconImage;

    /**
     * The shell's RegionLayout places each of these frame composites through the RegionData region
     * it is given in the constructor.
     */
    Composite topBar = null;
    Composite leftSpacer = null;
    Composite rightSpacer = null;

	private Composite bottomBar = null;
    
    SpriteButton topButton1 = null;
    SpriteButton topButton2 = null;
    SpriteButton closeButton = null;
    SpriteButton minimizeButton = null;
    SpriteButton userButton = null;

    SpriteButton bottomButton1 = null;
    SpriteButton bottomButton2 = null;
    SpriteButton bottomButton3 = null;
    SpriteButton bottomButton4 = null;
    SpriteButton activeButton = null;

	Color lightBlueColor = null;
	Color darkBlueColor = null;

	Font font = null;

    /**
     * Set to userName followed by userId in parentheses, for example "A(7)". It is only assigned
     * when a launch argument was passed.
     */
    String userLabel = null;

    private ResizeGrip resizeGrip = null;

	boolean loaded = false;

    SashForm splitter = null;

    Browser guestBrowser = null;
    Browser chatBrowser = null;

    Composite guestPane = null;
    Composite chatPane = null;

    Button remoteRequestButton = null;
    Composite remoteRequestPane = null;

    /**
     * Absolute classpath entries for the viewer JVM, filled by initializeWindow on Windows and
     * Mac. It stays null on any other OS, and both viewer launchers then return before building a
     * command.
     */
    String[] jarPaths = null;
    private String[] nativePaths = null;

    /**
     * Main class that both viewer launchers put after the -cp list on the command line.
     */
    String viewerMainClass = "JavaViewerx";
    String workingDir;
    private String installDir;

    /**
     * Handle of the viewer JVM. It is set by launchViewer, launchViewerProcess or setViewerProcess
     * and is replaced on each launch.
     */
    Process viewerProcess = null;

    private Thread ipcThread = null;
    private Thread childIpcThread = null;
    /**
     * Session used for the local IPC link. Both the UI thread and the IPC threads read and replace
     * it. stopIpcThreads nulls it, and startIpcThread or startViewerChildThread builds a new one
     * inside its thread.
     */
    ChatSession ipc = null;
    /**
     * Port taken from localServerPort in the constructor or from setLocalPort. startIpcThread
     * listens on it, and the viewer command passes it on as localport.
     */
    int ipcPort = 0;

    private int statusCode;
    private int errorCount;
    private int lastStatus;

    /**
     * Assigned in the constructor before any IPC or sales thread starts, because those threads
     * pass it to each new ChatSession.
     */
    ChatWindow self;

    private Color frameColor;
    private Color lightColor;
    private Color fillColor;
    private Color buttonTextColor;
    private Color darkTextColor;
    private Color whiteColor;
    private Color cyanLightColor;
    private Color cyanColor;
    private Color disabledTextColor;

    private ResourceBundle messages = null;

    /**
     * Set to true just before a deliberate IPC restart so that handleIpcInterrupt ignores the
     * interruption this causes. The thread from startIpcThread resets it to false once its message
     * loop returns.
     */
    private boolean reconnecting = false;

    private Thread salesThread = null;
    /**
     * Session to the agent port. It is only created when something already holds that port (see
     * startSalesThread). The constructor's exit path and the send methods check isConnected before
     * writing to it.
     */
    ChatSession salesIpc = null;
    /**
     * Ensures the 'N' name and mail record goes to the agent at most once. It is set only after
     * every byte was written, so a write that fails leaves it false and the next attempt sends the
     * record again.
     */
    boolean chatInfoSent = false;

    String pendingMessage;

    /**
     * Once true, the start*Thread methods return without creating a thread. It is set by
     * hideOrClose and right after the event loop ends.
     */
    boolean closing = false;
    /**
     * Set only by shutdown. It stops handleIpcInterrupt and restartSalesConnection from starting
     * new connections while the window closes.
     */
    private boolean shuttingDown = false;
    /**
     * Connection state last given to afterConnected. paintBottomBar shows the four bottom buttons
     * only when it is true, and openSessionTransfer does nothing while it is false.
     */
    boolean connected = false;
    
    private static int stateNone = 0;
    private static int stateRunning = 1;
    private static int stateClosed = 2;

    /**
     * The only entry point. All setup, the event loop and process exit happen inside the
     * constructor.
     */
    public static void main(String[] args)
    {
        new ChatWindow(args);
    }

    /**
     * The order of steps matters here. AppContext and the OS type come first, then the arguments
     * fill UserInfo, the bundle and images load before any widget uses them, widgets and listeners
     * are built, the shell opens, IPC threads start, and only then does the blocking event loop
     * begin.
     */
    public ChatWindow(String[] args)
    {
        // The application name is set before the Display is constructed so that SWT applies it to
        // the new Display.
        Display.setAppName("RemoteCall5.0 Chat");
        this.display = new Display();
        // Must run before getInstance() so that getComState, getBundle and getComManager have a
        // context to read from.
        AppContext.init();

        String os = System.getProperty("os.name");

  		UserInfo comState = AppContext.getInstance().getComState();
        // Maps os.name onto AppContext.osType: Windows is 0, Mac is 1 and Linux is 2. Any other OS
        // leaves osType at the value AppContext already holds.
        if(os.startsWith("Windows"))
            AppContext.osType = 0;
        else if(os.startsWith("Linux"))
            AppContext.osType = 2;
        else if(os.startsWith("Mac"))
            AppContext.osType = 1;

        // args[0] is a single string of '@'-separated key=value pairs, such as
        // "productkey=K@room_id=5", which sets productKey to "K" and roomId to "5". Tokens with no
        // '=' and unknown keys are skipped. Because the split is at the first '=', a value may
        // itself contain '='.
        if(args.length > 0)
        {
            ByteTokenizer bt = new ByteTokenizer(args[0], "@");
            while(bt.hasMore())
            {
               String token = bt.next();
               int idx;
               if((idx = token.indexOf('=')) != -1)
               {
                    String key = token.substring(0, idx);
                    String value = token.substring(idx+1);
                    System.out.println(key);
                    if(key.equals("productkey"))
                        comState.productKey = value;
                    else if(key.equals("url_userwait"))
                        comState.userWaitUrl = value;
                    else if(key.equals("url_userchat"))
                        comState.userChatUrl = value;
                    else if(key.equals("url_closechat"))
                        comState.closeChatUrl = value;
                    else if(key.equals("url_viewerinit"))
                        comState.viewerInitUrl = value;
                    else if(key.equals("encurid"))
                        comState.encurid = value;
                    else if(key.equals("room_id"))
                        comState.roomId = value;
                    else if(key.equals("room_guid"))
                        comState.roomGuid = value;
                    else if(key.equals("userId"))
                        comState.userId = value;
                    else if(key.equals("userPwd"))
                        comState.userPwd = value;
                    else if(key.equals("user_name"))
                    {
                        // user_name arrives Base64 encoded and is decoded to UTF-8 text. If
                        // decoding throws an IOException the exception is swallowed and userName
                        // keeps whatever value UserInfo already had.
                        BASE64Decoder decoder = new BASE64Decoder();
                        try
                        {
                            value = new String(decoder.decodeBuffer(value),"UTF-8");
                            comState.userName = value;
                        }
                        catch (IOException e)
                        {}
                    }
                    else if(key.equals("url_sessiontransfer"))
                        comState.sessionTransferUrl = value;
                    else if(key.equals("url_sessiontransfer_check"))
                        comState.sessionTransferCheckUrl = value;
                    else if(key.equals("url_viewfavorite"))
                        comState.viewFavoriteUrl = value;
                    else if(key.equals("url_viewfilebox"))
                        comState.viewFileBoxUrl = value;
                    else if(key.equals("url_usermchat"))
                        comState.userMChatUrl =  value;
                    else if(key.equals("wcid"))
                        comState.wcid =  value;
                    else if(key.equals("url_sales_connect") || key.equals("url_sales_connect_check"))
                    {
                    }
                    else if(key.equals("localserverport"))
                    	comState.localServerPort = value;
                    else if(key.equals("localport"))
                    	comState.localPort = value;
                    else if(key.equals("runtype"))
                        comState.runType = value;
                   	else if(key.equals("agentport"))
                		comState.agentPort = value;
                    else if(key.equals("proxyUse"))
                    	comState.proxyUse = value;
                    else if(key.equals("proxyIP"))
                        comState.proxyIp = value;
                    else if(key.equals("proxyPort"))
                        comState.proxyPort = value;
                    else if(key.equals("proxyID"))
                        comState.proxyId = value;
                    else if(key.equals("proxyPass"))
                        comState.proxyPass = value;
                    else if(key.equals("textsize"))
                        comState.textSize =  value;
                    else if(key.equals("networkmode"))
                        comState.networkMode = value;
                    else if(key.equals("controlmode"))
                        comState.controlMode = value;
                    else if(key.equals("colormode"))
                        comState.colorMode = value;
                    else if(key.equals("screenquality"))
                        comState.screenQuality = value;
                    else if(key.equals("removebackground"))
                        comState.removeBackground = value;
                    else if(key.equals("drawborder"))
                        comState.drawBorder = value;
                    else if(key.equals("autorecord"))
                        comState.autoRecord = value;
                    else if(key.equals("config_function"))
                        comState.configFunction =  value;
                    else if(key.equals("url_report"))
                        comState.reportUrl =  value;
                    else if(key.equals("viewerlock"))
                        comState.viewerLock = value;
                    else if(key.equals("viewerlocktime"))
                        comState.viewerLockTime = value;

               }
            }

            // Built only when arguments exist. Without them userLabel stays null.
            userLabel = comState.userName + "("+comState.userId+")";
        }

        // The bundle is loaded after argument parsing. It has to exist before S_REMOTEREQ and
        // S_MSG_REMOTECONTROL are looked up while the widgets are built.
        AppContext.getInstance().loadBundle();
        messages = AppContext.getInstance().getBundle();

        // On Mac the shell gets a native title bar with close, minimize and maximize. On every
        // other OS it has no trim, and the custom bars built below act as its frame.
        if(AppContext.osType == 1)
        {
            shell = new Shell(SWT.CLOSE | SWT.TITLE | SWT.MIN | SWT.MAX);
        }
        else
        {
            shell = new Shell(display, SWT.NO_TRIM);
        }

        // Only the exact string "true" turns the proxy on. proxyUse must be non-null here, or
        // equals throws.
        if(comState.proxyUse.equals("true")) {
        	AppContext.useProxy = true; 
		}

		// Runs before the SpriteButtons and the Mac menu listener are created, because their
		// constructors take these Image fields.
		loadImages();

	    // Mac only. It adds and enables the About item in the application menu and registers a
	    // listener that receives the shell and the small icon image.
	    if(AppContext.osType == 1) {
			Application app = Application.getApplication();

				//Add an 'about' item to the global application menu:
			app.addAboutMenuItem();

				//Enable or disable the 'about' item in the global application menu.
			app.setEnabledAboutMenu(true);

			if(flashIconSmallImage != null) {
				System.out.println("flash32Img not null");
			}
			else {
				System.out.println("flash32Img null");
			}
			app.addApplicationListener(new AppleMenuListener(shell, flashIconSmallImage));
	    }


        // RegionLayout arranges the children by their RegionData: the spacers on LEFT and RIGHT,
        // the bars on TOP and BOTTOM, and the splitter in CENTER.
        shell.setLayout( new RegionLayout());
        shell.setText( "Chatting" );

        // Both side spacers report a fixed preferred size and ignore the hints. Their 6 px width
        // matches the 6 px corner images paintBottomBar draws at each end.
        leftSpacer = new Composite( shell, SWT.NONE )
        {
			public final Point computeSize(int wHint, int hHint, boolean changed)
			{
				return new Point( 6, 30 );
			}
        };
        leftSpacer.setLayoutData(new RegionLayout.RegionData(RegionLayout.LEFT));

        rightSpacer = new Composite( shell, SWT.NONE )
        {
			public final Point computeSize(int wHint, int hHint, boolean changed)
			{
				return new Point( 6, 30 );
			}
        };
        rightSpacer.setLayoutData(new RegionLayout.RegionData(RegionLayout.RIGHT));
        
		// A fixed 30 px high bar. With a null layout its sprite buttons keep whatever bounds are
		// set on them directly.
		topBar = new Composite( shell, SWT.NO_TRIM )
		{
			public final Point computeSize(int wHint, int hHint, boolean changed)
			{
				return new Point( 200, 30 );
			}
        };
        topBar.setLayoutData(new RegionLayout.RegionData(RegionLayout.TOP));
        topBar.setLayout( null );

		// The two trailing numbers are passed to SpriteButton as given; the top buttons use 27 and
		// 23, close and minimize 20 and 20.
		topButton1 = new SpriteButton(topBar, topButton1Image, 27, 23);
		topButton2 = new SpriteButton(topBar, topButton2Image, 27, 23);
		closeButton = new SpriteButton(topBar, closeButtonImage, 20, 20);
		minimizeButton = new SpriteButton(topBar, minimizeButtonImage, 20, 20);
		userButton = new SpriteButton(topBar, userBannerImage, 13, 19);

		// Its 33 px height equals the 27 px upper strip plus the 6 px lower strip that
		// paintBottomBar draws.
		bottomBar = new Composite( shell, SWT.NO_TRIM )
		{
			public final Point computeSize(int wHint, int hHint, boolean changed)
			{
				return new Point( 200, 33 );
			}
        };
        bottomBar.setLayoutData(new RegionLayout.RegionData(RegionLayout.BOTTOM));

		bottomButton1 = new SpriteButton(bottomBar, downButton1Image, 26, 24);
		bottomButton2 = new SpriteButton(bottomBar, downButton2Image, 26, 24);
		bottomButton3 = new SpriteButton(bottomBar, downButton3Image, 26, 24);
		bottomButton4 = new SpriteButton(bottomBar, downButton4Image, 26, 24);

        
        // define colors
        frameColor = new Color(display, 0x66, 0x66, 0x66);
        lightColor = new Color(display, 0xff, 0xff, 0xff);
        fillColor = new Color(display, 0xaa, 0xaa, 0xaa);
        buttonTextColor = new Color(display, 0xff, 0xff, 0xff);
        darkTextColor = new Color(display, 0x00, 0x00, 0x00);
        new Color(display, 0xff, 0xff, 0xff);
        cyanLightColor = new Color(display, 0xcc, 0xff, 0xff);
        cyanColor = new Color(display, 0x00, 0xcc, 0xcc);
        disabledTextColor = new Color(display, 0x99, 0x99, 0x99);

        // The vertical SashForm stacks guestPane, remoteRequestPane and chatPane in the order they
        // are created. The sash bar between them is 5 px thick.
        splitter = new SashForm(shell, SWT.VERTICAL);
        splitter.SASH_WIDTH = 5;
        splitter.setLayoutData(new RegionLayout.RegionData(RegionLayout.CENTER));
        splitter.setLayout( null );

        guestPane = new Composite(splitter, SWT.NONE );
        guestPane.setLayout(new FillLayout());
        guestPane.setBackground(new Color(display, 0x00, 0xff, 0xff));
        guestBrowser = new Browser(guestPane, SWT.NONE);

        // The null layout keeps SWT from moving the button, so the bounds that layoutRequestButton
        // sets stay in place.
        remoteRequestPane = new Composite(splitter, SWT.BORDER);
        new GridLayout(1, false);
        remoteRequestPane.setLayout(null);
        remoteRequestPane.setBackground(new Color(Display.getCurrent(), 0xcc, 0xff, 0xff));

        remoteRequestButton = new Button(remoteRequestPane, SWT.PUSH | SWT.CENTER);
        remoteRequestButton.setText( messages.getString("S_REMOTEREQ") );
        // Paints over the native button: a vertical gradient from buttonTextColor to
        // cyanLightColor, a 2 px cyan border, and the label in dark text, or grey when the button
        // is disabled.
        remoteRequestButton.addPaintListener( new PaintListener()
        {
            public final void paintControl(PaintEvent paintEvent)
            {
                GC gc = paintEvent.gc;

                int buttonWidth = remoteRequestButton.getSize().x;
                int buttonHeight = remoteRequestButton.getSize().y;

                gc.setForeground(buttonTextColor);
                gc.setBackground(cyanLightColor);
                gc.fillGradientRectangle(0, 0, buttonWidth, buttonHeight, true);

                gc.setForeground(cyanColor);

                gc.setLineWidth(2);
                gc.drawRectangle(0, 0, buttonWidth - 1, buttonHeight - 1);

                // Centers the label horizontally. For a 100 px button and a 60 px wide label,
                // textX = 50 - 30 = 20. The label is always drawn at y = 6.
                int textWidth = gc.textExtent(messages.getString("S_REMOTEREQ")).x;

                int textX = (buttonWidth/2 - textWidth/2);

                if( remoteRequestButton.isEnabled() )
                	gc.setForeground(darkTextColor);
                else
                	gc.setForeground(disabledTextColor);
                	

                gc.drawText( messages.getString("S_REMOTEREQ"), textX, 6, true );
            }
        } );

        // Draws a box that fills the middle half of the pane's width and writes the invitation
        // text inside it, split over two lines when it does not fit.
        remoteRequestPane.addPaintListener( new PaintListener()
        {
            public final void paintControl(PaintEvent paintEvent)
            {
                GC gc = paintEvent.gc;

                int paneWidth = remoteRequestPane.getSize().x;
                int paneHeight = remoteRequestPane.getSize().y;

                gc.setForeground( frameColor );
                gc.setLineWidth( 2 );
                // For a 400x120 pane the frame is at x=100, y=8, 200 wide and 100 high. The
                // gradient fill is inset by 1 px: x=101, y=9, 198 wide and 98 high.
                gc.drawRectangle( paneWidth/4, 8, paneWidth/2, paneHeight - 16 - 4 );

                gc.setForeground(lightColor);
                gc.setBackground(fillColor);

                gc.fillGradientRectangle( paneWidth/4+1, 9, paneWidth/2 - 2, paneHeight - 16 - 4 - 2, true );

                gc.setForeground( darkTextColor );

                String inviteText = messages.getString("S_MSG_REMOTECONTROL");

                // split the text into two lines when it is wider than the box
                int textWidth = gc.textExtent(inviteText.substring(0,1)).x;
                // The number of characters that fit is estimated from the width of the first
                // character only. For a 400 px pane, textMaxWidth = (200-2)-10 = 188; with a 12 px
                // first character maxChar = 15, so a 20-character text splits into 15 characters
                // and 5 characters.
                int textMaxWidth = ((paneWidth/2-2)-10);

                int maxChar = textMaxWidth/textWidth;

                String firstText;
                String secondText = "";

                if(maxChar < inviteText.length())
                {
                	firstText = inviteText.substring(0,maxChar);
                	secondText = inviteText.substring(maxChar, inviteText.length() );
                }
                else
                {
                	firstText = inviteText;
                }
                
                int firstWidth = gc.textExtent(firstText).x;
                int secondWidth = gc.textExtent(secondText).x;

                int firstX = (paneWidth/2 - firstWidth/2);
                int secondX = (paneWidth/2 - secondWidth/2);

                
                if(secondText.equals(""))
                    gc.drawText( firstText, firstX, paneHeight/4, true );
                else
                {
                        gc.drawText( firstText, firstX, paneHeight/5, true );
                        gc.drawText( secondText, secondX, paneHeight/5+20, true);
                }

                // Re-centers the button on every paint, as well as on resize, so it follows the
                // pane's current size.
                layoutRequestButton();
            }
        } );

        // Holds chatBrowser. It is the third child of the splitter.
        chatPane = new Composite(splitter, SWT.NONE);
        chatPane.setLayout(new FillLayout());
        chatPane.setBackground(new Color(Display.getCurrent(), 0x00, 0x00, 0x00));

        chatBrowser = new Browser(chatPane, SWT.NONE);

        // Add listener to handle repaint background
        addRepaintListener(chatPane);

        // show only the guest pane at start
        if (guestPane == splitter.getMaximizedControl())
        {
            splitter.setMaximizedControl(null);
        }
        else
        {
            splitter.setMaximizedControl(guestPane);
        }

        splitter.setBounds(50, 200, 10, 10);

        // Keeps the request button centered whenever the pane changes size.
        remoteRequestPane.addListener(SWT.Resize, new Listener()
        {
            public void handleEvent(Event event)
            {
            	System.out.println("lee ha neul");
                layoutRequestButton();
            }
        });

        // Add listeners, resize handlers and viewer paths
        initializeWindow();

		// set up window graphics
        shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
		// pack computes a preferred size, but the next two calls replace it with a fixed 450x550
		// size, which is also the minimum size the user can shrink to.
		shell.pack();
		shell.setSize(450, 550);
		shell.setMinimumSize(450, 550);
		shell.open();

		self = this;

        // Called again after open, so the button is positioned from the pane's real bounds and not
        // from its size before layout.
        layoutRequestButton();

        startSalesThread();	    // start Sales connection thread

        // "viewerchild" connects out as run type 1 to comState.localPort. Otherwise a non-empty
        // localServerPort starts the listener, and with neither no IPC thread starts. parseInt
        // throws NumberFormatException here if localServerPort is not a number.
        if(comState.runType.equals("viewerchild"))
		{
			// viewer에서 child thread를 실행한다.
			ipcPort = Integer.parseInt(comState.localServerPort);
		    startViewerChildThread();
		}
		else if(comState.localServerPort.length() > 0)
		{
        	// listen를 실행한다.
			ipcPort = Integer.parseInt(comState.localServerPort);
		    startListenerThread();
		}

		// Event loop
		while(!shell.isDisposed())
		{
			if(!display.readAndDispatch())
			    display.sleep();
		}

    	// After the window closes, a single 'C' is written to the agent session if it is still
    	// connected. Any exception is only printed, so the shutdown steps below always run.
    	try
		{
	        if (salesIpc != null && salesIpc.isConnected())
			{
	            salesIpc.writeChar('C');
	            System.out.println("Write IPC_CLOSE");
	        }
	    }
    	catch (Exception exception)
    	{
	        exception.printStackTrace();
	    }

        // Blocks the start*Thread methods from creating new threads while the process tears down.
        closing = true;

        // The widgets were disposed with the shell, so only the images this class created remain
        // to be freed.
        topCenterCenterImage.dispose();
        topCenterRightImage.dispose();
        topCenterLeftImage.dispose();
        topBackgroundImage.dispose();
        topRightImage.dispose();
        topLeftImage.dispose();
        topButton1Image.dispose();
        topButton2Image.dispose();
        closeButtonImage.dispose();
        minimizeButtonImage.dispose();
        userBannerImage.dispose();
        top2LeftImage.dispose();
        top2RightImage.dispose();
        top3CenterUpImage.dispose();
        top3CenterDownImage.dispose();
        top3LeftImage.dispose();
        top3RightImage.dispose();
        buttonsBackLeftImage.dispose();
        buttonsBackRightImage.dispose();
        buttonsBackImage.dispose();
        companyBannerImage.dispose();
        downButton1Image.dispose();
        downButton2Image.dispose();
        downButton3Image.dispose();
        downButton4Image.dispose();
        flashIconSmallImage.dispose();
        flashIconImage.dispose();

		// The close-chat request is sent before the display is disposed and the JVM exits with
		// status 0.
		ChatHttpClient comManager = AppContext.getInstance().getComManager();
		comManager.sendCloseChat();

        display.dispose();

		System.out.println("********************* End Chatting");
        System.exit(0);
	}

	/**
	 * Both port setters only store the value. The next startIpcThread and the next viewer command
	 * line pick it up, and a running session is not affected.
	 */
	private void updateLocalPort(int port)
    {
    	ipcPort = port;
    }

    public final void setLocalPort(int port)
    {
    	ipcPort = port;
    }

    final void setViewerProcess(Process process)
    {
    	viewerProcess = process;
    }
    
    /**
     * BackgroundPainter receives this window and is called on every paint of the given pane.
     */
    private void addRepaintListener(Composite pane)
    {
        pane.addPaintListener( new BackgroundPainter(this) );
    }

    /**
     * Starts a ConnectThread for the listener side, unless closing is set. Each call replaces the
     * ipcThread reference.
     */
    void startListenerThread()
    {
		if(closing)
		    return;

		this.ipcThread = new ConnectThread(this);

        ipcThread.start();
    }
    
    /**
     * Reloads the bundle into messages. Text already placed on widgets is not updated; only later
     * getString calls see the new bundle.
     */
    private void reloadMessages()
    {
        AppContext.getInstance().loadBundle();
        messages = AppContext.getInstance().getBundle();
    }

    /**
     * Builds a run-type 0 ChatSession on the new thread that listens on ipcPort with forced
     * restart, then blocks in runMessageLoop. When the loop returns, reconnecting is cleared so
     * later interruptions trigger restarts again.
     */
    private void startIpcThread()
    {
		if(closing)
		    return;

        ipcThread = new Thread()
        {
        	public final void run()
        	{
                ipc = new ChatSession(self);
                ipc.setRunType(0);
		    	ipc.setListenPort(ipcPort);
		        ipc.setForceRestart( true );
			    ipc.connect();
			    ipc.runMessageLoop();

			    reconnecting = false;
			}
        };
        ipcThread.start();
    }

    /**
     * Builds a run-type 1 ChatSession that connects to comState.localPort. The port is parsed
     * inside the thread, so a bad value ends only this thread.
     */
    private void startViewerChildThread()
    {
		if(closing)
		    return;

        childIpcThread = new Thread()
        {
        	public final void run()
        	{
        		UserInfo comState = AppContext.getInstance().getComState();
                ipc = new ChatSession(self);
                ipc.setRunType(1);
				ipc.setPort(Integer.parseInt(comState.localPort));				
			    ipc.connect();				
			    ipc.runMessageLoop();
			}
        };
        childIpcThread.start();
    }

    /**
     * Sets reconnecting first, so the interruption that stopping the session causes is not treated
     * as a lost connection and restarted a second time.
     */
    private void restartIpcSession()
    {
        reconnecting = true;
        stopIpcThreads();
        startIpcThread();
    }

    /**
     * Connects only when the agent port is already taken by another socket. For example, if
     * nothing listens on agentPort, binding it succeeds, isPortFree returns true and no thread
     * starts. parseInt runs on the caller's thread and throws if agentPort is not numeric.
     */
    private void startSalesThread()
    {
		if(closing)
	    return;

		UserInfo comState = AppContext.getInstance().getComState();
		if(isPortFree(Integer.parseInt(comState.agentPort)))
	    return;

        salesThread = new Thread()
        {
        	public final void run()
        	{
        		UserInfo comState = AppContext.getInstance().getComState();
                salesIpc = new ChatSession(self);
                salesIpc.setRunType(2);
	            salesIpc.setPort( Integer.parseInt(comState.agentPort) );
   			    salesIpc.connect();
			    salesIpc.runMessageLoop();
			}
        };
        salesThread.start();
    }

    /**
     * Writes 'N', then a 4-byte length and the name bytes, then a 4-byte length and the mail
     * bytes. The bytes use the platform default charset. A name "ab" is sent as 02 00 00 00 'a'
     * 'b'. It does nothing if the record was already sent or the agent session is not connected.
     */
    private void sendNotification(final String userName, final String userMail)
    {
        if(chatInfoSent)
            return;

        try
		{
			if (salesIpc == null || !salesIpc.isConnected())
			    return;

            salesIpc.writeChar('N');

            byte[] nameSize = encodeLength(userName.getBytes().length);
            salesIpc.writeBytes(nameSize, 0, 4);
            salesIpc.writeBytes(userName.getBytes(), 0, userName.getBytes().length);

            byte[] userEmailSize = encodeLength(userMail.getBytes().length);
            salesIpc.writeBytes(userEmailSize, 0, 4);
            salesIpc.writeBytes(userMail.getBytes(), 0, userMail.getBytes().length);

			chatInfoSent = true;
            return;
        }
		catch (IOException ioException)
		{
            ioException.printStackTrace();
        }
    }
    
    /**
     * Writes the single command byte 'T' to the agent session when it is connected. An IOException
     * is only printed.
     */
    private void sendTransferCommand()
    {
        try
		{
			if (salesIpc == null || !salesIpc.isConnected())
			    return;

            salesIpc.writeChar('T');
            return;
        }
		catch (IOException ioException)
		{
            ioException.printStackTrace();
        }
    }

    /**
     * Writes 'C' to the agent session when it is connected. It catches every Exception, not just
     * IOException.
     */
    private void sendCloseCommand()
    {
    	try
		{
			if (salesIpc == null || !salesIpc.isConnected())
			    return;

            salesIpc.writeChar('C');
	        System.out.println("Write IPC_CLOSE");
            return;
        }
		catch (Exception exception)
		{
            exception.printStackTrace();
        }
    }

  	/**
  	 * Encodes the length least significant byte first. For example, 300 (0x12C) becomes 2C 01 00
  	 * 00. Negative values keep their sign bits in the top byte.
  	 */
  	private static byte[] encodeLength(int len)
  	{
  		byte[] encoded = new byte[4];
  		
  		encoded[0] = (byte)len;
  		encoded[1] = (byte)(len >> 8);
  		encoded[2] = (byte)(len >> 16);
  		encoded[3] = (byte)(len >> 24);
  		
  		return encoded;
  	}

    /**
     * Opens a ServerSocket on the port and closes it again. Any failure, including a port that is
     * already bound or out of range, counts as in use, so the method returns false.
     */
    private static boolean isPortFree(int port)
	{
		boolean inUse = false;

		try
		{
		    ServerSocket testServerSocket = new ServerSocket(port);
		    testServerSocket.close();
		}
		catch(Exception e)
		{
		    inUse = true;
		}

		return !inUse;
    }

    /**
     * Closes the session before interrupting the threads and nulls every reference.
     * handleIpcInterrupt then sees no session, and the next start method creates fresh ones.
     */
    private void stopIpcThreads()
    {
		if(ipc != null)
		{
	        ipc.close();
	        ipc = null;
		}

        if(ipcThread != null)
        {
            ipcThread.interrupt();
            ipcThread = null;
        }

        if(childIpcThread != null)
        {
            childIpcThread.interrupt();
            childIpcThread = null;
        }

        ipc = null;
    }

    /**
     * Closes the agent session and interrupts its thread, then clears both fields so that
     * startSalesThread can build new ones.
     */
    private void stopSalesThread()
    {
        if(salesIpc != null)
		{
            salesIpc.close();
            salesIpc = null;
        }

        if(salesThread != null)
        {
            salesThread.interrupt();
            salesThread = null;
        }
    }

	/**
	 * Entry point when the IPC link breaks. It does nothing during a deliberate restart, during
	 * shutdown or when no session exists. Otherwise it rebuilds the same kind of session: run type
	 * 0 through startIpcThread, any other type through startViewerChildThread. In this class ipc
	 * only ever holds run type 0 or 1.
	 */
	public final void handleIpcInterrupt()
	{
		if (reconnecting)
		    return;

		if (shuttingDown)
		    return;

		if (ipc == null)
		    return;

		System.out.println("interruptIPCThread run .... ");

		if (ipc.getRunType() == 0)
		{
			stopIpcThreads();
			startIpcThread();
		}
		else
		{
			stopIpcThreads();
			startViewerChildThread();
		}
    }

	/**
	 * Drops and rebuilds the agent connection unless shutdown has begun. The rebuild still depends
	 * on the agent port being occupied (see startSalesThread).
	 */
	public final void restartSalesConnection()
	{
		if (shuttingDown)
		    return;

		stopSalesThread();

		startSalesThread();
	}

    /**
     * Attaches all input, resize, close and browser listeners, creates the resize grip and builds
     * the viewer classpath. It needs every widget created by the constructor to exist already.
     */
    private void initializeWindow()
    {
        // MAC
        if(AppContext.osType == 1)
        {
        	closeButton.hide(false);
        	minimizeButton.hide(false);
        }

        lightBlueColor = new Color(display, 0xd6, 0xed, 0xf9);
        darkBlueColor = new Color(display, 0x00, 0x3c, 0x54);

        // MAC
        if(AppContext.osType != 1)
        {
            // Drag-to-move is added only when the shell has no trim. The Mac shell has a native
            // title bar (SWT.TITLE) that already moves the window.
            DragMoveListener listener = new DragMoveListener( this );

            topBar.addListener( SWT.MouseDown, listener );
            topBar.addListener( SWT.MouseUp, listener );
            topBar.addListener( SWT.MouseMove, listener );
        }

        // Mouse input on the top bar goes to MaximizeToggleListener, which is added on every OS.
        topBar.addMouseListener( new MaximizeToggleListener(this) );

        ControlListener noopControlListener = new NoopControlListener(this);
        remoteRequestPane.addControlListener(noopControlListener);

        // resize grip, placed at the bottom right of the bottom bar
        resizeGrip = new ResizeGrip( bottomBar, shell, 4 );

		// SWT.Close on the shell goes to VisibilityToggleListener.
		Listener vtl = new VisibilityToggleListener(this);

		shell.addListener( SWT.Close, vtl );

		Listener tel = new TabEventListener(this);

        // The refresh task is wrapped in a SyncExecThread and handed to the listener registered
        // for SWT.Show on the shell.
        UrlRefreshTask task = new UrlRefreshTask(this);
        SyncExecThread thread = new SyncExecThread(this, task);

        Listener pvl = new StartOnEventListener(this, thread);

		shell.addListener( SWT.Show, pvl );

		// One TabEventListener handles every sprite button. The top buttons also get MouseUp,
		// while the four bottom buttons receive only MouseDown, Enter and Exit.
		topButton1.addListener(SWT.MouseDown, tel );
		topButton1.addListener(SWT.MouseEnter, tel);
		topButton1.addListener(SWT.MouseExit, tel);
		topButton1.addListener(SWT.MouseUp, tel);

		topButton2.addListener(SWT.MouseDown, tel);
		topButton2.addListener(SWT.MouseEnter, tel);
		topButton2.addListener(SWT.MouseExit, tel);
		topButton2.addListener(SWT.MouseUp, tel);

		closeButton.addListener(SWT.MouseDown, tel);
		closeButton.addListener(SWT.MouseEnter, tel);
		closeButton.addListener(SWT.MouseExit, tel);
		closeButton.addListener(SWT.MouseUp, tel);

		minimizeButton.addListener(SWT.MouseDown, tel);
		minimizeButton.addListener(SWT.MouseEnter, tel);
		minimizeButton.addListener(SWT.MouseExit, tel);
		minimizeButton.addListener(SWT.MouseUp, tel);

		bottomButton1.addListener(SWT.MouseDown, tel);
		bottomButton1.addListener(SWT.MouseEnter, tel);
		bottomButton1.addListener(SWT.MouseExit, tel);

		bottomButton2.addListener(SWT.MouseDown, tel);
		bottomButton2.addListener(SWT.MouseEnter, tel);
		bottomButton2.addListener(SWT.MouseExit, tel);

		bottomButton3.addListener(SWT.MouseDown, tel);
		bottomButton3.addListener(SWT.MouseEnter, tel);
		bottomButton3.addListener(SWT.MouseExit, tel);

		bottomButton4.addListener(SWT.MouseDown, tel);
		bottomButton4.addListener(SWT.MouseEnter, tel);
		bottomButton4.addListener(SWT.MouseExit, tel);

		// The request button is wired for MouseUp only.
		remoteRequestButton.addListener(SWT.MouseUp, tel);

		// Guest-browser navigations go to BrowserLocationHandler, which is given this window.
		// Chat-browser navigations go to BrowserLocationLogger.
		guestBrowser.addLocationListener(new BrowserLocationHandler( this ));

		chatBrowser.addLocationListener(new BrowserLocationLogger( this ));        

        addAllResizeListeners();

        String osName = System.getProperty( "os.name" );

        // The viewer jars and native library are expected in the process working directory.
        workingDir = System.getProperty("user.dir");

        // Windows paths are joined with a backslash and include one extra jar; Mac paths are
        // joined with '/'. No branch exists for any other OS, so jarPaths and nativePaths stay
        // null there.
        if(osName.startsWith("Windows"))
        {
            String[] temp = new String[] { "viewer.jar", "viewer_res.jar", "http_common_sy.jar", "commons-codec-1.3.jar", "commons-logging-1.1.1.jar", "jogl.jar", "jst.jar", "agent.jar", "eawt_win.jar"};
            jarPaths = new String[temp.length];

            for(int i=0; i<temp.length; i++)
                jarPaths[i] = workingDir + "\\" + temp[i];

            temp = new String[] { "jzlib.dll" };
            nativePaths = new String[temp.length];

            for(int i=0; i<temp.length; i++)
                nativePaths[i] = workingDir + "\\" + temp[i];
        }
        else if(osName.startsWith("Mac"))
        {
            String[] temp = new String[] { "viewer.jar", "viewer_res.jar", "http_common_sy.jar", "commons-codec-1.3.jar", "commons-logging-1.1.1.jar", "jogl.jar", "jst.jar", "agent.jar"};
            jarPaths = new String[temp.length];

            for(int i=0; i<temp.length; i++)
                jarPaths[i] = workingDir + "/" + temp[i];

            temp = new String[] { "libjzlib.jnilib" };
            nativePaths = new String[temp.length];

            for(int i=0; i<temp.length; i++)
                nativePaths[i] = workingDir + "/" + temp[i];
        }
    }

    /**
     * Registers the same listeners and resize grip that initializeWindow does, but does not build
     * the jar paths. Calling it after initializeWindow adds a second copy of each listener and a
     * second grip.
     */
    private void addListeners()
    {
        // MAC
        if(AppContext.osType != 1)
        {
        	DragMoveListener listener = new DragMoveListener( this );

			topBar.addListener( SWT.MouseDown, listener );
			topBar.addListener( SWT.MouseUp, listener );
			topBar.addListener( SWT.MouseMove, listener );
        }

        topBar.addMouseListener( new MaximizeToggleListener(this) );

        ControlListener noopControlListener = new NoopControlListener(this);
        remoteRequestPane.addControlListener(noopControlListener);

        // resize grip, placed at the bottom right of the bottom bar
        resizeGrip = new ResizeGrip( bottomBar, shell, 4 );

		Listener vtl = new VisibilityToggleListener(this);

		shell.addListener( SWT.Close, vtl );

		Listener tel = new TabEventListener(this);

        UrlRefreshTask task = new UrlRefreshTask(this);
        SyncExecThread thread = new SyncExecThread(this, task);

        Listener pvl = new StartOnEventListener(this, thread);

		shell.addListener( SWT.Show, pvl );

		topButton1.addListener(SWT.MouseDown, tel );
		topButton1.addListener(SWT.MouseEnter, tel);
		topButton1.addListener(SWT.MouseExit, tel);
		topButton1.addListener(SWT.MouseUp, tel);

		topButton2.addListener(SWT.MouseDown, tel);
		topButton2.addListener(SWT.MouseEnter, tel);
		topButton2.addListener(SWT.MouseExit, tel);
		topButton2.addListener(SWT.MouseUp, tel);

		closeButton.addListener(SWT.MouseDown, tel);
		closeButton.addListener(SWT.MouseEnter, tel);
		closeButton.addListener(SWT.MouseExit, tel);
		closeButton.addListener(SWT.MouseUp, tel);

		minimizeButton.addListener(SWT.MouseDown, tel);
		minimizeButton.addListener(SWT.MouseEnter, tel);
		minimizeButton.addListener(SWT.MouseExit, tel);
		minimizeButton.addListener(SWT.MouseUp, tel);

		bottomButton1.addListener(SWT.MouseDown, tel);
		bottomButton1.addListener(SWT.MouseEnter, tel);
		bottomButton1.addListener(SWT.MouseExit, tel);

		bottomButton2.addListener(SWT.MouseDown, tel);
		bottomButton2.addListener(SWT.MouseEnter, tel);
		bottomButton2.addListener(SWT.MouseExit, tel);

		bottomButton3.addListener(SWT.MouseDown, tel);
		bottomButton3.addListener(SWT.MouseEnter, tel);
		bottomButton3.addListener(SWT.MouseExit, tel);

		bottomButton4.addListener(SWT.MouseDown, tel);
		bottomButton4.addListener(SWT.MouseEnter, tel);
		bottomButton4.addListener(SWT.MouseExit, tel);

		remoteRequestButton.addListener(SWT.MouseUp, tel);

        guestBrowser.addLocationListener(new BrowserLocationHandler( this ));

        chatBrowser.addLocationListener(new BrowserLocationLogger( this ));        
    }

    /**
     * Replaces the encurid value in a URL with its URL-encoded form and leaves the rest unchanged.
     * The offset 8 is the length of "encurid=". For example "a?encurid=x/y&b=1" becomes
     * "a?encurid=x%2Fy&b=1". A URL with no "encurid" text is returned as is.
     */
    private static String encodeEncurid(String url)
    {
    	String encodeStr = "encurid";
    	String newurl = null;

    	if(url.contains(encodeStr) == false)
    		return url;

    	int startIdx;
    	int endIdx;

    	String front;
        String rear = "";
        String encurid;

    	startIdx =  url.indexOf( "encurid=" );
		endIdx =  url.indexOf( "&", startIdx );

		front = url.substring(0,startIdx+8);

		// When another parameter follows, the value ends at the next '&' and the rest is kept in
		// rear. Otherwise the value runs to the end of the string.
		if(endIdx > startIdx) {
			rear = url.substring(endIdx);
			encurid = url.substring(startIdx+8, endIdx);
		}
		else {
			encurid = url.substring(startIdx+8);
		}

      	encurid = URLEncoder.encode(encurid);

    	newurl = front+encurid+rear;
    	System.out.println("-------- encode_encurid url : "+newurl);

    	return newurl;
    }
    
    void handleGuestCommand(String url)
    {
    	int[] lens = { 4, 5 };
    	
    	String[] tag = new String[] { "@id:", "@opt:" };
    	String[] result = new String[] { "", "" };

    	int startIdx = 0;
    	int endIdx = 0;
    	
    	// Each tag is searched for from just past the previous tag. A value runs from the end of
    	// its tag (lens holds the tag lengths) to the start of the next tag, or to the end of the
    	// string for the last one.
    	for(int i=0; i < lens.length; i++)
    	{
    		int tagIdx =  url.indexOf( tag[i], startIdx );
    		if(tagIdx < 0)
    			return;
    		startIdx = tagIdx+1;
    		
	    	if( i+1 < lens.length)
	    		endIdx =  url.indexOf( tag[i+1], startIdx );
	    	else
	    		endIdx = url.length();

    		String temp = url.substring(tagIdx+lens[i], endIdx);
    		System.out.println(temp);
    		
	        // The id value is parsed but discarded. Only opt is kept.
	        switch(i)
	        {	
	        	case 0 :
					break;
	            default :
	            	result[1] = temp;
					break;
	         }
        }

    	String btn = result[1];

	   	// "9" maximizes the guest pane, which hides the other panes, and marks the window
	   	// disconnected so the bottom bar repaints without its buttons.
	   	if( btn.equals("9")) {
            System.out.println("guest chatting close");
    		splitter.setMaximizedControl(guestPane);
            afterConnected(false);
            return;
    	}

		// "8" sends the agent an 'N' record with an empty name and mail, at most once, and brings
		// the shell forward if it is hidden. Any other opt value does nothing.
		if( btn.equals("8")) {
			String sendName = "";
			String sendEmail = "";

		    if(chatInfoSent == false)
    		{
    		    try
    			{
    				if (salesIpc != null && salesIpc.isConnected())
    				{
    		            salesIpc.writeChar('N');

    		            byte[] name = encodeLength(sendName.getBytes().length);
    		            salesIpc.writeBytes(name, 0, 4);
    		            salesIpc.writeBytes(sendName.getBytes(), 0, sendName.getBytes().length);

    		            byte[] mail = encodeLength(sendEmail.getBytes().length);
    		            salesIpc.writeBytes(mail, 0, 4);
    		            salesIpc.writeBytes(sendEmail.getBytes(), 0, sendEmail.getBytes().length);
    					chatInfoSent = true;
    				}
    		    }
    			catch (IOException ioException)
    			{
    	            ioException.printStackTrace();
    	        }
        	}
            
    		if(shell.isVisible() == false ) {
                shell.setVisible(true);
                shell.setFocus();
                shell.forceActive();
    		}
			return;
		}

		return;
    }

    void handleMailCommand(String url)
    {
    	int[] lens = { 4, 5, 5 };
    	
    	String[] tag = new String[] { "@id:", "@url:", "@tag:" };
    	String[] result = new String[] { "", "", "" };

    	int startIdx = 0;
    	int endIdx = 0;
    	
    	for(int i=0; i < lens.length; i++)
    	{
    		int tagIdx =  url.indexOf( tag[i], startIdx );
    		if(tagIdx < 0)
    			return;

    		startIdx = tagIdx+1;

	    	if( i+1 < lens.length)
	    		endIdx =  url.indexOf( tag[i+1], startIdx );
	    	else
	    		endIdx = url.length();

    		final String temp = url.substring(tagIdx+lens[i], endIdx);
    		System.out.println(temp);

	        switch(i)
	        {	
	        	case 0 :
					break;
	        	case 1 :
	        		result[1] = encodeEncurid(temp);
					break;
	            default :
	            	result[2] = temp;
					break;
	         }
        }

    	final String btn = result[2];

    	final String mailUrl = result[1];

		ChatHttpClient comManager = AppContext.getInstance().getComManager();
		comManager.sendMail(mailUrl);

   		final UserInfo comState = AppContext.getInstance().getComState();

   		if(AppContext.osType == 0)
   			sendMailViaOutlook(comState.mailTo, comState.mailTitle,comState.mailBody);
   		else if(AppContext.osType == 1)
			sendMailtoUrl(comState.mailTo, comState.mailTitle,comState.mailBody);
  
   		return;
    }


    void openUrlInSafari(String url)
    {
    	int[] lens = { 4, 5 };
    	
    	String[] tag = new String[] { "@id:", "@url:" };
    	String[] result = new String[] { "", "" };

    	String openUrl = "";

    	int startIdx = 0;
    	int endIdx = 0;
    	
    	for(int i=0; i < lens.length; i++)
    	{
    		int tagIdx =  url.indexOf( tag[i], startIdx );
    		if(tagIdx < 0)
    			return;
    		startIdx = tagIdx+1;
    		
	    	if( i+1 < lens.length)
	    		endIdx =  url.indexOf( tag[i+1], startIdx );
	    	else
	    		endIdx = url.length();

    		final String temp = url.substring(tagIdx+lens[i], endIdx);
    		System.out.println(temp);
    		
	        switch(i)
	        {	
	        	case 0 :
					break;
	            default :
					try 
					{
						openUrl = new String(temp.getBytes(), "UTF-8");

						openUrl = encodeEncurid(openUrl);
						System.out.println("url5000 UTF-8 : "+openUrl);
					}
					catch (Exception e) 
					{
						e.printStackTrace();
					}
					
					break;
	         }
        }

        final Runtime runtime = Runtime.getRuntime();

        // Spaces become %20 so the URL stays one token for the open command.
        if(openUrl.contains(" "))
        {
            openUrl = openUrl.replaceAll(" ","%20");
        }
			           
        String cmd = "Open -a Safari "+openUrl;
       	System.out.println(cmd);

        try {
            // The array form of exec passes the URL as one argument. The cmd string built above is
            // only printed.
            runtime.exec(new String[] { "Open", "-a", "Safari", openUrl });
        }
        catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens the URL exactly as given, with no encoding. A failure to start the process is only
     * printed.
     */
    static void openInSafari(String url)
    {
		String[] cmd = { "Open", "-a", "Safari", url };
		try {
			Runtime.getRuntime().exec(cmd);
			}
		catch(Exception e) {
		   e.printStackTrace();
		}
    }

    /**
     * Sends mailUrl to the ChatHttpClient, then opens a mail from the fields in UserInfo. On
     * Windows it builds the command inline, in the same steps as sendMailViaOutlook; on Mac it
     * calls sendMailtoUrl.
     */
    private void sendMail(String mailUrl, String sendUrl)
    {
   		UserInfo comState = null;

   		ChatHttpClient comManager = AppContext.getInstance().getComManager();
		comManager.sendMail(mailUrl);

   		comState = AppContext.getInstance().getComState();

   		if(AppContext.osType == 0)
        {
            String to = comState.mailTo;
            String subject = comState.mailTitle;
            String body = comState.mailBody;

            if( !SystemToolkit.doesSupportRegistry() )
            {
                System.out.println("Registry Not Support");
            }
            else
            {
                RegistryManager registryManager = SystemToolkit.getRegistryManager();

                String regPath = "Outlook.Application\\CLSID";
                String regKey = "";

                RegistryKey localKey = registryManager.openRegistryKey(4, regPath);

        		try
        		{
                    String clsid = localKey.getStringProperty( regKey );

                    regPath = "CLSID\\" + clsid + "\\LocalServer32";
                    regKey = "";

                    localKey = registryManager.openRegistryKey(4, regPath);

                    String executablePath = localKey.getStringProperty( regKey );

    		        StringBuilder stringBuffer = new StringBuilder(body);
    		        int idx;
    		        String pattern = "\r\n";
    		        String replace = "%0D%0A";

    		        while((idx = stringBuffer.indexOf(pattern)) != -1)
    		            stringBuffer=stringBuffer.replace(idx, idx+pattern.length(), replace);

                    body = stringBuffer.toString();


                    String mailCommand = null;

                    if(executablePath.indexOf("OUTLOOK.EXE") != -1)
                        mailCommand = "mailto:"+to+"?subject="+subject+"&body="+body+"%20";
                    else
                        mailCommand = "/mailurl:mailto:"+to+"?subject="+subject+"&body="+body+"%20";

                    Runtime.getRuntime().exec(executablePath + " " + mailCommand);
                    return;
                }
        		catch(RegistryException registryException)
        		{
                    registryException.printStackTrace();
                }
        		catch (IOException e)
				{
					e.printStackTrace();
				}

            }
        }
        else if(AppContext.osType == 1)
        {
        	sendMailtoUrl(comState.mailTo, comState.mailTitle,comState.mailBody);

        }
    }

    /**
     * Finds the mail client by reading a class ID from the registry, then the default value of
     * CLSID\<id>\LocalServer32, which holds the executable path. It runs that executable with a
     * mailto argument. If the registry isn't supported it only logs; a registry or exec failure is
     * printed and nothing is launched.
     */
    static void sendMailViaOutlook(String mailTo, String mailSubject, String mailBody)
    {
        if( !SystemToolkit.doesSupportRegistry() )
        {
            System.out.println("Registry Not Support");
        }
        else
        {
            RegistryManager registryManager = SystemToolkit.getRegistryManager();

            String regPath = "Outlook.Application\\CLSID";
            String regKey = "";

            RegistryKey localKey = registryManager.openRegistryKey(4, regPath);

    		try
    		{
                String clsid = localKey.getStringProperty( regKey );

                regPath = "CLSID\\" + clsid + "\\LocalServer32";
                regKey = "";

                localKey = registryManager.openRegistryKey(4, regPath);

                String executablePath = localKey.getStringProperty( regKey );

    	        StringBuilder stringBuffer = new StringBuilder(mailBody);
    	        int idx;
    	        String pattern = "\r\n";
    	        String replace = "%0D%0A";

    	        // CRLF pairs in the body become %0D%0A so each line break survives inside the
    	        // one-line mailto argument.
    	        while((idx = stringBuffer.indexOf(pattern)) != -1)
    	            stringBuffer=stringBuffer.replace(idx, idx+pattern.length(), replace);

    	        mailBody = stringBuffer.toString();

                String mailUrl = null;

                // When the path contains the checked executable name, the mailto URL is passed
                // directly. Any other client gets it with a "/mailurl:" prefix.
                if(executablePath.indexOf("OUTLOOK.EXE") != -1)
                    mailUrl = "mailto:"+mailTo+"?subject="+mailSubject+"&body="+mailBody+"%20";
                else
                    mailUrl = "/mailurl:mailto:"+mailTo+"?subject="+mailSubject+"&body="+mailBody+"%20";

                Runtime.getRuntime().exec(executablePath + " " + mailUrl);
                return;
            }
    		catch(RegistryException registryException)
    		{
                registryException.printStackTrace();
            }
    		catch (IOException e)
			{
				e.printStackTrace();
			}

        }
    }

    /**
     * Runs "open mailto:…" with a URL-encoded subject and body. URLEncoder turns spaces into '+'
     * and a literal '+' into %2B, so every '+' after the address came from a space and is
     * rewritten to %20; "Hi there" becomes "Hi%20there". Scanning from addressEnd leaves any '+'
     * in the address untouched.
     */
    static void sendMailtoUrl(String mailTo, String mailSubject, String mailBody)
    {
        try
        {
            //--- Build URL String
            String mailtoUrl = "open mailto:";
            mailtoUrl += mailTo;
            int addressEnd = mailtoUrl.length();

            //--- URL encode subject and body
            mailSubject = URLEncoder.encode(mailSubject,"UTF-8");
            mailtoUrl += ("?subject=" + mailSubject);

            mailBody = URLEncoder.encode(mailBody,"UTF-8");
            mailtoUrl += ("&body=" + mailBody);

            // encoded spaces of subject and body come out as '+', send them as %20
            StringBuilder stringBuffer = new StringBuilder(mailtoUrl);
            int idx;
            String pattern = "+";
            String replace = "%20";

            while((idx = stringBuffer.indexOf(pattern, addressEnd)) != -1)
                stringBuffer=stringBuffer.replace(idx, idx+1, replace);

            mailtoUrl = stringBuffer.toString();

            Runtime runtime = Runtime.getRuntime();
            runtime.exec(mailtoUrl);

            System.out.println("email : "+mailtoUrl);
        }
        catch(UnsupportedEncodingException uee)
        {
            uee.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Starts a DelayedSyncThread that receives this window, and returns without waiting for it.
     */
    private void startLaunchThread()
    {
		DelayedSyncThread dst = new DelayedSyncThread( this );
		dst.start();
    }

    private void openBrowserContainer(final String url)
    {
    	System.out.println(url);
    	
    	int[] lens = { 4, 7, 5, 3, 3 };
    	
    	String[] tag = new String[] { "@id:", "@title:", "@url:", "@w:", "@h:" };
    	String[] result = new String[] { "", "", "", "", "" };

    	int startIdx = 0;
    	int endIdx = 0;
    	
    	for(int i=0; i < lens.length; i++)
    	{
    		int tagIdx =  url.indexOf( tag[i], startIdx );
    		if(tagIdx < 0)
    			return;
    		startIdx = tagIdx+1;
    		
	    	if( i+1 < lens.length)
	    		endIdx =  url.indexOf( tag[i+1], startIdx );
	    	else
	    		endIdx = url.length();

    		final String temp = url.substring(tagIdx+lens[i], endIdx);
    		System.out.println(temp);
    		
	        switch(i)
	        {	
	        	case 0 :
					break;
	        	case 1 :
					try 
					{
						result[1] = URLDecoder.decode(temp, "UTF-8");
					}
					catch (Exception e) 
					{
						e.printStackTrace();
					}
					break;
	        	case 2 :
	        		result[2] = encodeEncurid(temp);
					break;
	            case 3 :
	            	result[3] = temp;
            		break;
	            default :
	            	result[4] = temp;
					break;
	         }
        }

    	final String title = result[1];
    	final String addr = result[2];
    	final String bw = result[3];
    	final String bh = result[4];

    	// The constructor call opens the container. The reference itself is not used afterwards.
    	@SuppressWarnings("unused")
    	BrowserContainer bc = new BrowserContainer(this.shell, addr, title, Integer.parseInt(bw), Integer.parseInt(bh));
	}

    /**
     * True when there is no local IPC session or it is not connected. hideOrClose closes the shell
     * in the same situation.
     */
    boolean isHideAllowed()
    {
		if(ipc == null || !ipc.isConnected())
		    return true;

		return false;
    }

    /**
     * Percent-encodes curly braces so the command line can carry the URL; for example "{a}"
     * becomes "%7Ba%7D".
     */
    private static String escapeBraces(String path)
    {
        int idx;
        StringBuilder stringBuffer = new StringBuilder(path);

        String pattern = "{";
        String replace = "%7B";
        while((idx = stringBuffer.indexOf(pattern)) != -1)
            stringBuffer = stringBuffer.replace(idx, idx + 1, replace);

        pattern = "}";
        replace = "%7D";
        while((idx = stringBuffer.indexOf(pattern)) != -1)
            stringBuffer = stringBuffer.replace(idx, idx + 1, replace);

        return stringBuffer.toString();
    }

    /**
     * Opens the report URL with encurid and room_guid appended. It requires connected, a non-empty
     * configFunction and bit value 4 set in that number; for example config 6 passes and 3 returns
     * early. Windows runs explorer with the quoted URL and Mac uses open -a Safari; any exec
     * failure is swallowed.
     */
    final void openSessionTransfer()
    {
        if(connected == false) 
         return;

	    UserInfo comState = AppContext.getInstance().getComState();

	    if(comState.configFunction.equals(""))
	 	    return;

	    int config = Integer.parseInt(comState.configFunction);
		if( (config & 4) <= 0) 
			return;

		String url;
		url = comState.reportUrl;
		url = url + "?encurid=";
		url = url + comState.encurid;
		url = url + "&room_guid=";
		url = url + comState.roomGuid;

		String cmdSafari = escapeBraces(url);

		String[] cmd = { "open", "-a", "Safari", cmdSafari };

		String cmdLine;

    	if(AppContext.osType == 0) {
	    	cmdLine = "explorer \""+cmdSafari+"\"";
    	}
    	else {
	    	cmdLine = "Open -a Safari "+cmdSafari;
    	}

		System.out.println("cmd : "+cmdLine);

		try
	    {
			if(AppContext.osType == 1)
			{
    	        Runtime runtime = Runtime.getRuntime();
    	        runtime.exec(cmd);
			}
        	else {
    	        Runtime runtime = Runtime.getRuntime();
    	        runtime.exec(cmdLine);
        	}

        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * With a live IPC session the window is only hidden, so the link stays up. Otherwise closing
     * is set and the shell closes, which ends the event loop and the process.
     */
    void hideOrClose()
    {
        if(ipc != null && ipc.isConnected())
    		shell.setVisible(false);
		else
		{
        	closing = true;
            shell.close();
		}
    }

    /**
     * syncExec runs the block on the UI thread and makes the caller wait for it. The block shows,
     * focuses and raises the shell and ignores any exception.
     */
    public final void showWindow()
    {
		display.syncExec( new Runnable() {
			public final void run() {
				try {
				    shell.setVisible(true);
				    shell.setFocus();
				    shell.forceActive();

					System.out.println("chatting activity");
				}
				catch(Exception e) {
				}

				}
			});

    }

    /**
     * Runs an empty block through syncExec, so the call returns only after the UI thread has
     * processed it.
     */
    public final void notifyIdle()
    {
		display.syncExec( new Runnable() {
			public final void run()
			{
			}
        });
	}

    /**
     * Hides the shell on the UI thread and waits until that is done.
     */
    public final void hideWindow()
    {
		display.syncExec( new Runnable() {
			public final void run()
			{
				shell.setVisible(false);
			}
        });
    }

    /**
     * Closes the shell on the UI thread unless it is already disposed. Closing it lets the
     * constructor's event loop finish.
     */
    public final void closeWindow()
    {
		display.syncExec( new Runnable() {
			public final void run()
			{
                if(!shell.isDisposed())
					shell.close();
			}
        });
    }

    /**
     * Sets shuttingDown before stopping the IPC threads, so the interruption they report does not
     * restart a session. Then it closes the shell on the UI thread.
     */
    public final void shutdown()
    {
        shuttingDown = true;
        stopIpcThreads();

		display.syncExec( new Runnable() {
			public final void run()
			{
				shell.close();
			}
        });
    }

    /**
     * Acts only when the given id equals comState.roomId. It then marks the window connected on
     * the UI thread, which shows the bottom buttons.
     */
    public final void onRoomJoined(String connectionId)
	{
        UserInfo comState = AppContext.getInstance().getComState();

        if( !connectionId.equals( comState.roomId ) )
            return;

        display.syncExec( new Runnable()
        {
            public final void run()
            {
                afterConnected( true );
            }
        } );
   	}

    /**
     * Enables and repaints the request button on the UI thread, then restarts the listener IPC
     * session with reconnecting set. It always uses startIpcThread, even when the previous session
     * was a viewer child.
     */
    public final void onRequestEnabled()
    {
		display.syncExec( new Runnable()
		{
			public final void run()
			{
                remoteRequestButton.setEnabled( true );
                remoteRequestButton.redraw();
			}
        } );

	    reconnecting = true;
	    stopIpcThreads();
	    startIpcThread();
    }

    /**
     * Stores the state and redraws the bottom bar. Growing the bar by 1 px and shrinking it back
     * leaves its size unchanged but sends Resize events to the bar's listeners.
     */
    void afterConnected( boolean connected )
    {
    	 System.out.println("------------------ afterConnected ----------------------");
        this.connected = connected;

        paintBottomBar();
        bottomBar.setSize(bottomBar.getSize().x+1, bottomBar.getSize().y+1 );
        bottomBar.setSize(bottomBar.getSize().x-1, bottomBar.getSize().y-1 );
    }

    /**
     * With a connected IPC session it only writes 'A'. Otherwise it writes 'T' to the agent if
     * connected, checks the jar paths, builds the argument string and starts a new viewer JVM. The
     * labelled break skips straight to disabling the button.
     */
    private void launchViewer()
    {
        launch:
        try
	    {
            if(ipc != null && ipc.isConnected())
	            ipc.writeChar( 'A' );
		    else
		    {
                try
        		{
        			if (salesIpc != null && salesIpc.isConnected())
        			{
        	            salesIpc.writeChar('T');
        			}
        	    }
        		catch (IOException ioException)
        		{
                    ioException.printStackTrace();
                }

		        if( jarPaths == null )
		   	        break launch;

	            // Check, launch
	            if( AppContext.osType == 0 )
				{
				    // On Windows every jar must exist as a regular file, or nothing is launched.
				    for( int i=0; i < jarPaths.length; i++ )
				    {
					    if( !fileExists( jarPaths[i] ) )
					   	    break launch;
				    }
				}
		        
    	        UserInfo comState = AppContext.getInstance().getComState();
        		// Arguments use the same '@'-separated key=value format that the constructor
        		// parses. runtype is fixed at 1, and localport carries this window's ipcPort so
        		// the viewer can connect back.
        		String cmdArgs = "productkey="+comState.productKey+"@"+
	                "runtype="+String.valueOf(1)+"@"+
    	            "room_id="+comState.roomId+"@"+
        	        "room_guid="+comState.roomGuid+"@"+
            	    "url_userwait="+comState.userWaitUrl+"@"+
                	"url_userchat="+comState.userChatUrl+"@"+
                	"url_viewerinit="+comState.viewerInitUrl+"@"+
                	"url_usermchat="+comState.userMChatUrl+"@"+
                	"url_support_roundshare="+comState.supportRoundshareUrl+"@"+
                	"url_support_roundshare_confirm="+comState.supportRoundshareConfirmUrl+"@"+
                	"encurid="+comState.encurid+"@"+
	                "userPwd="+comState.userPwd+"@"+
    	            "url_sessiontransfer="+comState.sessionTransferUrl+"@"+
					"proxyUse="+comState.proxyUse+"@"+
					"proxyIP="+comState.proxyIp+"@"+
					"proxyPort="+comState.proxyPort+"@"+
					"proxyID="+comState.proxyId+"@"+
					"proxyPass="+comState.proxyPass+"@"+
	                "wcid="+comState.wcid+"@"+
	                "url_viewfavorite="+comState.viewFavoriteUrl+"@"+
	                "url_viewfilebox="+comState.viewFileBoxUrl+"@"+
                	"url_sessiontransfer_check="+comState.sessionTransferCheckUrl+"@"+
	                "textsize="+comState.textSize+"@"+
	                "networkmode="+comState.networkMode+"@"+
	                "controlmode="+comState.controlMode+"@"+
	                "colormode="+comState.colorMode+"@"+
	                "screenquality="+comState.screenQuality+"@"+
	                "removebackground="+comState.removeBackground+"@"+
	                "drawborder="+comState.drawBorder+"@"+
	                "autorecord="+comState.autoRecord+"@"+
	                "viewerlock="+comState.viewerLock+"@"+
	                "viewerlocktime="+comState.viewerLockTime+"@"+
	                "localport="+ipcPort+"@"+
	                "agentport="+comState.agentPort;

			    System.out.println("cmd : "+"m_ipcserverport : "+ipcPort);

                String jars = "";
                String cmd = null;

                String jreHome = System.getProperty("java.home");
                if( AppContext.osType == 0 )
				{
				    // Windows classpath: each jar path in double quotes, each followed by ';',
				    // trailing separator included.
				    for( int i=0; i < jarPaths.length; i++ )
				    {
				        if(i == 0) {
					        jars = "\"" + jarPaths[i] + "\";";
			    	    }
			        	else {
					        jars += "\"" + jarPaths[i] + "\";";
					    }
				    }

			        String exePath = jreHome + "/bin/java -version:1.5";
			        String libPath = exePath + " -Djava.library.path=\""+workingDir+"\"";

			        String javaVer = " -Xms256m -Xmx512m";

			        cmd = libPath + javaVer + " -cp " + jars + " " + viewerMainClass + " " + cmdArgs;
				}
				else if( AppContext.osType == 1 )
				{
				    for( int i=0; i < jarPaths.length; i++ )
				    {
				        if(i == 0) {
					        jars = jarPaths[i] + ":";
				    	}
				    	else {
					        jars += jarPaths[i] + ":";
				    	}
				    }

			        // Cuts java.home just before the first three characters of java.version and
			        // appends a fixed folder. For java.home "/j/1.6.0/Home" and version "1.6.0_x",
			        // the cut is at "1.6", giving "/j/1.5.0/Home".
			        jreHome = jreHome.substring(0,jreHome.indexOf(System.getProperty("java.version").substring(0,3)));
			        jreHome = jreHome+"1.5.0/Home";
			        String exePath = "java -d32";
			        String libPath = exePath + " -Djava.library.path=/acmesoft/lib";
			        String dockIcon = libPath + " -Xdock:icon=viewer.png";

			        String javaVer = dockIcon + " -Xms256m -Xmx512m";

			        cmd = javaVer + " -cp " + jars + " " + viewerMainClass + " " + cmdArgs;
				}

		        // passwords are masked in the log
		        System.out.println(cmd == null ? null : cmd.replaceAll("(userPwd|proxyPass)=[^@]*", "$1=****"));

		        // jvm start
		        viewerProcess = Runtime.getRuntime().exec(cmd);

		        // jvm stdout
                ProcessOutputReader reader = new ProcessOutputReader(this);
		   	    reader.start();

		        // jvm stderr
		        ProcessErrorReader errorReader = new ProcessErrorReader(this);
		   	    errorReader.start();
            }
        }
	    catch (Exception e)
	    {
            e.printStackTrace();
        }

	    // Runs on every path, including the early breaks and after an exception, so each call
	    // leaves the request button disabled.
	    remoteRequestButton.setEnabled( false );
    }

    /**
     * Centers the button horizontally using its current width, puts its top a third of the pane
     * height plus 15 px above the bottom, then fixes its size at 100x26. For a 400x150 pane with a
     * 100 px button the result is x=150, y=85.
     */
    final void layoutRequestButton()
    {
        // Calculate button layout
        Rectangle rectangle = remoteRequestPane.getBounds();
        Rectangle buttonRectangle = remoteRequestButton.getBounds();

        int x = (rectangle.width / 2) - (buttonRectangle.width / 2);
        int y = rectangle.height - (rectangle.height / 3) - 15;

        remoteRequestButton.setBounds( x, y, 100, 26 );
    }

    /**
     * The top bar and both side spacers each get their own painter, called on resize.
     */
    private void addTopBarListener()
    {
        topBar.addListener( SWT.Resize, new ToolbarPainter(this) );
    }

    private void addLeftSpacerListener()
    {
        leftSpacer.addListener( SWT.Resize, new BufferedImagePainter(this) );
    }

    private void addRightSpacerListener()
    {
        rightSpacer.addListener( SWT.Resize, new SecondaryBufferedPainter(this) );
    }

	/**
	 * Redraws the whole bottom bar into an image cached under "double-buffer-image" and sets it as
	 * the bar's background. The image is reused while its size matches the bar and is disposed and
	 * recreated when the size changes. Before the bar has been laid out its width or height is 0
	 * and nothing is drawn.
	 */
	final void paintBottomBar()
	{
		Image backBuffer = null;
		int shellWidth;
		int shellHeight;

		Point size = bottomBar.getSize();
		// an image can't be made with no area
		if (size.x == 0 || size.y == 0)
			return;

		backBuffer = (Image)bottomBar.getData( "double-buffer-image" );

		if (backBuffer == null || backBuffer.getBounds().width != bottomBar.getSize().x  || backBuffer.getBounds().height != bottomBar.getSize().y )
		{
			if(backBuffer != null)
		    	backBuffer.dispose();

			backBuffer = new Image(display, bottomBar.getSize().x ,bottomBar.getSize().y );
			bottomBar.setData( "double-buffer-image", backBuffer );
		}

		GC gc = new GC( backBuffer );
		gc.setBackground( lightBlueColor );

		Rectangle bufferSize  = backBuffer.getBounds();
		shellWidth  = bufferSize.width;
		shellHeight = bufferSize.height;

		gc.fillRectangle(0, 0, shellWidth+1, shellHeight );
		// The one-pixel-wide center images are stretched across the width minus the two 6 px
		// corner images: 27 px high on top and 6 px below.
		gc.drawImage(top3CenterUpImage, 0, 0, 1, 27, 6, 0, shellWidth-6-6, 27 );
		gc.drawImage(top3CenterDownImage, 0, 0, 1, 6, 6, 27, shellWidth-6-6, 6 );
		gc.drawImage(top3LeftImage, 0, 0);
		gc.drawImage(top3RightImage, shellWidth-6, 0 );

		// A 146 px button backing is centered by starting at width/2 - 73. Its left cap is at
		// startX, its right cap at startX+132, and the 1 px middle is stretched to 118 px in
		// between.
		int startX = shellWidth/2-73;
		int startY = 0;

		if(connected)
		{
	        gc.drawImage(buttonsBackLeftImage, startX, startY);
	        gc.drawImage(buttonsBackRightImage, startX+146-14, startY);
	        gc.drawImage(buttonsBackImage, 0,0,1,25,startX+14,startY,118,25);
	    }

        gc.drawImage(companyBannerImage, 10,5);
		// The four 26 px buttons start 25 px into the backing. For a 450 px bar they sit at x =
		// 177, 203, 229 and 255.
		startX += 25;

		if(connected)
		{
		    bottomButton1.setBounds(startX, startY, 26, 24);
		    bottomButton2.setBounds(startX+26, startY, 26, 24);
		    bottomButton3.setBounds(startX+26+26, startY, 26, 24);
		    bottomButton4.setBounds(startX+26+26+26, startY, 26, 24);
		}
		else
		{
		    // When disconnected the buttons are given empty bounds, which hides them without
		    // disposing them.
		    bottomButton1.setBounds(0,0,0,0);
		    bottomButton2.setBounds(0,0,0,0);
		    bottomButton3.setBounds(0,0,0,0);
		    bottomButton4.setBounds(0,0,0,0);
		}

        // Keeps the grip flush with the bar's bottom-right corner after every repaint.
        Point gripSize = resizeGrip.getSize();
        resizeGrip.setLocation( shellWidth - gripSize.x, shellHeight - gripSize.y );

		gc.dispose();

		bottomBar.setBackgroundImage(backBuffer);
	}

    /**
     * Variant of paintBottomBar that always places the four buttons, draws the left backing cap
     * and company banner at a fixed x = 100, and skips the frame strips. It also calls redraw. It
     * has no zero-size check, so it needs a bar that has already been laid out.
     */
    private void repaintBottomBarCompact()
    {
        Image backBuffer = null;
		int shellWidth;
		int shellHeight;

		backBuffer = (Image)bottomBar.getData( "double-buffer-image" );

		Point size = bottomBar.getSize();

		if (backBuffer == null || backBuffer.getBounds().width != bottomBar.getSize().x || backBuffer.getBounds().height != bottomBar.getSize().y )
		{

			if(backBuffer != null)
		    	backBuffer.dispose();

			backBuffer = new Image(display, bottomBar.getSize().x, bottomBar.getSize().y );
			bottomBar.setData( "double-buffer-image", backBuffer );
		}

		GC gc = new GC( backBuffer );

		Rectangle bufferSize  = backBuffer.getBounds();
		shellWidth  = bufferSize.width;
		shellHeight = bufferSize.height;
		
		final int BTN_WIDTH = 26;
	    final int BTN_HEIGHT = 24;

	    int startX = shellWidth/2-73;
		int startY = 0;

		gc.drawImage(buttonsBackLeftImage, 100, startY);
        gc.drawImage(companyBannerImage, 100,5);

	    startX += 25;

	    bottomButton1.setBounds(startX, startY,  BTN_WIDTH, BTN_HEIGHT);
	    bottomButton2.setBounds(startX+BTN_WIDTH, startY, BTN_WIDTH, BTN_HEIGHT);
	    bottomButton3.setBounds(startX+BTN_WIDTH*2, startY, BTN_WIDTH, BTN_HEIGHT);
	    bottomButton4.setBounds(startX+BTN_WIDTH*3, startY, BTN_WIDTH, BTN_HEIGHT);

        Point gripSize = resizeGrip.getSize();
        resizeGrip.setLocation( shellWidth - gripSize.x, shellHeight - gripSize.y );

		gc.dispose();

		bottomBar.setBackgroundImage(backBuffer);
		bottomBar.redraw();
    }
    
    /**
     * Resize events on the bottom bar go to RefreshListener.
     */
    private void addBottomBarListener()
    {
        bottomBar.addListener( SWT.Resize, new RefreshListener(this) );
    }

    /**
     * Registers a resize listener on each of the four frame regions.
     */
    private void addAllResizeListeners()
    {
        addTopBarListener();
        addLeftSpacerListener();
        addRightSpacerListener();
        addBottomBarListener();
    }

    /**
     * Toggles between showing one child and showing all of them. With guestPane maximized, a call
     * for guestPane clears the maximized control; a call with any other control maximizes that
     * control.
     */
    private static void toggleMaximized(Control control, SashForm sashForm)
    {
        if (control == sashForm.getMaximizedControl())
        {
            sashForm.setMaximizedControl(null);
        }
        else
        {
            sashForm.setMaximizedControl(control);
        }
    }

    /**
     * Loads every frame, button and banner PNG from the class path into Image fields. An
     * IOException while closing a stream stops the loading at that point and leaves all later
     * images null.
     */
    private void loadImages()
    {
		try
		{
	        InputStream is;
	        is = getClass().getClassLoader().getResourceAsStream("Res/Border/top1_center_center.png");
			topCenterCenterImage = new Image(display, is);
	        is.close();
	            
	        is = getClass().getClassLoader().getResourceAsStream("Res/Border/top1_center_right.png");
			topCenterRightImage = new Image(display, is);
	        is.close();
	            
	        is = getClass().getClassLoader().getResourceAsStream("Res/Border/top1_center_left.png");
			topCenterLeftImage = new Image(display, is);
	        is.close();
	            
	        is = getClass().getClassLoader().getResourceAsStream("Res/Border/top1_background.png");
			topBackgroundImage = new Image(display, is);
	        is.close();
	            
	        is = getClass().getClassLoader().getResourceAsStream("Res/Border/top1_left.png");
			topLeftImage = new Image(display, is);
	        is.close();
	            
	        is = getClass().getClassLoader().getResourceAsStream("Res/Border/top1_right.png");
			topRightImage = new Image(display, is);
	        is.close();
	            
	        is = getClass().getClassLoader().getResourceAsStream("Res/Button/topBtn1.png");
			topButton1Image = new Image(display, is);
	        is.close();
	            
	        is = getClass().getClassLoader().getResourceAsStream("Res/Button/topBtn2.png");
			topButton2Image = new Image(display, is);
	        is.close();
	            
	        is = getClass().getClassLoader().getResourceAsStream("Res/Button/closeBtn.png");
			closeButtonImage = new Image(display, is);
	        is.close();
	            
	        is = getClass().getClassLoader().getResourceAsStream("Res/Button/minimizeBtn.png");
			minimizeButtonImage = new Image(display, is);
	        is.close();

	        is = getClass().getClassLoader().getResourceAsStream("Res/Banner/user.png");
			userBannerImage = new Image(display, is);
	        is.close();
	            
	        is = getClass().getClassLoader().getResourceAsStream("Res/Border/top2_left.png");
			top2LeftImage = new Image(display, is);
	        is.close();
	            
	        is = getClass().getClassLoader().getResourceAsStream("Res/Border/top2_right.png");
			top2RightImage = new Image(display, is);
	        is.close();
	            
	        is = getClass().getClassLoader().getResourceAsStream("Res/Border/top3_center_up.png");
			top3CenterUpImage = new Image(display, is);
	        is.close();
	            
	        is = getClass().getClassLoader().getResourceAsStream("Res/Border/top3_center_dn.png");
			top3CenterDownImage = new Image(display, is);
	        is.close();
	            
	        is = getClass().getClassLoader().getResourceAsStream("Res/Border/top3_left.png");
			top3LeftImage = new Image(display, is);
	        is.close();
	            
	        is = getClass().getClassLoader().getResourceAsStream("Res/Border/top3_right.png");
			top3RightImage = new Image(display, is);
	        is.close();
	            
	        is = getClass().getClassLoader().getResourceAsStream("Res/Button/btnsBackLeft.png");
			buttonsBackLeftImage = new Image(display, is);
	        is.close();
	            
	        is = getClass().getClassLoader().getResourceAsStream("Res/Button/btnsBackRight.png");
			buttonsBackRightImage = new Image(display, is);
	        is.close();
	            
	        is = getClass().getClassLoader().getResourceAsStream("Res/Button/btnsBack.png");
			buttonsBackImage = new Image(display, is);
	        is.close();
	            
	        is = getClass().getClassLoader().getResourceAsStream("Res/Banner/company.png");
			companyBannerImage = new Image(display, is);
	        is.close();
	            
	        is = getClass().getClassLoader().getResourceAsStream("Res/Button/dnBtn1.png");
			downButton1Image = new Image(display, is);
	        is.close();
	            
	        is = getClass().getClassLoader().getResourceAsStream("Res/Button/dnBtn2.png");
			downButton2Image = new Image(display, is);
	        is.close();
	            
	        is = getClass().getClassLoader().getResourceAsStream("Res/Button/dnBtn3.png");
			downButton3Image = new Image(display, is);
	        is.close();
	            
	        is = getClass().getClassLoader().getResourceAsStream("Res/Button/dnBtn4.png");
			downButton4Image = new Image(display, is);
	        is.close();
	            
	        is = getClass().getClassLoader().getResourceAsStream("Res/Banner/flash_32.png");
			flashIconSmallImage = new Image(display, is);
	        is.close();
	            
	        is = getClass().getClassLoader().getResourceAsStream("Res/Banner/flash.png");
			flashIconImage = new Image(display, is);
	        is.close();
		}
		catch( IOException ioException )
		{
			ioException.printStackTrace();
		}
    }

    /**
     * Disposes every loaded image, then sends the close-chat request, in the same order the
     * constructor uses after its event loop.
     */
    private void disposeImages()
    {
        topCenterCenterImage.dispose();
        topCenterRightImage.dispose();
        topCenterLeftImage.dispose();
        topBackgroundImage.dispose();
        topRightImage.dispose();
        topLeftImage.dispose();
        topButton1Image.dispose();
        topButton2Image.dispose();
        closeButtonImage.dispose();
        minimizeButtonImage.dispose();
        userBannerImage.dispose();
        top2LeftImage.dispose();
        top2RightImage.dispose();
        top3CenterUpImage.dispose();
        top3CenterDownImage.dispose();
        top3LeftImage.dispose();
        top3RightImage.dispose();
        buttonsBackLeftImage.dispose();
        buttonsBackRightImage.dispose();
        buttonsBackImage.dispose();
        companyBannerImage.dispose();
        downButton1Image.dispose();
        downButton2Image.dispose();
        downButton3Image.dispose();
        downButton4Image.dispose();
        flashIconSmallImage.dispose();
        flashIconImage.dispose();

		ChatHttpClient comManager = AppContext.getInstance().getComManager();
		comManager.sendCloseChat();
    }

	/**
	 * Starts a viewer JVM with the same checks, arguments and command as launchViewer. It doesn't
	 * notify either session, and it leaves the request button's enabled state alone.
	 */
	private void launchViewerProcess()
    {
        try
	    {
	        String cmd = null;

	        if(jarPaths == null) {
	   	        return;
	        }

            // Check, launch
            if(AppContext.osType == 0) {
			    for(int i=0; i < jarPaths.length; i++) {
				    if( !fileExists(jarPaths[i]) ){
				   	    return;
				    }
			    }
	            }
	            

    	        UserInfo comState = AppContext.getInstance().getComState();
        		String cmd_tmp = "productkey="+comState.productKey+"@"+
	                "runtype="+String.valueOf(1)+"@"+
    	            "room_id="+comState.roomId+"@"+
        	        "room_guid="+comState.roomGuid+"@"+
            	    "url_userwait="+comState.userWaitUrl+"@"+
                	"url_userchat="+comState.userChatUrl+"@"+
                	"url_viewerinit="+comState.viewerInitUrl+"@"+
                	"url_usermchat="+comState.userMChatUrl+"@"+
                	"url_support_roundshare="+comState.supportRoundshareUrl+"@"+
                	"url_support_roundshare_confirm="+comState.supportRoundshareConfirmUrl+"@"+
                	"encurid="+comState.encurid+"@"+
	                "userPwd="+comState.userPwd+"@"+
    	            "url_sessiontransfer="+comState.sessionTransferUrl+"@"+
					"proxyUse="+comState.proxyUse+"@"+
					"proxyIP="+comState.proxyIp+"@"+
					"proxyPort="+comState.proxyPort+"@"+
					"proxyID="+comState.proxyId+"@"+
					"proxyPass="+comState.proxyPass+"@"+
	                "wcid="+comState.wcid+"@"+
	                "url_viewfavorite="+comState.viewFavoriteUrl+"@"+
	                "url_viewfilebox="+comState.viewFileBoxUrl+"@"+
                	"url_sessiontransfer_check="+comState.sessionTransferCheckUrl+"@"+
	                "textsize="+comState.textSize+"@"+
	                "networkmode="+comState.networkMode+"@"+
	                "controlmode="+comState.controlMode+"@"+
	                "colormode="+comState.colorMode+"@"+
	                "screenquality="+comState.screenQuality+"@"+
	                "removebackground="+comState.removeBackground+"@"+
	                "drawborder="+comState.drawBorder+"@"+
	                "autorecord="+comState.autoRecord+"@"+
	                "viewerlock="+comState.viewerLock+"@"+
	                "viewerlocktime="+comState.viewerLockTime+"@"+
	                "localport="+ipcPort+"@"+
			    "agentport="+comState.agentPort;

			    System.out.println("cmd : "+"m_ipcserverport : "+ipcPort);

                String jars = "";

                String jreHome = System.getProperty("java.home");
                if( AppContext.osType == 0 )
				{
				    for( int i=0; i < jarPaths.length; i++ )
				    {
				        if(i == 0) {
					        jars = "\"" + jarPaths[i] + "\";";
			    	    }
			        	else {
					        jars += "\"" + jarPaths[i] + "\";";
					    }
				    }

			        String exePath = jreHome + "/bin/java -version:1.5";
			        String libPath = exePath + " -Djava.library.path=\""+workingDir+"\"";

			        String javaVer = " -Xms256m -Xmx512m";

			        cmd = libPath + javaVer + " -cp " + jars + " " + viewerMainClass + " " + cmd_tmp;
				}
				else if( AppContext.osType == 1 )
				{
				    for( int i=0; i < jarPaths.length; i++ )
				    {
				        if(i == 0) {
					        jars = jarPaths[i] + ":";
				    	}
				    	else {
					        jars += jarPaths[i] + ":";
				    	}
				    }

			        jreHome = jreHome.substring(0,jreHome.indexOf(System.getProperty("java.version").substring(0,3)));
			        jreHome = jreHome+"1.5.0/Home";
			        String exePath = "java -d32";
			        String libPath = exePath + " -Djava.library.path=/acmesoft/lib";
			        String dockIcon = libPath + " -Xdock:icon=viewer.png";

			        String javaVer = dockIcon + " -Xms256m -Xmx512m";

			        cmd = javaVer + " -cp " + jars + " " + viewerMainClass + " " + cmd_tmp;
				}

	            // passwords are masked in the log
	            System.out.println(cmd == null ? null : cmd.replaceAll("(userPwd|proxyPass)=[^@]*", "$1=****"));

            // jvm start
            viewerProcess = Runtime.getRuntime().exec(cmd);

            // jvm stdout
            ProcessOutputReader reader = new ProcessOutputReader(this);
		   	reader.start();

		    // jvm stderr
		    ProcessErrorReader errorReader = new ProcessErrorReader(this);
		   	errorReader.start();

	    }
	    catch (Exception e)
	    {
            e.printStackTrace();
        }
    }


	/**
	 * Returns the same user id and password for every authentication request the JVM routes to the
	 * default Authenticator.
	 */
	final class ProxyAuthenticator extends Authenticator
	{
        private String userId;
        private String password;

        public ProxyAuthenticator( String userId, String password )
        {
            this.userId = userId;
            this.password = password;
        }

        protected final PasswordAuthentication getPasswordAuthentication()
        {
            return new PasswordAuthentication(userId, password.toCharArray() );
        }
    }

	/**
	 * Backslash for osType 0, forward slash for every other type.
	 */
	private static String fileSeparator()
	{
		if( AppContext.osType == 0 )
		   return "\\";
		return "/";
	}

    /**
     * True when the marker file exists in the working directory or, on Mac, in AppContext's base
     * directory. On other systems the second path is just the separator followed by the file name.
     */
    private boolean hasSkipFile()
	{
		boolean result = false;
		
		String macOsBaseFolder = "";

        String dir = System.getProperty("user.dir");
        if(AppContext.osType == 1)
            macOsBaseFolder = AppContext.getBaseDir();

        dir = dir + fileSeparator();
        dir = dir + "nothankspackrun.psy";

        macOsBaseFolder = macOsBaseFolder + fileSeparator();
        macOsBaseFolder = macOsBaseFolder + "nothankspackrun.psy";

        if( fileExists(dir) || fileExists(macOsBaseFolder) )
        	result = true;

		return result;
	}
	    
 	/**
 	 * Only an existing regular file counts. Directories and missing paths give false.
 	 */
 	static boolean fileExists( String filePath )
    {
		final File f = new File( filePath );
		
		if( f.exists() && f.isFile() )
			return true;
		
		return false;
    }

 	/**
 	 * Installs a JVM-wide default Authenticator with the proxy credentials and sets the
 	 * http.proxyHost and http.proxyPort system properties. Both settings affect every HTTP
 	 * connection the process opens later.
 	 */
 	private void setProxy()
 	{
        UserInfo comState = AppContext.getInstance().getComState();

        String proxyip = comState.proxyIp;
        System.out.println("set proxyip : " + proxyip);

        String proxyport = comState.proxyPort;
        System.out.println("set proxyip : " + proxyport);

        String proxyuser = comState.proxyId;
        System.out.println("set proxyip : " + proxyuser);
        
        String proxypasswd = comState.proxyPass;
        System.out.println("set proxyip : ****");

        Authenticator.setDefault( new ProxyAuthenticator( proxyuser, proxypasswd ) );

        Properties prop = System.getProperties();
        prop.setProperty("http.proxyHost",proxyip);
        prop.setProperty("http.proxyPort",proxyport);
 	}

    /**
     * Same Mac menu setup the constructor performs. It needs shell and flashIconSmallImage to
     * exist before it is called.
     */
    private void setupAppleMenu()
    {
    	Application app = Application.getApplication();

		//Add an 'about' item to the global application menu:
		app.addAboutMenuItem();

		//Enable or disable the 'about' item in the global application menu.
		app.setEnabledAboutMenu(true);

		if(flashIconSmallImage != null) {
			System.out.println("flash32Img not null");
		}
		else {
			System.out.println("flash32Img null");
		}
		app.addApplicationListener(new AppleMenuListener(shell, flashIconSmallImage));

    }
}
