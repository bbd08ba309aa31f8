/*
 * Base game object with a fixed-point position (1024 units per pixel, converted with >> 10), a
 * velocity, an animation frame whose hit box comes from a DataLoader, and helpers for tile
 * collision, object overlap, line of sight and firing shots. A sprite is built with a type and
 * frame source, filled from a byte record by load, and bound to the world's screen, tile map and
 * slot by activate. Every tile or world query below needs that binding first. update applies
 * acceleration to speed and speed to position. The stopAt* methods rewrite velX or velY so a move
 * ends flush against a tile edge. Object checks scan GameWorld.objects and compare hit boxes in
 * whole pixels.
 */
package game;

import javax.microedition.lcdui.Graphics;

public class Sprite {
    public static int[] hitDamage = new int[] {
        1, 2, 100, 2, 4, 100, 1
    };
    /**
     * Indexed by sprite type in fireAt. Each entry is a pixel offset added to posY to get the
     * point a shot aims at or starts from. It has 34 entries, the same as typeCategory, so type
     * must stay below 34.
     */
    public static int[] targetOffsetY = new int[]{
        10, 10, 10, 10, 25, 26, 0, 0, 0, 4, 0, 0, 1, 0, 0, 0, 0, 0, 
        12, 8, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10
    };

    /**
     * Indexed by the fireAt direction 0..7. Each pair is the pixel offset from posX/posY at which
     * the shot appears.
     */
    public static int[][] muzzleOffsets = new int[][] {
        {
            -5, 0
        }, {
            2, -16
        }, {
            8, -18
        }, {
            10, -20
        }, {
            7, -20
        }, {
            -10, -20
        }, {
            -8, -18
        }, {
            -2, -16
        }
    };

    /**
     * Four axis-aligned velocities of 8 pixels per tick (8192 / 1024). Index 0 has negative y, 1
     * negative x, 2 positive y and 3 positive x.
     */
    public static final int[][] directionVelocities = new int[][] {
        {
            0, -8192
        }, {
            -8192, 0
        }, {
            0, 8192
        }, {
            8192, 0
        }
    };

    /**
     * Indexed by sprite type. load copies the entry into flags, so every type used with load needs
     * an entry here.
     */
    public static final int[] typeCategory = new int[] {
        8,8,8,8,8,8,10,9,1,8,9,8,8,11,1,1,12,13,2,8,2,9,1,8,8,3,12,14,15,16,8,8,0,9
    };

    public int slot;
    /**
     * Fixed-point position: shift right by 10 to get pixels, left by 10 to store pixels.
     */
    public int posX;
    public int posY;
    /**
     * Displacement applied this tick. update copies speed into it, and the stopAt* methods may
     * shorten it to stop at a wall.
     */
    public int velX;
    public int velY;
    public int speedX;
    public int speedY;
    public int accelX;
    public int accelY;
    /**
     * Blink countdown consumed by isOnScreen, which decrements it on every call while it is
     * nonzero.
     */
    public int tint;
    public int imageIndex;
    public int counter;
    /**
     * load sets 2. handleContacts ignores objects with 2, and wakeNearby casts objects with 1 to
     * Monster.
     */
    public int boss;
    public boolean active;
    public boolean blocking;
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    /**
     * Not read as positions here. directionTo compares these two values of the target against each
     * other to pick a horizontal, vertical or diagonal direction.
     */
    public int startX;
    public int startY;
    public boolean clearShot;
    protected DataLoader frames;
    protected int type;
    protected GameScreen screen;
    protected GameWorld world;
    protected TileMap tileMap;
    protected int timer;
    protected int flags;
    /**
     * Raw word passed to setFrame. It is kept for drawing and for the mirror bits 31 and 30.
     */
    protected int frameWord;
    protected int animFrame;
    protected int behaviorFlags;
    protected boolean animFinished;
    protected boolean looping;
    /**
     * Tick within the current frame. It runs from 0 to animTotal - 1 under advanceFrame.
     */
    protected int animCurrent;
    /**
     * Holds the current frame id, not a count. collideWithActors tests it for 0.
     */
    protected int animCount;
    protected short animTotal;
    /**
     * Hit box edges in pixels, relative to the position. setFrame computes them, with mirroring
     * already applied.
     */
    protected int hitLeft;
    protected int hitRight;
    protected int hitUp;
    protected int hitDown;

    public Sprite(int type, DataLoader frames) {
        this.type = type;
        this.frames = frames;
        this.active = false;
    }

