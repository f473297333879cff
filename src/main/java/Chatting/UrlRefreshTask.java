/*
 * Builds the guest page URL from the shared session state, appending encurid, room_id and an empty
 * wcid as a query to userChatUrl, and loads it into the guest browser; since it calls setUrl, SWT
 * requires it to run on the UI thread.
 */
package Chatting;

import Chatting.Com.ChatHttpClient;
import Chatting.Com.UserInfo;
import Chatting.codec.AppContext;

/**
 * 組合訪客頁URL並載入瀏覽器
 */
final class UrlRefreshTask implements Runnable {
    private ChatWindow owner;

    UrlRefreshTask(ChatWindow owner) {
        this.owner = owner;
    }

    public final void run() {
        UserInfo state = AppContext.getInstance().getComState();
        java.util.Hashtable params = new java.util.Hashtable();
        // There is no null check here, so encurid and roomId must both be set, because
        // Hashtable.put throws NullPointerException on a null value.
        params.put("encurid", state.encurid);
        params.put("room_id", state.roomId);
        params.put("wcid", "");
        String url = state.userChatUrl + "?" + ChatHttpClient.buildQuery(params);
        System.out.println("url : " + url);
        this.owner.guestBrowser.setUrl(url);
    }
}
