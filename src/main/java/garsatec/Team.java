/*
 * Builds the list of other players to show on the team map and publishes it as JSON on
 * KnoxServer's "team" topic, but only when it differs from the last publish. Entries come from
 * this client's other splitscreen players, tagged with user "local". When connected as a client,
 * they also come from remote players the server has sent, filtered by the server's map-visibility
 * option through visibility, shows and friend.
 */
package garsatec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import zombie.characters.Faction;
import zombie.characters.IsoPlayer;
import zombie.iso.areas.SafeHouse;
import zombie.network.GameClient;
import zombie.network.GameServer;
import zombie.network.ServerOptions;
import zombie.worldMap.WorldMapRemotePlayer;
import zombie.worldMap.WorldMapRemotePlayers;

/** Shared team map feed (published when it changes); visibility follows ServerOptions. */
final class Team {

    /**
     * Holds the JSON last published. It starts empty and the payload is never empty, so the first
     * sync always publishes.
     */
    private static String last = "";

    private Team() {}

    static void sync() {
        IsoPlayer me = IsoPlayer.getInstance();
        if (me == null) return;

        List<Map<String, Object>> list = new ArrayList<>();

        // my own splitscreen players
        for (int i = 0; i < IsoPlayer.players.length; i++) {
            IsoPlayer p = IsoPlayer.players[i];
            // The main player and dead players are skipped.
            if (p == null || p == me || p.isDead()) continue;
            list.add(entry(p.getDescriptor().getForename() + " " + p.getDescriptor().getSurname(),
                    p.getX(), p.getY(), "local"));
        }

        // remote players the server is sending us, filtered by its visibility policy
        if (GameClient.client) {
            GameServer.MapRemotePlayerVisibility vis = visibility();
            for (WorldMapRemotePlayer r : WorldMapRemotePlayers.instance.getPlayers()) {
                // Players without full data, invisible players and this player's own username are
                // left out.
                if (!r.hasFullData() || r.isInvisible()) continue;
                String username = r.getUsername();
                if (username == null || username.equals(me.getUsername())) continue;
                if (!shows(vis, me, r)) continue;
                String name = (r.getForename() + " " + r.getSurname()).trim();
                // When the forename and surname are both blank, the username is used instead.
                list.add(entry(name.isEmpty() ? username : name, r.getX(), r.getY(), username));
            }
        }

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("list", list);
        String json = Json.write(payload);
        // An unchanged feed is not sent again.
        if (json.equals(last)) return;
        last = json;
        KnoxServer.get().publish("team", json);
    }

    private static Map<String, Object> entry(String name, float x, float y, String user) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("n", name);
        e.put("u", user);
        // Rounds to one decimal: 123.46 becomes 1234.6, then 1235, then 123.5.
        e.put("x", Math.round(x * 10) / 10.0);
        e.put("y", Math.round(y * 10) / 10.0);
        return e;
    }

    private static GameServer.MapRemotePlayerVisibility visibility() {
        try {
            int v = ServerOptions.getInstance().mapRemotePlayerVisibility.getValue();
            // The option maps to enum position v - 1, clamped at both ends, so 1 gives the first
            // value and an out-of-range value gives the nearest one. Any failure falls back to
            // FACTION_ONLY.
            GameServer.MapRemotePlayerVisibility[] all = GameServer.MapRemotePlayerVisibility.values();
            return all[Math.max(0, Math.min(all.length - 1, v - 1))]; // option ranges 1..n
        } catch (Throwable t) { return GameServer.MapRemotePlayerVisibility.FACTION_ONLY; }
    }

    private static boolean shows(GameServer.MapRemotePlayerVisibility vis, IsoPlayer me,
                                 WorldMapRemotePlayer r) {
        switch (vis) {
            case ALL: return true;
            case NONE: return false;
            // Friends always show. Other players show only when this client has them loaded as an
            // IsoPlayer and both sight checks pass.
            case FACTION_AND_VISIBLE_ONLY: {
                if (friend(me, r)) return true;
                for (IsoPlayer p : GameClient.instance.getPlayers()) {
                    if (r.getUsername().equals(p.getUsername()))
                        return me.checkCanSeeClient(p) && me.CanSee(p);
                }
                return false;
            }
            // Any other value, FACTION_ONLY among them, shows only faction or safehouse mates.
            default: return friend(me, r);
        }
    }

    private static boolean friend(IsoPlayer me, WorldMapRemotePlayer r) {
        // An exception counts as not being friends.
        try {
            return Faction.isInSameFaction(me, r.getUsername())
                    || SafeHouse.isInSameSafehouse(me.getUsername(), r.getUsername());
        } catch (Throwable t) { return false; }
    }
}
