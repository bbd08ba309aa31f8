/*
 * Runs one enemy's AI as a state machine keyed on attackState. Each tick update() reads absDx,
 * absDy and distance, which updatePosition() recomputes against target, and picks a state: 0 idle
 * or guarding, 3 walking, 6 cooldown after a burst, 9 melee, 14 pursuit, 19 shooting, 29 hit
 * reaction, 32 removal countdown. reset() or loadState() must run before update(), because they
 * set target, home, health and ranges. Game.activeCount 3 swaps the whole loop for a
 * stand-and-shoot variant, and activeCount 4 stops idle enemies and sends the others back to idle.
 * Direction 0 means +Y, 1 means +X, 2 means -Y and 3 means -X, as the dodge velocities show.
 */
package game;

public final class Enemy extends Sprite {

    public boolean alerted;           // will chase and attack
    public int     aiMode;            // 0=guard in place  2=patrol around home
    public int     attempts;          // shots left in the current burst
    public int     attackState;       // current behaviour state
    public int     direction;         // facing direction
    public int     health;            // current HP
    public int     homeX;             // spawn home X (fixed-pt)
    public int     homeY;             // spawn home Y (fixed-pt)
    public int     moveAxis;          // 0=vertical patrol  1=horizontal patrol
    public int     animId;            // aim variant (one of 8 directions)
    public int     wakeRange;         // current aggro radius (dist units)
    public int     attackRange;       // distance within which an attack starts

    /**
     * The player is fetched again in reset and loadState, and every aim, range and damage call
     * goes through it.
     */
    Player         target;

    /**
     * Each row is one group for spawnGroup, and each entry is the sprite type to obtain. Group 0
     * gives types 1, 2 and 3, and group 2 gives four type-1 enemies. Only group indexes 0 to 3
     * exist.
     */
    private static int[][] spawnIds = { {1, 2, 3}, {1, 1}, {1, 1, 1, 1}, {1, 1, 3} };

    /**
     * Only the base sprite is built here. The AI fields stay at their defaults until reset or
     * loadState fills them.
     */
    public Enemy(int type, SpriteLoader loader) {
        super(type, loader);
    }

    /**
     * Spawns at (x,y), which also becomes home, and clears all motion. The enemy starts already
     * alerted with the wide 16900 wake range, in patrol mode 2, with three shots per burst.
     */
    public final void reset(int x, int y) {
        this.screenX      = x;
        this.screenY      = y;
        this.homeX        = x;
        this.homeY        = y;
        this.lastAnimTime = 0;
        this.deltaY       = 0;
        this.deltaX       = 0;
        this.velY         = 0;
        this.velX         = 0;
        this.accelY       = 0;
        this.accelX       = 0;
        this.distance     = 0;
        this.absDy        = 0;
        this.absDx        = 0;
        this.frameTimer   = 0;
        this.animCounter  = 0;
        this.visible      = true;
        this.timer        = 0;
        // The frame group is chosen per sprite type. Death in state 29 later sets it to 0.
        this.frameGroupId = frameGroupIds[this.spriteType];
        this.flipX        = false;
        this.depth        = 1;
        this.alerted       = true;
        this.attackState  = 0;
        this.direction    = 0;
        setAnim(0, this.attackState, this.direction, 0);
        this.wakeRange  = 16900;
        this.aiMode     = 2;
        this.attempts   = 3;
        this.target     = Game.getPlayer();
        // Type 3 is tougher but shorter-ranged: 6 HP and an attack range of 4900, against 4 HP and
        // 12100 for the other types.
        if (this.spriteType == 3) {
            this.health = 6;
        } else {
            this.health = 4;
        }
        if (this.spriteType == 3) {
            this.attackRange = 4900;
        } else {
            this.attackRange = 12100;
        }
    }

