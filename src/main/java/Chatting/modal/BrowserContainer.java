/*
 * Shows a web page in a borderless, application-modal SWT window with a self-drawn header (banner,
 * stretched border strip and title) and a sprite close button, and lets the user drag the window
 * by its surface. The public constructor loads colors, a font and images, and then buildUi creates
 * the shell and browser, opens the shell and runs its own event loop, so the constructor does not
 * return until the window is disposed. The window closes from its close button, or when the
 * browser starts to go to a location containing "app@", a navigation that is cancelled. Once the
 * loop ends, the resources made in loadResources are disposed.
 */
package Chatting.modal;

import Chatting.codec.AppContext;
import Chatting.widgets.SpriteButton;

import java.awt.TexturePaint;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * BrowserContainer Class
 * 웹 페이지를 보여주는 창. "app@" 주소로 이동하면 닫힌다.
 * 
 */
public class BrowserContainer extends Dialog {

    // declare the fields
    private Composite canvas = null;
    private Color backgroundColor = null;
    private Color shadowColor = null;
    private Color textColor = null;
    private Color highlightColor = null;
    private Display display = null;

    private Shell parentShell = null;
    /**
     * Mouse-down position in the widget's coordinates; it is non-null only while a drag is in
     * progress.
     */
    private Point dragOffset = null;
    /**
     * Package-private so that ShellCloser can close it.
     */
    Shell shell = null;
    private Browser browser = null;

    private String title = "";
    private String url = "";
    /**
     * Guards scheduleClose so the close is posted only once.
     */
    private boolean closing = false;
   
    // 윈도우에 사용될 이미지들
    private Image bannerImage;
    private Image closeImage;
    private Image topBorderImage;

    // 버튼들
    private SpriteButton closeButton = null;

    // constructor methods
    private BrowserContainer(Shell parent, String url) {
        super(parent);
        this.parentShell = parent;
        this.url = url;
        this.loadResources();
        this.buildUi();
    }

    private BrowserContainer(Shell parent, String url, String title) {
        super(parent);
        this.parentShell = parent;
        this.url = url;
        this.title = title;
        this.loadResources();
        this.buildUi();
    }

    /**
     * width and height must be set before buildUi runs, because buildUi sizes the shell and
     * browser from them.
     */
    public BrowserContainer(Shell parent, String url, String title, int width, int height){
        super(parent);
        this.parentShell = parent;
        this.url = url;
        this.title = title;
        this.width = width;
        this.height = height;
        this.loadResources();
        this.buildUi();
    }
    
    private Image frameImage;
    private BufferedImage bufferImage;
    private int spacing;
    /**
     * Size of the browser area; the shell adds 7 px across and 37 px down around it.
     */
    private int height;
    private int width;
    private TexturePaint texturePaint;
    private Font font;
    private Color accentColor;

    // method to load the colors, font and images used by the window
    private void loadResources() {
        this.backgroundColor = new Color(display, 204, 227, 239);
        this.shadowColor = new Color(display, 255, 255, 255);
        this.textColor = new Color(display, 0x9A, 0xE4, 0xFF);
        this.highlightColor = new Color(display, 0x00, 0x4D, 0x69);
        this.accentColor = new Color(display, 0x55, 0x7A, 0x88);
        this.font = new Font(display, "Arial", 10, SWT.NORMAL);

        try {
            // Images load from the classpath; any failure is swallowed, which skips the remaining
            // loads and leaves those image fields null.
            InputStream in = this.getClass().getClassLoader().getResourceAsStream("Res/Border/top1_center_center.png");
            this.topBorderImage = new Image(display, in);
            in.close();
           
            in = this.getClass().getClassLoader().getResourceAsStream("Res/Banner/flash.png");
            this.bannerImage = new Image(display, in);
            in.close();
           
            in = this.getClass().getClassLoader().getResourceAsStream("Res/Button/closeBtn.png");
            this.closeImage = new Image(display, in);
            in.close();   
        } catch (Exception ex) {
        }
    }

