/*
 * Reports CPU, GPU and battery temperatures in whole degrees from Linux sysfs files, reading them
 * at most once every two seconds. temps() returns its last answer inside that window. Otherwise it
 * runs scan() once to choose the CPU and GPU thermal zones, then takes the hottest reading of each
 * group through hottest() and read(). A key is left out when no plausible reading exists.
 */
package garsatec;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Hardware temperatures of the machine running the game.
 *
 * <p>Sensors are read from {@code /sys/class/thermal} and the battery's power supply entry.
 * Where none exist, this answers nothing.</p>
 */
final class Device {

    private Device() {
    }

    private static final long EVERY_MS = 2000;

    private static List<File> cpu;
    private static List<File> gpu;
    private static long nextAt;
    /**
     * The same map is returned to every caller within the two-second window.
     */
    private static Map<String, Object> last = new LinkedHashMap<>();

    static synchronized Map<String, Object> temps() {
        long now = System.currentTimeMillis();
        if (now < nextAt) {
            return last;
        }
        nextAt = now + EVERY_MS;

        if (cpu == null) {
            // Scanned only once: the lists are non-null afterwards even when empty, so zones that
            // appear later are never picked up.
            scan();
        }

        Map<String, Object> out = new LinkedHashMap<>();
        double c = hottest(cpu);
        double g = hottest(gpu);
        if (c > 0) {
            out.put("cpu", Math.round(c));
        }
        if (g > 0) {
            out.put("gpu", Math.round(g));
        }
        // The battery reports tenths of a degree.
        double b = read(new File("/sys/class/power_supply/battery/temp"));
        if (b > 0) {
            // Values from 100 up are taken as tenths, so 312 becomes 31.2 and rounds to 31, and 180
            // becomes 18; read() has already divided millidegree values, so 31200 arrives as 31.2.
            out.put("bat", Math.round(b >= 100 ? b / 10 : b));
        }
        last = out;
        return out;
    }

    /**
     * Finds the CPU and GPU sensors by the zone's own name.
     *
     * <p>A zone is taken only when its name says what it measures and its reading is
     * plausible.</p>
     */
    private static void scan() {
        cpu = new ArrayList<>();
        gpu = new ArrayList<>();
        File[] zones = new File("/sys/class/thermal").listFiles((d, n) -> n.startsWith("thermal_zone"));
        // With no thermal directory, both lists stay empty and temps() reports no CPU or GPU.
        if (zones == null) {
            return;
        }
        for (File zone : zones) {
            String type;
            try {
                type = new String(Files.readAllBytes(new File(zone, "type").toPath()),
                        StandardCharsets.US_ASCII).trim().toLowerCase(Locale.ROOT);
            } catch (Exception e) {
                continue;
            }
            File temp = new File(zone, "temp");
            double v = read(temp);
            // Checked after read() has scaled the value, so 45000 millidegrees passes as 45.
            if (v <= 0 || v > 150) {
                continue; // no reading, or an implausible one
            }
            // Tested first, so a type naming both cpu and gpu counts as a CPU zone; types matching
            // neither are ignored.
            if (type.startsWith("cpu") || type.contains("cpu-") || type.contains("cpu_")) {
                cpu.add(temp);
            } else if (type.startsWith("gpu") || type.contains("gpu")) {
                gpu.add(temp);
            }
        }
    }

    private static double hottest(List<File> sensors) {
        // Gives 0 when the list is empty or every sensor fails to read, which temps() treats as no
        // reading.
        double h = 0;
        if (sensors == null) {
            return 0;
        }
        for (File s : sensors) {
            h = Math.max(h, read(s));
        }
        return h;
    }

    private static double read(File f) {
        try {
            String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII).trim();
            double v = Double.parseDouble(s);
            // Thermal zones report millidegrees.
            if (v > 1000) {
                v /= 1000.0;
            }
            // Anything not above 0 and below 1500 after scaling, or anything unparsable, returns
            // 0.
            return v > 0 && v < 1500 ? v : 0;
        } catch (Exception e) {
            return 0;
        }
    }
}
