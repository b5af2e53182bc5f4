/*
 * Stand-in for the game's Lua VM table implementation (Kahlua): a hash table in insertion order.
 */
package se.krka.kahlua.j2se;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.KahluaTableIterator;

public class KahluaTableImpl implements KahluaTable {
    private final Map<Object, Object> map = new LinkedHashMap<>();

    /** Lua numbers are doubles, so 1 and 1.0 name the same slot. */
    private static Object key(Object k) {
        return k instanceof Number ? (Object) ((Number) k).doubleValue() : k;
    }

    @Override public void rawset(Object key, Object value) {
        if (value == null) map.remove(key(key)); else map.put(key(key), value);
    }

    @Override public Object rawget(Object key) { return map.get(key(key)); }

    /**
     * Counts up from key 1 until a key is missing, so a table with keys 1 and 3 has length 1.
     */
    @Override public int len() {
        int n = 0;
        while (map.containsKey((double) (n + 1))) n++;
        return n;
    }

    @Override public KahluaTableIterator iterator() {
        Iterator<Map.Entry<Object, Object>> it = map.entrySet().iterator();
        return new KahluaTableIterator() {
            Map.Entry<Object, Object> at;
            @Override public boolean advance() { at = it.hasNext() ? it.next() : null; return at != null; }
            @Override public Object getKey() { return at.getKey(); }
            @Override public Object getValue() { return at.getValue(); }
        };
    }
}
