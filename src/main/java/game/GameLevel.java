package game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Level manager: loads the level file, spawns and recycles sprites per cell,
 * fires triggers and draws the play field and HUD.
 */
public final class GameLevel {

    // === SINGLETON INSTANCE ===
    private static GameLevel instance;
    
    // === GLOBAL STATIC FIELDS (shared across all instances) ===
    
    /** Two-dimensional array of sprite objects: [spriteType][instanceIndex]. */
    private static Sprite spritePools[][] = new Sprite[33][];
    
    /** Array of boolean flags indicating whether a sprite slot is blocked/unavailable. */
    private static boolean spawnBlocked[];
    
    /** Array of boolean flags for trigger states (whether triggered or not). */
    public static boolean triggered[];
    
    /** Slot indices spawned at level start regardless of the current cell. */
    private static byte globalSlots[];
    
    /** Per-cell trigger indices checked while that cell is current. */
    private static byte cellSpawnsA[][];
    
    /** Per-cell slot indices of sprites spawned while that cell is current. */
    private static byte cellSpawnsB[][];
    
    /** Current level ID being processed. */
    public static int levelId = -1;
    
    /** First free slot index for dynamically allocated sprites. */
    public static int firstDynamicSlot;
    
    /** Number of entries read into cellRanges. */
    public static int linkCount;
    
    /** Spawn data for each static slot. */
    private static byte slotData[][];
    
    /** Active sprites indexed by slot number. */
    public static Sprite slots[];
    
    /** Copy of the slots taken before each update pass. */
    public static Sprite drawSlots[];
    
    /** Temporary buffer used for collecting sprite indices. */
    private static byte tmpSlotIds[] = new byte[40];
    
    /** Ranges read from the level file; linkCount entries are used. */
    public static int cellRanges[][] = new int[32][2];
    
    /** Sprites to draw this frame, sorted by layer and depth. */
    public static Sprite visibleSprites[] = new Sprite[40];
    
    /** Array of trigger definitions: each entry is a byte array containing level data for triggers. */
    private static byte triggerData[][];
    
    /** First message index for each message trigger. */
    public int messageOffsets[] = {
        0, 4, 6, 8, 10, 14, 22
    };
    
    // === INSTANCE FIELDS (one per game level) ===
    
    /** Current level state; 1 shows a message box. */
    public int state;
    
    /** Number of queued lines. */
    public int lineCount;
    
    /** Queued line segments (x1, y1, x2, y2) in fixed-point world coordinates. */
    public int lines[][] = new int[30][4];
    
    /** Current message index being displayed. */
    public int messageIndex;
    
    /** Message display duration in game ticks. */
    public int messageTimer;
    
    /** Target sprite slot the camera moves to. */
    public int targetIndex;
    
    /** General-purpose timer. */
    public int timer;
    
    /** Displayed bar length, eased towards five times the player's health. */
    public int healthBar;
    
    /** Camera X position. */
    public int cameraX;
    
    /** Camera Y position. */
    public int cameraY;
    
    /** Number of visible sprites in the visibleSprites array. */
    public int visibleCount;
    
    /** Whether the HUD needs redrawing this frame. */
    public boolean needsRedraw;
    
    // === PRIVATE INSTANCE FIELDS ===
    
    /** Renderer supplying the view and HUD drawing. */
    Renderer renderer;
    
    /** Width of a spawn cell. */
    private int cellWidth;
    
    /** Height of a spawn cell. */
    private int cellHeight;
    
    /** Total number of grid cells in the level. */
    private int cellCount;
    
    /** Current cell index (grid position of the view). */
    private int currentCell;
    
    /** Number of global sprites to spawn at level start. */
    private int globalCount;
    
    /** The tile map renderer and management. */
    TileGrid tileMap;
    
    // === CONSTRUCTOR ===
    
    private GameLevel() {
    }
    
    public static final GameLevel getInstance() {
        return instance;
    }
    
    // === CORE GAME LOOP ===
    
