package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: puts GameScreen on the display and holds the static helpers the game uses for
 * records, resource packs, byte readers, random numbers, images and sound.
 */
public class GameMIDlet extends MIDlet {
    /**
     * 0 saved level (-1 none), 1 sound on (1) or off (0), 2 lives, 3 progress, 4 score, 6 to 14
     * the five high scores, highest first.
     */
    public static int[] records = new int[16];
    private static Random random = new Random();
    private static byte[][] sounds;
    static javax.microedition.media.Player soundPlayer;
    private GameScreen screen;

    protected void startApp() {
        if (this.screen == null) {
            this.screen = new GameScreen(this);
        }
        Display.getDisplay(this).setCurrent(this.screen);
    }

    protected void pauseApp() {
        syncRecords(1);
    }

    protected void destroyApp(boolean unconditional) {
        if (this.screen != null) {
            this.screen.stopThread();
        }
        syncRecords(1);
    }

    public static void initialize() {
        for (int i = 0; i < records.length; i++) {
            records[i] = 0;
        }
        records[1] = 1;
        syncRecords(2);
        sounds = new byte[9][];
        for (int i = 0; i < sounds.length; i++) {
            sounds[i] = loadResource("/res/sound.bin", i);
        }
        SpriteBank.load(14);
        SpriteBank.load(15);
    }

    public static int getRecord(int i) {
        return records[i];
    }

    public static void setRecord(int i, int v) {
        records[i] = v;
    }

    /**
     * 0 loads the records (a first start writes the defaults), 1 saves them, 2 resets the saved
     * game but keeps the sound choice and the high scores.
     */
    public static void syncRecords(int mode) {
        if (mode == 2) {
            records[0] = -1;
            records[2] = 3;
            records[3] = 0;
            records[4] = 0;
            return;
        }
        try {
            RecordStore store = RecordStore.openRecordStore("rec", true);
            if (mode == 0 && store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < records.length; i++) {
                    records[i] = in.readInt();
                }
            } else {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                for (int i = 0; i < records.length; i++) {
                    out.writeInt(records[i]);
                }
                byte[] data = bytes.toByteArray();
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * 0 to n-1.
     */
    public static int random(int n) {
        return (random.nextInt() & Integer.MAX_VALUE) % n;
    }

    /**
     * -(n-1) to n-1, for scatter around a point.
     */
    public static int randomOffset(int n) {
        return random.nextInt() % n;
    }

    /**
     * Plays sound id loops times while record 1 is 1; volume is always 200 and left as it is.
     */
    public static void playSound(int id, int loops, int volume) {
        if (records[1] != 1 || sounds[id] == null) {
            return;
        }
        try {
            if (soundPlayer != null) {
                soundPlayer.close();
            }
            soundPlayer = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/midi");
            soundPlayer.setLoopCount(loops);
            soundPlayer.start();
        } catch (Exception e) {
            soundPlayer = null;
        }
    }

    /**
     * Entry index of a pack: a 2-byte entry count, 4-byte offsets from the start of the file for
     * entries 0 to count (entry i runs to offset i + 1), then the entries. null on any failure.
     */
    public static byte[] loadResource(String name, int index) {
        try {
            DataInputStream in = new DataInputStream(GameMIDlet.class.getResourceAsStream(name));
            in.readFully(new byte[2 + index * 4]);
            int start = in.readInt();
            int end = in.readInt();
            in.readFully(new byte[start - 2 - (index + 2) * 4]);
            byte[] data = new byte[end - start];
            in.readFully(data);
            in.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static InputStream openResource(String name, int index) {
        return new ByteArrayInputStream(loadResource(name, index));
    }

    public static Image loadImage(String name, int index) {
        try {
            byte[] b = loadResource(name, index);
            return Image.createImage(b, 0, b.length);
        } catch (Exception e) {
            return null;
        }
    }

    public static byte readByte(InputStream in) throws IOException {
        return (byte) in.read();
    }

    public static short readShort(InputStream in) throws IOException {
        return (short) (in.read() << 8 | in.read());
    }

    /**
     * len bytes from off, big-endian and unsigned.
     */
    public static int readInt(byte[] b, int off, int len) {
        int value = 0;
        for (int i = 0; i < len; i++) {
            value = value << 8 | b[off + i] & 0xFF;
        }
        return value;
    }
}
