/*
 * Runs one enemy as a tick-driven state machine keyed on the state field. reset (runtime spawns,
 * via spawnGroup) or load (level data) sets it up. onMessage applies hits, and onTick picks
 * behaviour from state, mode and awareOfPlayer. update moves the sprite, stops it on walls or
 * actors, then refreshes the player distances that most decision helpers read. When world.state is
 * 3, onTick runs a separate level-specific branch instead of the normal machine. aggroRange moves
 * between 12100, 14400 and 16900 as awareness is gained or lost.
 */
package game;

/**
 * Sprite scratch fields carry distances here: update() leaves minY = |dx| and maxX = |dy| in raw
 * position units, and minX = squared distance in whole units (position >> 10). onTick()
 * therefore reads values from the previous update.
 */
public final class Monster extends Sprite {

	/**
	 * Values used here: 0 idle, 3 walk, 6, 9, 14 and 19 attacks, 24 mounted, 29 hurt and 32 dead.
	 */
	public int state;
	public int facing;
	/**
	 * Counts down each time an ATTACK 3 animation ends; state 6 restores it to 3.
	 */
	public int attacksLeft;
	public int healthPts;
	/**
	 * Taken from world.getPlayer() in reset and load, so those must run before onTick or the
	 * helpers use it.
	 */
	Player player;

	public boolean awareOfPlayer;
	/**
	 * Compared with the squared whole-unit distance in minX.
	 */
	public int aggroRange;
	public int mode; // 0 = wander, 1 = mounted on a unit, 2 = ambush
	/**
	 * Leash anchor for isWithinLeash and the spot returnHome teleports to.
	 */
	public int homeX;
	public int homeY;
	public int patrolAxis; // 0 = vertical patrol, 1 = horizontal patrol
	/**
	 * Squared attack radius: 4900 (70 units) for type 3, 12100 (110 units) otherwise.
	 */
	public int sightRange;

	/**
	 * Eight-way slot from 0 to 7, while facing is four-way; facing = targetDir / 2 converts
	 * between them.
	 */
	public int targetDir; // absolute direction slot
	/**
	 * Assigned only by findTarget and read by the level 9 and level 1 shooting branch of onTick.
	 */
	EnemySprite target;

	/**
	 * Each entry is passed as the type argument to spawnObject, so row 1 spawns two type-1
	 * monsters.
	 */
	private static int[][] groupSizes = { { 1, 2, 3 }, { 1, 1 }, { 1, 1, 1, 1 }, { 1, 1, 3 } };

	public Monster(int type, DataLoader dataLoader) {
		super(type, dataLoader);
	}

	/**
	 * Runtime spawns start aware, in ambush mode 2 and idle, with every motion and scratch field
	 * cleared.
	 */
	public final void reset(int x, int y) {
		posX = x;
		posY = y;
		homeX = x;
		homeY = y;
		imageIndex = 0;
		target = null;
		// minX stays 0 here until the first update recomputes it.
		velY = speedY = velX = speedX = accelY = accelX = minX = maxX = minY = maxY = startX = startY = timer = tint = 0;
		looping = true;
		counter = 0;
		flags = Sprite.typeCategory[type];
		blocking = false;
		boss = 1;
		awareOfPlayer = true;
		state = 0;
		facing = 0;
		setDirectionalFrame(0, state, facing, 0);
		// aggroRange is compared against the squared distance in minX, so 16900 means 130 units.
		// 12100 means 110 and 14400 means 120.
		aggroRange = 16900;
		mode = 2;
		attacksLeft = 3;
		player = world.getPlayer();
		// Type 3 is tougher (6 health) but has a shorter sightRange.
		if (type == 3) {
			healthPts = 6;
		} else {
			healthPts = 4;
		}

		if (type == 3) {
			sightRange = 70 * 70;
		} else {
			sightRange = 110 * 110;
		}
	}

