/*
 * J12: the fog mask, from the trail of the selected character. It runs first, while no character
 * is selected yet.
 */
package garsatec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import zombie.characters.IsoPlayer;

@Order(1)
class FogTest {

    @Test
    void theMaskOpensWhereTheCharacterWalked() throws Exception {
        // With no character selected yet, there is no mask.
        assertEquals(404, Harness.get("/api/map/fog").code);
        IsoPlayer p = IsoPlayer.instance;
        float x = p.x, y = p.y;
        // The two ticks record trail points at (1000,1200) and (5000,1200). The player's real
        // position is restored in finally.
        try {
            Harness.call("GarsaTec_memoryFor", "scout");
            p.x = 1000; p.y = 1200;
            Harness.call("GarsaTec_memoryTick");
            p.x = 5000;
            Harness.call("GarsaTec_memoryTick");
        } finally {
            p.x = x; p.y = y;
        }
        Harness.Response r = Harness.get("/api/map/fog");
        assertEquals(200, r.code);
        assertEquals("no-store", r.header("Cache-Control"));
        // The mask starts after the three 4-byte header ints, at offset 12. The cell for (x,y) is
        // at 12 + (y/block)*w + x/block.
        ByteBuffer b = ByteBuffer.wrap(HttpTest.gunzip(r.body)).order(ByteOrder.LITTLE_ENDIAN);
        int w = b.getInt(), h = b.getInt(), block = b.getInt();
        // w*block may exceed maxX by up to one block because of rounding up, hence the delta.
        assertEquals(MapData.get().maxX(), w * block, block);
        assertEquals(w * h, b.remaining());
        assertEquals(1, b.get(12 + (1200 / block) * w + 1000 / block));
        assertEquals(1, b.get(12 + (1200 / block) * w + 5000 / block));
        // x=3000 lies 2000 tiles from either point, far beyond Fog.SIGHT. The check at y=1300 lies
        // 100 tiles off the trail.
        assertEquals(0, b.get(12 + (1200 / block) * w + 3000 / block));
        assertEquals(0, b.get(12 + (1300 / block) * w + 1000 / block));
    }
}
