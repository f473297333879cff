/*
 * Dispatches mouse events from the title-bar buttons, the four bottom tab buttons and the remote
 * request button. A press on a bottom tab either closes it, when it is already selected, by
 * maximizing the guest pane, or makes it the active tab, shows its pane and loads its page into
 * the chat browser. The owner's activeButton holds the selected tab, so only one is selected at a
 * time. Releases finish title-button clicks through hitTest, and enter and exit events switch the
 * hover look of each label.
 */
package Chatting;

import Chatting.Com.ChatHttpClient;
import Chatting.Com.UserInfo;
import Chatting.codec.AppContext;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * 統一事件分發器: 按鈕切換與懸停狀態管理
 */
final class TabEventListener implements Listener {
    private Point dragPoint;

    TabEventListener(ChatWindow owner) {
        this.owner = owner;
    }

    private ChatWindow owner;

    public final void handleEvent(Event event) {
        switch(event.type) {
        case SWT.MouseDown:
            // A press on a title button only calls setActive(false); any action waits for the
            // release under MouseUp.
            if(event.widget == this.owner.topButton1.label) {
                this.owner.topButton1.setActive(false);
            } else if(event.widget == this.owner.topButton2.label) {
                this.owner.topButton2.setActive(false);
            } else if(event.widget == this.owner.closeButton.label) {
                this.owner.closeButton.setActive(false);
            } else if(event.widget == this.owner.minimizeButton.label) {
                this.owner.minimizeButton.setActive(false);
            } else if(event.widget == this.owner.bottomButton1.label) {
                // Bottom tabs ignore presses until the owner reports connected.
                if(!this.owner.connected) {
                    return;
                }

                // A second press on the selected tab closes it: the splitter maximizes the guest
                // pane and no tab stays active.
                if(this.owner.bottomButton1.isSelected()) {
                    this.owner.splitter.setMaximizedControl(this.owner.guestPane);
                    this.owner.bottomButton1.reset();
                    this.owner.activeButton = null;
                } else {
                    // A press on the already active tab or on a disabled one stops here and leaves
                    // the layout unchanged.
                    if(this.owner.activeButton == this.owner.bottomButton1 || !this.owner.bottomButton1.isEnabled()) {
                        return;
                    }

                    // The previously active tab is deselected before this one takes over, which
                    // keeps a single selection.
                    if(this.owner.activeButton != null) {
                        this.owner.activeButton.setSelected(false);
                    }

                    this.owner.bottomButton1.setActive(true);
                    this.owner.activeButton = this.owner.bottomButton1;
                    this.owner.chatPane.setVisible(false);
                    this.owner.remoteRequestPane.setVisible(true);
                    this.owner.splitter.setMaximizedControl(null);
                    // SWT's setWeights needs one weight per splitter child, so the splitter must
                    // hold exactly three; the zero gives the third child no space, while tabs 2 to
                    // 4 give zero to the second child instead.
                    this.owner.splitter.setWeights(new int[] {65, 35, 0});
                    // Runs on every fresh activation of this tab, not only the first one.
                    this.owner.startListenerThread();
                }
            } else if(event.widget == this.owner.bottomButton2.label) {
                if(!this.owner.connected) {
                    return;
                }

                if(this.owner.bottomButton2.isSelected()) {
                    this.owner.splitter.setMaximizedControl(this.owner.guestPane);
                    this.owner.bottomButton2.reset();
                    this.owner.activeButton = null;
                } else {
                    // Made visible before the active and enabled check, so even a press that
                    // returns early leaves the chat browser shown.
                    this.owner.chatBrowser.setVisible(true);
                    if(this.owner.activeButton == this.owner.bottomButton2 || !this.owner.bottomButton2.isEnabled()) {
                        return;
                    }

                    if(this.owner.activeButton != null) {
                        this.owner.activeButton.setSelected(false);
                    }

                    this.owner.bottomButton2.setActive(true);
                    this.owner.activeButton = this.owner.bottomButton2;
                    this.owner.remoteRequestPane.setVisible(false);
                    this.owner.chatPane.setVisible(true);
                    // Only this tab asks the chat pane to redraw after showing it.
                    this.owner.chatPane.redraw();
                    this.owner.splitter.setMaximizedControl(null);
                    this.owner.splitter.setWeights(new int[] {65, 0, 35});
                    // Read from the shared AppContext on each press, so a changed encurid or
                    // roomId takes effect on the next activation.
                    UserInfo state = AppContext.getInstance().getComState();
                    // No URL is loaded without encurid; roomId must then be non-null, because
                    // Hashtable rejects null values.
                    if(state.encurid != null) {
                        java.util.Hashtable params = new java.util.Hashtable();
                        params.put("encurid", state.encurid);
                        params.put("room_id", state.roomId);
                        // The favourites page is viewFavoriteUrl followed by "?" and the encoded
                        // pairs.
                        String url = state.viewFavoriteUrl + "?" + ChatHttpClient.buildQuery(params);
                        System.out.println("favor url : " + url);
                        this.owner.chatBrowser.setUrl(url);
                    }
                }
            } else if(event.widget == this.owner.bottomButton3.label) {
                if(!this.owner.connected) {
                    return;
                }

                // Tabs 3 and 4 repeat the tab 2 toggle; only the target URL and parameters differ.
                if(this.owner.bottomButton3.isSelected()) {
                    this.owner.splitter.setMaximizedControl(this.owner.guestPane);
                    this.owner.bottomButton3.reset();
                    this.owner.activeButton = null;
                } else {
                    // As with tab 2, the browser is shown even if the checks below return early.
                    this.owner.chatBrowser.setVisible(true);
                    if(this.owner.activeButton == this.owner.bottomButton3 || !this.owner.bottomButton3.isEnabled()) {
                        return;
                    }

                    if(this.owner.activeButton != null) {
                        this.owner.activeButton.setSelected(false);
                    }

                    this.owner.bottomButton3.setActive(true);
                    this.owner.activeButton = this.owner.bottomButton3;
                    this.owner.remoteRequestPane.setVisible(false);
                    this.owner.chatPane.setVisible(true);
                    this.owner.splitter.setMaximizedControl(null);
                    this.owner.splitter.setWeights(new int[] {65, 0, 35});
                    UserInfo state = AppContext.getInstance().getComState();
                    // With no encurid nothing is loaded, and the browser keeps showing its
                    // previous page.
                    if(state.encurid != null) {
                        java.util.Hashtable params = new java.util.Hashtable();
                        params.put("encurid", state.encurid);
                        params.put("room_id", state.roomId);
                        // The same query as the favor tab, sent to viewFileBoxUrl.
                        String url = state.viewFileBoxUrl + "?" + ChatHttpClient.buildQuery(params);
                        System.out.println("history url : " + url);
                        this.owner.chatBrowser.setUrl(url);
                    }
                }
            } else if(event.widget == this.owner.bottomButton4.label) {
                if(!this.owner.connected) {
                    return;
                }

                // The close-on-second-press rule matches the other tabs.
                if(this.owner.bottomButton4.isSelected()) {
                    this.owner.splitter.setMaximizedControl(this.owner.guestPane);
                    this.owner.bottomButton4.reset();
                    this.owner.activeButton = null;
                } else {
                    this.owner.chatBrowser.setVisible(true);
                    if(this.owner.activeButton == this.owner.bottomButton4 || !this.owner.bottomButton4.isEnabled()) {
                        return;
                    }

                    if(this.owner.activeButton != null) {
                        this.owner.activeButton.setSelected(false);
                    }

                    this.owner.bottomButton4.setActive(true);
                    this.owner.activeButton = this.owner.bottomButton4;
                    this.owner.remoteRequestPane.setVisible(false);
                    this.owner.chatPane.setVisible(true);
                    this.owner.splitter.setMaximizedControl(null);
                    this.owner.splitter.setWeights(new int[] {65, 0, 35});
                    UserInfo state = AppContext.getInstance().getComState();
                    // Same null rule as the other tabs; roomId must then be non-null for
                    // Hashtable.put.
                    if(state.encurid != null) {
                        java.util.Hashtable params = new java.util.Hashtable();
                        params.put("encurid", state.encurid);
                        params.put("room_id", state.roomId);
                        // Besides the two shared parameters, this tab always sends an empty wcid
                        // and cmd set to SUPPORTSTART, and loads userMChatUrl.
                        params.put("wcid", "");
                        params.put("cmd", "SUPPORTSTART");
                        String url = state.userMChatUrl + "?" + ChatHttpClient.buildQuery(params);
                        System.out.println("usermchat url : " + url);
                        this.owner.chatBrowser.setUrl(url);
                    }
                }
            }
            break;
        case SWT.MouseUp:
            // hitTest gets the release point relative to the label; for the two top buttons its
            // result is not used here.
            if(event.widget == this.owner.topButton1.label) {
                this.owner.topButton1.hitTest(event.x, event.y);
            } else if(event.widget == this.owner.topButton2.label) {
                this.owner.topButton2.hitTest(event.x, event.y);
            } else if(event.widget == this.owner.closeButton.label) {
                // hideOrClose() runs only when the release lands on the close label.
                if(this.owner.closeButton.hitTest(event.x, event.y)) {
                    this.owner.hideOrClose();
                }
            } else if(event.widget == this.owner.minimizeButton.label) {
                // Minimizing likewise runs only on a release on this label.
                if(this.owner.minimizeButton.hitTest(event.x, event.y)) {
                    this.owner.shell.setMinimized(true);
                }
            } else if(event.widget == this.owner.remoteRequestButton) {
                this.owner.onRequestEnabled();
            }

            return;
        // Moves share the empty default branch, so dragging over the labels changes nothing.
        case SWT.MouseMove:
        default:
            break;
        // Enter and exit handle the same eight labels, top and bottom; the remote request button
        // has no hover handling.
        case SWT.MouseEnter:
            if(event.widget == this.owner.topButton1.label) {
                this.owner.topButton1.setHovered();
            } else if(event.widget == this.owner.topButton2.label) {
                this.owner.topButton2.setHovered();
            } else if(event.widget == this.owner.closeButton.label) {
                this.owner.closeButton.setHovered();
            } else if(event.widget == this.owner.minimizeButton.label) {
                this.owner.minimizeButton.setHovered();
            } else if(event.widget == this.owner.bottomButton1.label) {
                this.owner.bottomButton1.setHovered();
            } else if(event.widget == this.owner.bottomButton2.label) {
                this.owner.bottomButton2.setHovered();
            } else if(event.widget == this.owner.bottomButton3.label) {
                this.owner.bottomButton3.setHovered();
            } else if(event.widget == this.owner.bottomButton4.label) {
                this.owner.bottomButton4.setHovered();
            }
            break;
        // Each exit undoes the matching setHovered from the enter branch above.
        case SWT.MouseExit:
            if(event.widget == this.owner.topButton1.label) {
                this.owner.topButton1.clearHover();
            } else if(event.widget == this.owner.topButton2.label) {
                this.owner.topButton2.clearHover();
            } else if(event.widget == this.owner.closeButton.label) {
                this.owner.closeButton.clearHover();
            } else if(event.widget == this.owner.minimizeButton.label) {
                this.owner.minimizeButton.clearHover();
            } else if(event.widget == this.owner.bottomButton1.label) {
                this.owner.bottomButton1.clearHover();
            } else if(event.widget == this.owner.bottomButton2.label) {
                this.owner.bottomButton2.clearHover();
            } else if(event.widget == this.owner.bottomButton3.label) {
                this.owner.bottomButton3.clearHover();
            } else if(event.widget == this.owner.bottomButton4.label) {
                this.owner.bottomButton4.clearHover();
            }
        }

    }
}