	/**
	 * Level-placed monsters start unaware with aggroRange 12100; data[7] selects the mode and
	 * data[8] feeds patrolAxis.
	 */
	protected final boolean load(byte[] data) {
		super.load(data);
		target = null;
		boss = 1;
		awareOfPlayer = false;
		state = 0;
		aggroRange = 12100;
		// The initial facing comes from animCount as set by super.load; mode 1 replaces it below.
		facing = animCount;
		player = world.getPlayer();
		if (type == 3) {
			healthPts = 6;
		} else {
			healthPts = 4;
		}
		attacksLeft = 3;
		homeX = posX;
		homeY = posY;

		if (type == 3) {
			sightRange = 70 * 70;
		} else {
			sightRange = 110 * 110;
		}

		// Behavior params stored from level definition
		mode = data[7];
		if (mode == 2) {
			// Ambush: patrolAxis from data[8]
			patrolAxis = data[8];
		} else if (mode == 1) {
			// Mounted on a unit
			aggroRange = 14400;
			// Mounted direction slots start at animCount 24. When behaviorFlags is set the slot is
			// mirrored; for example, animCount 26 gives 8 - 2 = 6.
			if (behaviorFlags == 0) {
				targetDir = animCount - 24;
			} else {
				targetDir = 8 - (animCount - 24);
			}
			// For example, targetDir 6 gives facing 3.
			facing = targetDir / 2;
			patrolAxis = data[8]; // index of the mounted unit in this mode
			// In state 24, update skips advanceFrame, and onTick drives the frames together with
			// the unit.
			state = 24;
		}
		return true;
	}

	public final boolean isReady() {
		if (healthPts <= 0 || state == 32) {
			return false;
		}
		return true;
	}

	/**
	 * Ignored once dead or out of health; otherwise any hit wakes the monster and widens
	 * aggroRange to 130 units.
	 */
	public final void onMessage(int hitType, Sprite source) {
		if (state != 32 && healthPts > 0) {
			// flinch moves one step and sets HURT; the switch below can then knock the monster
			// back a second time.
			if (world.state == 3) {
				flinch();
			}
			awareOfPlayer = true;
			aggroRange = 16900;
			// The damage is looked up by the hit type in hitDamage.
			healthPts -= Sprite.hitDamage[hitType];
			if (healthPts <= 0)
				GameMIDlet.playSound(3, 1, 200);
			// A mounted monster that survives returns here, so it keeps its mount and gets no hurt
			// animation or knockback. On death the unit is reset (subState 10 for type 18,
			// otherwise 0) and turned to targetDir.
			if (state == 24) {
				if (hitType != 4 && hitType != 5) {
					Character.spawnAt(13, 3, posX, posY);
				}
				if (healthPts > 0) {
					return;
				}

				Unit unit;
				if ((unit = (Unit) GameWorld.objects[patrolAxis]) != null) {
					if (unit.type == 18) {
						unit.subState = 10;
					} else {
						unit.subState = 0;
					}
					unit.counter = 0;
					unit.state = 0;
					unit.setDirection(targetDir, 0);
				}
			}
			// The hurt frame and the knockback both follow the side the source is on.
			facing = relativeSide(source);
			// Types 0, 1 and 3 also spawn the effect; hit types not listed keep the current state
			// but still get knockback.
			switch (hitType) {
			case 0:
			case 1:
			case 3:
				state = 29; // HURT
				speedY = speedX = 0;
				setDirectionalFrame(0, state, facing, 0);
				Character.spawnAt(13, 3, posX, posY);
				break;
			case 2:
			case 4:
			case 5:
				state = 29; // HURT
				speedY = speedX = 0;
				setDirectionalFrame(0, state, facing, 0);
			}
			// This is knockback of one directionVelocities step, taken only if the tile allows it.
			if (canMoveTo(posX + Sprite.directionVelocities[facing][0], posY + Sprite.directionVelocities[facing][1])) {
				posX += Sprite.directionVelocities[facing][0];
				posY += Sprite.directionVelocities[facing][1];
			}
		}
	}

