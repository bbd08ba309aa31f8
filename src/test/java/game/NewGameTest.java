/*
 * Follows a game start from the menu through story text, the question over an existing save, the
 * ability choice, loading and play. It also loads every level once through Continue. The screen
 * numbers used are 17 for story, 21 for the overwrite question, 16 for no record, 18 for briefing,
 * 20 and 11 for the ability choice, 3 for loading and 4 for play. continueLevel writes the level
 * into record 0 and picks item 2. Pixel checks read the off-screen frame from Device.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    /**
     * The HUD colour as 24-bit RGB, matching the alpha-free value that Device.pixel returns.
     */
    private static final int HUD = 0xE1C89B;

    @Test
    public void newGameWithoutASaveRunsStoryBriefingLoadingAndPlay() {
        // With no save, item 1 goes straight to the story (17). Pressing -6 pages to its end and
        // -7 leaves for the briefing of level 9.
        Device.clearRecords();
        GameScreen screen = Device.menu();
        Device.press(screen, 53);
        assertEquals(17, screen.screen);
        assertFalse(screen.textEnded);
        Device.press(screen, -6);
        Device.paint(screen, 1);
        assertTrue(screen.textEnded);
        Device.press(screen, -7);
        assertEquals(18, screen.screen);
        assertEquals(9, screen.level);
        Device.paint(screen, 11);
        Device.press(screen, 53);
        assertEquals(3, screen.screen);
        Device.paint(screen, 20);
        // the bar after 20 of 40 steps reaches x 118, and the full bar stays inside its border
        assertEquals(0x00FFFF, Device.pixel(116, 252));
        // Loading takes 40 frames: after 20 the bar has not reached x 128, and after 40 play
        // begins.
        assertEquals(0, Device.pixel(128, 252));
        Device.paint(screen, 20);
        assertEquals(4, screen.screen);
        assertEquals(0x00FFFF, Device.pixel(215, 252));
        assertEquals(HUD, Device.pixel(218, 252));
        // A new game starts on level index 9 and with no ability chosen (-1).
        assertEquals(9, GameWorld.levelIndex);
        Device.paint(screen, 1);
        assertEquals(HUD, Device.pixel(2, 300));
        assertEquals(-1, Player.ability);
    }

    @Test
    public void aSaveIsOverwrittenOnlyAfterTheQuestion() {
        Device.clearRecords();
        GameScreen screen = Device.menu();
        // Record 0 set to 4 counts as a saved game, so item 1 first asks the question (21).
        GameMIDlet.setRecord(0, 4);
        GameMIDlet.setRecord(1, 0);
        GameMIDlet.setRecord(3, 15);
        GameMIDlet.setRecord(6, 700);
        Device.press(screen, 53);
        assertEquals(21, screen.screen);
        // Pressing -7 declines and keeps the save. Pressing 5 and then -6 accepts and moves on to
        // the story.
        Device.press(screen, -7);
        assertEquals(2, screen.screen);
        assertEquals(4, GameMIDlet.getRecord(0));
        Device.paint(screen, 1);
        Device.press(screen, 53);
        Device.press(screen, -6);
        assertEquals(17, screen.screen);
        assertEquals(9, screen.level);
        // Accepting clears the level (-1) and progress (record 3). It keeps the sound record and
        // the high scores (record 6).
        assertEquals(-1, GameMIDlet.getRecord(0));
        assertEquals(0, GameMIDlet.getRecord(3));
        assertEquals(0, GameMIDlet.getRecord(1));
        assertEquals(700, GameMIDlet.getRecord(6));
    }

    @Test
    public void continueSaysNoRecordOrPlaysTheSavedLevel() {
        Device.clearRecords();
        GameScreen screen = Device.menu();
        // With no save, Continue shows page 16. Once record 0 holds a level, it briefs that level.
        screen.menuIndex = 2;
        Device.press(screen, 53);
        assertEquals(16, screen.screen);
        Device.press(screen, -7);
        assertEquals(2, screen.screen);
        Device.paint(screen, 1);
        GameMIDlet.setRecord(0, 4);
        Device.press(screen, 53);
        assertEquals(18, screen.screen);
        assertEquals(4, screen.level);
        Device.paint(screen, 11);
        Device.press(screen, 53);
        Device.paint(screen, 40);
        assertEquals(4, screen.screen);
        assertEquals(4, GameWorld.levelIndex);
    }

    @Test
    public void abilityChoiceComesBetweenBriefingAndLoading() {
        Device.clearRecords();
        GameScreen screen = Device.menu();
        // A progress of 21 (record 3) inserts page 20 after the briefing and then the ability list
        // (11).
        GameMIDlet.setRecord(3, 21);
        continueLevel(screen, 3);
        assertEquals(20, screen.screen);
        Device.paint(screen, 11);
        Device.press(screen, 53);
        assertEquals(11, screen.screen);
        Device.paint(screen, 1);
        // With this progress the list ends at index 3. Up from 0 wraps to 3, and three downs go 0,
        // 1, 2, so ability 2 is chosen with one charge.
        assertEquals(3, screen.abilityLast);
        Device.press(screen, 50);
        assertEquals(3, screen.abilityIndex);
        Device.press(screen, 56);
        Device.press(screen, 56);
        Device.press(screen, 56);
        Device.press(screen, 53);
        assertEquals(3, screen.screen);
        assertEquals(2, Player.ability);
        assertEquals(1, Player.abilityCharges);
        Device.paint(screen, 41);
        assertEquals(4, screen.screen);
        assertEquals("ability icon on the HUD", HUD, Device.pixel(196, 315));

        // Each round pauses with -6 and continues on another level. On levels 2, 6 and 8 the list
        // ends at index 1 even with the same progress.
        for (int level : new int[] {2, 6, 8}) {
            Device.press(screen, -6);
            Device.paint(screen, 1);
            continueLevel(screen, level);
            Device.paint(screen, 11);
            Device.press(screen, 53);
            Device.paint(screen, 1);
            assertEquals("level " + level, 1, screen.abilityLast);
            Device.press(screen, 53);
            Device.paint(screen, 40);
        }
    }

    @Test
    public void everyLevelLoadsAndPlays() {
        Device.clearRecords();
        GameScreen screen = Device.menu();
        // On each level, loading is still on screen after 39 frames and play starts on the 40th.
        // Levels 0, 1, 5 and 9 start in state 3 with type-33 squad enemies and must pan the
        // camera.
        for (int level = 0; level < 10; level++) {
            continueLevel(screen, level);
            Device.paint(screen, 39);
            assertEquals(3, screen.screen);
            Device.paint(screen, 1);
            assertEquals(4, screen.screen);
            assertEquals(level, GameWorld.levelIndex);
            GameWorld world = GameWorld.getInstance();
            boolean scripted = level == 0 || level == 1 || level == 5 || level == 9;
            assertEquals("level " + level, scripted ? 3 : 0, world.state);
            assertEquals("level " + level, scripted, squadCount() > 0);
            int cameraX = GameScreen.cameraX;
            int cameraY = GameScreen.cameraY;
            // The scripted opening is given up to 200 frames to return to state 0.
            for (int i = 0; i < 200 && world.state == 3; i++) {
                Device.paint(screen, 1);
            }
            assertEquals("level " + level, 0, world.state);
            Device.paint(screen, 30);
            if (scripted) {
                assertTrue("camera pan on level " + level, cameraX != GameScreen.cameraX || cameraY != GameScreen.cameraY);
            }
            // Pressing -6 pauses into the menu, where continueLevel can select the next level.
            Device.press(screen, -6);
            Device.paint(screen, 1);
        }
    }

    /** From the menu: item 2 with level saved, then past the briefing. */
    private static void continueLevel(GameScreen screen, int level) {
        GameMIDlet.setRecord(0, level);
        screen.menuIndex = 2;
        Device.press(screen, 53);
        assertEquals(18, screen.screen);
        Device.paint(screen, 11);
        Device.press(screen, 53);
    }

    private static int squadCount() {
        int count = 0;
        // Only EnemySprite objects count, so other object kinds with type 33 are ignored.
        for (int i = 0; i < GameWorld.objects.length; i++) {
            if (GameWorld.objects[i] instanceof EnemySprite && GameWorld.objects[i].type == 33) {
                count++;
            }
        }
        return count;
    }
}
