package game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The tile layer of a level, read from /res/map.bin: a SpriteBank frame to draw and a collision value
 * per cell (0 free, 1 and 2 walls, 3 hard wall). Sizes are in pixels.
 */
public final class TileMap {
    public int tileWidth;
    public int tileHeight;
    private int viewWidth;
    private int viewHeight;
    private int cols;
    private int rows;
    private int bank;
    private short[] cells;
    private byte[] collision;
    private int originX;
    private int originY;
    private int imageIndex;
    private int extra;

    public TileMap(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    /**
     * Loads map mapId and its bank; imageIndex and extra are handed on to SpriteBank.drawFrame.
     */
    public void load(int mapId, int imageIndex, int extra) {
        this.imageIndex = imageIndex;
        this.extra = extra;
        try {
            InputStream in = GameMIDlet.openResource("/res/map.bin", mapId);
            this.bank = in.read();
            SpriteBank.load(this.bank);
            this.tileWidth = GameMIDlet.readShort(in);
            this.tileHeight = GameMIDlet.readShort(in);
            this.cols = GameMIDlet.readShort(in);
            this.rows = GameMIDlet.readShort(in);
            this.cells = new short[this.cols * this.rows];
            for (int i = 0; i < this.cells.length; i++) {
                this.cells[i] = GameMIDlet.readShort(in);
            }
            this.collision = new byte[this.cols * this.rows];
            in.read(this.collision);
            in.close();
        } catch (Exception e) {
        }
    }

    public int getWidth() {
        return this.cols * this.tileWidth;
    }

    public int getHeight() {
        return this.rows * this.tileHeight;
    }

    /**
     * The collision value of the cell holding pixel (x, y); outside the map a wall (1).
     */
    public int tileAt(int x, int y) {
        if (x < 0 || y < 0 || x >= getWidth() || y >= getHeight()) {
            return 1;
        }
        return this.collision[y / this.tileHeight * this.cols + x / this.tileWidth];
    }

    public void setOrigin(int x, int y) {
        this.originX = x;
        this.originY = y;
    }

    /**
     * Draws the cells in view and leaves the clip on the play area, where the sprites are drawn
     * next.
     */
    public void paint(Graphics g) {
        g.setClip(0, 0, this.viewWidth, this.viewHeight);
        g.setColor(0);
        g.fillRect(0, 0, this.viewWidth, this.viewHeight);
        int lastRow = Math.min(this.rows - 1, (this.originY + this.viewHeight - 1) / this.tileHeight);
        int lastCol = Math.min(this.cols - 1, (this.originX + this.viewWidth - 1) / this.tileWidth);
        for (int row = Math.max(0, this.originY / this.tileHeight); row <= lastRow; row++) {
            for (int col = Math.max(0, this.originX / this.tileWidth); col <= lastCol; col++) {
                int cell = this.cells[row * this.cols + col];
                if (cell != -1) {
                    SpriteBank.cache[this.bank].drawFrame(g, col * this.tileWidth - this.originX, row * this.tileHeight - this.originY, cell, this.imageIndex, this.extra);
                }
            }
        }
    }

    /**
     * paint draws every cell each time, so only the scroll origin is dropped.
     */
    public void reset() {
        this.originX = 0;
        this.originY = 0;
    }

    public void dispose() {
        this.cells = null;
        this.collision = null;
    }
}