	/**
	 * Takes the first active type-33 sprite, other than itself, that lies within 150 units, enters
	 * ATTACK 3 toward it and returns true. Otherwise target stays null and state is unchanged.
	 */
	public final boolean findTarget() {
		target = null;
		for (int i = 0; i < GameWorld.objBackup.length; i++) {
			Sprite other;
			// Each candidate's startX, startY and maxY are overwritten as scratch. maxY gets the
			// squared distance, so 150 * 150 is a 150-unit radius.
			if ((other = GameWorld.objBackup[i]) != null && other != this && other.active && other.type == 33) {
				other.startX = Math.abs(posX - other.posX);
				other.startY = Math.abs(posY - other.posY);
				// Offsets of 90 and 120 units give 8100 + 14400 = 22500, which is not below 22500,
				// so that candidate is skipped.
				other.maxY = square(Math.abs((posX >> 10) - (other.posX >> 10))) + square(Math.abs((posY >> 10) - (other.posY >> 10)));
				if (other.maxY < 150 * 150) {
					targetDir = directionTo(this, other);
					facing = targetDir / 2;
					state = 19; // ATTACK 3 
					setMirroredFrame(0, state, targetDir, 0);
					target = (EnemySprite) other;
					return true;
				}
			}
		}
		return false;
	}

