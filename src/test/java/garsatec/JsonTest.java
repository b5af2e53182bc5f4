/*
 * Json's rules: what write makes of Java values and Lua tables, and what parse accepts.
 */
package garsatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import se.krka.kahlua.vm.KahluaTable;
import zombie.Lua.LuaManager;

class JsonTest {

    @Test
    void writesValuesOnOneLine() {
        Map<Object, Object> m = new LinkedHashMap<>();
        m.put("s", "a\"b\\c\nd\u0001");
        m.put(2.0, Arrays.asList(7.0, 0.5, Double.NaN, Double.POSITIVE_INFINITY, -3, true, null));
        assertEquals("{\"s\":\"a\\\"b\\\\c\\nd\\u0001\",\"2\":[7,0.5,null,null,-3,true,null]}", Json.write(m));
    }

    @Test
    void writesLuaTablesAsArraysOnlyForKeysOneToN() {
        KahluaTable array = LuaManager.platform.newTable();
        array.rawset(1, "a");
        array.rawset(2, 2.0);
        assertEquals("[\"a\",2]", Json.write(array));
        KahluaTable gap = LuaManager.platform.newTable();
        gap.rawset(1, "a");
        gap.rawset(3, "c");
        assertEquals("{\"1\":\"a\",\"3\":\"c\"}", Json.write(gap));
        KahluaTable mixed = LuaManager.platform.newTable();
        mixed.rawset(1, "a");
        mixed.rawset("k", array);
        assertEquals("{\"1\":\"a\",\"k\":[\"a\",2]}", Json.write(mixed));
        assertEquals("[]", Json.write(LuaManager.platform.newTable()));
    }

    @Test
    void parsesObjectsInOrderAndNumbersAsDoubles() {
        Object v = Json.parse(" {\"b\":[1,-2.5e1,\"\\u00e9\\n\"],\"a\":{\"t\":true,\"f\":false,\"n\":null}} ");
        Map<?, ?> m = (Map<?, ?>) v;
        assertEquals(List.of("b", "a"), List.copyOf(m.keySet()));
        assertEquals(Arrays.asList(1.0, -25.0, "\u00e9\n"), m.get("b"));
        assertEquals(Arrays.asList(true, false, null), new java.util.ArrayList<>(((Map<?, ?>) m.get("a")).values()));
    }

    @Test
    void refusesMalformedTextAndTextAfterTheValue() {
        for (String bad : new String[]{"", "{", "[1,]", "{\"a\" 1}", "tru", "1 2", "\"open", "{a:1}", "-", "01x", "[1]]"})
            assertThrows(IllegalArgumentException.class, () -> Json.parse(bad), bad);
    }
}
