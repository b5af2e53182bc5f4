/*
 * Samples every JVM thread's stack at a fixed rate for a set time and returns a plain-text report
 * of which threads were busy and where. sample drives it: it takes a CPU-time snapshot first,
 * walks all stacks on each pass, and at the end adds per-thread CPU use from cpuTimes, the game's
 * FPS, and the native ids that threads have recorded for themselves through noteThread. TIDS is
 * the only state kept across calls, and everything else lives within one sample call.
 */
package garsatec;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import zombie.GameWindow;

/** Sampling profiler over every thread in the JVM. */
final class Profiler {

    /**
     * Maps a thread name to its Linux native thread id. Each thread fills in its own entry by
     * calling noteThread, and every report prints the whole map. It is written from many threads,
     * so it is a concurrent map.
     */
    static final Map<String, String> TIDS = new ConcurrentHashMap<>();

    /**
     * This must run on the thread being recorded, because /proc/thread-self resolves to the
     * calling thread. Its target ends in the thread id, so "1234/task/1240" gives "1240". The
     * first entry for a name is kept, and any failure, such as having no /proc, stores "?".
     */
    static void noteThread() {
        String name = Thread.currentThread().getName();
        if (TIDS.containsKey(name)) return;
        try {
            String link = Files.readSymbolicLink(Paths.get("/proc/thread-self")).toString();
            TIDS.put(name, link.substring(link.lastIndexOf('/') + 1));
        } catch (Throwable t) { TIDS.put(name, "?"); }
    }

    private Profiler() {}

    /**
     * Sets how many frames are kept from the top of each stack, so stacks that differ only below
     * that depth fall into one bucket.
     */
    private static final int DEPTH = 8;

    /**
     * Records CPU and user nanoseconds for each live thread id, and turns measurement on if it is
     * supported but off. It returns null when measurement is unsupported or anything throws, and
     * cpuTimes then reports the figures as not available.
     */
    private static Map<Long, long[]> cpuSnapshot() {
        try {
            ThreadMXBean mx = ManagementFactory.getThreadMXBean();
            if (!mx.isThreadCpuTimeSupported()) return null;
            if (!mx.isThreadCpuTimeEnabled()) mx.setThreadCpuTimeEnabled(true);
            Map<Long, long[]> snap = new HashMap<>();
            for (long id : mx.getAllThreadIds())
                snap.put(id, new long[]{ mx.getThreadCpuTime(id), mx.getThreadUserTime(id) });
            return snap;
        } catch (Throwable t) { return null; }
    }

    /** Per-thread CPU through the JVM's own ThreadMXBean. */
    private static String cpuTimes(Map<Long, long[]> snap, long dtMs) {
        if (snap == null) return "(per-thread CPU time not available)\n";
        try {
            ThreadMXBean mx = ManagementFactory.getThreadMXBean();
            List<String[]> rows = new ArrayList<>();
            for (ThreadInfo info : mx.getThreadInfo(mx.getAllThreadIds())) {
                // A thread started after the snapshot has no baseline, so it is left out.
                if (info == null || !snap.containsKey(info.getThreadId())) continue;
                long now = mx.getThreadCpuTime(info.getThreadId());
                long before = snap.get(info.getThreadId())[0];
                // Turns the nanoseconds of CPU used in the window into a percent of one core: 500
                // ms of CPU (5e8 ns) in a 1000 ms window gives 50. Threads under 2% are dropped.
                long pct = Math.round(100.0 * (now - before) / (dtMs * 1e6));
                if (pct < 2) continue;
                rows.add(new String[]{ String.format("%4d", pct),
                        info.getThreadName() + " #" + info.getThreadId() + " (" + info.getThreadState() + ")" });
            }
            // Rows sort on the padded text, which gives numbers in descending order because every
            // number has the same width: "  50" comes before "   7".
            rows.sort((a, b) -> b[0].compareTo(a[0]));
            StringBuilder sb = new StringBuilder("CPU % of one core per Java thread:\n");
            for (String[] r : rows) sb.append(r[0]).append("%  ").append(r[1]).append('\n');
            return sb.toString();
        } catch (Throwable t) { return "(per-thread CPU time failed: " + t + ")\n"; }
    }

