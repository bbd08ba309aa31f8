/*
 * Loads sprite sheets by resource id into a frame table (source x, y, width, height per frame)
 * plus an image array, keeps them in a static 20-slot cache, and draws single frames from packed
 * frame codes. load fills a bank from two resources and caches it. drawFrame unpacks a frame code
 * into a table index, a transform from orientTable and an anchor shift, then calls drawRegion. The
 * loaded flags form a mark-and-sweep cycle: clearMarks resets them, load or markUsed set them for
 * each id still needed, and releaseUnused disposes every cached bank whose flag stayed false,
 * except slot 0, which its loop skips.
 */
package game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * SpriteBank holds a frame table and its images per resource id. Instances are shared through cache,
 * which is indexed 0..19.
 */
public final class SpriteBank {

    private SpriteBank() {
    }

    /**
     * Drops the frame tables and images so they can be collected. releaseUnused calls this just
     * before it clears the cache slot, and any later getFrameWidth, getFrameHeight or drawFrame on
     * this instance throws NullPointerException.
     */
    public final void dispose() {
        this.frameX = null;
        this.frameY = null;
        this.frameWidth = null;
        this.frameHeight = null;
        for (int i = 0; i < this.images.length; i++) {
            if (this.images[i] != null) {
                this.images[i] = null;
            }
        }
        this.images = null;
    }

    /**
     * Returns the source width as stored, without the width and height swap that drawFrame applies
     * to rotated frames; index must be below the frame count of the table.
     */
    public final int getFrameWidth(final int index) {
        return this.frameWidth[index];
    }

    public final int getFrameHeight(int i) {
        return this.frameHeight[i];
    }

    /**
     * The frame code packs the table index in bits 0-11, the orientTable row in bits 12-13, and
     * two XOR pairs (bits 31/15 and 30/14) that pick the mirror column; imageIndex chooses which
     * loaded image supplies the pixels.
     */
    public final void drawFrame(final Graphics graphics, int x, int y, final int frame, final int imageIndex, final int extra) {
        // mirror ends in 0..3: it gains 1 when exactly one of bits 31 and 15 is set and 2 when
        // exactly one of bits 30 and 14 is set, so setting both bits of a pair cancels out.
        int mirror = 0;
        if (((frame >> 31 & 0x1) ^ ((frame >> 15) & 0x1)) != 0x0) {
            mirror = 1;
        }
        if (((frame >> 30 & 0x1) ^ ((frame >> 14) & 0x1)) != 0x0) {
            mirror = ((mirror > 0) ? 3 : 2);
        }
        final int index = frame & 0xFFF;
        int width = this.frameWidth[index];
        int height = this.frameHeight[index];
        int transform = 0;
        // rotated frames swap width and height for the anchor offset
        switch (frame & 0x3000) {
            case 8192: {
                transform = SpriteBank.orientTable[2][mirror];
                break;
            }
            case 12288: {
                transform = SpriteBank.orientTable[1][mirror];
                width = this.frameHeight[index];
                height = this.frameWidth[index];
                break;
            }
            // Example: frame 0x80001005 gives mirror 1 (bit 31 only), index 5 and this case, so
            // transform is orientTable[3][1] = 7 and width becomes frameHeight[5] for the shift
            // below.
            case 4096: {
                transform = SpriteBank.orientTable[3][mirror];
                width = this.frameHeight[index];
                height = this.frameWidth[index];
                break;
            }
            default: {
                transform = SpriteBank.orientTable[0][mirror];
                break;
            }
        }
        // Bit 31, the same bit as the first mirror pair, moves the top-left anchor back by the
        // displayed width, so the drawn frame ends at x instead of starting there; mirroring
        // through bit 15 instead gives no shift.
        if ((frame & SpriteBank.flipXMask) != 0x0) {
            x -= width;
        }
        // Same rule vertically: bit 30 shifts by the displayed height, bit 14 mirrors without
        // shifting.
        if ((frame & SpriteBank.flipYMask) != 0x0) {
            y -= height;
        }
        this.currentImage = this.images[imageIndex];
        // drawRegion gets the unswapped source rectangle; anchor 20 is Graphics.TOP |
        // Graphics.LEFT, so x and y give the top-left corner of the transformed result.
        graphics.drawRegion(this.currentImage, this.frameX[index], this.frameY[index], this.frameWidth[index], this.frameHeight[index], transform, x, y, 20);
    }

