/*
 * Mirrors the player's hand-placed world-map marks to the web page and applies add and remove
 * requests against the same symbols object. sync lists the map item's user-defined texture and
 * text symbols and reads each position and colour through reflection fields that position looks up
 * once. It publishes a JSON payload only when the symbols object, its modification count or the
 * tools value changed. add and remove edit the symbols and then invalidate the layout. definitions
 * lists the symbol catalogue, taken from the loaded definitions or else parsed from the Lua file.
 */
package garsatec;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zombie.inventory.types.MapItem;
import zombie.worldMap.symbols.MapSymbolDefinitions;
import zombie.worldMap.symbols.WorldMapBaseSymbol;
import zombie.worldMap.symbols.WorldMapSymbols;
import zombie.worldMap.symbols.WorldMapTextSymbol;
import zombie.worldMap.symbols.WorldMapTextureSymbol;

/**
 * The marks players place on the in-game world map, read from and written to
 * the map item's symbols.
 */
final class Marks {
    private Marks() {}

    // Scale used for symbols added from here.
    private static final float SCALE = 0.666f;

    /**
     * Null while no map item exists, and every method that needs it returns early in that case.
     */
    private static WorldMapSymbols symbols() {
        MapItem item = MapItem.getSingleton();
        return item == null ? null : item.getSymbols();
    }

    // Tracked by identity too, so a different symbols object always republishes.
    private static WorldMapSymbols lastSymbols;
    /**
     * While lastSymbols is null, the first sync always publishes, whatever these hold.
     */
    private static long lastCount = -1;
    private static String lastTools = "";

    /** {@code tools} is published alongside the marks; a change in either republishes. */
    static void sync(Object tools) {
        WorldMapSymbols symbols = symbols();
        if (symbols == null) return;
        // Serialised first so that tools are compared by content rather than by identity.
        String toolsJson = Json.write(tools);
        long count = symbols.getModificationCount();
        if (symbols == lastSymbols && count == lastCount && toolsJson.equals(lastTools)) return;
        // Recorded before the list is built, so an unchanged state is skipped on the next call.
        lastSymbols = symbols; lastCount = count; lastTools = toolsJson;

        List<Map<String, Object>> out = new ArrayList<>();
        int n = symbols.getSymbolCount();
        for (int i = 0; i < n; i++) {
            WorldMapBaseSymbol symbol = symbols.getSymbolByIndex(i);
            if (symbol == null || !symbol.isUserDefined()) continue;

            Map<String, Object> m = new LinkedHashMap<>();
            // The index counts every symbol, including the ones not published, and it is the index
            // remove expects back.
            m.put("i", i);
            if (symbol instanceof WorldMapTextureSymbol) {
                m.put("sym", ((WorldMapTextureSymbol) symbol).getSymbolID());
            } else if (symbol instanceof WorldMapTextSymbol) {
                WorldMapTextSymbol text = (WorldMapTextSymbol) symbol;
                String label = text.getTranslatedText();
                // Falls back to the untranslated text, and a text mark with neither is left out.
                if (label == null || label.isEmpty()) label = text.getUntranslatedText();
                if (label == null || label.isEmpty()) continue;
                m.put("text", label);
            } else {
                continue;
            }

            // Position and colour are read by reflection; if that fails the mark
            // is skipped.
            float[] pos = position(symbol);
            if (pos == null) continue;
            // Rounded to one decimal, so 1234.56 becomes 1234.6.
            m.put("x", Math.round(pos[0] * 10) / 10.0);
            m.put("y", Math.round(pos[1] * 10) / 10.0);
            // Colour components from 0 to 1 become hex: r 1, g 0.5, b 0 give ff8000, since 0.5 *
            // 255 = 127.5 rounds to 128.
            m.put("c", String.format("%02x%02x%02x", byte255(pos[2]), byte255(pos[3]), byte255(pos[4])));
            // Left out when it is zero.
            float rotation = symbol.getRotation();
            // Rounded to whole units.
            if (rotation != 0) m.put("rot", Math.round(rotation));
            out.add(m);
        }

        Map<String, Object> payload = new LinkedHashMap<>();
        // The modification count is sent as v.
        payload.put("v", count);
        payload.put("tools", tools);
        payload.put("list", out);
        KnoxServer.get().publish("marks", Json.write(payload));
    }

    private static float[] position(WorldMapBaseSymbol symbol) {
        // The lookup runs once, and the flag is set first so a failure is not retried. If x or y
        // is missing, every symbol gets null. If a colour field is missing, that component reads
        // as 0.
        if (!fieldsTried) {
            fieldsTried = true;
            try {
                fx = field("x"); fy = field("y");
                fr = field("r"); fg = field("g"); fb = field("b");
            } catch (Throwable e) {
                Log.error("map marks: this game version stores them differently", e);
            }
        }
        if (fx == null || fy == null) return null;
        try {
            return new float[]{fx.getFloat(symbol), fy.getFloat(symbol),
                    fr == null ? 0 : fr.getFloat(symbol), fg == null ? 0 : fg.getFloat(symbol),
                    fb == null ? 0 : fb.getFloat(symbol)};
        } catch (Throwable e) {
            // A read failure skips only this symbol.
            return null;
        }
    }

