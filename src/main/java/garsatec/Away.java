/*
 * Supervises an external connector program that forwards to this server's port on 127.0.0.1.
 * start() launches a daemon keeper thread that runs the program, waits for it to end and restarts
 * it after a growing delay, giving up after five quick failures in a row. stop() clears the shared
 * wanted flag, interrupts the keeper and destroys the running child. The program's folder holds
 * the id the program writes and the list of allowed devices, which id(), forgetDevices() and
 * allow() read and change. The class lock guards keeper, process and the allowed list.
 */
package garsatec;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Locale;

/**
 * Away from home.
 *
 * <p>Runs the {@code garsatec-connect} program, pointed at this server's own port, and
 * restarts it when it ends. Which devices may connect through it is kept in its folder.</p>
 */
final class Away {

    private Away() {
    }

    private static Thread keeper;
    private static Process process;
    /**
     * Checked by the keeper thread on every loop; volatile so that stop() takes effect there.
     */
    private static volatile boolean wanted;

    private static File home() {
        return new File(Paths.zomboidDir(), "GarsaTec");
    }

    private static File folder() {
        return new File(home(), "away");
    }

    private static File program() {
        // Any os.name containing "win" selects the .exe name.
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        return new File(home(), windows ? "garsatec-connect.exe" : "garsatec-connect");
    }

    /** True when the program is in place. */
    static boolean available() {
        return program().isFile();
    }

    /** Starts the program and restarts it if it stops, for as long as {@link #stop()} is not called. */
    static synchronized void start(int port) {
        // While already wanted, a second start is ignored, even with a different port.
        if (wanted) {
            return;
        }
        wanted = true;
        File file = program();
        keeper = new Thread(() -> keep(file, port), "GarsaTec-away");
        keeper.setDaemon(true);
        keeper.start();
    }

    static synchronized void stop() {
        wanted = false;
        if (keeper != null) {
            // The interrupt wakes the keeper from waitFor or its sleep, and it then returns.
            keeper.interrupt();
        }
        keeper = null;
        if (process != null) {
            // Ends the child here, since the keeper returns on interrupt without destroying it.
            process.destroy();
        }
        process = null;
    }

    static boolean running() {
        return wanted;
    }

    private static void keep(File program, int port) {
        int quickFailures = 0;
        while (wanted) {
            long started = System.currentTimeMillis();
            try {
                // Created before each launch, because the program is pointed at this folder.
                folder().mkdirs();
                ProcessBuilder builder = new ProcessBuilder(
                        program.getPath(),
                        "serve",
                        "--dir", folder().getPath(),
                        "--target", "127.0.0.1:" + port,
                        "--lifeline");
                // The program's output is discarded.
                builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
                builder.redirectError(ProcessBuilder.Redirect.DISCARD);

                Process child = builder.start();
                // Published under the class lock so stop() can find and destroy it; after a stop()
                // during the launch this keeper is no longer the current one, and ends it itself.
                synchronized (Away.class) {
                    if (keeper != Thread.currentThread()) {
                        child.destroy();
                        return;
                    }
                    process = child;
                }
                Log.info("away from home: ready");
                // Blocks this thread for the child's whole lifetime.
                int exit = child.waitFor();
                if (wanted) {
                    Log.info("away from home: the program ended (" + exit + ")");
                }
            } catch (InterruptedException e) {
                // Interrupted by stop(); the child is destroyed there, not here.
                return;
            } catch (IOException e) {
                // A failed launch falls through and counts as a quick failure, since almost no
                // time has passed.
                Log.error("away from home: could not start " + program, e);
            }

            if (!wanted) {
                return;
            }
            // Give up if it keeps dying at once: endlessly spawning a broken binary is not useful.
            quickFailures = System.currentTimeMillis() - started < 30_000 ? quickFailures + 1 : 0;
            // A run shorter than 30 seconds adds one and a longer run resets the count, so four
            // quick runs in a row wait 3, 6, 9 and 12 seconds, and the fifth ends the loop.
            if (quickFailures >= 5) {
                Log.info("away from home: giving up until the game restarts; see "
                        + new File(folder(), "connect.log"));
                // Cleared so that running() and id() report the program as off.
                wanted = false;
                return;
            }
            try {
                Thread.sleep(3000L * Math.max(1, quickFailures));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * The id written by the program, or {@code null} if it is not wanted or the id is missing
     * or not valid.
     */
    static String id() {
        // No id is reported while the program is not wanted, even if an old id.txt remains.
        if (!wanted) {
            return null;
        }
        try {
            File f = new File(folder(), "id.txt");
            if (!f.isFile()) {
                return null;
            }
            String id = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
            // Surrounding whitespace, such as a trailing newline, is trimmed before the check.
            return validId(id) ? id : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** An id is 32 to 80 letters and digits. */
    private static boolean validId(String id) {
        // Only ASCII letters and digits, 32 to 80 of them; null fails.
        return id != null && id.matches("[a-zA-Z0-9]{32,80}");
    }

    /** Empties the list of allowed devices, so each must enter the new PIN again. */
    static synchronized void forgetDevices() {
        File f = new File(folder(), "allowed.txt");
        if (!f.isFile()) {
            return;
        }
        try {
            // The file is truncated, not deleted; when it does not exist, nothing happens and
            // nothing is logged.
            Files.write(f.toPath(), new byte[0]);
            Log.info("away from home: a new PIN, so no device can connect until "
                    + "it has entered it at home");
        } catch (IOException e) {
            Log.error("away from home: could not empty " + f, e);
        }
    }

    /** Adds a device id to the allowed list, unless it is already there. */
    static synchronized void allow(String id) {
        // Invalid ids are dropped without a log entry.
        if (!validId(id)) {
            return;
        }
        File f = new File(folder(), "allowed.txt");
        try {
            folder().mkdirs();
            if (f.isFile()) {
                for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                    // Lines are trimmed before comparing, so an entry with stray spaces still
                    // counts as present.
                    if (line.trim().equals(id)) {
                        return;
                    }
                }
            }
            // Appends one id per line, creating the file if it is missing.
            Files.write(f.toPath(), (id + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            Log.info("away from home: a new device can connect");
        } catch (IOException e) {
            Log.error("away from home: could not write " + f, e);
        }
    }
}
