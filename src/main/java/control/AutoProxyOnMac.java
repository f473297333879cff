package control;

/*
 * Native bridge for reading the automatic proxy settings on Mac OS X.
 */

public class AutoProxyOnMac {
	private String proxyUsername = "";
	private String proxyUserPasswd = "";
	private String proxyIP = "";
	private String proxyPass = "";
	
	/**
	 * This class loads no library, so each native call throws UnsatisfiedLinkError unless one is
	 * loaded first.
	 */
	public native void GetAutoProxy(String url); 
	
	public native String GetUsername(); 
	
	public native String GetPassword(); 
	
	public native String GetProxyAddr(); 
	
	public native String GetProxyPort(); 
	
	public native void EndAutoProxy(); 
}
