/*
 * Holds the values of one chat session as public, mutable String fields with no methods, so any
 * code holding the object reads and writes them directly, with no checks. Every field starts as an
 * empty string except three: encurid and retCode start as null, and agentPort starts as "0". Code
 * that reads encurid or retCode before they are set must therefore allow for null, while the other
 * fields can be compared to text at once.
 */
package Chatting.Com;

/**
 * Values of the launch string and of the server's replies.
 */
public final class UserInfo {
	public String encurid = null;
	public String retCode = null;
	public String agentPort = "0";
	public String productKey = "";
	public String userWaitUrl = "";
	public String userChatUrl = "";
	public String closeChatUrl = "";
	public String viewerInitUrl = "";
	public String roomId = "";
	public String roomGuid = "";
	public String userId = "";
	public String userPwd = "";
	public String userName = "";
	public String sessionTransferUrl = "";
	public String sessionTransferCheckUrl = "";
	public String viewFavoriteUrl = "";
	public String viewFileBoxUrl = "";
	public String userMChatUrl = "";
	public String wcid = "";
	public String localServerPort = "";
	public String localPort = "";
	public String runType = "";
	public String proxyUse = "";
	public String proxyIp = "";
	public String proxyPort = "";
	public String proxyId = "";
	public String proxyPass = "";
	public String textSize = "";
	public String networkMode = "";
	public String controlMode = "";
	public String colorMode = "";
	public String screenQuality = "";
	public String removeBackground = "";
	public String drawBorder = "";
	public String autoRecord = "";
	public String configFunction = "";
	public String reportUrl = "";
	public String viewerLock = "";
	public String viewerLockTime = "";
	public String supportRoundshareUrl = "";
	public String supportRoundshareConfirmUrl = "";
	public String mailTo = "";
	public String mailTitle = "";
	public String mailBody = "";
}
