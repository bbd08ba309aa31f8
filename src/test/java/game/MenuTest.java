/*
 * Drives the main menu of a fresh screen with key codes: 50 ('2') up, 56 ('8') down, 53 ('5')
 * select, and soft keys -6 and -7. It checks which screen number each item opens, how record 1
 * switches sound, that records survive a new screen, and that Exit ends the MIDlet. open jumps
 * straight to an item by setting menuIndex, and leave returns to the menu and paints its first
 * frame.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    @Test
    public void upAndDownMoveTheSelectionAndWrap() {
        GameScreen screen = Device.menu();
        // The menu opens on item 1. Going up wraps to the last item (8), and going down from 8
        // wraps back to 1.
        Device.press(screen, 50);
        assertEquals(8, screen.menuIndex);
        Device.press(screen, 56);
        assertEquals(1, screen.menuIndex);
        Device.press(screen, 56);
        assertEquals(2, screen.menuIndex);
    }

    @Test
    public void soundSettingHighScoresTextPagesAndHelp() {
        Device.clearRecords();
        GameScreen screen = Device.menu();
        // Item 3 opens the sound page (19). Leaving with -7 stores 0 in record 1, while -6 stores
        // 1 and also returns to the menu.
        open(screen, 3);
        assertEquals(19, screen.screen);
        leave(screen);
        assertEquals(0, GameMIDlet.getRecord(1));
        open(screen, 3);
        Device.press(screen, -6);
        assertEquals(2, screen.screen);
        assertEquals(1, GameMIDlet.getRecord(1));
        Device.paint(screen, 1);

        // Seven-digit scores in every table record make each row wide. Each row must then start
        // left of x 150.
        for (int i = 6; i <= 14; i += 2) {
            GameMIDlet.setRecord(i, 1234567);
        }
        open(screen, 4);
        assertEquals(12, screen.screen);
        Device.paint(screen, 1);
        for (int row = 0; row < 5; row++) {
            // "0" starts near x 158, a seven-digit score near x 140
            assertTrue("row " + row, textLeft(85 + row * 28) < 150);
        }
        leave(screen);

        open(screen, 5);
        assertEquals(22, screen.screen);
        leave(screen);
        open(screen, 7);
        assertEquals(10, screen.screen);
        leave(screen);

        // Item 6 shows text pages (9). The first -6 reaches the last page, and a second -6 goes
        // back to the first page.
        open(screen, 6);
        assertEquals(9, screen.screen);
        assertFalse(screen.textEnded);
        Device.press(screen, -6);
        Device.paint(screen, 1);
        assertTrue("last page, 首页", screen.textEnded);
        Device.press(screen, -6);
        Device.paint(screen, 1);
        assertFalse(screen.textEnded);
        leave(screen);
    }

    @Test
    public void exitEndsTheMidlet() {
        GameScreen screen = Device.menu();
        assertNotNull(MIDletBridge.getMIDletContext(Device.midlet));
        // Up from item 1 wraps to item 8, which is Exit. Selecting it drops the MIDlet's context.
        Device.press(screen, 50);
        Device.press(screen, 53);
        assertNull(MIDletBridge.getMIDletContext(Device.midlet));
        // The launcher has taken over: start the MIDlet again for the tests that share the device.
        Device.midlet = null;
        // Device.midlet() starts the MIDlet again when the field is null.
        assertNotNull(MIDletBridge.getMIDletContext(Device.midlet()));
    }

    @Test
    public void aFirstStartWritesTheDefaultsAndRecordsSurviveARestart() throws Exception {
        // After the store is emptied, loading writes exactly one record holding the defaults: no
        // saved level (-1) and sound on (1).
        Device.clearRecords();
        RecordStore store = RecordStore.openRecordStore("rec", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        assertEquals(-1, GameMIDlet.getRecord(0));
        assertEquals(1, GameMIDlet.getRecord(1));

        GameMIDlet.setRecord(0, 4);
        GameMIDlet.setRecord(3, 15);
        GameMIDlet.setRecord(8, 900);
        // Device.screen builds a new screen whose first frame reloads these values from the store.
        GameMIDlet.syncRecords(1);
        Device.screen();
        assertEquals(4, GameMIDlet.getRecord(0));
        assertEquals(15, GameMIDlet.getRecord(3));
        assertEquals(900, GameMIDlet.getRecord(8));
    }

    @Test
    public void soundsPlayOnlyWhileRecordOneIsOne() {
        GameScreen screen = Device.menu();
        GameMIDlet.setRecord(1, 0);
        // Clearing soundPlayer means only a sound started by the next key press can set it again.
        GameMIDlet.soundPlayer = null;
        Device.press(screen, 56);
        assertNull(GameMIDlet.soundPlayer);
        GameMIDlet.setRecord(1, 1);
        Device.press(screen, 56);
        assertEquals(javax.microedition.media.Player.STARTED, GameMIDlet.soundPlayer.getState());
    }

    private static void open(GameScreen screen, int item) {
        screen.menuIndex = item;
        Device.press(screen, 53);
    }

    /** Back to the menu with the right soft key, and the menu's first frame. */
    private static void leave(GameScreen screen) {
        Device.press(screen, -7);
        assertEquals(2, screen.screen);
        Device.paint(screen, 1);
    }

    /** The leftmost drawn pixel right of x 120 in the 12 rows from y. */
    private static int textLeft(int y) {
        // The scan runs column by column, so it returns the first column with any non-black pixel
        // in the 12 rows. It returns 240 when the area is all black.
        for (int x = 120; x < 230; x++) {
            for (int row = y; row < y + 12; row++) {
                if (Device.pixel(x, row) != 0) {
                    return x;
                }
            }
        }
        return 240;
    }
}