    /**
     * Restores a level-placed enemy. The base class reads position and facing first, so home and
     * direction below copy the loaded values. Unlike reset, the enemy starts unalerted with the
     * narrower 12100 wake range.
     */
    protected final boolean loadState(byte[] data) {
        super.loadState(data);
        this.depth        = 1;
        this.alerted       = false;
        this.attackState  = 0;
        this.wakeRange    = 12100;
        this.direction    = this.facing;
        this.target       = Game.getPlayer();
        if (this.spriteType == 3) {
            this.health = 6;
        } else {
            this.health = 4;
        }
        this.attempts    = 3;
        this.homeX       = this.screenX;
        this.homeY       = this.screenY;
        if (this.spriteType == 3) {
            this.attackRange = 4900;
        } else {
            this.attackRange = 12100;
        }
        // data[7] holds the AI mode. data[8] is read only for patrol mode 2, so a guard keeps
        // whatever moveAxis it had before.
        this.aiMode      = data[7];
        if (this.aiMode == 2) {
            this.moveAxis = data[8];
        }
        return true;
    }

    /**
     * Counts as alive during the state 29 hit animation as long as HP remains. Only zero HP or
     * removal state 32 makes it false.
     */
    public final boolean isAlive() {
        if (this.health > 0 && this.attackState != 32) {
            return true;
        }
        return false;
    }

    /**
     * Ignores hits while removing or already dead. Damage comes from damageTable, and the enemy
     * turns to directionTo(from). Types 0, 1, 2 and 4 stop it and start hit state 29, and only 0
     * and 1 also spawn the effect. Any other type changes HP and facing but keeps the current
     * state.
     */
    public final void takeHit(int dmgType, Sprite from) {
        if (this.attackState == 32 || this.health <= 0) {
            return;
        }
        // In activeCount 3 mode, advance() first shifts the enemy one step and enters state 29
        // before the damage is applied.
        if (Game.activeCount == 3) {
            advance();
        }
        this.alerted     = true;
        this.wakeRange  = 16900;
        // Health may go below zero here. Death is only acted on once the state 29 animation ends
        // and update checks health <= 0.
        this.health    -= damageTable[dmgType];
        this.direction  = directionTo(from);
        switch (dmgType) {
            case 0:
            case 1:
                this.attackState = 29;
                this.velY        = 0;
                this.velX        = 0;
                setAnim(0, this.attackState, this.direction, 0);
                Effects.spawn(13, 3, this.screenX, this.screenY);
                break;
            case 2:
            case 4:
                this.attackState = 29;
                this.velY        = 0;
                this.velX        = 0;
                setAnim(0, this.attackState, this.direction, 0);
                break;
        }
        // Knocks the enemy one dirOffsets step along its new facing, but only if canMoveTo allows
        // the destination. Otherwise it stays put.
        if (canMoveTo(this.screenX + dirOffsets[this.direction][0],
                      this.screenY + dirOffsets[this.direction][1])) {
            this.screenX += dirOffsets[this.direction][0];
            this.screenY += dirOffsets[this.direction][1];
        }
    }

