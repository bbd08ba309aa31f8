/*
 * Implements a sprite whose behaviour depends on its type number. Type 4 is a vehicle that spawns
 * a type 5 rider and keeps it in its rider field. Types 18 and 19, and type 5, can be taken over
 * by the player leader. Type 25 fires at the leader. load() or spawnAt() prepares an instance, and
 * for type 4 also creates and initializes the rider. Each frame, onTick() reads keys, steers, and
 * decides attacks. update() then adds speeds to fixed-point positions (10 fractional bits) and
 * refreshes the distance fields that the next onTick() reads. The state field picks the control
 * mode.
 */
package game;

public final class Unit extends Sprite {
  public Unit(int id, DataLoader loader) {
      super(id, loader);
      this.sightRange = 20;
      // Per-direction points far ahead of the unit, already in fixed point. They are 120 px along
      // an axis and 85 px on each axis for diagonals (85·√2 ≈ 120), so every aim point lies about
      // 120 px away. Index 0 points to +Y, 2 to +X, 4 to −Y, 6 to −X, and odd indexes are the
      // diagonals between them.
      this.farOffsets = new int[][]{
              {0, 120 << 10},
              {85 << 10, 85 << 10},
              {120 << 10, 0},
              {85 << 10, -85 << 10},
              {0, -(120 << 10)},
              {-85 << 10, -85 << 10},
              {-(120 << 10), 0},
              {-85 << 10, 85 << 10}};
      // The three per-direction tables below are in whole pixels and are shifted left by 10 only
      // when strike() uses them. strike() picks rangedOffsets for type 5, altOffsets for type 18,
      // and nearOffsets for every other type.
      this.nearOffsets = new int[][]{{0, 55}, {48, 48}, {55, 0}, {41, -34}, {0, -35}, {-41, -34}, {-55, 0}, {-48, 48}};
      this.rangedOffsets = new int[][]{{0, 36}, {31, 27}, {35, -1}, {26, -26}, {0, -32}, {-26, -26}, {-35, -1}, {-31, 27}};
      this.altOffsets = new int[][]{{0, 12}, {11, 11}, {17, 0}, {11, -11}, {0, -15}, {-11, -11}, {-17, 0}, {-11, 11}};
  }

  /**
   * Prepares a rider that load() or spawnAt() has just spawned. The caller passes its own
   * direction times two, so a vehicle direction 0..3 becomes an even 8-way index (1 becomes 2).
   * The caller also passes its slot, which becomes partnerIndex.
   */
  protected final void initialize(int direction, int partner, int state, int x, int y) {
    this.resetState();
    this.setMirroredFrame(0, 0, direction, 0);
    this.flags = Sprite.typeCategory[this.type];
    // Slot of the vehicle in GameWorld.objects. onMessage and onTick use it to reach the vehicle
    // from its rider.
    this.partnerIndex = partner;
    this.state = state;
    this.subState = 0;
    this.direction = direction;
    this.timer = 0;
    this.tint = 0;
    this.looping = true;
    this.imageIndex = 0;
    this.counter = 0;
    this.posX = x;
    this.posY = y;
    // State sets boss and health: 0 gives 20 hp and boss 2, 1 gives 20 hp, and 2 gives 12 hp.
    // State 3 keeps the health of 0 from resetState.
    if (this.state == 0) {
      this.boss = 2;
        this.health = 20;
    } else if (this.state == 1) {
      this.boss = 4;
        this.health = 20;
    } else if (this.state == 2) {
        this.health = 12;
      this.boss = 4;
    } else if (this.state == 3) {
      this.boss = 4;
    }

    this.blocking = false;
    this.leader = this.world.getPlayer();
  }

  /**
   * Places a type 4 vehicle in the world at run time and gives it a fresh rider with the same
   * state. State 3 starts it already moving at 5 px per tick. State 1 hands it to the leader
   * straight away.
   */
  protected final void spawnAt(int direction, int x, int y, int state) {
    this.resetState();
    this.state = state;
    if (this.state == 3) {
      this.subState = 3;
      // Only levels 1 and 5 set a speed here: rightward on level 1, upward (−Y) on level 5. On any
      // other level, state 3 keeps the zero speed left by the previous reset.
      if (GameWorld.levelIndex == 1) {
          this.speedX = 5 << 10;
          this.speedY = 0;
      } else if (GameWorld.levelIndex == 5) {
          this.speedX = 0;
          this.speedY = -(5 << 10);
      }
    } else if (this.state == 1) {
        // This runs before posX/posY are assigned below, so the leader is linked while the vehicle
        // still holds its old position.
        this.leader.startInteraction(this);
      this.subState = 0;
        this.speedY = 0;
        this.speedX = 0;
    }

    this.setDirectionalFrame(0, 0, direction, 0);
    this.flags = Sprite.typeCategory[this.type];
    this.direction = direction;
    this.timer = 0;
    this.tint = 0;
    this.looping = true;
    this.imageIndex = 0;
    this.counter = 0;
    this.posX = x;
    this.posY = y;
    this.blocking = true;
    this.leader = this.world.getPlayer();
      // The rider receives this vehicle's slot as partner and the same state, so in state 1 it
      // also gets 20 hp and boss 4 from initialize().
      this.rider = (Unit)this.world.spawnObject(5, -1);
      this.rider.initialize(this.direction * 2, this.slot, this.state, this.posX, this.posY);
    // Pending keys are dropped, so the key that caused this spawn is not read again by the next
    // onTick.
    this.screen.clearKeys();
  }