    /** Blocks for ms, walking every thread's stack at the given Hz. */
    static synchronized String sample(long ms, int hz) throws InterruptedException {
        // The snapshot is taken before the loop, so cpuTimes measures CPU over the same window as
        // the stack samples.
        Map<Long, long[]> cpu0 = cpuSnapshot();
        // Hz is clamped to 1..50, so hz 20 sleeps 50 ms between passes and hz 0 sleeps 1000 ms.
        // The time each pass takes is added on top, so samples ends below ms × hz / 1000.
        long stepMs = 1000L / Math.max(1, Math.min(50, hz));
        Map<String, Integer> active = new HashMap<>();
        Map<String, Integer> total = new HashMap<>();
        Map<String, Map<String, Integer>> stacks = new HashMap<>();
        int samples = 0;
        float sumFps = 0f, minFps = Float.MAX_VALUE;
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                Thread t = e.getKey();
                // The sampling thread skips itself, since it would otherwise always appear running
                // here.
                if (t == Thread.currentThread()) continue;
                String tid = t.getName() + " #" + t.getId();
                total.merge(tid, 1, Integer::sum);
                StackTraceElement[] trace = e.getValue();
                // A thread counts as active only if it is RUNNABLE and its top frame is not one of
                // the blocking calls that idle lists, because threads waiting in native socket or
                // file reads still report RUNNABLE.
                if (t.getState() != Thread.State.RUNNABLE || trace.length == 0
                        || idle(trace[0])) continue;
                active.merge(tid, 1, Integer::sum);
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < Math.min(DEPTH, trace.length); i++) {
                    sb.append("      ").append(trace[i].getClassName()).append('.')
                            .append(trace[i].getMethodName());
                    if (trace[i].getLineNumber() > 0) sb.append(':').append(trace[i].getLineNumber());
                    sb.append('\n');
                }
                stacks.computeIfAbsent(tid, k -> new HashMap<>()).merge(sb.toString(), 1, Integer::sum);
            }
            // FPS is read once per pass, so the average gives every pass the same weight.
            float fps = GameWindow.averageFPS;
            sumFps += fps;
            minFps = Math.min(minFps, fps);
            samples++;
            Thread.sleep(stepMs);
        }
        List<Map.Entry<String, Integer>> order = new ArrayList<>(active.entrySet());
        order.sort((a, b) -> b.getValue() - a.getValue());
        StringBuilder out = new StringBuilder();
        out.append(samples).append(" samples over ").append(ms / 1000).append(" s\n");
        out.append(String.format(Locale.ROOT, "game fps %.0f average, %.0f lowest\n\n",
                sumFps / Math.max(1, samples), minFps));
        out.append(cpuTimes(cpu0, ms)).append('\n');
        out.append("native thread ids: ").append(TIDS).append("\n\n");
        for (Map.Entry<String, Integer> e : order) {
            // busy is the share of passes in which the thread was active, so 40 of 100 gives 40%,
            // and threads under 3% are omitted. Every key in active also has an entry in stacks,
            // so the lookup below finds one.
            int busy = Math.round(100f * e.getValue() / Math.max(1, samples));
            if (busy < 3) continue;
            out.append(e.getKey()).append("  busy ").append(busy).append("%\n");
            List<Map.Entry<String, Integer>> stops = new ArrayList<>(stacks.get(e.getKey()).entrySet());
            stops.sort((a, b) -> b.getValue() - a.getValue());
            // Shows up to six of the most frequent stacks, each as a percent of that thread's
            // active samples rather than of all passes.
            for (int i = 0; i < Math.min(6, stops.size()); i++)
                out.append("   ")
                        .append(Math.round(100f * stops.get(i).getValue() / e.getValue())).append("% of it:\n")
                        .append(stops.get(i).getKey());
            out.append('\n');
        }
        return out.toString();
    }

    /**
     * Matches substrings of "class.method" for the top frame, so any class or method whose name
     * contains one of these counts as waiting.
     */
    private static boolean idle(StackTraceElement top) {
        String m = top.getClassName() + "." + top.getMethodName();
        return m.contains("socketAccept") || m.contains("accept0")
                || m.contains("SocketDispatcher.read") || m.contains("EPoll.wait")
                || m.contains("Net.poll") || m.contains("NioSocketImpl.timedRead")
                || m.contains("Unsafe.park") || m.contains("Object.wait")
                || m.contains("Thread.sleep") || m.contains("FileDispatcherImpl.read")
                || m.contains("readBytes");
    }
}
