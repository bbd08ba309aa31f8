/*
 * Drives one member of a scripted group placed around the player. init places it from a per-layout
 * offset table scaled by 5120 and starts a 70-tick timer. update then runs a script keyed on that
 * timer and on Level.layout 1, 5 or 0. The leader's script spawns bullets, sounds and effects
 * aimed at jittered points. The other members move, cycle attack animations through cooldown and
 * startAttack, and finally call launch. launch puts a member into state 33, which plays out, turns
 * into state 36 for a short wait and then removes the actor; update checks states 33 and 36 before
 * any layout branch, so a launched member runs no more script.
 */
package game;

/**
 * SquadMember is one of a group of actors placed around the player. Slot 0 is the leader: it fires the
 * bullets and finally calls owner.spawnAt. The other slots end by launching. Positions and speeds
 * carry 10 fractional bits, so 5120 is 5 whole units.
 */
public final class SquadMember extends Actor {

    Player owner;
    /**
     * 20 units: in layout 1 each bullet target is jittered by randomSpread of this amount on both
     * axes.
     */
    public static int spreadRadius = 20480;
    /**
     * 130 units. Layout 5 uses it as the horizontal random range of the leader's target box and
     * layout 0 as the vertical one; spawnSpreadY (70 units) covers the other axis.
     */
    public int spawnSpreadX = 133120;
    public int spawnSpreadY = 71680;
    /**
     * 30 units. Layout 5 compares it with the distance between posY and the map height, layout 0
     * with the absolute posX; past it, members may launch or attack.
     */
    public static int edgeLimitX = 30720;
    /**
     * 70 units: a non-leader launches once it is this close past Camera.y (layout 5) or this close
     * to the point 176 units past Camera.x (layout 0).
     */
    public static int safeDistance = 71680;
    /**
     * Start offsets per slot in steps of 5 units: startOffsets for layout 1 (6 rows), leftOffsets
     * for layout 5 and rightOffsets for layout 0 (8 rows each). Example: leftOffsets[1] = {-8, -8}
     * puts slot 1 at -40 units on each axis from the owner.
     */
    public int[][] startOffsets = {{-6, -6}, {0, -6}, {6, -6}, {-6, 6}, {0, 6}, {6, 6}};
    public int[][] leftOffsets = {{0, 53}, {-8, -8}, {9, -11}, {-14, 0}, {-9, 6}, {-10, 12}, {6, 13}, {11, 17}};
    public int[][] rightOffsets = {{-60, 0}, {-4, 8}, {-7, 0}, {-15, -14}, {-23, -10}, {-15, 10}, {-28, 3}, {-35, 0}};
    /**
     * Layout 1 attack variants per slot; chooseVariant takes one of the three entries in row slot.
     */
    public int[][] attackFrames = {{4, 4, 3}, {4, 5, 3}, {1, 2, 3}, {0, 0, 1}, {7, 0, 1}, {2, 3, 1}};
    public int slot;
    public int direction;
    public int state;
    /**
     * Plays of the state 23 animation left before cooldown switches to state 6; refilled from
     * phaseTicks.
     */
    public int countdown;
    public int actorType;
    public static int phaseTicks = 3;
    public int stateVariant;

