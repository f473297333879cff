/*
 * Drives the chat window as a separate process through WindowProcess, started with a launch string
 * of key=value pairs joined by '@', and checks each job from outside. Results are read from window
 * pixels and geometry, from lines the process prints, from HTTP requests that WebPeer records and
 * from bytes exchanged over IpcPeer sockets. WebPeer serves a green guest page and magenta pages
 * for other paths, so a single pixel shows which pane covers a spot. Before each test the open log
 * is deleted, so opened() only lists addresses asked for in that test.
 */
package Chatting;

import static Chatting.WindowProcess.await;
import static Chatting.WindowProcess.click;
import static Chatting.WindowProcess.geometry;
import static Chatting.WindowProcess.mouse;
import static Chatting.WindowProcess.pixel;
import static Chatting.WindowProcess.visible;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.junit.Before;
import org.junit.Test;

/** One test for each job of the window (J1-J9), run as the README starts it. */
public class ChatWindowJobsTest {

    // window-relative places of the 450x550 window
    static final int[] BOTTOM_BUTTON_X = { 190, 216, 242, 268 };
    /**
     * Row of the bottom-bar buttons, 21 px above the bottom edge of the 550 px window; the four
     * button columns above are 26 px apart.
     */
    static final int BOTTOM_BUTTON_Y = 529;
    /**
     * Expected colour at each button place, in the same order as BOTTOM_BUTTON_X, so index i pairs
     * with BOTTOM_BUTTON_X[i].
     */
    static final RGB[] BOTTOM_BUTTON_COLOURS = { new RGB(0x4f, 0x81, 0xbd), new RGB(0x9b, 0xbb, 0x59), new RGB(0xf7, 0x96, 0x46), new RGB(0x80, 0x64, 0xa2) };
    /**
     * GREEN is the background of WebPeer.GREEN_PAGE, the guest page; MAGENTA is the background
     * WebPeer gives any path it has no special answer for.
     */
    static final RGB GREEN = new RGB(0, 255, 0);
    static final RGB MAGENTA = new RGB(255, 0, 255);

    @Before
    public void clearOpenLog() {
        // Without this, j9's count of opened addresses would include entries left by earlier
        // tests.
        WindowProcess.OPEN_LOG.delete();
    }

    /**
     * Launch values such as user_name are given as Base64 of UTF-8 bytes; the same helper builds
     * the Basic proxy credentials in j8.
     */
    static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    static void awaitPixel(int x, int y, RGB expected) {
        // Polls until the window pixel matches; the message names the colour and place for a
        // failure report.
        await(() -> pixel(x, y).equals(expected), expected + " at " + x + "," + y);
    }

    /** The addresses the Open stand-in was asked to open. */
    static List<String> opened() {
        try {
            // A missing log means nothing was opened yet, so an empty list is returned instead of
            // an exception.
            return WindowProcess.OPEN_LOG.exists() ? Files.readAllLines(WindowProcess.OPEN_LOG.toPath()) : List.of();
        } catch (IOException e) {
            // Rethrown as an assertion failure so callers inside lambdas need not declare
            // IOException.
            throw new AssertionError(e);
        }
    }

    /** Rightmost column of dark title text in the title bar. */
    static int titleTextEnd() {
        // Captures a 316x20 strip starting at window x 64, y 6, where the title text is drawn.
        ImageData data = WindowProcess.capture(64, 6, 316, 20);
        int end = 0;
        // Columns are scanned left to right, so the last dark column found is the rightmost one.
        for (int x = 0; x < data.width; x++)
            for (int y = 0; y < data.height; y++) {
                RGB p = data.palette.getRGB(data.getPixel(x, y));
                // Dark means green below 100 and blue below 140; the offset 64 maps the strip
                // column back to a window column.
                if (p.green < 100 && p.blue < 140)
                    end = 64 + x;
            }
        return end;
    }