    //Load sprite with data
    protected boolean load(byte[] data) {
        // Record layout: bytes 1-2 hold X and bytes 3-4 hold Y, in pixels, shifted here into fixed
        // point. Byte 5 holds the frame and byte 6 the image index. Byte 0 is not read here.
        this.posX = GameMIDlet.readInt(data, 1, 2) << 10;
        this.posY = GameMIDlet.readInt(data, 3, 2) << 10;
        this.imageIndex = data[6];
        // The low six bits of byte 5 are the frame id. Bit 7 moves to word bit 31 (horizontal
        // mirror) and bit 6 to bit 30 (vertical mirror), matching the layout setFrame expects.
        int frame = data[5] & 63;
        if ((data[5] & 128) != 0) {
            frame |= Integer.MIN_VALUE;
        }

        if ((data[5] & 64) != 0) {
            frame |= 1073741824;
        }

        // setFrame runs before the resets below. It sets animCurrent to 0 and loads the hit box
        // from frames, so frames must already hold this id's data.
        this.setFrame(frame, 0);
        this.velY = this.velX = this.speedY = this.speedX = this.accelY = this.accelX = this.minX = this.maxX = this.minY = this.maxY = this.startY = this.startX = this.timer = this.tint = 0;
        this.looping = true;
        this.counter = 0;
        // Throws ArrayIndexOutOfBoundsException for a type outside typeCategory's 34 entries.
        this.flags = typeCategory[this.type];
        this.boss = 2;
        this.blocking = false;
        return true;
    }

    public final int square(int value) {
        return value * value;
    }

    public final int directionTo(Sprite from, Sprite to) {
        byte dir;
        // Dominance test done with integers: horizontal wins when startY < 0.4 * startX. For
        // example, startX 10 and startY 3 give 15 < 20, so the result is 2 or 6. Vertical wins
        // when startX < 0.4 * startY. Otherwise one of the diagonals 1, 3, 5 or 7 is chosen from
        // which side and height the target is at.
        if (to.startY * 5 < to.startX * 2) {
            dir = to.posX > from.posX ? (byte) 2 : (byte) 6;
        } else if (to.startX * 5 < to.startY * 2) {
            dir = to.posY > from.posY ? (byte) 0 : (byte) 4;
        } else if (to.posX > from.posX) {
            dir = to.posY > from.posY ? (byte) 1 : (byte) 3;
        } else {
            dir = to.posY > from.posY ? (byte) 7 : (byte) 5;
        }

        return dir;
    }

    /**
     * Sets world, screen and tileMap from the GameWorld singleton. The tile, path and wall methods
     * dereference them, so they fail with a NullPointerException before this call.
     */
    public final Sprite activate(int slot) {
        this.slot = slot;
        this.active = true;
        this.world = GameWorld.getInstance();
        this.screen = this.world.engine;
        this.tileMap = this.world.tileMap;
        return this;
    }

    public boolean isReady() {
        return true;
    }

    // Steps tile by tile from start to end; stops at a blocking tile or (if solid) at an occupying object.
    public final boolean hasClearPath(int startX, int startY, int endX, int endY, int flags, boolean solid) {
        // Coordinates arrive in fixed point and are walked in pixels. The flags parameter hides
        // the field of the same name.
        startX >>= 10;
        endX >>= 10;
        startY >>= 10;
        endY >>= 10;
        int distX = endX - startX;
        int distY = endY - startY;
        // steps is the larger whole-tile count along either axis. Under one tile apart on both
        // axes gives 0, and the path counts as clear without testing any tile.
        int steps = Math.max(Math.abs(distX / this.tileMap.tileWidth), Math.abs(distY / this.tileMap.tileHeight));
        if (steps == 0) {
            return true;
        }
        // Integer division truncates the per-step move, so the samples can stop short of the end.
        // With 16-pixel tiles, a move of (100, 20) gives 6 steps of (16, 3), sampling (0,0)
        // through (80,15). The end tile itself is never tested.
        distX /= steps;
        distY /= steps;

        int i = 0;
        while (true) {
            if (i >= steps) {
                return true;
            }

            // Only tile value 3 stops the walk. Other nonzero tiles let it pass.
            if (this.tileMap.tileAt(startX, startY) == 3) {
                break;
            }

            if (solid && this.isOccupiedAt(startX, startY, flags)) {
                break;
            }

            startX += distX;
            startY += distY;
            ++i;
        }

        // Only a call with flags 0 leaves a visible trace. It spawns Character 13 at the stopping
        // point and a line back to the start. The start is recovered as stop minus i steps,
        // because startX and startY were advanced in place.
        if (flags == 0) {
            Character.spawnAt(13, 3, startX << 10, startY << 10);
            this.world.addLine(startX - i * distX << 10, startY - i * distY << 10, startX << 10, startY << 10);
        }

        return false;
    }