    /**
     * Called once per tick. In activeCount 3 mode only the block below runs, and the attackState
     * switch, including fire(), is skipped.
     */
    public final void update() {
        if (Game.activeCount == 3) {
            // In this mode a finished hit animation goes straight to removal with an 8-tick timer,
            // without the reward that the normal state 29 path grants.
            if (this.attackState == 29) {
                if (isAnimDone()) {
                    this.attackState = 32;
                    this.timer       = 8;
                    setAnim(0, this.attackState, this.direction, 0);
                }
                return;
            }
            if (this.attackState == 32) {
                if (--this.timer <= 0) {
                    endState();
                }
                return;
            }
            // When the target is near, facing is fixed by level: -X on level 0, +Y elsewhere. Each
            // tick has a 1-in-100 chance of advance(), which forces a hit reaction.
            if (isTargetNear()) {
                this.alerted = true;
                if (GameLevel.levelId == 0) {
                    this.direction = 3;
                } else {
                    this.direction = 0;
                }
                this.wakeRange = 16900;
                if (GameMIDlet.random(100) == 0) {
                    advance();
                } else if (isAnimDone()) {
                    // After a shot loop there is a 1-in-6 chance of the cooldown animation.
                    // Otherwise the shot animation restarts with a fixed aim variant, 6 or 0,
                    // instead of one from chooseVariant.
                    if (this.attackState == 19 && GameMIDlet.random(6) == 0) {
                        this.attackState = 6;
                        setAnim(0, this.attackState, this.direction, 0);
                    } else {
                        if (GameLevel.levelId == 0) {
                            this.animId = 6;
                        } else {
                            this.animId = 0;
                        }
                        this.attackState = 19;
                        setAnimFrame(0, this.attackState, this.animId, 0);
                    }
                }
            }
            return;
        }
        switch (this.attackState) {
            // Idle. An alerted enemy first checks whether to drop the chase, then turns to the
            // target and rolls for the special move before anything else.
            case 0:
                if (Game.activeCount == 4) {
                    return;
                }
                if (this.alerted) {
                    if (shouldGiveUp()) {
                        return;
                    }
                    updateFacing();
                    if (trySpecial()) {
                        return;
                    }
                    switch (this.aiMode) {
                        case 0:
                            // Attacks start only while 0 <= distance < attackRange, so a negative
                            // distance never triggers one.
                            if (this.distance >= 0 && this.distance < this.attackRange) {
                                beginAttack();
                            }
                            break;
                        case 2:
                            if (this.distance >= 0 && this.distance < this.attackRange) {
                                beginAttack();
                            } else if (isNearHome()) {
                                // Closes in along the axis with the larger gap first and falls
                                // back to the other axis. For example, absDx 2048 and absDy 20480
                                // tries Y first.
                                if (this.absDx < this.absDy) {
                                    if (!tryDodgeY()) {
                                        tryDodgeX();
                                    }
                                } else if (!tryDodgeX()) {
                                    tryDodgeY();
                                }
                            } else {
                                // Once outside the home area, the enemy teleports home unless the
                                // target is still near.
                                if (!isTargetNear()) {
                                    returnHome();
                                }
                                return;
                            }
                            break;
                    }
                    return;
                }
                // An unalerted enemy looks for the target each tick. A sighting alerts it and ends
                // this tick.
                if (tryAttack()) {
                    return;
                }
                this.wakeRange = 12100;
                switch (this.aiMode) {
                    case 0:
                        // A guard turns one quarter left or right at random every 40 ticks,
                        // wrapping 3 to 0 and -1 to 3.
                        if (--this.timer <= 0) {
                            this.direction += GameMIDlet.random(2) == 0 ? 1 : -1;
                            if (this.direction > 3) {
                                this.direction = 0;
                            } else if (this.direction < 0) {
                                this.direction = 3;
                            }
                            setAnim(0, this.attackState, this.direction, 0);
                            this.timer = 40;
                        }
                        break;
                    case 2:
                        if (isNearHome()) {
                            // A patroller waits out the timer, then walks toward home along
                            // moveAxis at 5120 per updatePosition. Being level with home counts as
                            // below it, so the walk goes +Y or +X. Ten ticks before the walk it
                            // glances in a random direction.
                            if (--this.timer <= 0) {
                                this.attackState = 3;
                                if (this.moveAxis == 0) {
                                    this.velY      = this.screenY > this.homeY ? -5120 : 5120;
                                    this.direction = this.screenY > this.homeY ? 2 : 0;
                                } else {
                                    this.velX      = this.screenX > this.homeX ? -5120 : 5120;
                                    this.direction = this.screenX > this.homeX ? 3 : 1;
                                }
                                setAnim(0, this.attackState, this.direction, 0);
                            } else if (this.timer == 10) {
                                this.direction = GameMIDlet.random(4);
                                setAnim(0, this.attackState, this.direction, 0);
                            }
                        } else if (isTargetNear()) {
                            // Away from home but with the target close, it looks around randomly
                            // every 30 ticks instead of walking back.
                            if (--this.timer <= 0) {
                                this.direction = GameMIDlet.random(4);
                                setAnim(0, this.attackState, this.direction, 0);
                                this.timer = 30;
                            }
                        } else {
                            returnHome();
                            return;
                        }
                        break;
                }
                return;
            // Walking. A break keeps the current velocity. Every path that returns has stopped the
            // walk or teleported home.
            case 3:
                if (Game.activeCount == 4) {
                    resetToIdle();
                    return;
                }
                if (isNearHome()) {
                    if (this.alerted) {
                        if (trySpecial()) {
                            return;
                        }
                        // An alerted walker keeps moving while out of attack range and not yet
                        // level with the target on its facing axis. Otherwise it stops so the next
                        // idle tick can attack.
                        if (this.distance < 0 || this.distance >= this.attackRange) {
                            if (!isPastTarget()) {
                                break;
                            }
                        }
                        resetToIdle();
                        return;
                    }
                    if (tryAttack()) {
                        return;
                    }
                    this.wakeRange = 12100;
                    // Keeps walking until the patrol axis is more than 51200 from home, then idles
                    // 30 ticks. Starting at home, 5120 per tick passes the limit on the 11th tick,
                    // and the next walk heads back the other way.
                    if ((this.moveAxis != 0 || Math.abs(this.screenY - this.homeY) <= 51200)
                            && (this.moveAxis != 1 || Math.abs(this.screenX - this.homeX) <= 51200)) {
                        break;
                    }
                    this.timer = 30;
                    resetToIdle();
                    return;
                }
                if (isTargetNear()) {
                    resetToIdle();
                    return;
                }
                returnHome();
                return;
            // Cooldown. Refilling attempts to 3 here is what allows the next burst.
            case 6:
                if (isAnimDone()) {
                    this.attempts = 3;
                    resetToIdle();
                    return;
                }
                break;
            case 9:
                if (Game.activeCount == 4) {
                    resetToIdle();
                    return;
                }
                // Damages the target on every update that finds melee frame 1 showing.
                if (this.frameIndex == 1) {
                    this.target.takeHit(2, this);
                }
                if (isAnimDone()) {
                    resetToIdle();
                    return;
                }
                break;
            case 14:
                if (Game.activeCount == 4) {
                    resetToIdle();
                    return;
                }
                // Frame 2 of the special animation calls pursue with the current aim variant. When
                // the animation ends the enemy goes idle and stops.
                if (this.frameIndex == 2) {
                    pursue(this.target, this.animId, this.direction);
                } else if (isAnimDone()) {
                    this.attackState = 0;
                    setAnim(0, this.attackState, this.direction, 0);
                    this.velY = 0;
                    this.velX = 0;
                }
                break;
            case 19:
                if (Game.activeCount == 4) {
                    resetToIdle();
                    return;
                }
                // The shot fires on frame 3. A burst starts with attempts 3 and decrements after
                // each animation, 3 to 2 to 1 to 0, so three shots end in cooldown. Type 2 always
                // stops after one. Each extra shot re-aims through chooseVariant.
                if (this.frameIndex == 3) {
                    fire();
                }
                if (isAnimDone()) {
                    if (--this.attempts <= 0 || this.spriteType == 2) {
                        this.attackState = 6;
                        setAnim(0, this.attackState, this.direction, 0);
                        return;
                    } else {
                        this.attackState = 19;
                        chooseVariant();
                        return;
                    }
                }
                break;
            case 29:
                if (isAnimDone()) {
                    // A kill grants reward 1 for type 3 and reward 0 for other types. It then
                    // starts the removal countdown with frame group 0. Survivors return to idle.
                    if (this.health <= 0) {
                        if (this.spriteType == 3) {
                            this.target.addReward(1);
                        } else {
                            this.target.addReward(0);
                        }
                        this.attackState = 32;
                        this.timer       = 10;
                        this.frameGroupId = 0;
                    } else {
                        this.attackState = 0;
                    }
                    setAnim(0, this.attackState, this.direction, 0);
                    return;
                }
                break;
            case 32:
                // The timer starts at 10 and must drop below zero, so endState runs on the 11th
                // update.
                if (--this.timer < 0) {
                    endState();
                    return;
                }
                break;
        }
    }

