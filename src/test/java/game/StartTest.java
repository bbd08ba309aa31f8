/*
 * Exercises the start-up screens through the Device helpers. Repeated paints carry the splash
 * (screen 0) to the sound question (screen 7), and a soft-key press answers it, moves to screen 14
 * and stores the answer in record 1. The second test then paints until screen 2, tracking the menu
 * soldier's top row by its colour.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashThenSoundQuestionStoresTheAnswer() {
        // Each test starts from cleared records, so one test's answer cannot carry into the next.
        Device.clearRecords();
        GameScreen screen = Device.screen();
        long start = System.currentTimeMillis();
        // The ten-second bound makes a splash that never ends fail the assertion instead of
        // hanging the run.
        while (screen.screen == 0 && System.currentTimeMillis() - start < 10000) {
            Device.paint(screen, 1);
            Device.sleep(20);
        }
        assertEquals(7, screen.screen);
        Device.press(screen, -7);
        assertEquals(14, screen.screen);
        assertEquals(0, GameMIDlet.getRecord(1));
    }

    @Test
    public void leftSoftKeyTurnsSoundOnThenTheSoldierRisesIntoTheMenu() {
        Device.clearRecords();
        // Record 1 is set to 0 and synced first, so the later check for 1 proves that the press
        // wrote it.
        GameMIDlet.setRecord(1, 0);
        GameMIDlet.syncRecords(1);
        GameScreen screen = Device.screen();
        screen.screen = 7;
        Device.press(screen, -6);
        assertEquals(14, screen.screen);
        assertEquals(1, GameMIDlet.getRecord(1));
        Device.paint(screen, 1);
        int top = soldierTop();
        // The soldier starts at row 91 and must finish at 71, a rise of 20 px.
        assertEquals(91, top);
        long start = System.currentTimeMillis();
        while (screen.screen == 14 && System.currentTimeMillis() - start < 10000) {
            Device.paint(screen, 1);
            // top keeps the last row seen before the screen changed.
            top = soldierTop();
            Device.sleep(20);
        }
        assertEquals(2, screen.screen);
        assertEquals("risen to where the menu draws it", 71, top);
    }

    /** The first row of the menu soldier's colour down the middle column. */
    private static int soldierTop() {
        // Scans column 120 over 320 rows and gives -1 when the colour is absent.
        for (int y = 0; y < 320; y++) {
            if (Device.pixel(120, y) == 0xC03030) {
                return y;
            }
        }
        return -1;
    }
}
