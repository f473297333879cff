/*
 * Logs each browser navigation to standard output with a "browser2" prefix, both before and after
 * the location changes; it keeps no reference to the window and never cancels navigation.
 */
package Chatting;

import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;

/**
 * 瀏覽器導航日誌
 */
final class BrowserLocationLogger implements LocationListener {
    BrowserLocationLogger(ChatWindow owner) {
    }

    public final void changed(LocationEvent event) {
        System.out.println("browser2 changed : " + event.location);
    }

    public final void changing(LocationEvent event) {
        System.out.println("browser2 changing : " + event.location);
    }
}
