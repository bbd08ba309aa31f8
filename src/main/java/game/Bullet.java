/*
 * Projectiles and short-lived effects come from the world's object pool, and the numeric type
 * picks the behavior. Type 6 leaves a type 13 effect every tick and checks contacts. Types 7 and
 * 20 burst into a type 10 when their animation ends, type 10 lingers on a countdown, and type 26
 * crosses the screen dropping type 20 objects near a strike point. spawn and spawnFromEdge take an
 * object from GameWorld and then call configure, which resets motion and sets per-type counters.
 * Each tick, update moves the object while onTick applies the type's rules and calls vanish when
 * it is done. Positions and speeds are in 1/1024 pixel units, as the shifts by 10 show.
 */
package game;

public final class Bullet extends Sprite {

    /**
     * Strike point used only by type 26. spawnFromEdge sets it after configure.
     */
    public int targetX;

    public int targetY;

    /**
     * Turns on the tile stops in update for type 7 and the blocked-at-spawn check in configure.
     * Type 6 gets the stops whatever this holds.
     */
    public boolean homing;

    /**
     * Per-frame pixel offsets, as {x, y}, where type 6 places its type 13 effect on frame indices
     * 5 to 9. dirOffsetsWide serves frame indices 0 to 4. Each value is shifted left by 10 before
     * it is added to the position.
     */
    public int[][] dirOffsets = {{0, -8}, {-7, -7}, {-10, 0}, {-7, 7}, {0, 10}};

    public int[][] dirOffsetsWide = {{0, -14}, {-14, -14}, {-14, 0}, {-14, 14}, {0, 14}};

    public Bullet(int id, DataLoader dl) {
      super(id, dl);
   }

   /**
    * Overwrites every motion field so a reused pool slot starts clean. Velocity starts at zero,
    * and the given speed takes effect on the first update.
    */
   public final void configure(int frame, int startX, int startY, int speedX, int speedY, int accelX, int accelY, boolean homing) {
      this.setFrame(frame, 0);
      this.flags = Sprite.typeCategory[this.type];
      this.homing = homing;
      this.posX = startX;
      this.posY = startY;
      this.velY = 0;
      this.velX = 0;
      this.speedX = speedX;
      this.speedY = speedY;
      this.accelX = accelX;
      this.accelY = accelY;
      this.timer = 0;
      this.tint = 0;
      this.looping = true;
      this.imageIndex = 0;
      this.boss = 2;
      // Type 6 looks one step back along its speed, at the point it just left. If that point is
      // blocked it leaves a type 10 and vanishes at once, otherwise it resolves contacts right
      // away. In world state 3 it returns before any of this, and its counter is not set.
      if (this.type == 6) {
         if (this.world.state == 3) {
            return;
         }

         if (this.isBlocked(this.posX - this.speedX, this.posY - this.speedY)) {
            spawn(10, 0, this.posX - this.speedX, this.posY - this.speedY, 0, 0, 0, 0, false);
            this.vanish();
            return;
         }

         this.handleContacts();
      } else if (this.type == 26) {
         // Type 26 gets a drop budget of 6, or 0 in state 3. onTick drops only while the
         // decremented counter stays positive, so 6 gives at most five drops.
         if (this.world.state == 3) {
            this.counter = 0;
         } else {
            this.counter = 6;
         }
      } else if (this.type == 10) {
         // Type 10 on frame index 1 is the lingering form: its flags are cleared and onTick counts
         // down its 15 ticks. Any other frame index plays sound 4 instead.
         if (this.animCount == 1) {
            this.counter = 15;
            this.flags = 0;
         } else {
            GameMIDlet.playSound(4, 1, 200);
         }
      } else {
         this.counter = 0;
      }

      // A homing type 7 that spawns inside a blocked tile bursts at once.
      if (this.type == 7 && this.homing && this.isBlocked(this.posX, this.posY)) {
         spawn(10, 0, this.posX, this.posY, 0, 0, 0, 0, false);
         this.vanish();
      }

   }

   public final void update() {
      // In world state 3, movement is left entirely to Sprite.update.
      if (this.world.state == 3) {
         super.update();
      } else {
         this.advanceFrame();
         // Acceleration builds up in speed, and speed is copied into vel each tick. The stop calls
         // run after that copy and before vel is added to the position, so they act on this tick's
         // step.
         this.speedX += this.accelX;
         this.speedY += this.accelY;
         this.velX = this.speedX;
         this.velY = this.speedY;
         if (this.type == 6 || this.type == 7 && this.homing) {
            this.stopAtLeftWall();
            this.stopAtRightWall();
            this.stopAtFloor();
            this.stopAtCeiling();
         }

         this.posX += this.velX;
         this.posY += this.velY;
      }
   }

