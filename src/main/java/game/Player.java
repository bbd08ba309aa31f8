/*
 * Drives the player sprite: positions are fixed point with 10 fractional bits, so `x << 10` is x
 * pixels. Each tick, onTick runs a state machine keyed by `state`. Key presses reach handleInput,
 * which sets speeds, switches weapon (`stage` 0, 39 or 78), fires, throws bombs or enters ability
 * mode. update then moves posX/posY one tile at a time through the collide methods, which write
 * pendingX/pendingY and may call snapToFreeTile. findTarget writes distance fields into candidate
 * sprites, and fireShot, faceTarget and the two comparison helpers read them back afterwards.
 */
package game;

// Player-controlled entity: movement, weapons, targeting and tile collision.
public final class Player extends Sprite {
    /**
     * Chosen by findTarget, or faced by faceTarget. Any walk key clears it. dropTarget runs after
     * each weapon 0/1 shot and keeps it only while it is still a ready type 1–3 sprite.
     */
    Sprite target;
    /**
     * Non-null while in state 28. Type 18/19 units feed animCurrent in onTick, and a type 4 object
     * blocks all damage and hides the player. update does nothing at all while this is set.
     */
    Sprite interaction;
    /**
     * Effect that exists only for ability 3 while in state 100. handleAbilityKeys moves it,
     * clampCursor keeps it inside the camera window, and it is vanished on confirm or cancel.
     */
    Sprite cursor;
    Character pickupPopup;
    /**
     * Indexed by weapon = stage / 39 (stage 0→0, 39→1, 78→2). Column 0 is rounds left in the clip,
     * column 1 is spare reloads.
     */
    public int[][] ammo = new int[3][2];
    public int bombs;
    /**
     * Weapon and animation base: 0, 39 or 78. Key 4096 cycles it, and it is added to state and
     * direction when frames are picked.
     */
    public int stage;
    public int state;
    /**
     * State to return to when the ability mode (state 100) is confirmed or cancelled.
     */
    public int savedState;
    /**
     * facing is one of eight directions 0–7, and direction is one of four (0 = +y, 1 = +x, 2 = −y,
     * 3 = −x). syncFacing keeps facing = direction * 2.
     */
    public int facing;
    public int direction;
    /**
     * Per-step fixed-point moves computed by the collide methods. update adds them to posX/posY
     * and zeroes them after every step.
     */
    public int pendingX;
    public int pendingY;
    public int health;
    /**
     * While above 0, onMessage ignores hits and isReady is false. update lowers it once per
     * update, so it can go below 0.
     */
    public int invulnTimer;
    /**
     * Static, so the ability and its remaining charges are shared by every Player instance.
     */
    public static int ability;
    public static int abilityCharges;
    public int lives;
    public int score;
    public int rescues;
    public int progress;
    /**
     * Countdown that update lowers once per update. collectPickup counts pickups as consecutive
     * only while it is still above 0.
     */
    public int comboTimer;
    public int comboCount;
    public boolean ready;
    /**
     * Score per pickup kind, indexed by the pickup argument of collectPickup (0–3).
     */
    public int[] scoreValues = {20, 50, 100, 100};
    /**
     * Indexed by sprite type (34 entries, types 0–33) and read only by isTargetPreferred, where a
     * higher value makes a bomb target win.
     */
    public byte[] priority = {0, 4, 4, 4, 0, 6, 0, 0, 3, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 5, 0, 0, 0, 0, 0, 0,
            0, 0};
    /**
     * Scratch for one update: tilesX/Y counts the tile columns/rows the leading edge touches from
     * start to end, including the starting one. stepsX/Y counts the steps still left. remainderX/Y
     * is the fixed-point offset of the end point inside its last tile.
     */
    public int tilesX;
    public int tilesY;
    public int stepsX;
    public int stepsY;
    public int remainderX;
    public int remainderY;

    public Player(final int type, final DataLoader loader) {
        super(type, loader);
    }

    @Override
    protected final boolean load(final byte[] data) {
        // With data, this is a full setup that restores lives, score and progress from saved
        // values and creates the pickupPopup. Without data, combat state is reset, but lives, score,
        // progress, position and pickupPopup are kept, with 6 ticks of invulnerability.
        if (data != null) {
            super.load(data);
            boss = 0;
            health = 20;
            // lives, score and progress are read before resetAmmo and setBombCount because both of
            // those look at progress.
            lives = GameMIDlet.getRecord(2);
            score = GameMIDlet.getRecord(4);
            progress = GameMIDlet.getRecord(3);
            this.resetAmmo();
            this.setBombCount();
            stage = 39;
            state = 0;
            // The starting direction is taken from animCount of the loaded data, and syncFacing
            // then derives facing from it.
            direction = this.animCount;
            this.syncFacing();
            ready = false;
            this.target = null;
            this.interaction = null;
            this.cursor = null;
            // Created once here at the origin and kept hidden. collectPickup later unhides it and
            // sets its frame.
            this.pickupPopup = Character.spawnAt(29, 0, 0, 0);
            this.pickupPopup.hidden = true;
            invulnTimer = 0;
            rescues = 0;
            comboTimer = 0;
            comboCount = 0;
            this.setDirectionalFrame(stage, state, direction, 0);
        } else {
            health = 20;
            this.resetAmmo();
            this.setBombCount();
            stage = 39;
            state = 0;
            direction = 1;
            this.target = null;
            this.interaction = null;
            this.cursor = null;
            // timer and invulnTimer both start at 6, so a respawned player cannot be hit for its
            // first 6 updates.
            timer = 6;
            invulnTimer = 6;
            rescues = 0;
            comboTimer = 0;
            comboCount = 0;
            world.healthBar = 140;
            this.syncFacing();
            this.setDirectionalFrame(stage, state, direction, 0);
            world.needsRedraw = true;
        }
        return true;
    }

    /**
     * Overwrites the current bomb count instead of adding to it: 9 once progress reaches 9,
     * otherwise 5.
     */
    public final void setBombCount() {
        if (progress >= 9) {
            this.bombs = 9;
        } else {
            this.bombs = 5;
        }
    }

    /**
     * Refills clips and reserves from defaultAmmo. Progress doubles reserves by a left shift: at
     * progress 3 weapon 1 goes from 5 to 10 reserves, and at progress 6 weapon 2 also goes from 4
     * to 8.
     */
    public final void resetAmmo() {
        for (int i = 0; i < this.defaultAmmo.length; ++i) {
            for (int j = 0; j < this.defaultAmmo[i].length; ++j) {
                this.ammo[i][j] = this.defaultAmmo[i][j];
            }
        }
        if (progress >= 3) {
            this.ammo[1][1] <<= 1;
        }
        if (progress >= 6) {
            this.ammo[2][1] <<= 1;
        }
    }

    /**
     * Per weapon {clip size, reserve}. reload refills column 0 from here and never lowers weapon
     * 0's reserve, so its 99 never runs out.
     */
    public int[][] defaultAmmo = { {6, 99}, {20, 5}, {1, 4} };