    // method to close the shell once, on the UI thread
    private void scheduleClose() {
        // Only the first call goes on; every later call returns at once.
        if (this.closing)
            return;
        this.closing = true;
        // syncExec blocks the calling thread until ShellCloser has run on the UI thread.
        display.syncExec(new ShellCloser(this));
    }

    // method to start a thread that requests the close every 300 ms
    private void startCloseThread() {
        // Loops forever, calling scheduleClose every 300 ms, and after the first call each later
        // one returns immediately. An exception from the sleep is ignored, so the thread never
        // ends on its own.
        Thread t = new Thread() {

            public final void run() {
                while (true) {
                    
                    try {
                        Thread.sleep(300);
                    } catch (Exception ie) {
                    }
                    scheduleClose();
                }
            }
        };
        t.start();
    }

    // method to paint the background
    public final void paintBackground() {

        // The off-screen image is cached on the canvas under this key and is rebuilt only when its
        // size no longer matches the canvas, with the old image disposed first.
        Image img   = (Image) this.canvas.getData("double-buffer-image");
        if (img == null || img.getBounds().width != this.canvas.getSize().x || img.getBounds().height != this.canvas.getSize().y) {
            if (img != null) {
                img.dispose();
            }

            img         = new Image(display, this.canvas.getSize().x, this.canvas.getSize().y);
            this.canvas.setData("double-buffer-image", img);
        }

        GC gc   = new GC(img);
        Rectangle bounds    = img.getBounds();
        int w   = bounds.width;
        int h   = bounds.height;
        gc.setBackground(this.backgroundColor);
        // Fills from y=30 down, which leaves the top 30 px strip to the banner and the border
        // image.
        gc.fillRectangle(0, 30, w, h);

        gc.drawImage(this.bannerImage, 3, 3);
        Rectangle r = this.topBorderImage.getBounds();
        // The source is the whole border image; it is stretched to the full width w, keeps its own
        // height and is shifted 2 px up.
        gc.drawImage(this.topBorderImage, 0, 0, r.width, r.height, 0, -2, w, r.height);

        // true draws the title with a transparent background over the header.
        gc.drawText(this.title, 30, 6, true);
        gc.dispose();
        // The canvas data slot keeps the image, so only the GC is disposed here.
        canvas.setBackgroundImage(img);
    }

    private int extraWidth = 0;
    private int extraHeight = 0;
    
