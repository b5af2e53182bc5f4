/*
 * Stand-in for the game's Lua VM table (Kahlua): only the members the mod calls.
 */
package se.krka.kahlua.vm;

/** A Lua table. Number keys are kept as doubles, as Lua has them. */
public interface KahluaTable {
    void rawset(Object key, Object value);
    Object rawget(Object key);
    /** The length of the array part: the highest n with keys 1..n all set. */
    int len();
    KahluaTableIterator iterator();
}
