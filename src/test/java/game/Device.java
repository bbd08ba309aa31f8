package game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet once in MicroEmulator's headless device (records in memory) and drives
 * GameScreens of it: key presses through keyPressed, frames through paint on an off-screen image.
 */
final class Device {
    static GameMIDlet midlet;
    static Image image;
    static Graphics graphics;

    private Device() {
    }

    static synchronized GameMIDlet midlet() {
        if (midlet == null) {
            Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system", "game.GameMIDlet"});
            for (int i = 0; i < 100 && midlet == null; i++) {
                midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
                sleep(50);
            }
            Display display = Display.getDisplay(midlet);
            GameScreen own = (GameScreen) display.getCurrent();
            own.stopThread();
            // The own screen's first frame loads the records: let it end before a test sets them.
            for (int i = 0; i < 200 && own.frameCount == 0; i++) {
                sleep(10);
            }
            final boolean[] done = new boolean[1];
            display.callSerially(new Runnable() {
                public void run() {
                    done[0] = true;
                }
            });
            for (int i = 0; i < 200 && !done[0]; i++) {
                sleep(10);
            }
            image = Image.createImage(240, 320);
            graphics = image.getGraphics();
        }
        return midlet;
    }

    /** A new screen whose own thread is stopped, after its first frame (images, records). */
    static GameScreen screen() {
        GameScreen screen = new GameScreen(midlet());
        screen.stopThread();
        paint(screen, 1);
        return screen;
    }

    /** A new screen on the main menu, records as stored, item 1 selected. */
    static GameScreen menu() {
        GameScreen screen = screen();
        screen.screen = 2;
        paint(screen, 2);
        return screen;
    }

    static void paint(GameScreen screen, int frames) {
        for (int i = 0; i < frames; i++) {
            screen.paint(graphics);
        }
    }

    /** Presses and releases a key, with a frame in between. */
    static void press(GameScreen screen, int keyCode) {
        screen.keyPressed(keyCode);
        paint(screen, 1);
        screen.keyReleased(keyCode);
    }

    /** The record store emptied: the next load writes the defaults. */
    static void clearRecords() {
        midlet();
        try {
            RecordStore.deleteRecordStore("rec");
        } catch (Exception e) {
        }
        GameMIDlet.initialize();
        GameMIDlet.syncRecords(0);
    }

    /** The colour of one pixel of the last frame. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