  public final void vanish() {
    // A destroyed type 25 unit (onMessage switches it to frame set 2) and a vehicle without a
    // rider go through removeObject. Every other case goes through releaseObject.
    if (this.type == 25 && this.animCount == 2 || this.type == 4 && this.rider == null) {
      this.world.removeObject(this.slot);
    } else {
      this.world.releaseObject(this.slot);
    }

      // Removes the rider along with the vehicle. The rider's own rider field was cleared by
      // resetState in initialize(), so the recursion stops after one level.
      if (this.rider != null) {
          this.rider.vanish();
          this.rider = null;
      }
  }

  /**
   * Resets the behaviour fields to their idle defaults: state 0, boss 2, no rider. It also
   * re-reads the leader, so later code can use leader without a null check.
   */
  public final void resetState() {
      this.subState = 0;
      this.direction = 0;
      this.facing = 0;
      this.partnerIndex = 0;
      this.minBound = 0;
      this.maxBound = 0;
      this.axis = 0;
      this.health = 0;
      this.leader = this.world.getPlayer();
      this.rider = null;
    this.boss = 2;
      this.state = 0;
      this.attackCooldown = 0;
  }

  /**
   * Reads the level record through Sprite.load, then sets defaults by type. Byte 7 of the record
   * selects whether a vehicle's rider waits (0) or patrols (any other value, with bounds from
   * bytes 8–10). The method returns true on every path.
   */
  protected final boolean load(byte[] data) {
    super.load(data);
    this.resetState();
    if (this.type == 25) {
      this.boss = 4;
      this.blocking = true;
        this.health = 8;
    } else if (this.type == 4) {
      this.blocking = true;
      // For a vehicle, animCount from the record is used directly as its 0..3 direction. A
      // mirrored entry (behaviorFlags non-zero) always faces direction 3.
      if (this.behaviorFlags == 0) {
        this.direction = this.animCount;
      } else {
        this.direction = 3;
      }

        this.subState = 0;
        this.rider = (Unit)this.world.spawnObject(5, -1);
      // The rider is initialized with the state it should have. This vehicle's own state is set
      // afterwards, because resetState above zeroed it.
      if (data[7] == 0) {
          this.rider.initialize(this.direction * 2, this.slot, 0, this.posX, this.posY);
        this.state = 0;
      } else {
          this.rider.initialize(this.direction * 2, this.slot, 2, this.posX, this.posY);
        this.state = 2;
        this.applyBounds(data);
      }
    } else if (this.type == 18) {
      // Records with animCount 5 or more start type 18 in subState 10, the same pose
      // handleKeyInput gives it when the leader lets go.
      if (this.animCount < 5) {
          this.subState = 0;
      } else {
          this.subState = 10;
      }

      if (this.behaviorFlags == 0) {
          // Mirrored type 18 entries reflect the direction across the vertical axis: animCount 7
          // gives 7 % 5 = 2, then 8 - 2 = 6.
          this.direction = this.animCount % 5;
      } else {
          this.direction = 8 - this.animCount % 5;
      }

      this.facing = this.direction;
    } else {
        this.blocking = true;
        this.subState = 0;
      if (this.behaviorFlags == 0) {
          this.direction = this.animCount;
      } else {
          // A mirrored record flips the direction across the vertical axis: animCount 2 (+X)
          // becomes 6 (−X), and 0 stays 8, which lies outside the 0..7 range.
          this.direction = 8 - this.animCount;
      }

      // facing stores the load-time direction. canFace later limits turning to one step on either
      // side of it.
      this.facing = this.direction;
    }

    return true;
  }

  public final void applyBounds(byte[] data) {
      // the far bound is stored as hundreds (byte 9) plus units (byte 10)
      int hundreds = data[9];
      int bound = hundreds * 100;
      int units = data[10];
      // Because + binds tighter than <<, this is (hundreds·100 + units) << 10. For example, bytes
      // 3 and 20 give 320 px = 327680. The bytes are signed, so values of 128 and above come out
      // negative.
      bound = bound + units << 10;
      this.axis = data[8];
    // Taking min and max with the current position keeps the start point inside the range,
    // whichever side of it the stored bound lies on.
    if (this.axis == 0) {
        this.minBound = Math.min(this.posX, bound);
        this.maxBound = Math.max(this.posX, bound);
    } else {
        this.minBound = Math.min(this.posY, bound);
        this.maxBound = Math.max(this.posY, bound);
    }
  }

  /**
   * Maps the 8-way direction to a 0..3 value that leader.setDirection accepts. For a vehicle it
   * reads the rider's direction, so it must be called while rider is still set.
   */
  public final int getCategory() {
      int dir = 0;
      if (this.type == 4) {
          dir = this.rider.direction;
      } else {
          dir = this.direction;
      }

      // Only 2 (+X) and 6 (−X) map exactly. 0, 1 and 7 give 0, and 3, 4 and 5 give 2. For example,
      // a vehicle facing direction 3 has a rider at 6, which returns 3.
      if (dir == 2) {
          return 1;
      } else if (dir == 6) {
          return 3;
      } else {
          return dir != 0 && dir != 1 && dir != 7 ? 2 : 0;
      }
  }

