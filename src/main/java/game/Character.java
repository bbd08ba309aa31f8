/*
 * Non-projectile world objects, such as health and ammo pickups, trigger timers, exit checks and
 * effects, come from the same pool, and their numeric type selects what they do. They arrive
 * either from level data through load or through spawnAt, which calls reset. Both paths fetch the
 * player into partner, and most onTick rules test overlap with that player or with its
 * interaction. Some types also react to onMessage, and the hidden flag, set by checkReach and by
 * type 29, makes isOnScreen report false. Objects leave through vanish, or through removeObject
 * directly when consumed.
 */
package game;

public final class Character extends Sprite {

    /**
     * The player, fetched from the world on every load and reset. Many types read its interaction,
     * health and ready flag.
     */
    Player partner;

    /**
     * Set by checkReach for types 11 and 24 from overlap with the player, and set for type 29 once
     * its animation ends.
     */
    public boolean hidden;

    /**
     * Read from byte 7 of the level data for type 31, which passes it to focusObject. Type 28 uses
     * it as an index into GameWorld.triggered.
     */
    public int linkIndex;

    public Character(int id, DataLoader dl) {
      super(id, dl);
   }

   /**
    * Prepares a pooled object for reuse. Every motion, timer and flag field is cleared so nothing
    * carries over from the slot's previous occupant.
    */
   public final void reset(int frame, int x, int y) {
      setFrame(frame, 0);
      this.flags = Sprite.typeCategory[this.type];
      this.posX = x;
      this.posY = y;
      this.velY = 0;
      this.velX = 0;
      this.speedY = 0;
      this.speedX = 0;
      this.accelY = 0;
      this.accelX = 0;
      this.timer = 0;
      this.tint = 0;
      this.looping = true;
      this.imageIndex = 0;
      this.boss = 2;
      this.blocking = false;
      this.hidden = false;
      // Type 13 on frame index 2 replaces its category flags with 8, and type 28 starts a 20-tick
      // countdown.
      if (this.type == 13) {
         if (this.animCount == 2) {
            this.flags = 8;
         }
      } else if (this.type == 28)
         this.counter = 20;
      // partner is read from the world on every reset rather than kept from the object's previous use.
      this.partner = this.world.getPlayer();
   }

    /**
     * The per-type setup runs after Sprite.load, and the method returns true whatever that call
     * returns.
     */
    protected final boolean load(byte[] data) {
        super.load(data);

        this.partner = this.world.getPlayer();
        this.hidden = false;

        // Types 8, 9, 22 and 23 set boss to 3 or 4 instead of the 2 that reset uses. Types 9, 22
        // and 23 are made blocking.
        switch (this.type) {
            case 8:
                this.boss = 4;
                break;
            case 9:
                if (this.animCount == 0) {
                    this.boss = 3;
                } else {
                    this.boss = 4;
                }
                this.blocking = true;
                break;
            // Type 11 widens its hit box, taking byte 7 of the data as the stretchBounds mode.
            case 11:
                // checkReach runs now so hidden is current before the first isOnScreen check.
                this.stretchBounds(data[7]);
                this.checkReach();
                break;
            case 22:
            case 23:
                this.blocking = true;
                this.boss = 4;
                break;
            case 24:
                this.checkReach();
                break;
            case 31:
                this.linkIndex = data[7];
        }
        return true;
    }

    public final void stretchBounds(int mode) {
        // The width is taken once, before any change. So mode 3 grows both sides by the original
        // width: hitLeft -4 and hitRight 4 give span 8 and become -12 and 12. Mode 4 gives a right
        // edge of 20. Other modes leave the box unchanged.
        int span = this.hitRight - this.hitLeft;
        if (mode == 1) {
            this.hitRight += span;
        } else if (mode == 2) {
            this.hitLeft -= span;
        } else if (mode == 3) {
            this.hitRight += span;
            this.hitLeft -= span;
        } else if (mode == 4) {
            this.hitRight += 2 * span;
        } else if (mode == 5) {
            this.hitLeft -= 2 * span;
        }
    }

    /**
     * Type 23 keeps its behaviorFlags on frame 3 and stops being solid. Types 8 and 22 are removed.
     * Type 9 is removed, and on frame index 0 it first leaves an effect and a type 12 object.
     * Other types ignore messages.
     */
    public final void onMessage(int message, Sprite from) {
        if (this.type == 23) {
            this.setFrame(3 | this.behaviorFlags, 0);
            this.boss = 2;
            this.blocking = false;
        } else if (this.type == 8 || this.type == 22) {
            this.destroy();
        } else if (this.type == 9) {
            if (this.animCount == 0) {
                Bullet.spawn(10, 0, this.posX, this.posY, 0, 0, 0, 0, true);
                spawnAt(12, 0, this.posX, this.posY);
            }
            this.destroy();
        }
    }

    /**
     * Only type 23 on frame index 3 goes through removeObject. Every other case uses
     * releaseObject.
     */
    public final void vanish() {
        if (this.type == 23 && this.animCount == 3) {
            this.world.removeObject(this.slot);
        } else {
            this.world.releaseObject(this.slot);
        }
    }

    public static final Character spawnAt(int type, int frame, int x, int y) {
        // Returns null when the pool has no object to give, and then nothing is reset.
        Character c = (Character) GameWorld.getInstance().spawnObject(type, -1);
        if (c != null) {
            c.reset(frame, x, y);
        }
        return c;
    }

