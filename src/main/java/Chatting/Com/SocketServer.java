/*
 * Listens on a local TCP port for one incoming connection and hands the accepted socket to a
 * SocketStream that ChatSession then reads from. Two accept strategies differ in how they pick a
 * port: one steps upward until a port binds, and the other sleeps until the given port frees. Both
 * report the chosen port to the ChatWindow before blocking in accept, and both need a listener, so
 * the no-argument constructor leaves them failing into their catch with false.
 */
package Chatting.Com;

import Chatting.ChatWindow;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public final class SocketServer {

	private ServerSocket serverSocket;

	private SocketStream stream;

	/**
	 * Set true once a socket is accepted and never reset here; ChatSession polls it to know when
	 * to swap streams.
	 */
	private boolean connected;
	
	private ChatWindow listener = null;

	///////////////////////////////////////////////////////////////////////////////
	public SocketServer() {
		initialize();
	}

	///////////////////////////////////////////////////////////////////////////////
	public SocketServer(ChatWindow chat) {
		this.listener = chat;
		initialize();
	}
	
	///////////////////////////////////////////////////////////////////////////////
	private void initialize() {
		serverSocket = null;
		stream = new SocketStream();
		connected = false;
	}

	///////////////////////////////////////////////////////////////////////////////
	public final boolean acceptOnAvailablePort(int p) {
		try {
			// Step by 100 until a free port is found.
			while (!isPortFree(p)) {
				// For example, if 5000 and 5100 are busy, the search ends at 5200; it never wraps,
				// so past 65535 the check keeps failing.
				p += 100;
			}

			listener.setLocalPort(p);
			serverSocket = new ServerSocket(p);
			// Blocks until a peer connects; the server socket stays open after the accept until
			// close is called.
			Socket s = serverSocket.accept();
			if(s == null)
				return false;
	
			stream.setSocket(s);
			connected = true; 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return connected;
	}
	
	///////////////////////////////////////////////////////////////////////////////
	public final boolean acceptOnPort(int p) {
		try {
			// Wait until the given port is free.
			while (!isPortFree(p)) {
				// Polls every 200 ms with no time limit.
				Thread.sleep(200);
			}

			listener.setLocalPort(p);
			serverSocket = new ServerSocket(p);
			Socket s = serverSocket.accept();
			if(s == null)
				return false;
	
			stream.setSocket(s);
			connected = true; 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return connected;
	}

	///////////////////////////////////////////////////////////////////////////////
	private static boolean isPortFree(int p) {
		try {
			// The test bind is closed again before the real bind, so another process may take the
			// port in between; the real ServerSocket then throws, and the method returns false.
			ServerSocket testSocket = new ServerSocket(p);
			testSocket.close();
		} catch(Exception e) {
			return false;
		}
		return true;
	}
	
	///////////////////////////////////////////////////////////////////////////////
	public final boolean isConnected() {
		return this.connected;
	}

	///////////////////////////////////////////////////////////////////////////////
	public final SocketStream getStream() {
		return stream;
	}

	///////////////////////////////////////////////////////////////////////////////
	public final void close() {
		try {
			if (stream != null) {
				stream.close();
				stream = null;
			}

			if (serverSocket != null) {
				serverSocket.close();
				serverSocket = null;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