    @Test
    public void j1StartParsesTheLaunchStringAndShowsNameAndId() throws Exception {
        // The user name is sent Base64-encoded; the title is expected to read "Kim Guest(agent1)",
        // name then id in parentheses.
        try (WindowProcess window = new WindowProcess("userId=agent1@user_name=" + b64("Kim Guest") + "@room_id=R1@productkey=PK")) {
            // The window prints the launch keys it parsed, so each of the four must appear in its
            // output.
            assertTrue(window.output().containsAll(List.of("userId", "user_name", "room_id", "productkey")));
            // Indexes 2 and 3 of geometry() are width and height; the window opens at 450x550.
            assertArrayEquals(new int[] { 450, 550 }, new int[] { geometry()[2], geometry()[3] });
            Display display = Display.getDefault();
            // Measures the bold title in this process's default font on a scratch 10x10 image, to
            // predict where the text ends.
            Image image = new Image(display, 10, 10);
            GC gc = new GC(image);
            FontData[] data = gc.getFont().getFontData();
            for (FontData d : data)
                d.setStyle(SWT.BOLD);
            Font bold = new Font(display, data);
            gc.setFont(bold);
            int width = gc.textExtent("Kim Guest(agent1)").x;
            // SWT graphics resources are not freed by garbage collection, so the GC, font and
            // image are disposed by hand.
            gc.dispose();
            bold.dispose();
            image.dispose();
            // Text starting at x 64 with width w should end near 64 + w, within 3 px for rendering
            // differences.
            assertEquals(64 + width, titleTextEnd(), 3);
        }
        // With no launch string at all the window must still come up.
        try (WindowProcess window = new WindowProcess(null)) {
            assertTrue(visible());
        }
    }

    @Test
    public void j2FirstShowLoadsTheGuestPageAndShowsTheBottomButtons() throws Exception {
        try (WebPeer web = new WebPeer();
                WindowProcess window = new WindowProcess("room_id=R1@encurid=E1@url_userchat=" + web.url("/userchat"))) {
            // The first show posts to the guest chat address with encurid and room_id from the
            // launch string and an empty wcid.
            assertEquals(Map.of("encurid", "E1", "room_id", "R1", "wcid", ""), web.await("/userchat").fields());
            // 225 is the middle of the 450 px width, so green there means the guest page is
            // showing.
            awaitPixel(225, 200, GREEN);
            for (int i = 0; i < 4; i++)
                awaitPixel(BOTTOM_BUTTON_X[i], BOTTOM_BUTTON_Y, BOTTOM_BUTTON_COLOURS[i]);
        }
    }

    @Test
    public void j3BottomTabsOpenTheirPanesAndTheSelectedTabClosesItsPane() throws Exception {
        // The port is chosen so that it and port + 100 are both free, since the request pane
        // listens 100 above it.
        int port = IpcPeer.freePort();
        try (WebPeer web = new WebPeer();
                WindowProcess window = new WindowProcess("room_id=R1@encurid=E1@localserverport=" + port + "@url_userchat=" + web.url("/userchat")
                        + "@url_viewfavorite=" + web.url("/favorite") + "@url_viewfilebox=" + web.url("/filebox") + "@url_usermchat=" + web.url("/mchat"))) {
            // Before any tab is opened the guest page still covers the spot at 225,480.
            awaitPixel(225, 480, GREEN);
            // The second tab loads its page (magenta) over that spot; clicking the same selected
            // tab again closes the pane and green returns.
            click(BOTTOM_BUTTON_X[1], BOTTOM_BUTTON_Y);
            assertEquals(Map.of("encurid", "E1", "room_id", "R1"), web.await("/favorite").fields());
            awaitPixel(225, 480, MAGENTA);
            click(BOTTOM_BUTTON_X[1], BOTTOM_BUTTON_Y);
            awaitPixel(225, 480, GREEN);
            click(BOTTOM_BUTTON_X[2], BOTTOM_BUTTON_Y);
            assertEquals(Map.of("encurid", "E1", "room_id", "R1"), web.await("/filebox").fields());
            click(BOTTOM_BUTTON_X[3], BOTTOM_BUTTON_Y);
            // The fourth tab adds cmd=SUPPORTSTART and an empty wcid to the two common fields.
            assertEquals(Map.of("encurid", "E1", "room_id", "R1", "wcid", "", "cmd", "SUPPORTSTART"), web.await("/mchat").fields());
            click(BOTTOM_BUTTON_X[0], BOTTOM_BUTTON_Y);
            // the remote-request pane replaces the page, and its IPC listener takes the next port
            awaitPixel(20, 480, new RGB(0xcc, 0xff, 0xff));
            try (IpcPeer peer = IpcPeer.connect(port + 100)) {
                peer.send('H');
                // Over the IPC link 'H' hides the window and 'A' shows it again.
                await(() -> !visible(), "window hidden");
                // a later Show brings the window back with its pages
                peer.send('A');
                await(() -> visible(), "window shown");
                awaitPixel(225, 200, GREEN);
            }
        }
    }

