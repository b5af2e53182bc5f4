/*
 * Stand-in for the game's Lua VM table iterator (Kahlua).
 */
package se.krka.kahlua.vm;

/** Walks a table's entries: advance() moves to the next and says whether there is one. */
public interface KahluaTableIterator {
    boolean advance();
    Object getKey();
    Object getValue();
}