    /**
     * Applies a hit from another sprite. Damage, sound, 15 updates of invulnerability, the hurt
     * state 33 and a knockback step all come from one call. For example, hitType 2 takes health
     * from 20 to 17.
     */
    public final void onMessage(final int hitType, final Sprite source) {
        if (this.interaction != null && this.interaction.type == 4) {
            return;
        }
        // The same conditions as isReady: no damage while world.state is 4, while already in hurt
        // state 33 or dying state 36, or while invulnerable.
        if (world.state != 4 && health > 0 && state != 33 && state != 36 && invulnTimer <= 0) {
            if (hitType == 2) {
                health -= 3;
            } else {
                // hitType 2 always costs 3. Other types take their amount from Sprite.hitDamage.
                health -= Sprite.hitDamage[hitType];
            }
            world.needsRedraw = true;
            if (health > 0) {
                GameMIDlet.playSound(6, 1, 200);
            } else {
                GameMIDlet.playSound(7, 1, 200);
            }
            invulnTimer = 15;
            // In state 28, surviving the hit keeps the interaction and skips knockback. A fatal
            // hit releases a type 18 or 19 unit by resetting its subState (10 or 0), counter,
            // state and facing before the player is knocked down.
            if (state == 28) {
                if (hitType != 4 && hitType != 5) {
                    Character.spawnAt(13, 3, posX, posY);
                }
                if (health > 0) {
                    return;
                }
                final Unit unit;
                if ((unit = (Unit) this.interaction).type == 19 || unit.type == 18) {
                    if (unit.type == 18) {
                        unit.subState = 10;
                    } else {
                        unit.subState = 0;
                    }
                    unit.counter = 0;
                    unit.state = 0;
                    unit.setDirection(facing, 0);
                    this.interaction = null;
                }
            }
            // Both branches stop the player and enter state 33. Hit types 0, 1 and 3 also spawn
            // effect 13 variant 3 at the player.
            switch (hitType) {
                default: {
                    state = 33;
                    speedY = 0;
                    speedX = 0;
                    this.setDirectionalFrame(stage, state, direction, 0);
                    break;
                }
                case 0:
                case 1:
                case 3: {
                    state = 33;
                    speedY = 0;
                    speedX = 0;
                    this.setDirectionalFrame(stage, state, direction, 0);
                    Character.spawnAt(13, 3, posX, posY);
                    break;
                }
            }
            // Knockback of one directionVelocities entry along direction, applied only if canMoveTo
            // accepts it.
            if (this.canMoveTo(posX + Sprite.directionVelocities[direction][0], posY + Sprite.directionVelocities[direction][1])) {
                posX += Sprite.directionVelocities[direction][0];
                posY += Sprite.directionVelocities[direction][1];
            }
        }
    }