    @Test
    public void j4RequestButtonRestartsTheListenerOnItsPort() throws Exception {
        int port = IpcPeer.freePort();
        try (WindowProcess window = new WindowProcess("room_id=R1@localserverport=" + port)) {
            click(BOTTOM_BUTTON_X[0], BOTTOM_BUTTON_Y);
            try (IpcPeer first = IpcPeer.connect(port + 100)) {
                // Waits until the window prints that it took the link, so the following click
                // happens while the first link is open.
                window.awaitPrinted("setSocket 3");
                // The request button at 225,461 restarts the listener, which closes the first
                // link: the peer reads -1, end of stream.
                click(225, 461);
                assertEquals(-1, first.read());
            }
            // A new link on the same port + 100 still reaches the window, so the listener came
            // back on its port.
            try (IpcPeer again = IpcPeer.connect(port + 100)) {
                again.send('H');
                await(() -> !visible(), "window hidden");
            }
        }
    }

    @Test
    public void j5TitleBarDragsGripResizesAndCloseHidesOnlyWhileThePeerIsConnected() throws Exception {
        int port = IpcPeer.freePort();
        try (WindowProcess window = new WindowProcess("room_id=R1@localserverport=" + port)) {
            // Presses the resize grip 7 px inside the bottom-right corner and drags it by 50 and
            // 30 px in two moves, giving 500x580.
            mouse("at", "443", "543", "mousedown", "1", "sleep", "0.3", "at", "473", "563", "at", "493", "573");
            // the bottom bar laid out for the new width before the release
            awaitPixel(300, 559, BOTTOM_BUTTON_COLOURS[3]);
            mouse("mouseup", "1", "sleep", "0.5");
            assertArrayEquals(new int[] { 500, 580 }, new int[] { geometry()[2], geometry()[3] });
            // A right click in the middle of a second drag leaves the size at 500x580.
            mouse("at", "493", "573", "mousedown", "1", "sleep", "0.3", "at", "530", "600", "click", "3", "sleep", "0.3", "mouseup", "1", "sleep", "0.5");
            assertArrayEquals(new int[] { 500, 580 }, new int[] { geometry()[2], geometry()[3] });
            // Dragging the title from 200,15 to 300,115 moves the window by 100 px each way.
            mouse("at", "200", "15", "mousedown", "1", "sleep", "0.3", "at", "250", "40", "at", "300", "115", "mouseup", "1");
            await(() -> geometry()[0] == 100 && geometry()[1] == 100, "window moved");

            // Without the request pane the listener is on the launch port itself, not on the port
            // 100 above it.
            try (IpcPeer peer = IpcPeer.connect(port)) {
                window.awaitPrinted("setSocket 3");
                // The close box sits 16 px from the right of the 500 px window; while a peer is
                // connected it only hides, and the process stays alive.
                click(484, 15);
                await(() -> !visible(), "window hidden");
                assertTrue(window.process.isAlive());
                peer.send('A');
                await(() -> visible(), "window shown");
            }
            // After the peer's link closes the window prints this line, and from then on close
            // ends the process.
            window.awaitPrinted("interruptIPCThread");
            click(484, 15);
            assertTrue(window.process.waitFor(20, TimeUnit.SECONDS));
        }
    }