	public final void onTick() {
		int dir;
		// Here mounted monsters do nothing; HURT always leads to DEAD, and only levels 9, 1, 0 and
		// 5 add any action.
		if (world.state == 3) {
			if (state != 24) {
				if (state == 29) { // HURT
					if (isAnimDone()) {
						state = 32; // DEAD
						// DEAD in this branch lasts 8 ticks, because vanish fires at counter <= 0.
						counter = 8;
						setDirectionalFrame(0, state, facing, 0);
					}
					return;
				} else if (state == 32) {
					if (--counter <= 0) {
						vanish();
					}
					return;
				} else if (GameWorld.levelIndex == 9 || GameWorld.levelIndex == 1) {
					if (state == 0) { // IDLE
						findTarget();
						return;
					} else if (state == 19) { // ATTACK 3
						// Fires once the animation reaches frame 2, at the target found by
						// findTarget.
						if (animCurrent == 2) {
							int targetX = target.posX + GameMIDlet.randomOffset(10240);
							int targetY = target.posY + GameMIDlet.randomOffset(10240);
							// weapon1Offsets are in whole units, so << 10 turns them into raw
							// position units.
							int aimX = posX + (player.weapon1Offsets[targetDir][0] << 10);
							int aimY = posY + (player.weapon1Offsets[targetDir][1] << 10);
							GameMIDlet.playSound(4, 1, 200);
							world.addLine(aimX, aimY, targetX, targetY);
							if (target.platform == null) {
								Character.spawnAt(13, 2, targetX, targetY);
							}
						}
						if (isAnimDone()) {
							state = 0; // IDLE
							setDirectionalFrame(0, state, facing, 0);
							return;
						}
					}
				} else if ((GameWorld.levelIndex == 0 || GameWorld.levelIndex == 5) && isOnScreen()) {
					awareOfPlayer = true;
					if (GameWorld.levelIndex == 0) {
						facing = 3;
					} else {
						facing = 0;
					}
					aggroRange = 16900;
					// About one tick in 100 this flinches, and in this branch HURT always ends in
					// DEAD and vanish.
					if (GameMIDlet.random(100) == 0) {
						flinch();
						return;
					}

					if (isAnimDone()) {

						// When an ATTACK 3 ends, one time in six ATTACK 1 plays once; otherwise
						// ATTACK 3 restarts toward the fixed direction.
						if (state == 19 && GameMIDlet.random(6) == 0) {
							state = 6; // ATTACK 1
							setDirectionalFrame(0, state, facing, 0);
							return;
						}

						if (GameWorld.levelIndex == 0) {
							targetDir = 6;
						} else {
							targetDir = 0;
						}

						state = 19; // ATTACK 3
						setMirroredFrame(0, state, targetDir, 0);
					}
				}
			}
			return;
		} else {
			switch (state) {
			case 0: // IDLE			
				// With world.state 4 an idle monster stays frozen, and the attack and walk states
				// drop back to idle.
				if (world.state == 4) {
					return;
				}

				if (awareOfPlayer) {
					// Ambushers (mode 2) never lose track here, because loseTrack returns false
					// for them.
					if (loseTrack()) {
						return;
					}

					updateFacing();

					// The ranged burst is rolled before the melee and approach choices, so it can
					// pre-empt them.
					if (tryBurst()) {
						return;
					}

					// Mode 1 has no case, so an aware mode-1 monster that is idle only turns
					// toward the player.
					switch (mode) {
					case 0:
						// 0 <= minX < sightRange checks the squared distance against the attack
						// radius.
						if (minX >= 0 && minX < sightRange) {
							chooseAction();
						}
						break;
					case 2:
						if (minX >= 0 && minX < sightRange) {
							chooseAction();
						} else if (isWithinLeash()) {
							// minY < maxX means the player is farther off vertically, so the
							// vertical dash is tried first.
							if (minY < maxX) {
								if (dashVertical()) {
									break;
								}
								dashHorizontal();
							} else {
								if (dashHorizontal()) {
									break;
								}
								dashVertical();
							}
						} else if (!isOnScreen()) {
							returnHome();
						}
						break;
					}
					return;
				} else if (chasePlayer()) {
					return;
				}

				// Reached only when unaware and not re-detected; the detection radius shrinks back
				// to 110 units.
				aggroRange = 12100;

				switch (mode) {
				case 0:
					// Every 40 ticks it turns one step clockwise or anticlockwise, wrapping within
					// 0 to 3.
					if (--counter <= 0) {
						facing += GameMIDlet.random(2) == 0 ? 1 : -1;
						if (facing > 3) {
							facing = 0;
						} else if (facing < 0) {
							facing = 3;
						}
						setDirectionalFrame(0, state, facing, 0);
						counter = 40;
					}
					break;
				case 2:
					if (isWithinLeash()) {
						// The counter counts down: at 10 it glances in a random direction, and at
						// 0 it walks back toward home along patrolAxis at 5 units per tick.
						if (--counter <= 0) {

							state = 3; // WALK

							if (patrolAxis == 0) {
								// When posY equals homeY the positive direction is chosen, with
								// facing 0.
								speedY = posY > homeY ? -5120 : 5120;
								if (posY > homeY) {
									facing = 2;
								} else {
									facing = 0;
								}
							} else {
								speedX = posX > homeX ? -5120 : 5120;
								if (posX > homeX) {
									facing = 3;
								} else {
									facing = 1;
								}
							}
							setDirectionalFrame(0, state, facing, 0);
						} else if (counter == 10) {
							facing = GameMIDlet.random(4);
							setDirectionalFrame(0, state, facing, 0);
						}
					} else if (!isOnScreen()) {
						returnHome();
					} else {
						// Out of leash but still on screen: it looks around every 30 ticks instead
						// of teleporting.
						if (--counter <= 0) {
							facing = GameMIDlet.random(4);
							setDirectionalFrame(0, state, facing, 0);
							counter = 30;
						}
					}
				}
				return;
			case 9: // ATTACK 2
				if (world.state == 4) {
					toIdle();
					return;
				} else if (animCurrent == 1) {
					// The player gets hit type 2 while the animation is on frame 1.
					player.onMessage(2, this);
				}

				if (isAnimDone()) {
					toIdle();
				}
				return;
			case 14: // ATTACK 4 
				if (world.state == 4) {
					toIdle();
					return;
				} else if (animCurrent == 2) {
					fireAt(player, targetDir, facing);
				} else if (isAnimDone()) {
					state = 0; // IDLE			 
					setDirectionalFrame(0, state, facing, 0);
					speedY = speedX = 0;
				}
				return;
			// Types other than 2 repeat ATTACK 3 while attacksLeft stays above 0. Starting from 3
			// that gives three strikes and then ATTACK 1. Type 2 decrements too but always goes to
			// ATTACK 1.
			case 19: // ATTACK 3
				if (world.state == 4) {
					toIdle();
					return;
				} else if (animCurrent == 3) {
					strike();
				}

				if (isAnimDone()) {
					if (--attacksLeft > 0 && type != 2) {
						state = 19; // ATTACK 3
						faceTarget();
					} else {
						state = 6; // ATTACK 1
						setDirectionalFrame(0, state, facing, 0);
					}
				}
				return;
			// Leaving the leash stops the walk on screen; off screen the monster teleports home.
			case 3: // WALK
				if (world.state == 4) {
					toIdle();
					return;
				} else if (!isWithinLeash()) {
					if (isOnScreen()) {
						toIdle();
					} else {
						returnHome();
					}
					return;
				}
				if (awareOfPlayer) {
					if (tryBurst()) {
						return;
					}

					// The walk stops once the player is within attack radius or the monster has
					// passed the player's coordinate on its walking axis.
					if ((minX >= 0 && minX < sightRange) || isPastPlayer()) {
						toIdle();
						return;
					}
				} else {
					// Not aware of player: try to re-detect while walking
					if (chasePlayer()) {
						return;
					}

					aggroRange = 12100;

					// End the walk once far enough from home
					if ((patrolAxis == 0 && Math.abs(posY - homeY) > 50 * 1024) || (patrolAxis == 1 && Math.abs(posX - homeX) > 50 * 1024)) {
						counter = 30;
						toIdle();
						return;
					}
				}
				break;
			case 24: // MOUNTED
				Unit unit;
				// In this mode patrolAxis indexes GameWorld.objects; if that slot is empty the
				// monster does nothing.
				if ((unit = (Unit) GameWorld.objects[patrolAxis]) == null) {
					return;
				}

				if (world.state == 4) {
					if (unit.subState != 0) {
						unit.subState = 0;
						unit.setDirection(targetDir, 0);
					}
					return;
				} else {
					// The unit is held in state 2 and its counter ticks down every frame; for type
					// 19 that counter acts as a cooldown.
					unit.state = 2;
					unit.counter--;
					if (awareOfPlayer) {
						// When a type-19 unit finishes its subState-5 animation, it returns to
						// subState 0 with a 20-tick pause.
						if (unit.type == 19 && unit.subState == 5 && unit.isAnimDone()) {
							unit.counter = 20;
							unit.subState = 0;
							unit.setDirection(targetDir, 0);
							return;
						} else if (unit.type == 18 || (unit.type == 19 && unit.subState != 5)) {
							if (loseTrack() || !isPlayerAhead()) {
								awareOfPlayer = false;
								aggroRange = 14400;
								if (unit.subState != 0) {
									unit.subState = 0;
									unit.setDirection(targetDir, 0);
								}
								return;
							}

							// The player's startX and startY are overwritten as scratch for
							// directionTo, just as findTarget does with its candidates.
							player.startX = Math.abs(player.posX - unit.posX);
							player.startY = Math.abs(player.posY - unit.posY);
							dir = directionTo(unit, player);
							// It rotates only to a slot the unit can face; attachTo then moves the
							// monster onto the unit's matching seat.
							if (targetDir != dir && unit.canFace(dir)) {
								targetDir = dir;
								attachTo(unit);
							}
						}

						if (unit.type == 19 && unit.counter > 0) {
							return;
						}

						if (unit.subState != 5) {
							unit.subState = 5;
							unit.setDirection(targetDir, 0);
						}

						// On type 18 the monster's frame drives the unit's frame; on other units
						// the unit animates and the monster derives its frame from it.
						if (unit.type == 18) {
							advanceFrame();
							unit.animCurrent = animCurrent;
						} else {
							unit.advanceFrame();
							// Division binds tighter than ^, so this is (unit.animCurrent / 2) ^ 1. For
							// example, unit frames 4 and 5 both give 3.
							animCurrent = unit.animCurrent / 2 ^ 1;
						}
						return;
					} else if (chasePlayer()) {
						return;
					}
					// counter runs from 40 down to -1, so an unaware mounted monster turns one
					// slot, wrapping 0 to 7, every 41 ticks.
					if (--counter < 0) {
						counter = 40;
						int newDir = targetDir + (GameMIDlet.random(2) == 0 ? 1 : -1);
						if (newDir > 7) {
							newDir = 0;
						} else if (newDir < 0) {
							newDir = 7;
						}
						if (unit.canFace(newDir)) {
							targetDir = newDir;
							attachTo(unit);
						}
					}
				}
				return;
			case 6: // ATTACK 1
				if (isAnimDone()) {
					attacksLeft = 3;
					toIdle();
				}
				return;
			// On death the player collects pickup 1 for type 3 and pickup 0 otherwise, flags are
			// cleared, and vanish follows after 11 ticks.
			case 29: // HURT
				if (isAnimDone()) {
					if (healthPts <= 0) {
						if (type == 3) {
							player.collectPickup(1);
						} else {
							player.collectPickup(0);
						}
						state = 32; // DEAD
						counter = 10;
						flags = 0;
					} else {
						state = 0; // IDLE
					}
					setDirectionalFrame(0, state, facing, 0);
				}
				return;
			case 32: // DEAD
				if (--counter < 0) {
					vanish();
				}
				return;
			}
		}
	}