   public static final void spawn(int type, int frame, int x, int y, int speedX, int speedY, int accelX, int accelY, boolean homing) {
      // Slot -1 is passed to spawnObject. When it returns null, nothing is configured and the call
      // does nothing.
      Bullet b = (Bullet) GameWorld.getInstance().spawnObject(type, -1);
      if (b != null) {
         b.configure(frame, x, y, speedX, speedY, accelX, accelY, homing);
      }

   }

   public static final void spawnFromEdge(int edge, int targetX, int targetY) {
      int spawnX;
      int spawnY;
      int speedX;
      int speedY;
      // Edge 0 enters at the top moving down, and edge 2 at the bottom, 284 px below cameraY,
      // moving up. Edge 1 enters at the left moving right, and edge 3 at the right, 240 px right
      // of cameraX, moving left. 15360 is 15 px per tick in 1/1024 units.
      if (edge % 2 == 0) {
         spawnX = targetX;
         spawnY = GameScreen.cameraY + (edge == 0 ? 0 : 284 * 1024);
         speedX = 0;
         speedY = edge == 0 ? 15360 : -15360;
      } else {
         spawnX = GameScreen.cameraX + (edge == 1 ? 0 : 240 * 1024);
         spawnY = targetY;
         speedX = edge == 1 ? 15360 : -15360;
         speedY = 0;
      }

      int modeFlags = edge;
      // edges 2 and 3 carry their direction in the high bits
      if (edge > 1) {
         // For example, edge 3 gives direction 1, so configure gets the frame 1 |
         // Integer.MIN_VALUE. Edge 2 gives 0 | 1073741824. Edges 0 and 1 pass the edge unchanged.
         int direction = edge - 2;
         modeFlags = direction | (edge == 2 ? 1073741824 : Integer.MIN_VALUE);
      }

      Bullet b = (Bullet) GameWorld.getInstance().spawnObject(26, -1);
      if (b == null) {
         return;
      }
      b.configure(modeFlags, spawnX, spawnY, speedX, speedY, 0, 0, false);
      // The strike point, around which the type 26 trail drops its bombs.
      b.targetX = targetX;
      b.targetY = targetY;
   }