    /**
     * Forces a hit reaction. It steps one dirOffsets step without the canMoveTo check that takeHit
     * uses, and does nothing if already hit or removing.
     */
    public final void advance() {
        if (this.attackState == 32 || this.attackState == 29) {
            return;
        }
        this.screenX += dirOffsets[this.direction][0];
        this.screenY += dirOffsets[this.direction][1];
        this.attackState = 29;
        this.velY = 0;
        this.velX = 0;
        setAnim(0, this.attackState, this.direction, 0);
        Effects.spawn(13, 3, this.screenX, this.screenY);
    }

    /**
     * Teleports rather than walks home, and drops the alert so the narrow wake range applies
     * again.
     */
    public final void returnHome() {
        this.screenX     = this.homeX;
        this.screenY     = this.homeY;
        this.alerted      = false;
        this.wakeRange   = 12100;
        resetToIdle();
    }

    /**
     * Alerts an idle or walking enemy from outside, stops it and faces it at the target. Alerted
     * enemies and enemies in other states are left as they are.
     */
    public final void resume() {
        if (this.alerted) {
            return;
        }
        if (this.attackState == 0 || this.attackState == 3) {
            this.alerted      = true;
            this.wakeRange   = 16900;
            this.velY        = 0;
            this.velX        = 0;
            this.timer       = 10;
            this.attackState = 0;
            updateFacing();
        }
    }

