/*
 * Stand-in for the support agent's program, the chat window's IPC peer, which can't be had here.
 * Run: java stubs/Agent.java listen PORT    (the agent link on agentport, or a viewer child's localport)
 *      java stubs/Agent.java connect PORT   (the window's listener on localserverport)
 * Each line typed on standard input is sent in the window's framing: a type letter, then each
 * further word as a string (4-byte little-endian length + bytes), e.g. "I R1", "H", "A", "D".
 * "close" drops the link. Each message received is printed, decoded, and so are link opens and
 * closes. A dropped link is waited for again (listen) or connected again (connect).
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class Agent {

    static volatile Socket link;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[1]);
        ServerSocket server = args[0].equals("listen") ? new ServerSocket(port, 5, InetAddress.getLoopbackAddress()) : null;
        Thread input = new Thread(Agent::sendTyped);
        input.setDaemon(true);
        input.start();
        System.out.println("Agent " + args[0] + " " + port);
        while (true) {
            Socket socket = server != null ? server.accept() : connect(port);
            link = socket;
            System.out.println("link open");
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    char type = (char) in.readUnsignedByte();
                    System.out.println(type == 'N' ? "got N " + readString(in) + " " + readString(in) : "got " + type);
                }
            } catch (IOException e) {
                System.out.println("link closed");
                socket.close();
            }
        }
    }

    static Socket connect(int port) throws InterruptedException {
        while (true) {
            try {
                return new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (IOException e) {
                Thread.sleep(200);
            }
        }
    }

    static String readString(DataInputStream in) throws IOException {
        byte[] length = new byte[4];
        in.readFully(length);
        byte[] text = new byte[(length[0] & 0xff) | (length[1] & 0xff) << 8 | (length[2] & 0xff) << 16 | (length[3] & 0xff) << 24];
        in.readFully(text);
        return "[" + new String(text) + "]";
    }

    static void sendTyped() {
        try {
            BufferedReader typed = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = typed.readLine()) != null) {
                String[] words = line.trim().split(" +");
                Socket socket = link;
                if (words[0].isEmpty() || socket == null) {
                    System.out.println("no link");
                    continue;
                }
                if (words[0].equals("close")) {
                    socket.close();
                    continue;
                }
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                message.write(words[0].charAt(0));
                for (int i = 1; i < words.length; i++) {
                    byte[] text = words[i].getBytes();
                    message.write(new byte[] { (byte) text.length, (byte) (text.length >> 8), (byte) (text.length >> 16), (byte) (text.length >> 24) });
                    message.write(text);
                }
                OutputStream out = socket.getOutputStream();
                out.write(message.toByteArray());
                out.flush();
                System.out.println("sent " + line.trim());
            }
        } catch (IOException e) {
            System.out.println("send failed: " + e.getMessage());
        }
    }
}
