/*
 * Copies the viewer process's error output to standard output line by line until the stream ends,
 * then clears the owner's viewer process and re-enables the remote request button on the UI
 * thread.
 */
package Chatting;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * 外部進程錯誤輸出讀取緒
 */
final class ProcessErrorReader extends Thread {
    private ChatWindow owner;

    ProcessErrorReader(ChatWindow owner) {
        this.owner = owner;
    }

    public final void run() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(owner.viewerProcess.getErrorStream()));

            String line;
            while((line = reader.readLine()) != null) {
                System.out.println(line);
            }

            // Reached only at end of stream; an exception while reading is swallowed and skips
            // both this reset and the button re-enable.
            owner.setViewerProcess(null);
            owner.display.syncExec(new Runnable() {
                public final void run() {
                    owner.remoteRequestButton.setEnabled(true);
                }
            });
        } catch (Exception e) {
        }

    }
}
