/*
 * Runs a scripted squad whose per-tick behaviour is chosen by GameWorld.levelIndex; levels 0, 1, 5
 * and 9 have scripts. spawn(slot) clears the motion fields and places the sprite from that slot's
 * row in a per-level offset table, relative to the player or the camera. It also sets counter,
 * facing and state. onTick decrements counter each tick and uses its value as a script clock. Slot
 * 0 leads: it fires shots and effects, moves the camera on level 9, and ends the script by moving
 * the player to its own position and vanishing. Other slots attack until onMessage dismisses them
 * through states 33 and 36.
 */
package game;

/**
 * Scripted squad member for several levels; behaviour branches on GameWorld.levelIndex. Positions and
 * speeds are fixed point with 1024 units per pixel, so 5120 is 5 px.
 */
public final class EnemySprite extends Sprite
{
    /**
     * Sets up nothing beyond the field initializers; the per-level position, state and counter
     * come from spawn.
     */
    public EnemySprite (int id, DataLoader loader)
    {
        super(id, loader);
    }
    /**
     * Passed to GameMIDlet.randomOffset to scatter level 1 hit points around this sprite; 20480 is
     * 20 px.
     */
    public static int jitter = 20480;
    /**
     * On level 5, members act only while more than 30 px above the tile map's bottom edge. On
     * level 0, they act only while posX exceeds 30 px.
     */
    public static int edgeLimit = 30720;
    /**
     * Dismissal distance of 70 px: from the camera's top edge on level 5, and from the right edge
     * at cameraX + 240 px on level 0.
     */
    public static int minGap = 71680;
    /**
     * countdownAttack decrements attacksLeft once per finished state 23 animation. Starting from
     * 3, the frame replays at 2 and 1 and switches to state 6 at 0.
     */
    public static int maxCooldown = 3;
    /**
     * Random spreads for the leader's hit points: 130 px and 70 px. Level 5 uses X horizontally,
     * while level 0 swaps the two.
     */
    public int spawnSpreadX = 133120;
    public int spawnSpreadY = 71680;
    /**
     * On level 9, the leader scrolls cameraX right by 7 px per tick and clamps it at this 200 px
     * limit.
     */
    public int maxScrollX = 204800;
    public int animId;
    public int facing;
    /**
     * Direction index for setMirroredFrame, taken from startAttack (2 or 4), attackPatterns (0 to
     * 7) or directionTo.
     */
    public int targetDir;
    public int state;
    /**
     * Slot from spawn, where 0 is the leader. It indexes the per-level tables, so it must fit the
     * table in use: 6 rows for spawnOffsets and attackPatterns, 8 for the attack offsets, and 7
     * for the level 9 tables.
     */
    public int index;
    public int attacksLeft;
    public int fireChance = 35; // 1 in N chance per shot that the target reacts
    /**
     * The distance is measured in whole pixels, so 10000 is a 100 px radius.
     */
    public int detectRange = 10000; // squared distance below which a target is acquired
    /**
     * Set only by acquireTarget; null when no type-1 object is in range.
     */
    Monster target;
    /**
     * Used on level 9 only. Entry 0 is never read because the leader returns before the landing
     * check.
     */
    public int[] laneHeights = {0, 257, 252, 243, 226, 270, 278}; // landing height per slot, in pixels
    /**
     * Level 9 carrier object that update keeps 10 px above this sprite until the sprite lands.
     */
    Character platform;
    /**
     * Level 1 offsets in 5 px units; for example, slot 0 {-6, -6} starts 30 px left of and 30 px
     * above the player.
     */
    public int[][] spawnOffsets = {{-6, -6}, {0, -6}, {6, -6}, {-6, 6}, {0, 6}, {6, 6}};
    /**
     * Level 5 offsets in 5 px units; for example, slot 0 {0, 53} starts 265 px below the player.
     */
    public int[][] attackOffsetsA = {{0, 53}, {-8, -8}, {9, -11}, {-14, 0}, {-9, 6}, {-10, 12}, {6, 13}, {11, 17}};
    /**
     * Level 0 offsets in 5 px units; for example, slot 0 {-60, 0} starts 300 px left of the
     * player.
     */
    public int[][] attackOffsetsB = {{-60, 0}, {-4, 8}, {-7, 0}, {-15, -14}, {-23, -10}, {-15, 10}, {-28, 3}, {-35, 0}};
    /**
     * On level 9, counter starts at 200, so slot 1 is dismissed after 105 ticks, when counter
     * reaches 95.
     */
    public int[] stateTimeouts = {0, 95, 100, 125, 110, 130, 140}; // counter value at which each slot is dismissed
    public int[][] hoverOffsets = {{-10, -10}, {3, -5}, {8, -7}, {17, -10}, {21, -14}, {21, -16}, {28, -17}}; // start offsets relative to the camera
    Player player;
    /**
     * One row per slot holding three candidate targetDir values, of which pickAttackPattern draws
     * one.
     */
    public int[][] attackPatterns = {
        {4, 4, 3},
        {4, 5, 3},
        {1, 2, 3},
        {0, 0, 1},
        {7, 0, 1},
        {2, 3, 1}
    };
    /**
     * Requires slot to be within the table used by the current level. Other levels only get the
     * reset fields and a frame.
     */
    public void spawn (int slot)
    {
        velY = 0;
        velX = 0;
        speedY = 0;
        speedX = 0;
        accelY = 0;
        accelX = 0;
        minX = 0;
        flags = Sprite.typeCategory[type];
        maxX = 0;
        minY = 0;
        maxY = 0;
        startY = 0;
        startX = 0;
        timer = 0;
        tint = 0;
        looping = true;
        boss = 0;
        blocking = false;
        imageIndex = 0;
        target = null;
        player = this.world.getPlayer();
        index = slot;
        attacksLeft = maxCooldown;
        animId = 39;
        if (GameWorld.levelIndex == 1) {
            // Each offset unit is 5120, or 5 px. Slot 2 {6, -6} therefore starts 30 px right of
            // and 30 px above the player.
            posX = player.posX + spawnOffsets[slot][0] * 5120;
            posY = player.posY + spawnOffsets[slot][1] * 5120;
            speedX = 5120;
            speedY = 0;
            // Starts the 70-tick level 1 script, whose events fire at counter values 53, 50, 49 -
            // index, 10 and below 0.
            counter = 70;
            facing = 1;
            state = 3;
        }
        else if (GameWorld.levelIndex == 5) {
            posX = player.posX + attackOffsetsA[slot][0] * 5120;
            posY = player.posY + attackOffsetsA[slot][1] * 5120;
            speedX = 0;
            speedY = -5120;
            counter = 70;
            facing = 2;
            state = 3;
        }
        else if (GameWorld.levelIndex == 0) {
            counter = 70;
            facing = 1;
            state = 3;
            posX = player.posX + attackOffsetsB[slot][0] * 5120;
            posY = player.posY + attackOffsetsB[slot][1] * 5120;
            speedX = 5120;
            speedY = 0;
        }
        else if (GameWorld.levelIndex == 9) {
            // Level 9 runs a longer, 200-tick script and starts in state 0.
            counter = 200;
            facing = 1;
            state = 0;
            posX = GameScreen.cameraX + hoverOffsets[slot][0] * 5120;
            posY = GameScreen.cameraY + hoverOffsets[slot][1] * 5120;
            // The leader stays still, while the others move at 5120 on both axes until they pass
            // their lane height.
            if (index == 0) {
                speedX = 0;
                speedY = 0;
            }
            else {
                speedX = 5120;
                speedY = 5120;
            }
            // The carrier starts 10 px above the sprite, matching the offset update applies on
            // later ticks.
            platform = (Character)GameWorld.getInstance().spawnObject(21, -1);
            platform.reset(0, posX, posY - 10240);
        }
        // Level 9 starts on frame 0, while the other levels start on one of four random frames.
        if (GameWorld.levelIndex == 9) {
            setDirectionalFrame(animId, state, facing, 0);
        }
        else {
            setDirectionalFrame(animId, state, facing, GameMIDlet.random(4));
        }
    }
    /**
     * Ignores msg and from. The leader and sprites already in state 33 or 36 are not dismissed
     * again. Others step once along directionVelocities[facing], stop, play the state 33 animation
     * and spawn effect 13.
     */
    public void onMessage (int msg, Sprite from)
    {
        if (index != 0 && state != 36 && state != 33) {
            posX += Sprite.directionVelocities[facing][0];
            posY += Sprite.directionVelocities[facing][1];
            state = 33;
            GameMIDlet.playSound(3, 1, 200);
            speedY = 0;
            speedX = 0;
            setDirectionalFrame(animId, state, facing, 0);
            Character.spawnAt(13, 3, posX, posY);
        }
    }
    public void onTick()
    {
        // Runs before any branch, so state 36 loses 2 per tick. From 8, the sprite vanishes on the
        // fourth tick.
        --counter;
        if (state == 33) {
            if (isAnimDone()) {
                state = 36;
                counter = 8;
                setDirectionalFrame(animId, state, facing, 0);
            }
        }
        else if (state == 36) {
            if (--counter <= 0) {
                vanish();
            }
        }
        else if (GameWorld.levelIndex == 1) {
            // At 53, the leader plays a sound and places an effect on the right screen edge at the
            // player's height.
            if (index == 0 && counter == 53) {
                GameMIDlet.playSound(4, 1, 200);
                spawnEffect(6, 0, GameScreen.cameraX + (240 << 10), player.posY);
            }
            // This check is separate from the chain below it. Below 48, slots alternate ticks by
            // index parity, drawing a line from a random point on the right edge to a jittered
            // point near the sprite.
            if (counter < 48 && counter % 2 == index % 2) {
                int hitX = posX + GameMIDlet.randomOffset(jitter);
                int hitY = posY + GameMIDlet.randomOffset(jitter);
                GameMIDlet.playSound(2, 1, 200);
                this.world.addLine(GameScreen.cameraX + (240 << 10), GameScreen.cameraY + (GameMIDlet.random(284) << 10), hitX, hitY);
                Character.spawnAt(13, 2, hitX, hitY);
            }
            if (counter == 50) {
                state = 0;
                speedY = 0;
                speedX = 0;
                setDirectionalFrame(animId, state, facing, 0);
            }
            else if (counter == 49 - index) {
                state = 23;
                pickAttackPattern();
                setMirroredFrame(animId, state, targetDir, GameMIDlet.random(2));
            }
            else if (counter < 43 && counter > 10) {
                // Between 42 and 11, each non-leader has a 1 in 25 chance per tick of being
                // dismissed.
                if (index != 0 && GameMIDlet.random(25) == 0) {
                    onMessage(0, null);
                }
                else if (isAnimDone()) {
                    countdownAttack();
                }
            }
            else if (counter == 10) {
                // Any non-leader still active at 10 is dismissed, so only the leader reaches the
                // negative-counter exit.
                if (index != 0) {
                    onMessage(0, null);
                }
            }
            else if (counter < 10 && counter > 0) {
                if (isAnimDone()) {
                    countdownAttack();
                }
            }
            else if (counter < 0) {
                // Ends the level 1 script by handing the leader's position to the player.
                player.setPosition(posX, posY);
                vanish();
            }
        }
        else if (GameWorld.levelIndex == 5) {
            // The leader returns from this branch every tick, so the member logic below never runs
            // for slot 0.
            if (index == 0) {
                // Hit points land 20 to 150 px right of the camera and 100 to 170 px below its
                // top. Shots come from random points on the top edge, with a bullet every fourth
                // frame.
                int hitX = GameScreen.cameraX + 20480 + GameMIDlet.random(spawnSpreadX);
                int hitY = GameScreen.cameraY + 102400 + GameMIDlet.random(spawnSpreadY);
                GameMIDlet.playSound(2, 1, 200);
                if (this.screen.frameCount % 4 == 0) {
                    Bullet.spawn(10, 0, hitX, hitY, 0, 0, 0, 0, false);
                }
                this.world.addLine(GameScreen.cameraX + (GameMIDlet.random(240) << 10), GameScreen.cameraY, hitX, hitY);
                Character.spawnAt(13, 2, hitX, hitY);
                if (counter == 55) {
                    Bullet.spawnFromEdge(2, player.posX, GameScreen.cameraY + 30720);
                }
                else if (counter == 50) {
                    GameMIDlet.playSound(4, 1, 200);
                    spawnEffect(0, 0, player.posX, GameScreen.cameraY);
                }
                else if (counter < 0) {
                    player.setPosition(posX, posY);
                    vanish();
                }
                return;
            }
            // Members still present when counter goes negative are dismissed.
            if (counter < 0) {
                onMessage(0, null);
                return;
            }
            // Near the bottom edge, members do nothing and keep the speed they already have.
            if ((GameWorld.getInstance().tileMap.getHeight() << 10) - posY > edgeLimit) {
                // Dismissed with a 1 in 35 chance per tick, or once the sprite is within 70 px of
                // the camera's top.
                if (GameMIDlet.random(35) == 0 || posY - GameScreen.cameraY < minGap) {
                    onMessage(0, null);
                    return;
                }
                // After each finished animation, state 3 starts an attack 3 times in 4. State 23
                // returns to state 3 at speedY -5120 once in 3, and otherwise attacks again.
                if (isAnimDone()) {
                    switch (state) {
                        case 3: {
                            if (GameMIDlet.random(4) != 0) {
                                startAttack();
                                break;
                            }
                            break;
                        }
                        case 23: {
                            if (GameMIDlet.random(3) == 0) {
                                state = 3;
                                speedY = -5120;
                                setDirectionalFrame(animId, state, facing, 0);
                                break;
                            }
                            startAttack();
                            break;
                        }
                    }
                }
            }
        }
        else if (GameWorld.levelIndex == 0) {
            if (index == 0) {
                int hitX = GameScreen.cameraX + 20480 + GameMIDlet.random(spawnSpreadY);
                int hitY = GameScreen.cameraY + 20480 + GameMIDlet.random(spawnSpreadX);
                GameMIDlet.playSound(2, 1, 200);
                if (this.screen.frameCount % 4 == 0) {
                    Bullet.spawn(10, 0, hitX, hitY, 0, 0, 0, 0, false);
                }
                this.world.addLine(GameScreen.cameraX + (240 << 10), GameScreen.cameraY + (GameMIDlet.random(284) << 10), hitX, hitY);
                Character.spawnAt(13, 2, hitX, hitY);
                if (counter == 55) {
                    Bullet.spawnFromEdge(1, GameScreen.cameraX + (200 << 10), player.posY - 30720);
                }
                else if (counter == 50) {
                    GameMIDlet.playSound(4, 1, 200);
                    spawnEffect(0, 0, player.posX, GameScreen.cameraY);
                }
                else if (counter < 0) {
                    player.setPosition(posX, posY);
                    vanish();
                }
                return;
            }
            if (counter < 0) {
                onMessage(0, null);
                return;
            }
            if (posX > edgeLimit) {
                if (GameMIDlet.random(30) == 0 || GameScreen.cameraX + (240 << 10) - posX < minGap) {
                    onMessage(0, null);
                    return;
                }
                if (isAnimDone()) {
                    switch (state) {
                        case 3: {
                            if (GameMIDlet.random(4) != 0) {
                                startAttack();
                                break;
                            }
                            break;
                        }
                        case 23: {
                            if (GameMIDlet.random(4) == 0) {
                                state = 3;
                                speedX = 5120;
                                setDirectionalFrame(animId, state, facing, 0);
                                break;
                            }
                            startAttack();
                            break;
                        }
                    }
                }
            }
        }
        else if (GameWorld.levelIndex == 9) {
            // Level 9 leader script: scroll right through ticks 199 to 166, back left through 129
            // to 98, then up through 97 to 71.
            if (index == 0) {
                if (counter == 199) {
                    Bullet.spawnFromEdge(1, GameScreen.cameraX, GameScreen.cameraY + (142 << 10));
                }
                else if (counter == 80) {
                    Bullet.spawnFromEdge(0, player.posX, GameScreen.cameraY);
                    facing = 0;
                    posX = player.posX;
                    posY = player.posY;
                    speedX = 0;
                    speedY = 4096;
                    setDirectionalFrame(animId, state, facing, 0);
                }
                if (counter > 165) {
                    if (GameScreen.cameraX < maxScrollX) {
                        // Twenty-nine steps of 7168 would give 207872, which is clamped to 204800.
                        // The 34 ticks above 165 are enough to reach the limit.
                        GameScreen.cameraX += 7168;
                        GameScreen.cameraX = Math.min(GameScreen.cameraX, maxScrollX);
                    }
                }
                else if (counter < 130 && counter > 97) {
                    if (GameScreen.cameraX > 0) {
                        GameScreen.cameraX -= 7168;
                        GameScreen.cameraX = Math.max(GameScreen.cameraX, 0);
                    }
                }
                else if (counter > 70 && counter <= 97) {
                    if (GameScreen.cameraY > 0) {
                        GameScreen.cameraY -= 7168;
                        GameScreen.cameraY = Math.max(GameScreen.cameraY, 0);
                    }
                }
                else if (counter < 65) {
                    // Below 65, the leader releases its carrier, hands its position to the player
                    // and vanishes. The vanish keeps this block from running again.
                    platform.setFrame(1, 0);
                    platform = null;
                    player.setPosition(posX, posY);
                    vanish();
                }
                return;
            }
            // Landing happens once posY passes the slot's lane, for example 257 px for slot 1. The
            // sprite is clamped, stopped and its carrier released. Clearing platform stops update
            // from moving the carrier.
            if (posY > laneHeights[index] << 10) {
                posY = laneHeights[index] << 10;
                speedY = 0;
                speedX = 0;
                platform.setFrame(1, 0);
                platform = null;
                state = 0;
                setMirroredFrame(animId, state, targetDir, 0);
            }
            // Landed members search for a target in state 0. In state 23, each tick on animation
            // frame 1 plays a sound and makes the target flinch with a 1 in fireChance chance. A
            // finished animation returns the member to state 0.
            if (platform == null) {
                if (state == 0) {
                    acquireTarget();
                }
                else if (state == 23) {
                    if (animCurrent == 1) {
                        GameMIDlet.playSound(4, 1, 200);
                        if (target != null && GameMIDlet.random(fireChance) == 0) {
                            target.flinch();
                        }
                    }
                    if (isAnimDone()) {
                        state = 0;
                        setDirectionalFrame(animId, state, facing, 0);
                    }
                }
                // The check is for equality, so the timeout only dismisses a member that has
                // already landed when counter reaches that value.
                if (counter == stateTimeouts[index]) {
                    onMessage(0, null);
                }
            }
        }
    }
    /**
     * Takes the first active type-1 object in array order that is within range, not the nearest
     * one. It writes scratch distances into that object's startX, startY and maxY.
     */
    public boolean acquireTarget()
    {
        // Clearing target first means a failed search leaves it null and state unchanged.
        target = null;
        for (int i = 0; i < GameWorld.objBackup.length; ++i) {
            Sprite o;
            if ((o = GameWorld.objBackup[i]) != null && o != this && o.active && o.type == 1) {
                o.startX = Math.abs(posX - o.posX);
                o.startY = Math.abs(posY - o.posY);
                // Shifting by 10 drops sub-pixel parts before squaring. A target 60 px across and
                // 80 px down gives 3600 + 6400 = 10000, which is not below detectRange, so it is
                // not taken.
                o.maxY = square(Math.abs((posX >> 10) - (o.posX >> 10))) + square(Math.abs((posY >> 10) - (o.posY >> 10)));
                if (o.maxY < detectRange) {
                    targetDir = directionTo(this, o);
                    // Halving maps the direction to the coarser facing index; for example,
                    // targetDir 5 gives facing 2.
                    facing = targetDir / 2;
                    state = 23;
                    setMirroredFrame(animId, state, targetDir, 0);
                    // The cast assumes the type-1 object is a Monster; any other class would throw
                    // ClassCastException.
                    target = (Monster)o;
                    return true;
                }
            }
        }
        return false;
    }
    public void update()
    {
        // The carrier is moved after super.update, so it follows this tick's updated position.
        super.update();
        if (platform != null) {
            platform.posX = posX;
            platform.posY = posY - 10240;
        }
        // Only the level 5 leader runs actor collision.
        if (GameWorld.levelIndex == 5 && index == 0) {
            collideWithActors();
        }
    }
    /**
     * Used by members on levels 5 and 0. Level 0 attacks in direction 2 and the others in
     * direction 4, with movement stopped during the attack.
     */
    public void startAttack()
    {
        state = 23;
        if (GameWorld.levelIndex == 0) {
            targetDir = 2;
        }
        else {
            targetDir = 4;
        }
        speedY = 0;
        speedX = 0;
        setMirroredFrame(animId, state, targetDir, 0);
    }
    /**
     * Alternates between a burst of state 23 animations, counted down from maxCooldown, and one
     * state 6 animation. Leaving state 6 draws a fresh direction from attackPatterns.
     */
    public void countdownAttack()
    {
        if (state == 6) {
            attacksLeft = maxCooldown;
            state = 23;
            pickAttackPattern();
            setMirroredFrame(animId, state, targetDir, 0);
        }
        else if (state == 23) {
            if (--attacksLeft <= 0) {
                state = 6;
                setDirectionalFrame(animId, state, facing, 0);
            }
            else {
                setMirroredFrame(animId, state, targetDir, 0);
            }
        }
    }
    public void pickAttackPattern()
    {
        // Reads attackPatterns[index], so index must be below 6, which holds on level 1, where
        // spawnOffsets also has 6 rows.
        targetDir = attackPatterns[index][GameMIDlet.random(3)];
    }
}