    public final void destroy() {
        this.world.removeObject(this.slot);
    }

    public void onMessage(int message, Sprite sender) {
    }

    public void vanish() {
        this.world.releaseObject(this.slot);
    }

    /**
     * Uses isOnScreen, which also counts down the blink timer, so any false result from it,
     * including a blink, vanishes the sprite.
     */
    public final void removeIfOffscreen() {
        if (!this.isOnScreen()) {
            this.vanish();
        }
    }

    /**
     * Frame word layout: the low 16 bits are the frame id, bit 31 mirrors horizontally, bit 30
     * vertically, and the top four bits are kept as behaviorFlags. frameWord is stored even when
     * the id is rejected, and the old hit box then stays.
     */
    public final void setFrame(int frame, int startTick) {
        // Stored before validation, so a rejected id still changes what paint draws and which
        // mirror bits other methods see.
        this.frameWord = frame;
        int id;
        if ((id = frame & 0xFFFF) < 0 || id > this.frames.frameCount()) {
            return;
        }
        if ((this.frameWord & Integer.MIN_VALUE) == 0) {
            this.hitLeft = this.frames.frameLeft[id];
            this.hitRight = this.frames.frameRight[id];
        } else {
            // Mirroring negates and swaps the edges. For example, frameLeft -4 and frameRight 10
            // become hitLeft -10 and hitRight 4, so the box flips around the position.
            this.hitLeft = -this.frames.frameRight[id];
            this.hitRight = -this.frames.frameLeft[id];
        }

        if ((this.frameWord & 1073741824) == 0) {
            this.hitUp = this.frames.frameTop[id];
            this.hitDown = this.frames.frameBottom[id];
        } else {
            this.hitUp = -this.frames.frameBottom[id];
            this.hitDown = -this.frames.frameTop[id];
        }

        // Restarts timing for the new frame. animFinished is cleared here and nowhere else, so
        // isAnimDone stays true until the next setFrame.
        this.animTotal = this.frames.frameDuration(id);
        this.animCurrent = startTick;
        this.animFinished = false;
        this.animCount = id;
        this.behaviorFlags = this.frameWord & -268435456;
    }

    public int getCategory() {
        return 0;
    }

    public final void advanceFrame() {
        // For example, with animTotal 3 and looping on, ticks go 0, 1, 2, 0, and animFinished
        // turns true on the wrap. With looping off, the counter steps back and stays at 2.
        ++this.animCurrent;
        if (this.animCurrent >= this.animTotal) {
            if (this.looping) {
                this.animCurrent = 0;
            } else {
                --this.animCurrent;
            }

            this.animFinished = true;
        }
    }

    public final boolean isAnimDone() {
        return this.animFinished;
    }

    //Tick movements
    public void update() {
        // Type 4 never advances its animation here.
        if (this.type != 4) {
            this.advanceFrame();
        }

        // Acceleration feeds speed, and speed becomes this tick's velocity and moves the position
        // at once. For example, accelX 512 from rest moves half a pixel on the first call and a
        // full pixel on the second.
        this.speedX += this.accelX;
        this.speedY += this.accelY;
        this.velX = this.speedX;
        this.velY = this.speedY;
        this.posX += this.velX;
        this.posY += this.velY;
    }

    public void onTick() {
    }

    /**
     * While timer is nonzero, each call decrements it. It returns false when the new value is even
     * or has reached zero, so at zero normal visibility resumes on the next call. For example,
     * timer 4 gives false, visible, false, false and then normal checks.
     */
    public boolean isOnScreen() {
        // while the timer runs, the sprite is hidden on odd ticks (blinking)
        if (this.timer != 0 && (--this.timer <= 0 || (this.timer & 1) == 0)) {
            return false;
        }

        // Camera values are fixed point here, while paint receives them already in pixels.
        int screenX = (this.posX >> 10) - (GameScreen.cameraX >> 10);
        int screenY = (this.posY >> 10) - (GameScreen.cameraY >> 10);
        int left;
        int right;
        if ((this.frameWord & Integer.MIN_VALUE) != 0) {
            left = -this.frames.boundRight;
            right = -this.frames.boundLeft;
        } else {
            left = this.frames.boundLeft;
            right = this.frames.boundRight;
        }

        // The visible area is 240 pixels wide and 284 tall. The test uses the frame source's
        // overall bounds, mirrored like the hit box, not the current frame's hit box.
        if (screenX + right < 0 || screenX + left > 240) {
            return false;
        }

        int top;
        int bottom;
        if ((this.frameWord & 1073741824) != 0) {
            top = -this.frames.boundBottom;
            bottom = -this.frames.boundTop;
        } else {
            top = this.frames.boundTop;
            bottom = this.frames.boundBottom;
        }

        return screenY + bottom >= 0 && screenY + top <= 284;
    }

