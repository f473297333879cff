package Chatting.Com;

import Chatting.ChatWindow;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class ChatSession {
	/**
	 * The port ConnectThread listens on; it must be set before connect when runType is 0.
	 */
	int listenPort;
	
	private boolean ready;
	private String host;
	private int port;
	private int runType;
	
	/**
	 * Shared with ConnectThread, which calls its accept methods; on connect its stream replaces
	 * the session's own.
	 */
	SocketServer server;
	private SocketStream stream;
	
	private ChatWindow listener;
	/**
	 * Read by ConnectThread: false probes for a free port, and true waits for listenPort itself.
	 */
	boolean forceRestart = false;
	
	public ChatSession() {
		initialize();
	}
	
	public ChatSession(ChatWindow parent)
	{
		this.listener = parent;
		initialize();
	}
	
	/////////////////////////////////////////////////////////
	private void initialize() {
		server = new SocketServer(listener);
		stream = new SocketStream();
		runType = 0;
		ready = false;
		host = "127.0.0.1";
	}

	public final void setForceRestart(boolean force) {
		forceRestart = force;
	}
	
	public final void setPort(int port) {
		this.port = port;
	}
	
	public final void setListenPort(int listenport) {
		listenPort = listenport;
	}

	public final void setRunType(int runtype) {
		runType = runtype;
	}

	public final int getRunType() {
		return runType;
	}

	private void startConnectThread() {
		ConnectThread t = new ConnectThread(this);
		t.start();
	}
	
	public final void connect() {
		// In server mode this returns at once, and the accept runs on the new thread; isConnected
		// turns true only after a peer connects.
		if (runType == 0) {
			ConnectThread t = new ConnectThread(this);
			t.start();
		}
		else {
			stream.connect(host, port);
		}
	}
	
	/////////////////////////////////////////////////////////
	private void readFully(byte [] buf, int offset, int len) throws IOException {
		stream.readBlock(buf, offset, len);
	}

	/////////////////////////////////////////////////////////
	public final void writeBytes(byte [] buf, int offset, int len) throws IOException {
		stream.write(buf, offset, len);
	}

	///////////////////////////////////////////////////////////////////////////////
	public final void writeChar(char type) throws IOException {
		byte [] buf = new byte[1];
		buf[0] = (byte) type;
		stream.write(buf, 0, buf.length);
	}

	/////////////////////////////////////////////////////////
	private static void doNothing(boolean value) {}
	
	///////////////////////////////////////////////////////////////////////////////
	public final boolean isConnected() {
		boolean isConnected;
		
		// Server mode asks the listening server, because the session's stream is swapped in only
		// after the accept.
		if (runType == 0)
			isConnected = server.isConnected();
		else
			isConnected = stream.isConnected();

		return isConnected;
	}

	///////////////////////////////////////////////////////////////////////////////
	private boolean acceptPending() {
		if (runType == 0) {
			if (server.isConnected()) {
				// Switches reads to the accepted socket's stream; until then, stream is the
				// unconnected one made in initialize.
				stream = server.getStream();
				return true;
			}
			else
				return false;
		}
		return stream.isConnected();
	}
	
	///////////////////////////////////////////////////////////////////////////////
	private String readString() throws IOException {
		String str = "";
		try {
			// 4-byte little-endian length, then the string bytes.
			byte[] intByte = new byte[4];
			stream.readFully(intByte);	
			
			int len = 0;
			int j = 0;
			// Assembles a little-endian int, byte j shifted left by 8*j; for example, bytes 05 01
			// 00 00 give 5 + 256 = 261.
			for (int i = 0; i < Integer.SIZE; i += Byte.SIZE) {
				len |= (intByte[j++] & 0xff) << i;
			}
			System.out.println("chatting readString len ... : " + len);
			if (len < 0)
				throw new IOException("invalid string length: " + len);
			// Read in chunks so memory grows only with the bytes actually received.
			ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(len, 4096));
			byte[] chunk = new byte[Math.min(len, 4096)];
			int remaining = len;
			while (remaining > 0) {
				int n = Math.min(remaining, chunk.length);
				stream.readBlock(chunk, 0, n);
				data.write(chunk, 0, n);
				remaining -= n;
			}
			// Decodes with the platform default charset.
			str = new String(data.toByteArray());
			System.out.println("chatting readString str ... : " + str);
		} catch(Exception e) {
			e.printStackTrace();
			// A broken string ends the message loop, which restarts the link.
			throw e;
		}
		return str;
	}

	///////////////////////////////////////////////////////////////////////////////
	public final void runMessageLoop() {
		try {
			byte [] buf = new byte[1];

			// The loop has no normal exit; only an exception, such as end of stream, leaves it.
			while (true) {
				// Wait for the other end to connect.
				while (!acceptPending()) {
					Thread.sleep(200);
				}

					// Each IPC message starts with a one-byte type.
					stream.readFully(buf);
					
					// Each case must read exactly the payload that the type carries, or later
					// bytes would be read as type bytes; 'I', 'G' and 'R' carry one string, 'W'
					// carries three, and the others carry none.
					switch ((char) buf[0])
					{
					case 'I':
						{
							String roomName = this.readString();
							listener.onRoomJoined(roomName);
							System.out.println("Chatting IPC_CHAT_CONNECT : " + roomName);
						}
						break;

					case 'G':
						{
							String alluid = this.readString();
							System.out.println("Chatting IPC_GUESTCHAT_CLOSE : " + alluid);
						}
						break;

					case 'D':
						{
							System.out.println("Chatting IPC_ALLCLOSE");
							listener.shutdown();
						}
						break;

					case 'C':
						{
							System.out.println("Chatting IPC_CLOSE");
							listener.closeWindow();
						}
						break;

					case 'H':
						System.out.println("Chatting IPC_HIDE");
						listener.hideWindow();
						break;

					case 'A':
						System.out.println("Chatting IPC_ACTIVITY");
						listener.showWindow();
						break;

					case 'B':
						System.out.println("Chatting IPC_UNACTIVITY");
						listener.notifyIdle();
						break;
						
					case 'S':
						System.out.println("Chatting IPC_SOCKETCLOSE");
						break;
					case 'O'://Agent logout
						System.out.println("Chatting IPC_AGENT_LOGOUT");
						listener.shutdown();
						break;
						
					case 'R':
						String iuid = this.readString();
						System.out.println("Chatting IPC_VIEWER_REJECT : " + iuid);
						break;

					case 'V':
						System.out.println("Chtting IPC_CLOSEVIEWER");
						listener.onRequestEnabled();
						break;
						
					case 'W':
						System.out.println("Chatting IPC_VIEWER_WAIT");
						this.readString();
						this.readString();
						this.readString();
						break;

					// Unknown types are skipped with no payload read.
					default:
						break;
					}
			}
		} catch (Exception e) {
			e.printStackTrace();

			// Notify of the disconnect.
			if (runType == 2) {
				listener.restartSalesConnection();
			}
			else
			{
				listener.handleIpcInterrupt();
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////
	private void notifyDisconnected() {
		if (runType == 2) {
			listener.restartSalesConnection();
		}
		else
		{
			listener.handleIpcInterrupt();
		}
	}

	/**
	 * Closes the server's stream and the session's stream; after an accept these are the same
	 * object, and its close nulls its fields, so the second close does nothing.
	 */
	public final void close() {
		if (server != null)
			server.close();
		if (stream != null)
			stream.close();
	}

}
