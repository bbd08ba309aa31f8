package game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The animation set of one entity type, read from /res/anim.bin. An animation has a hit box, a
 * length in ticks and a run of image frames, each made of parts drawn from SpriteBank banks. entries
 * holds the sets loaded for the current level, indexed by entity type.
 */
public final class DataLoader {
    public static DataLoader[] entries = new DataLoader[34];
    private byte[] banks;
    public int boundLeft;
    public int boundTop;
    public int boundRight;
    public int boundBottom;
    public short[] frameLeft;
    public short[] frameTop;
    public short[] frameRight;
    public short[] frameBottom;
    private short[] durations;
    // per animation and image frame: its ticks, and its parts as bank slot, frame word, dx, dy
    private short[][] frameTicks;
    private short[][][] parts;

    private DataLoader() {
    }

    /**
     * Reads set id and loads every SpriteBank bank it draws from; null when the set cannot be read.
     */
    public static DataLoader create(int id) {
        try {
            InputStream in = GameMIDlet.openResource("/res/anim.bin", id);
            DataLoader set = new DataLoader();
            set.banks = new byte[in.read()];
            in.read(set.banks);
            for (int i = 0; i < set.banks.length; i++) {
                SpriteBank.load(set.banks[i]);
            }
            set.boundLeft = GameMIDlet.readShort(in);
            set.boundTop = GameMIDlet.readShort(in);
            set.boundRight = GameMIDlet.readShort(in);
            set.boundBottom = GameMIDlet.readShort(in);
            int count = GameMIDlet.readShort(in) & 0xFFFF;
            set.frameLeft = new short[count];
            set.frameTop = new short[count];
            set.frameRight = new short[count];
            set.frameBottom = new short[count];
            set.durations = new short[count];
            set.frameTicks = new short[count][];
            set.parts = new short[count][][];
            for (int a = 0; a < count; a++) {
                set.frameLeft[a] = GameMIDlet.readShort(in);
                set.frameTop[a] = GameMIDlet.readShort(in);
                set.frameRight[a] = GameMIDlet.readShort(in);
                set.frameBottom[a] = GameMIDlet.readShort(in);
                int frames = in.read();
                set.frameTicks[a] = new short[frames];
                set.parts[a] = new short[frames][];
                for (int f = 0; f < frames; f++) {
                    set.frameTicks[a][f] = (short) in.read();
                    set.durations[a] += set.frameTicks[a][f];
                    short[] part = set.parts[a][f] = new short[in.read() * 4];
                    for (int p = 0; p < part.length; p += 4) {
                        part[p] = (short) in.read();
                        part[p + 1] = GameMIDlet.readShort(in);
                        part[p + 2] = GameMIDlet.readShort(in);
                        part[p + 3] = GameMIDlet.readShort(in);
                    }
                }
            }
            in.close();
            return set;
        } catch (Exception e) {
            return null;
        }
    }

    public static DataLoader getEntityData(int type) {
        return entries[type];
    }

    public static void loadResources(int type) {
        if (entries[type] == null) {
            entries[type] = create(type);
        } else {
            entries[type].markBanks();
        }
    }

    /**
     * Before a new level: every bank loses its mark and every set but the player's is dropped.
     */
    public static void releaseAll() {
        SpriteBank.clearMarks();
        for (int i = 1; i < entries.length; i++) {
            entries[i] = null;
        }
    }

    /**
     * After the new level's sets are loaded: the banks of the level's sets, of the screen's own
     * sets and of the menu and HUD stay, the others are freed.
     */
    public static void releaseUnusedBanks() {
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] != null) {
                entries[i].markBanks();
            }
        }
        GameScreen screen = GameWorld.getInstance().engine;
        screen.soldierAnim.markBanks();
        screen.mapAnim.markBanks();
        SpriteBank.markUsed(14);
        SpriteBank.markUsed(15);
        SpriteBank.markUsed(16);
        SpriteBank.releaseUnused();
        System.gc();
    }

    private void markBanks() {
        for (int i = 0; i < this.banks.length; i++) {
            SpriteBank.markUsed(this.banks[i]);
        }
    }

    public int frameCount() {
        return this.frameLeft.length;
    }

    public short frameDuration(int a) {
        return this.durations[a];
    }

    /**
     * word holds the animation in bits 0-15, a mirror in x in bit 31 and in y in bit 30; tick
     * picks the image frame. Each part is placed by its offset, mirrored with the whole.
     */
    public void drawFrame(Graphics g, int x, int y, int word, int tick, int imageIndex, int extra) {
        int a = word & 0xFFFF;
        boolean mirrorX = (word & 0x80000000) != 0;
        boolean mirrorY = (word & 0x40000000) != 0;
        int t = tick % this.durations[a];
        int f = 0;
        while (t >= this.frameTicks[a][f]) {
            t -= this.frameTicks[a][f++];
        }
        short[] part = this.parts[a][f];
        for (int p = 0; p < part.length; p += 4) {
            int px = mirrorX ? x - part[p + 2] : x + part[p + 2];
            int py = mirrorY ? y - part[p + 3] : y + part[p + 3];
            SpriteBank.cache[this.banks[part[p]]].drawFrame(g, px, py, part[p + 1] & 0xFFFF | word & 0xC0000000, imageIndex, extra);
        }
    }
}