  /**
   * Handles a hit or signal from another sprite. In state 3, a type 5 unit is destroyed outright.
   * Otherwise health drops by hitDamage[signal], but only signal 4 can end a type 25 or type 5
   * unit.
   */
  public final void onMessage(int signal, Sprite sender) {
      if (this.state == 3) {
          if (this.type == 5) {
              // (posY − cameraY) >> 10 is the on-screen pixel row, because − binds tighter than
              // >>. On level 5, a rider more than 120 px below the camera's top ignores the
              // signal.
              if (GameWorld.levelIndex == 5 && this.posY - GameScreen.cameraY >> 10 > 120) {
                  return;
              }

              Bullet.spawn(10, 0, this.posX, this.posY, 0, 0, 0, 0, false);
              Unit vehicle;
              // The vehicle is told first so it clears its rider link and can place the leader.
              // Only then does this rider leave the world.
              if ((vehicle = (Unit) GameWorld.objects[this.partnerIndex]) != null){
                  vehicle.dismount();
              }
              this.vanish();
          }
      } else {
          // After a hit, further damage is ignored until update() has counted attackCooldown back
          // down to zero or below. signal must be a valid index into hitDamage.
          if (this.attackCooldown > 0) {
              return;
          }

          // With cooldown 3, and update() lowering it once per tick, a unit hit on one tick takes
          // damage again after three more updates.
          this.health -= Sprite.hitDamage[signal];
          this.attackCooldown = 3;
          if (signal == 4) {
              if (this.type == 25) {
                  if (this.health <= 0) {
                      // A destroyed type 25 unit stays in the world as frame set 2, with flags 1
                      // and boss 2. vanish() later uses that frame set to choose removeObject.
                      this.leader.collectPickup(3);
                      this.setFrame(2, 0);
                      this.flags = 1;
                      this.boss = 2;
                  }
              } else if (this.type == 5 && this.health <= 0) {
                  Bullet.spawn(10, 0, this.posX, this.posY, 0, 0, 0, 0, false);
                  Unit vehicle;
                  if ((vehicle = (Unit) GameWorld.objects[this.partnerIndex]) != null){
                      vehicle.dismount();
                  }
                  // Only a patrolling rider (state 2) yields pickup 2 to the leader on death.
                  if (this.state == 2) {
                      this.leader.collectPickup(2);
                  }

                  this.vanish();
              }
          }
      }
  }

  /**
   * Per-frame decisions, run before update() moves the unit. While the world is in state 3, only
   * type 5 riders and type 4 vehicles act, and nothing else in this method runs.
   */
  public final void onTick() {
      if (this.world.state == 3) {
          if (this.type == 5) {
              // The vehicle takes the rider's current animation frame, so the two stay in step.
              GameWorld.objects[this.partnerIndex].animCurrent = animCurrent;
              if (GameWorld.levelIndex == 5) {
                  // sightRange is 20 px from the camera's top. Reaching it sends signal 0, which
                  // in unit state 3 triggers onMessage's destroy-and-dismount path.
                  if (this.posY - GameScreen.cameraY >> 10 < this.sightRange) {
                      this.onMessage(0, null);
                      return;
                  }

                  // Every fourth frame, a type 13 character appears at a random offset scaled by
                  // 15 px × 10 px around the rider.
                  if (this.screen.frameCount % 4 == 0) {
                      Character.spawnAt(13, 1, this.posX + GameMIDlet.randomOffset(15360), this.posY + GameMIDlet.randomOffset(10240));
                  }

                  if (this.subState == 0) {
                      if (GameMIDlet.random(5) == 0) {
                          this.subState = 5;
                          this.setMirroredFrame(0, this.subState, this.direction, 0);
                          return;
                      }
                  } else if (this.subState == 5) {
                      // The shot fires on animation frame 2 of the attack pose. The rider returns
                      // to subState 0 once the animation ends.
                      if (this.animCurrent == 2) {
                          this.strike();
                      }

                      if (this.isAnimDone()) {
                          this.subState = 0;
                          this.setMirroredFrame(0, this.subState, this.direction, 0);
                          return;
                      }
                  }
              }
          } else if (this.type == 4 && this.rider != null) {
              this.rider.posX = this.posX;
              this.rider.posY = this.posY;
          }

          return;
      }

      if (this.type == 25) {
          if (this.animCount == 0) {
              if (this.world.state == 4) {
                  return;
              }

              // Fires only when the leader is below (larger Y), inside a cone where the X offset
              // is under 1.7 times the Y offset (minY·10 < maxX·17), within 120 px (minX < 14400),
              // and with a clear path. For example, offsets of 30 px and 20 px give 307200 <
              // 348160, so the cone test passes.
              if (this.leader.posY > this.posY && this.minY * 10 < this.maxX * 17 && this.minX >= 0 && this.minX < 14400 && this.hasClearPath(this.posX, this.posY, this.leader.posX, this.leader.posY, 1, true)) {
                  this.setFrame(1, 0);
                  return;
              }
          } else if (this.animCount == 1 && this.isAnimDone()) {
              this.strike();
              this.setFrame(0, 0);
              return;
          }
      } else {
          if (this.type == 4) {
              if (this.rider == null) {
                  // A vehicle whose rider was lost stays until it leaves the screen, then is
                  // removed.
                  if (!this.isOnScreen()) {
                      this.world.removeObject(this.slot);
                  }

                  return;
              }

              if (this.state == 2) {
                  this.steer();
              } else if (this.state == 1) {
                  // Frame sets 6 and 7 are the turn animations that handleDriveKeys starts with
                  // counter 2. With --counter < 0, the turn lasts three ticks (2→1→0→−1) before
                  // the idle pose returns.
                  if (animCount == 6 || animCount == 7) {
                      if (--this.counter < 0) {
                          this.subState = 0;
                          this.setDirectionalFrame(0, this.subState, this.direction, 0);
                      }
                  } else {
                      this.handleDriveKeys();
                  }
              } else if (this.state == 0) {
                  if (this.rider != null) {
                      this.recruit();
                  }
              }

              // The rider follows the vehicle every tick, so steer() and getCategory see the
              // vehicle's position through it.
              this.rider.posX = this.posX;
              this.rider.posY = this.posY;
              this.pushNeighbors();
              return;
          }

          if (this.state == 1) {
              --this.counter;
              // subState 5 is the attack pose. counter was decremented just above, so it acts as
              // the fire cooldown that handleKeyInput checks.
              if (this.subState == 5) {
                  if (this.type == 18) {
                      if (this.isAnimDone()) {
                          this.strike();
                          // While key 16 remains pending, type 18 stays in the attack pose and
                          // keeps firing. Releasing it returns the unit to idle.
                          if (this.screen.getPendingKey() != 16) {
                              this.subState = 0;
                              this.setMirroredFrame(0, this.subState, this.direction, 0);
                          }
                      }
                  } else if (this.animCurrent == 2) {
                      this.strike();
                  } else if (this.isAnimDone()) {
                      this.subState = 0;
                      this.setMirroredFrame(0, this.subState, this.direction, 0);
                  }
              } else {
                  this.handleKeyInput();
              }
          } else if (this.state == 0) {
              this.seekLeader();
          } else if (this.type == 5) {
              --this.counter;
              if (this.subState == 0) {
                  if (this.world.state == 4) {
                      return;
                  }

                  // The leader's absolute offsets are written just before directionTo, in the same
                  // way findNearestEnemy writes them on each candidate.
                  this.leader.startX = Math.abs(this.leader.posX - this.posX);
                  this.leader.startY = Math.abs(this.leader.posY - this.posY);
                  int previous = this.direction;
                  this.direction = directionTo(this, this.leader);
                  if (this.direction != previous) {
                      this.setMirroredFrame(0, this.subState, this.direction, 0);
                  }

                  // A patrolling rider attacks only within 130 px (16900 = 130²) and when counter
                  // is below 0. Setting counter to 25 then spaces attacks at least 26 ticks apart.
                  if (this.minX >= 0 && this.minX < 16900 && this.counter < 0) {
                      this.subState = 5;
                      this.setMirroredFrame(0, this.subState, this.direction, 0);
                      this.counter = 25;
                  }
              } else if (this.animCurrent == 2) {
                  this.strike();
              } else if (this.isAnimDone()) {
                  this.subState = 0;
                  this.setMirroredFrame(0, this.subState, this.direction, 0);
              }
          } else if (this.subState == 5 && (this.type == 18 && this.animCurrent == 1 || this.type == 19 && this.animCurrent == 2)) {
              this.strike();
          }

          if (this.type == 5) {
              GameWorld.objects[this.partnerIndex].animCurrent = animCurrent;
          }
      }

  }