    public final void paint(Graphics graphics, int cameraX, int cameraY) {
        int x = (this.posX >> 10) - cameraX;
        int y = (this.posY >> 10) - cameraY;
        // Passes frameWord whole, so the mirror bits reach drawFrame along with the tick and tint.
        this.frames.drawFrame(graphics, x, y, this.frameWord, this.animCurrent, this.imageIndex, this.tint);
    }

    public final boolean collideWithActors() {
        // A sprite that is not moving never collides here.
        if (this.velX == 0 && this.velY == 0) {
            return false;
        } else {
            for (int i = 0; i < GameWorld.objects.length; ++i) {
                Sprite s;
                // Only blocking actors stop it. The first overlap found is resolved, and the call
                // returns.
                if ((s = GameWorld.objects[i]) != null && s != this && s.active && s.blocking && this.overlapsWithMode(s, 0)) {
                    // Type 4 destroys type 22 or type 9 on contact and steps back by one velocity.
                    // A type 9 whose frame id is 0 first spawns Bullet 10 and Character 12 at its
                    // position. The snap below still runs against the destroyed object.
                    if (this.type == 4) {
                        if (s.type == 22) {
                            s.destroy();
                            this.posX -= this.velX;
                            this.posY -= this.velY;
                        } else if (s.type == 9) {
                            if (s.animCount == 0) {
                                Bullet.spawn(10, 0, s.posX, s.posY, 0, 0, 0, 0, false);
                                Character.spawnAt(12, 0, s.posX, s.posY);
                            }

                            s.destroy();
                            this.posX -= this.velX;
                            this.posY -= this.velY;
                        }
                    }

                    // Vertical motion takes precedence over horizontal. Minus binds before the
                    // shift, so the pixel difference is shifted. For example, moving up against s
                    // with posY 100 px and hitDown 8, with this.hitUp -12, sets posY to 120 px,
                    // putting this top at 108, exactly s's bottom.
                    if (this.velY < 0) {
                        this.posY = s.posY + (s.hitDown - this.hitUp << 10);
                    } else if (this.velY > 0) {
                        this.posY = s.posY + (s.hitUp - this.hitDown << 10);
                    } else if (this.velX < 0) {
                        this.posX = s.posX + (s.hitRight - this.hitLeft << 10);
                    } else {
                        this.posX = s.posX + (s.hitLeft - this.hitRight << 10);
                    }

                    return true;
                }
            }
        }

        return false;
    }

    public final int relativeSide(Sprite other) {
        // Returns 1 when this is at or left of other and maxX <= minY, and 3 when at or right
        // under the same test. It returns 2 when at or below other and minY <= maxX, and 0
        // otherwise. The tests use this sprite's maxX and minY fields, not hit boxes.
        return this.posX <= other.posX && this.maxX <= this.minY ? 1 : (this.posX >= other.posX && this.maxX <= this.minY ? 3 : (this.posY >= other.posY && this.minY <= this.maxX ? 2 : 0));
    }

    public final boolean canMoveTo(int x, int y) {
        int left = (x >> 10) + this.hitLeft;
        int right = (x >> 10) + this.hitRight;
        int top = (y >> 10) + this.hitUp;
        int bottom;
        // An edge exactly on a tile boundary is pulled back one pixel, so a box ending flush
        // against the next tile does not test that tile. For example, with 16-pixel tiles, bottom
        // 32 becomes 31 and rows stop at 16.
        if ((bottom = (y >> 10) + this.hitDown) % this.tileMap.tileHeight == 0) {
            --bottom;
        }

        if (right % this.tileMap.tileWidth == 0) {
            --right;
        }

        for (int row = top / this.tileMap.tileHeight * this.tileMap.tileHeight; row <= bottom; row += this.tileMap.tileHeight) {
            for (int col = left / this.tileMap.tileWidth * this.tileMap.tileWidth; col <= right; col += this.tileMap.tileWidth) {
                // Any nonzero tile blocks here, which is stricter than the stopAt* methods.
                if (this.tileMap.tileAt(col, row) != 0) {
                    return false;
                }
            }
        }

        for (int i = 0; i < GameWorld.objects.length; ++i) {
            Sprite s;
            // The object test uses the adjusted rectangle, with right and bottom possibly one
            // pixel smaller.
            if ((s = GameWorld.objects[i]) != null && s != this && s.active && s.blocking && s.overlapsRect(left, top, right, bottom)) {
                return false;
            }
        }

        return true;
    }

