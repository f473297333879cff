/*
 * Plays the agent's end of one IPC link for the window tests, either by connecting to the window's
 * listener or by accepting the window's own connection. Messages are a type byte followed by
 * strings, each framed as a 4-byte little-endian length and its bytes; send builds a whole message
 * and readString undoes one string frame. freePort picks ports for the window's listener.
 */
package Chatting;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The agent's end of one IPC link in the tests: a type byte, strings as 4-byte little-endian
 * length + bytes.
 */
final class IpcPeer implements AutoCloseable {

    final Socket socket;
    final DataInputStream in;

    IpcPeer(Socket socket) throws IOException {
        this.socket = socket;
        // A 20 s read timeout makes a silent window fail the test instead of hanging it.
        socket.setSoTimeout(20000);
        in = new DataInputStream(socket.getInputStream());
    }

    static IpcPeer accept(ServerSocket server) throws IOException {
        server.setSoTimeout(20000);
        return new IpcPeer(server.accept());
    }

    static IpcPeer connect(int port) throws IOException {
        IOException last = null;
        // The window's listener may not be up yet, so it retries 100 times 200 ms apart, about 20
        // s, and throws the last failure.
        for (int i = 0; i < 100; i++) {
            try {
                return new IpcPeer(new Socket(InetAddress.getLoopbackAddress(), port));
            } catch (IOException e) {
                last = e;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    break;
                }
            }
        }
        throw last;
    }

    void send(char type, String... strings) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        // write(int) keeps only the low 8 bits of the char, so the type must be a one-byte
        // character.
        message.write(type);
        for (String s : strings) {
            byte[] b = s.getBytes();
            // Little-endian length, for example 5 gives 5,0,0,0.
            message.write(new byte[] { (byte) b.length, (byte) (b.length >> 8), (byte) (b.length >> 16), (byte) (b.length >> 24) });
            message.write(b);
        }
        // The whole message goes out in one write after being built in memory.
        socket.getOutputStream().write(message.toByteArray());
        socket.getOutputStream().flush();
    }

    /** The next type byte, or -1 at end of stream. */
    int read() throws IOException {
        return in.read();
    }

    String readString() throws IOException {
        byte[] length = new byte[4];
        in.readFully(length);
        // Each byte is masked with 0xff so bytes of 128 or more count as positive, for example 200
        // stays 200 instead of -56.
        byte[] text = new byte[(length[0] & 0xff) | (length[1] & 0xff) << 8 | (length[2] & 0xff) << 16 | (length[3] & 0xff) << 24];
        in.readFully(text);
        return new String(text);
    }

    static int freePort() throws IOException {
        // a port free together with the one 100 above it, for the listener's stepping
        for (int i = 0; i < 50; i++) {
            int port;
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            if (port + 100 < 65536) {
                try (ServerSocket s = new ServerSocket(port + 100)) {
                    return port;
                } catch (IOException e) {
                }
            }
        }
        throw new IOException("no free port");
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
