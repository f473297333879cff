/*
 * Tests two window parts directly in this test process's SWT display rather than in a separate
 * window process. poll schedules checks on the display thread that run while the code under test
 * pumps events, and stores the first non-null result. One test opens a BrowserContainer on a
 * WebPeer page that steers itself to an app@ address; the other fires the About handler and finds
 * the Version dialog's image.
 */
package Chatting;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import Chatting.modal.BrowserContainer;

import com.apple.eawt.HandledEvent;

import control.AppleMenuListener;

import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/** J10, the popup browser, and J11, the About dialog, in this process's display. */
public class PopupAndAboutTest {

    /** Runs the check on the display every 200 ms until it gives a non-null value. */
    static <T> void poll(Display display, AtomicReference<T> result, java.util.function.Supplier<T> check) {
        // timerExec runs on the display thread; the Runnable schedules itself again each time
        // until the check yields a value, and then stops.
        display.timerExec(200, new Runnable() {
            public void run() {
                T value = check.get();
                if (value != null)
                    result.set(value);
                else
                    display.timerExec(200, this);
            }
        });
    }

    static Shell shellTitled(Display display, String title) {
        // First shell whose title matches exactly, or null if none does.
        for (Shell shell : display.getShells())
            if (title.equals(shell.getText()))
                return shell;
        return null;
    }

    static Image labelImage(Composite parent) {
        for (Control c : parent.getChildren()) {
            // Depth-first through nested composites, returning the first Label that holds an
            // image.
            Image image = c instanceof Label ? ((Label) c).getImage() : c instanceof Composite ? labelImage((Composite) c) : null;
            if (image != null)
                return image;
        }
        return null;
    }

    @Test
    public void j10PopupShowsItsPageAndClosesItselfOnAnAppAddress() throws Exception {
        Display display = Display.getDefault();
        Shell parent = new Shell(display);
        parent.open();
        try (WebPeer web = new WebPeer()) {
            // The guest page steers itself to an app@ address after 1.5 s.
            web.guestPage = WebPeer.GREEN_PAGE.replace("</body>", "<script>setTimeout(function () { location.href = 'app@close'; }, 1500);</script></body>");
            AtomicReference<Shell> popup = new AtomicReference<Shell>();
            // The checks after the constructor expect the popup to be closed by the time it
            // returns, so the poll and the fallback are scheduled first.
            poll(display, popup, () -> shellTitled(display, "Popup title"));
            boolean[] stuck = { false };
            // After 30 s the popup is closed by force and flagged, so a popup that never closes
            // fails the test instead of hanging it.
            display.timerExec(30000, () -> {
                stuck[0] = true;
                popup.get().close();
            });
            new BrowserContainer(parent, web.url("/userchat"), "Popup title", 300, 200);
            assertFalse("closed by the app@ address", stuck[0]);
            assertTrue(popup.get().isDisposed());
            web.await("/userchat");
        }
        // The default display is disposed so a later test starts on a new one.
        display.dispose();
    }

    @Test
    public void j11AboutOpensTheVersionDialogWithTheIconAndMarksTheEventHandled() {
        Display display = Display.getDefault();
        Shell shell = new Shell(display);
        Image icon = new Image(display, 32, 32);
        HandledEvent event = new HandledEvent(shell);
        new AppleMenuListener(shell, icon).handleAbout(event);
        // handleAbout must mark the event handled when it returns.
        assertTrue(event.handled);

        AtomicReference<Image> shown = new AtomicReference<Image>();
        // Finds the Version dialog, takes its label image and closes it.
        poll(display, shown, () -> {
            Shell dialog = shellTitled(display, "Version");
            if (dialog == null)
                return null;
            Image image = labelImage(dialog);
            dialog.close();
            return image;
        });
        // Pumps events for up to 20 s until the poll stores an image.
        long deadline = System.currentTimeMillis() + 20000;
        while (shown.get() == null && System.currentTimeMillis() < deadline)
            if (!display.readAndDispatch())
                display.sleep();
        // The dialog must show the very Image instance given to the listener, not a copy.
        assertSame(icon, shown.get());
        display.dispose();
    }
}