    /**
     * Overlap is tested against partner.interaction when one is set, otherwise against partner
     * itself. A hidden object counts as off-screen.
     */
    public final void checkReach() {
        Sprite body = (this.partner.interaction == null) ? this.partner : this.partner.interaction;
        if (overlapsWithMode(body, 0)) {
            this.hidden = true;
        } else {
            this.hidden = false;
        }
    }

    public final void onTick() {
        switch (this.type) {
            case 8:
                // Type 8 is consumed on touching the player, or the player's interaction when one
                // is set. It leaves a type 10 and goes through removeObject, not vanish.
                Sprite body = (this.partner.interaction == null) ? this.partner : this.partner.interaction;
                if (overlapsWithMode(body, 0)) {
                    Bullet.spawn(10, 0, this.posX, this.posY, 0, 0, 0, 0, true);
                    this.world.removeObject(this.slot);
                }
                break;
            case 11:
            case 24:
                this.checkReach();
                break;
            case 12:
                // Type 12 vanishes off-screen and sends message 6 to the player on every tick of
                // overlap.
                if (!isOnScreen()) {
                    vanish();
                } else if (overlapsWithMode(this.partner, 0)) {
                    this.partner.onMessage(6, this);
                }
                break;
            case 13:
                // Type 13 wakes nearby objects only on animation frame 1 and outside world state
                // 3, and vanishes when its animation ends.
                if (this.animCurrent == 1 && this.world.state != 3) {
                    wakeNearby();
                }
                if (isAnimDone()) {
                    vanish();
                }
                break;
            case 14:
                // Type 14 applies only while the player has no interaction. Frame index 0 adds 10
                // health capped at 20, so 15 becomes 20. Index 1 sets 20, index 2 calls resetAmmo
                // and any other index calls setBombCount. It then sets needsRedraw, plays sound 1
                // and removes itself.
                if (this.partner.interaction == null && overlapsWithMode(this.partner, 0)) {
                    this.world.needsRedraw = true;
                    if (this.animCount == 0) {
                        this.partner.health = Math.min(this.partner.health + 10, 20);
                    } else if (this.animCount == 1) {
                        this.partner.health = 20;
                    } else if (this.animCount == 2) {
                        this.partner.resetAmmo();
                    } else {
                        this.partner.setBombCount();
                    }
                    GameMIDlet.playSound(1, 1, 200);
                    this.world.removeObject(this.slot);
                }
                break;
            case 15:
                // Type 15 works only while the player's interaction is type 4, which is cast to
                // Unit. Its rider, if any, gets health 20.
                if (this.partner.interaction != null && this.partner.interaction.type == 4) {
                    Sprite interaction = this.partner.interaction;
                    if (overlapsWithMode(interaction, 0)) {
                        Unit vehicle = (Unit) interaction;
                        if (vehicle.rider != null) {
                            vehicle.rider.health = 20;
                        }
                        GameMIDlet.playSound(1, 1, 200);
                        this.world.removeObject(this.slot);
                    }
                }
                break;
            case 17:
                if (isAnimDone()) {
                    vanish();
                }
                break;
            case 21:
                // Type 21 vanishes only on frame index 1 and stays on the others.
                if (this.animCount == 1 && isAnimDone()) {
                    vanish();
                }
                break;
            case 28:
                // Counting down from the 20 set in reset, the counter first goes below 0 on the
                // 21st tick. That tick clears the trigger flag stored in linkIndex.
                this.counter--;
                if (this.counter < 0) {
                    GameWorld.triggered[this.linkIndex] = false;
                    vanish();
                }
                break;
            case 29:
                // Type 29 tracks the camera at 120 px right and 100 px down until its animation
                // ends. Then it hides instead of vanishing, so isOnScreen reports false from then
                // on.
                if (isAnimDone()) {
                    this.hidden = true;
                } else {
                    this.posX = GameScreen.cameraX + (120 << 10);
                    this.posY = GameScreen.cameraY + 100 * 1024;
                }
                break;
            case 30:
                // Type 30 counts down every tick. On frame index 0 the screen switches to 13 once
                // the counter drops below 0, so starting from the 35 set below, that is the 36th
                // tick.
                this.counter--;
                if (this.animCount == 0) {
                    if (this.counter < 0) {
                        this.screen.screen = 13;
                        GameMIDlet.playSound(5, 1, 200);
                    }
                    break;
                } else if (this.counter < 0 && this.partner.interaction == null && overlapsWithMode(this.partner, 0)) {
                    if (DataLoader.entries[31] != null && !this.partner.ready) {
                        this.world.state = 1;
                        this.world.messageTimer = 5;
                        this.world.messageIndex = 8;
                        this.counter = 100;
                        return;
                    }
                    this.partner.resetState();
                    this.setFrame(0, 0);
                    this.counter = 35;
                    GameWorld.getInstance().state = 4;
                    return;
                } else
                    break;
            case 31:
                // Type 31 sets the player's ready flag, which lets type 30 skip its not-ready
                // message. It then focuses the world on linkIndex and removes itself.
                if (overlapsWithMode(this.partner, 0)) {
                    GameWorld.getInstance().focusObject(this.linkIndex);
                    this.partner.ready = true;
                    this.world.removeObject(this.slot);
                }
        }
    }

    /**
     * A hidden object always reports off-screen, whatever its position.
     */
    public final boolean isOnScreen() {
        if (this.hidden) {
            return false;
        }
        return super.isOnScreen();
    }
}
