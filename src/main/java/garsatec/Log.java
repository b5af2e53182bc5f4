/*
 * Writes the mod's messages to standard output, which the game keeps in its console log. Every line
 * carries the mod's tag; error adds the stack trace of the Throwable when there is one.
 */
package garsatec;

/** The mod's log lines. */
final class Log {
    private Log() {}

    static void info(String message) {
        System.out.println("[GarsaTec] " + message);
    }

    /** The Throwable may be null, when there is only a message to report. */
    static void error(String message, Throwable t) {
        System.out.println("[GarsaTec] ERROR " + message + (t == null ? "" : ": " + t));
        if (t != null) t.printStackTrace(System.out);
    }
}