    public final boolean isOccupiedAt(int x, int y, int mode) {
        Sprite carried = null;
        Player player;
        // An object of type 4 held in the player's interaction is excluded from the search.
        if ((player = GameWorld.getInstance().getPlayer()).interaction != null && player.interaction.type == 4) {
            carried = player.interaction;
        }

        for (int i = 0; i < GameWorld.objects.length; ++i) {
            Sprite s;
            // Only types 25, 23, 4 and 19 can occupy a point, and mode 1 also drops type 19. x and
            // y are pixels, and containsPoint includes edges.
            if ((s = GameWorld.objects[i]) != null && s != this && s.active && s != carried && (mode != 1 || s.type != 19) && (s.type == 25 || s.type == 23 || s.type == 4 || s.type == 19) && s.containsPoint(x, y)) {
                return true;
            }
        }

        return false;
    }

    public final void wakeNearby() {
        for (int i = 0; i < GameWorld.objects.length; ++i) {
            Sprite s;
            // 81920 is 80 pixels. Both axes must be within range. Every object with boss 1 is cast
            // to Monster, so giving boss 1 to any other class throws ClassCastException.
            if ((s = GameWorld.objects[i]) != null && s != this && s.active && s.boss == 1 && Math.abs(this.posX - s.posX) < 81920 && Math.abs(this.posY - s.posY) < 81920) {
                ((Monster) s).reactivate();
            }
        }

    }

    public final void handleContacts() {
        for (int i = 0; i < GameWorld.objects.length; ++i) {
            Sprite s;
            if ((s = GameWorld.objects[i]) != null && s != this && s.active && s.boss != 2 && this.overlapsWithMode(s, 0)) {
                // Type 6 spawns Bullet 10 and vanishes at its first contact. It returns
                // immediately so nothing else touches the released slot.
                if (this.type == 6) {
                    Bullet.spawn(10, 0, this.posX, this.posY, 0, 0, 0, 0, false);
                    this.vanish();
                    return;
                }

                // Type 10 keeps scanning and sends message 4 to every overlapping object in the
                // same call.
                if (this.type == 10) {
                    s.onMessage(4, this);
                }
            }
        }

    }