	/**
	 * Does nothing if already hurt or dead; the one-step knockback skips the canMoveTo check that
	 * onMessage uses.
	 */
	public final void flinch() {
		if (state == 32 || state == 29)
			return;
		posX += Sprite.directionVelocities[facing][0];
		posY += Sprite.directionVelocities[facing][1];
		state = 29; // HURT
		GameMIDlet.playSound(3, 1, 200);
		speedY = speedX = 0;
		setDirectionalFrame(0, state, facing, 0);
		Character.spawnAt(13, 3, posX, posY);
	}

	/**
	 * Teleports with no collision check and drops awareness.
	 */
	public final void returnHome() {
		posX = homeX;
		posY = homeY;
		awareOfPlayer = false;
		aggroRange = 12100;
		toIdle();
	}

	/**
	 * Wakes only an unaware monster that is idle or walking; counter 10 is set for the idle logic.
	 */
	public final void reactivate() {
		if (!awareOfPlayer && (state == 0 || state == 3)) { // IDLE or WALK
			awareOfPlayer = true;
			aggroRange = 16900;
			speedY = speedX = 0;
			counter = 10;
			state = 0; // IDLE
			updateFacing();
		}
	}

	/**
	 * Detection needs three things: distance inside aggroRange, the player inside the facing cone,
	 * and a clear path. A mounted monster keeps state 24.
	 */
	public final boolean chasePlayer() {
		if (minX < aggroRange && isPlayerAhead() && hasClearPath(posX, posY, player.posX, player.posY, 1, true)) {
			if (state != 24) {
				toIdle();
			}
			awareOfPlayer = true;
			aggroRange = 16900;
			return true;
		}
		return false;
	}