  private void steer() {
    // rider.minX is the rider's squared pixel distance to the leader, set in the rider's update.
    // The vehicle moves only while that lies between 130 px (16900) and 180 px (32400); outside
    // that band it stops.
    if (this.rider.minX >= 0 && this.rider.minX < 32400 && this.rider.minX > 16900) {
      if (this.axis == 0) {
        // update() clamps the vehicle to exactly minBound or maxBound, and the rider sits at the
        // vehicle's position. The != tests stop a push further past an end that was already
        // reached.
        if (this.rider.posX > this.leader.posX && this.rider.posX != this.minBound) {
            this.speedX = -(5 << 10);
          this.startSteering();
          return;
        }

        if (this.rider.posX < this.leader.posX && this.rider.posX != this.maxBound) {
            this.speedX = 5 << 10;
          this.startSteering();
          return;
        }
      } else {
        if (this.rider.posY > this.leader.posY && this.rider.posY != this.minBound) {
            this.speedY = -(5 << 10);
          this.startSteering();
          return;
        }

        if (this.rider.posY < this.leader.posY && this.rider.posY != this.maxBound) {
            this.speedY = 5 << 10;
          this.startSteering();
          return;
        }
      }
    } else {
      this.stopMoving();
    }

  }

  /**
   * The frame is reset only when leaving another subState, so an idle vehicle is not set to frame
   * 0 again on every tick.
   */
  private void stopMoving() {
      this.speedY = 0;
      this.speedX = 0;
    if (this.subState != 0) {
        this.subState = 0;
        this.setDirectionalFrame(0, this.subState, this.direction, 0);
    }
  }

