/*
 * Checks the world rules through PlayTest's play, player, put and hold helpers: walls that stop
 * walkers and shots, damage per message type with a spared interval after a hit, and pooled
 * objects in level slots. Positions are fixed point with 10 fraction bits, so p << 10 is pixel p
 * and pos >> 10 is back in pixels.
 */
package game;

import static game.PlayTest.hold;
import static game.PlayTest.play;
import static game.PlayTest.player;
import static game.PlayTest.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules play rests on: tiles, damage per hit type, object pools and level slots. */
public class WorldRulesTest {
    @Test
    public void everyWallTileStopsAWalkerFlushButOnlyHardTilesStopAShot() {
        GameScreen s = play(2, 3, 0, 0);
        Player p = player();
        p.invulnTimer = 1000;
        put(s, 120, 400);
        hold(s, 56, 20);
        // The hit box's bottom edge stops at 448 = 28 * 16, the top of the low wall in row 28.
        assertEquals(448, (p.posY >> 10) + p.hitDown);
        put(s, 230, 600);
        hold(s, 54, 20);
        // 272 = 17 * 16 is the left edge of the building, which spans columns 17 to 22.
        assertEquals(272, (p.posX >> 10) + p.hitRight);
        put(s, 150, 830);
        hold(s, 50, 20);
        // 784 = 49 * 16, flush under the row 48 wall.
        assertEquals(784, (p.posY >> 10) + p.hitUp);

        assertFalse(p.canMoveTo(120 << 10, 460 << 10));
        assertTrue(p.canMoveTo(120 << 10, 440 << 10));
        // Paths across the value 1 row and the value 2 row are clear for a shot, while the path
        // into the value 3 building is blocked.
        assertTrue(p.hasClearPath(120 << 10, 400 << 10, 120 << 10, 520 << 10, 1, false));
        assertTrue(p.hasClearPath(150 << 10, 740 << 10, 150 << 10, 820 << 10, 1, false));
        assertFalse(p.hasClearPath(240 << 10, 600 << 10, 400 << 10, 600 << 10, 1, false));

        // a box narrower than a tile that reaches 6 px into the wall's first column
        assertFalse(p.canMoveTo(48 << 10, 460 << 10));
        put(s, 272, 700);
        hold(s, 50, 20);
        assertTrue(p.canMoveTo(p.posX, p.posY));
        put(s, 400, 579);
        hold(s, 52, 20);
        assertTrue(p.canMoveTo(p.posX, p.posY));

        // Nothing lies in the way, so one update moves the full 32 px step: 122 + 32 = 154.
        put(s, 122, 400);
        p.speedX = 32 << 10;
        p.update();
        assertEquals(154 << 10, p.posX);
    }

    @Test
    public void damageFollowsTheHitTypeAndAHitPlayerIsSparedForAWhile() {
        GameScreen s = play(2, 3, 0, 0);
        Monster soldier = (Monster) GameWorld.objects[1];
        // Message 0 leaves the soldier at 3, and message 1 then costs 2 more, leaving 1.
        soldier.onMessage(0, player());
        assertEquals(3, soldier.healthPts);
        soldier.onMessage(1, player());
        assertEquals(1, soldier.healthPts);
        Monster other = (Monster) GameWorld.objects[2];
        other.onMessage(4, player());
        assertFalse(other.isReady());

        Unit rider = (Unit) GameWorld.objects[15];
        rider.onMessage(4, null);
        rider.onMessage(4, null);
        assertEquals(16, rider.health);
        // Three painted frames pass between the rider's two type 4 hits and the type 3 hit, which
        // costs 2 (16 to 14).
        Device.paint(s, 3);
        rider.onMessage(3, null);
        assertEquals(14, rider.health);

        Player p = player();
        p.invulnTimer = 0;
        p.onMessage(2, soldier);
        assertEquals(17, p.health);
        // Right after the type 2 hit, a type 1 hit costs nothing while the player is spared.
        p.onMessage(1, soldier);
        assertEquals(17, p.health);
        // Each round paints 15 frames and clears invulnTimer, then applies the hit: type 1 costs
        // 2, type 4 costs 4, type 6 costs 1.
        int[] expected = {15, 11, 10};
        int[] types = {1, 4, 6};
        for (int i = 0; i < types.length; i++) {
            Device.paint(s, 15);
            p.invulnTimer = 0;
            p.onMessage(types[i], soldier);
            assertEquals(expected[i], p.health);
        }
        Device.paint(s, 15);
        p.invulnTimer = 0;
        // With world state 4, a type 4 hit leaves health at 10.
        GameWorld.getInstance().state = 4;
        p.onMessage(4, soldier);
        assertEquals(10, p.health);
    }

    @Test
    public void poolsHandOutIdleMembersIntoFreeSlotsAndKilledLevelObjectsStayAwayUntilRestart() {
        play(2, 3, 0, 0);
        GameWorld w = GameWorld.getInstance();
        // The type 28 pool holds two members, so a third request returns null.
        Sprite a = w.spawnObject(28, -1);
        Sprite b = w.spawnObject(28, -1);
        assertNull(w.spawnObject(28, -1));
        assertTrue(a.slot >= GameWorld.slotStart);
        assertSame(a, GameWorld.objects[a.slot]);
        // Every slot between slotStart and a's is filled, so spawning takes the first free slot.
        for (int i = GameWorld.slotStart; i < a.slot; i++) {
            assertNotNull(GameWorld.objects[i]);
        }
        int slot = a.slot;
        a.vanish();
        assertNull(GameWorld.objects[slot]);
        // A vanished member returns to the pool and is handed out again into the same freed slot.
        assertSame(a, w.spawnObject(28, -1));
        assertSame(a, GameWorld.objects[slot]);
        assertTrue(b.slot > slot);

        // removeObject keeps the soldier away when the camera leaves and returns, while
        // releaseObject lets object 2 come back at its spawn x of 380; only restart brings object
        // 1 back.
        w.removeObject(1);
        w.releaseObject(2);
        w.moveToCell(240, 852);
        w.moveToCell(0, 0);
        assertNull(GameWorld.objects[1]);
        assertEquals(380 << 10, GameWorld.objects[2].posX);
        w.restart();
        assertTrue(GameWorld.objects[1] instanceof Monster);
    }
}