    private static int byte255(float v) {
        // Clamped, so a component of 1.2 gives 255 instead of 306.
        return Math.max(0, Math.min(255, Math.round(v * 255)));
    }

    private static boolean fieldsTried;
    private static Field fx, fy, fr, fg, fb;

    private static Field field(String name) throws NoSuchFieldException {
        // getDeclaredField sees only fields declared on the base class itself.
        Field f = WorldMapBaseSymbol.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Returns null on success, otherwise an error to show. */
    static String add(String symbolId, String text, float x, float y, float r, float g, float b) {
        WorldMapSymbols symbols = symbols();
        if (symbols == null) return "The world map isn't ready";

        // A symbol id takes precedence over text when both are given.
        if (symbolId != null && !symbolId.isEmpty()) {
            // Only symbols the definitions know about.
            if (MapSymbolDefinitions.getInstance().getSymbolById(symbolId) == null) {
                return "Unknown symbol";
            }
            symbols.addTexture(symbolId, x, y, 0.5f, 0.5f, SCALE, r, g, b, 1f);
        } else if (text != null && !text.trim().isEmpty()) {
            String t = text.trim();
            // Labels are trimmed and cut to 60 characters.
            if (t.length() > 60) t = t.substring(0, 60);
            symbols.addUntranslatedText(t, WorldMapSymbols.getDefaultTextLayerID(), x, y, r, g, b, 1f);
            // Center the new label on the clicked point.
            WorldMapBaseSymbol made = symbols.getSymbolByIndex(symbols.getSymbolCount() - 1);
            if (made != null) made.setAnchor(0.5f, 0.5f);
        } else {
            return "Nothing to add";
        }
        symbols.invalidateLayout();
        return null;
    }

    /** Returns null on success, otherwise an error to show. */
    static String remove(int index, float expectedX, float expectedY) {
        WorldMapSymbols symbols = symbols();
        if (symbols == null) return "The world map isn't ready";
        // Checked against the expected position, not just the index: the list
        // shifts whenever anything earlier is removed.
        if (index < 0 || index >= symbols.getSymbolCount()) return "That mark is gone";
        WorldMapBaseSymbol symbol = symbols.getSymbolByIndex(index);
        float[] pos = symbol == null ? null : position(symbol);
        // Refused when the symbol at the index is not user-defined, its position can't be read, or
        // it lies more than 1 unit from the expected point on either axis.
        if (pos == null || !symbol.isUserDefined() || Math.abs(pos[0] - expectedX) > 1f
                || Math.abs(pos[1] - expectedY) > 1f) {
            return "That mark moved";
        }
        symbols.removeSymbolByIndex(index);
        symbols.invalidateLayout();
        return null;
    }

    // ---- the symbol catalogue ------------------------------------------------

    static String definitions() {
        // Prefer the loaded definitions; fall back to parsing the definitions
        // file if that yields nothing.
        List<Map<String, Object>> defs = new ArrayList<>();
        try {
            MapSymbolDefinitions loader = MapSymbolDefinitions.getInstance();
            for (int i = 0; i < loader.getSymbolCount(); i++) {
                MapSymbolDefinitions.MapSymbolDefinition s = loader.getSymbolByIndex(i);
                // An error partway through keeps the definitions collected so far, and the file is
                // parsed only if none were collected.
                if (s != null) defs.add(definition(s.getId(), s.getTexturePath(), s.getTab()));
            }
        } catch (Throwable ignored) {
        }
        if (defs.isEmpty()) {
            // Captures the id, the texture path and an optional third quoted argument, which is
            // used as the tab.
            Pattern p = Pattern.compile(
                    "addTexture\\(\"([^\"]+)\",\\s*\"([^\"]+)\"(?:,\\s*\"([^\"]*)\")?");
            try {
                String src = new String(Files.readAllBytes(
                        Paths.media("lua/shared/Definitions/MapSymbolDefinitions.lua").toPath()),
                        StandardCharsets.UTF_8);
                Matcher m = p.matcher(src);
                while (m.find()) defs.add(definition(m.group(1), m.group(2), m.group(3)));
            } catch (Throwable ignored) {
            }
        }
        return Json.write(defs);
    }

    private static Map<String, Object> definition(String id, String tex, String tab) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("id", id);
        // Strips a leading media/ prefix, so media/ui/a.png becomes ui/a.png. A missing tab
        // becomes an empty string.
        if (tex != null && tex.startsWith("media/")) tex = tex.substring(6);
        d.put("tex", tex);
        d.put("tab", tab == null ? "" : tab);
        return d;
    }
}