    public final void onTick() {
        switch (type) {
            case 6:
                // Type 6 is removed as soon as it leaves the screen, before an effect is spawned.
                if (!isOnScreen()) {
                    vanish();
                    return;
                }
                int effectX;
                int effectY;
                // With five rows in each table, only frame indices 0 to 9 fall in range.
                if (animCount >= 5) {
                    // A nonzero behaviorFlags mirrors the x offset. For example, on frame index 6, (-7
                    // << 10) * -1 gives +7168.
                    effectX = this.posX + ((this.dirOffsets[this.animCount - 5][0] << 10) * (this.behaviorFlags == 0 ? 1 : -1));
                    effectY = this.posY + (this.dirOffsets[this.animCount - 5][1] << 10);
                } else {
                    effectX = this.posX + ((this.dirOffsetsWide[this.animCount][0] << 10) * (this.behaviorFlags == 0 ? 1 : -1));
                    effectY = this.posY + (this.dirOffsetsWide[this.animCount][1] << 10);
                }
                Character.spawnAt(13, 0, effectX, effectY);
                // Contacts are handled normally, except in world state 3 on frame indices below 5,
                // where checkHits only looks for a type 5 object.
                if (this.world.state != 3 || this.animCount >= 5) {
                    handleContacts();
                } else {
                    checkHits();
                }
                break;
            case 7:
            case 20:
                // Types 7 and 20 live for one run of their animation and then leave a type 10 in
                // their place.
                if (isAnimDone()) {
                    spawn(10, 0, this.posX, this.posY, 0, 0, 0, 0, false);
                    vanish();
                }
                break;
            case 10:
                // On animation frame 1, frame index 0 wakes nearby objects and adds a frame 1 type
                // 10 at the same spot if its tile is clear. Contacts apply only on animation
                // frames 0 and 1, and it vanishes when the animation ends.
                if (this.animCount == 0) {
                    if (isAnimDone()) {
                        vanish();
                        return;
                    }
                    if (this.animCurrent == 1) {
                        wakeNearby();
                        if (!isBlocked(this.posX, this.posY)) {
                            spawn(10, 1, this.posX, this.posY, 0, 0, 0, 0, false);
                        }
                    }
                    if (this.animCurrent == 0 || this.animCurrent == 1) {
                        handleContacts();
                        return;
                    }
                    return;
                }
                // Other frame indices count down from the value set in configure. Starting at 15,
                // the object vanishes on the 16th tick.
                this.counter--;
                if (this.counter < 0) {
                    vanish();
                }
                break;
            case 26:
                // In world state 3, drops happen only on levels other than 0 and 9. The off-screen
                // removal below runs in every case.
                if (this.world.state != 3 || (GameWorld.levelIndex != 9 && GameWorld.levelIndex != 0)) {
                    int spawnDistance = GameMIDlet.random(50) * 1024;
                    // The random offset is in whole pixels. Its sign flips on alternate screen
                    // frames, and it is applied across the direction of travel.
                    int scatter = this.screen.frameCount % 2 == 0 ? spawnDistance : -spawnDistance;

                    // Drops start 30 px before the strike point along the axis of travel. For
                    // example, moving right toward targetX 100 px, they start once posX passes 70
                    // px. Each tick in range spends one counter, so drops go on past the target
                    // until the budget is gone.
                    if (this.speedX > 0) {
                        if (this.posX > (this.targetX - (30 * 1024))) {
                            this.counter--;
                            if (this.counter > 0) {
                                spawn(20, 0, this.posX, this.posY + scatter, 0, 0, 0, 0, false);
                            }
                        }
                    } else if (this.speedX < 0) {
                        if (this.posX < (this.targetX + (30 * 1024))) {
                            this.counter--;
                            if (this.counter > 0) {
                                spawn(20, 0, this.posX, this.posY + scatter, 0, 0, 0, 0, false);
                            }
                        }
                    } else if (this.speedY > 0) {
                        if (this.posY > (this.targetY - (30 * 1024))) {
                            this.counter--;
                            if (this.counter > 0) {
                                spawn(20, 0, this.posX + scatter, this.posY, 0, 0, 0, 0, false);
                            }
                        }
                    } else if (this.posY < (this.targetY + (30 * 1024))) {
                        this.counter--;
                        if (this.counter > 0) {
                            spawn(20, 0, this.posX + scatter, this.posY, 0, 0, 0, 0, false);
                        }
                    }
                }
                if (!isOnScreen()) {
                    vanish();
                }
                break;
            default:
                break;
        }
    }

    public final void checkHits() {
        // Looks for an active type 5 other than itself that overlaps it. Only a type 6 acts on a
        // hit: it leaves a type 10 and vanishes on the first one found.
        for (int i = 0; i < GameWorld.objBackup.length; i++) {
            Sprite s = GameWorld.objBackup[i];
            if (s != null && s != this && s.active && s.type == 5 && overlapsWithMode(s, 0) && this.type == 6) {
                spawn(10, 0, this.posX, this.posY, 0, 0, 0, 0, false);
                vanish();
                return;
            }
        }
    }

    /**
     * Samples tiles over the hit box in pixel coordinates, stepping one tile at a time from the
     * tile that holds the top-left corner. Tile value 3 blocks.
     */
    public final boolean isBlocked(int x, int y) {
        // The hit box offsets are in pixels, so they are added after the 10 fraction bits are
        // dropped.
        int left = (x >> 10) + this.hitLeft;
        int right = (x >> 10) + this.hitRight;
        int top = (y >> 10) + this.hitUp;
        int bottom = (y >> 10) + this.hitDown;

        // Each loop starts at the tile boundary at or before the near edge and runs while at or
        // before the far edge. For example, left 37 and right 50 with tileWidth 16 sample x 32 and
        // 48.
        for (int cy = top / this.tileMap.tileHeight * this.tileMap.tileHeight; cy <= bottom; cy += this.tileMap.tileHeight) {
            for (int cx = left / this.tileMap.tileWidth * this.tileMap.tileWidth; cx <= right; cx += this.tileMap.tileWidth) {
                if (this.tileMap.tileAt(cx, cy) == 3) {
                    return true;
                }
            }
        }
        return false;
    }
}