    /**
     * Returns the cached bank on a hit, otherwise reads one from the resources. id must be 0..19,
     * since the cache lookup sits outside the try and throws for other values. Any exception while
     * reading returns null without caching, so a later call tries the load again.
     */
    public static final SpriteBank load(final int id) {
        if (SpriteBank.cache[id] != null) {
            SpriteBank.loaded[id] = true;
            return SpriteBank.cache[id];
        }
        final SpriteBank bank = new SpriteBank();
        try {
            InputStream inputStream;
            // skip the leading value before the frame count
            GameMIDlet.readShort(inputStream = GameMIDlet.openResource("/res/t.bin", id));
            // frameCount is a signed short, so a stored count above 32767 reads as negative and
            // the array allocation throws into the catch.
            bank.frameCount = GameMIDlet.readShort(inputStream);
            bank.frameX = new short[bank.frameCount];
            bank.frameY = new short[bank.frameCount];
            bank.frameWidth = new short[bank.frameCount];
            bank.frameHeight = new short[bank.frameCount];
            for (int i = 0; i < bank.frameCount; i++) {
                bank.frameX[i] = GameMIDlet.readShort(inputStream);
                bank.frameY[i] = GameMIDlet.readShort(inputStream);
                bank.frameWidth[i] = GameMIDlet.readByte(inputStream);
                // readByte is treated as signed here; adding 256 maps -128..-1 to 128..255, so
                // widths and heights cover 0..255.
                if (bank.frameWidth[i] < 0) {
                    bank.frameWidth[i] += 256;
                }
                bank.frameHeight[i] = GameMIDlet.readByte(inputStream);
                if (bank.frameHeight[i] < 0) {
                    bank.frameHeight[i] += 256;
                }
            }
            // The trailing byte is the image count: the menu bank draws its selected items with
            // image 1.
            int imageCount = GameMIDlet.readByte(inputStream);
            final int copyLength = 0;
            final int bufferSize = 0;
            byte[] buffer = null;
            // imageCount also comes from a signed byte; a negative value throws here and load
            // returns null.
            bank.images = new Image[imageCount];
            // Image bytes come from a second resource indexed by the same id, while the frame data
            // is read from the t.bin stream.
            byte[] pngData = GameMIDlet.loadResource("/res/actorPng.bin", id);
            for (int j = 0; j < imageCount; ++j) {
                if (j > 0) {
                    if (buffer == null) {
                        buffer = new byte[bufferSize];
                    }
                    inputStream.read(buffer);
                    System.arraycopy(buffer, 0, pngData, 0, copyLength);
                }
                bank.images[j] = Image.createImage(pngData, 0, pngData.length);
            }
            // Caching and marking happen together, so a bank first loaded after clearMarks
            // survives the next releaseUnused.
            SpriteBank.cache[id] = bank;
            SpriteBank.loaded[id] = true;
            inputStream.close();
            System.gc();
            return bank;
        } catch (Exception ex) {
        }
        return null;
    }

    public static final void markUsed(final int id) {
        SpriteBank.loaded[id] = true;
    }

    /**
     * Sweep step of the mark cycle: disposes and uncaches each bank whose flag is false, starting
     * at index 1.
     */
    public static final void releaseUnused() {
        for (int i = 1; i < SpriteBank.loaded.length; ++i) {
            if (!SpriteBank.loaded[i] && SpriteBank.cache[i] != null) {
                SpriteBank.cache[i].dispose();
                SpriteBank.cache[i] = null;
            }
        }
    }

    /**
     * Lets the next releaseUnused free every bank that load or markUsed has not marked again in
     * the meantime; flag 0 is left as it is.
     */
    public static final void clearMarks() {
        // slot 8 always stays marked
        for (int i = 1; i < SpriteBank.loaded.length; ++i) {
            if (i != 8) {
                SpriteBank.loaded[i] = false;
            }
        }
    }

    static {
        // flipXMask is bit 31 and flipYMask is bit 30, the same bits that drawFrame uses as the
        // first half of each mirror pair.
        SpriteBank.flipXMask = Integer.MIN_VALUE;
        SpriteBank.flipYMask = 1073741824;
        SpriteBank.cache = new SpriteBank[20];
        SpriteBank.loaded = new boolean[20];
        // Rows are chosen by bits 12-13 of a frame code (0 selects row 0, 0x3000 row 1, 0x2000 row
        // 2, 0x1000 row 3) and columns by the mirror value 0..3; each entry is passed to
        // drawRegion as its transform.
        orientTable = new int[][]{new int[]{0, 2, 1, 3}, new int[]{5, 4, 7, 6}, new int[]{3, 1, 2, 0}, new int[]{6, 7, 4, 5}};
    }
    public static int flipXMask;
    public static int flipYMask;
    private short frameCount;
    private short[] frameX;
    private short[] frameY;
    /**
     * Per-frame source sizes, unsigned byte values 0..255 held in shorts and indexed by the low 12
     * bits of a frame code.
     */
    private short[] frameWidth;
    public short[] frameHeight;
    public Image[] images;
    /**
     * Image used by the most recent drawFrame call.
     */
    public Image currentImage;
    public static SpriteBank[] cache;
    private static boolean[] loaded;
    public static final int[][] orientTable;
}
