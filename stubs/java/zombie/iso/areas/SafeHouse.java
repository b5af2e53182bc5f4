/*
 * Stand-in for the game's safehouses: username to safehouse name.
 */
package zombie.iso.areas;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SafeHouse {
    private SafeHouse() {}
    public static final Map<String, String> MEMBERS = new ConcurrentHashMap<>();

    public static boolean isInSameSafehouse(String a, String b) {
        String mine = MEMBERS.get(a);
        return mine != null && mine.equals(MEMBERS.get(b));
    }
}
