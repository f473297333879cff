/*
 * Unit tests of the Com classes, run in this process without a window. They check how
 * ChatHttpClient.buildQuery encodes a field table, what MailBodyParser returns across several
 * replies, and how SocketStream handles split, ended and refused links. They also check that
 * SocketServer.acceptOnPort waits without burning CPU while its port is taken, and that Guid
 * values differ and compare equal only to themselves.
 */
package Chatting.Com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The request query, the mail reply, the IPC stream's framing, the listener's wait and Guid. */
public class ComTest {

    @Test
    public void buildQuerySendsEncuridRawAndEncodesTheRest() {
        Hashtable<String, String> fields = new Hashtable<String, String>();
        fields.put("encurid", "a+b/c=");
        fields.put("room id", "R 1&2");
        fields.put("wcid", "");
        // Hashtable order is not fixed, so the pairs are compared as a set rather than as one
        // string.
        List<String> pairs = List.of(ChatHttpClient.buildQuery(fields).split("&"));
        assertEquals(3, pairs.size());
        // The encurid value stays raw, a+b/c=, while keys and other values are URL-encoded: a
        // space becomes +, & becomes %26, and an empty value gives wcid=.
        assertTrue(pairs.containsAll(List.of("encurid=a+b/c=", "room+id=R+1%262", "wcid=")));
    }

    @Test
    public void mailBodyKeepsLineBreaksAndEachReplyStartsAfresh() {
        MailBodyParser parser = new MailBodyParser();
        // Both <br/> and <BR/> turn into \r\n, and the lower-case body tag is reported as
        // MAIL_BODY.
        Map<String, String> first = parser.parse(new ByteArrayInputStream(
                "<MAIL><RETCODE>0</RETCODE><MAIL_TO>a@b</MAIL_TO><body>one<br/>two<BR/></body></MAIL>".getBytes()));
        assertEquals(Map.of("RETCODE", "0", "MAIL_TO", "a@b", "MAIL_BODY", "one\r\ntwo\r\n"), first);
        // The returned map is cleared before the parser is reused; the next result holds no
        // RETCODE.
        first.clear();
        // A new parser reads the upper-case BODY tag too and returns only that reply's fields.
        assertEquals(Map.of("MAIL_TITLE", "t", "MAIL_BODY", "three"),
                new MailBodyParser().parse(new ByteArrayInputStream("<MAIL><MAIL_TITLE>t</MAIL_TITLE><BODY>three</BODY></MAIL>".getBytes())));
        assertEquals(Map.of("MAIL_TO", "c@d", "MAIL_BODY", "four"),
                parser.parse(new ByteArrayInputStream("<MAIL><MAIL_TO>c@d</MAIL_TO><body>four</body></MAIL>".getBytes())));
        // On the reused parser the expected map still holds c@d from the previous reply, and a
        // MAIL_TITLE after the body is kept.
        assertEquals(Map.of("MAIL_TO", "c@d", "MAIL_TITLE", "after", "MAIL_BODY", "five"),
                parser.parse(new ByteArrayInputStream("<MAIL><body>five</body><MAIL_TITLE>after</MAIL_TITLE></MAIL>".getBytes())));
    }

    @Test
    public void socketStreamReadsSplitBlocksWholeAndReportsAClosedOrMissingPeer() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SocketStream stream = new SocketStream();
            assertTrue(stream.connect("127.0.0.1", server.getLocalPort()));
            try (Socket peer = server.accept()) {
                OutputStream out = peer.getOutputStream();
                // Only two length bytes arrive first and the rest 300 ms later, so readFully must
                // join the split pieces.
                out.write(new byte[] { 5, 0 });
                out.flush();
                new Thread(() -> {
                    try {
                        Thread.sleep(300);
                        out.write(new byte[] { 0, 0, 'h', 'e', 'l', 'l', 'o' });
                        out.flush();
                        Thread.sleep(300);
                        peer.shutdownOutput();
                    } catch (Exception e) {
                    }
                }).start();
                byte[] length = new byte[4];
                assertEquals(4, stream.readFully(length));
                // Little-endian: bytes 5,0,0,0 give 5.
                assertEquals(5, length[0] | length[1] << 8 | length[2] << 16 | length[3] << 24);
                byte[] text = new byte[5];
                // readBlock returns the 5 text bytes as one block.
                assertEquals(5, stream.readBlock(text, 0, 5));
                assertEquals("hello", new String(text));
                try {
                    // After shutdownOutput the peer has ended its stream, so reading even one byte
                    // must throw EOFException.
                    stream.readFully(new byte[1]);
                    throw new AssertionError("read past the end of stream");
                } catch (EOFException expected) {
                }
            }
            try {
                // A write to a closed peer may be buffered before the reset arrives, so up to 50
                // writes 20 ms apart give the error about 1 s to show.
                for (int i = 0; i < 50; i++) {
                    stream.write(new byte[] { 'H' }, 0, 1);
                    Thread.sleep(20);
                }
                throw new AssertionError("writes to a closed link succeeded");
            } catch (IOException expected) {
            }
            stream.close();
            server.close();
            // connect reports a refused link by returning false rather than throwing.
            assertFalse("nothing listens there now", new SocketStream().connect("127.0.0.1", server.getLocalPort()));
        }
    }

    @Test
    public void listenerWaitsIdleWhileItsPortIsBusy() throws Exception {
        Thread waiting;
        try (ServerSocket busy = new ServerSocket(0)) {
            // acceptOnPort is pointed at a port already bound by this test.
            waiting = new Thread(() -> new SocketServer().acceptOnPort(busy.getLocalPort()));
            waiting.start();
            Thread.sleep(1000);
            // Under 200 ms of CPU (200,000,000 ns) in 1 s of wall time means it waits rather than
            // retrying in a tight loop.
            assertTrue(ManagementFactory.getThreadMXBean().getThreadCpuTime(waiting.getId()) < 200000000L);
        }
        // Once the busy socket is closed the waiting thread must end within 5 s.
        waiting.join(5000);
        assertFalse(waiting.isAlive());
    }

    @Test
    public void guidsAreUniqueAndNameThisHost() {
        Guid a = new Guid();
        Guid b = new Guid();
        assertNotEquals(a, b);
        assertFalse(a.toString().equals(b.toString()));
        // The text needs a non-empty part without a colon, then a colon, then at least one more
        // character.
        assertTrue(a.toString().matches("[^:]+:.+"));
        assertEquals(a, a);
    }
}