  /**
   * Fires this unit's attack. Type 25 shoots at the leader from its own position. The other types
   * shoot from a point offset in their facing direction.
   */
  private void strike() {
      if (this.type == 25) {
          GameMIDlet.playSound(8, 1, 200);
          this.attackPoint(this.posX, this.posY);
      } else {
          int originX;
          int originY;
          if (this.type == 5) {
              // For example, a type 5 unit facing direction 2 (+X) fires from 35 px right of and 1
              // px above its position.
              originX = this.posX + (this.rangedOffsets[this.direction][0] << 10);
              originY = this.posY + (this.rangedOffsets[this.direction][1] << 10);
          } else if (this.type == 18) {
              originX = this.posX + (this.altOffsets[this.direction][0] << 10);
              originY = this.posY + (this.altOffsets[this.direction][1] << 10);
          } else {
              originX = this.posX + (this.nearOffsets[this.direction][0] << 10);
              originY = this.posY + (this.nearOffsets[this.direction][1] << 10);
          }

          Sprite enemy;
          if (this.type == 18) {
              GameMIDlet.playSound(8, 1, 200);
              // A type 18 unit under the leader's control aims at enemies. Uncontrolled, it shoots
              // at the leader through attackPoint.
              if (this.state == 1) {
                  if ((enemy = this.findNearestEnemy()) != null) {
                      // maxY on the target was just set by findNearestEnemy to the squared pixel
                      // distance. A tracer line is drawn only beyond 40 px (1600 = 40²).
                      if (enemy.maxY > 1600) {
                          this.world.addLine(originX, originY, enemy.posX, enemy.posY);
                      }

                      enemy.onMessage(3, this);
                      return;
                  }

                  // no target in sight: shoot at a scattered point far ahead
                  int aheadX = this.posX + this.farOffsets[this.direction][0];
                  int aheadY = this.posY + this.farOffsets[this.direction][1];
                  int impactX = aheadX + GameMIDlet.randomOffset(20480);
                  int impactY = aheadY + GameMIDlet.randomOffset(10240);
                  this.world.addLine(originX, originY, impactX, impactY);
                  Character.spawnAt(13, 2, impactX, impactY);
              } else {
                  this.attackPoint(originX, originY);
              }
          } else {
              // Types other than 25 and 18 release an effect from the origin point and play a
              // different sound.
              spawnEffect(this.direction, 5, originX, originY);
              GameMIDlet.playSound(4, 1, 200);
          }
      }
  }

  /**
   * Resolves a shot at the leader and draws a tracer from (fromX, fromY) to where it landed.
   */
  public final void attackPoint(int fromX, int fromY) {
      int targetX,targetY;
      // If the leader is inside a type 4 vehicle, shots scatter around that vehicle. Otherwise one
      // in five lands on a ready leader, and the rest miss near the leader's feet, offset by the
      // leader's targetOffsetY.
      if (this.leader.interaction != null && this.leader.interaction.type == 4) {
          targetX = this.leader.interaction.posX + GameMIDlet.randomOffset(15360);
          targetY = this.leader.interaction.posY + GameMIDlet.randomOffset(10240);
          Character.spawnAt(13, 1, targetX, targetY);
      } else if (GameMIDlet.random(5) == 0 && this.leader.isReady()) {
          targetX = this.leader.posX;
          targetY = this.leader.posY;
          this.leader.onMessage(3, this);
      } else {
          targetX = this.leader.posX + GameMIDlet.randomOffset(10240);
          targetY = this.leader.posY + (Sprite.targetOffsetY[this.leader.type] << 10) + GameMIDlet.randomOffset(10240);
          Character.spawnAt(13, 2, targetX, targetY);
      }

      // Type 25 measures the tracer length by its own distance to the leader (minX, from update)
      // instead of the origin-to-target distance. Both use the same 40 px threshold.
      if (this.type == 25) {
          if (this.minX > 1600) {
              this.world.addLine(fromX, fromY, targetX, targetY);
          }
      } else if (square(Math.abs((fromX >> 10) - (targetX >> 10))) + square(Math.abs((fromY >> 10) - (targetY >> 10))) > 1600) {
          this.world.addLine(fromX, fromY, targetX, targetY);
      }

  }

  /**
   * Scans every slot of GameWorld.objects for a sprite with boss 3 or 1 and returns the closest
   * one that qualifies. It returns null when none does.
   */
  public final Sprite findNearestEnemy() {
    Sprite nearest = null;
    int found = 0;

      for(int index = 0; index < GameWorld.objects.length; ++index) {
      Sprite candidate;
      if ((candidate = GameWorld.objects[index]) != null && candidate != this && candidate.active && (candidate.boss == 3 || candidate.boss == 1)) {
        // These fields are written on every active candidate with boss 3 or 1, not only on the
        // sprite that is chosen.
        candidate.startX = Math.abs(candidate.posX - this.posX);
        candidate.startY = Math.abs(candidate.posY - this.posY);
          candidate.maxY = square(Math.abs((this.posX >> 10) - (candidate.posX >> 10))) + square(Math.abs((this.posY >> 10) - (candidate.posY >> 10)));
        // Only candidates within 120 px (14400 = 120²) that lie in this unit's own facing
        // direction qualify, and the closest of them wins. maxY is left on the chosen sprite, and
        // strike() reads it.
        if (candidate.maxY >= 0 && candidate.maxY <= 14400 && (nearest == null || nearest.maxY > candidate.maxY) && candidate.isReady() && this.direction == directionTo(this, candidate)) {
          nearest = candidate;
        }
      }
    }

    return nearest;
  }

