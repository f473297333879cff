package Chatting.Com;

/**
 * Return codes of the chat server's replies.
 */
public final class ReturnCodes {
	// retcode of a request the server carried out.
	public static final String SUCCESS = "0";
}
