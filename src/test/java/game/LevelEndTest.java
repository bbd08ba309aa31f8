/*
 * Tests how a level ends, always starting from a saved game. The records are set and written, a
 * new screen reads them back, and Continue starts play. The player is then placed directly, in
 * fixed-point positions (pixels shifted left by 10), on the secret file and on the exit. The
 * helpers must run in order: save, then restartAndContinue, then moveTo or finishLevel. The checks
 * cover the exit refusing while the file is missing, the save written once the level ends, the
 * high-score table after level 8, and how recordScore inserts a score.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelEndTest {
    /** Empties the record store and sets a saved game (sound off). */
    private static void save(int level, int lives, int progress, int score) {
        // clearRecords resets everything first, so the records this test does not set keep their
        // default values.
        Device.clearRecords();
        GameMIDlet.setRecord(0, level);
        GameMIDlet.setRecord(1, 0);
        GameMIDlet.setRecord(2, lives);
        GameMIDlet.setRecord(3, progress);
        GameMIDlet.setRecord(4, score);
    }

    /** Stores the records, then a new screen loads them as a restart would; Continue into play. */
    private static GameScreen restartAndContinue() {
        // The records must be written before Device.menu builds the screen, because that screen's
        // first frame reads them back in.
        GameMIDlet.syncRecords(1);
        GameScreen s = Device.menu();
        // Key 56 ('8') moves the selection from item 1 down to Continue and 53 ('5') picks it.
        // After 11 frames on the briefing, 5 starts loading, and loading runs for 41 frames.
        Device.press(s, 56);
        Device.press(s, 53);
        Device.paint(s, 11);
        Device.press(s, 53);
        Device.paint(s, 41);
        // Scripted levels start in a non-zero world state. Up to 2000 frames are painted until the
        // state reaches 0, which is free play.
        for (int i = 0; i < 2000 && GameWorld.getInstance().state != 0; i++) {
            Device.paint(s, 1);
        }
        return s;
    }

    /** Puts the player on the spot (pixels) with the camera over the exit and the file. */
    private static void moveTo(GameScreen s, int x, int y) {
        // The camera is pinned over the exit area at pixel (240, 852), so the spots below are
        // drawn and updated. Five frames let a pickup or the exit register.
        GameScreen.cameraX = 240 << 10;
        GameScreen.cameraY = 852 << 10;
        GameWorld.getInstance().getPlayer().setPosition(x << 10, y << 10);
        Device.paint(s, 5);
    }

    /** Takes the secret file, walks onto the exit and waits for the results page. */
    private static void finishLevel(GameScreen s) {
        // The first spot holds the file and the second the exit. The loop waits at most 300 frames
        // for the screen to leave play (4).
        moveTo(s, 320, 1000);
        moveTo(s, 400, 1000);
        for (int i = 0; i < 300 && s.screen == 4; i++) {
            Device.paint(s, 1);
        }
        assertEquals(13, s.screen);
        Device.paint(s, 11);
    }

    @Test
    public void exitEndsTheLevelOnlyWithTheSecretFileThenSavesAndBriefsTheNext() {
        // Level 9 is saved here. Walking onto the exit without the file only opens the 任 务 未 完 成
        // hint (world state 1), and 5 closes it.
        save(9, 4, 5, 321);
        GameScreen s = restartAndContinue();
        GameWorld w = GameWorld.getInstance();
        moveTo(s, 400, 1000);
        Device.paint(s, 30);
        assertEquals(4, s.screen);
        assertEquals(1, w.state);
        assertEquals("任 务 未 完 成", GameScreen.controlHints[w.messageIndex].trim());
        Device.press(s, 53);
        assertEquals(0, w.state);

        finishLevel(s);
        // After the results page, 5 moves to the briefing (18) of level 0, so finishing level 9
        // wraps around to level 0.
        Device.press(s, 53);
        assertEquals(18, s.screen);
        assertEquals(0, s.level);
        // initialize followed by syncRecords(0) reloads the records from the store. The checks
        // therefore see what was saved, not what is held in memory.
        GameMIDlet.initialize();
        GameMIDlet.syncRecords(0);
        assertEquals(0, GameMIDlet.getRecord(0));
        assertEquals(4, GameMIDlet.getRecord(2));
        assertEquals(5, GameMIDlet.getRecord(3));
        assertEquals(321, GameMIDlet.getRecord(4));
    }

    @Test
    public void continueAfterRestartResumesTheSavedLevelLivesProgressAndScore() {
        save(3, 2, 7, 1234);
        GameScreen s = restartAndContinue();
        Player p = GameWorld.getInstance().getPlayer();
        assertEquals(4, s.screen);
        assertEquals(3, GameWorld.levelIndex);
        assertEquals(2, p.lives);
        assertEquals(7, p.progress);
        assertEquals(1234, p.score);
    }

    @Test
    public void finishingLevel8EntersTheHighScoresThenEndingPictureAndMenu() {
        save(8, 3, 9, 700);
        // Records 6, 8, ..., 14 hold the table, here 900, 700, 500, 300, 100. A score of 700 ties
        // the second entry, so it goes in below it and 100 drops out.
        for (int j = 0; j < 5; j++) {
            GameMIDlet.setRecord(6 + j * 2, 900 - j * 200);
        }
        GameScreen s = restartAndContinue();
        finishLevel(s);
        // Page 15 takes the high score. The left soft key (-6) leaves it open, the right soft key
        // (-7) moves to the ending picture (5), and 5 then opens the menu (2).
        Device.press(s, 53);
        assertEquals(15, s.screen);
        Device.press(s, -6);
        assertEquals(15, s.screen);
        Device.press(s, -7);
        assertEquals(5, s.screen);
        Device.paint(s, 11);
        Device.press(s, 53);
        assertEquals(2, s.screen);
        Device.paint(s, 1);
        for (int i = 0; i < 3; i++) {
            // Three presses of 8 followed by 5 open the high-score page (12).
            Device.press(s, 56);
        }
        Device.press(s, 53);
        assertEquals(12, s.screen);
        GameMIDlet.initialize();
        GameMIDlet.syncRecords(0);
        int[] table = {900, 700, 700, 500, 300};
        for (int j = 0; j < 5; j++) {
            assertEquals(table[j], GameMIDlet.getRecord(6 + j * 2));
        }
    }

    @Test
    public void aScoreGoesAboveTheFirstEntryItBeatsAndTiesDoNotDisplace() {
        save(2, 3, 0, 0);
        GameScreen s = restartAndContinue();
        Player p = GameWorld.getInstance().getPlayer();
        // The rows come in pairs. For example, a score of 300 against 400, 300, 200, 100, 50 goes
        // below the existing 300, giving 400, 300, 300, 200, 100. A score of 50 ties the last
        // entry and a score of 40 is below it, so both leave the table unchanged.
        int[][] cases = {
            // score, table before, table after
            {50, 400, 300, 200, 100, 50}, {400, 300, 200, 100, 50},
            {500, 400, 300, 200, 100, 50}, {500, 400, 300, 200, 100},
            {300, 400, 300, 200, 100, 50}, {400, 300, 300, 200, 100},
            {40, 400, 300, 200, 100, 50}, {400, 300, 200, 100, 50},
        };
        for (int c = 0; c < cases.length; c += 2) {
            for (int j = 0; j < 5; j++) {
                GameMIDlet.setRecord(6 + j * 2, cases[c][1 + j]);
            }
            p.score = cases[c][0];
            // recordScore is called directly with the player's score, so no play is needed between
            // cases.
            s.recordScore();
            for (int j = 0; j < 5; j++) {
                assertEquals("score " + p.score + " entry " + j, cases[c + 1][j], GameMIDlet.getRecord(6 + j * 2));
            }
        }
    }
}
