/*
 * Stand-in for the game's sprite properties: named values and flags, kept in plain fields.
 */
package zombie.core.properties;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import zombie.iso.SpriteDetails.IsoFlagType;

public class PropertyContainer {
    public final Map<String, String> values = new HashMap<>();
    public final EnumSet<IsoFlagType> flags = EnumSet.noneOf(IsoFlagType.class);

    public String get(String key) { return values.get(key); }
    public boolean has(IsoFlagType flag) { return flags.contains(flag); }
}