    /**
     * Only alerts and stops the enemy. The attack itself starts on a later idle tick. This needs
     * distance strictly inside wakeRange, the target in the facing cone, and a clear line of
     * sight.
     */
    public final boolean tryAttack() {
        if (this.distance < this.wakeRange
                && isTargetAhead()
                && hasLineOfSight(this.screenX, this.screenY,
                                  this.target.screenX, this.target.screenY, 1, true)) {
            resetToIdle();
            this.alerted    = true;
            this.wakeRange = 16900;
            return true;
        }
        return false;
    }

    /**
     * Patrollers never give up here. A guard stays alerted while distance <= wakeRange and the
     * target is visible. Otherwise the range drops from 16900 to 12100, so a guard lost at 17000
     * must come back inside 12100 to re-alert.
     */
    public final boolean shouldGiveUp() {
        if (this.aiMode == 2) {
            return false;
        }
        if (this.distance <= this.wakeRange
                && hasLineOfSight(this.screenX, this.screenY,
                                  this.target.screenX, this.target.screenY, 1, true)) {
            return false;
        }
        this.alerted      = false;
        this.wakeRange   = 12100;
        return true;
    }

    /**
     * Melee state 9 needs distance <= 900 and a type other than 3. Type 3 always shoots.
     */
    public final void beginAttack() {
        if (this.distance <= 900 && this.spriteType != 3) {
            this.attackState = 9;
        } else {
            this.attackState = 19;
        }
        chooseVariant();
    }

    /**
     * The aim variants form a compass: 0 is +Y, 2 is +X, 4 is -Y, 6 is -X, and odd values are
     * diagonals (1 is +X+Y, 3 is +X-Y, 5 is -X-Y, 7 is -X+Y). Straight is chosen when the side
     * offset is under 0.4 of the forward one. For example, facing 0 with absDx 3000 and absDy
     * 10000 gives 15000 < 20000, so 0. With absDx 5000 it becomes diagonal 7 or 1 depending on
     * which side the target is.
     */
    public final void chooseVariant() {
        if (this.direction == 2) {
            if (this.absDx * 5 < this.absDy * 2) {
                this.animId = 4;
            } else if (this.screenX > this.target.screenX) {
                this.animId = 5;
            } else {
                this.animId = 3;
            }
        } else if (this.direction == 0) {
            if (this.absDx * 5 < this.absDy * 2) {
                this.animId = 0;
            } else if (this.screenX > this.target.screenX) {
                this.animId = 7;
            } else {
                this.animId = 1;
            }
        } else if (this.direction == 1) {
            if (this.absDy * 5 < this.absDx * 2) {
                this.animId = 2;
            } else if (this.screenY < this.target.screenY) {
                this.animId = 1;
            } else {
                this.animId = 3;
            }
        } else {
            if (this.absDy * 5 < this.absDx * 2) {
                this.animId = 6;
            } else if (this.screenY < this.target.screenY) {
                this.animId = 7;
            } else {
                this.animId = 5;
            }
        }
        // Uses animId instead of direction to pick the frame set for attack states.
        setAnimFrame(0, this.attackState, this.animId, 0);
    }

