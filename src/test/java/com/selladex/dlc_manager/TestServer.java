/*
 * Launches a separate JVM on this test's class path that runs HostMain in server mode over a given
 * game dir, and blocks until the server logs its startup line. A daemon thread copies the merged
 * output into a shared list. The startup wait, output() callers and the failure message all read
 * that list. console() writes commands to the child's standard input, and close() sends stop.
 */
package com.selladex.dlc_manager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** The host example's dedicated server in its own process, on a game dir of the test's. */
public final class TestServer implements AutoCloseable {
    private final Process process;
    /**
     * Copy-on-write lets the reader thread append while other threads iterate the list.
     */
    private final List<String> output = new CopyOnWriteArrayList<>();

    private TestServer(Path gameDir) throws IOException, InterruptedException {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "net.fabricmc.host.HostMain",
                "server", gameDir.toString()).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = lines.readLine()) != null) {
                    output.add(line);
                }
            } catch (IOException ignored) {
                // The server stopped.
            }
        });
        // Daemon, so this thread cannot keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // Polls every 50 ms for up to 20 s; an exited process or the deadline throws with all
        // output collected so far.
        long end = System.currentTimeMillis() + 20000;
        while (output.stream().noneMatch(line -> line.startsWith("[Server] Done!"))) {
            if (!process.isAlive() || System.currentTimeMillis() > end) {
                throw new IOException("The server did not start: " + output);
            }
            Thread.sleep(50);
        }
    }

    public static TestServer start(Path gameDir) throws IOException, InterruptedException {
        return new TestServer(gameDir);
    }

    /** Types a line into the server console. */
    public void console(String line) throws IOException {
        OutputStream in = process.getOutputStream();
        in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        // Without the flush the line can stay in the stream's buffer and never reach the server.
        in.flush();
    }

    public List<String> output() {
        return output;
    }

    @Override
    public void close() throws Exception {
        console("stop");
        // Gives stop up to 10 s to end the process before killing it.
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }
}