	/**
	 * Returns true, and clears awareness, when the player leaves aggroRange or the path is
	 * blocked.
	 */
	public final boolean loseTrack() {
		if (mode == 2) {
			return false;
		}
		if (minX > aggroRange || !hasClearPath(posX, posY, player.posX, player.posY, 1, true)) {
			awareOfPlayer = false;
			if (state == 24) {
				aggroRange = 14400;
			} else {
				aggroRange = 12100;
			}
			return true;
		}
		return false;
	}

	public final void attachTo(Unit unit) {
		unit.setDirection(targetDir, 0);
		// unit.type - 18 picks the spawnOffsets row, so unit types 18 and 19 use rows 0 and 1.
		posX = unit.posX + (player.spawnOffsets[unit.type - 18][targetDir][0] << 10);
		posY = unit.posY + (player.spawnOffsets[unit.type - 18][targetDir][1] << 10);
		setMirroredFrame(0, state, targetDir, 0);
	}

	public final void chooseAction() {
		// 900 is 30 squared, so melee needs 30 units or less, a type other than 3, and the player
		// not engaged with a type-4 interaction.
		if (minX <= 900 && type != 3 && (player.interaction == null || player.interaction.type != 4)) {
			state = 9; // ATTACK 2 (claw bash) 
		} else {
			state = 19; // ATTACK 3 (jab/stab, and projectile)
		}
		faceTarget();
	}