    /**
     * Update game level - handles all game logic based on current state
     */
    public final void update() {
        switch (state) {
            case 0:
            case 3:
            case 4:
                // Check triggers for current cell
                if (cellSpawnsA[currentCell] != null) {
                    for (int l = 0; l < cellSpawnsA[currentCell].length; l++) {
                        checkTrigger(cellSpawnsA[currentCell][l]);
                    }
                }
                
                // Copy all slot references before updating
                System.arraycopy(GameLevel.slots, 0, GameLevel.drawSlots, 0, GameLevel.drawSlots.length);
                
                // Move all sprites
                for (int i = 0; i < GameLevel.drawSlots.length; i++) {
                    // drawSlots is a snapshot taken just before this pass. Sprites obtained during
                    // the pass wait for the next pass, and releaseSlot and clearSlot also null the
                    // snapshot entry, so a sprite freed mid-pass is skipped.
                    if (GameLevel.drawSlots[i] != null) {
                        // Every sprite moves before any sprite updates.
                        GameLevel.drawSlots[i].move();
                    }
                }
                
                // Update all sprite logic
                for (int j = 0; j < GameLevel.drawSlots.length; j++) {
                    if (GameLevel.drawSlots[j] != null) {
                        GameLevel.drawSlots[j].update();
                    }
                }
                
                renderer.refresh();
                break;
                
            case 1: // Displaying message
                // While index 24 is shown the timer does not run; the player's view keys handle it
                // instead.
                if (messageIndex == 24) {
                    getPlayer().handleViewKeys();
                } else {
                    // Advance message timer
                    messageTimer--;
                    
                    // A page stays at least ten ticks and changes only once the renderer phase is
                    // 16.
                    if (messageTimer < 0 && renderer.getPhase() == 16) {
                        if (messageIndex == 0 || messageIndex == 10) {
                            // Advance dialogue to next lines
                            messageIndex += 2;
                            messageTimer = 10;
                        } else if (messageIndex == 16) {
                            // Index 16 ends by passing null to the player's loadState before play
                            // resumes.
                            spritePools[0][0].loadState((byte[]) null);
                            state = 0;
                        } else {
                            // Message complete, return to gameplay
                            state = 0;
                        }
                    }
                }
                break;
                
            case 2:
                // State 2 runs only the player.
                spritePools[0][0].update();
                break;
                
            case 5:
                if (cellSpawnsA[currentCell] != null) {
                    for (int m = 0; m < cellSpawnsA[currentCell].length; m++) {
                        checkTrigger(cellSpawnsA[currentCell][m]);
                    }
                }
                // In state 5 only the target sprite moves while the view scrolls.
                GameLevel.slots[targetIndex].move();
                renderer.advanceScroll();
                break;
                
            case 6:
                GameLevel.slots[targetIndex].move();
                
                // 90112 and 88064 are 88 << 10 and 86 << 10, half of the 176 by 172 pixel view, so
                // the camera centers on the player.
                if (--timer <= 0) {
                    // Timer expired: re-center the camera on the player
                    cameraX = getPlayer().posX - 90112;
                    cameraY = getPlayer().posY - 88064;
                    clampCamera();
                    updateScroll();
                    state = 5;
                }
                break;
        }
    }
    