    /**
     * Muzzle offsets are read from tables on the target object, indexed by animId and shifted left
     * 10 bits into fixed point. Type 3 and type 1 use their own tables, and all other types use
     * bombOffsets.
     */
    public final void fire() {
        int px; // bullet origin X
        int py; // bullet origin Y
        if (this.spriteType == 3) {
            px = this.screenX + (this.target.shotOffsetsA[this.animId][0] << 10);
            py = this.screenY + (this.target.shotOffsetsA[this.animId][1] << 10);
        } else if (this.spriteType == 1) {
            px = this.screenX + (this.target.shotOffsetsB[this.animId][0] << 10);
            py = this.screenY + (this.target.shotOffsetsB[this.animId][1] << 10);
        } else {
            px = this.screenX + (this.target.bombOffsets[this.animId][0] << 10);
            py = this.screenY + (this.target.bombOffsets[this.animId][1] << 10);
        }
        // Type 2 launches a projectile. Other types hit or miss at once, but only with a clear
        // line from the muzzle. Otherwise only the sound plays.
        if (this.spriteType == 2) {
            GameMIDlet.playSound(2, 1, 200);
            launchBolt(this.animId, 0, px, py);
        } else {
            GameMIDlet.playSound(1, 1, 200);
            if (hasLineOfSight(px, py, this.target.screenX, this.target.screenY, 0, true)) {
                // A hit needs a 1-in-5 roll and a live target. A miss lands at a random point
                // within randomSigned(10240) of the target on each axis and spawns an effect
                // there.
                boolean hit = GameMIDlet.random(5) == 0;
                int endX;
                int endY;
                if (hit && this.target.isAlive()) {
                    endX = this.target.screenX;
                    endY = this.target.screenY;
                    this.target.takeHit(1, this);
                } else {
                    endX = this.target.screenX + GameMIDlet.randomSigned(10240);
                    endY = this.target.screenY + GameMIDlet.randomSigned(10240);
                    Effects.spawn(13, 2, endX, endY);
                }
                // The tracer line is drawn only when distance exceeds 1600.
                if (this.distance > 1600) {
                    Game.addLine(px, py, endX, endY);
                }
            }
        }
    }

    /**
     * True once the enemy is level with or beyond the target along its facing axis. For example,
     * facing -Y it is past when its Y is at or above the target's Y.
     */
    private boolean isPastTarget() {
        if (this.direction == 2) {
            if (this.screenY <= this.target.screenY) {
                return true;
            }
        } else if (this.direction == 0) {
            if (this.screenY >= this.target.screenY) {
                return true;
            }
        } else if (this.direction == 1) {
            if (this.screenX >= this.target.screenX) {
                return true;
            }
        } else if (this.screenX <= this.target.screenX) {
            return true;
        }
        return false;
    }

    /**
     * Starts walking toward the target along X when the gap exceeds 5120 and the spot 8192 ahead
     * is free. It returns false when the gap is within 5120 or the way is blocked.
     */
    private boolean tryDodgeX() {
        if (this.screenX - this.target.screenX > 5120) {
            if (canMoveTo(this.screenX - 8192, this.screenY)) {
                this.attackState = 3;
                this.direction   = 3;
                this.velX        = -5120;
                this.velY        = 0;
                setAnim(0, this.attackState, this.direction, 0);
                return true;
            }
        } else if (this.target.screenX - this.screenX > 5120) {
            if (canMoveTo(this.screenX + 8192, this.screenY)) {
                this.attackState = 3;
                this.direction   = 1;
                this.velX        = 5120;
                this.velY        = 0;
                setAnim(0, this.attackState, this.direction, 0);
                return true;
            }
        }
        return false;
    }

    /**
     * Same as tryDodgeX but along Y, with direction 2 for -Y and 0 for +Y.
     */
    private boolean tryDodgeY() {
        if (this.screenY - this.target.screenY > 5120) {
            if (canMoveTo(this.screenX, this.screenY - 8192)) {
                this.attackState = 3;
                this.direction   = 2;
                this.velX        = 0;
                this.velY        = -5120;
                setAnim(0, this.attackState, this.direction, 0);
                return true;
            }
        } else if (this.target.screenY - this.screenY > 5120) {
            if (canMoveTo(this.screenX, this.screenY + 8192)) {
                this.attackState = 3;
                this.direction   = 0;
                this.velX        = 0;
                this.velY        = 5120;
                setAnim(0, this.attackState, this.direction, 0);
                return true;
            }
        }
        return false;
    }