	/**
	 * Turns the four-way facing and the dx/dy ratio into a slot: straight ahead when the side
	 * offset is under 0.4 of the forward offset, diagonal otherwise. For example, facing 0 with dx
	 * 10 and dy 100 gives 50 < 200, so slot 0; dx 60 gives 300, so slot 7 or 1.
	 */
	public final void faceTarget() {
		if (facing == 2) {
			if ((minY * 5) < (maxX * 2)) {
				targetDir = 4;
			} else if (posX > player.posX) {
				targetDir = 5;
			} else {
				targetDir = 3;
			}
		} else if (facing == 0) {
			if ((minY * 5) < (maxX * 2)) {
				targetDir = 0;
			} else if (posX > player.posX) {
				targetDir = 7;
			} else {
				targetDir = 1;
			}
		} else if (facing == 1) {
			if ((maxX * 5) < (minY * 2)) {
				targetDir = 2;
			} else if (posY < player.posY) {
				targetDir = 1;
			} else {
				targetDir = 3;
			}
		} else {
			if ((maxX * 5) < (minY * 2)) {
				targetDir = 6;
			} else if (posY < player.posY) {
				targetDir = 7;
			} else {
				targetDir = 5;
			}
		}

		setMirroredFrame(0, state, targetDir, 0);
	}

	public final void strike() {
		int fromX;
		int fromY;
		// The muzzle offset table depends on type.
		if (type == 3) {
			fromX = posX + (player.weapon0Offsets[targetDir][0] << 10);
			fromY = posY + (player.weapon0Offsets[targetDir][1] << 10);
		} else if (type == 1) {
			fromX = posX + (player.weapon1Offsets[targetDir][0] << 10);
			fromY = posY + (player.weapon1Offsets[targetDir][1] << 10);
		} else {
			fromX = posX + (player.weapon2Offsets[targetDir][0] << 10);
			fromY = posY + (player.weapon2Offsets[targetDir][1] << 10);
		}

		int toX;
		int toY;
		// Type 2 launches an effect through spawnEffect and skips the hit trace.
		if (type == 2) {
			GameMIDlet.playSound(4, 1, 200);
			spawnEffect(targetDir, 0, fromX, fromY);
		} else {
			GameMIDlet.playSound(2, 1, 200);
			// Nothing happens unless the path from the muzzle to the player is clear.
			if (hasClearPath(fromX, fromY, player.posX, player.posY, 0, true)) {
				if (player.interaction != null && player.interaction.type == 4) {
					toX = player.interaction.posX + GameMIDlet.randomOffset(15360);
					toY = player.interaction.posY + GameMIDlet.randomOffset(10240);
					Character.spawnAt(13, 1, toX, toY);
				} else if (GameMIDlet.random(5) == 0 && player.isReady()) { // occasionally hit the player directly
					toX = player.posX;
					toY = player.posY;
					player.onMessage(1, this);
				} else { // otherwise, just show an effect near the player
					toX = player.posX + GameMIDlet.randomOffset(10240);
					toY = player.posY + GameMIDlet.randomOffset(10240);
					Character.spawnAt(13, 2, toX, toY);
				}

				// The tracer line is drawn only beyond 40 units, since 1600 is 40 squared.
				if (minX > 1600) {
					world.addLine(fromX, fromY, toX, toY);
				}
			}
		}
	}

	/**
	 * True once the monster's coordinate on its facing axis has reached or passed the player's.
	 */
	private final boolean isPastPlayer() {
		if (facing == 2) {
			if (posY <= player.posY)
				return true;
		} else if (facing == 0) {
			if (posY >= player.posY)
				return true;
		} else if (facing == 1) {
			if (posX >= player.posX)
				return true;
		} else {
			if (posX <= player.posX)
				return true;
		}
		return false;
	}

	private final boolean dashHorizontal() {
		// Acts only when the gap is over 5 units and the point 8 units ahead is passable; it then
		// walks at 5 units per tick. A false return leaves state unchanged.
		if (posX - player.posX > 5120) {
			if (canMoveTo(posX - 8192, posY)) {
				state = 3; // WALK
				facing = 3;
				speedY = 0;
				speedX = -5120;
				setDirectionalFrame(0, state, facing, 0);
				return true;
			}
		} else if (player.posX - posX > 5120) {
			if (canMoveTo(posX + 8192, posY)) {
				state = 3; // WALK
				facing = 1;
				speedY = 0;
				speedX = 5120;
				setDirectionalFrame(0, state, facing, 0);
				return true;
			}
		}
		return false;
	}