    public final void update() {
        // State 36 subtracts one more below, so its 8 ticks last four updates.
        this.timer--;
        if (this.state == 33) {
            if (this.isAnimationFinished()) {
                this.state = 36;
                this.timer = 8;
                this.setAnimation(this.actorType, this.state, this.direction, 0);
            }
        } else if (this.state == 36) {
            this.timer--;
            if (this.timer <= 0) {
                this.remove();
            }
        } else if (Level.layout == 1) {
            // From 47 down, slots fire on alternating ticks: even slots on even timers, odd slots
            // on odd ones. The bullet call gets a point 176 units past Camera.x and random(172)
            // units past Camera.y, then the jittered target.
            if (this.timer < 48 && this.timer % 2 == this.slot % 2) {
                final int x = this.posX + GameMIDlet.randomSpread(SquadMember.spreadRadius);
                final int y = this.posY + GameMIDlet.randomSpread(SquadMember.spreadRadius);
                GameMIDlet.playSound(1, 1, 200);
                ActorManager.spawnBullet(Camera.x + (176 << 10), Camera.y + (GameMIDlet.random(172) << 10), x, y);
                Effects.spawn(13, 2, x, y);
            }
            // Layout 1 script counting down from 70: at 50 the whole group stops, and at 49 - slot
            // each member enters state 23 (slot 0 at 49, slot 5 at 44), so the attacks start in a
            // ripple.
            if (this.timer == 50) {
                this.state = 0;
                this.speedY = 0;
                this.speedX = 0;
                this.setAnimation(this.actorType, this.state, this.direction, 0);
            } else if (this.timer == 49 - this.slot) {
                this.state = 23;
                this.chooseVariant();
                this.setVariantAnimation(this.actorType, this.state, this.stateVariant, GameMIDlet.random(2));
            } else if (this.timer < 43 && this.timer > 10) {
                if (this.slot != 0 && GameMIDlet.random(25) == 0) {
                    this.launch(0, null);
                } else if (this.isAnimationFinished()) {
                    this.cooldown();
                }
            } else if (this.timer == 10) {
                if (this.slot != 0) {
                    this.launch(0, null);
                }
            } else if (this.timer < 10 && this.timer > 0) {
                if (this.isAnimationFinished()) {
                    this.cooldown();
                }
            } else if (this.timer < 0) {
                this.owner.spawnAt(this.posX, this.posY);
                this.remove();
            }
        } else if (Level.layout == 5) {
            // The leader fires on every update here. Its target lies in a box that starts 20 units
            // past Camera.x and 100 units past Camera.y and extends by spawnSpreadX and
            // spawnSpreadY; particles are emitted on every fourth canvas frame.
            if (this.slot == 0) {
                final int x = Camera.x + 20480 + GameMIDlet.random(this.spawnSpreadX);
                final int y = Camera.y + 100 * 1024 + GameMIDlet.random(this.spawnSpreadY);
                GameMIDlet.playSound(1, 1, 200);
                if (GameCanvas.frameCounter % 4 == 0) {
                    Particles.emit(10, 0, x, y, 0, 0, 0, 0, false);
                }
                ActorManager.spawnBullet(Camera.x + (GameMIDlet.random(176) << 10), Camera.y, x, y);
                Effects.spawn(13, 2, x, y);
                if (this.timer < 0) {
                    this.owner.spawnAt(this.posX, this.posY);
                    this.remove();
                }
            } else if (this.timer < 0) {
                this.launch(0, null);
            } else if ((Level.getInstance().map.getHeight() << 10) - this.posY > SquadMember.edgeLimitX) {
                // Chance 1 in 35 per update, or forced once posY is less than 70 units past
                // Camera.y.
                if (GameMIDlet.random(35) == 0 || this.posY - Camera.y < SquadMember.safeDistance) {
                    this.launch(0, null);
                } else if (this.isAnimationFinished()) {
                    // When an animation ends, a moving member (state 3) starts an attack 3 times
                    // in 4. An attacking one (state 23) goes back to moving at speedY -5120 one
                    // time in 3 and otherwise attacks again.
                    switch (this.state) {
                        case 3:
                            if (GameMIDlet.random(4) != 0) {
                                this.startAttack();
                                break;
                            }
                            break;
                        case 23:
                            if (GameMIDlet.random(3) == 0) {
                                this.state = 3;
                                this.speedY = -5120;
                                this.setAnimation(this.actorType, this.state, this.direction, 0);
                                break;
                            }
                            this.startAttack();
                            break;
                    }
                }
            }
        } else if (Level.layout == 0) {
            // Same leader script as layout 5, but the spread ranges swap axes, both offsets are 20
            // units, and the bullet call starts 176 units past Camera.x at a random height.
            if (this.slot == 0) {
                final int x = Camera.x + 20480 + GameMIDlet.random(this.spawnSpreadY);
                final int y = Camera.y + 20480 + GameMIDlet.random(this.spawnSpreadX);
                GameMIDlet.playSound(1, 1, 200);
                if (GameCanvas.frameCounter % 4 == 0) {
                    Particles.emit(10, 0, x, y, 0, 0, 0, 0, false);
                }
                ActorManager.spawnBullet(Camera.x + (176 << 10), Camera.y + (GameMIDlet.random(172) << 10), x, y);
                Effects.spawn(13, 2, x, y);
                if (this.timer < 0) {
                    this.owner.spawnAt(this.posX, this.posY);
                    this.remove();
                }
            } else if (this.timer < 0) {
                this.launch(0, null);
            } else if (this.posX > SquadMember.edgeLimitX) {
                if (GameMIDlet.random(30) == 0 || Camera.x + (176 << 10) - this.posX < SquadMember.safeDistance) {
                    this.launch(0, null);
                } else if (this.isAnimationFinished()) {
                    switch (this.state) {
                        case 3:
                            if (GameMIDlet.random(4) != 0) {
                                this.startAttack();
                            }
                            break;
                        // Here the member goes back to moving at speedX 5120 one time in 4,
                        // against 1 in 3 in layout 5.
                        case 23:
                            if (GameMIDlet.random(4) == 0) {
                                this.state = 3;
                                this.speedX = 5120;
                                this.setAnimation(this.actorType, this.state, this.direction, 0);
                            } else {
                                this.startAttack();
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Uses a fixed variant (2 in layout 0, 4 otherwise) instead of chooseVariant, and zeroes both
     * speeds so the member attacks in place.
     */
    public final void startAttack() {
        this.state = 23;
        if (Level.layout == 0) {
            this.stateVariant = 2;
        } else {
            this.stateVariant = 4;
        }
        this.speedY = 0;
        this.speedX = 0;
        this.setVariantAnimation(this.actorType, this.state, this.stateVariant, 0);
    }

    /**
     * Moves the member one directionDelta step for its facing, stops it and starts state 33;
     * update turns that into state 36 when the animation ends.
     */
    public final void launch(final int n, final Actor other) {
        // the leader (slot 0) and already launched enemies ignore this
        if (this.slot == 0 || this.state == 36 || this.state == 33) {
            return;
        }
        this.posX += Actor.directionDelta[this.direction][0];
        this.posY += Actor.directionDelta[this.direction][1];
        this.state = 33;
        this.speedY = 0;
        this.speedX = 0;
        this.setAnimation(this.actorType, this.state, this.direction, 0);
        Effects.spawn(13, 3, this.posX, this.posY);
    }

    /**
     * Resets the Actor counters and health, takes the current player as owner and places the
     * member by Level.layout. For any other layout, position, speed, timer, state and direction
     * are left unchanged, but setAnimation still runs. slot indexes the offset tables, so it must
     * be 0..5 in layout 1 and 0..7 in layouts 5 and 0. Example: layout 1, slot 2 uses {6, -6},
     * adding 30720 and -30720 to the owner position.
     */
    public final void init(final int slot) {
        this.accelY = 0;
        this.accelX = 0;
        this.speedY = 0;
        this.speedX = 0;
        this.knockbackY = 0;
        this.knockbackX = 0;
        this.actionTick = 0;
        this.hp = Actor.maxHp[this.kind];
        this.flashTicks = 0;
        this.stunTicks = 0;
        this.frameTick = 0;
        this.attackTicks = 0;
        this.visible = true;
        this.invincibleTicks = 0;
        this.hurt = false;
        this.comboCount = 0;
        this.owner = ActorManager.getPlayer();
        this.slot = slot;
        this.countdown = SquadMember.phaseTicks;
        this.actorType = 39;
        if (Level.layout == 1) {
            this.posX = this.owner.posX + this.startOffsets[slot][0] * 5120;
            this.posY = this.owner.posY + this.startOffsets[slot][1] * 5120;
            this.speedX = 5120;
            this.speedY = 0;
            this.timer = 70;
            this.direction = 1;
            this.state = 3;
        } else if (Level.layout == 5) {
            this.posX = this.owner.posX + this.leftOffsets[slot][0] * 5120;
            this.posY = this.owner.posY + this.leftOffsets[slot][1] * 5120;
            this.speedX = 0;
            this.speedY = -5120;
            this.timer = 70;
            this.direction = 2;
            this.state = 3;
        } else if (Level.layout == 0) {
            this.timer = 70;
            this.direction = 1;
            this.state = 3;
            this.posX = this.owner.posX + this.rightOffsets[slot][0] * 5120;
            this.posY = this.owner.posY + this.rightOffsets[slot][1] * 5120;
            this.speedX = 5120;
            this.speedY = 0;
        }
        // A random start frame keeps the members out of step with each other.
        this.setAnimation(this.actorType, this.state, this.direction, GameMIDlet.random(4));
    }

    /**
     * Layout 1 attack cycle. Trace with phaseTicks 3: a member enters state 23 with countdown 3.
     * The first two finished plays drop the countdown to 2 and 1 and replay the variant. The third
     * drops it to 0 and switches to state 6. When that ends, the member re-enters 23 with
     * countdown 3 and a new variant. Other states are left alone.
     */
    public final void cooldown() {
        if (this.state == 6) {
            this.countdown = SquadMember.phaseTicks;
            this.state = 23;
            this.chooseVariant();
            this.setVariantAnimation(this.actorType, this.state, this.stateVariant, 0);
        } else if (this.state == 23) {
            this.countdown--;
            if (this.countdown <= 0) {
                this.state = 6;
                this.setAnimation(this.actorType, this.state, this.direction, 0);
            } else {
                this.setVariantAnimation(this.actorType, this.state, this.stateVariant, 0);
            }
        }
    }

    public final void chooseVariant() {
        this.stateVariant = this.attackFrames[this.slot][GameMIDlet.random(3)];
    }

    /**
     * Only forwards to Actor. init must run before update, because update reads owner, slot,
     * timer, state and position, all of which init sets.
     */
    public SquadMember(final int n, final ActorTemplate template) {
        super(n, template);
    }
}