    @Override
    public final void onTick() {
        if (world.state == 3 || world.state == 4) {
            return;
        }
        switch (state) {
            case 3: {
                this.handleInput();
                break;
            }
            case 0: {
                this.handleInput();
                break;
            }
            case 9: {
                // State 9 is set by keys 128 and 256. It keeps its side speed until the animation
                // ends, then stops in state 0.
                if (this.isAnimDone()) {
                    state = 0;
                    this.setDirectionalFrame(stage, state, direction, 0);
                    speedY = 0;
                    speedX = 0;
                    return;
                }
                return;
            }
            case 6: {
                if (this.isAnimDone()) {
                    // After a weapon 2 reload, the player goes straight back to the firing pose 23
                    // instead of idle.
                    if (stage == 78) {
                        speedY = 0;
                        speedX = 0;
                        state = 23;
                        this.setMirroredFrame(stage, state, facing, 0);
                        return;
                    }
                    state = 0;
                    this.setDirectionalFrame(stage, state, direction, 0);
                }
                return;
            }
            case 23: {
                // For weapon 2, frame 0 accepts keys (rotate or fire again) and frame 3 fires.
                // update holds the player still on frame 0. The end of the animation always goes
                // through reload().
                if (stage == 78) {
                    if (this.isAnimDone()) {
                        this.reload();
                        return;
                    }
                    if (animCurrent == 0) {
                        this.handleInput();
                        return;
                    }
                    if (animCurrent == 3) {
                        this.fireShot(this.target);
                        return;
                    }
                    return;
                } else {
                    // For weapon 1, frame 1 fires and dropTarget runs. At the end, an empty clip
                    // reloads, and otherwise handleInput runs so a held fire key can chain shots.
                    // Weapon 0 instead returns to idle.
                    if (stage == 39) {
                        if (animCurrent == 1) {
                            this.fireShot(this.target);
                            this.dropTarget();
                        }
                        if (this.isAnimDone()) {
                            if (this.ammo[1][0] <= 0) {
                                this.reload();
                                return;
                            }
                            this.handleInput();
                            return;
                        }
                        return;
                    } else {
                        if (animCurrent == 1) {
                            this.fireShot(this.target);
                            this.dropTarget();
                        }
                        if (this.isAnimDone()) {
                            if (this.ammo[0][0] <= 0) {
                                this.reload();
                                return;
                            }
                            state = 0;
                            this.setDirectionalFrame(stage, state, direction, 0);
                        }
                        return;
                    }
                }
            }
            case 18: {
                // Bomb throw: frame 2 releases the bomb toward target using the current facing and
                // direction.
                if (animCurrent == 2) {
                    this.fireAt(this.target, facing, direction);
                    return;
                }
                if (this.isAnimDone()) {
                    state = 0;
                    this.setDirectionalFrame(stage, state, direction, 0);
                    speedY = 0;
                    speedX = 0;
                    return;
                }
                return;
            }
            case 13: {
                // State 13 is entered only with a target in range, and frame 1 delivers hit type 2
                // to it and forgets it.
                if (animCurrent == 1) {
                    this.target.onMessage(2, this);
                    this.target = null;
                }
                if (this.isAnimDone()) {
                    state = 0;
                    this.setDirectionalFrame(stage, state, direction, 0);
                    speedY = 0;
                    speedX = 0;
                    return;
                }
                return;
            }
            case 33: {
                if (this.isAnimDone()) {
                    // When the hurt animation ends, a dead player moves to state 36 with a 10-tick
                    // countdown. A living one returns to idle.
                    if (health <= 0) {
                        state = 36;
                        counter = 10;
                    } else {
                        state = 0;
                    }
                    this.setDirectionalFrame(stage, state, direction, 0);
                    return;
                }
                return;
            }
            case 36: {
                // After 10 ticks a life is used. For example, lives 1 → 0 still restarts through
                // world.state 1 with message 6, but lives 0 → −1 switches the screen to 6.
                if (--counter <= 0) {
                    if (--lives >= 0) {
                        world.state = 1;
                        world.messageTimer = 5;
                        world.messageIndex = 6;
                        return;
                    }
                    screen.clearKeys();
                    screen.screen = 6;
                    return;
                } else {
                    return;
                }
            }
            case 100: {
                // While the ability mode is open, only handleAbilityKeys runs, plus the cursor's
                // animation.
                this.handleAbilityKeys();
                if (cursor != null) {
                    cursor.advanceFrame();
                    return;
                }
                return;
            }
            case 28: {
                // The pose follows the interaction's animation frame. For type 19 it is halved and
                // its low bit flipped, because `/` binds tighter than `^`: frame 5 → 2 ^ 1 = 3.
                if (this.interaction.type == 18) {
                    animCurrent = this.interaction.animCurrent;
                    return;
                }
                if (this.interaction.type == 19) {
                    animCurrent = (this.interaction.animCurrent / 2 ^ 1);
                    return;
                }
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Keeps the target only if it is type 1, 2 or 3 and still passes isReady. Any other type is
     * always dropped, so the next shot searches again.
     */
    public final void dropTarget() {
        if (this.target == null) {
            return;
        }
        if (this.target.type == 3 || this.target.type == 1 || this.target.type == 2) {
            if (!this.target.isReady()) {
                this.target = null;
            }
            return;
        }
        this.target = null;
    }

    /**
     * Called by a collide method after a blocking tile, with side 0 = down, 1 = right, 2 = up, 3 =
     * left. It slides the player past the tile's corner when both tiles beyond it on that row or
     * column are empty and canMoveTo accepts the spot. Only the axis across the movement changes,
     * so pendingX/pendingY stay valid.
     */
    public final void snapToFreeTile(final int side, final int tileX, final int tileY) {
        final int left = (posX >> 10) + hitLeft;
        final int right = (posX >> 10) + hitRight;
        final int top = (posY >> 10) + hitUp;
        final int bottom = (posY >> 10) + hitDown;
        // Sides 0 and 2 slide along x. If the left edge is at or right of tileX, the left edge
        // moves to the tile's right side. If instead the right edge is inside the tile, the right
        // edge moves to its left side. The y passed to canMoveTo is just above the tile for side 0
        // and just below it for side 2.
        if (side == 0 || side == 2) {
            if (left >= tileX) {
                // For example, with 16-px tiles, tileX 32 and hitLeft −6, a left edge at 36 gives
                // posX = (32 + 16 + 6) << 10 = 54 px.
                if (tileMap.tileAt(tileX + tileMap.tileWidth, tileY) == 0 && tileMap.tileAt(tileX + 2 * tileMap.tileWidth, tileY) == 0 && this.canMoveTo((tileX + tileMap.tileWidth - hitLeft) << 10, (side == 0) ? ((tileY - hitDown) << 10) : ((tileY + tileMap.tileHeight - hitUp) << 10))) {
                    // << binds looser than + and -, so this is (tileX + tileWidth - hitLeft) <<
                    // 10. It puts the left edge on the tile's right side, in fixed point.
                    posX = tileX + tileMap.tileWidth - hitLeft << 10;
                }
            } else if (right <= tileX + tileMap.tileWidth && tileMap.tileAt(tileX - tileMap.tileWidth, tileY) == 0 && tileMap.tileAt(tileX - 2 * tileMap.tileWidth, tileY) == 0 && this.canMoveTo(tileX - hitRight << 10, (side == 0) ? ((tileY - hitDown) << 10) : ((tileY + tileMap.tileHeight - hitUp) << 10))) {
                posX = tileX - hitRight << 10;
                return;
            }
        } else if (side == 1 || side == 3) {
            // Sides 1 and 3 do the same along y. The x passed to canMoveTo is just left of the
            // tile for side 1 and just right of it for side 3.
            if (top >= tileY) {
                if (tileMap.tileAt(tileX, tileY + tileMap.tileHeight) == 0 && tileMap.tileAt(tileX, tileY + 2 * tileMap.tileHeight) == 0 && this.canMoveTo((side == 1) ? ((tileX - hitRight) << 10) : ((tileX + tileMap.tileWidth - hitLeft) << 10), (tileY + tileMap.tileHeight - hitUp) << 10)) {
                    posY = tileY + tileMap.tileHeight - hitUp << 10;
                }
            } else if (bottom <= tileY + tileMap.tileHeight && tileMap.tileAt(tileX, tileY - tileMap.tileHeight) == 0 && tileMap.tileAt(tileX, tileY - 2 * tileMap.tileHeight) == 0 && this.canMoveTo((side == 1) ? ((tileX - hitRight) << 10) : ((tileX + tileMap.tileWidth - hitLeft) << 10), (tileY - hitDown) << 10)) {
                posY = tileY - hitDown << 10;
            }
        }
    }

    /**
     * Uses the weapon of the current stage. Without reserves the player just goes idle. Otherwise
     * the clip is refilled, and the reserve is lowered for weapons 1 and 2 only. Then state 6
     * starts and effect 17 appears 30 px (30720) above the player.
     */
    public final void reload() {
        if (this.ammo[stage / 39][1] <= 0) {
            state = 0;
            this.setDirectionalFrame(stage, state, direction, 0);
            return;
        }
        this.ammo[stage / 39][0] = this.defaultAmmo[stage / 39][0];
        if (stage != 0) {
            this.ammo[stage / 39][1]--;
        }
        world.needsRedraw = true;
        state = 6;
        this.setDirectionalFrame(stage, state, direction, 0);
        Character.spawnAt(17, 0, posX, posY - 30720);
    }

    @Override
    public final boolean isReady() {
        return world.state != 4 && state != 33 && state != 36 && invulnTimer <= 0;
    }

    /**
     * These are per-facing pixel offsets (index 0–7) from the player to where a shot starts:
     * weapon2Offsets for weapon 2, weapon0Offsets for weapon 0, weapon1Offsets for weapon 1.
     */
    public int[][] weapon2Offsets = { { -6, 11}, {8, 10}, {20, -4}, {18, -17}, {5, -24}, { -18, -17}, { -20, -4}, { -8, 10} };
    public int[][] weapon0Offsets = { { -4, 13}, {12, 6}, {21, -6}, {21, -16}, {3, -24}, { -21, -16}, { -21, -6}, { -12, 6} };
    public int[][] weapon1Offsets = { { -2, 7}, {8, 4}, {21, -5}, {16, -15}, {6, -16}, { -16, -15}, { -21, -5}, { -8, 4} };

    /**
     * Spends one round of the current weapon. Weapons 0 and 1 damage the given sprite with hit
     * type 0 or 1 (stage / 39), and only when hasClearPath succeeds from the shot's start point. A
     * tracer line is drawn only beyond 40 px (minX > 1600).
     */
    public final void fireShot(final Sprite sprite) {
        int fromX;
        int fromY;
        // Weapon 2 spawns an effect from the weapon2Offsets point for the current facing. No hit test
        // is done here.
        if (stage == 78) {
            this.ammo[2][0]--;
            world.needsRedraw = true;
            fromX = posX + (this.weapon2Offsets[facing][0] << 10);
            fromY = posY + (this.weapon2Offsets[facing][1] << 10);
            GameMIDlet.playSound(4, 1, 200);
            this.spawnEffect(facing, 0, fromX, fromY);
            return;
        }
        this.ammo[stage / 39][0]--;
        world.needsRedraw = true;
        GameMIDlet.playSound(2, 1, 200);
        if (stage == 0) {
            fromX = posX + (this.weapon0Offsets[facing][0] << 10);
            fromY = posY + (this.weapon0Offsets[facing][1] << 10);
        } else {
            fromX = posX + (this.weapon1Offsets[facing][0] << 10);
            fromY = posY + (this.weapon1Offsets[facing][1] << 10);
        }
        if (sprite != null) {
            if (this.hasClearPath(fromX, fromY, sprite.posX, sprite.posY, 0, true)) {
                if (sprite.minX > 1600) {
                    world.addLine(fromX, fromY, sprite.posX, sprite.posY);
                }
                sprite.onMessage(stage / 39, this);
            }
            return;
        }
        // no target: aim at a slightly randomized point in front of the player
        final int reach = (stage == 0) ? 71680 : 102400;
        int aimX;
        int aimY;
        // Reach is 70 px (71680) for weapon 0 and 100 px (102400) otherwise. Facing 0 aims at +y
        // and 4 at -y. Facing 2 aims at +x, any other facing at -x, lowered by targetOffsetY[type]
        // px.
        if (facing == 0 || facing == 4) {
            aimX = fromX;
            aimY = fromY + ((facing == 0) ? reach : (-reach));
        } else {
            aimX = fromX + ((facing == 2) ? reach : (-reach));
            aimY = fromY + (Sprite.targetOffsetY[type] << 10);
        }
        // Each axis gets GameMIDlet.random(5120) added, so a shot with no target lands near, not
        // on, the aim point. The hit effect and tracer appear only if the path to it is clear.
        final int hitX = aimX + GameMIDlet.random(5120);
        final int hitY = aimY + GameMIDlet.random(5120);
        if (this.hasClearPath(fromX, fromY, hitX, hitY, 0, true)) {
            Character.spawnAt(13, 2, hitX, hitY);
            world.addLine(fromX, fromY, hitX, hitY);
        }
    }

    /**
     * Handles one pending key code per call. Keys 1, 2, 4 and 8 walk at 5 px per update (5120)
     * toward −x, +x, −y and +y. The frame is reset only when state or direction changes, so a held
     * key keeps the walk animation running.
     */
    private void handleInput() {
        switch (screen.getPendingKey()) {
            case 1: {
                if (state != 3 || direction != 3) {
                    state = 3;
                    direction = 3;
                    facing = 6;
                    this.setDirectionalFrame(stage, state, direction, 0);
                    speedX = -5120;
                    speedY = 0;
                }
                this.target = null;
                return;
            }
            case 2: {
                if (state != 3 || direction != 1) {
                    state = 3;
                    direction = 1;
                    facing = 2;
                    this.setDirectionalFrame(stage, state, direction, 0);
                    speedX = 5120;
                    speedY = 0;
                }
                this.target = null;
                return;
            }
            case 4: {
                if (state != 3 || direction != 2) {
                    direction = 2;
                    facing = 4;
                    state = 3;
                    this.setDirectionalFrame(stage, state, direction, 0);
                    speedX = 0;
                    speedY = -5120;
                }
                this.target = null;
                return;
            }
            case 8: {
                if (state != 3 || direction != 0) {
                    state = 3;
                    direction = 0;
                    facing = 0;
                    this.setDirectionalFrame(stage, state, direction, 0);
                    speedX = 0;
                    speedY = 5120;
                }
                this.target = null;
                return;
            }
            case 16: {
                speedY = 0;
                speedX = 0;
                // An empty clip with reserves is refilled through reload() first. The clip is then
                // non-zero, so state 6 is replaced by 23 on the same tick.
                if (this.ammo[stage / 39][0] <= 0 && this.ammo[stage / 39][1] > 0) {
                    this.reload();
                }
                if (this.ammo[stage / 39][0] > 0) {
                    state = 23;
                    // Weapon 2 fires once per press because keys are cleared. The other weapons
                    // look for a target only if none is held, then face it.
                    if (stage == 78) {
                        this.setMirroredFrame(stage, state, facing, 1);
                        screen.clearKeys();
                        return;
                    }
                    if (this.target == null) {
                        this.findTarget(0);
                    }
                    // minX is the squared pixel distance, so 900 means within 30 px. Such
                    // targets, other than type 9, get the close attack state 13 instead of a shot.
                    if (this.target != null && this.target.minX <= 900 && this.target.type != 9) {
                        state = 13;
                    }
                    this.faceTarget(this.target);
                    return;
                } else {
                    return;
                }
            }
            case 128: {
                // Key 128 moves the player 7 px per update (7168) to one side of its heading, and
                // key 256 to the other. For example, facing +x (direction 1), 128 moves +y and 256
                // moves −y. The target is dropped.
                state = 9;
                if (direction == 1) {
                    this.setFrame(stage + state + 2, 0);
                    speedX = 0;
                    speedY = 7168;
                } else if (direction == 3) {
                    this.setFrame(Integer.MIN_VALUE | stage + state + 1, 0);
                    speedX = 0;
                    speedY = -7168;
                } else if (direction == 2) {
                    this.setFrame(stage + state + 3, 0);
                    speedX = 7168;
                    speedY = 0;
                } else if (direction == 0) {
                    this.setFrame(stage + state + 0, 0);
                    speedX = 7168;
                    speedY = 0;
                }
                this.target = null;
                screen.restoreKeys();
                return;
            }
            case 256: {
                state = 9;
                if (direction == 1) {
                    this.setFrame(stage + state + 1, 0);
                    speedX = 0;
                    speedY = -7168;
                } else if (direction == 3) {
                    this.setFrame(Integer.MIN_VALUE | stage + state + 2, 0);
                    speedX = 0;
                    speedY = 7168;
                } else if (direction == 2) {
                    this.setFrame(Integer.MIN_VALUE | stage + state + 3, 0);
                    speedX = -7168;
                    speedY = 0;
                } else if (direction == 0) {
                    this.setFrame(Integer.MIN_VALUE | stage + state + 0, 0);
                    speedX = -7168;
                    speedY = 0;
                }
                this.target = null;
                screen.restoreKeys();
                return;
            }
            case 4096: {
                // Cycles 0 → 39 → 78 → 0. Idle or walking keeps the current frame number, and any
                // other state is cut back to idle.
                stage += 39;
                world.needsRedraw = true;
                if (stage > 78) {
                    stage = 0;
                }
                if (state == 0 || state == 3) {
                    this.setDirectionalFrame(stage, state, direction, animCurrent);
                } else {
                    state = 0;
                    speedY = 0;
                    speedX = 0;
                    this.setDirectionalFrame(stage, state, direction, 0);
                }
                this.target = null;
                screen.restoreKeys();
                return;
            }
            case 8192: {
                speedY = 0;
                speedX = 0;
                // With no bombs left the key only stops the player. Otherwise a new bomb search
                // (findTarget(1)) replaces the target and sets facing.
                if (this.bombs > 0) {
                    world.needsRedraw = true;
                    --this.bombs;
                    state = 18;
                    this.target = null;
                    this.findTarget(1);
                    this.faceTarget(this.target);
                }
                screen.restoreKeys();
                return;
            }
            case 32: {
                // Weapon 2 only: rotates facing one step and wraps within 0–7, then derives
                // direction from it. For example, facing 7 + 1 → 0 gives direction 0, and facing 3
                // gives direction 1.
                if (stage == 78) {
                    speedY = 0;
                    speedX = 0;
                    state = 23;
                    ++facing;
                    if (facing > 7) {
                        facing = 0;
                    }
                    direction = facing / 2;
                    this.setMirroredFrame(stage, state, facing, 0);
                }
                this.target = null;
                screen.clearKeys();
                return;
            }
            case 64: {
                if (stage == 78) {
                    speedY = 0;
                    speedX = 0;
                    state = 23;
                    --facing;
                    if (facing < 0) {
                        facing = 7;
                    }
                    direction = facing / 2;
                    this.setMirroredFrame(stage, state, facing, 0);
                }
                this.target = null;
                screen.clearKeys();
                return;
            }
            case 524288: {
                // Entering state 100 saves the current state for handleAbilityKeys to restore. Ability 3
                // also spawns the cursor effect.
                if (abilityCharges > 0) {
                    world.state = 1;
                    world.messageTimer = 0;
                    world.messageIndex = 10;
                    savedState = state;
                    state = 100;
                    if (ability == 3) {
                        cursor = Character.spawnAt(16, 0, posX, posY);
                    }
                } else {
                    world.state = 1;
                    world.messageTimer = 0;
                    world.messageIndex = 11;
                }
                this.target = null;
                screen.clearKeys();
                return;
            }
            case 0: {
                // With no key, weapon 2 stays in its firing pose 23 and other weapons fall back to
                // idle. The following default case does nothing.
                if (stage == 78) {
                    if (state != 23) {
                        this.syncFacing();
                        speedY = 0;
                        speedX = 0;
                        state = 23;
                        this.setMirroredFrame(stage, state, facing, 0);
                    }
                } else if (state != 0) {
                    this.syncFacing();
                    state = 0;
                    this.setDirectionalFrame(stage, state, direction, 0);
                    speedY = 0;
                    speedX = 0;
                }
            }
            default: {}
        }
    }

    /**
     * Keeps the cursor inside a 240 × 284 px window whose top-left corner is the camera position.
     * For example, 250 px right of cameraX is pulled back to cameraX + (240 << 10).
     */
    public final void clampCursor() {
        final int maxOffsetX = 240 << 10;
        final int maxOffsetY = 284 << 10;
        if (cursor.posX > GameScreen.cameraX + maxOffsetX) {
            cursor.posX = GameScreen.cameraX + maxOffsetX;
        } else if (cursor.posX < GameScreen.cameraX) {
            cursor.posX = GameScreen.cameraX;
        }
        if (cursor.posY > GameScreen.cameraY + maxOffsetY) {
            cursor.posY = GameScreen.cameraY + maxOffsetY;
        } else if (cursor.posY < GameScreen.cameraY) {
            cursor.posY = GameScreen.cameraY;
        }
    }

    /**
     * Runs every tick in state 100. Cursor keys act only in ability 3 once world.state is 2.
     * Straight steps are 8 px (8192), and diagonal steps are 11 px (11264) per axis, about 8·√2,
     * so both cover a similar distance.
     */
    public final void handleAbilityKeys() {
        switch (screen.getPendingKey()) {
            case 1: {
                if (ability == 3 && world.state == 2) {
                    cursor.posX -= 8192;
                    break;
                }
                break;
            }
            // The diagonal codes move the cursor as follows: 16384 → −x +y, 32 → −x −y, 8192 → +x
            // +y, 64 → +x −y.
            case 16384: {
                if (ability == 3 && world.state == 2) {
                    cursor.posX -= 11264;
                    cursor.posY += 11264;
                    break;
                }
                break;
            }
            case 32: {
                if (ability == 3 && world.state == 2) {
                    cursor.posX -= 11264;
                    cursor.posY -= 11264;
                    break;
                }
                break;
            }
            case 4: {
                if (ability == 3 && world.state == 2) {
                    cursor.posY -= 8192;
                    break;
                }
                break;
            }
            case 8192: {
                if (ability == 3 && world.state == 2) {
                    cursor.posX += 11264;
                    cursor.posY += 11264;
                    break;
                }
                break;
            }
            case 2: {
                if (ability == 3 && world.state == 2) {
                    cursor.posX += 8192;
                    break;
                }
                break;
            }
            case 64: {
                if (ability == 3 && world.state == 2) {
                    cursor.posX += 11264;
                    cursor.posY -= 11264;
                    break;
                }
                break;
            }
            case 8: {
                if (ability == 3 && world.state == 2) {
                    cursor.posY += 8192;
                    break;
                }
                break;
            }
            // Cancel: leaves ability mode without spending a charge, restores the saved state and
            // removes any cursor.
            case 524288: {
                state = savedState;
                world.state = 0;
                if (ability == 3) {
                    cursor.vanish();
                    cursor = null;
                }
                screen.clearKeys();
                break;
            }
            // Abilities 0 and 1 always use a charge. With any other ability but 2, the first confirm
            // while world.state is 1 only switches it to 2. The next confirm fires from the edge
            // toward the cursor and uses a charge.
            case 16: {
                if (ability == 1) {
                    world.state = 0;
                    state = savedState;
                    timer = 100;
                    invulnTimer = 100;
                    --abilityCharges;
                } else if (ability == 0) {
                    world.state = 0;
                    state = savedState;
                    health = 20;
                    --abilityCharges;
                } else if (ability == 2) {
                    // isPathClear checks the entries[4] box around the player before the type 4
                    // object is spawned. On failure the charge is kept and the state restored.
                    if (this.isPathClear()) {
                        world.state = 0;
                        ((Unit) GameWorld.getInstance().spawnObject(4, -1)).spawnAt(direction, posX, posY, 1);
                        --abilityCharges;
                    } else {
                        state = savedState;
                        world.state = 1;
                        world.messageTimer = 5;
                        world.messageIndex = 7;
                    }
                } else if (world.state == 1) {
                    world.state = 2;
                } else {
                    Bullet.spawnFromEdge(direction, cursor.posX, cursor.posY);
                    world.state = 0;
                    cursor.vanish();
                    cursor = null;
                    state = savedState;
                    --abilityCharges;
                }
                screen.clearKeys();
                break;
            }
        }
        // Clamping runs after every key here, so cursor moves can never leave the camera window.
        if (cursor != null) {
            this.clampCursor();
        }
    }

    /**
     * Reports the four-way direction 0–3.
     */
    public final int getCategory() {
        return direction;
    }

    /**
     * Tests whether the frame-0 box of DataLoader.entries[4], placed on the player, is free of
     * solid tiles and of blocking objects. A right or bottom edge lying exactly on a tile boundary
     * is pulled in 1 px. For example, with 16-px tiles a bottom of 48 becomes 47, so row 48 is not
     * tested.
     */
    public final boolean isPathClear() {
        final int left = (posX >> 10) + DataLoader.entries[4].frameLeft[0];
        int right = (posX >> 10) + DataLoader.entries[4].frameRight[0];
        final int top = (posY >> 10) + DataLoader.entries[4].frameTop[0];
        int bottom;
        if ((bottom = (posY >> 10) + DataLoader.entries[4].frameBottom[0]) % tileMap.tileHeight == 0) {
            --bottom;
        }
        if (right % tileMap.tileWidth == 0) {
            --right;
        }
        // Both loops start at the tile-aligned corner containing top/left and step one tile at a
        // time, so every tile the box touches is read once.
        for (int i = top / tileMap.tileHeight * tileMap.tileHeight; i <= bottom; i += tileMap.tileHeight) {
            for (int j = left / tileMap.tileWidth * tileMap.tileWidth; j <= right; j += tileMap.tileWidth) {
                if (tileMap.tileAt(j, i) != 0) {
                    return false;
                }
            }
        }
        // Any active object whose type isPassableType does not list must also stay clear of the
        // box.
        for (int k = 0; k < GameWorld.objBackup.length; ++k) {
            final Sprite sprite;
            if ((sprite = GameWorld.objBackup[k]) != null && sprite != this && sprite.active) {
                if (!this.isPassableType(sprite.type)) {
                    if (sprite.overlapsRect(left, top, right, bottom)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Object types that isPathClear ignores: 0, 6–8, 10–17, 20, 21, 24 and 26–33.
     */
    public final boolean isPassableType(final int objectType) {
        return objectType == 0 || objectType == 20 || objectType == 21 || objectType == 24 || (objectType >= 26 && objectType <= 33) || (objectType >= 6 && objectType <= 8) || (objectType >= 10 && objectType <= 17);
    }

    public final void placeAtSpawn(final int seat) {
        // Only interaction types 18 and 19 have rows in spawnOffsets, and seat picks one of eight
        // offsets. For example, type 19 with seat 2 places the player 28 px left and 3 px down.
        // The seat is also used as the mirrored frame's facing, but the facing field is not
        // changed.
        posX = interaction.posX + (this.spawnOffsets[interaction.type - 18][seat][0] << 10);
        posY = interaction.posY + (this.spawnOffsets[interaction.type - 18][seat][1] << 10);
        this.setMirroredFrame(stage, state, seat, 0);
    }

    /**
     * Pixel offsets {dx, dy} from the interaction's position, indexed by [type − 18][seat].
     */
    public int[][][] spawnOffsets = {
            { { 0, -18 }, { -12, -10 }, { -18, 3 }, { -15, 10 },
                { 0, 16 }, { 15, 10 }, { 18, 3 }, { 12, -10 } },
            { { 0, -13 }, { -8, -2 }, { -28, 3 }, { -10, 14 },
                { 0, 25 }, { 10, 14 }, { 28, 3 }, { 8, -2 } }
    };

    public final void resetState() {
        speedY = 0;
        speedX = 0;
        direction = 0;
        state = 0;
        this.setDirectionalFrame(stage, state, direction, 0);
    }

    /**
     * Also clears world.state and resets to idle with weapon stage 39. Levels 0 and 1 start facing
     * +x, level 5 −y and level 9 +y. Any other level keeps the current direction.
     */
    public final void setPosition(final int newX, final int newY) {
        world.state = 0;
        posX = newX;
        posY = newY;
        if (GameWorld.levelIndex == 1 || GameWorld.levelIndex == 0) {
            direction = 1;
        } else if (GameWorld.levelIndex == 5) {
            direction = 2;
        } else if (GameWorld.levelIndex == 9) {
            direction = 0;
        }
        this.syncFacing();
        state = 0;
        stage = 39;
        speedY = 0;
        speedX = 0;
        this.setDirectionalFrame(stage, state, direction, 0);
    }

    /**
     * interaction must be stored before placeAtSpawn, which reads its position and type. Clearing
     * invulnTimer and timer makes the player hittable at once.
     */
    public final void interactWith(final int seat, final Sprite interaction) {
        state = 28;
        this.interaction = interaction;
        speedY = 0;
        speedX = 0;
        invulnTimer = 0;
        timer = 0;
        this.placeAtSpawn(seat);
    }

    /**
     * Like interactWith, but the position and speed are left as they are.
     */
    public final void startInteraction(final Sprite interaction) {
        state = 28;
        invulnTimer = 0;
        timer = 0;
        this.interaction = interaction;
    }

    /**
     * Leaves any interaction and stands idle facing the given direction.
     */
    public final void setDirection(final int direction) {
        state = 0;
        this.interaction = null;
        speedY = 0;
        speedX = 0;
        this.direction = direction;
        this.syncFacing();
        this.setDirectionalFrame(stage, state, this.direction, 0);
    }

    public final void syncFacing() {
        // For example, direction 3 (−x) gives facing 6.
        facing = direction * 2;
    }

    @Override
    public final boolean isOnScreen() {
        // A type 4 interaction hides the player. In every other case the result comes from
        // Sprite.isOnScreen.
        return (this.interaction == null || this.interaction.type != 4) && super.isOnScreen();
    }

    @Override
    public final void update() {
        if (this.interaction == null) {
            // no movement while the third weapon is on its first aiming frame
            if (stage == 78 && state == 23 && animCurrent == 0) {
                return;
            }
            this.advanceFrame();
            int steps = 0;
            speedX += accelX;
            speedY += accelY;
            velX = speedX;
            velY = speedY;
            if (velX > 0) {
                // The count is inclusive of the start column. For example, with 16-px tiles, a
                // right edge at 30 moving 20 px to 50 gives tilesX = 3 − 1 + 1 = 3 and remainderX
                // = 2 << 10.
                tilesX = ((posX + velX >> 10) + hitRight) / tileMap.tileWidth - ((posX >> 10) + hitRight) / tileMap.tileWidth + 1;
                if (tilesX >= 2) {
                    remainderX = ((posX + velX >> 10) + hitRight) % tileMap.tileWidth << 10;
                }
            } else if (velX < 0) {
                tilesX = ((posX >> 10) + hitLeft) / tileMap.tileWidth - ((posX + velX >> 10) + hitLeft) / tileMap.tileWidth + 1;
                if (tilesX >= 2) {
                    remainderX = -(tileMap.tileWidth - ((posX + velX >> 10) + hitLeft) % tileMap.tileWidth << 10);
                }
            } else {
                stepsX = (tilesX = 0);
            }
            if (velY > 0) {
                this.tilesY = ((posY + velY >> 10) + hitDown) / tileMap.tileWidth - ((posY >> 10) + hitDown) / tileMap.tileWidth + 1;
                if (this.tilesY >= 2) {
                    remainderY = ((posY + velY >> 10) + hitDown) % tileMap.tileHeight << 10;
                }
            } else if (velY < 0) {
                this.tilesY = ((posY >> 10) + hitUp) / tileMap.tileWidth - ((posY + velY >> 10) + hitUp) / tileMap.tileWidth + 1;
                if (this.tilesY >= 2) {
                    remainderY = -(tileMap.tileHeight - ((posY + velY >> 10) + hitUp) % tileMap.tileHeight << 10);
                }
            } else {
                stepsY = (this.tilesY = 0);
            }
            if (this.tilesY >= tilesX) {
                steps = this.tilesY;
            } else {
                steps = tilesX;
            }
            stepsX = tilesX;
            stepsY = this.tilesY;
            // A blocked axis has its steps set to 0, so the other axis can keep moving during the
            // remaining iterations.
            for (int i = 0; i < steps; ++i) {
                if (stepsX != 0) {
                    if (speedX > 0) {
                        this.collideRight(tileMap, hitUp, hitDown);
                    } else if (speedX < 0) {
                        this.collideLeft(tileMap, hitUp, hitDown);
                    }
                    posX += pendingX;
                }
                if (stepsY != 0) {
                    if (speedY < 0) {
                        this.collideUp(tileMap, hitLeft, hitRight, hitUp);
                    } else if (speedY >= 0) {
                        this.collideDown(tileMap, hitLeft, hitRight, hitDown);
                    }
                    posY += pendingY;
                }
                pendingY = (pendingX = 0);
            }
            // Both timers count down only here. Nothing lowers them while an interaction is
            // active.
            --invulnTimer;
            --comboTimer;
            this.collideWithActors();
        }
    }

    /**
     * Computes this step's leftward pendingX. The first step stays inside the current column (to
     * the destination when tilesX is 1, otherwise to the column's left boundary), so no tile is
     * tested. Later steps go one tile left, or to remainderX on the last one, and test every row
     * the hitbox covers at that column.
     */
    public final boolean collideLeft(final TileMap map, final int top, final int bottom) {
        if (stepsX == tilesX) {
            int edgeX;
            if (tilesX == 1) {
                edgeX = (posX >> 10) + (velX >> 10) % map.tileWidth + hitLeft;
            } else {
                edgeX = (posX >> 10) + hitLeft - ((posX >> 10) + hitLeft) % map.tileWidth;
            }
            pendingX = (edgeX - hitLeft << 10) - posX;
            if (stepsX > 0) {
                --stepsX;
            }
            return false;
        }
        int edgeX;
        if (stepsX == 1 && tilesX >= 2) {
            edgeX = (posX + remainderX >> 10) + hitLeft;
        } else {
            edgeX = (posX >> 10) - map.tileWidth + hitLeft;
        }
        int scanY = ((posY >> 10) + top) / map.tileHeight * map.tileHeight;
        int lastY;
        if ((lastY = (posY >> 10) + bottom) % map.tileHeight == 0) {
            --lastY;
        }
        while (scanY <= lastY) {
            final int tileAt = map.tileAt(edgeX, scanY);
            // Tile codes 1, 2 and 3 block. The step then stops with the left edge on the blocked
            // tile's right side, and snapToFreeTile may move posY around the corner.
            if (tileAt == 1 || tileAt == 3 || tileAt == 2) {
                stepsX = 0;
                pendingX = ((edgeX / map.tileWidth + 1) * map.tileWidth - hitLeft << 10) - posX;
                this.snapToFreeTile(3, edgeX / map.tileWidth * map.tileWidth, scanY / map.tileHeight * map.tileHeight);
                return true;
            }
            scanY += map.tileHeight;
        }
        pendingX = (edgeX - hitLeft << 10) - posX;
        if (stepsX > 0) {
            --stepsX;
        }
        return false;
    }

    /**
     * Same scheme as collideLeft, along y and upward. It scans the hitbox's columns at the new top
     * edge and stops under a blocking tile with the top edge on the tile's lower boundary.
     */
    public final boolean collideUp(final TileMap map, final int left, final int right, final int edge) {
        if (stepsY == this.tilesY) {
            int edgeY;
            if (this.tilesY == 1) {
                edgeY = (posY + velY >> 10) + hitUp;
            } else {
                edgeY = (posY >> 10) + hitUp - ((posY >> 10) + hitUp) % tileMap.tileHeight;
            }
            pendingY = (edgeY - hitUp << 10) - posY;
            if (stepsY > 0) {
                --stepsY;
            }
            return false;
        }
        final int edgeY;
        if (stepsY == 1 && this.tilesY >= 2) {
            edgeY = (posY + remainderY >> 10) + hitUp;
        } else {
            edgeY = (posY >> 10) - map.tileHeight + hitUp;
        }
        int scanX = ((posX >> 10) + left) / map.tileWidth * map.tileWidth;
        int lastX;
        if (((posX >> 10) + right) % map.tileWidth == 0) {
            lastX = (posX >> 10) + right - 1;
        } else {
            lastX = (posX >> 10) + right;
        }
        while (scanX <= lastX) {
            final int tileAt = map.tileAt(scanX, edgeY);
            if (tileAt == 1 || tileAt == 3 || tileAt == 2) {
                stepsY = 0;
                pendingY = ((edgeY / map.tileHeight + 1) * map.tileHeight - edge << 10) - posY;
                this.snapToFreeTile(2, scanX / map.tileWidth * map.tileWidth, edgeY / map.tileHeight * map.tileHeight);
                return true;
            }
            scanX += map.tileWidth;
        }
        pendingY = (edgeY - hitUp << 10) - posY;
        if (stepsY > 0) {
            --stepsY;
        }
        return false;
    }

    /**
     * Same scheme moving right. If the right edge already lies on a boundary on the first step, it
     * stays put, and a zero remainderX becomes one full tile. For example, with 16-px tiles, an
     * edge at 32 moving 32 px steps 32 → 32 → 48 → 64.
     */
    public final boolean collideRight(final TileMap map, final int top, final int bottom) {
        int edgeX = 0;
        if (stepsX == tilesX) {
            if (tilesX == 1) {
                edgeX = (posX + velX >> 10) + hitRight;
            } else {
                int offset;
                if ((offset = ((posX >> 10) + hitRight) % map.tileWidth) == 0) {
                    edgeX = (posX >> 10) + hitRight;
                    if (remainderX == 0) {
                        remainderX = tileMap.tileWidth << 10;
                    }
                } else {
                    edgeX = (posX >> 10) + hitRight + map.tileWidth - offset;
                }
            }
        } else if (stepsX == 1 && tilesX >= 2) {
            edgeX = (posX + remainderX >> 10) + hitRight;
        } else {
            edgeX = (posX >> 10) + map.tileWidth + hitRight;
        }
        int scanY = ((posY >> 10) + top) / map.tileHeight * map.tileHeight;
        int lastY;
        if ((lastY = (posY >> 10) + bottom) % map.tileHeight == 0) {
            --lastY;
        }
        while (scanY <= lastY) {
            final int tileAt = map.tileAt(edgeX, scanY);
            if (tileAt == 1 || tileAt == 3 || tileAt == 2) {
                stepsX = 0;
                // Blocked: the right edge is placed on the blocked tile's left side.
                pendingX = (edgeX / map.tileWidth * map.tileWidth - hitRight << 10) - posX;
                this.snapToFreeTile(1, edgeX / map.tileWidth * map.tileWidth, scanY / map.tileHeight * map.tileHeight);
                return true;
            }
            scanY += map.tileHeight;
        }
        pendingX = (edgeX - hitRight << 10) - posX;
        if (stepsX > 0) {
            --stepsX;
        }
        return false;
    }

    /**
     * Downward version of collideRight. A zero remainderY becomes one full tile, so the last step
     * still reaches a destination that lies on a boundary.
     */
    public final boolean collideDown(final TileMap map, final int left, final int right, final int edge) {
        int edgeY = 0;
        if (stepsY == this.tilesY) {
            if (this.tilesY == 1) {
                edgeY = (posY + velY >> 10) + hitDown;
            } else {
                int offset;
                if ((offset = ((posY >> 10) + hitDown) % tileMap.tileHeight) == 0) {
                    edgeY = (posY >> 10) + hitDown;
                    if (remainderY == 0) {
                        remainderY = tileMap.tileHeight << 10;
                    }
                } else {
                    edgeY = (posY >> 10) + hitDown + tileMap.tileHeight - offset;
                }
            }
        } else if (stepsY == 1 && this.tilesY >= 2) {
            edgeY = (posY + remainderY >> 10) + hitDown;
        } else {
            edgeY = (posY >> 10) + map.tileHeight + hitDown;
        }
        int scanX = ((posX >> 10) + left) / map.tileWidth * map.tileWidth;
        int lastX;
        // When the right edge sits on a tile boundary, the scan stops 1 px short of it.
        if (((posX >> 10) + right) % map.tileWidth == 0) {
            lastX = (posX >> 10) + right - 1;
        } else {
            lastX = (posX >> 10) + right;
        }
        while (scanX <= lastX) {
            final int tileAt = map.tileAt(scanX, edgeY);
            if (tileAt == 1 || tileAt == 3 || tileAt == 2) {
                stepsY = 0;
                // Blocked: the bottom edge is placed on the top of the blocked tile.
                pendingY = (edgeY / map.tileHeight * map.tileHeight - edge << 10) - posY;
                this.snapToFreeTile(0, scanX / map.tileWidth * map.tileWidth, edgeY / map.tileHeight * map.tileHeight);
                return true;
            }
            scanX += map.tileWidth;
        }
        pendingY = (edgeY - hitDown << 10) - posY;
        if (stepsY > 0) {
            --stepsY;
        }
        return false;
    }

    /**
     * Picks a target in GameWorld.objects. Mode 0 accepts boss values 3 and 1, and mode 1 also
     * accepts 4. Each candidate must lie inside the 90° cone ahead of direction and within range.
     * Mode 0 does not reset target first, so handleInput calls it only when target is null.
     */
    public final void findTarget(final int mode) {
        int range;

        // squared search radius: mode 0 aims a shot, mode 1 a bomb
        if (mode == 0) {
            // For example, with weapon 1 a sprite 120 px across and 50 px down has 14400 + 2500 =
            // 16900, which is exactly the limit and still accepted.
            range = (stage == 0 ? 80 * 80 : 130 * 130);
        } else {
            range = 120 * 120;
        }

        for (int i = 0; i < GameWorld.objects.length; ++i) {
            final Sprite sprite;

            if (mode == 0) {
                sprite = GameWorld.objects[i];
                if (sprite == null || sprite == this || !sprite.active) {
                    continue;
                }
                if (sprite.boss != 3 && sprite.boss != 1) {
                    continue;
                }
            } else {
                sprite = GameWorld.objects[i];
                if (sprite == null || sprite == this || !sprite.active) {
                    continue;
                }
                if (sprite.boss != 3 && sprite.boss != 4 && sprite.boss != 1) {
                    continue;
                }
            }

            // distances to the candidate (kept as they are for boss 1)
            if (sprite.boss != 1) {
                // minY and maxX receive |dx| and |dy| in fixed point, and minX receives the
                // squared distance in whole pixels. fireShot, faceTarget and the target
                // comparisons read these fields back later.
                sprite.minY = Math.abs(sprite.posX - posX);
                sprite.maxX = Math.abs(sprite.posY - posY);
                sprite.minX = square(Math.abs((posX >> 10) - (sprite.posX >> 10)))
                        + square(Math.abs((posY >> 10) - (sprite.posY >> 10)));
            }

            // Range and positional filters
            boolean isBasic = (mode == 0);
            // Shots need minX in (0, range]. Bombs also need minX >= 1600, that is at least 40
            // px away. With the limits above this gives 80 px for weapon 0, 130 px for the other
            // weapons, and 40–120 px for bombs.
            boolean inRange = isBasic
                    ? (sprite.minX > 0 && sprite.minX <= range && sprite.isReady())
                    : (sprite.minX > 0 && sprite.minX <= range && sprite.minX >= 1600 && sprite.isReady());

            // For bombs, when a target already exists, a candidate is considered only if
            // isTargetPreferred does not favour the current one.
            if (inRange && (isBasic || this.target == null || !this.isTargetPreferred(sprite))) {
                // The cone compares |dy| (maxX) with |dx| (minY). For example, a sprite 30 px to
                // the right and 10 px down passes for direction 1, but not for direction 0.
                switch (direction) {
                    case 1: {
                        inRange = (sprite.posX > posX && sprite.maxX <= sprite.minY);
                        break;
                    }
                    default: {
                        inRange = (sprite.posX < posX && sprite.maxX <= sprite.minY);
                        break;
                    }
                    case 0: {
                        inRange = (sprite.posY > posY && sprite.maxX >= sprite.minY);
                        break;
                    }
                    case 2: {
                        inRange = (sprite.posY < posY && sprite.maxX >= sprite.minY);
                        break;
                    }
                }
                if (inRange) {
                    if (isBasic) {
                        // For shots, the candidate's clearShot flag is set to the
                        // line-of-sight result, and isTargetBetter compares these flags.
                        sprite.clearShot = this.hasClearPath(posX, posY, sprite.posX, sprite.posY, 1, true);
                        if (this.target != null && this.isTargetBetter(sprite)) {
                            continue;
                        }
                    }
                    this.target = sprite;
                }
            }
        }
    }

    /**
     * Drops every sprite reference the player holds, including pickupPopup.
     */
    public final void releaseAll() {
        this.target = null;
        this.interaction = null;
        this.cursor = null;
        this.pickupPopup = null;
    }

    /**
     * nextThousand is taken before adding points, so crossing any multiple of 1000 grants one life
     * (capped at 9). For example, 980 + 50 = 1030 grants one. The score is capped at 99999. Pickup
     * kinds 2 and 3 only add score.
     */
    public final void collectPickup(final int pickup) {
        GameWorld.getInstance().needsRedraw = true;
        final int nextThousand = score / 1000 + 1;
        score += this.scoreValues[pickup];
        score = Math.min(99999, score);
        if (score >= nextThousand * 1000) {
            timer = 10;
            if (lives < 9) {
                ++lives;
            }
        }
        if (pickup != 0 && pickup != 1) {
            return;
        }
        // update decrements comboTimer each tick, so consecutive pickups must come within 60
        // ticks. The third in a row shows pickupPopup frame 2 and raises rescues and progress. progress
        // in turn raises reserves and bombs through resetAmmo and setBombCount.
        if (comboTimer > 0) {
            ++comboCount;
        } else {
            comboCount = 1;
        }
        comboTimer = 60;
        if (comboCount >= 3) {
            comboCount = 0;
            pickupPopup.hidden = false;
            pickupPopup.setFrame(2, 0);
            ++rescues;
            ++progress;
        } else {
            // Single pickup frames start only once the pickupPopup's current animation has finished.
            if (pickupPopup.isAnimDone()) {
                pickupPopup.hidden = false;
                pickupPopup.setFrame(pickup, 0);
            }
        }
    }

    // helpers for findTarget()
    private boolean isTargetBetter(Sprite sprite) {
        // Returns true to keep the current target. A target with a clear line (clearShot set by
        // findTarget) beats one without. Otherwise the nearer one wins, and a tie keeps the
        // current one.
        if (target.clearShot && !sprite.clearShot) {
            return true;
        }
        if (!target.clearShot && sprite.clearShot) {
            return false;
        }


        if (target.minX <= sprite.minX) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when the candidate should be skipped: its priority value is lower, or equal
     * while it is no nearer than the current target.
     */
    private boolean isTargetPreferred(Sprite sprite) {
        if (priority[sprite.type] < priority[target.type]) {
            return true;
        }
        if (priority[sprite.type] == priority[target.type] && sprite.minX >= target.minX) {
            return true;
        }
        return false;
    }


    /**
     * Picks one of eight facings within the four-way direction, around the ring 0 +y, 1 +x+y, 2
     * +x, 3 +x−y, 4 −y, 5 −x−y, 6 −x, 7 −x+y. A diagonal is chosen when the sideways offset is at
     * least 0.4 of the forward one (×5 versus ×2). For example, facing −y with 20 px across and 40
     * px ahead gives 100 ≥ 80, so diagonal. A null sprite keeps the straight facing.
     */
    public final void faceTarget(final Sprite sprite) {
        if (direction == 2) {
            if (sprite != null && sprite.minY * 5 >= sprite.maxX * 2) {
                if (sprite.posX < posX) {
                    facing = 5;
                } else {
                    facing = 3;
                }
            } else {
                facing = 4;
            }
        } else if (direction == 0) {
            if (sprite != null && sprite.minY * 5 >= sprite.maxX * 2) {
                if (sprite.posX < posX) {
                    facing = 7;
                } else {
                    facing = 1;
                }
            } else {
                facing = 0;
            }
        } else if (direction == 1) {
            if (sprite != null && sprite.maxX * 5 >= sprite.minY * 2) {
                if (sprite.posY > posY) {
                    facing = 1;
                } else {
                    facing = 3;
                }
            } else {
                facing = 2;
            }
        } else {
            if (sprite != null && sprite.maxX * 5 >= sprite.minY * 2) {
                if (sprite.posY > posY) {
                    facing = 7;
                } else {
                    facing = 5;
                }
            } else {
                facing = 6;
            }
        }
        this.setMirroredFrame(stage, state, facing, 0);
    }
}
