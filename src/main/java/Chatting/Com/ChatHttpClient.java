/*
 * Sends chat-close and mail requests to an HTTP server and copies the reply fields into a shared
 * user-state object. Each public request builds its form arguments with buildQuery, then posts
 * them either directly through HttpURLConnection or, when AppContext.useProxy is set, through
 * postRequest, which uses an authenticating proxy. The reply is parsed into a key/value map (HTML
 * tags for close, XML for mail), and matching keys are written into the UserInfo given to
 * setUserInfo. setUserInfo must be called before sendCloseChat, and request values come from
 * AppContext's UserInfo, which may be a different object.
 */
package Chatting.Com;

import Chatting.codec.AppContext;
import Chatting.codec.HtmlTagReader;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.auth.AuthPolicy;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

public final class ChatHttpClient {

	/**
	 * Receives reply values such as retCode and the mail fields; it is null until setUserInfo is
	 * called.
	 */
	private UserInfo userInfo;

	private HtmlTagReader responseParser;
	/**
	 * Reused for every sendMail call; the map it returns is cleared by sendMail after use.
	 */
	private MailBodyParser mailBodyParser;

	/////////////////////////////////////////////////////////
	public ChatHttpClient() {
		responseParser = new HtmlTagReader();
		mailBodyParser = new MailBodyParser();
	}
	
	/////////////////////////////////////////////////////////
	public final void setUserInfo(UserInfo ui) {
		this.userInfo = ui;
	}
	
	/////////////////////////////////////////////////////////
	private byte[] postRequest(String reqUrl, String args) {
		byte[] buffer = null;

		// Post through the proxy server with NTLM or Basic authentication.
		try {
			HttpClient client = new HttpClient();

			// A non-numeric port throws NumberFormatException here, which the catch logs, so the
			// method returns null.
			int proxyPort = Integer.parseInt(userInfo.proxyPort);
			
			client.getHostConfiguration().setProxy(
					userInfo.proxyIp, proxyPort);

			NTCredentials creds = new NTCredentials(userInfo.userId,
					userInfo.userPwd,"","MYDOMAIN");
			
			// NTLM is listed before Basic, so the client tries NTLM first when the proxy offers
			// both.
			ArrayList<String> authPrefs = new ArrayList<String>();
			authPrefs.add(AuthPolicy.NTLM);
			authPrefs.add(AuthPolicy.BASIC);
			client.getState().setProxyCredentials(new AuthScope(
					userInfo.proxyIp, proxyPort, null), creds);
			client.getParams().setParameter(AuthPolicy.AUTH_SCHEME_PRIORITY,
						authPrefs);

			PostMethod method = new PostMethod(reqUrl);
			// Retries a failed request up to 3 times; false means a request whose body was already
			// sent is not retried.
			method.getParams().setParameter(
					HttpMethodParams.RETRY_HANDLER,
					new DefaultHttpMethodRetryHandler(3, false));

			client.executeMethod(method);
			
			buffer = method.getResponseBody();
			// The connection is released before the body is examined, which works because
			// getResponseBody has already buffered the bytes.
			method.releaseConnection();
		
			// If the response is a redirect page, post the arguments to the linked address.
			String redirectUrl = new String(buffer);
			if(redirectUrl.contains("a href=")) {
				String sub_reqUrl = redirectUrl.substring(
						redirectUrl.indexOf("a href=")+8, redirectUrl.indexOf("?", redirectUrl.indexOf("a href=")));
				System.out.println(sub_reqUrl);
				// Only this second post carries args, appended as a query string; the first post
				// sends just reqUrl.
				sub_reqUrl = sub_reqUrl+"?"+args;
				method = new PostMethod(sub_reqUrl);
				client.executeMethod(method);
				buffer = method.getResponseBody();
				method.releaseConnection();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return buffer;
	}

	/////////////////////////////////////////////////////////
	public final boolean sendCloseChat() {
		// request server variables
		boolean logoutSuc = false;
		UserInfo userinfo = AppContext.getInstance().getComState();
		BufferedReader input = null;
		PrintWriter output = null;

		InputStream is = null;

		Hashtable<String, String> requestParams = new Hashtable<String, String>();
		// Only this request's reply may count as success.
		userInfo.retCode = null;
		
		try {
			// A null encurid or roomId makes Hashtable.put throw, which the catch logs, and the
			// method then reports failure.
			requestParams.put("encurid", userinfo.encurid);
			requestParams.put("room_id", userinfo.roomId);
			requestParams.put("caller", "chat");
			
			HashMap<String, String> replyValues = null;
			
			String args = ChatHttpClient.buildQuery(requestParams);
			
			if(AppContext.useProxy) {
				// In proxy mode the arguments go both in this URL and to postRequest, which
				// appends them again if it follows a link.
				String reqUrl = userinfo.closeChatUrl+"?"+args;
				input = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(
						this.postRequest(reqUrl, args)), "UTF-8")); //$NON-NLS-1$
			} else {
				URL url = new URL(userinfo.closeChatUrl);	
				HttpURLConnection hc = (HttpURLConnection) url.openConnection();
				System.out.println("userinfo.url_closechat : " + userinfo.closeChatUrl);
				hc.setUseCaches(false);
				hc.setDoOutput(true);

				hc.setRequestMethod("POST");
				hc.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)");
				hc
						.setRequestProperty(
								"Accept",
								"image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, application/x-shockwave-flash, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
				hc.setRequestProperty("Accept-Language", "ko");
				hc.setRequestProperty("Accept-Encoding", "gzip");
				hc.setRequestProperty("Connection", "close");
				hc.setRequestProperty("Content-type", "application/x-www-form-urlencoded");

				// This static setting disables redirect following for every HttpURLConnection
				// created later in the JVM, not just this one.
				HttpURLConnection.setFollowRedirects(false);
				hc.setInstanceFollowRedirects(false);

				
				output = new PrintWriter(hc.getOutputStream());

				output.print(args);
				output.flush();
				
				is = hc.getInputStream();
				// The reply is unzipped only when the server actually reports gzip encoding, even
				// though gzip was requested.
				if ("gzip".equals(hc.getContentEncoding())) is = new GZIPInputStream(is);
				
				input = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			}
			
			// Assumes the parser returns a HashMap; any other map type would make this cast throw
			// and be logged.
			replyValues = (HashMap<String, String>) this.responseParser.parse(input);
			
			Set<String> set = replyValues.keySet();
			Iterator<String> iterator = set.iterator();
			
			while (iterator.hasNext()) {
				String key = iterator.next();
				String value = replyValues.get(key);
				// Any key containing "retcode" matches; if several keys match, the one visited
				// last in the map's unordered iteration wins.
				if (key.indexOf("retcode") != -1) {
					userInfo.retCode = value;
				}
			}
			
			replyValues.clear();
			requestParams.clear();

		} catch (Exception e) {
			e.printStackTrace();		
		}finally{
			if (output != null) output.close();
			
			try {
				if (input != null) input.close();
			} catch (Exception e) {}
		}

		if (userInfo.retCode != null && userInfo.retCode.equals(ReturnCodes.SUCCESS))
			logoutSuc = true;

		return logoutSuc;
	}

