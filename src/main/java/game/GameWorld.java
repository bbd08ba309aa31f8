/*
 * Runs one level: create reads the level's chunk, script and spawn tables from a resource stream,
 * and pooled sprites per type serve as the live objects, kept by slot in objects. restart places
 * the player, clears per-run flags and spawns the starting objects; update then advances the world
 * once per tick according to state, and render paints the map, objects, queued lines and the HUD.
 * moveToCell swaps objects in and out when the camera chunk changes, and tryActivate fires a
 * chunk's scripts once when the player overlaps their rectangle. Most tables are static and
 * shared, filled only by create and nulled by dispose, so create must run before any other method.
 */
package game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class GameWorld {
    /**
     * One pool of reusable sprites per type index 0..33, filled by loadType; actors[0][0] is
     * always read as the Player.
     */
    private static Sprite[][] actors = new Sprite[34][];
    /**
     * Only the first tableCount rows are filled by create: column 0 is a byte as read, column 1 is
     * the sum of the next two bytes.
     */
    public static int[][] rangeTable = new int[33][2];
    /**
     * Queued segments in fixed point (x1, y1, x2, y2); at most 30 fit per frame, because lineCount
     * is reset only by renderLines and restart.
     */
    public int[][] lines = new int[30][4];

    public int lineCount;

    public int messageIndex;

    public int visibleCount;
    /**
     * Translates a script's argument byte into an index into GameScreen.controlHints; argument 6
     * selects hint 8, and arguments 0 to 5 map to themselves.
     */
    public int[] messageMap = {
        0,
        1,
        2,
        3,
        4,
        5,
        8
    };
    /**
     * One record per script: byte 0 is the kind, bytes 10 to 17 the trigger rectangle as four
     * 2-byte values, and bytes 18 onward the kind's arguments.
     */
    private static byte[][] scriptData;
    /**
     * One record per spawn id; byte 0 is the actor type used by spawnObject, and restart reads
     * record 0's bytes 1 to 4 as the start position.
     */
    private static byte[][] spawnData;

    public int messageTimer;

    public int focusIndex;
    /**
     * Per chunk, the spawn ids that belong there, or null; moveToCell's merge relies on each list
     * being in ascending order.
     */
    private static byte[][] chunkObjArr;

    /**
     * Set by runScript so tryActivate never reruns a script; cleared only by restart.
     */
    public static boolean[] triggered;

    /**
     * Marks spawn ids that removeObject dropped, so spawnObject refuses to bring them back until
     * restart clears it.
     */
    private static boolean[] removed;

    public boolean needsRedraw;

    // object ids that are spawned once a chunk change has been worked out
    private static byte[] pendingIds = new byte[80];
    private static GameWorld instance;

    /**
     * Live objects by slot: indices below slotStart hold the spawn ids of spawnData, and the 60
     * slots after them take objects spawned with a negative id.
     */
    public static Sprite[] objects;

    /**
     * Snapshot of objects taken each tick in update. Objects spawned during the pass wait until
     * the next tick, and removeObject and releaseObject also null this copy, so an object removed
     * mid-pass is skipped.
     */
    public static Sprite[] objBackup;

    /**
     * Filled by collectVisible and sorted by sortVisible each frame; only the first visibleCount
     * entries are current.
     */
    public static Sprite[] renderObjs = new Sprite[80];

    public static int levelIndex = -1;
    /**
     * Per chunk, the script indices whose trigger rectangles are tested each tick while that chunk
     * is current, or null.
     */
    private static byte[][] chunkArr;
    public static int slotStart;
    /**
     * Spawn ids spawned on every restart, whatever chunk the camera starts in.
     */
    private static byte[] initObjData;

    public int focusTicks;

    GameScreen engine;
    TileMap tileMap;
    /**
     * chunkWidth and chunkHeight are in pixels, as is tileMap.getWidth, so chunk indices come from
     * plain division.
     */
    private int chunkWidth;

    private int chunkHeight;

    private int chunkCount;

    private int currChunk;

    private int initObjCount;
    public static int tableCount;

    private GameWorld() {
    }

    public static final GameWorld getInstance() {
        return instance;
    }

    /**
     * States 0, 3 and 4 run the full world; 1 shows a message; 2 ticks only the player; 5 moves
     * the camera to a focused object while updating only that object; 6 updates the focused object
     * and counts focusTicks down before handing the camera back to the player.
     */
    public final void update() {
        switch (this.state) {
        case 0:
        case 3:
        case 4:
            if (chunkArr[this.currChunk] != null) for (int index = 0; index < chunkArr[this.currChunk].length; ++index)
                tryActivate(chunkArr[this.currChunk][index]);

            // Iterating a copy keeps spawns during this pass from being updated before the next
            // tick.
            System.arraycopy(objects, 0, objBackup, 0, objBackup.length);

            // Every object's update runs before any object's onTick, so onTick sees the whole
            // world already updated.
            for (int index = 0; index < objBackup.length; ++index)
                if (objBackup[index] != null) objBackup[index].update();

            for (int index = 0; index < objBackup.length; ++index)
                if (objBackup[index] != null) objBackup[index].onTick();

            this.engine.updateCamera();
            return;
        case 1:
            // Message 10 waits for no key. The player's handleAbilityKeys runs instead.
            if (this.messageIndex == 10) {
                getPlayer().handleAbilityKeys();
                return;
            }
            // The timer is decremented every tick, and getPendingKey is not called until it has
            // run below zero: from 10 that takes 11 ticks. Only key 16 closes the message.
            if (--this.messageTimer < 0 && this.engine.getPendingKey() == 16) {
                // Hint 6 (script argument 5 in messageMap) also calls load(null) on the player
                // before play resumes.
                if (this.messageIndex == 6) {
                    actors[0][0].load(null);
                    this.state = 0;
                    return;
                }
                this.state = 0;
                return;
            }
            break;
        case 2:
            actors[0][0].onTick();

            break;
        case 5:
            // Scripts are still tested while the camera pans in state 5, but only the focused
            // object moves.
            if (chunkArr[this.currChunk] != null) for (int index = 0; index < chunkArr[this.currChunk].length; ++index)
                tryActivate(chunkArr[this.currChunk][index]);

            objects[this.focusIndex].update();
            this.engine.scrollCamera();
            return;
        case 6:
            objects[this.focusIndex].update();

            if (--this.focusTicks <= 0) {
                // When the count runs out the target goes back to the player, with the same
                // half-view offset focusObject uses, and state 5 pans there.
                this.realScrollX = getPlayer().posX - 122880;
                this.realScrollY = getPlayer().posY - 145408;
                clampCamera();
                updateScroll();

                this.state = 5;
                return;
            }
            break;
        default:
            break;
        }
    }

    public final void clampCamera() {
        // The map size is shifted into fixed point to match realScrollX; 245760 and 290816 are the
        // 240 x 284 view in the same units. On a 480-pixel-wide map, a target of 300000 gives
        // 545760 past 491520 and is pulled back to 245760.
        int mapWidth = this.tileMap.getWidth() << 10;

        int mapHeight = this.tileMap.getHeight() << 10;
        int viewWidth = 245760;
        int viewHeight = 290816;
        if (this.realScrollX < 0) this.realScrollX = 0;

        if (this.realScrollX + viewWidth > mapWidth) this.realScrollX = mapWidth - viewWidth;

        if (this.realScrollY < 0) this.realScrollY = 0;

        if (this.realScrollY + viewHeight > mapHeight) this.realScrollY = mapHeight - viewHeight;
    }

    public int realScrollX;

    public int realScrollY;

    // centres the camera target on the given object (fixed point, 10 fraction bits)
    public final void focusObject(int index) {
        // The target is offset by half the 240 x 284 view (122880 = 120 << 10, 145408 = 142 <<
        // 10), so the object ends up centred. focusTicks is the count that state 6 runs down.
        this.state = 5;
        this.focusTicks = 10;

        this.focusIndex = index;
        this.realScrollX = objects[this.focusIndex].posX - 122880;
        this.realScrollY = objects[this.focusIndex].posY - 145408;
        clampCamera();
        updateScroll();
    }

    /**
     * Sets a constant pan step per axis of 7168 (7 pixels in fixed point) towards the target, or 0
     * when that axis already matches.
     */
    public final void updateScroll() {
        if (this.realScrollX == GameScreen.cameraX) {
            this.engine.scrollDx = 0;
        } else {
            this.engine.scrollDx = (this.realScrollX <= GameScreen.cameraX) ? -7168 : 7168;
        }
        if (this.realScrollY == GameScreen.cameraY) {
            this.engine.scrollDy = 0;
        } else {
            this.engine.scrollDy = (this.realScrollY <= GameScreen.cameraY) ? -7168 : 7168;
        }
    }

    /**
     * Draws in order: map, objects, queued lines, two bobbing markers, then the HUD strip only
     * when needsRedraw is set, and the message panel last so it covers the world.
     */
    public final void render(Graphics g) {
        this.tileMap.paint(g);
        renderObjects(g);
        renderLines(g);
        int frame;
        // frameCount % 4 of 0 or 1 draws the markers one pixel higher than 2 or 3, so they bob
        // once every four frames.
        if ((frame = this.engine.frameCount % 4) == 0 || frame == 1) {

            SpriteBank.cache[15].drawFrame(g, 4, 274, 2, 0, 1);
            SpriteBank.cache[15].drawFrame(g, 222, 272, 3, 0, 1);
        } else {

            SpriteBank.cache[15].drawFrame(g, 4, 275, 2, 0, 1);
            SpriteBank.cache[15].drawFrame(g, 222, 273, 3, 0, 1);
        }
        // Runs before the needsRedraw check so a bar moved in this frame is repainted in the same
        // frame.
        updateHealthBar();

        if (this.needsRedraw) {
            renderHud(g);
            this.needsRedraw = false;
        }

        if (this.state == 1) {
            this.engine.drawPanel(g, 10, 18);

            g.setColor(16777215);
            this.engine.drawScrollText(g, GameScreen.controlHints[this.messageIndex], 18, 48, 190, 19);
        }
    }

    // moves the displayed health bar two pixels towards the player's health
    public final void updateHealthBar() {
        // Target is health times 7 pixels, with negative health treated as 0. From 140 towards
        // health 18 (126) the bar takes seven steps of 2. A difference below 2 stops the bar, so a
        // target of 125 leaves it at 126.
        int target = Math.max(((Player) actors[0][0]).health, 0) * 7;
        if (Math.abs(this.healthBar - target) >= 2) {
            this.healthBar += this.healthBar > target ? -2 : 2;
            this.needsRedraw = true;
        }
    }

    public int healthBar;

    public final void renderHud(Graphics g) {
        Player pl = (Player) actors[0][0];

        // Clips to the 36-pixel strip under the 284-pixel world view.
        g.setClip(0, 284, 240, 36);
        GameScreen.iconSet.drawFrame(g, 0, 284, 46, 0, 1);
        GameScreen.iconSet.drawFrame(g, GameScreen.iconSet.getFrameWidth(46), 284, 47, 0, 1);
        GameScreen.iconSet.drawFrame(g, GameScreen.iconSet.getFrameWidth(46) + GameScreen.iconSet.getFrameWidth(47), 284, 48, 0, 1);
        GameScreen.iconSet.drawFrame(g, 0, 286, 0, 0, 1);
        GameScreen.iconSet.drawFrame(g, GameScreen.iconSet.getFrameWidth(0), 286, 1, 0, 1);
        GameScreen.iconSet.drawFrame(g, GameScreen.iconSet.getFrameWidth(0), 288, 2, 0, 1);
        GameScreen.iconSet.drawFrame(g, GameScreen.iconSet.getFrameWidth(0), 314, 3, 0, 1);
        GameScreen.iconSet.drawFrame(g, GameScreen.iconSet.getFrameWidth(0) + GameScreen.iconSet.getFrameWidth(1), 286, 4, 0, 1);
        GameScreen.iconSet.drawFrame(g, GameScreen.iconSet.getFrameWidth(0) + GameScreen.iconSet.getFrameWidth(1) + GameScreen.iconSet.getFrameWidth(4), 286, 5, 0, 1);
        GameScreen.iconSet.drawFrame(g, GameScreen.iconSet.getFrameWidth(0) + GameScreen.iconSet.getFrameWidth(1) + GameScreen.iconSet.getFrameWidth(4) + GameScreen.iconSet.getFrameWidth(5), 286, 6, 0, 1);
        // Green scales with the bar: at 140 it is 140 * 25 / 14 = 250, giving yellow, and shrinks
        // towards pure red as the bar empties.
        g.setColor(255, this.healthBar * 25 / 14, 0);
        g.drawLine(26, 287, 26 + this.healthBar, 287);
        g.setColor(100, this.healthBar, 40);

        g.drawLine(26, 288, 26 + this.healthBar, 288);
        // Stage 0, stage 39 and every other stage each get their own icon and position.
        if (pl.stage == 0) {
            GameScreen.iconSet.drawFrame(g, 65, 291, 27, 0, 1);
        } else if (pl.stage == 39) {
            GameScreen.iconSet.drawFrame(g, 63, 291, 29, 0, 1);
        } else {
            GameScreen.iconSet.drawFrame(g, 63, 290, 26, 0, 1);
        }

        GameScreen.iconSet.drawFrame(g, 27, 291, 18, 0, 1);
        drawNumber(g, 7, pl.lives, 35, 291);

        // stage / 39 picks the ammo row: stages 0 to 38 read row 0 and 39 to 77 row 1.
        drawNumber(g, 7, pl.ammo[pl.stage / 39][0], 122, 292);
        GameScreen.iconSet.drawFrame(g, 131, 292, 17, 0, 1);
        drawNumber(g, 7, pl.ammo[pl.stage / 39][1], 147, 292);

        GameScreen.iconSet.drawFrame(g, 82, 307, 28, 0, 1);
        GameScreen.iconSet.drawFrame(g, 113, 308, 18, 0, 1);
        drawNumber(g, 7, pl.bombs, 125, 308);

        // The ability icon is centred in a 21-pixel box starting at x 186.
        if (Player.ability != -1) GameScreen.iconSet.drawFrame(g, 186 + (21 - GameScreen.iconSet.getFrameWidth(GameScreen.abilityIcons[Player.ability])) / 2, 305, GameScreen.abilityIcons[Player.ability], 0, 1);
        if (Player.abilityCharges >= 0) {

            GameScreen.iconSet.drawFrame(g, 215, 307, 18, 0, 1);

            drawNumber(g, 7, Player.abilityCharges, 223, 307);
        }
        drawNumber(g, 7, pl.score, 229, 292);

        this.engine.drawAbilityIcon(g, 155, 307);
    }

    /**
     * Each segment is drawn only from one third of the way along to the halfway point: x from 0 to
     * 60 draws 20 to 30. A second copy one pixel to the side thickens it. The queue is emptied
     * afterwards, so lines must be added again every frame.
     */
    private final void renderLines(Graphics g) {
        g.setClip(0, 0, 240, 284);
        g.setColor(16443907);

        int camX = GameScreen.cameraX >> 10, camY = GameScreen.cameraY >> 10;

        for (int index = 0; index < this.lineCount; ++index) {
            int x1 = (this.lines[index][0] >> 10) - camX;
            int y1 = (this.lines[index][1] >> 10) - camY;
            int x2 = (this.lines[index][2] >> 10) - camX;
            int y2 = (this.lines[index][3] >> 10) - camY;
            int newX1 = x1 + (x2 - x1) / 3;
            int newX2 = x2 - (x2 - x1) / 2;
            int newY1 = y1 + (y2 - y1) / 3;
            int newY2 = y2 - (y2 - y1) / 2;
            g.drawLine(newX1, newY1, newX2, newY2);
            // A vertical segment is doubled sideways, any other one downwards.
            if (newX1 == newX2) {
                g.drawLine(newX1 + 1, newY1, newX2 + 1, newY2);
            } else {
                g.drawLine(newX1, newY1 + 1, newX2, newY2 + 1);
            }
        }

        this.lineCount = 0;
    }

    /**
     * No bounds check is made, so lineCount must stay below 30 until the next renderLines.
     */
    public final void addLine(int x1, int y1, int x2, int y2) {
        this.lines[this.lineCount][0] = x1;
        this.lines[this.lineCount][1] = y1;

        this.lines[this.lineCount][2] = x2;
        this.lines[this.lineCount][3] = y2;
        this.lineCount++;
    }

    /**
     * Camera position is converted from fixed point to pixels before painting.
     */
    private final void renderObjects(Graphics g) {
        int camX = this.engine.getCameraX() >> 10;
        int camY = this.engine.getCameraY() >> 10;
        collectVisible();
        sortVisible();
        for (int index = 0; index < this.visibleCount; ++index)
            renderObjs[index].paint(g, camX, camY);
    }

    /**
     * Draws right to left from x: the lowest digit first, then 9 pixels left for each further one.
     * 305 at x 35 puts 5 at 35, 0 at 26 and 3 at 17. Digit frames start at firstDigitFrame.
     */
    private void drawNumber(Graphics g, int firstDigitFrame, int value, int x, int y) {
        int digits = countDigits(value);
        for (int index = 0; index < digits; ++index) {
            GameScreen.iconSet.drawFrame(g, x, y, firstDigitFrame + value % 10, 0, 1);
            value /= 10;
            x -= 9;
        }
    }

    /**
     * Zero counts as one digit, so 0 is still drawn.
     */
    private int countDigits(int value) {
        int count = 1;
        while ((value /= 10) != 0)
            ++count;
        return count;
    }

    /**
     * Levels 1, 5, 0 and 9 get type-33 entities, each told its index, and levels 1 and 5 also a
     * type-4 unit at the player's position. Counts run up to 8, the size of the type-33 pool in
     * initType; these pools must be loaded first.
     */
    public final void spawnStartItems() {
        Sprite hero = getPlayer();
        if (levelIndex == 1) {

            for (int index = 0; index < 6; ++index) {

                ((EnemySprite) spawnObject(33, -1)).spawn(index);
            }
            ((Unit) getInstance().spawnObject(4, -1)).spawnAt(1, hero.posX, hero.posY, 3);

        } else if (levelIndex == 5) {

            for (int index = 0; index < 8; ++index) {

                ((EnemySprite) spawnObject(33, -1)).spawn(index);
            }
            ((Unit) getInstance().spawnObject(4, -1)).spawnAt(2, hero.posX, hero.posY, 3);

        } else if (levelIndex == 0) {

            for (int index = 0; index < 8; ++index) {

                ((EnemySprite) spawnObject(33, -1)).spawn(index);
            }
        } else if (levelIndex == 9) {

            for (int index = 0; index < 7; ++index) {

                ((EnemySprite) spawnObject(33, -1)).spawn(index);
            }
        }
    }

    public final void restart() {
        // The start position is two 2-byte values read from spawn record 0, in pixels, then
        // shifted into fixed point for the player.
        int startX = GameMIDlet.readInt(getSpawnData(0), 1, 2);
        int startY = GameMIDlet.readInt(getSpawnData(0), 3, 2);
        this.engine.centerCamera(startX, startY);
        Sprite player;
        (player = getPlayer()).posX = startX << 10;
        player.posY = startY << 10;
        this.needsRedraw = true;
        this.tileMap.reset();
        this.focusTicks = 0;
        // The bar restarts full, so updateHealthBar steps it down from 140 if the player's health
        // target is lower.
        this.healthBar = 140;

        this.lineCount = 0;

        // Every pooled sprite, the player included, is marked inactive before the slot table is
        // emptied, so spawnObject can reuse any of them.
        for (int type = 0; type < actors.length; ++type) {
            for (int index = 0; actors[type] != null && index < actors[type].length; ++index) {
                actors[type][index].active = false;
            }
        }

        int index;

        for (index = 0; index < removed.length; ++index) {
            removed[index] = false;
        }

        for (index = 0; index < triggered.length; ++index) {
            triggered[index] = false;
        }

        for (index = 0; index < objects.length; ++index) {
            objects[index] = null;
        }

        // These are the same four levels that spawnStartItems serves, and they start in state 3
        // instead of 0.
        if (levelIndex == 1 || levelIndex == 5 || levelIndex == 0 || levelIndex == 9) {
            this.state = 3;
            spawnStartItems();
        } else {
            this.state = 0;
        }

        // Spawning goes in this order: the always-present ids, then the starting chunk's objects,
        // then its scripts, which may fire at once if the player already overlaps them.
        for (index = 0; index < initObjData.length; ++index) {
            spawnObject(-1, initObjData[index]);
        }
        int camX = this.engine.getCameraX() >> 10;
        // The starting chunk comes from the camera's top-left corner in pixels, as in moveToCell.
        int chunk = (this.engine.getCameraY() >> 10) / this.chunkHeight * (this.tileMap.getWidth() / this.chunkWidth) + camX / this.chunkWidth;
        this.currChunk = chunk;

        for (int objIndex = 0; chunkObjArr[chunk] != null && objIndex < chunkObjArr[chunk].length; ++objIndex) {
            spawnObject(-1, chunkObjArr[chunk][objIndex]);
        }
        for (index = 0; chunkArr[chunk] != null && index < chunkArr[chunk].length; ++index) {
            tryActivate(chunkArr[chunk][index]);
        }
    }

    public final Player getPlayer() {
        return (Player) actors[0][0];
    }

    // both chunk lists are sorted: objects only in the old chunk are released, objects only in the new one spawned
    public final void moveToCell(int x, int y) {
        int chunk;
        // The chunk index is row times chunks per row plus column, from pixel coordinates. With
        // chunkWidth 240, chunkHeight 284 and a 960-pixel-wide map there are 4 chunks per row, so
        // point (500, 300) is row 1, column 2, chunk 6.
        if ((chunk = y / this.chunkHeight * (this.tileMap.getWidth() / this.chunkWidth) + x / this.chunkWidth) == this.currChunk) {
            return;
        }
        int oldPos = 0;
        int newPos = 0;
        int pending = 0;
        // The merge runs only while both chunks have lists. Ids in both lists are left alone, and
        // new ids are queued in pendingIds rather than spawned at once.
        while (chunkObjArr[this.currChunk] != null && chunkObjArr[chunk] != null && oldPos < chunkObjArr[this.currChunk].length && newPos < chunkObjArr[chunk].length) {
            // Smaller id only in the old list is handed to removeIfOffscreen; smaller id only in
            // the new list is queued; equal ids advance both.
            byte oldId = chunkObjArr[this.currChunk][oldPos];
            byte newId = chunkObjArr[chunk][newPos];
            if (oldId < newId) {
                if (objects[oldId] != null) objects[oldId].removeIfOffscreen();

                oldPos++;
                continue;
            }
            if (oldId > newId) {
                pendingIds[pending++] = chunkObjArr[chunk][newPos++];
                continue;
            }
            oldPos++;
            newPos++;
        }
        // Whatever is left of the old list, or all of it when the new chunk has none, is old-only.
        for (; chunkObjArr[this.currChunk] != null && oldPos < chunkObjArr[this.currChunk].length; oldPos++) {
            if (objects[chunkObjArr[this.currChunk][oldPos]] != null) objects[chunkObjArr[this.currChunk][oldPos]].removeIfOffscreen();
        }
        for (; chunkObjArr[chunk] != null && newPos < chunkObjArr[chunk].length; newPos++) {
            // In this tail, id 0 is not queued.
            if (chunkObjArr[chunk][newPos] != 0) {
                pendingIds[pending++] = chunkObjArr[chunk][newPos];
            }
        }
        // Spawning starts only after every old-only object has been passed to removeIfOffscreen.
        // pending can reach at most 80, the size of pendingIds.
        for (int index = 0; index < pending; ++index) {
            spawnObject(-1, pendingIds[index]);
        }
        this.currChunk = chunk;
    }

    /**
     * Reads the trigger rectangle from bytes 10 to 17 and runs the script only on the first
     * overlap; once triggered it is never run again until restart.
     */
    private final void tryActivate(byte script) {
        int left = GameMIDlet.readInt(scriptData[script], 10, 2);
        int top = GameMIDlet.readInt(scriptData[script], 12, 2);
        int right = GameMIDlet.readInt(scriptData[script], 14, 2);
        int bottom = GameMIDlet.readInt(scriptData[script], 16, 2);
        if (getPlayer().overlapsRect(left, top, right, bottom)) if (!triggered[script]) runScript(script);
    }

    /**
     * A negative type means the type is taken from byte 0 of the spawn record. The loop stops at
     * the first inactive pooled sprite, leaving it in sprite; with none free, the result is null.
     * A negative id takes the first empty slot from slotStart; otherwise the spawn id's own slot
     * is used, and only if empty and not marked removed.
     */
    public final Sprite spawnObject(int type, int id) {
        Sprite sprite = null;
        int index = 0;
        if (type < 0) type = spawnData[id][0];

        while (index < actors[type].length && (sprite = actors[type][index]).active) {
            ++index;
        }

        if (index < actors[type].length) {
            if (id < 0) {

                for (index = slotStart; index < objects.length; ++index) {
                    if (objects[index] == null) {
                        objects[index] = sprite.activate(index);

                        return sprite;
                    }
                }

            } else if (objects[id] == null && !removed[id]) {
                sprite.slot = id;
                objects[id] = sprite.activate(id);
                // Only spawns tied to a record are loaded from it; dynamic spawns are set up by
                // the caller, as spawnStartItems does.
                sprite.load(spawnData[id]);

                return sprite;
            }
        }

        return null;
    }

    /**
     * Unlike releaseObject, this marks the id removed unless isBeyondThreshold holds, so a later
     * chunk change or spawnObject cannot bring it back until restart.
     */
    public final void removeObject(int id) {
        if (objects[id] == null) return;

        objects[id].active = false;
        if (!objects[id].isBeyondThreshold()) removed[id] = true;

        objects[id] = null;
        objBackup[id] = null;
    }

    /**
     * Frees the slot without marking the id removed, so moveToCell may spawn it again when its
     * chunk is reached.
     */
    public final void releaseObject(int id) {
        if (objects[id] == null) return;

        objects[id].active = false;
        objects[id] = null;
        objBackup[id] = null;
    }

    public final void runScript(int script) {
        // triggered is set before dispatch, so kinds with no case here still count as fired.
        int kind = GameMIDlet.readInt(scriptData[script], 0, 1);
        triggered[script] = true;
        switch (kind) {
        case 0:
            // Positions are stored as two bytes, hundreds and remainder, in pixels: bytes 3 and 45
            // mean 345 pixels, which becomes 353280 in fixed point.
            Bullet.spawnFromEdge(scriptData[script][18], (scriptData[script][19] * 100 + scriptData[script][20]) << 10,
                    (scriptData[script][21] * 100 + scriptData[script][22]) << 10);
            return;

        case 2:
            this.messageIndex = this.messageMap[scriptData[script][18]];
            this.state = 1;
            this.messageTimer = 10;
            return;

        case 3:
            Monster.spawnGroup((scriptData[script][18] * 100 + scriptData[script][19]) << 10,
                    (scriptData[script][20] * 100 + scriptData[script][21]) << 10, scriptData[script][22]);
            return;

        case 4:
            int direction = scriptData[script][18];

            int spawnX = (scriptData[script][19] * 100 + scriptData[script][20]) << 10;

            int spawnY = (scriptData[script][21] * 100 + scriptData[script][22]) << 10;
            // Directions 2 and 3 are replaced by the constants shown; other values pass through.
            if (direction == 2)
                direction = -2147483648;
            else if (direction == 3)
                direction = 1073741825;

            // The spawned character keeps the script index in linkIndex.
            Character.spawnAt(28, direction, spawnX, spawnY).linkIndex = script;

            break;
        default:
            break;
        }
    }

    private void collectVisible() {
        this.visibleCount = 0;
        // Only live, active objects that report themselves on screen are collected, in slot order.
        for (int index = 0; index < objects.length; ++index)
            if (objects[index] != null && objects[index].active) if (objects[index].isOnScreen()) renderObjs[this.visibleCount++] = objects[index];
    }

    private final void sortVisible() {
        // Selection sort using compareDepth, so the order is not stable among equal keys.
        for (int index = 0; index < this.visibleCount - 1; ++index) {
            int best = index;

            for (int other = index + 1; other < this.visibleCount; ++other) {
                if (compareDepth(renderObjs[other], renderObjs[best])) best = other;
            }

            if (index != best) {
                Sprite swap = renderObjs[index];
                renderObjs[index] = renderObjs[best];
                renderObjs[best] = swap;
            }
        }
    }

    /**
     * Lower flags are drawn first. Within equal flags, the object with the smaller posY plus
     * its targetOffsetY (in fixed point) is drawn first, so it ends up beneath objects further down.
     */
    private final boolean compareDepth(Sprite aObj, Sprite bObj) {
        // A null on either side never counts as drawn first.
        if (aObj != null && bObj != null) {
            if (aObj.flags == bObj.flags) {
                if (aObj.posY + (Sprite.targetOffsetY[aObj.type] << 10) < bObj.posY + (Sprite.targetOffsetY[bObj.type] << 10)) {
                    return true;
                }
                return false;
            } else
                return (aObj.flags < bObj.flags);
        } else
            return false;
    }

    public final byte[] getSpawnData(int id) {
        return spawnData[id];
    }

    /**
     * Nulls the static tables, so create must run again before any other method. The loop from
     * index 1 keeps actors[0], the player's pool, so loadType leaves it in place for the next
     * level.
     */
    public final void dispose() {
        instance.tileMap.dispose();
        instance.tileMap = null;
        int index;
        for (index = 0; index < objects.length; ++index) {
            objects[index] = null;
            objBackup[index] = null;
        }
        objects = null;
        objBackup = null;
        for (index = 0; index < renderObjs.length; ++index) {
            renderObjs[index] = null;
        }
        Player player;
        if ((player = getPlayer()) != null) player.releaseAll();

        for (index = 1; index < actors.length; ++index) {
            if (actors[index] != null) {

                for (int slot = 0; slot < actors[index].length; ++slot) {
                    actors[index][slot] = null;
                }
                actors[index] = null;
            }
        }
        for (index = 0; index < chunkObjArr.length; ++index) {
            chunkObjArr[index] = null;
        }
        chunkObjArr = null;
        for (index = 0; index < spawnData.length; ++index) {
            spawnData[index] = null;
        }
        spawnData = null;
        for (index = 0; index < scriptData.length; ++index) {
            scriptData[index] = null;
        }
        scriptData = null;
        triggered = null;
        removed = null;
        initObjData = null;

        System.gc();
    }

    public int state;

    private static void loadType(int type, int count) {
        // An already filled pool is kept, so a repeated call cannot replace live sprites.
        if (actors[type] != null) return;

        actors[type] = new Sprite[count];
        for (int index = 0; index < count; ++index)
            if (type == 33) {
                actors[type][index] = GameScreen.createEntity(type, DataLoader.getEntityData(0));
            } else {
                actors[type][index] = GameScreen.createEntity(type, DataLoader.getEntityData(type));
            }
    }

    public static final void initType(int type) {
        // Pool size per type; column 0 equals the row index, so type 13 loads 45 sprites and type
        // 0 one.
        final int[][] types = {
            {
                0, 1
            }, {
                1, 40
            }, {
                2, 20
            }, {
                3, 20
            }, {
                4, 10
            }, {
                5, 10
            }, {
                6, 30
            }, {
                7, 30
            }, {
                8, 25
            }, {
                9, 40
            }, {
                10, 40
            }, {
                11, 15
            }, {
                12, 30
            }, {
                13, 45
            }, {
                14, 15
            }, {
                15, 10
            }, {
                16, 1
            }, {
                17, 1
            }, {
                18, 10
            }, {
                19, 10
            }, {
                20, 24
            }, {
                21, 7
            }, {
                22, 15
            }, {
                23, 10
            }, {
                24, 15
            }, {
                25, 10
            }, {
                26, 4
            }, {
                27, 10
            }, {
                28, 2
            }, {
                29, 1
            }, {
                30, 1
            }, {
                31, 1
            }, {
                32, 1
            }, {
                33, 8
            }
        };

        // Type 33 loads no resources of its own, matching its use of entity data 0 in loadType.
        if (type != 33) DataLoader.loadResources(types[type][0]);

        loadType(types[type][0], types[type][1]);
    }

    public static final GameWorld create(GameScreen screen, int level) {
        instance = new GameWorld();
        instance.tileMap = new TileMap(240, 284);
        instance.engine = screen;
        levelIndex = level;
        try {
            // The stream is read in a fixed order: chunk size, two skipped bytes, map id, range
            // table, scripts, spawn records, chunk script lists, the always-spawned list and chunk
            // object lists. Any exception returns null.
            InputStream stream = GameMIDlet.openResource("/res/s.bin", level);
            instance.chunkWidth = GameMIDlet.readShort(stream);
            instance.chunkHeight = GameMIDlet.readShort(stream);
            stream.read();
            GameMIDlet.readByte(stream);
            byte mapId = GameMIDlet.readByte(stream);
            instance.tileMap.load(mapId, 0, 1);
            tableCount = stream.read();
            for (int index = 0; index < tableCount; ++index) {
                rangeTable[index][0] = GameMIDlet.readByte(stream);
                byte base = GameMIDlet.readByte(stream);
                rangeTable[index][1] = GameMIDlet.readByte(stream) + base;
            }
            byte scriptCount;
            // Counts and lengths from readByte are signed bytes; values read with stream.read are
            // 0 to 255.
            scriptData = new byte[scriptCount = GameMIDlet.readByte(stream)][];
            triggered = new boolean[scriptCount];
            for (int index = 0; index < scriptCount; ++index) {
                int length = GameMIDlet.readByte(stream);
                // Each stored length excludes a fixed 18-byte header, the part tryActivate and
                // runScript read up to byte 17.
                length += 18;
                scriptData[index] = new byte[length];
                stream.read(scriptData[index]);
            }
            int spawnCount;
            // With 40 spawn records there are 100 slots: 0 to 39 for records and 40 to 99 for
            // dynamic spawns.
            slotStart = spawnCount = stream.read();
            objects = new Sprite[spawnCount + 60];
            objBackup = new Sprite[spawnCount + 60];
            spawnData = new byte[spawnCount][];
            removed = new boolean[spawnCount];
            for (int index = 0; index < spawnCount; ++index) {
                int length = GameMIDlet.readByte(stream);
                length += 7;
                spawnData[index] = new byte[length];
                stream.read(spawnData[index]);
            }
            // Chunks per column times chunks per row, with integer division: a 960 x 568 map with
            // 240 x 284 chunks has 2 * 4 = 8.
            instance.chunkCount = instance.tileMap.getHeight() / instance.chunkHeight * (instance.tileMap.getWidth() / instance.chunkWidth);
            chunkArr = new byte[instance.chunkCount][];
            for (int index = 0; index < instance.chunkCount; ++index) {
                byte length;
                // A zero or negative length leaves that chunk's entry null, which every reader
                // checks before use.
                if ((length = GameMIDlet.readByte(stream)) > 0) {
                    chunkArr[index] = new byte[length];
                    stream.read(chunkArr[index]);
                }
            }
            instance.initObjCount = GameMIDlet.readByte(stream);
            initObjData = new byte[instance.initObjCount];
            stream.read(initObjData);
            chunkObjArr = new byte[instance.chunkCount][];
            for (int index = 0; index < instance.chunkCount; ++index) {
                int length;
                if ((length = stream.read()) > 0) {
                    chunkObjArr[index] = new byte[length];
                    stream.read(chunkObjArr[index]);
                }
            }
            stream.close();
        } catch (Exception e) {
            return null;
        }

        return instance;
    }
}
