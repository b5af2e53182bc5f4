/*
 * Writes and reads JSON text for the server and the Lua bridge. write turns Java values and Lua
 * tables into one line of JSON: a table whose keys are exactly 1..n is an array, any other table an
 * object, and an empty table []. Whole-valued numbers lose their fraction, because Lua and the
 * server hand every number over as a double, and non-finite numbers become null. parse reads
 * objects as LinkedHashMap, arrays as ArrayList and every number as Double.
 */
package garsatec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.KahluaTableIterator;

/** JSON text in and out. */
final class Json {
    private Json() {}

    /**
     * Builds the whole text in one StringBuilder through the recursive overload below.
     */
    static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    /**
     * Each branch appends one complete value. Containers recurse into this method for their
     * members, so nesting has no depth limit other than the Java stack.
     */
    private static void write(StringBuilder out, Object v) {
        if (v == null) {
            out.append("null");
        } else if (v instanceof String) {
            string(out, (String) v);
        } else if (v instanceof Boolean) {
            // Boolean.toString gives exactly the JSON literals true and false.
            out.append(v);
        } else if (v instanceof Number) {
            number(out, (Number) v);
        } else if (v instanceof Map) {
            out.append('{');
            boolean first = true;
            // Members come out in the map's own iteration order. A LinkedHashMap from parse
            // therefore round-trips with its keys in the same order.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) out.append(',');
                first = false;
                // JSON keys must be strings, so key() converts anything else; a null key becomes
                // "null".
                string(out, key(e.getKey()));
                out.append(':');
                write(out, e.getValue());
            }
            out.append('}');
        } else if (v instanceof List) {
            out.append('[');
            boolean first = true;
            for (Object o : (List<?>) v) {
                if (!first) out.append(',');
                first = false;
                write(out, o);
            }
            out.append(']');
        } else if (v instanceof KahluaTable) {
            table(out, (KahluaTable) v);
        } else {
            // Any other type falls back to its toString, written as a quoted string.
            string(out, String.valueOf(v));
        }
    }

    /** Whole doubles such as 7.0 print as 7, so a Lua number reads as the integer it holds. */
    private static void number(StringBuilder out, Number n) {
        // Only Double and Float are checked for non-finite values. Integer, Long and the other
        // Number types print through their own toString.
        if (n instanceof Double || n instanceof Float) {
            double d = n.doubleValue();
            // NaN and the infinities have no JSON form. Whole values under 1e15 in magnitude print
            // as a long, so 7.0 gives 7 and -3.0 gives -3. 2.5 keeps its fraction, and 1e20 prints
            // as Double's 1.0E20, which is still valid JSON.
            if (Double.isNaN(d) || Double.isInfinite(d)) out.append("null");
            else if (d == Math.rint(d) && Math.abs(d) < 1e15) out.append((long) d);
            else out.append(d);
        } else {
            out.append(n);
        }
    }

    /** Keys are written as strings: a Lua number key 2.0 becomes "2". */
    private static String key(Object k) {
        // Number keys use the same rule as values, so a NaN key becomes the string "null".
        if (k instanceof Number) {
            StringBuilder s = new StringBuilder();
            number(s, (Number) k);
            return s.toString();
        }
        return String.valueOf(k);
    }

    /**
     * The entries are collected once, so their count can be compared with the table's length.
     */
    private static void table(StringBuilder out, KahluaTable t) {
        Map<Object, Object> entries = new LinkedHashMap<>();
        KahluaTableIterator it = t.iterator();
        while (it.advance()) entries.put(it.getKey(), it.getValue());
        int n = t.len();
        // If every entry lies in 1..len, the table is an array. Example: {10,20,30} has 3 entries
        // and len 3, giving [10,20,30]. {1="a", x="b"} has 2 entries but len 1, so it becomes an
        // object. An empty table has 0 of both and gives [].
        if (entries.size() == n) {
            List<Object> list = new ArrayList<>(n);
            // Lua array keys are doubles, so the lookup uses (double) i.
            for (int i = 1; i <= n; i++) list.add(t.rawget((double) i));
            write(out, list);
        } else {
            write(out, entries);
        }
    }

    /** Appends s as a quoted JSON string; control characters are escaped, so it stays one line. */
    static void string(StringBuilder out, String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
            }
        }
        out.append('"');
    }

    /** Parses one JSON value; anything malformed, or anything after the value, throws. */
    static Object parse(String text) {
        // One Parser per call keeps the cursor local, so parse can run on several threads at once.
        Parser p = new Parser(text);
        Object v = p.value();
        p.space();
        // Trailing whitespace is allowed. Anything else, as in "1 2", throws with the offset of
        // the extra text.
        if (p.at < text.length()) throw p.error("text after the value");
        return v;
    }

    /**
     * at is the cursor into s. Each method leaves it just past what it consumed, and every error
     * reports it.
     */
    private static final class Parser {
        final String s;
        int at;

        Parser(String s) { this.s = s; }

        IllegalArgumentException error(String what) {
            return new IllegalArgumentException("bad JSON at " + at + ": " + what);
        }

        /**
         * Only the four JSON whitespace characters are skipped.
         */
        void space() {
            while (at < s.length() && " \t\r\n".indexOf(s.charAt(at)) >= 0) at++;
        }

        /**
         * Consumes one character. Running past the end throws instead of returning a sentinel.
         */
        char next() {
            if (at >= s.length()) throw error("unexpected end");
            return s.charAt(at++);
        }

        /**
         * Matches the literal word exactly, so "tru" throws. In "trueX" the word matches, and the
         * X is then rejected by the caller.
         */
        void expect(String word) {
            if (!s.startsWith(word, at)) throw error("expected " + word);
            at += word.length();
        }

        /**
         * Dispatches on the first non-space character without consuming it; each branch consumes
         * its own opening character.
         */
        Object value() {
            space();
            if (at >= s.length()) throw error("no value");
            char c = s.charAt(at);
            switch (c) {
                case '{': return object();
                case '[': return array();
                case '"': return string();
                case 't': expect("true"); return Boolean.TRUE;
                case 'f': expect("false"); return Boolean.FALSE;
                case 'n': expect("null"); return null;
                default:
                    if (c == '-' || (c >= '0' && c <= '9')) return number();
                    throw error("unexpected " + c);
            }
        }

        Map<String, Object> object() {
            Map<String, Object> m = new LinkedHashMap<>();
            // Skips the '{'.
            at++;
            space();
            if (at < s.length() && s.charAt(at) == '}') { at++; return m; }
            while (true) {
                space();
                // After a comma a key must follow, so a trailing comma, as in {"a":1,}, throws
                // "expected a key".
                if (at >= s.length() || s.charAt(at) != '"') throw error("expected a key");
                String k = string();
                space();
                if (next() != ':') throw error("expected :");
                // A duplicate key replaces the earlier value, and the key keeps its first position
                // in the LinkedHashMap.
                m.put(k, value());
                space();
                char c = next();
                if (c == '}') return m;
                if (c != ',') throw error("expected , or }");
            }
        }

        List<Object> array() {
            List<Object> l = new ArrayList<>();
            // Skips the '['.
            at++;
            space();
            if (at < s.length() && s.charAt(at) == ']') { at++; return l; }
            while (true) {
                // A trailing comma, as in [1,], reaches value() at ']' and throws "unexpected ]".
                l.add(value());
                space();
                char c = next();
                if (c == ']') return l;
                if (c != ',') throw error("expected , or ]");
            }
        }

        String string() {
            // Skips the opening quote.
            at++;
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = next();
                if (c == '"') return b.toString();
                // Raw control characters, such as an unescaped newline, are rejected; only escaped
                // ones are allowed.
                if (c < 0x20) throw error("control character in a string");
                if (c != '\\') { b.append(c); continue; }
                char e = next();
                switch (e) {
                    case '"': case '\\': case '/': b.append(e); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    case 'u':
                        if (at + 4 > s.length()) throw error("short \\u escape");
                        // Reads exactly four hex digits as one UTF-16 char. A character outside
                        // the BMP arrives as two escapes, and they join in the StringBuilder.
                        try { b.append((char) Integer.parseInt(s.substring(at, at + 4), 16)); }
                        catch (NumberFormatException x) { throw error("bad \\u escape"); }
                        at += 4;
                        break;
                    default: throw error("bad escape");
                }
            }
        }

        /**
         * Checks the JSON number grammar, then hands the exact slice to parseDouble; "-12.5e3"
         * gives -12500.0.
         */
        Double number() {
            int start = at;
            if (s.charAt(at) == '-') at++;
            if (!digits()) throw error("expected a digit");
            // A fraction needs at least one digit, so "1." throws.
            if (at < s.length() && s.charAt(at) == '.') { at++; if (!digits()) throw error("expected a digit"); }
            if (at < s.length() && (s.charAt(at) == 'e' || s.charAt(at) == 'E')) {
                at++;
                if (at < s.length() && (s.charAt(at) == '+' || s.charAt(at) == '-')) at++;
                if (!digits()) throw error("expected a digit");
            }
            return Double.parseDouble(s.substring(start, at));
        }

        boolean digits() {
            int start = at;
            while (at < s.length() && Character.isDigit(s.charAt(at)) && s.charAt(at) < 0x80) at++;
            return at > start;
        }
    }
}