    private void buildUi() {
        this.display = Display.getDefault();
        
        // On Mac OS (AppContext.osType 1), the shell and browser grow by 10 x 55 px.
        if(AppContext.osType == 1){
        	extraWidth = extraWidth + 10;
        	extraHeight = extraHeight + 55;
        }
        
        this.shell   = new Shell(SWT.APPLICATION_MODAL | SWT.BORDER | SWT.CLOSE | SWT.TITLE | SWT.NO_TRIM);
        // Example: width 300 and height 300 give a 317 x 392 shell when osType is 1, and 307 x 337
        // otherwise.
        this.shell.setSize(this.width+7 + extraWidth, this.height+37 + extraHeight);
        this.shell.setText(this.title);
        this.shell.setImage(this.bannerImage);
        this.shell.setLayout(new FillLayout());

        this.canvas = new Composite(this.shell, SWT.BORDER);
        this.canvas.addListener(SWT.Resize, new Listener() {

            public final void handleEvent(Event arg0) {
            	paintBackground();
            	// Every canvas resize repaints the header and moves the shell to 100 px right of
            	// and 40 px below the parent's top-left corner.
            	Rectangle rc = parentShell.getBounds();
            	shell.setLocation(rc.x + 100, rc.y + 40); 
            }
        });
        this.closeButton = new SpriteButton(this.canvas, this.closeImage, 20, 20);

        Listener listener = new Listener() {

            public final void handleEvent(Event event) {

                switch (event.type) {
                    case SWT.MouseDown:
                        // Stores the press point so that MouseMove can subtract it, which keeps
                        // the grabbed point under the cursor.
                        dragOffset = new Point(event.x, event.y);
                        if (event.widget == closeButton.label) {
                            closeButton.setActive(false);
                        }

                        break;
                    case SWT.MouseUp:
                        dragOffset = null;
                        // Closes only when the release comes from the button label and
                        // closeButton.hitTest accepts the release point.
                        if (event.widget == closeButton.label && closeButton.hitTest(event.x, event.y)) {
                            shell.close();

                        }
                        break;
                    case SWT.MouseMove:
                        if (dragOffset != null) {
                            // Treats the event point as shell-relative and maps it to display
                            // coordinates; the new shell origin is that point minus the press
                            // offset.
                            Point pt = display.map(shell, null, event.x, event.y);
                            shell.setLocation(pt.x - dragOffset.x, pt.y - dragOffset.y);
                        }
                        break;
                    case SWT.MouseEnter:
                        if (event.widget == closeButton.label) {
                            closeButton.setHovered();
                        }
                        break;
                    case SWT.MouseExit:
                        if (event.widget == closeButton.label) {
                            closeButton.clearHover();
                        }
                        break;
                    case SWT.Resize:
                    	System.out.println("resize");
                        break;
                }

            }
        };

        this.closeButton.addListener(SWT.MouseDown, listener);
        this.closeButton.addListener(SWT.MouseEnter, listener);
        this.closeButton.addListener(SWT.MouseExit, listener);
        this.closeButton.addListener(SWT.MouseUp, listener);
        this.canvas.addListener(SWT.MouseMove, listener);
        this.canvas.addListener(SWT.MouseDown, listener);
        this.canvas.addListener(SWT.MouseUp, listener);

        this.canvas.setBackgroundMode(SWT.INHERIT_DEFAULT);
        // With a null layout, the close button and browser keep the absolute bounds set below.
        this.canvas.setLayout(null);
        // The 20 px button sits 4 px in from the shell's right edge and 3 px from the top.
        this.closeButton.setBounds(this.shell.getSize().x - 24, 3, 20, 20);
        this.browser       = new Browser(canvas, SWT.BORDER);
        this.browser.setUrl(this.url);
        // Placed under the 30 px header and one pixel in from the left, at the same size the shell
        // added to.
        this.browser.setBounds(1, 31, width+ extraWidth, height + extraHeight);
        // Resize events from the browser reach the Resize case of the shared listener, which only
        // prints.
        this.browser.addListener(SWT.Resize, listener);
        this.browser.addLocationListener(new LocationListener(){
        	public final void changing(LocationEvent event){
        		System.out.println("changing : " + event.location);
        		String strTemp = event.location;
        		if(strTemp.contains("app@")){
        			// The navigation is cancelled before the shell closes, so the app@ location
        			// never loads.
        			event.doit = false;
        			shell.close();
        		}
        	}
        	public final void changed(LocationEvent event){
        		System.out.println("changed : " + event.location);
        	}
        });
        this.shell.open();

        // The constructor stays here until the shell is disposed.
        while (!this.shell.isDisposed() && this.display != null) {
            if (!this.display.readAndDispatch()) {
                this.display.sleep();
            }
        }

        // The window is gone: free the colors, font and images that loadResources made.
        for (Resource resource : new Resource[] { backgroundColor, shadowColor, textColor, highlightColor, accentColor, font, bannerImage, closeImage, topBorderImage }) {
            if (resource != null) {
                resource.dispose();
            }
        }
    }

    public static void main(String args[]) {
        Display display = Display.getDefault();
        // Opens a parent shell and then the container, whose constructor returns only after its
        // window closes; the loop then runs until the parent is closed.
        Shell parentShell = new Shell(SWT.TITLE | SWT.CLOSE | SWT.MIN);
        parentShell.open();
        new BrowserContainer(parentShell, "http://www.naver.com", "sampleuser", 300, 300);
        while(!parentShell.isDisposed()){
        	if(!display.readAndDispatch()){
        		display.sleep();
        	}
        }
    }
}
