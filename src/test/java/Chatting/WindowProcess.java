/*
 * Starts the chat window as a child Java process on this test's display and drives it from
 * outside. The constructor builds the command from target/classes and target/classpath.txt, puts
 * stubs/bin ahead on PATH and passes OPEN_LOG. It then copies the child's merged output into a
 * list on a daemon thread and blocks until xdotool finds a visible window whose name starts with
 * "Chatting". The static helpers look that window up again on every call, so mouse steps and
 * screen captures take window-relative coordinates. close kills the process tree and waits until
 * no such window is visible.
 */
package Chatting;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * The chat window started as the README starts it, in a child process on this test's display;
 * mouse input through xdotool, pixels read back from the screen.
 */
final class WindowProcess implements AutoCloseable {

    /**
     * Handed to the child by absolute path in the OPEN_LOG environment variable, so the test and
     * the child name the same file.
     */
    static final File OPEN_LOG = new File("target/open.log");

    final Process process;
    /**
     * Every output line of the child, appended by the reader thread and guarded by its own
     * monitor; callers read it only through output().
     */
    private final List<String> lines = new ArrayList<String>();

    WindowProcess(String launch) throws IOException {
        // The file's contents are trimmed so a trailing newline does not end up inside the last
        // class path entry.
        String classPath = "target/classes" + File.pathSeparator + new String(Files.readAllBytes(Paths.get("target/classpath.txt"))).trim();
        // The child runs on the test's own JDK, with the classes in target/sun-misc patched into
        // module jdk.unsupported.
        List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java",
                "--patch-module", "jdk.unsupported=target/sun-misc", "-cp", classPath, "Chatting.ChatWindow"));
        // With a null launch string the window is started without an argument.
        if (launch != null)
            command.add(launch);
        // the pointer waits away from where the window opens
        xdotool("mousemove", "1279", "1023");
        // Merging stderr into stdout lets the single reader thread drain both, so neither pipe can
        // fill and stall the child.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // stubs/bin comes first, so commands the child runs by name are found there before the
        // system's.
        builder.environment().put("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        builder.environment().put("OPEN_LOG", OPEN_LOG.getAbsolutePath());
        process = builder.start();
        // Reads until end of stream; an IOException just ends the thread, and being a daemon it
        // never keeps the test JVM alive.
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = out.readLine()) != null)
                    synchronized (lines) { lines.add(line); }
            } catch (IOException e) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        // The constructor returns only once the window is seen, or throws AssertionError after the
        // 20 s of await.
        await(() -> visible(), "window shown");
    }

    /**
     * Polls every 100 ms and checks the condition before the deadline, so a condition that already
     * holds returns at once; an interrupt becomes an AssertionError.
     */
    static void await(BooleanSupplier condition, String what) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    List<String> output() {
        // A copy is returned under the lock, so callers can stream it while the reader keeps
        // appending.
        synchronized (lines) { return new ArrayList<String>(lines); }
    }

    boolean printed(String text) {
        return output().stream().anyMatch(line -> line.contains(text));
    }

    void awaitPrinted(String text) {
        await(() -> printed(text), "output " + text);
    }

    static String xdotool(String... args) {
        List<String> command = new ArrayList<String>(List.of("xdotool"));
        command.addAll(List.of(args));
        try {
            // At most five runs; after the fifth, stdout is returned even if the X error persists.
            for (int attempt = 1;; attempt++) {
                Process p = new ProcessBuilder(command).start();
                String out = new String(p.getInputStream().readAllBytes()).trim();
                String error = new String(p.getErrorStream().readAllBytes());
                p.waitFor(10, TimeUnit.SECONDS);
                // a window that goes away while xdotool reads the tree ends it with an X error: ask again
                if (!error.contains("X Error") || attempt == 5)
                    return out;
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static boolean visible() {
        // True when the search prints at least one window id.
        return !xdotool("search", "--onlyvisible", "--name", "^Chatting").isEmpty();
    }

    /** x, y, width, height of the window on the screen. */
    static int[] geometry() {
        // If several windows match, the first id printed is used.
        String id = xdotool("search", "--onlyvisible", "--name", "^Chatting").split("\\s+")[0];
        String[] words = xdotool("getwindowgeometry", "--shell", id).split("\\s+");
        int[] g = new int[4];
        for (String word : words) {
            String[] kv = word.split("=");
            // --shell prints KEY=VALUE words; only X, Y, WIDTH and HEIGHT are kept, in that order,
            // and any of them missing stays 0.
            int i = List.of("X", "Y", "WIDTH", "HEIGHT").indexOf(kv[0]);
            if (i >= 0)
                g[i] = Integer.parseInt(kv[1]);
        }
        return g;
    }

    /** Runs xdotool with window-relative "at X Y" steps turned into absolute mouse moves. */
    static void mouse(String... steps) {
        int[] g = geometry();
        List<String> args = new ArrayList<String>();
        for (int i = 0; i < steps.length; i++) {
            if (steps[i].equals("at")) {
                // Example: with the window at 100,200, "at 10 20 click 1" becomes "mousemove 110
                // 220 sleep 0.3 click 1"; geometry is read once per call.
                args.addAll(List.of("mousemove", String.valueOf(g[0] + Integer.parseInt(steps[++i])), String.valueOf(g[1] + Integer.parseInt(steps[++i])), "sleep", "0.3"));
            } else {
                args.add(steps[i]);
            }
        }
        xdotool(args.toArray(new String[0]));
    }

    static void click(int x, int y) {
        // Moves, waits 0.3 s, presses button 1, then waits 0.5 s for the window to react.
        mouse("at", String.valueOf(x), String.valueOf(y), "click", "1", "sleep", "0.5");
    }

    /** The screen's pixels in a window-relative rectangle. */
    static ImageData capture(int x, int y, int width, int height) {
        Display display = Display.getDefault();
        int[] g = geometry();
        Image image = new Image(display, width, height);
        GC gc = new GC(display);
        // A GC on the Display reads the screen itself, so the copy is taken at absolute
        // coordinates and shows whatever is on top there.
        gc.copyArea(image, g[0] + x, g[1] + y);
        gc.dispose();
        ImageData data = image.getImageData();
        image.dispose();
        return data;
    }

    /** Colour of the screen pixel at window-relative x, y. */
    static RGB pixel(int x, int y) {
        ImageData data = capture(x, y, 1, 1);
        // The palette turns the raw pixel value into RGB whether the image data is direct or
        // indexed.
        return data.palette.getRGB(data.getPixel(0, 0));
    }

    @Override
    public void close() throws InterruptedException {
        // Descendants go first, so processes the window started do not outlive it.
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
        process.waitFor(10, TimeUnit.SECONDS);
        // Returns only after the window has left the screen, so the next test starts without it.
        await(() -> !visible(), "window gone");
    }
}
