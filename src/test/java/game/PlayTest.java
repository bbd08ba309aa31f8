/*
 * Plays single actions through keys on a level reached by Continue. Most tests use level 2; the
 * ability tests use level 3. play rebuilds the records and a new screen each time, so a test can
 * call it again to start fresh. Positions and the camera are fixed point (pixels shifted left by
 * 10). put sets the player's position and paints 50 frames, while hold, find and shownHint read
 * back the outcome. Keys follow the digit codes (48 to 57 for '0' to '9', 42 '*', 35 '#') plus
 * soft keys -6 and -7.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

/** Play: one test per action, each through the keys of a level reached by Continue. */
public class PlayTest {
    /** A level reached through Continue (sound off); progress 12 and more adds the ability choice. */
    static GameScreen play(int level, int lives, int progress, int ability) {
        Device.clearRecords();
        GameMIDlet.setRecord(0, level);
        // Record 1 set to 0 turns sound off. Records 2 and 3 give lives and progress.
        GameMIDlet.setRecord(1, 0);
        GameMIDlet.setRecord(2, lives);
        GameMIDlet.setRecord(3, progress);
        GameMIDlet.syncRecords(1);
        GameScreen s = Device.menu();
        Device.press(s, 56);
        Device.press(s, 53);
        Device.paint(s, 11);
        Device.press(s, 53);
        // Progress of 12 or more adds the ability pages. Each press of 8 moves the choice down by
        // one from index 0.
        if (progress >= 12) {
            Device.paint(s, 11);
            Device.press(s, 53);
            Device.paint(s, 1);
            for (int i = 0; i < ability; i++) {
                Device.press(s, 56);
            }
            Device.press(s, 53);
        }
        // The 41 frames cover the 40-frame loading and the first frame of play.
        Device.paint(s, 41);
        assertEquals(4, s.screen);
        return s;
    }

    static Player player() {
        return GameWorld.getInstance().getPlayer();
    }

    /** Holds a key for some frames, releases it and paints one more frame. */
    static void hold(GameScreen s, int key, int frames) {
        s.keyPressed(key);
        Device.paint(s, frames);
        s.keyReleased(key);
        Device.paint(s, 1);
    }

    /** Puts the player on a spot (pixels) and lets the camera catch up. */
    static void put(GameScreen s, int x, int y) {
        // Both axes are written directly, without movement checks, so a spot inside a wall would
        // be accepted.
        player().posX = x << 10;
        player().posY = y << 10;
        Device.paint(s, 50);
    }

    static Sprite find(int type) {
        for (int i = 0; i < GameWorld.objects.length; i++) {
            // Returns the first object of the given type in slot order, skipping empty slots, or
            // null when none exists.
            if (GameWorld.objects[i] != null && GameWorld.objects[i].type == type) {
                return GameWorld.objects[i];
            }
        }
        return null;
    }

    static String shownHint() {
        GameWorld w = GameWorld.getInstance();
        // A hint counts as shown only while the world is in state 1. The stored text has padding,
        // which trim removes.
        return w.state == 1 ? GameScreen.controlHints[w.messageIndex].trim() : null;
    }