    @Test
    public void j6GuestPageCommandsAreCancelledAndCarriedOut() throws Exception {
        try (WebPeer web = new WebPeer(); ServerSocket agent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // Six commands: 1000 with opt 8 twice, a 3000 mail request with url and tag, a 4000
            // without url, a 5000 with an unreachable url, and 1000 with opt 9 last.
            String[] commands = { "app@id:1000@opt:8", "app@id:1000@opt:8", "app@id:3000@url:" + web.url("/mail?encurid=E1&room_id=R1") + "@tag:t",
                    "app@id:4000@x", "app@id:5000@url:http://127.0.0.1:1/page5", "app@id:1000@opt:9" };
            // The guest page steps to each command 800 ms apart, so the six are tried over 4.8 s
            // in order.
            web.guestPage = WebPeer.GREEN_PAGE.replace("</body>", "<script>var c = ['" + String.join("','", commands)
                    + "']; c.forEach(function (u, i) { setTimeout(function () { location.href = u; }, 800 * (i + 1)); });</script></body>");
            try (WindowProcess window = new WindowProcess("room_id=R1@encurid=E1@agentport=" + agent.getLocalPort() + "@url_userchat=" + web.url("/userchat"));
                    IpcPeer link = IpcPeer.accept(agent)) {
                // At start the window sends 'N' and two empty strings over the agent link.
                assertEquals('N', link.read());
                assertEquals("", link.readString());
                assertEquals("", link.readString());
                // The 3000 command fetched the mail url with an empty mail_to added; the reply's
                // MAIL_TO and MAIL_TITLE are printed.
                assertEquals(Map.of("encurid", "E1", "room_id", "R1", "mail_to", ""), web.await("/mail").fields());
                window.awaitPrinted("to-R1@localhost");
                window.awaitPrinted("title-E1");
                await(() -> opened().contains("http://127.0.0.1:1/page5"), "5000 opened");
                // The 4000 command has no url field, so its own address, taken relative to the
                // page, is what gets opened.
                assertTrue(opened().contains(web.url("/app@id:4000@x")));
                // guest chat closed: the guest pane stays, the bottom buttons go
                awaitPixel(BOTTOM_BUTTON_X[0], BOTTOM_BUTTON_Y, new RGB(0x2f, 0x6f, 0x9f));
                assertEquals(GREEN, pixel(225, 480));
                // None of the app@ addresses reached the server, so each navigation was cancelled
                // in the window.
                assertFalse(web.requests.stream().anyMatch(r -> r.path().contains("app@")));
                // Close at 434,15, 16 px from the right of the 450 px window, sends 'C' over the
                // agent link.
                click(434, 15);
                assertEquals('C', link.read());
            }
        }
    }

    @Test
    public void j7IpcCommandsBothWaysAndDroppedLinksRestarted() throws Exception {
        int port = IpcPeer.freePort();
        try (ServerSocket agent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
                WindowProcess window = new WindowProcess("room_id=R1@localserverport=" + port + "@agentport=" + agent.getLocalPort())) {
            IpcPeer link = IpcPeer.accept(agent);
            try (IpcPeer listener = IpcPeer.connect(port)) {
                // An 'I' for another room is ignored; only the one naming R1 is reported as
                // IPC_CHAT_CONNECT.
                listener.send('I', "other");
                listener.send('I', "R1");
                window.awaitPrinted("IPC_CHAT_CONNECT : R1");
                assertEquals(2, window.output().stream().filter(l -> l.contains("afterConnected")).count());
                // Hide and show are run twice to show that they can repeat.
                for (int i = 0; i < 2; i++) {
                    listener.send('H');
                    await(() -> !visible(), "window hidden");
                    listener.send('A');
                    await(() -> visible(), "window shown");
                }
                // G, B, S, R and W with their strings are sent, then 'H'; the window hiding proves
                // it still reads commands after them.
                listener.send('G', "u1");
                listener.send('B');
                listener.send('S');
                listener.send('R', "u2");
                listener.send('W', "a", "b", "c");
                listener.send('H');
                await(() -> !visible(), "window hidden after the other commands");
            }
            // Closing the listener link makes the window print this; the agent link is then
            // dropped and a new one is accepted from the window.
            window.awaitPrinted("interruptIPCThread");
            link.close();
            link = IpcPeer.accept(agent);
            try (IpcPeer listener = IpcPeer.connect(port)) {
                listener.send('A');
                await(() -> visible(), "window shown over the restarted listener");
                // 'D' makes the window send 'C' to the agent and end its process.
                listener.send('D');
                assertEquals('C', link.read());
                assertTrue(window.process.waitFor(20, TimeUnit.SECONDS));
            }
            link.close();
        }
        // With runtype=viewerchild the window connects out to localport, so here the test accepts
        // the link and sends 'H' over it.
        try (ServerSocket viewer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
                WindowProcess window = new WindowProcess("runtype=viewerchild@localserverport=" + IpcPeer.freePort() + "@localport=" + viewer.getLocalPort());
                IpcPeer child = IpcPeer.accept(viewer)) {
            child.send('H');
            await(() -> !visible(), "window hidden by the viewer");
        }
    }