    public final boolean overlapsRect(int left, int top, int right, int bottom) {
        // A box with zero width or height on either side never overlaps.
        if (this.hitLeft == this.hitRight || this.hitUp == this.hitDown || left == right || top == bottom) {
            return false;
        }

        int myLeft = (this.posX >> 10) + this.hitLeft;
        int myRight = (this.posX >> 10) + this.hitRight;
        int myTop = (this.posY >> 10) + this.hitUp;
        int myBottom = (this.posY >> 10) + this.hitDown;

        // Strict comparisons mean boxes that only share an edge do not overlap. For example,
        // myRight 20 and left 20 give false.
        if (myRight > left && myLeft < right && myBottom > top && myTop < bottom) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean containsPoint(int x, int y) {
        int myLeft = (this.posX >> 10) + this.hitLeft;
        int myRight = (this.posX >> 10) + this.hitRight;
        int myTop = (this.posY >> 10) + this.hitUp;
        int myBottom = (this.posY >> 10) + this.hitDown;

        // Inclusive on all four edges, unlike overlapsRect.
        return x >= myLeft && x <= myRight && y >= myTop && y <= myBottom;
    }

    protected final boolean overlapsWithMode(Sprite other, int mode) {
        int left = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;
        // Mode 0 uses the hit box, and mode 1 grows it by 8 pixels on every side. Any other mode
        // leaves a zero-size box, which overlapsRect always rejects.
        switch (mode) {
        case 0:
            left = this.hitLeft;
            right = this.hitRight;
            top = this.hitUp;
            bottom = this.hitDown;
            break;
        case 1:
            left = this.hitLeft - 8;
            right = this.hitRight + 8;
            top = this.hitUp - 8;
            bottom = this.hitDown + 8;
        }

        left += this.posX >> 10;
        right += this.posX >> 10;
        top += this.posY >> 10;
        bottom += this.posY >> 10;
        return other.overlapsRect(left, top, right, bottom);
    }

    protected final boolean isBeyondThreshold() {
        // Compares the slot index with GameWorld.slotStart.
        return this.slot >= GameWorld.slotStart;
    }

    public final void setDirectionalFrame(int base, int offset, int dir, int startTick) {
        // Direction 3 has no image of its own. It shows image offset 1 mirrored horizontally.
        if (dir == 3) {
            this.setFrame(base + offset + 1 | Integer.MIN_VALUE, startTick);
        } else {
            this.setFrame(base + offset + dir, startTick);
        }

    }

    public final void spawnEffect(int dir, int frame, int x, int y) {
        int frameDir;
        // Directions 5..7 reuse the images for 3..1 with bit 31 set. For example, dir 6 uses frame
        // + 2 mirrored. The shotOffsets pair serves both as the spawn offset and as the Bullet's
        // velocity.
        if (dir > 4) {
            frameDir = 8 - dir | Integer.MIN_VALUE;
        } else {
            frameDir = dir;
        }

        int offsetX = Unit.shotOffsets[dir][0];
        int offsetY = Unit.shotOffsets[dir][1];
        Bullet.spawn(6, frame + frameDir, x + offsetX, y + offsetY, offsetX, offsetY, 0, 0, false);
    }

    public final void setMirroredFrame(int base, int offset, int dir, int startTick) {
        if (dir > 4) {
            // Same 8 - dir mapping as spawnEffect: dir 7 becomes base + offset + 1 mirrored.
            // Addition binds before the OR.
            this.setFrame(8 - dir + base + offset | Integer.MIN_VALUE, startTick);
        } else {
            this.setFrame(base + offset + dir, startTick);
        }

    }

    protected final boolean stopAtLeftWall() {
        if (this.velX >= 0) {
            return false;
        }

        // Rows cover the box at its next vertical position. Columns run from the one left of the
        // current left edge's column down to the column holding the next left edge, so the column
        // the left edge is already in is never tested.
        int nextLeft = (this.posX >> 10) + (this.velX >> 10) + this.hitLeft;
        int left = (this.posX >> 10) + this.hitLeft;
        int top = (this.posY >> 10) + (this.velY >> 10) + this.hitUp;
        int bottom = (this.posY >> 10) + (this.velY >> 10) + this.hitDown;
        int tileW = this.tileMap.tileWidth;
        int tileH = this.tileMap.tileHeight;
        int firstRow = top / tileH * tileH;
        if (bottom % tileH == 0) {
            --bottom;
        }

        int firstCol = (left / tileW - 1) * tileW;
        int lastCol = nextLeft / tileW * tileW;

        for (int col = firstCol; col >= lastCol; col -= tileW) {
            for (int row = firstRow; row <= bottom; row += tileH) {
                int tile = this.tileMap.tileAt(col, row);
                if (this.type == 4) {
                    // For type 4, tiles 1 and 3 stop it. Tile 2 alternates by frame parity: even
                    // frames keep velX at speedX, and odd frames push back one pixel. speedX is
                    // zeroed either way.
                    if (tile != 1 && tile != 3) {
                        if (tile == 2) {
                            if (this.screen.frameCount % 2 == 0) {
                                this.velX = this.speedX;
                            } else {
                                this.velX = 1024;
                            }

                            this.speedX = 0;
                            return true;
                        }
                    } else {
                        this.speedX = 0;
                        // Lands the left edge on the right side of the blocking column. For
                        // example, with 16-pixel tiles, left 58 and velX -20 px scan column 32,
                        // giving velX = 48 - 58 = -10 px.
                        this.velX = ((col / tileW + 1) * tileW << 10) - (this.posX + (this.hitLeft << 10));
                        return true;
                    }
                } else if (this.type != 6 && this.type != 7) {
                    if (tile == 1 || tile == 2 || tile == 3) {
                        this.speedX = 0;
                        this.velX = ((col / tileW + 1) * tileW << 10) - (this.posX + (this.hitLeft << 10));
                        return true;
                    }
                } else if (tile == 3) {
                    this.velX = (col / tileW * tileW << 10) - (this.posX + (this.hitLeft << 10));
                    this.posX += this.velX;
                    Bullet.spawn(10, 0, this.posX, this.posY, 0, 0, 0, 0, false);
                    this.vanish();
                    return true;
                }
            }
        }

        return false;
    }

    protected final boolean stopAtRightWall() {
        if (this.velX <= 0) {
            return false;
        }

        // Mirrors stopAtLeftWall. right is rounded up to the next tile boundary, and nextRight is
        // pulled back one pixel when exactly on a boundary.
        int right = (this.posX >> 10) + this.hitRight;
        int nextRight = (this.posX >> 10) + (this.velX >> 10) + this.hitRight;
        int top = (this.posY >> 10) + (this.velY >> 10) + this.hitUp;
        int bottom = (this.posY >> 10) + (this.velY >> 10) + this.hitDown;
        int tileW = this.tileMap.tileWidth;
        int tileH = this.tileMap.tileHeight;
        int firstRow = top / tileH * tileH;
        if (bottom % tileH == 0) {
            --bottom;
        }

        if (right % tileW != 0) {
            right = (right / tileW + 1) * tileW;
        }

        if (nextRight % tileW == 0) {
            --nextRight;
        }

        for (int col = right; col <= nextRight; col += tileW) {
            for (int row = firstRow; row <= bottom; row += tileH) {
                int tile = this.tileMap.tileAt(col, row);
                if (this.type == 4) {
                    if (tile != 1 && tile != 3) {
                        if (tile == 2) {
                            if (this.screen.frameCount % 2 == 0) {
                                this.velX = this.speedX;
                            } else {
                                this.velX = -1024;
                            }

                            this.speedX = 0;
                            return true;
                        }
                    } else {
                        this.speedX = 0;
                        this.velX = (col / tileW * tileW << 10) - (this.posX + (this.hitRight << 10));
                        return true;
                    }
                } else if (this.type != 6 && this.type != 7) {
                    if (tile == 1 || tile == 3 || tile == 2) {
                        this.speedX = 0;
                        // Lands the right edge on the blocking column's left side. For example,
                        // right 30 rounds to 32, and nextRight 40 makes column 32 block, giving
                        // velX = 32 - 30 = 2 px.
                        this.velX = (col / tileW * tileW << 10) - (this.posX + (this.hitRight << 10));
                        return true;
                    }
                } else if (tile == 3) {
                    this.velX = ((col / tileW + 1) * tileW << 10) - (this.posX + (this.hitRight << 10));
                    this.posX += this.velX;
                    Bullet.spawn(10, 0, this.posX, this.posY, 0, 0, 0, 0, false);
                    this.vanish();
                    return true;
                }
            }
        }

        return false;
    }

    protected final boolean stopAtFloor() {
        if (this.velY <= 0) {
            return false;
        }

        // Mirrors stopAtRightWall on the vertical axis, with columns taken at the next horizontal
        // position.
        int left = (this.posX >> 10) + (this.velX >> 10) + this.hitLeft;
        int right = (this.posX >> 10) + (this.velX >> 10) + this.hitRight;
        int bottom = (this.posY >> 10) + this.hitDown;
        int nextBottom = (this.posY >> 10) + (this.velY >> 10) + this.hitDown;
        int tileW = this.tileMap.tileWidth;
        int tileH = this.tileMap.tileHeight;
        if (bottom % tileH != 0) {
            bottom = (bottom / tileH + 1) * tileH;
        }

        if (nextBottom % tileH == 0) {
            --nextBottom;
        }

        int firstCol = left / tileW * tileW;
        if (right % tileW == 0) {
            --right;
        }

        for (int row = bottom; row <= nextBottom; row += tileH) {
            for (int col = firstCol; col <= right; col += tileW) {
                int tile = this.tileMap.tileAt(col, row);
                if (this.type == 4) {
                    if (tile != 1 && tile != 3) {
                        if (tile == 2) {
                            if (this.screen.frameCount % 2 == 0) {
                                this.velY = this.speedY;
                            } else {
                                this.velY = -1024;
                            }

                            this.speedY = 0;
                            return true;
                        }
                    } else {
                        // Landing also clears accelY, so the downward pull stops until something
                        // sets it again.
                        this.speedY = 0;
                        this.accelY = 0;
                        this.velY = (row / tileH * tileH << 10) - (this.posY + (this.hitDown << 10));
                        return true;
                    }
                } else if (this.type != 6 && this.type != 7) {
                    if (tile == 1 || tile == 3 || tile == 2) {
                        this.speedY = 0;
                        this.accelY = 0;
                        this.velY = (row / tileH * tileH << 10) - (this.posY + (this.hitDown << 10));
                        return true;
                    }
                } else if (tile == 3) {
                    this.velY = ((row / tileH + 1) * tileH << 10) - (this.posY + (this.hitDown << 10));
                    this.posY += this.velY;
                    Bullet.spawn(10, 0, this.posX, this.posY, 0, 0, 0, 0, false);
                    this.vanish();
                    return true;
                }
            }
        }

        return false;
    }

    public final void fireAt(Sprite target, int dir, int mode) {
        // Every aimed case solves dy = 7v + a * 49 / 2, reaching the target height after seven
        // ticks of constant acceleration. velX = dx / 7 covers the horizontal distance in the same
        // seven ticks.
        int shotX = this.posX + (muzzleOffsets[dir][0] << 10);
        int shotY = this.posY + (muzzleOffsets[dir][1] << 10);
        int ownOffset = targetOffsetY[this.type] << 10;
        int shotVelY;
        int shotAccelY;
        int shotVelX;
        int endX;
        int endY;
        if (target != null) {
            // A type 5 target is aimed at its posY directly, without a table offset.
            int targetOffset = target.type == 5 ? 0 : targetOffsetY[target.type] << 10;
            // Directions 3-5 start with half of the average vertical speed and slow to cover dy.
            // Directions 0, 1 and 7 start with no vertical speed. The others start rising at 8 px
            // per tick and need enough acceleration to bend back down to the target.
            if (dir != 3 && dir != 4 && dir != 5) {
                if (dir != 1 && dir != 0 && dir != 7) {
                    shotVelY = -8192;
                    shotAccelY = ((target.posY + targetOffset - shotY) * 2 - 14 * shotVelY) / 49;
                } else {
                    shotAccelY = (target.posY + targetOffset - shotY) * 2 / 49;
                    shotVelY = 0;
                }
            } else {
                shotVelY = (target.posY + targetOffset - shotY) * 2 / 7;
                shotAccelY = -shotVelY / 7;
            }

            shotVelX = (target.posX - shotX) / 7;
            endX = target.posX;
            endY = target.posY + targetOffset;
        } else if (mode != 1 && mode != 3) {
            shotVelY = mode == 2 ? -10240 : 10240;
            shotAccelY = 0;
            shotVelX = 0;
            endX = shotX;
            endY = shotY + shotVelY * 7;
        } else {
            // Modes 1 and 3 lob the shot upward at 8 px per tick and sideways at 12 px per tick,
            // rightward for mode 1. It is aimed to come back to the shooter's own aim height.
            shotVelY = -8192;
            shotAccelY = (this.posY + ownOffset - shotY) * 2 / 49 + 2340;
            shotVelX = mode == 1 ? 12288 : -12288;
            endX = shotX + shotVelX * 7;
            endY = this.posY + ownOffset;
        }

        // Flags 1 means a blocked path only returns false, with no marker spawned. The result is
        // passed negated to the Bullet.
        boolean clear = hasClearPath(this.posX, this.posY + ownOffset, endX, endY, 1, false);
        // The Bullet starts one tick ahead: position plus velocity, with acceleration added on y.
        Bullet.spawn(7, 0, shotX + shotVelX, shotY + shotVelY + shotAccelY, shotVelX, shotVelY, 0, shotAccelY, !clear);
    }

    protected final boolean stopAtCeiling() {
        if (this.velY >= 0) {
            return false;
        }

        int left = (this.posX >> 10) + (this.velX >> 10) + this.hitLeft;
        int right = (this.posX >> 10) + (this.velX >> 10) + this.hitRight;
        int nextTop = (this.posY >> 10) + (this.velY >> 10) + this.hitUp;
        int top = (this.posY >> 10) + this.hitUp;
        int tileW = this.tileMap.tileWidth;
        int tileH = this.tileMap.tileHeight;
        // Mirrors stopAtLeftWall upward. Rows run from the one above the current top edge's row to
        // the row holding the next top edge.
        int firstRow = (top / tileH - 1) * tileH;
        int lastRow = nextTop / tileH * tileH;
        int firstCol = left / tileW * tileW;
        if (right % tileW == 0) {
            --right;
        }

        for (int row = firstRow; row >= lastRow; row -= tileH) {
            for (int col = firstCol; col <= right; col += tileW) {
                int tile = this.tileMap.tileAt(col, row);
                if (this.type == 4) {
                    if (tile != 1 && tile != 3) {
                        if (tile == 2) {
                            if (this.screen.frameCount % 2 == 0) {
                                this.velY = this.speedY;
                            } else {
                                this.velY = 1024;
                            }

                            this.speedY = 0;
                            return true;
                        }
                    } else {
                        this.speedY = 0;
                        this.velY = ((row / tileH + 1) * tileH << 10) - (this.posY + (this.hitUp << 10));
                        return true;
                    }
                } else if (this.type != 6 && this.type != 7) {
                    if (tile == 1 || tile == 3 || tile == 2) {
                        this.speedY = 0;
                        // Lands the top edge on the lower side of the blocking row.
                        this.velY = ((row / tileH + 1) * tileH << 10) - (this.posY + (this.hitUp << 10));
                        return true;
                    }
                } else if (tile == 3) {
                    this.velY = (row / tileH * tileH << 10) - (this.posY + (this.hitUp << 10));
                    this.posY += this.velY;
                    Bullet.spawn(10, 0, this.posX, this.posY, 0, 0, 0, 0, false);
                    this.vanish();
                    return true;
                }
            }
        }

        return false;
    }
}