	private final boolean dashVertical() {
		if (posY - player.posY > 5120) {
			if (canMoveTo(posX, posY - 8192)) {
				state = 3; // WALK
				facing = 2;
				speedX = 0;
				speedY = -5120;
				setDirectionalFrame(0, state, facing, 0);
				return true;
			}
		} else if (player.posY - posY > 5120) {
			if (canMoveTo(posX, posY + 8192)) {
				state = 3; // WALK
				facing = 0;
				speedX = 0;
				speedY = 5120;
				setDirectionalFrame(0, state, facing, 0);
				return true;
			}
		}
		return false;
	}

	public final void updateFacing() {
		int facing = this.facing;
		// The frame is reset only when the side changes, so a running animation is not restarted
		// every tick.
		this.facing = relativeSide(player);
		if (facing != this.facing) {
			setDirectionalFrame(0, state, this.facing, 0);
		}
	}

	public final boolean isPlayerAhead() {
		if (facing == 1) {
			// Cone test: |dy| <= 1.7 |dx|. With dx 100, dy 170 passes and dy 171 fails.
			if (posX < player.posX && (maxX * 10) <= (minY * 17)) {
				return true;
			}
		} else if (facing == 3) {
			if (posX > player.posX && (maxX * 10) <= (minY * 17)) {
				return true;
			}
		} else if (facing == 2) {
			if (posY > player.posY && (minY * 10) <= (maxX * 17)) {
				return true;
			}
		} else {
			if (posY < player.posY && (minY * 10) <= (maxX * 17)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * isBeyondThreshold short-circuits to true; otherwise the leash is a 150-unit box around home
	 * on each axis.
	 */
	public final boolean isWithinLeash() {
		if (isBeyondThreshold()) {
			return true;
		} else if (Math.abs(posY - homeY) > (150 * 1024) || Math.abs(posX - homeX) > (150 * 1024)) {
			return false;
		}
		return true;
	}

	public final boolean tryBurst() {
		int delay;
		if (player.interaction != null && player.interaction.type == 4) { 
			delay = 30;
		} else {
			delay = 15;
		}
		// Rolls one in 15 per call (one in 30 during a type-4 interaction) between 40 and 120
		// units; type 3 never bursts.
		if (type != 3 && GameMIDlet.random(delay) == 0 && minX > 1600 && minX < 120 * 120) {
			state = 14; // ATTACK 4
			speedY = speedX = 0;
			faceTarget();
			return true;
		}
		return false;
	}

	/**
	 * spawnObject results that are null are skipped, and each spawn is scattered around (x, y) by
	 * randomOffset(30720).
	 */
	public static final void spawnGroup(int x, int y, int group) {
		Monster spawned;
		for (int index = 0; index < groupSizes[group].length; index++) {
			spawned = (Monster) GameWorld.getInstance().spawnObject(groupSizes[group][index], -1);
			if (spawned == null)
				continue;
			spawned.reset(x + GameMIDlet.randomOffset(30720), y + GameMIDlet.randomOffset(30720));
		}
	}

	public final void toIdle() {
		state = 0; // IDLE
		speedY = speedX = 0;
		setDirectionalFrame(0, state, facing, 0);
	}

	/**
	 * Dead monsters go through removeObject, and any other state goes through releaseObject.
	 */
	public final void vanish() {
		if (state == 32) {
			world.removeObject(slot);
			return;
		}
		world.releaseObject(slot);
	}

	public final void update() {
		// Mounted monsters get their frames from onTick instead.
		if (state != 24) {
			advanceFrame();
		}
		speedX += accelX;
		speedY += accelY;
		velX = speedX;
		velY = speedY;
		// Hitting a wall or an actor stops the monster, and counter 20 delays the idle timers.
		if (stopAtLeftWall() || stopAtRightWall() || stopAtFloor() || stopAtCeiling()) {
			counter = 20;
			toIdle();
		}

		posX += velX;
		posY += velY;
		if (collideWithActors()) {
			counter = 20;
			toIdle();
		}
		minY = Math.abs(player.posX - posX);
		maxX = Math.abs(player.posY - posY);
		minX = square(Math.abs((player.posX >> 10) - (posX >> 10))) + square(Math.abs((player.posY >> 10) - (posY >> 10)));
	}
}
