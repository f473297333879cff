/*
 * Wraps one TCP socket as a blocking byte stream, with exact-length reads and flushed writes. It
 * either opens its own client socket through connect or adopts a socket accepted elsewhere through
 * setSocket. readBlock keeps reading until the requested count arrives and throws at end of
 * stream, which is how ChatSession's message loop notices a lost peer.
 */
package Chatting.Com;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public final class SocketStream {

	private Socket socket;

	private OutputStream output;
	private InputStream input;

	private boolean connected;

	///////////////////////////////////////////////////////////////////////////////
	public SocketStream() {
		socket = null;
		output = null;
		input = null;
		connected = false;
	}

	///////////////////////////////////////////////////////////////////////////////
	private void reset() {
		socket = null;
		output = null;
		input = null;
		connected = false;
	}

	/**
	 * Sets connected only when the socket and both streams were obtained; a failed connection is
	 * logged, and the method returns false.
	 */
	public final boolean connect(String host, int port) {
		try {
			socket = new Socket(host, port);
			if(socket == null)
				return false;
	
			input = socket.getInputStream();
			if(input == null)
				return false;
	
			output = socket.getOutputStream();
			if(output == null)
				return false;
	
			if(socket != null && input != null && output != null)
				this.connected = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this.connected;
	}

	///////////////////////////////////////////////////////////////////////////////
	public final boolean isConnected() {
		return this.connected;
	}

	///////////////////////////////////////////////////////////////////////////////
	private Socket getSocket() {
		return socket;
	}

	///////////////////////////////////////////////////////////////////////////////
	public final void setSocket(Socket socket) {
		// Does not set connected; for accepted sockets the SocketServer keeps that flag instead.
		try {
			this.socket = socket;
			System.out.println("************************* setSocket 1");
			input = socket.getInputStream();
			System.out.println("************************* setSocket 2");
			
			output = socket.getOutputStream();
			System.out.println("************************* setSocket 3");
			
			if(output == null)
				System.out.println("********************* m_output null");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	///////////////////////////////////////////////////////////////////////////////
	private OutputStream getOutput() {
		return output;
	}

	///////////////////////////////////////////////////////////////////////////////
	private InputStream getInput() {
		return input;
	}

	///////////////////////////////////////////////////////////////////////////////
	public final int readFully(byte[] buf) throws IOException {
		return readBlock(buf, 0, buf.length);
	}

	///////////////////////////////////////////////////////////////////////////////
	public final int readBlock(byte[] buf, int off, int length) throws IOException {
		
		int bytesToRead = length;
		int bytesRead = 0;

		while (true) {
			// length holds the bytes still missing, so each read asks for the rest and fills from
			// off+bytesRead; for example, a 10-byte request answered 4 then 6 reads into off and
			// then off+4, and returns 10.
			int n = input.read(buf, off + bytesRead, length);
			
			if (n == -1)
				throw new EOFException();

			bytesRead += n;
			// Reached only for a zero-byte read, which happens when the requested length is 0; the
			// caller then gets -1.
			if (n <= 0)
			{
				return -1;
			}
			length -= n;
			if (length <= 0)
			{
				return bytesToRead;
			}		
		}
	}

	///////////////////////////////////////////////////////////////////////////////
	private void writeAll(byte[] buf) throws IOException {
		write(buf, 0, buf.length);
	}

	///////////////////////////////////////////////////////////////////////////////
	public final void write(byte[] buf, int off, int length) throws IOException {
		try {
			if(output == null)
				System.out.println("m_output : null");
			
			if(buf == null)
				System.out.println("buf : null");
			
			// Flushing after each write sends small protocol messages at once; IOExceptions reach
			// the caller, while other failures, such as a null output, are only logged.
			output.write(buf, off, length);
			output.flush();
			
		} catch (Exception e) {
			e.printStackTrace();
			// A failed write reaches the caller.
			if (e instanceof IOException) throw (IOException) e;
		}
	}

	///////////////////////////////////////////////////////////////////////////////
	public final void close() {
		try {
			// Each stream is nulled after it is closed, so a second close call does nothing.
			if (input != null) {
				input.close();
				input = null;
			}

			if (output != null) {
				output.close();
				output = null;
			}

			if (socket != null) {
				socket.close();
				socket = null;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