    /**
     * Clamp camera to the level bounds
     */
    public final void clampCamera() {
        int worldPixelWidth = tileMap.widthTiles() << 10;
        int worldPixelHeight = tileMap.heightTiles() << 10;
        // 180224 is 176 << 10 and 176128 is 172 << 10, the view size in 22.10 fixed point.
        int screenWidth = 180224;  // Viewport width in 1/1024 units
        int screenHeight = 176128; // Viewport height
        
        // Clamp X
        if (cameraX < 0) {
            cameraX = 0;
        }
        // The far-edge clamp runs after the zero clamp, so a world narrower than the view leaves
        // the camera negative.
        if (cameraX + screenWidth > worldPixelWidth) {
            cameraX = worldPixelWidth - screenWidth;
        }
        
        // Clamp Y
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraY + screenHeight > worldPixelHeight) {
            cameraY = worldPixelHeight - screenHeight;
        }
    }
    
    /**
     * Move camera to target sprite
     */
    public final void focusOnSlot(int slotIndex) {
        state = 5;
        timer = 10;
        targetIndex = slotIndex;
        
        // Same half-view offsets as in update, centering the camera on the target before clamping.
        cameraX = GameLevel.slots[targetIndex].posX - 90112;
        cameraY = GameLevel.slots[targetIndex].posY - 88064;
        clampCamera();
        updateScroll();
    }
    
    /**
     * Update scrolling speed based on camera difference
     */
    public final void updateScroll() {
        if (cameraX == Renderer.viewX) {
            renderer.speedX = 0;
        } else if (cameraX > Renderer.viewX) {
            // 7168 is 7 << 10, seven pixels per step. Only direction and speed are set; nothing
            // here stops the scroll at the target.
            renderer.speedX = 7168;  // Scroll right
        } else {
            renderer.speedX = -7168; // Scroll left
        }
        
        if (cameraY == Renderer.viewY) {
            renderer.speedY = 0;
        } else if (cameraY > Renderer.viewY) {
            renderer.speedY = 7168;  // Scroll down
        } else {
            renderer.speedY = -7168; // Scroll up
        }
    }
    
    // === RENDERING ===
    
    /**
     * Main paint/draw function
     */
    public final void paint(Graphics g) {
        // Draw tile map
        tileMap.paint(g);
        
        // Draw all sprites
        drawSprites(g);
        
        // Draw queued lines
        drawLines(g);
        
        // Animate corner decorations
        int cornerAnim = renderer.frame % 4;
        // The corner decorations bob by one pixel: frames 0 and 1 of every four draw one pixel
        // lower.
        if (cornerAnim == 0 || cornerAnim == 1) {
            SpriteBank.cache[15].drawFrame(g, 4, 164, 2, 0, 1);
            SpriteBank.cache[15].drawFrame(g, 158, 162, 3, 0, 1);
        } else {
            SpriteBank.cache[15].drawFrame(g, 4, 163, 2, 0, 1);
            SpriteBank.cache[15].drawFrame(g, 158, 161, 3, 0, 1);
        }
        
        // Update health bar
        animateHealthBar();
        
        // Draw status UI when needed
        if (needsRedraw) {
            // The HUD is redrawn only when flagged; enterLevel sets the flag, and animateHealthBar
            // sets it while the bar moves.
            drawHud(g);
            needsRedraw = false;
        }
        
        // Draw dialogue box when displaying message
        if (state == 1) {
            renderer.drawPanel(g, 4, 18);
            g.setColor(0xFFFFFF);
            g.drawString(Renderer.messages[messageIndex], 8, 25, 20);
            g.drawString(Renderer.messages[messageIndex + 1], 8, 47, 20);
        }
    }
    
    /**
     * Animate health bar interpolation
     */
    public final void animateHealthBar() {
        Player player = getPlayer();
        // Negative health counts as 0.
        int targetHealth = Math.max(player.health, 0) * 5;
        
        // The bar moves 2 per frame and stops within 1 of the target, so an odd gap leaves it one
        // off. Going from 100 to health 18 (target 90) takes 5 frames.
        if (Math.abs(healthBar - targetHealth) >= 2) {
            healthBar += healthBar > targetHealth ? -2 : 2;
            needsRedraw = true;
        }
    }
    
    /**
     * Draw HUD (player stats, score, etc)
     */
    public final void drawHud(Graphics g) {
        Player player = getPlayer();
        // Clip to the 36-pixel HUD strip below the 172-pixel play area.
        g.setClip(0, 172, 176, 36);
        
        Renderer.current.drawIcon(g, 0, 172, 46, 0, 1);
        Renderer.current.drawIcon(g, Renderer.current.iconWidth(46), 172, 47, 0, 1);
        Renderer.current.drawIcon(g, Renderer.current.iconWidth(46) + Renderer.current.iconWidth(47), 172, 48, 0, 1);
        
        Renderer.current.drawIcon(g, 0, 174, 0, 0, 1);
        Renderer.current.drawIcon(g, 3, 174, 1, 0, 1);
        
        Renderer.current.drawIcon(g, 3, 178, 2, 0, 1);
        Renderer.current.drawIcon(g, 3, 202, 3, 0, 1);
        
        Renderer.current.drawIcon(g, 21, 174, 4, 0, 1);
        Renderer.current.drawIcon(g, 69, 174, 5, 0, 1);
        Renderer.current.drawIcon(g, 130, 174, 6, 0, 1);
        
        // MIDP setColor throws IllegalArgumentException for a channel above 255, so healthBar
        // must stay at or below 102 (102 * 5 / 2 = 255). The start value of 100 gives a red of
        // 250.
        g.setColor(255, healthBar * 5 / 2, 0);
        g.drawLine(25, 175, 25 + healthBar, 175);
        g.setColor(100, healthBar, 40);
        g.drawLine(25, 176, 25 + healthBar, 176);
        
        if (player.stage == 0) {
            Renderer.current.drawIcon(g, 53, 179, 27, 0, 1);
        } else {
            if (player.stage == 39) {
                Renderer.current.drawIcon(g, 51, 179, 29, 0, 1);
            } else {
                Renderer.current.drawIcon(g, 51, 178, 26, 0, 1);
            }
        }
        
        Renderer.current.drawIcon(g, 26, 179, 18, 0, 1);
        drawNumber(g, 7, player.lives, 33, 179);
        
        // stage / 39 picks the counts row: stages 0 to 38 use row 0, and 39 to 77 use row 1.
        drawNumber(g, 7, player.counts[player.stage / 39][0], 87, 180);
        Renderer.current.drawIcon(g, 96, 180, 17, 0, 1);
        drawNumber(g, 7, player.counts[player.stage / 39][1], 112, 180);
        
        Renderer.current.drawIcon(g, 65, 194, 28, 0, 1);
        Renderer.current.drawIcon(g, 88, 195, 18, 0, 1);
        drawNumber(g, 7, player.bombs, 97, 195);
        
        if (Player.controlMode != -1) {
            // Centers the mode icon in a 21-pixel box starting at x 136.
            Renderer.current.drawIcon(g, 136 + (21 - Renderer.current.iconWidth(Renderer.iconFrames[Player.controlMode])) / 2, 192, Renderer.iconFrames[Player.controlMode], 0, 1);
        }
        
        if (Player.pickupCount >= 0) {
            Renderer.current.drawIcon(g, 157, 194, 18, 0, 1);
            drawNumber(g, 7, Player.pickupCount, 165, 194);
        }
        
        drawNumber(g, 7, player.score, 165, 180);
        renderer.drawStatus(g, 115, 194);
    }
    
    /**
     * Draw the queued lines, then clear the queue
     */
    private final void drawLines(Graphics g) {
        // Lines are clipped to the play area so they never cross the HUD.
        g.setClip(0, 0, 176, 172);
        g.setColor(0xFAEA03);
        
        int cameraTileX = Renderer.viewX >> 10;   // viewX interpreted as 22.10 fixed
        int cameraTileY = Renderer.viewY >> 10;   // viewY interpreted as 22.10 fixed
        
        for (int i = 0; i < lineCount; i++) {
            int x1 = (lines[i][0] >> 10) - cameraTileX;
            int y1 = (lines[i][1] >> 10) - cameraTileY;
            int x2 = (lines[i][2] >> 10) - cameraTileX;
            int y2 = (lines[i][3] >> 10) - cameraTileY;
            
            int dx = x2 - x1;
            int dy = y2 - y1;
            
            // Only a middle dash is drawn, from a third of the way to about halfway. A line from x
            // 0 to 60 draws 20 to 30.
            int dashX = x1 + dx / 3;
            int dashX2 = x2 - dx / 2;
            int dashY = y1 + dy / 3;
            int dashY2 = y2 - dy / 2;
            
            g.drawLine(dashX, dashY, dashX2, dashY2);
            
            // The dash is doubled to two pixels thick: to the right of a vertical dash, below any
            // other.
            if (dashX == dashX2) {
                g.drawLine(dashX + 1, dashY, dashX2 + 1, dashY2);
            } else {
                g.drawLine(dashX, dashY + 1, dashX2, dashY2 + 1);
            }
        }
        
        // The queue is emptied on every paint, so lines must be re-added each frame.
        lineCount = 0;
    }
    
    /**
     * At most 30 lines fit between paints; the index is not checked.
     */
    public final void addLine(int sx1, int sy1, int sx2, int sy2) {
        lines[lineCount][0] = sx1;
        lines[lineCount][1] = sy1;
        lines[lineCount][2] = sx2;
        lines[lineCount][3] = sy2;
        lineCount++;
    }
    
    private final void drawSprites(Graphics g) {
        // Viewport origin in pixels
        int viewX = renderer.getViewX() >> 10;
        int viewY = renderer.getViewY() >> 10;
        
        collectVisible();
        sortVisible();
        
        for (int i = 0; i < visibleCount; i++) {
            visibleSprites[i].draw(g, viewX, viewY);
        }
    }
    
    /**
     * Draw number for HUD
     */
    private void drawNumber(Graphics g, int iconBase, int value, int x, int y) {
        int digits = digitCount(value);
        
        for (int i = 0; i < digits; i++) {
            // Digits are drawn right to left from x, 9 pixels apart, using icons iconBase to
            // iconBase + 9. The value must not be negative, or value % 10 would select an icon
            // below iconBase.
            Renderer.current.drawIcon(g, x, y, iconBase + value % 10, 0, 1);
            value /= 10;
            x -= 9; // Move left for next digit
        }
    }
    
    /**
     * Get number of digits
     */
    private int digitCount(int n) {
        // Zero yields one digit, so 0 is drawn as a single digit.
        int count = 1;
        while ((n /= 10) != 0) {
            count++;
        }
        return count;
    }
    
    // === LEVEL INITIALIZATION & DISPOSAL ===
    
    /**
     * Spawn global enemies at level start
     */
    public final void spawnForLevel() {
        if (levelId == 1) {
            // Pool 32 holds 8 sprites, so at most eight SquadMember can be obtained here; each is
            // initialised with its index.
            for (int i = 0; i < 6; i++) {
                ((SquadMember) obtainSprite(32, -1)).init(i);
            }
        } else if (levelId == 5) {
            for (int i = 0; i < 8; i++) {
                ((SquadMember) obtainSprite(32, -1)).init(i);
            }
        } else if (levelId == 0) {
            for (int i = 0; i < 8; i++) {
                ((SquadMember) obtainSprite(32, -1)).init(i);
            }
        }
    }
    
    /**
     * Enter the level
     */
    public final void enterLevel() {
        // Get player start position
        int startX = GameMIDlet.bytesToInt(getSpawnData(0), 1, 2);
        // Slot 0's spawn data holds the player start: a two-byte X at byte 1 and Y at byte 3, in
        // pixels.
        int startY = GameMIDlet.bytesToInt(getSpawnData(0), 3, 2);
        // The view is set first because the starting cell is derived from the view position below.
        renderer.setViewCenter(startX, startY);
        
        // Set player position - store as 22.10 fixed-point
        Sprite player;
        (player = getPlayer()).posX = startX << 10;
        player.posY = startY << 10;
        
        needsRedraw = true;
        
        tileMap.reset();
        timer = 0;
        healthBar = 100;
        lineCount = 0;
        
        // Clear all sprite pools
        for (int i = 0; i < spritePools.length; i++) {
            for (int j = 0; spritePools[i] != null && j < spritePools[i].length; j++) {
                spritePools[i][j].active = false;
            }
        }
        
        // Reset slot tracking
        for (int k = 0; k < spawnBlocked.length; k++) {
            // Clearing the blocks lets sprites released in an earlier run respawn.
            spawnBlocked[k] = false;
        }
        
        for (int l = 0; l < triggered.length; l++) {
            triggered[l] = false;
        }
        
        // Clear slots
        for (int i1 = 0; i1 < slots.length; i1++) {
            slots[i1] = null;
        }
        
        // Initial state based on level
        if (levelId == 1 || levelId == 5 || levelId == 0) {
            // These level IDs must match the ones spawnForLevel handles.
            state = 3;
            spawnForLevel();
        } else {
            state = 0;
        }
        
        // Spawn global sprites
        for (int j1 = 0; j1 < globalSlots.length; j1++) {
            // Global slots are spawned before the starting cell's slots.
            obtainSprite(-1, globalSlots[j1]);
        }
        
        // Spawn cell-local sprites
        int cellX = renderer.getViewX() >> 10;
        int cellY = renderer.getViewY() >> 10;
        // Cells are numbered row-major in pixels. With cellWidth 176, widthTiles() 704 and
        // cellHeight 172, a view at (400, 200) is column 2, row 1, cell 6.
        int cellIdx = cellX / cellWidth + (cellY / cellHeight) * (tileMap.widthTiles() / cellWidth);
        currentCell = cellIdx;
        
        for (int k1 = 0; cellSpawnsB[cellIdx] != null && k1 < cellSpawnsB[cellIdx].length; k1++) {
            obtainSprite(-1, cellSpawnsB[cellIdx][k1]);
        }
        
        // Check triggers in starting cell
        for (int l1 = 0; cellSpawnsA[cellIdx] != null && l1 < cellSpawnsA[cellIdx].length; l1++) {
            // Triggers in the starting cell are checked at once, before the first update.
            checkTrigger(cellSpawnsA[cellIdx][l1]);
        }
    }
    
    /**
     * Get player sprite
     */
    public final Player getPlayer() {
        // Pool 0 holds the single player sprite; entry 0 of initSpriteTypes loads exactly one.
        return (Player) spritePools[0][0];
    }
    
    /**
     * Handle view moving to a different cell - recycle sprites as needed
     */
    public final void changeCell(int cameraX, int cameraY) {
        // Same row-major numbering as enterLevel, so cameraX and cameraY must be in pixels.
        int newCell = cameraY / cellHeight * (tileMap.widthTiles() / cellWidth) + cameraX / cellWidth;
        
        if (newCell == currentCell) {
            return;
        }
        
        int pendingCount = 0;
        int oldIndex = 0;
        int newIndex = 0;
        
        // Merge both sorted lists: release sprites only in the old cell, collect those only in the new one
        while (cellSpawnsB[currentCell] != null && cellSpawnsB[newCell] != null && 
               oldIndex < cellSpawnsB[currentCell].length && newIndex < cellSpawnsB[newCell].length) {
            
            // Both per-cell lists must be sorted ascending for this merge. A slot in both cells is
            // kept, a slot only in the old cell is released and a slot only in the new cell is
            // queued.
            byte oldSlot = cellSpawnsB[currentCell][oldIndex];
            byte newSlot = cellSpawnsB[newCell][newIndex];
            
            if (oldSlot < newSlot) {
                if (slots[oldSlot] != null) {
                    slots[oldSlot].release();
                }
                oldIndex++;
            } else if (oldSlot > newSlot) {
                // tmpSlotIds holds 40 entries, so one cell change may queue at most 40 new slots.
                tmpSlotIds[pendingCount++] = cellSpawnsB[newCell][newIndex++];
            } else {
                oldIndex++;
                newIndex++;
            }
        }
        
        while (cellSpawnsB[currentCell] != null && oldIndex < cellSpawnsB[currentCell].length) {
            if (slots[cellSpawnsB[currentCell][oldIndex]] != null) {
                slots[cellSpawnsB[currentCell][oldIndex]].release();
            }
            oldIndex++;
        }
        
        while (cellSpawnsB[newCell] != null && newIndex < cellSpawnsB[newCell].length) {
            // In this tail a zero entry is not queued.
            if (cellSpawnsB[newCell][newIndex] != 0) {
                tmpSlotIds[pendingCount++] = cellSpawnsB[newCell][newIndex];
            }
            newIndex++;
        }
        
        // Queued slots are obtained only after every release above has run.
        for (int t = 0; t < pendingCount; t++) {
            obtainSprite(-1, tmpSlotIds[t]);
        }
        
        currentCell = newCell;
    }
    
    /**
     * Check if trigger should fire
     */
    private final void checkTrigger(byte triggerIdx) {
        // The rectangle is four two-byte values at bytes 10 to 17.
        int x1 = GameMIDlet.bytesToInt(triggerData[triggerIdx], 10, 2);
        int y1 = GameMIDlet.bytesToInt(triggerData[triggerIdx], 12, 2);
        int x2 = GameMIDlet.bytesToInt(triggerData[triggerIdx], 14, 2);
        int y2 = GameMIDlet.bytesToInt(triggerData[triggerIdx], 16, 2);
        
        if (getPlayer().collidesWith(x1, y1, x2, y2)) {
            if (!triggered[triggerIdx]) {
                applyTrigger(triggerIdx);
            }
        }
    }
    
    /**
     * Get or spawn sprite from pool
     */
    public final Sprite obtainSprite(int spriteType, int slotIdx) {
        if (spriteType < 0) {
            // A negative type means the type is byte 0 of the slot's spawn data.
            spriteType = slotData[slotIdx][0];
        }
        
        Sprite sprite = null;
        int poolIdx = 0;
        
        // Find inactive sprite in pool
        for (; poolIdx < spritePools[spriteType].length; poolIdx++) {
            if (!(sprite = spritePools[spriteType][poolIdx]).active) {
                break;
            }
        }
        
        // When every pool entry is active, sprite still holds the last entry but no slot is
        // filled.
        if (poolIdx < spritePools[spriteType].length) {
            if (slotIdx < 0) {
                // Dynamic allocation
                for (int slot = firstDynamicSlot; slot < slots.length; slot++) {
                    // Dynamic sprites take the first empty slot from firstDynamicSlot on. With all
                    // 30 dynamic slots full, null is returned.
                    if (slots[slot] == null) {
                        slots[slot] = sprite.copyFor(slot);
                        // The pool entry is returned, while the slot holds what copyFor returns.
                        return sprite;
                    }
                }
                return null;
            } else {
                // Static slot allocation
                if (slots[slotIdx] != null) {
                    // An occupied or blocked static slot yields null, so repeated spawns for one
                    // slot are ignored.
                    return null;
                }
                
                if (!spawnBlocked[slotIdx]) {
                    sprite.slotIndex = slotIdx;
                    slots[slotIdx] = sprite.copyFor(slotIdx);
                    sprite.loadState(slotData[slotIdx]);
                    return sprite;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Return sprite to pool
     */
    public final void releaseSlot(int slotIdx) {
        if (slots[slotIdx] == null) {
            return;
        }
        
        slots[slotIdx].active = false;
        
        // Non-persistent sprites stay blocked from respawning in this slot until enterLevel resets
        // the flags.
        if (!slots[slotIdx].isPersistent()) {
            spawnBlocked[slotIdx] = true;
        }
        
        slots[slotIdx] = null;
        // Nulling the snapshot entry too keeps the rest of the current update pass from touching
        // the freed sprite.
        drawSlots[slotIdx] = null;
    }
    
    /**
     * Immediately free a sprite slot without blocking respawn
     */
    public final void clearSlot(int slotIdx) {
        if (slots[slotIdx] == null) {
            return;
        }
        // No block is set, so the slot can be spawned again.
        slots[slotIdx].active = false;
        slots[slotIdx] = null;
        drawSlots[slotIdx] = null;
    }
    
    /**
     * Perform trigger action based on type
     */
    public final void applyTrigger(int triggerIdx) {
        // Byte 0 is the type, bytes 10 to 17 the rectangle and parameters start at byte 18. Types
        // 0, 3 and 4 read up to byte 22, so their stored size must be at least 5.
        int triggerType = GameMIDlet.bytesToInt(triggerData[triggerIdx], 0, 1);
        // The flag is set before the action, so checkTrigger never fires this trigger again until
        // enterLevel clears the flags.
        triggered[triggerIdx] = true;
        
        switch (triggerType) {
            case 2: // Display message/dialogue
                // Byte 18 indexes messageOffsets, so it must be 0 to 6.
                messageIndex = messageOffsets[triggerData[triggerIdx][18]];
                state = 1;
                messageTimer = 10;
                break;
                
            case 0: // Set player drop position
                // Coordinates are stored as hundreds and units in two bytes, then shifted to 22.10
                // fixed point. For example, bytes 3 and 20 give 320 pixels, stored as 327680. Java
                // bytes are signed, so a byte above 127 reads as negative.
                int spawnX = (triggerData[triggerIdx][19] * 100 + triggerData[triggerIdx][20]) << 10;
                int spawnY = (triggerData[triggerIdx][21] * 100 + triggerData[triggerIdx][22]) << 10;
                
                Player player;
                (player = getPlayer()).dropX = spawnX;
                player.dropY = spawnY;
                player.flashTimer = 6;
                break;
                
            case 3: // Spawn enemy group
                int clusterX = (triggerData[triggerIdx][18] * 100 + triggerData[triggerIdx][19]) << 10;
                int clusterY = (triggerData[triggerIdx][20] * 100 + triggerData[triggerIdx][21]) << 10;
                Enemy.spawnGroup(clusterX, clusterY, triggerData[triggerIdx][22]);
                break;
                
            case 4: // Spawn object
                int objType = triggerData[triggerIdx][18];
                int objX = (triggerData[triggerIdx][19] * 100 + triggerData[triggerIdx][20]) << 10;
                int objY = (triggerData[triggerIdx][21] * 100 + triggerData[triggerIdx][22]) << 10;
                
                // Object types 2 and 3 are replaced before spawning; other types pass through.
                if (objType == 2) {
                    objType = Integer.MIN_VALUE;
                } else if (objType == 3) {
                    objType = 0x40000001;
                }
                
                GameObject.spawn(28, objType, objX, objY).slot = triggerIdx;
                break;
        }
    }
    
    // === SPRITE VISIBILITY & SORTING ===
    
    private void collectVisible() {
        visibleCount = 0;
        
        for (int idx = 0; idx < slots.length; idx++) {
            if (slots[idx] != null && slots[idx].active && slots[idx].isVisible()) {
                // visibleSprites holds 40, so no more than 40 sprites may be visible at once.
                visibleSprites[visibleCount++] = slots[idx];
            }
        }
    }
    
    private final void sortVisible() {
        // Selection sort into draw order; equal keys keep no fixed order.
        for (int i = 0; i < visibleCount - 1; i++) {
            int minIdx = i;
            
            for (int j = i + 1; j < visibleCount; j++) {
                if (isBefore(visibleSprites[j], visibleSprites[minIdx])) {
                    minIdx = j;
                }
            }
            
            if (i != minIdx) {
                Sprite temp = visibleSprites[i];
                visibleSprites[i] = visibleSprites[minIdx];
                visibleSprites[minIdx] = temp;
            }
        }
    }
    
    private final boolean isBefore(Sprite a, Sprite b) {
        if (a == null || b == null) {
            return false;
        }
        
        // Lower layers draw first. Within a layer a smaller posY plus the type's widths entry
        // draws first, so sprites lower on screen are painted over those above.
        if (a.layer == b.layer) {
            // Same layer: sort by Y position (z-ordering)
            return a.posY + (Sprite.widths[a.typeId] << 10) < b.posY + (Sprite.widths[b.typeId] << 10);
        }
        
        return a.layer < b.layer;
    }
    
    /**
     * Get spawn data for a slot
     */
    public final byte[] getSpawnData(int slotIdx) {
        return slotData[slotIdx];
    }
    
    /**
     * Dispose level and free all resources
     */
    public final void dispose() {
        instance.tileMap.clear();
        instance.tileMap = null;
        
        for (int i = 0; i < slots.length; i++) {
            slots[i] = null;
            drawSlots[i] = null;
        }
        
        // After dispose these static tables are null, so create must run before another update or
        // enterLevel.
        slots = null;
        drawSlots = null;
        
        for (int j = 0; j < visibleSprites.length; j++) {
            visibleSprites[j] = null;
        }
        
        Player player;
        if ((player = getPlayer()) != null) {
            // Player targets are released while the pools still exist.
            player.releaseTargets();
        }
        
        // Starts at 1 so the player's pool survives disposal.
        for (int k = 1; k < spritePools.length; k++) {
            if (spritePools[k] != null) {
                for (int m = 0; m < spritePools[k].length; m++) {
                    spritePools[k][m] = null;
                }
                spritePools[k] = null;
            }
        }
        
        for (int n = 0; n < cellSpawnsB.length; n++) {
            cellSpawnsB[n] = null;
        }
        
        cellSpawnsB = null;
        
        for (int i1 = 0; i1 < slotData.length; i1++) {
            slotData[i1] = null;
        }
        
        slotData = null;
        
        for (int j2 = 0; j2 < triggerData.length; j2++) {
            triggerData[j2] = null;
        }
        
        triggerData = null;
        triggered = null;
        spawnBlocked = null;
        globalSlots = null;
        
        System.gc();
    }

    
    /**
     * Load sprite group from resource
     */
    private static void loadSpriteGroup(int spriteType, int spriteCount) {
        // Several sprite types share a pool ID, so a loaded pool is never reloaded. Types mapped
        // to pool 0 do nothing once the player is loaded.
        if (spritePools[spriteType] != null) {
            return;
        }
        
        spritePools[spriteType] = new Sprite[spriteCount];
        
        for (int i = 0; i < spriteCount; i++) {
            if (spriteType == 32) {
                // Pool 32 reads its data from entry 0.
                spritePools[spriteType][i] = Renderer.createSprite(spriteType, SpriteLoader.readData(0));
            } else {
                spritePools[spriteType][i] = Renderer.createSprite(spriteType, SpriteLoader.readData(spriteType));
            }
        }
    }
    
    
    /**
     * Initialize sprite types
     */
    public static final void initSpriteTypes(int spriteType) {
        // Each row is {pool ID, pool size} for one sprite type; type 13, for example, loads 35
        // sprites into pool 13.
        int[][] spriteTypeInfo = {
            {0, 1}, {1, 30}, {2, 10}, {3, 10}, {0, 5}, {0, 5},
            {6, 15}, {7, 15}, {8, 10}, {9, 20}, {10, 25}, {11, 12},
            {0, 20}, {13, 35}, {14, 15}, {0, 10}, {16, 1}, {17, 1},
            {0, 5}, {0, 5}, {0, 24}, {0, 7}, {0, 10}, {0, 5},
            {24, 10}, {0, 5}, {0, 4}, {27, 5}, {28, 1}, {0, 1},
            {30, 1}, {31, 1}, {32, 8}
        };
        
        if (spriteType != 32) {
            SpriteLoader.prepare(spriteTypeInfo[spriteType][0]);
        }
        
        loadSpriteGroup(spriteTypeInfo[spriteType][0], spriteTypeInfo[spriteType][1]);
    }
    
    /**
     * Create GameLevel for indexed level
     */
    public static final GameLevel create(Renderer renderer, int levelIndex) {
        instance = new GameLevel();
        instance.tileMap = new TileGrid(176, 172);
        instance.renderer = renderer;
        levelId = levelIndex;
        
        try {
            // Fields are read in file order; moving any read shifts every later field.
            InputStream stream = GameMIDlet.openResource("/res/s.bin", levelIndex);
            
            // Load cell dimensions
            instance.cellWidth = GameMIDlet.readValue(stream);
            instance.cellHeight = GameMIDlet.readValue(stream);
            
            // Skip one byte
            stream.read();
            
            // Unused value
            GameMIDlet.readByte(stream);
            
            // Load tileset
            byte tilesetIndex = GameMIDlet.readByte(stream);
            instance.tileMap.setTileset(tilesetIndex, 0, 1);
            
            // Load cell ranges
            linkCount = stream.read();
            // cellRanges has 32 rows, so linkCount must not exceed 32.
            for (int i = 0; i < linkCount; i++) {
                cellRanges[i][0] = GameMIDlet.readByte(stream);
                byte offset = GameMIDlet.readByte(stream);
                cellRanges[i][1] = offset + GameMIDlet.readByte(stream);
            }
            
            // Load trigger definitions
            int triggerCount;
            // The count is a signed byte, so at most 127 triggers.
            triggerData = new byte[triggerCount = GameMIDlet.readByte(stream)][];
            triggered = new boolean[triggerCount];
            
            for (int i = 0; i < triggerCount; i++) {
                int triggerSize = GameMIDlet.readByte(stream);
                // Each trigger has 18 fixed bytes plus triggerSize parameter bytes.
                triggerData[i] = new byte[triggerSize + 18];
                stream.read(triggerData[i]);
            }
            
            // Load sprite slot definitions
            firstDynamicSlot = stream.read();
            int staticSlotCount = firstDynamicSlot;
            
            // Static slots come first, followed by 30 slots for dynamic sprites.
            slots = new Sprite[staticSlotCount + 30];
            drawSlots = new Sprite[staticSlotCount + 30];
            slotData = new byte[staticSlotCount][];
            spawnBlocked = new boolean[staticSlotCount];
            
            for (int i = 0; i < staticSlotCount; i++) {
                // Each slot has 7 fixed bytes plus the stored size.
                int dataSize = GameMIDlet.readByte(stream) + 7;
                slotData[i] = new byte[dataSize];
                stream.read(slotData[i]);
            }
            
            // Load per-cell trigger lists
            instance.cellCount = (instance.tileMap.heightTiles() / instance.cellHeight) * (instance.tileMap.widthTiles() / instance.cellWidth);
            // The cell count uses the map size, so the tileset must be set before this line.
            cellSpawnsA = new byte[instance.cellCount][];
            
            for (int i = 0; i < instance.cellCount; i++) {
                byte spawnCount = GameMIDlet.readByte(stream);
                // A count of zero or below leaves the cell's list null; every reader checks for
                // null.
                if (spawnCount > 0) {
                    cellSpawnsA[i] = new byte[spawnCount];
                    stream.read(cellSpawnsA[i]);
                }
            }
            
            // Load global spawns (level-wide)
            instance.globalCount = GameMIDlet.readByte(stream);
            globalSlots = new byte[instance.globalCount];
            stream.read(globalSlots);
            
            // Load per-cell sprite slot lists
            cellSpawnsB = new byte[instance.cellCount][];
            for (int i = 0; i < instance.cellCount; i++) {
                // Unlike the trigger lists, this count is read unsigned, up to 255.
                int spawnCount = stream.read();
                if (spawnCount > 0) {
                    cellSpawnsB[i] = new byte[spawnCount];
                    stream.read(cellSpawnsB[i]);
                }
            }
            
            stream.close();
        } catch (Exception e) {
            // Any read or parse failure returns null.
            return null;
        }
        
        return instance;
    }
}