  /**
   * Moves the unit once per tick. In world state 3, the movement from Sprite.update is used
   * instead.
   */
  public final void update() {
      if (this.world.state == 3) {
          super.update();
      } else {
          // A type 18 or 19 unit in state 2 does not move, animate or lower its cooldown.
          if (this.type == 18 || this.type == 19) {
              if (this.state == 2) {
                  return;
              }
          }

          // A vehicle's frame is not advanced here. Its turn and steering frames are set directly
          // by handleDriveKeys and startSteering.
          if (this.type != 4) {
              this.advanceFrame();
          }

          this.speedX += this.accelX;
          this.speedY += this.accelY;
          this.velX = this.speedX;
          this.velY = this.speedY;
          // The wall and floor checks run after velX/velY are set and before they are added to the
          // position. They apply only while the leader drives.
          if (this.type == 4 && this.state == 1) {
              this.stopAtLeftWall();
              this.stopAtRightWall();
              this.stopAtFloor();
              this.stopAtCeiling();
          }

          this.posX += this.velX;
          this.posY += this.velY;
          if (this.type == 4) {
              if (this.state == 1) {
                  this.collideWithActors();
                  // The leader is moved with the vehicle it drives.
                  this.leader.posX = this.posX;
                  this.leader.posY = this.posY;
              } else if (this.state == 2) {
                  if (this.axis == 0) {
                      if (this.posX < this.minBound || this.posX > this.maxBound) {
                          // For example, with bounds 0..327680, a vehicle that reaches 330000 is
                          // set back to 327680 and stopped. steer()'s != maxBound test then stops
                          // it from pushing that way again.
                          this.posX = this.posX < this.minBound ? this.minBound : this.maxBound;
                          this.stopMoving();
                      }
                  } else if (this.posY < this.minBound || this.posY > this.maxBound) {
                      this.posY = this.posY < this.minBound ? this.minBound : this.maxBound;
                      this.stopMoving();
                  }
              }
          } else if (this.type == 25 || this.type == 5 && this.state == 2) {
              // minY/maxX are absolute fixed-point offsets to the leader, and minX is the
              // squared pixel distance to it. onTick and steer read these, so they are only
              // current for type 25 and for type 5 in state 2.
              this.minY = Math.abs(this.leader.posX - this.posX);
              this.maxX = Math.abs(this.leader.posY - this.posY);
              this.minX = square(Math.abs((this.leader.posX >> 10) - (this.posX >> 10))) + square(Math.abs((this.leader.posY >> 10) - (this.posY >> 10)));
          }

          // The cooldown keeps falling below zero. onMessage only tests for a value above zero.
          --this.attackCooldown;
      }
  }

  /**
   * Only the four axis directions can see the leader ahead. Odd (diagonal) directions always
   * return false.
   */
  public final boolean isLeaderAhead() {
      if (this.direction == 0) {
          if (this.leader.posY > this.posY) {
              return true;
          }
      } else if (this.direction == 2) {
          if (this.leader.posX > this.posX) {
              return true;
          }
      } else if (this.direction == 4) {
          if (this.leader.posY < this.posY) {
              return true;
          }
      } else if (this.direction == 6 && this.leader.posX < this.posX) {
          return true;
      }

      return false;
  }

  /**
   * Lets the leader take over an idle unit. Type 5 never qualifies, and neither does a unit that
   * has the leader ahead of it.
   */
  private void seekLeader() {
      if (this.type == 5) {
          return;
      }

      if (this.isLeaderAhead()) {
          return;
      }

      // Taking over needs key 16384 pending, a leader not already interacting, and an overlap with
      // the leader in mode 1. The key is then cleared, so the same press does not reach
      // handleKeyInput on the next tick.
      if (this.leader.interaction == null && this.screen.getPendingKey() == 16384 && this.overlapsWithMode(this.leader, 1)) {
          this.state = 1;
          this.leader.interactWith(this.direction, this);
          this.speedY = 0;
          this.speedX = 0;
          if (this.type == 18) {
              this.subState = 0;
              this.setMirroredFrame(0, this.subState, this.direction, 0);
          }

          this.screen.clearKeys();
      }

  }

  /**
   * The vehicle counterpart of seekLeader. Both the vehicle and its rider switch to state 1, and
   * the rider gets boss 4 while driven.
   */
  private void recruit() {
      if (this.leader.interaction == null && this.screen.getPendingKey() == 16384 && this.overlapsWithMode(this.leader, 1)) {
          this.state = 1;
            this.rider.state = 1;
            this.rider.boss = 4;
          this.leader.startInteraction(this);
          this.screen.clearKeys();
      }

  }

  /**
   * Allows only the load-time facing or one step to either side, wrapping between 7 and 0. For
   * example, facing 3 allows 2 to 4, facing 0 allows 7, 0 and 1, and facing 7 allows 6, 7 and 0.
   */
  public final boolean canFace(int direction) {
      if (this.facing == 0) {
          if (direction == 1 || direction == 7 || direction == 0) {
              return true;
          }
      } else if (this.facing == 7) {
          if (direction == 6 || direction == 7 || direction == 0) {
              return true;
          }
      } else if (Math.abs(direction - this.facing) <= 1) {
          return true;
      }

      return false;
  }

  /**
   * The mode argument is not read. This always sets the pose for the current subState.
   */
  public final void setDirection(int direction, int mode) {
      this.direction = direction;
      this.setMirroredFrame(0, this.subState, this.direction, 0);
  }

  /**
   * Type 5 turns freely. Other types turn only within canFace, and each accepted turn also moves
   * the leader through placeAtSpawn.
   */
  public final void turnTo(int direction) {
      if (this.type == 5) {
          this.direction = direction;
          this.setMirroredFrame(0, this.subState, this.direction, 0);
      } else {
          if (canFace(direction)) {
              this.direction = direction;
              this.setMirroredFrame(0, this.subState, this.direction, 0);
              this.leader.placeAtSpawn(this.direction);
          }
      }

  }

