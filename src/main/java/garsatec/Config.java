/*
 * Loads and saves the link's port, LAN switch and PIN as a properties file in the game's GarsaTec
 * folder. load() starts from the field defaults and overlays any values found in the file. A
 * missing or malformed PIN is replaced with a fresh random one, which save() writes back at once.
 */
package garsatec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Properties;

/** Server settings for the link, in {@code GarsaTec/server.properties}. */
final class Config {

    /** The TCP port the server listens on. */
    int port = 7878;

    /** Whether the server accepts connections from other devices, not just this machine. */
    boolean lan = true;

    /** The four digit pairing code. */
    String pin;

    private final File file;

    private Config(File file) {
        this.file = file;
    }

    static Config load() {
        File dir = new File(Paths.zomboidDir(), "GarsaTec");
        Config config = new Config(new File(dir, "server.properties"));

        Properties props = new Properties();
        if (config.file.isFile()) {
            try (InputStream in = new FileInputStream(config.file)) {
                props.load(in);
            } catch (Exception e) {
                Log.error("could not read " + config.file, e);
            }
        }

        try {
            // A non-numeric port keeps 7878; the number is not range-checked.
            config.port = Integer.parseInt(props.getProperty("port", "7878").trim());
        } catch (NumberFormatException e) {
            // keep the default port
        }
        // Only "false", in any letter case, turns LAN off; any other value keeps it on.
        config.lan = !"false".equalsIgnoreCase(props.getProperty("lan", "true").trim());
        config.pin = props.getProperty("pin", "").trim();
        // The PIN must be exactly four digits, leading zeros allowed.
        if (!config.pin.matches("\\d{4}")) {
            config.pin = newPin();
            config.save();
        }
        return config;
    }

    static String newPin() {
        // Uniform from 0 to 9999 and zero-padded, so 42 becomes "0042".
        return String.format("%04d", new SecureRandom().nextInt(10_000));
    }

    void save() {
        Properties props = new Properties();
        props.setProperty("port", Integer.toString(port));
        props.setProperty("lan", Boolean.toString(lan));
        props.setProperty("pin", pin);
        try {
            file.getParentFile().mkdirs();
            // Rewrites the whole file with all three values; a write failure is only logged.
            try (OutputStream out = new FileOutputStream(file)) {
                props.store(out, "Knox Link server settings");
            }
        } catch (Exception e) {
            Log.error("could not write " + file, e);
        }
    }

}