	/**
	 * Posts to reqUrl and stores the reply's RETCODE, MAIL_TO, MAIL_TITLE and MAIL_BODY values in
	 * userInfo; unlike sendCloseChat, it does not clear retCode first.
	 */
	public final void sendMail(String reqUrl) {
		// request server variables
		UserInfo userinfo = AppContext.getInstance().getComState();
		BufferedReader input = null;
		PrintWriter output = null;

		InputStream is = null;

		Hashtable<String, String> requestParams = new Hashtable<String, String>();

		try {
			requestParams.put("encurid", userinfo.encurid);
			requestParams.put("room_id", userinfo.roomId);
			requestParams.put("mail_to", "");
			
			HashMap<String, String> replyValues = null;
			
			String args = ChatHttpClient.buildQuery(requestParams);
			
			if(AppContext.useProxy) {
				is = new ByteArrayInputStream(this.postRequest(reqUrl, args));
			} else {
				URL url = new URL(reqUrl);
				HttpURLConnection hc = (HttpURLConnection) url.openConnection();
				hc.setUseCaches(false);
				hc.setDoOutput(true);

				hc.setRequestMethod("POST");
				hc.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)");
				hc
						.setRequestProperty(
								"Accept",
								"image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, application/x-shockwave-flash, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
				hc.setRequestProperty("Accept-Language", "ko");
				hc.setRequestProperty("Accept-Encoding", "gzip");
				hc.setRequestProperty("Connection", "close");
				hc.setRequestProperty("Content-type", "application/x-www-form-urlencoded");

				HttpURLConnection.setFollowRedirects(false);
				hc.setInstanceFollowRedirects(false);

				output = new PrintWriter(hc.getOutputStream());

				output.print(args);
				output.flush();
				
				is = hc.getInputStream();
				if ("gzip".equals(hc.getContentEncoding())) is = new GZIPInputStream(is);
				
			}
			// The XML reply must be the whole stream; MailBodyParser collects leaf text under
			// element names and gathers the text inside the body element under MAIL_BODY.
			replyValues = this.mailBodyParser.parse(is);
			
			Set<String> set = replyValues.keySet();
			Iterator<String> iterator = set.iterator();
			
			while (iterator.hasNext()) {
				String key = iterator.next();
				String value = replyValues.get(key);
				System.out.println(key);
				System.out.println(value);
				// Prefix matching means a key such as MAIL_TO_X would also set mailTo.
				if (key.startsWith("RETCODE")) {
					userInfo.retCode = value;
				} else if (key.startsWith("MAIL_TO")) {
					userInfo.mailTo = value;
				} else if (key.startsWith("MAIL_TITLE")) {
					userInfo.mailTitle = value;
				} else if (key.startsWith("MAIL_BODY")) {
					userInfo.mailBody = value;
				}
			}
			
			// This clears the map owned by mailBodyParser, so the next parse starts with no values
			// left over from this reply.
			replyValues.clear();
			requestParams.clear();

		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if (output != null) output.close();
			try {
				if (input != null) input.close();
				if (is != null) is.close();
			} catch (Exception e) {}
		}
	}

	// The "encurid" value is sent as is; other keys and values are URL-encoded.
	public static String buildQuery(Hashtable fields)
			{
		if (fields == null)
			throw new IllegalArgumentException("argument is null"); //$NON-NLS-1$
				
		// Hashtable enumeration order is not defined, so parameter order in the result can vary;
		// for example {room_id="a b", caller="chat"} may yield "caller=chat&room_id=a+b" or the
		// reverse.
		Enumeration keys = fields.keys();
		StringBuffer result = new StringBuffer();
		boolean isFirst = true;

		while (keys.hasMoreElements()) {
			if (isFirst) {
				isFirst = false;
			} else {
				result.append('&');
			}
			String key = (String) keys.nextElement();
			String value = (String) fields.get(key);

			if(key.equals("encurid")){
				result.append(key);
				result.append('=');
				result.append(value);
			}else{
				// The one-argument URLEncoder.encode uses the platform default charset, so
				// non-ASCII values depend on the JVM's settings.
				result.append(URLEncoder.encode(key));			
				result.append('=');				
				result.append(URLEncoder.encode(value));
			}
		}
		return result.toString();
	}

}