  /**
   * Input while the leader controls a unit. Each case matches one exact key value, so a combined
   * key code matches no case.
   */
  private void handleKeyInput() {
    switch(this.screen.getPendingKey()) {
    case 16:
        // Type 18 ignores the cooldown. The others need counter below 0, and since onTick lowers
        // counter from 20 each tick, shots are at least 21 ticks apart.
        if (this.type == 18 || this.counter < 0) {
            this.subState = 5;
            this.counter = 20;
            this.setMirroredFrame(0, this.subState, this.direction, 0);
            return;
        }
        break;
    // Key 32 turns one step up the direction index, and key 64 one step down, wrapping 7↔0. Keys
    // are then restored instead of cleared.
    case 32:
        int next;
        if ((next = this.direction + 1) > 7) {
            next = 0;
        }
        this.turnTo(next);
        this.screen.restoreKeys();
        return;
    case 64:
        if ((next = this.direction - 1) < 0) {
            next = 7;
        }
        this.turnTo(next);
        this.screen.restoreKeys();
        return;
    // Key 16384 releases the unit back to state 0, except for type 5. The leader gets a 0..3
    // direction derived from this unit's facing.
    case 16384:
        if (this.type != 5) {
            this.state = 0;
            this.subState = 0;
            this.counter = 0;
            if (this.type == 18) {
                this.subState = 10;
                this.setMirroredFrame(0, this.subState, this.direction, 0);
            }
            this.leader.setDirection(this.getCategory());
            this.screen.clearKeys();
        }
    }

  }

  /**
   * Tries each side of this unit's hit box in turn, in the order below, right, above, left. The
   * side index that fits becomes the leader's 0..3 direction. If no side fits, the leader is left
   * at the last position tried, and the method returns false.
   */
  private boolean placeLeaderBeside() {
      // try below, right, above and left of this unit until the leader fits
      for(int side = 0; side < 4; ++side) {
          if (side == 0) {
              this.leader.posX = this.posX;
              // The leader's top edge is placed one pixel past this unit's bottom edge. Because −
              // and + bind before <<, the whole pixel sum is converted to fixed point.
              this.leader.posY = this.posY + (this.hitDown - this.leader.hitUp + 1 << 10);
          } else if (side == 1) {
              this.leader.posX = this.posX + (this.hitRight - this.leader.hitLeft + 1 << 10);
              this.leader.posY = this.posY;
          } else if (side == 2) {
              this.leader.posX = this.posX;
              this.leader.posY = this.posY + (this.hitUp - this.leader.hitDown - 1 << 10);
          } else {
              this.leader.posX = this.posX + (this.hitLeft - this.leader.hitRight - 1 << 10);
              this.leader.posY = this.posY;
          }

          if (this.leader.canMoveTo(this.leader.posX, this.leader.posY)) {
              this.leader.setDirection(side);
              return true;
          }
      }

      return false;
  }

  /**
   * subState 3 is the moving pose. Its frame is set only on entry, so repeated calls do not set it
   * again.
   */
  private void startSteering() {
    if (this.subState != 3) {
        this.subState = 3;
        this.setDirectionalFrame(0, this.subState, this.direction, 0);
    }

  }

