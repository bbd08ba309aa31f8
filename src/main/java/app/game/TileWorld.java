/*
 * Runs one loaded level. load reads the level's region size, event scripts, object templates and
 * per-region spawn lists from a resource stream into static tables, and resetLevel places the
 * player and spawns the starting objects. Each frame, updateState steps a small state machine
 * (play, hint text, camera focus, intro) that updates objects through a snapshot array and fires
 * region triggers. paint draws the tile map, depth-sorted objects, queued line segments and the
 * HUD. Objects come from fixed per-group pools: spawnObject binds a free pool entry to a template
 * slot or a dynamic slot, and changeRegion swaps region objects when given a position in another
 * region.
 */
package app.game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class TileWorld {
    /**
     * Single active world, set by load; getInstance returns null before the first load.
     */
    private static TileWorld instance;
    /**
     * Level number passed to load, -1 until a level is loaded; resetLevel and spawnLevelObjects
     * branch on it.
     */
    public static int levelId = -1;

    /**
     * One flag per event script, set by runEvent so checkTrigger fires each script at most once
     * until resetLevel clears the flags.
     */
    public static boolean[] triggered;
    /**
     * Live objects by slot: slots below firstDynamicSlot are keyed by template id, and the 30
     * slots after them take objects spawned without a template.
     */
    public static GameObject[] objects;
    /**
     * Per-frame copy of objects that updateState iterates, so objects spawned during an update
     * wait until the next frame; releaseObject and removeObject also null the entry here, so a
     * removed object skips postUpdate.
     */
    public static GameObject[] renderObjects;

    TileMap tileMap;

    /**
     * Index into GameScreen.hintTexts of the first of the two lines shown while state is 1.
     */
    public int textIndex;
    /**
     * Frames left before a key press can advance or close the hint; set to 10 for each page.
     */
    public int textTimer;
    /**
     * Maps the hint number in an event script's payload to a textIndex; e.g. hint 4 gives index
     * 10, whose page is followed by index 12 before the hint closes.
     */
    public int[] textOffsets = {0, 4, 6, 8, 10, 14, 22};

    public int cameraX;
    public int cameraY;

    /**
     * Segments queued by addLine in fixed-point world coordinates (x1, y1, x2, y2); the buffer has
     * 30 rows and paintLines empties it every frame.
     */
    public int[][] lines = new int[30][4];
    public int lineCount;

    /**
     * Health bar length in pixels, eased toward player health times 5 by updateMeter.
     */
    public int meterValue;

    /**
     * Set when the HUD strip must be repainted; paint draws the HUD only on those frames.
     */
    public boolean needsRedraw;

    /**
     * Frames the focus object is shown while state is 6, before the camera returns to the player.
     */
    public int introTimer;

    /**
     * Region size in the same units as the tile map width and height, read from the level data;
     * regions tile the map row by row.
     */
    private int regionWidth;
    private int regionHeight;

    /**
     * Number of regions (map height / regionHeight times map width / regionWidth), which sizes
     * regionSpawns and regionObjects.
     */
    private int regionTotal;
    /**
     * Row-major region the camera is in; it chooses which trigger list updateState checks and
     * which objects changeRegion keeps.
     */
    private int currentRegion;

    /**
     * Template ids spawned on every resetLevel, whatever the region.
     */
    private static byte[] autoSpawn;
    private int autoSpawnCount;

    /**
     * Raw template bytes by id: byte 0 is the pool group, and template 0 also carries the level
     * start position at bytes 1-2 and 3-4.
     */
    private static byte[][] objectTemplates;
    /**
     * Raw event scripts: byte 0 is the type, bytes 10-17 hold the trigger rectangle as four
     * two-byte values, and the type's payload starts at byte 18.
     */
    private static byte[][] eventScripts;

    /**
     * Object pools by group, each filled once by loadObjectGroup; group 0 holds only the player.
     */
    private static GameObject[][] objectGroups = new GameObject[34][];
    /**
     * Set by releaseObject for a template id whose object cannot respawn, so spawnObject refuses
     * that id until resetLevel.
     */
    private static boolean[] objectBlocked;

    /**
     * Per-entry pair read in load: the first byte, and the sum of the second and third bytes.
     */
    public static int[][] regionTable = new int[33][2];

    public static int regionCount;
    /**
     * Count of templates, which is also the first slot in objects that takes untemplated spawns.
     */
    public static int firstDynamicSlot;

    /**
     * Template ids per region in ascending order, as the merge in changeRegion needs.
     */
    private static byte[][] regionObjects;
    /**
     * Scratch list of ids that changeRegion queues for spawning after its releases.
     */
    private static byte[] pendingIds = new byte[40];

    public int visibleCount;
    /**
     * Objects to paint this frame, filled by collectVisible and ordered by sortVisible; 40
     * entries.
     */
    public static GameObject[] visibleObjects = new GameObject[40];

    /**
     * Slot in objects that states 5 and 6 update on their own and that centerOnObject aims the
     * camera at.
     */
    public int focusObject;
    /**
     * States 0, 3 and 4 run the full update; 1 shows a hint; 2 runs only the player's postUpdate;
     * 5 updates the focus object while the camera moves; 6 holds on the focus object until
     * introTimer ends.
     */
    public int state;

    private static byte[][] regionSpawns;
    GameScreen host;

    private TileWorld() {
    }

    public static final TileWorld getInstance() {
        return instance;
    }

    /**
     * Advances one frame according to state; only the play states update every object and call the
     * host's camera update.
     */
    public final void updateState() {
        int i;
        switch (this.state) {
            case 0:
            case 3:
            case 4:
                // Fires any not-yet-triggered script of the current region whose rectangle the
                // player overlaps; a fired script may switch state for the next frame.
                if (regionSpawns[this.currentRegion] != null) {
                    for (i = 0; i < regionSpawns[this.currentRegion].length; ++i) {
                        checkTrigger(regionSpawns[this.currentRegion][i]);
                    }
                }

                // The snapshot is taken first so that update calls which spawn or remove objects
                // do not change this frame's iteration; all updates finish before any postUpdate
                // runs.
                System.arraycopy(objects, 0, renderObjects, 0, renderObjects.length);

                for (i = 0; i < renderObjects.length; ++i) {
                    if (renderObjects[i] != null) {
                        renderObjects[i].update();
                    }
                }

                for (i = 0; i < renderObjects.length; ++i) {
                    if (renderObjects[i] != null) {
                        renderObjects[i].postUpdate();
                    }
                }

                this.host.updateCamera();
                break;
            case 1:
                // Index 24 hands input to the player's dialog instead of the timed pages.
                if (this.textIndex == 24) {
                    Player player = getPlayer();
                    player.updateDialog();
                } else {
                    --this.textTimer;
                    // After the 10-frame delay, key state 16 advances the hint: hints starting at
                    // 0 or 10 have a second page two lines on, and the others close and return to
                    // state 0; closing hint 16 also re-inits the player with null data.
                    if (this.textTimer < 0 && this.host.getKeyState() == 16) {
                        if (this.textIndex != 0 && this.textIndex != 10) {
                            if (this.textIndex == 16) {
                                objectGroups[0][0].init((byte[]) null);
                            }

                            this.state = 0;
                        } else {
                            textIndex += 2;
                            this.textTimer = 10;
                        }
                    }
                }
                break;
            case 2:
                objectGroups[0][0].postUpdate();
                break;
            case 5:
                if (regionSpawns[this.currentRegion] != null) {
                    for (i = 0; i < regionSpawns[this.currentRegion].length; ++i) {
                        checkTrigger(regionSpawns[this.currentRegion][i]);
                    }
                }

                // Only the focus object moves here; host.moveCamera slides the view using the
                // velocities set by updateScrollSpeed.
                objects[this.focusObject].update();
                this.host.moveCamera();
                break;
            case 6:
                objects[this.focusObject].update();
                --this.introTimer;
                if (this.introTimer <= 0) {
                    // When the timer ends, the camera is aimed so the player is centred (88 and 86
                    // pixels in fixed point are half the view), then state 5 slides it back.
                    this.cameraX = getPlayer().x - 90112;
                    this.cameraY = getPlayer().y - 88064;
                    this.clampCamera();
                    this.updateScrollSpeed();
                    this.state = 5;
                }
        }

    }

    /**
     * Keeps the camera target inside the map; e.g. a map 320 pixels wide gives mapW 327680, so
     * cameraX is limited to 327680 - 180224 = 147456, which is 144 pixels.
     */
    public final void clampCamera() {
        // Map size in fixed point, 1024 units per pixel, matching object and camera coordinates.
        int mapW = this.tileMap.getWidth() << 10;
        int mapH = this.tileMap.getHeight() << 10;
        // view size 176x172 in fixed point
        int viewW = 180224;
        int viewH = 176128;
        if (this.cameraX < 0) {
            this.cameraX = 0;
        }

        if (this.cameraX + viewW > mapW) {
            this.cameraX = mapW - viewW;
        }

        if (this.cameraY < 0) {
            this.cameraY = 0;
        }

        if (this.cameraY + viewH > mapH) {
            this.cameraY = mapH - viewH;
        }

    }

    /**
     * Starts a camera pan to slot objIndex: the target is the object's position minus half the
     * view (88 and 86 pixels), clamped, and state 5 keeps updating just that object.
     */
    public final void centerOnObject(int objIndex) {
        this.state = 5;
        this.introTimer = 10;
        this.focusObject = objIndex;
        this.cameraX = objects[this.focusObject].x - 90112;
        this.cameraY = objects[this.focusObject].y - 88064;
        this.clampCamera();
        this.updateScrollSpeed();
    }

    /**
     * Sets the host's pan speed toward the target: 7168 units (7 pixels) per axis in the needed
     * direction, or 0 on an axis that is already at the target.
     */
    public final void updateScrollSpeed() {
        if (this.cameraX == GameScreen.camX) {
            this.host.velX = 0;
        } else {
            this.host.velX = this.cameraX > GameScreen.camX ? 7168 : -7168;
        }

        if (this.cameraY == GameScreen.camY) {
            this.host.velY = 0;
        } else {
            this.host.velY = this.cameraY > GameScreen.camY ? 7168 : -7168;
        }

    }

    /**
     * paintLines clips to the 176x172 play area, and that clip stays in force for the two markers;
     * paintHud then clips to the strip below the play area.
     */
    public final void paint(Graphics graphics) {
        this.tileMap.paint(graphics);
        this.paintObjects(graphics);
        this.paintLines(graphics);
        // The markers move one pixel every two ticks: ticks 0-1 of each 4 draw them a pixel lower
        // than ticks 2-3.
        int frame = this.host.tick % 4;
        if (frame != 0 && frame != 1) {
            Assets.sprites[15].draw(graphics, 158, 163, 2, 0, 1);
            Assets.sprites[15].draw(graphics, 4, 161, 3, 0, 1);
        } else {
            Assets.sprites[15].draw(graphics, 158, 164, 2, 0, 1);
            Assets.sprites[15].draw(graphics, 4, 162, 3, 0, 1);
        }

        // The meter eases before the HUD check, so a change this frame repaints the HUD in the
        // same frame.
        this.updateMeter();
        if (this.needsRedraw) {
            this.paintHud(graphics);
            this.needsRedraw = false;
        }

        // The hint panel shows the two consecutive strings starting at textIndex.
        if (this.state == 1) {
            this.host.drawPanel(graphics, 8, 18);
            graphics.setColor(16777215);
            graphics.drawString(GameScreen.hintTexts[this.textIndex], 15, 46, 20);
            graphics.drawString(GameScreen.hintTexts[this.textIndex + 1], 15, 67, 20);
        }

    }

    /**
     * Moves meterValue 2 per call toward health * 5, counting negative health as 0, and stops once
     * within 1; e.g. 100 toward health 15 (target 75) goes 98, 96 ... 76 and stays there. Each
     * step sets needsRedraw.
     */
    public final void updateMeter() {
        Player player = (Player)objectGroups[0][0];
        int target = Math.max(player.health, 0) * 5;
        if (Math.abs(this.meterValue - target) >= 2) {
            this.meterValue += this.meterValue > target ? -2 : 2;
            this.needsRedraw = true;
        }

    }

    /**
     * Repaints the whole HUD strip below the play area, y 172 to 207: frame, health bars, weapon
     * icon, lives, two ammo counts, item count, selected item, score and rank bar.
     */
    public final void paintHud(Graphics graphics) {
        Player player = (Player)objectGroups[0][0];
        graphics.setClip(0, 172, 176, 36);
        GameScreen.uiSprites.draw(graphics, 0, 172, 46, 0, 1);
        GameScreen.uiSprites.draw(graphics, GameScreen.uiSprites.frameWidth(46), 172, 47, 0, 1);
        GameScreen.uiSprites.draw(graphics, GameScreen.uiSprites.frameWidth(46) + GameScreen.uiSprites.frameWidth(47), 172, 48, 0, 1);
        GameScreen.uiSprites.draw(graphics, 0, 174, 0, 0, 1);
        GameScreen.uiSprites.draw(graphics, 3, 174, 1, 0, 1);
        GameScreen.uiSprites.draw(graphics, 3, 178, 2, 0, 1);
        GameScreen.uiSprites.draw(graphics, 3, 202, 3, 0, 1);
        GameScreen.uiSprites.draw(graphics, 21, 174, 4, 0, 1);
        GameScreen.uiSprites.draw(graphics, 69, 174, 5, 0, 1);
        GameScreen.uiSprites.draw(graphics, 130, 174, 6, 0, 1);
        // Draws two one-pixel rows, each meterValue pixels long; the top row's green grows as
        // meterValue * 5 / 2, so a value of 100 reaches 250.
        graphics.setColor(255, this.meterValue * 5 / 2, 0);
        graphics.drawLine(25, 175, 25 + this.meterValue, 175);
        graphics.setColor(100, this.meterValue, 40);
        graphics.drawLine(25, 176, 25 + this.meterValue, 176);
        // Weapons 0 and 39 each have their own icon; any other value uses sprite 26.
        if (player.weapon == 0) {
            GameScreen.uiSprites.draw(graphics, 53, 179, 27, 0, 1);
        } else if (player.weapon == 39) {
            GameScreen.uiSprites.draw(graphics, 51, 179, 29, 0, 1);
        } else {
            GameScreen.uiSprites.draw(graphics, 51, 178, 26, 0, 1);
        }

        GameScreen.uiSprites.draw(graphics, 26, 179, 18, 0, 1);
        this.paintNumber(graphics, 7, player.lives, 33, 179);
        // weapon / 39 picks the ammo row: 0 for weapon 0 and 1 for weapon 39.
        this.paintNumber(graphics, 7, player.ammo[player.weapon / 39][0], 87, 180);
        GameScreen.uiSprites.draw(graphics, 96, 180, 17, 0, 1);
        this.paintNumber(graphics, 7, player.ammo[player.weapon / 39][1], 112, 180);
        GameScreen.uiSprites.draw(graphics, 65, 195, 28, 0, 1);
        GameScreen.uiSprites.draw(graphics, 88, 196, 18, 0, 1);
        this.paintNumber(graphics, 7, player.itemCount, 97, 196);
        if (Player.selectedItem != -1) {
            // Centres the item sprite in a 21-pixel cell starting at x 136.
            GameScreen.uiSprites.draw(graphics, 136 + (21 - GameScreen.uiSprites.frameWidth(GameScreen.skillIds[Player.selectedItem])) / 2, 193, GameScreen.skillIds[Player.selectedItem], 0, 1);
        }

        // A negative count hides the number.
        if (Player.selectedItemCount >= 0) {
            GameScreen.uiSprites.draw(graphics, 157, 195, 18, 0, 1);
            this.paintNumber(graphics, 7, Player.selectedItemCount, 165, 195);
        }

        this.paintNumber(graphics, 7, player.score, 165, 180);
        this.host.drawRankBar(graphics, 115, 195);
    }

    /**
     * Draws each queued segment relative to the camera, then empties the queue, so callers must
     * add their lines again every frame.
     */
    private final void paintLines(Graphics graphics) {
        graphics.setClip(0, 0, 176, 172);
        graphics.setColor(16443907);
        int originX = GameScreen.camX >> 10;
        int originY = GameScreen.camY >> 10;

        for (int li = 0; li < this.lineCount; ++li) {
            int x1 = (this.lines[li][0] >> 10) - originX;
            int y1 = (this.lines[li][1] >> 10) - originY;
            int x2 = (this.lines[li][2] >> 10) - originX;
            int y2 = (this.lines[li][3] >> 10) - originY;
            int dx = x2 - x1;
            int dy = y2 - y1;
            // Only the part from a third of the way along to the midpoint is drawn; e.g. x1 0 and
            // x2 60 draw x 20 to 30.
            int ax = x1 + dx / 3;
            int bx = x2 - dx / 2;
            int ay = y1 + dy / 3;
            int by = y2 - dy / 2;
            graphics.drawLine(ax, ay, bx, by);
            // Doubles the thickness: a vertical piece gets a second line one pixel to the right,
            // and any other piece gets one a pixel lower.
            if (ax == bx) {
                graphics.drawLine(ax + 1, ay, bx + 1, by);
            } else {
                graphics.drawLine(ax, ay + 1, bx, by + 1);
            }
        }

        this.lineCount = 0;
    }

    /**
     * Queues a segment, in fixed-point world coordinates, for the next paintLines.
     */
    public final void addLine(int x1, int y1, int x2, int y2) {
        this.lines[this.lineCount][0] = x1;
        this.lines[this.lineCount][1] = y1;
        this.lines[this.lineCount][2] = x2;
        this.lines[this.lineCount][3] = y2;
        ++this.lineCount;
    }

    /**
     * Paints the visible active objects back to front, relative to the host camera in pixels.
     */
    private final void paintObjects(Graphics graphics) {
        int originX = this.host.getCamX() >> 10;
        int originY = this.host.getCamY() >> 10;
        this.collectVisible();
        this.sortVisible();

        for (int i = 0; i < this.visibleCount; ++i) {
            visibleObjects[i].paint(graphics, originX, originY);
        }

    }

    /**
     * Draws value right-aligned, with x as the last digit's position and one 9-pixel step left per
     * digit; sprite spriteBase + d shows digit d, e.g. 305 draws 5 at x, 0 at x-9 and 3 at x-18.
     */
    private void paintNumber(Graphics graphics, int spriteBase, int value, int x, int y) {
        int digits = this.countDigits(value);

        for (int d = 0; d < digits; ++d) {
            GameScreen.uiSprites.draw(graphics, x, y, spriteBase + value % 10, 0, 1);
            value /= 10;
            x -= 9;
        }

    }

    /**
     * Counts digits, with 0 counted as one digit.
     */
    private int countDigits(int value) {
        int count = 1;

        while ((value /= 10) != 0) {
            ++count;
        }

        return count;
    }

    /**
     * Levels 0, 1, 5 and 9 get a set of indexed followers from group 33 (8, 6, 8 and 7 of them);
     * levels 1 and 5 also get a group 4 marker placed at the player.
     */
    public final void spawnLevelObjects() {
        int i;
        GameObject player = getPlayer();
        Follower group;
        Marker effects;
        if (levelId == 1) {
            for (i = 0; i < 6; ++i) {
                group = (Follower)spawnObject(33, -1);
                group.setIndex(i);
            }

            effects = (Marker)getInstance().spawnObject(4, -1);
            effects.place(1, player.x, player.y, 3);
        } else if (levelId == 5) {
            for (i = 0; i < 8; ++i) {
                group = (Follower)spawnObject(33, -1);
                group.setIndex(i);
            }

            effects = (Marker)getInstance().spawnObject(4, -1);
            effects.place(2, player.x, player.y, 3);
        } else if (levelId == 0) {
            for (i = 0; i < 8; ++i) {
                group = (Follower)spawnObject(33, -1);
                group.setIndex(i);
            }
        } else if (levelId == 9) {
            for (i = 0; i < 7; ++i) {
                group = (Follower)spawnObject(33, -1);
                group.setIndex(i);
            }
        }

    }

    /**
     * Restarts the level from the loaded tables: camera and player go to template 0's start, all
     * pools go idle and all slots empty, then the level-specific, auto-spawn and current-region
     * objects are spawned and the region's triggers are checked.
     */
    public final void resetLevel() {
        int startX = GameMIDlet.readInt(this.getTemplate(0), 1, 2);
        int startY = GameMIDlet.readInt(this.getTemplate(0), 3, 2);
        this.host.setCamera(startX, startY);
        Player player = getPlayer();
        // The start position is in pixels; objects use fixed point.
        player.x = startX << 10;
        player.y = startY << 10;
        this.needsRedraw = true;
        this.tileMap.reset();
        this.introTimer = 0;
        this.meterValue = 100;
        this.lineCount = 0;

        int i;
        int idx;
        // Pools are freed before any spawn, since spawnObject takes only inactive pool entries and
        // empty slots.
        for (i = 0; i < objectGroups.length; ++i) {
            for (idx = 0; objectGroups[i] != null && idx < objectGroups[i].length; ++idx) {
                objectGroups[i][idx].active = false;
            }
        }

        for (i = 0; i < objectBlocked.length; ++i) {
            objectBlocked[i] = false;
        }

        for (i = 0; i < triggered.length; ++i) {
            triggered[i] = false;
        }

        for (i = 0; i < objects.length; ++i) {
            objects[i] = null;
        }

        // Levels with followers start in state 3 and other levels in state 0; both run the normal
        // update.
        if (levelId != 1 && levelId != 5 && levelId != 0 && levelId != 9) {
            this.state = 0;
        } else {
            this.state = 3;
            this.spawnLevelObjects();
        }

        for (i = 0; i < autoSpawn.length; ++i) {
            this.spawnObject(-1, autoSpawn[i]);
        }

        int camTileX = this.host.getCamX() >> 10;
        int camTileY = this.host.getCamY() >> 10;
        // Row-major region under the camera; e.g. 88x86 regions on a 352-wide map give 4 columns,
        // so camera pixel (100, 200) is row 2, column 1, region 9.
        idx = (camTileY / this.regionHeight) * (this.tileMap.getWidth() / this.regionWidth) + camTileX / this.regionWidth;
        this.currentRegion = idx;

        for (i = 0; regionObjects[idx] != null && i < regionObjects[idx].length; ++i) {
            this.spawnObject(-1, regionObjects[idx][i]);
        }

        for (i = 0; regionSpawns[idx] != null && i < regionSpawns[idx].length; ++i) {
            this.checkTrigger(regionSpawns[idx][i]);
        }

    }

    public final Player getPlayer() {
        return (Player) objectGroups[0][0];
    }

    /**
     * Takes a position in the map's units; when the region changes, objects only in the old region
     * leave, objects only in the new one spawn, and objects in both stay.
     */
    public final void changeRegion(int x, int y) {
        int newRegion = (y / this.regionHeight) * (this.tileMap.getWidth() / this.regionWidth) + x / this.regionWidth;
        if (newRegion != this.currentRegion) {
            int oldIdx = 0;
            int newIdx = 0;

            // both id lists are sorted: release objects only in the old region, queue objects only in the new one
            int pendingCount;
            // Example: old ids {2, 5, 7} and new ids {5, 8}: 2 leaves, 5 is shared, 7 leaves, and
            // the tail loop queues 8. A null list on either side skips straight to the tail loops.
            for (pendingCount = 0; regionObjects[this.currentRegion] != null && regionObjects[newRegion] != null && oldIdx < regionObjects[this.currentRegion].length && newIdx < regionObjects[newRegion].length; ) {
                byte oldId = regionObjects[this.currentRegion][oldIdx];
                byte newId = regionObjects[newRegion][newIdx];
                if (oldId < newId) {
                    if (objects[oldId] != null) {
                        objects[oldId].leaveRegion();
                    }

                    ++oldIdx;
                } else if (oldId > newId) {
                    pendingIds[pendingCount++] = regionObjects[newRegion][newIdx++];
                } else {
                    ++oldIdx;
                    ++newIdx;
                }
            }

            while (regionObjects[this.currentRegion] != null && oldIdx < regionObjects[this.currentRegion].length) {
                if (objects[regionObjects[this.currentRegion][oldIdx]] != null) {
                    objects[regionObjects[this.currentRegion][oldIdx]].leaveRegion();
                }

                ++oldIdx;
            }

            while (regionObjects[newRegion] != null && newIdx < regionObjects[newRegion].length) {
                if (regionObjects[newRegion][newIdx] != 0) {
                    pendingIds[pendingCount++] = regionObjects[newRegion][newIdx];
                }

                ++newIdx;
            }

            // Queued ids spawn only after all releases; spawnObject returns null for ids whose
            // slot is still occupied or blocked.
            for (int i = 0; i < pendingCount; ++i) {
                this.spawnObject(-1, pendingIds[i]);
            }

            this.currentRegion = newRegion;
        }
    }

    /**
     * Reads the script's trigger rectangle and runs the script once the player intersects it; the
     * triggered flag keeps it from running twice.
     */
    private final void checkTrigger(byte scriptId) {
        int left = GameMIDlet.readInt(eventScripts[scriptId], 10, 2);
        int top = GameMIDlet.readInt(eventScripts[scriptId], 12, 2);
        int right = GameMIDlet.readInt(eventScripts[scriptId], 14, 2);
        int bottom = GameMIDlet.readInt(eventScripts[scriptId], 16, 2);
        if (this.getPlayer().intersects(left, top, right, bottom)) {
            if (!triggered[scriptId]) {
                this.runEvent(scriptId);
            }
        }

    }

    /**
     * True when first should be painted before second: the lower layer goes first, and on the same
     * layer the smaller foot y (y plus the kind's foot offset in pixels) goes first; null on
     * either side gives false.
     */
    private final boolean isDrawnBefore(GameObject first, GameObject second) {
        if (first != null && second != null) {
            if (first.layer == second.layer) {
                if (first.y + (GameObject.footOffsets[first.kind] << 10) < second.y + (GameObject.footOffsets[second.kind] << 10)) {
                    return true;
                }
            } else if (first.layer < second.layer) {
                return true;
            }
        }

        return false;
    }

    /**
     * Takes the first inactive entry of the pool. With a template id, the group comes from
     * template byte 0, the object goes into slot templateId and gets init with the template bytes;
     * otherwise groupIndex is used with the first free dynamic slot. Returns the pool entry, or
     * null when the pool is full, the template slot is occupied or blocked, or no dynamic slot is
     * free.
     */
    public final GameObject spawnObject(int groupIndex, int templateId) {
        GameObject found = null;

        if (groupIndex < 0) {
            groupIndex = objectTemplates[templateId][0];
        }

        int slot;
        // Empty loop: stops at the first inactive entry, or at the pool's length when all entries
        // are active.
        for (slot = 0; slot < objectGroups[groupIndex].length && (found = objectGroups[groupIndex][slot]).active; ++slot) {
        }

        if (slot < objectGroups[groupIndex].length) {
            if (templateId < 0) {
                for (int i = firstDynamicSlot; i < objects.length; ++i) {
                    if (objects[i] == null) {
                        objects[i] = found.attach(i);
                        return found;
                    }
                }
            } else {
                if (objects[templateId] != null) {
                    return null;
                }

                if (!objectBlocked[templateId]) {
                    found.templateId = templateId;
                    objects[templateId] = found.attach(templateId);
                    found.init(objectTemplates[templateId]);
                    return found;
                }
            }
        }

        return null;
    }

    /**
     * Empties a slot; an object whose canRespawn is false also blocks its slot id, so spawnObject
     * will not refill it before resetLevel.
     */
    public final void releaseObject(int slot) {
        if (objects[slot] == null) {
            return;
        }

        objects[slot].active = false;
        if (!objects[slot].canRespawn()) {
            objectBlocked[slot] = true;
        }

        objects[slot] = null;
        renderObjects[slot] = null;
    }

    /**
     * Works like releaseObject but never blocks respawning.
     */
    public final void removeObject(int slot) {
        if (objects[slot] == null) {
            return;
        }

        objects[slot].active = false;
        objects[slot] = null;
        renderObjects[slot] = null;
    }

    /**
     * Marks the script triggered and runs its type: 0 spawns an effect, 2 opens a hint (state 1),
     * 3 starts a scene event, and 4 creates an event object bound to the script. Coordinates are
     * two bytes, high*100 + low in pixels, shifted to fixed point; e.g. 3 and 20 give 320 pixels,
     * which is 327680.
     */
    public final void runEvent(int scriptIndex) {
        int type = GameMIDlet.readInt(eventScripts[scriptIndex], 0, 1);
        triggered[scriptIndex] = true;
        switch (type) {
            case 0:
                EffectSpawner.spawn(eventScripts[scriptIndex][18], (eventScripts[scriptIndex][19] * 100 + eventScripts[scriptIndex][20]) << 10, (eventScripts[scriptIndex][21] * 100 + eventScripts[scriptIndex][22]) << 10);
                break;
            case 2:
                this.textIndex = this.textOffsets[eventScripts[scriptIndex][18]];
                this.state = 1;
                this.textTimer = 10;
                break;
            case 3:
                SceneEvent.start((eventScripts[scriptIndex][18] * 100 + eventScripts[scriptIndex][19]) << 10, (eventScripts[scriptIndex][20] * 100 + eventScripts[scriptIndex][21]) << 10, eventScripts[scriptIndex][22]);
                break;
            case 4:
                int kind = eventScripts[scriptIndex][18];
                int worldX = (eventScripts[scriptIndex][19] * 100 + eventScripts[scriptIndex][20]) << 10;
                int worldY = (eventScripts[scriptIndex][21] * 100 + eventScripts[scriptIndex][22]) << 10;
                // Kinds 2 and 3 are replaced by these fixed values before EventObject.create.
                if (kind == 2) {
                    kind = Integer.MIN_VALUE;
                } else if (kind == 3) {
                    kind = 1073741825;
                }

                EventObject effect = EventObject.create(28, kind, worldX, worldY);
                effect.scriptId = scriptIndex;
        }

    }

    /**
     * Gathers the active objects whose isVisible is true into visibleObjects, in slot order.
     */
    private void collectVisible() {
        this.visibleCount = 0;

        for (int i = 0; i < objects.length; ++i) {
            if (objects[i] != null && objects[i].active && objects[i].isVisible()) {
                visibleObjects[this.visibleCount++] = objects[i];
            }
        }

    }

    /**
     * Selection sort: each pass moves the remaining object that isDrawnBefore ranks earliest into
     * pos, giving a back-to-front order over at most 40 entries.
     */
    private final void sortVisible() {
        for (int pos = 0; pos < this.visibleCount - 1; ++pos) {
            int big = pos;

            for (int i = pos + 1; i < this.visibleCount; ++i) {
                if (this.isDrawnBefore(visibleObjects[i], visibleObjects[big])) {
                    big = i;
                }
            }

            if (pos != big) {
                GameObject temp = visibleObjects[pos];
                visibleObjects[pos] = visibleObjects[big];
                visibleObjects[big] = temp;
            }
        }

    }

    public final byte[] getTemplate(int templateIndex) {
        return objectTemplates[templateIndex];
    }

    /**
     * Drops the level's map, slots and tables for the garbage collector; pool group 0 is kept
     * after player.dispose, so loadObjectGroup will not rebuild it for the next level.
     */
    public final void unload() {
        instance.tileMap.release();
        instance.tileMap = null;

        int i;
        for (i = 0; i < objects.length; ++i) {
            objects[i] = null;
            renderObjects[i] = null;
        }

        objects = null;
        renderObjects = null;

        for (i = 0; i < visibleObjects.length; ++i) {
            visibleObjects[i] = null;
        }

        // getPlayer reads pool 0, which the loop below leaves in place.
        Player player = this.getPlayer();
        if (player != null) {
            player.dispose();
        }

        int idx2;
        for (i = 1; i < objectGroups.length; ++i) {
            if (objectGroups[i] != null) {
                for (idx2 = 0; idx2 < objectGroups[i].length; ++idx2) {
                    objectGroups[i][idx2] = null;
                }

                objectGroups[i] = null;
            }
        }

        for (i = 0; i < regionObjects.length; ++i) {
            regionObjects[i] = null;
        }

        regionObjects = null;

        for (i = 0; i < objectTemplates.length; ++i) {
            objectTemplates[i] = null;
        }

        objectTemplates = null;

        for (i = 0; i < eventScripts.length; ++i) {
            eventScripts[i] = null;
        }

        eventScripts = null;
        triggered = null;
        objectBlocked = null;
        autoSpawn = null;
        System.gc();
    }

    /**
     * Creates count pool entries for the group once; a second call for a loaded group does
     * nothing. Group 33 uses sprite bank 0.
     */
    private static void loadObjectGroup(int group, int count) {
        if (objectGroups[group] != null) {
            return;
        }

        objectGroups[group] = new GameObject[count];

        for (int idx = 0; idx < count; ++idx) {
            if (group == 33) {
                objectGroups[group][idx] = GameScreen.createSprite(group, SpriteBank.get(0));
            } else {
                objectGroups[group][idx] = GameScreen.createSprite(group, SpriteBank.get(group));
            }
        }

    }

    /**
     * Each table row pairs a group with its pool size, e.g. group 13 gets 35 entries; group 33
     * reuses bank 0 and so skips SpriteBank.load.
     */
    public static final void prepareGroups(int group) {
        int[][] groupTable = {{0, 1}, {1, 30}, {2, 10}, {3, 10}, {4, 5}, {5, 5}, {6, 15}, {7, 15}, {8, 10}, {9, 20}, {10, 25}, {11, 12}, {12, 20}, {13, 35}, {14, 15}, {15, 10}, {16, 1}, {17, 1}, {18, 5}, {19, 5}, {20, 24}, {21, 7}, {22, 10}, {23, 5}, {24, 10}, {25, 5}, {26, 4}, {27, 5}, {28, 1}, {29, 1}, {30, 1}, {31, 1}, {32, 1}, {33, 8}};
        if (group != 33) {
            SpriteBank.load(groupTable[group][0]);
        }

        loadObjectGroup(groupTable[group][0], groupTable[group][1]);
    }

    /**
     * Reads the level resource in a fixed order: region size, tile layer, region table, event
     * scripts, object templates, per-region trigger lists, auto-spawn ids and per-region object
     * ids. Any exception returns null, with instance and levelId already replaced.
     */
    public static final TileWorld load(GameScreen host, int levelId) {
        instance = new TileWorld();
        instance.tileMap = new TileMap(176, 172);
        instance.host = host;
        TileWorld.levelId = levelId;

        try {
            InputStream stream = GameMIDlet.openResource("/res/s.bin", levelId);
            instance.regionWidth = GameMIDlet.readShort(stream);
            instance.regionHeight = GameMIDlet.readShort(stream);
            // Two header bytes are read and not used.
            stream.read();
            GameMIDlet.readByte(stream);
            byte tileLayer = GameMIDlet.readByte(stream);
            instance.tileMap.load(tileLayer, 0, 1);
            regionCount = stream.read();

            int idx;
            for (idx = 0; idx < regionCount; ++idx) {
                regionTable[idx][0] = GameMIDlet.readByte(stream);
                byte offset = GameMIDlet.readByte(stream);
                regionTable[idx][1] = GameMIDlet.readByte(stream) + offset;
            }

            byte scriptTotal;
            // Each script is 18 header bytes plus the count read before it.
            eventScripts = new byte[scriptTotal = GameMIDlet.readByte(stream)][];
            triggered = new boolean[scriptTotal];

            for (idx = 0; idx < scriptTotal; ++idx) {
                int len = GameMIDlet.readByte(stream);
                len += 18;
                eventScripts[idx] = new byte[len];
                stream.read(eventScripts[idx]);
            }

            // The template count sizes the templates and the blocked flags, and objects gets 30
            // more slots after it for dynamic spawns.
            firstDynamicSlot = idx = stream.read();
            objects = new GameObject[idx + 30];
            renderObjects = new GameObject[idx + 30];
            objectTemplates = new byte[idx][];
            objectBlocked = new boolean[idx];

            int len;
            for (len = 0; len < idx; ++len) {
                int tLen = GameMIDlet.readByte(stream);
                // Each template is 7 bytes plus the count read before it.
                tLen += 7;
                objectTemplates[len] = new byte[tLen];
                stream.read(objectTemplates[len]);
            }

            // The region count comes from the map size, not the file, and the per-region lists
            // that follow are read in that count and order.
            instance.regionTotal = instance.tileMap.getHeight() / instance.regionHeight * (instance.tileMap.getWidth() / instance.regionWidth);
            regionSpawns = new byte[instance.regionTotal][];

            byte spawnCount;
            for (len = 0; len < instance.regionTotal; ++len) {
                // A region with count 0 keeps a null list, which every reader of regionSpawns
                // checks for.
                if ((spawnCount = GameMIDlet.readByte(stream)) > 0) {
                    regionSpawns[len] = new byte[spawnCount];
                    stream.read(regionSpawns[len]);
                }
            }

            instance.autoSpawnCount = GameMIDlet.readByte(stream);
            autoSpawn = new byte[instance.autoSpawnCount];
            stream.read(autoSpawn);
            regionObjects = new byte[instance.regionTotal][];

            int objectCount;
            for (len = 0; len < instance.regionTotal; ++len) {
                if ((objectCount = stream.read()) > 0) {
                    regionObjects[len] = new byte[objectCount];
                    stream.read(regionObjects[len]);
                }
            }

            stream.close();
            return instance;
        } catch (Exception ex) {
            return null;
        }
    }
}
