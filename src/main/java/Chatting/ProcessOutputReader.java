package Chatting;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * 外部進程輸出讀取緒
 */
final class ProcessOutputReader extends Thread {
    private ChatWindow owner;

    ProcessOutputReader(ChatWindow owner) {
        this.owner = owner;
    }

    public final void run() {
        try {
            // If viewerProcess is already null when this thread starts, the exception is swallowed
            // and nothing is reset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(owner.viewerProcess.getInputStream()));

            String line;
            // Echoes the process's stdout until the stream ends.
            while((line = reader.readLine()) != null) {
                System.out.println(line);
            }

            // On end of stream, the process is cleared and the request button re-enabled on the UI
            // thread.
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