    @Test
    public void j8EndingTheWindowClosesTheChatDirectlyAndThroughTheProxy() throws Exception {
        try (WebPeer web = new WebPeer()) {
            try (WindowProcess window = new WindowProcess("room_id=R1@encurid=E1@url_closechat=" + web.url("/closechat"))) {
                // Without a proxy, closing posts to closechat with encurid, room_id and
                // caller=chat, then the process ends.
                click(434, 15);
                assertTrue(window.process.waitFor(20, TimeUnit.SECONDS));
            }
            WebPeer.Request close = web.await("/closechat");
            assertEquals("POST", close.method());
            assertEquals(Map.of("encurid", "E1", "room_id", "R1", "caller", "chat"), close.fields());

            web.requests.clear();
            // WebPeer also acts as the proxy: requests with an absolute address are refused with
            // 407 unless they carry this header.
            web.proxyAuthorization = "Basic " + b64("agent1:secret");
            // The guest page asks for mail after 500 ms, so a mail fetch goes through the proxy
            // before the window is closed.
            web.guestPage = WebPeer.GREEN_PAGE.replace("</body>", "<script>setTimeout(function () { location.href = 'app@id:3000@url:"
                    + web.url("/mail?encurid=E1&room_id=R1") + "@tag:t'; }, 500);</script></body>");
            int proxyPort = web.server.getAddress().getPort();
            try (WindowProcess window = new WindowProcess("room_id=R1@encurid=E1@userId=agent1@userPwd=secret@proxyUse=true@proxyIP=127.0.0.1@proxyPort="
                    + proxyPort + "@url_closechat=" + web.url("/closechat") + "@url_userchat=" + web.url("/userchat"))) {
                window.awaitPrinted("to-R1@localhost");
                click(434, 15);
                assertTrue(window.process.waitFor(20, TimeUnit.SECONDS));
            }
            // At least one proxied request came first without credentials, while the mail and
            // closechat requests carried agent1:secret from userId and userPwd.
            assertTrue(web.requests.stream().anyMatch(r -> r.proxied() && r.proxyAuthorization() == null));
            assertTrue(web.requests.stream().anyMatch(r -> r.proxied() && r.path().equals("/mail") && web.proxyAuthorization.equals(r.proxyAuthorization())));
            assertTrue(web.requests.stream().anyMatch(r -> r.proxied() && r.path().equals("/closechat") && web.proxyAuthorization.equals(r.proxyAuthorization())
                    && r.fields().equals(Map.of("encurid", "E1", "room_id", "R1", "caller", "chat"))));
        }
    }

    @Test
    public void j9ClosingWhileConnectedOpensTheTransferReportOnceWhenConfigured() throws Exception {
        // config_function is appended per window: with "4" closing opens the report, with "3" it
        // does not.
        String launch = "room_id=R1@encurid=E1@room_guid={G-1}@url_report=http://127.0.0.1:1/report@config_function=";
        try (WindowProcess window = new WindowProcess(launch + "4")) {
            click(434, 15);
            assertTrue(window.process.waitFor(20, TimeUnit.SECONDS));
        }
        // The braces of room_guid are percent-encoded as %7B and %7D in the opened address.
        assertEquals(List.of("http://127.0.0.1:1/report?encurid=E1&room_guid=%7BG-1%7D"), opened());
        try (WindowProcess window = new WindowProcess(launch + "3")) {
            click(434, 15);
            assertTrue(window.process.waitFor(20, TimeUnit.SECONDS));
        }
        // Still one entry, so the window with "3" opened nothing.
        assertEquals(1, opened().size());
    }
}
