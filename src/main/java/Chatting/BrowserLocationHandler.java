/*
 * Intercepts browser navigation to any location containing "app@": the navigation is cancelled and
 * handed to a ChatWindow handler chosen by an id marker in the string. Every location is first
 * stored in the owner's shared pendingMessage field, which the handlers read back. Other locations
 * are only logged and allowed to load.
 */
package Chatting;

import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;

/**
 * 瀏覽器位置監聽: 攔截自訂URL協議（app@id:xxxx）並轉發
 */
final class BrowserLocationHandler implements LocationListener {
    final ChatWindow owner;                                            // 父視窗參考

    BrowserLocationHandler(ChatWindow owner) {
        this.owner = owner;
    }

    public final void changed(LocationEvent event) {
        System.out.println("changed : " + event.location);
    }

    public final void changing(LocationEvent event) {
        System.out.println("changing : " + event.location);
        // Stored before the check, so ordinary locations overwrite pendingMessage too; the
        // runnables below read the value from this field, not from the event.
        this.owner.pendingMessage = event.location;
        if(this.owner.pendingMessage.contains("app@")) {
            // Cancelled before the id checks, so the browser stays on its current page even when
            // no marker below matches.
            event.doit = false;
            // Markers are tested in order with contains, so a location holding both "@id:1000" and
            // a later id reaches only the guest command.
            if(this.owner.pendingMessage.contains("@id:1000")) {
                // Called directly with no catch, so an exception here leaves the listener.
                this.owner.handleGuestCommand(this.owner.pendingMessage);
            } else if(this.owner.pendingMessage.contains("@id:3000")) {
                // This listener runs on the UI thread, so syncExec runs the task at once, reading
                // the same pendingMessage; exceptions are printed.
                this.owner.display.syncExec(new Runnable() {
                    public final void run() {
                        try {
                            BrowserLocationHandler.this.owner.handleMailCommand(BrowserLocationHandler.this.owner.pendingMessage);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else if(this.owner.pendingMessage.contains("@id:4000")) {
                // Same pattern as the mail branch, routed to openInSafari.
                this.owner.display.syncExec(new Runnable() {
                    public final void run() {
                        try {
                            BrowserLocationHandler.this.owner.openInSafari(BrowserLocationHandler.this.owner.pendingMessage);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else if(this.owner.pendingMessage.contains("@id:5000")) {
                // Same pattern again, routed to openUrlInSafari.
                this.owner.display.syncExec(new Runnable() {
                    public final void run() {
                        try {
                            BrowserLocationHandler.this.owner.openUrlInSafari(BrowserLocationHandler.this.owner.pendingMessage);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

    }
}