    /**
     * Restarts the animation only when the facing changes, so a running animation is not reset
     * every tick.
     */
    public final void updateFacing() {
        int prev = this.direction;
        this.direction = directionTo(this.target);
        if (prev != this.direction) {
            setAnim(0, this.attackState, this.direction, 0);
        }
    }

    /**
     * The target must be on the facing side, and its sideways offset may be at most 1.7 times the
     * forward gap. Facing +X with a forward gap of 10240, an offset of 17408 passes because 174080
     * <= 174080.
     */
    public final boolean isTargetAhead() {
        if (this.direction == 1) {
            if (this.screenX < this.target.screenX && this.absDy * 10 <= this.absDx * 17) {
                return true;
            }
        } else if (this.direction == 3) {
            if (this.screenX > this.target.screenX && this.absDy * 10 <= this.absDx * 17) {
                return true;
            }
        } else if (this.direction == 2) {
            if (this.screenY > this.target.screenY && this.absDx * 10 <= this.absDy * 17) {
                return true;
            }
        } else if (this.screenY < this.target.screenY && this.absDx * 10 <= this.absDy * 17) {
            return true;
        }
        return false;
    }

    /**
     * Counts as home if isWithinBounds holds. Otherwise it must be within 153600 of home on both
     * axes.
     */
    public final boolean isNearHome() {
        if (isWithinBounds()) {
            return true;
        }
        return Math.abs(this.screenY - this.homeY) <= 153600
            && Math.abs(this.screenX - this.homeX) <= 153600;
    }

    /**
     * Type 3 never uses the special. Others have a 1-in-30 chance per call, but only when 1600 <
     * distance < 14400.
     */
    public final boolean trySpecial() {
        if (this.spriteType != 3
                && GameMIDlet.random(30) == 0
                && this.distance > 1600
                && this.distance < 14400) {
            this.attackState = 14;
            this.velY        = 0;
            this.velX        = 0;
            chooseVariant();
            return true;
        }
        return false;
    }

    /**
     * Each member is offset by randomSigned(30720) on each axis. The cast requires obtainSprite to
     * return an Enemy for every type listed in spawnIds.
     */
    public static final void spawnGroup(int x, int y, int group) {
        for (int k = 0; k < spawnIds[group].length; k++) {
            Enemy enemy = (Enemy) GameLevel.getInstance().obtainSprite(spawnIds[group][k], -1);
            enemy.reset(x + GameMIDlet.randomSigned(30720),
                     y + GameMIDlet.randomSigned(30720));
        }
    }

    public final void resetToIdle() {
        this.attackState = 0;
        this.velY        = 0;
        this.velX        = 0;
        setAnim(0, this.attackState, this.direction, 0);
    }

    /**
     * Finished removal releases the slot. Any other state clears it instead.
     */
    public final void endState() {
        if (this.attackState == 32) {
            Game.releaseSlot(this.id);
        } else {
            Game.clearSlot(this.id);
        }
    }

    /**
     * Velocity takes one step of acceleration after clamping. Hitting a wall or leaving bounds
     * idles the enemy for 20 ticks, but deltaX and deltaY are not cleared, so this tick's move
     * still happens.
     */
    public final void updatePosition() {
        clampSpeed();
        this.velX += this.accelX;
        this.velY += this.accelY;
        this.deltaX = this.velX;
        this.deltaY = this.velY;
        if (hitLeft() || hitRight() || hitUp() || hitDown()) {
            this.timer = 20;
            resetToIdle();
        }
        this.screenX += this.deltaX;
        this.screenY += this.deltaY;
        if (isOutOfBounds()) {
            this.timer = 20;
            resetToIdle();
        }
        // absDx and absDy keep full fixed-point precision. distance sums axisScore over whole-unit
        // gaps, taken after a right shift by 10. update reads all three on its next tick.
        this.absDx = Math.abs(this.target.screenX - this.screenX);
        this.absDy = Math.abs(this.target.screenY - this.screenY);
        this.distance = axisScore(Math.abs((this.target.screenX >> 10) - (this.screenX >> 10)))
                      + axisScore(Math.abs((this.target.screenY >> 10) - (this.screenY >> 10)));
    }
}