    /** Whether white text shows in the message panel at the top of the play area. */
    static boolean panelText() {
        // Pure white anywhere in the panel area means text is drawn there.
        for (int y = 40; y < 110; y++) {
            for (int x = 18; x < 210; x++) {
                if (Device.pixel(x, y) == 0xFFFFFF) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void directionKeysWalkUntilAWallAndTheCameraFollows() {
        GameScreen s = play(2, 3, 0, 0);
        Player p = player();
        // invulnTimer drops by one per play frame, as the pause test shows, so 1000 covers every
        // test below.
        p.invulnTimer = 1000;
        hold(s, 52, 30);
        // Walking left for 30 frames ends with the box edge (position plus hitLeft) at pixel 16.
        // The upward walk ends the same way at the top, where the camera stays at 0.
        assertEquals(16, (p.posX >> 10) + p.hitLeft);
        hold(s, 50, 40);
        assertEquals(16, (p.posY >> 10) + p.hitUp);
        assertEquals(0, GameScreen.cameraY);
        hold(s, 56, 40);
        assertEquals(236, p.posY >> 10);
        Device.paint(s, 20);
        // The shift binds after the subtraction, so this reads (posY - 290816 / 5) >> 10. The
        // camera keeps a fixed offset above the player.
        assertEquals(p.posY - 290816 / 5 >> 10, GameScreen.cameraY >> 10);
    }

    @Test
    public void fiveFiresZeroSwitchesStarAndHashRollNineThrowsAGrenadeThatBreaksAnObstacle() {
        GameScreen s = play(2, 3, 0, 0);
        Player p = player();
        p.invulnTimer = 1000;
        // 5 fires one round, leaving ammo[1][0] at 19. Pressing 0 sets stage 78, and 5 then gives
        // state 6, ammo[2][1] of 3 and a type-17 object.
        Device.press(s, 53);
        Device.paint(s, 8);
        assertEquals(19, p.ammo[1][0]);
        Device.press(s, 48);
        assertEquals(78, p.stage);
        Device.press(s, 53);
        for (int i = 0; i < 10 && p.state != 6; i++) {
            Device.paint(s, 1);
        }
        assertEquals(3, p.ammo[2][1]);
        assertNotNull(find(17));
        Device.paint(s, 10);
        Device.press(s, 48);
        assertEquals(0, p.stage);
        int x = p.posX;
        // Pressing * gives state 9 and moves the player left, while # moves the player right.
        Device.press(s, 42);
        Device.paint(s, 1);
        assertEquals(9, p.state);
        assertTrue(p.posX < x);
        Device.paint(s, 10);
        x = p.posX;
        Device.press(s, 35);
        Device.paint(s, 1);
        assertTrue(p.posX > x);
        Device.paint(s, 10);

        put(s, 230, 475);
        // Pressing 9 uses one of five bombs. Within 12 frames the obstacle in slot 10 is gone.
        Device.press(s, 57);
        assertEquals(4, p.bombs);
        Device.paint(s, 12);
        assertNull(GameWorld.objects[10]);
    }

    @Test
    public void soldiersComeWithTheirChunksAndScriptsFightAndDieAndAShotFliesInFromTheTop() {
        GameScreen s = play(2, 3, 0, 0);
        Player p = player();
        // The soldier in slot 1 is held in a local because its slot is cleared when it dies.
        // Facing down from below it, up to 40 shots kill it, leaving state 32 and a score of 20.
        Monster soldier = (Monster) GameWorld.objects[1];
        put(s, 200, 300);
        hold(s, 56, 1);
        for (int i = 0; i < 40 && GameWorld.objects[1] != null; i++) {
            Device.press(s, 53);
        }
        assertNull(GameWorld.objects[1]);
        assertEquals(32, soldier.state);
        assertEquals(20, p.score);

        // Slot 3 stays empty until the player reaches the chunk near (240, 670). It then holds a
        // group of three whose home points lie within 30 pixels of (360, 760).
        assertNull(GameWorld.objects[3]);
        p.health = 20;
        put(s, 240, 670);
        assertTrue(GameWorld.objects[3] instanceof Monster);
        int group = 0;
        for (int i = GameWorld.slotStart; i < GameWorld.objects.length; i++) {
            if (GameWorld.objects[i] instanceof Monster) {
                group++;
                Monster m = (Monster) GameWorld.objects[i];
                assertTrue(Math.abs(m.homeX - (360 << 10)) <= 30 << 10 && Math.abs(m.homeY - (760 << 10)) <= 30 << 10);
            }
        }
        assertEquals(3, group);
        for (int i = 0; i < 200 && p.health == 20; i++) {
            Device.paint(s, 1);
        }
        assertTrue(p.health < 20);

        p.invulnTimer = 1000;
        // Reaching y 830 spawns a type-26 object at x 240, less than 20 pixels below the camera's
        // top.
        player().posY = 830 << 10;
        Device.paint(s, 1);
        Sprite plane = find(26);
        assertEquals(240 << 10, plane.posX);
        assertTrue(plane.posY - GameScreen.cameraY < 20 << 10);
        // with the pools or the slots used up, further shots and groups are not spawned
        for (int i = 0; i < 20; i++) {
            // These calls must return without error even when nothing more is spawned.
            Bullet.spawnFromEdge(0, 240 << 10, 0);
            Monster.spawnGroup(360 << 10, 760 << 10, 2);
        }
    }

    @Test
    public void sevenBesideAVehicleMountsItItDrivesAndFiresAndSevenLeavesIt() {
        GameScreen s = play(2, 3, 0, 0);
        Player p = player();
        p.invulnTimer = 1000;
        put(s, 400, 400);
        hold(s, 50, 1);
        // Slot 8 holds the vehicle. Pressing 7 beside it links it as p.interaction, and while
        // driving the player's x always equals the vehicle's.
        Unit vehicle = (Unit) GameWorld.objects[8];
        Device.press(s, 55);
        assertSame(vehicle, p.interaction);
        hold(s, 52, 10);
        assertTrue(vehicle.posX < 400 << 10);
        assertEquals(vehicle.posX, p.posX);
        // Firing while mounted spawns a type-6 object. Pressing 7 again unlinks the player and
        // leaves them outside the vehicle's box.
        Device.press(s, 53);
        Device.paint(s, 3);
        assertNotNull(find(6));
        Device.press(s, 55);
        assertNull(p.interaction);
        assertFalse(p.overlapsWithMode(vehicle, 0));
        hold(s, 52, 5);
        assertTrue(p.posX < vehicle.posX - (10 << 10));

        // With the vehicle and rider in state 2 and these bounds, the vehicle moves toward a
        // player placed 150 pixels below it.
        vehicle.state = vehicle.rider.state = 2;
        vehicle.applyBounds(new byte[] {0, 0, 0, 0, 0, 0, 0, 2, 1, 5, 0});
        int y = vehicle.posY;
        put(s, vehicle.posX >> 10, (y >> 10) + 150);
        assertTrue(vehicle.posY > y);

        // A fresh level checks the other way to dismount. Message 4 to a rider with 1 health
        // unlinks the player at the vehicle's position and makes the vehicle inactive.
        s = play(2, 3, 0, 0);
        p = player();
        p.invulnTimer = 1000;
        vehicle = (Unit) GameWorld.objects[8];
        put(s, 400, 400);
        hold(s, 50, 1);
        Device.press(s, 55);
        assertSame(vehicle, p.interaction);
        vehicle.posX = 320 << 10;
        vehicle.posY = 610 << 10;
        vehicle.rider.health = 1;
        vehicle.rider.onMessage(4, null);
        assertNull(p.interaction);
        assertEquals(320 << 10, p.posX);
        assertFalse(vehicle.active);
    }

    @Test
    public void walkingOverItemsRestoresHealthAmmunitionAndBombsAndObstaclesBreakOrOpen() {
        GameScreen s = play(2, 3, 0, 0);
        Player p = player();
        p.invulnTimer = 1000;
        p.health = 5;
        p.bombs = 0;
        p.ammo[1][0] = 0;
        p.ammo[1][1] = 0;
        // Walking right from (262, 286), the first item raises health from 5 to 15. Further items
        // bring health to 20, ammunition to 20 and 5, and bombs to 5.
        put(s, 262, 286);
        hold(s, 54, 3);
        assertEquals(15, p.health);
        Device.paint(s, 10);
        Device.press(s, 53);
        hold(s, 54, 30);
        assertEquals(20, p.health);
        assertEquals(20, p.ammo[1][0]);
        assertEquals(5, p.ammo[1][1]);
        assertEquals(5, p.bombs);

        // Shooting downward from (200, 500) clears the obstacle in slot 9 and leaves a type-12
        // object.
        put(s, 200, 500);
        hold(s, 56, 1);
        Device.press(s, 53);
        Device.paint(s, 1);
        assertNull(GameWorld.objects[9]);
        assertNotNull(find(12));

        put(s, 420, 480);
        Sprite gate = GameWorld.objects[11];
        // Pressing 0 and then 5 near the gate in slot 11 sets its animCount to 3. The player can
        // then walk down past y 580.
        Device.press(s, 48);
        Device.press(s, 53);
        Device.paint(s, 6);
        assertEquals(3, gate.animCount);
        hold(s, 56, 40);
        assertTrue(p.posY > 580 << 10);
    }

    @Test
    public void aMessageScriptShowsItsHintWhichFiveCloses() {
        GameScreen s = play(2, 3, 0, 0);
        Player p = player();
        p.invulnTimer = 1000;
        // Nothing is shown before the player walks right onto the message spot.
        put(s, 262, 300);
        assertFalse(panelText());
        hold(s, 54, 3);
        assertEquals(GameScreen.controlHints[0].trim(), shownHint());
        assertTrue(panelText());
        int x = p.posX;
        // While the hint is open the player stays put even with 6 held. A 5 pressed at once leaves
        // the hint open, and only after five more frames does 5 close it.
        hold(s, 54, 5);
        Device.press(s, 53);
        assertEquals(x, p.posX);
        assertEquals(GameScreen.controlHints[0].trim(), shownHint());
        Device.paint(s, 5);
        Device.press(s, 53);
        assertNull(shownHint());
        Device.paint(s, 1);
        assertFalse(panelText());
    }

    @Test
    public void rightSoftKeyShowsTheAbilityHintFiveUsesItRightSoftKeyCancels() {
        // With progress 0, -7 only shows the no-ability hint.
        GameScreen s = play(3, 3, 0, 0);
        Device.press(s, -7);
        assertEquals("您现在还未获得特殊能力.", shownHint());

        s = play(3, 3, 21, 0);
        Player p = player();
        p.health = 5;
        // With ability 0, -7 shows hint 10 and a second -7 cancels without using a charge.
        // Pressing -7 and then 5 uses it, raising health to 20 and leaving 2 of 3 charges.
        Device.press(s, -7);
        Device.paint(s, 5);
        assertEquals(GameScreen.controlHints[10].trim(), shownHint());
        Device.press(s, -7);
        assertNull(shownHint());
        assertEquals(3, Player.abilityCharges);
        Device.press(s, -7);
        Device.press(s, 53);
        assertEquals(20, p.health);
        assertEquals(2, Player.abilityCharges);

        s = play(3, 3, 21, 1);
        Device.press(s, -7);
        Device.press(s, 53);
        // Ability 1 sets invulnTimer to 100.
        assertEquals(100, player().invulnTimer);

        s = play(3, 3, 21, 2);
        p = player();
        // the tank's box would reach into the low wall's first tile below and right of the player
        p.invulnTimer = 1000;
        // At this spot the tank is refused with a hint. At (120, 200) it is accepted and links an
        // interaction of type 4.
        put(s, 36, 455);
        Device.press(s, -7);
        Device.press(s, 53);
        assertEquals("此处无法使用坦克", shownHint());
        Device.paint(s, 6);
        Device.press(s, 53);
        put(s, 120, 200);
        Device.press(s, -7);
        Device.press(s, 53);
        assertEquals(4, p.interaction.type);

        s = play(3, 3, 21, 3);
        p = player();
        Device.press(s, -7);
        Device.press(s, 53);
        // Ability 3 drives a cursor: holding 6 moves it 40 pixels right and 3 moves it up 11264,
        // that is 11 pixels. Pressing 5 then spawns a type-26 object and uses a charge.
        int x = p.cursor.posX;
        hold(s, 54, 5);
        assertEquals(x + (40 << 10), p.cursor.posX);
        int y = p.cursor.posY;
        Device.press(s, 51);
        assertEquals(y - 11264, p.cursor.posY);
        Device.press(s, 53);
        assertNotNull(find(26));
        assertEquals(2, Player.abilityCharges);
    }

    @Test
    public void leftSoftKeyOrLosingTheDisplayPausesIntoTheMenuWhoseItemZeroResumes() {
        GameScreen s = play(2, 3, 0, 0);
        Player p = player();
        p.invulnTimer = 1000;
        // Pausing with -6 opens the menu on item 0. Menu frames leave invulnTimer alone, while ten
        // play frames after resuming bring it to 990.
        Device.press(s, -6);
        assertEquals(2, s.screen);
        assertEquals(0, s.menuIndex);
        Device.paint(s, 10);
        assertEquals(1000, p.invulnTimer);
        Device.press(s, 53);
        assertEquals(4, s.screen);
        Device.paint(s, 10);
        assertEquals(990, p.invulnTimer);
        // Losing the display (hideNotify) pauses into the same menu item.
        s.hideNotify();
        assertEquals(2, s.screen);
        assertEquals(0, s.menuIndex);
        Device.paint(s, 2);
        Device.press(s, 53);
        assertEquals(4, s.screen);
    }

    @Test
    public void atNoHealthFiveRevivesWithALifeLessAndWithoutLivesTheGameOverPictureLeadsToTheMenu() {
        // With one life, a bullet spawned on a player at 1 health ends it. The revive hint then
        // shows, lives drop to 0 and 5 restores health to 20.
        GameScreen s = play(2, 1, 0, 0);
        Player p = player();
        p.health = 1;
        Bullet.spawn(10, 0, p.posX, p.posY, 0, 0, 0, 0, false);
        for (int i = 0; i < 40 && shownHint() == null; i++) {
            Device.paint(s, 1);
        }
        assertEquals("按 5 键 复 活", shownHint());
        assertEquals(0, p.lives);
        Device.paint(s, 6);
        Device.press(s, 53);
        assertNull(shownHint());
        assertEquals(20, p.health);

        Device.paint(s, 10);
        p.health = 1;
        Bullet.spawn(10, 0, p.posX, p.posY, 0, 0, 0, 0, false);
        // A second death with no lives left shows the game-over picture (6), and 5 then returns to
        // the menu.
        for (int i = 0; i < 40 && s.screen == 4; i++) {
            Device.paint(s, 1);
        }
        assertEquals(6, s.screen);
        Device.paint(s, 10);
        Device.press(s, 53);
        assertEquals(2, s.screen);
    }
}
