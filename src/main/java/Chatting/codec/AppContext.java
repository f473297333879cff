/*
 * Keeps one shared instance, made by init, that holds a UserInfo and a ChatHttpClient wired to
 * that same UserInfo. getInstance returns null until init has run. The class also works out a base
 * directory once and caches it: the working directory when a marker file is found there, ".."
 * otherwise. It loads a resource bundle on request and leaves it null if loading fails.
 */
package Chatting.codec;

import Chatting.Com.ChatHttpClient;
import Chatting.Com.UserInfo;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

public final class AppContext {
	// singletion mode.
	private static AppContext instance = null;

	private UserInfo comState;
	private ChatHttpClient comManager;
	private static char codeA = 'A';
	private static char codeB = 'B';
	private static char codeH = 'H';
	private static char codeC = 'C';
	private static char codeD = 'D';
	private static char codeS = 'S';
	private static char codeV = 'V';
	private static char codeR = 'R';
	private static char codeW = 'W';
	private static char codeI = 'I';
	private static char codeG = 'G';
	private static char codeO = 'O';
	private static char codeN = 'N';
	private static char codeT = 'T';
	private static int kindZero = 0;
	private static int kindOne = 1;
	private static int kindTwo = 2;
	private static int modeZero = 0;
	private static int modeOne = 1;
	private static int modeTwo = 2;
	// 0 Windows, 1 Mac OS, 2 Linux: set by ChatWindow from os.name.
	public static int osType = 0;
	// proxyUse=true in the launch string: server requests go through the HTTP proxy.
	public static boolean  useProxy = false;

	//保证单例，添加私有构造器
	private AppContext() {
		comState = new UserInfo();
		comManager =new ChatHttpClient();
		// The client gets the same object that getComState returns, so state changes through
		// either are seen by both.
		comManager.setUserInfo(comState);
	}

	public static void init() {
		// Later calls keep the first instance.
		if(instance==null) {
			instance = new AppContext();
		}
	}

	public static AppContext getInstance() {
		return instance;
	}

	public final ChatHttpClient getComManager() {
		return (comManager);
	}

	/**
	 * Get the AppContext's UserInfo instance
	 * @return UserInfo instance
	 */
	public final UserInfo getComState() {
		return comState;
	}

	private void release () {
		instance = null;
		if (this.comState != null) {
			this.comState = null;
		}
		if (comManager != null) {
			this.comManager = null;
		}
	}

	private static String baseDir = "";
	// directory used when the marker file is absent.
	private static String fallbackDir = "..";

	public static String getBaseDir() {
		// The field starts as this same interned literal, so this reference test is true only
		// until the first call stores a value.
		if (baseDir == "") {
			File configFile = new File("nothanks.psy");
			// The relative name resolves against the working directory; a directory with that name
			// does not count.
			if (configFile.exists() && (configFile.isFile())) {
				baseDir = System.getProperty("user.dir");
			} else {
				baseDir = fallbackDir;
			}
		}
		return (baseDir);
	}

	private ResourceBundle bundle = null;
	public final void loadBundle() {
		if (bundle == null) {
			try {
				bundle = ResourceBundle.getBundle("resource_chat", Locale.getDefault());
				return;
			} catch (Exception ex) {
				return;
			}
		}
	}

	public final ResourceBundle getBundle() {
		return (bundle);
	}
}