  /**
   * Drives the vehicle with one key per tick: 1 moves to −X, 2 to +X, 4 to −Y, 8 to +Y, no key
   * stops it, and 16384 gets out. Vehicle directions 0..3 follow getCategory's numbering: 0 is +Y,
   * 1 is +X, 2 is −Y, 3 is −X.
   */
  private void handleDriveKeys() {
    switch(this.screen.getPendingKey()) {
    case 0:
        if (this.subState != 0) {
            this.subState = 0;
            this.setDirectionalFrame(0, this.subState, this.direction, 0);
            this.speedY = 0;
            this.speedX = 0;
        }
        break;
    case 1:
        // Facing across the key's axis, a stopped vehicle starts a three-tick turn toward −X. A
        // moving one first stops, so a second press is needed to turn.
        if (this.direction == 2) {
            if (this.speedY == 0) {
                this.setFrame(7 | Integer.MIN_VALUE, 0);
                this.counter = 2;
                this.direction = 3;
            } else {
                this.speedY = 0;
            }
        } else if (this.direction == 1) {
            if (this.speedX > 0) {
                this.speedX = 0;
            } else if (this.speedX == 0) {
                this.startSteering();
                this.speedX = -(5 << 10);
            }
        } else if (this.direction == 0) {
            if (this.speedY == 0) {
                this.setFrame(6 | Integer.MIN_VALUE, 0);
                this.counter = 2;
                this.direction = 3;
            } else {
                this.speedY = 0;
            }
        } else {
            // Facing −X already, key 1 simply drives that way at 5 px per tick.
            this.startSteering();
            this.speedX = -(5 << 10);
        }
        break;
    case 2:
        if (this.direction == 2) {
            if (this.speedY == 0) {
                this.setFrame(7, 0);
                this.counter = 2;
                this.direction = 1;
            } else {
                this.speedY = 0;
            }
        } else if (this.direction == 3) {
            if (this.speedX < 0) {
                this.speedX = 0;
            } else if (this.speedX == 0) {
                this.startSteering();
                this.speedX = 5 << 10;
            }
        } else if (this.direction == 0) {
            if (this.speedY == 0) {
                this.setFrame(6, 0);
                this.counter = 2;
                this.direction = 1;
            } else {
                this.speedY = 0;
            }
        } else {
            this.startSteering();
            this.speedX = 5 << 10;
        }
        break;
    case 4:
        if (this.direction == 0) {
            if (this.speedY > 0) {
                this.speedY = 0;
            } else if (this.speedY == 0) {
                this.speedY = -(5 << 10);
                this.startSteering();
            }
        } else if (this.direction == 1) {
            if (this.speedX == 0) {
                this.setFrame(7, 0);
                this.counter = 2;
                this.direction = 2;
            } else {
                this.speedX = 0;
            }
        } else if (this.direction == 3) {
            if (this.speedX == 0) {
                this.setFrame(7 | Integer.MIN_VALUE, 0);
                this.counter = 2;
                this.direction = 2;
            } else {
                this.speedX = 0;
            }
        } else {
            this.startSteering();
            this.speedY = -(5 << 10);
        }
        break;
    case 8:
        if (this.direction == 2) {
            if (this.speedY < 0) {
                this.speedY = 0;
            } else if (this.speedY == 0) {
                this.speedY = 5 << 10;
                this.startSteering();
            }
        } else if (this.direction == 1) {
            if (this.speedX == 0) {
                this.setFrame(6,0);
                this.counter = 2;
                this.direction = 0;
            } else {
                this.speedX = 0;
            }
        } else if (this.direction == 3) {
            if (this.speedX == 0) {
                this.setFrame(6 | Integer.MIN_VALUE, 0);
                this.counter = 2;
                this.direction = 0;
            } else {
                this.speedX = 0;
            }
        } else {
            this.startSteering();
            this.speedY = 5 << 10;
        }
        break;
    case 16384:
        // The leader gets out only if a free side is found. Otherwise the vehicle stays driven. On
        // success, vehicle and rider return to state 0, and recruit() can take the vehicle again.
        if (this.placeLeaderBeside()) {
            this.subState = 0;
            this.setDirectionalFrame(0, this.subState, this.direction, 0);
            this.state = 0;
            this.rider.state = 0;
            this.rider.boss = 2;
            this.counter = 0;
            this.speedY = 0;
            this.speedX = 0;
            this.screen.clearKeys();
        }
    }

  }

  /**
   * Called on the vehicle when its rider is destroyed. It clears the rider link, so onTick later
   * removes the vehicle once it is off screen.
   */
  public final void dismount() {
      int category = this.getCategory();
      this.rider = null;
      this.speedY = 0;
      this.speedX = 0;
      this.counter = 0;
    // A driven vehicle that has no free side for the leader leaves the leader at its own position
    // and removes itself at once.
    if (this.state == 1) {
      if (!this.placeLeaderBeside()) {
          this.leader.posX = this.posX;
          this.leader.posY = this.posY;
          this.leader.setDirection(category);
          this.vanish();
          return;
      }

      this.spawnEffectAt();
    } else {
        this.spawnEffectAt();
    }

    this.subState = 0;
    this.setDirectionalFrame(0, this.subState, this.direction, 0);
    this.state = 0;
  }

  public final void spawnEffectAt() {
      Sprite effect;
      // The effect appears 2 px right of and 3 px below the vehicle (2048 and 3072 in fixed
      // point).
      if ((effect = Character.spawnAt(12, 0, this.posX + 2048, this.posY + 3072)) != null) {
          effect.flags = 9;
      }

  }

  /**
   * While the vehicle moved this tick, each ready, active sprite with boss 1 that overlaps it in
   * mode 0 is sent signal 5. The scan uses GameWorld.objBackup, not GameWorld.objects.
   */
  public final void pushNeighbors() {
      if (this.velX != 0 || this.velY != 0) {
          for(int index = 0; index < GameWorld.objBackup.length; ++index) {
              Sprite other;
              if ((other = GameWorld.objBackup[index]) != null && other != this && other.active && other.boss == 1 && other.isReady() && this.overlapsWithMode(other, 0)) {
                  other.onMessage(5, this);
              }
          }

      }
  }

  /**
   * Ticks left before onMessage accepts damage again. A value of 0 or below means hits are
   * accepted.
   */
  public int attackCooldown;
  public int sightRange;
  /**
   * Pose index: 0 idle, 3 moving, 5 attacking, and 10 is a type 18 pose set on load or release.
   */
  public int subState;
  /**
   * 0..7 for most types. A vehicle uses 0..3 and its rider holds twice that value.
   */
  public int direction;
  public int facing;
  public int partnerIndex;
  /**
   * Patrol range in fixed point along axis (0 for X, any other value for Y). Only a state 2
   * vehicle is clamped to it.
   */
  public int minBound;
  public int maxBound;
  public int axis;
  public int health;
  Player leader;
  Unit rider;
  public int[][] farOffsets;
  public int[][] nearOffsets;
  public int[][] rangedOffsets;
  public int[][] altOffsets;
  /**
   * Per-direction offsets in fixed point: 20 px along an axis and 14 px on each axis for
   * diagonals.
   */
  public static int[][] shotOffsets = new int[][]{{0, 20480}, {14336, 14336}, {20480, 0}, {14336, -14336}, {0, -20480}, {-14336, -14336}, {-20480, 0}, {-14336, 14336}};
  /**
   * Control mode: 0 waits for the leader, 1 is driven by the leader, 2 acts on its own, 3 is used
   * with the world's state 3.
   */
  public int state;
}
