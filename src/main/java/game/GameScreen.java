/*
 * Runs the game's whole front end on one canvas. A background thread asks for a repaint about
 * every 100 ms, and paint() dispatches on the screen number to draw the current screen. In the
 * same pass it reacts to the last mapped key and moves to the next screen. step is shared by all
 * screens as a frame counter, phase number or text line offset, and most transitions reset it to 0
 * along with the pending key. Screen 3 loads a stage one step per frame through runStage, then
 * screen 4 hands each frame to GameWorld, while the camera methods keep a fixed-point view
 * position (10 fraction bits) that the world and tile map follow.
 */
package game;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable {
	/**
	 * Per-screen counter, reset to 0 on most screen changes. It serves as a phase number on the
	 * splash and intro screens, as a frame count that holds the continue prompts back until it
	 * passes 10, as the load step in screen 3, and as the first line shown on paged-text screens.
	 */
	private int step;
	/**
	 * Flag (1, 2, 4 or 8) of the direction key currently down, or 0; keyReleased and restoreKeys
	 * fall back to it.
	 */
	private int heldKey;
	/**
	 * Flag of the last key event as produced by mapKeyCode; screens read it during paint and most
	 * clear it after handling.
	 */
	private int pendingKey;
	private boolean running;
	/**
	 * True for the duration of paint(), and the game thread requests no repaint while it is set.
	 * It is volatile because it is written during paint and read on the game thread.
	 */
	private volatile boolean painting;
	/**
	 * True when the level being loaded differs from GameWorld.levelIndex; set at load step 0.
	 */
	boolean levelChanged;
	/**
	 * Set after the first complete stage load; together with levelChanged it lets runStage skip
	 * reloading data for the same level.
	 */
	private boolean levelLoaded;
	
	protected GameMIDlet midlet;
	protected Thread gameThread;
	
	/**
	 * Screen number that paint() dispatches on.
	 */
	public int screen;
	public int menuIndex;
	/**
	 * Range of selectable main menu entries. menuFirst becomes 0 only when play is interrupted,
	 * which adds entry 0 to return to screen 4.
	 */
	public int menuFirst;
	public int menuLast;
	/**
	 * abilityIndex is the highlighted ability on screen 11 and abilityLast the highest offered
	 * index, 0 to 3.
	 */
	public int abilityIndex;
	public int abilityLast;
	
	/**
	 * Time in milliseconds at which the current timed phase started.
	 */
	private long stateStart;
	/**
	 * Stage number: 9 is the first stage, after which advanceLevel runs 0 to 8, with 8 the last.
	 * Screen 3 shows 9 as stage 1 and any other value v as v + 2.
	 */
	public int level;
	
	private Image background;
	private Image logo;
	private Image splashTop;
	private Image splashBanner;
	private Image splashCenter;
	/**
	 * Per-call camera scroll deltas in the same fixed point as cameraX and cameraY, applied by
	 * scrollCamera and zeroed by clampScroll once the target is passed.
	 */
	public int scrollDx;
	public int scrollDy;
	/**
	 * Position and frame of the short menu animation restarted by resetAnim; animStep counts 0 to
	 * 3 and drawing stops at 4.
	 */
	public int spriteX;
	public int spriteY;
	public int animStep;
	public int animFrame;
	private boolean stepDone;
	/**
	 * Incremented on every paint; its value modulo 4 makes the prompt text alternate colours every
	 * two frames.
	 */
	public int frameCount;
	/**
	 * Text loaded by loadText; lines are separated by a carriage return plus one more character.
	 */
	private String textData;
	/**
	 * Layout read from the text resource header: text origin, lines per page and pixels between
	 * lines.
	 */
	public int textX;
	public int textY;
	public int lineCount;
	public int lineSpacing;
	
	public static final String[] controlHints = {
		"按5号键射击,按0号键切换 武器,刻度表表示更换弹匣,此时无法射击",
		"*及#号键分别是左/右滚动 键,用于躲避攻击.",
		"按7号键操控机械单位,再 按一次为解除操控.",
		"按9号键是投掷手雷",
		"有些建筑物是可以进入的,里面会有弹药补给或急救 用品,但也可能隐藏着敌人.",
		"遇到拦路的障碍物可以用 手雷或火箭予以摧毁.",
		"             按 5 键 复 活",
		" 此处无法使用坦克",
		"            任 务 未 完 成",
		"注意: 获取机密档案.",
		"键 5: 使用特殊能力             左软键: 取消使用",
		"您现在还未获得特殊能力."
	};
	/**
	 * Entries 0 to 3 describe the abilities in the same order as abilityIcons and abilityCharges;
	 * entry 4 is the heading and entry 5 the text shown on screen 20.
	 */
	public static final String[] abilityTexts = {
		"使用大医疗包治疗玩家",
		"免疫一切伤害10秒",
		"召唤一辆坦克供玩家使用",
		"召唤空军支援",
		"特殊能力说明",
		"右软键激活特殊能力(游戏 暂停),此时按5号键确认使 用, 如果按右软键则是取消 使用."
	};
	
	/**
	 * Starts the repaint thread and begins at screen 0, the splash sequence, with the menu
	 * covering entries 1 to 8 and the first one selected.
	 */
	public GameScreen(GameMIDlet midlet) {
		this.midlet = midlet;
		this.gameThread = new Thread(this);
		this.gameThread.start();
		this.running = true;
		this.painting = false;
		this.screen = 0;
		this.menuFirst = 1;
		this.menuLast = 8;
		this.menuIndex = 1;
		this.animFrame = 0;
	}
	/**
	 * Restarts the menu animation each time the selection moves. Setting animFrame to 1 makes
	 * screen 2 play the soldier animation until it wraps to 0, and the map animation is drawn for
	 * four frames at a position offset by GameMIDlet.random.
	 */
	public final void resetAnim() {
		this.animFrame = 1;
		this.spriteX = 70 + GameMIDlet.random(100);
		this.spriteY = 86 + GameMIDlet.random(9);
		this.animStep = 0;
	}
	/**
	 * Applies pendingKey to the main menu. Up (4) and down (8) move the selection with wrap-around
	 * between menuFirst and menuLast, and fire (16) or the left soft key (262144) opens the
	 * selected entry. Returns true only when entry 8 exits the application.
	 */
	public final boolean handleMenuInput() {
		if (this.pendingKey == 4) {
			this.menuIndex--;
			this.resetAnim();
			GameMIDlet.playSound(2, 1, 200);
			if (this.menuIndex < this.menuFirst) {
				this.menuIndex = this.menuLast;
			}
		} else if (this.pendingKey == 8) {
			this.menuIndex++;
			this.resetAnim();
			GameMIDlet.playSound(2, 1, 200);
			if (this.menuIndex > this.menuLast) {
				this.menuIndex = this.menuFirst;
			}
		} else if (this.pendingKey == 16 || this.pendingKey == 262144) {
			switch (this.menuIndex) {
				// Entry 0 exists only while menuFirst is 0 after a pause, and returns to the
				// running game; the world is marked for a full redraw because the menu painted
				// over it.
				case 0:
					this.releaseBackground();
					GameWorld.getInstance().needsRedraw = true;
					this.screen = 4;
					break;
				case 1:
					// records[0] holds the saved stage, or -1 when nothing is saved. With no save
					// a new game starts the story directly; otherwise screen 21 asks first.
					if (GameMIDlet.records[0] == -1) {
						this.releaseBackground();
						// New games start at stage 9, the first stage, with text block 0 paged on
						// screen 17.
						this.level = 9;
						GameMIDlet.syncRecords(2);
						GameMIDlet.syncRecords(1);
						this.step = 0;
						this.textData = this.loadText("/res/text.bin", 0);
						this.screen = 17;
					} else {
						this.screen = 21;
						this.step = 0;
					}
					break;
				case 2:
					// Continue without a save shows screen 16; otherwise the saved stage is
					// restored and its briefing from text block 2 is shown on screen 18.
					if (GameMIDlet.records[0] == -1) {
						this.screen = 16;
					} else {
						this.releaseBackground();
						this.step = 0;
						this.level = GameMIDlet.getRecord(0);
						this.textData = this.loadText("/res/text.bin", 2);
						this.screen = 18;
					}
					break;
				case 3:
					this.screen = 19;
					this.step = 0;
					break;
				case 4:
					this.screen = 12;
					this.step = 0;
					break;
				case 5:
					this.textData = this.loadText("/res/text.bin", 5);
					this.step = 0;
					this.screen = 22;
					break;
				case 6:
					this.textData = this.loadText("/res/text.bin", 3);
					this.step = 0;
					this.screen = 9;
					break;
				case 7:
					this.textData = this.loadText("/res/text.bin", 4);
					this.step = 0;
					this.screen = 10;
					break;
				case 8:
					this.midlet.notifyDestroyed();
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Each screen both draws and consumes input here, so a key press is acted on during the next
	 * repaint after it arrives. painting stays true across the switch so the game thread queues no
	 * further repaint meanwhile.
	 */
	public final void paint(Graphics g) {
		++this.frameCount;
		this.painting = true;
		Graphics g_ = g;
		g.setFont(Font.getFont(0, 0, 8));
		switch (this.screen) {
			case 0:
				g_.setClip(0, 0, 240, 320);
				// The splash shows three images in turn. Each is drawn once, one more frame passes
				// (steps 1, 4 and 7), and a timer of 1500, 1300 or 1300 ms runs before the next.
				// Step 9 drops the images and goes to screen 7, and step 0 also loads every shared
				// resource through loadImages.
				if (this.step == 0) {
					this.loadImages();
					this.step = 1;
					g_.drawImage(this.logo, 120, (320 - this.logo.getHeight()) / 2, 17);
					this.stateStart = System.currentTimeMillis();
				} else if (this.step == 1) {
					this.step = 2;
				} else if (this.step == 2) {
					if (System.currentTimeMillis() - this.stateStart > 1500) {
						this.step = 3;
					}
				} else if (this.step == 3) {
					g_.setColor(0xFFFFFF);
					g_.fillRect(0, 0, 240, 320);
					g_.drawImage(this.splashTop, 27, 27, 20);
					g_.drawImage(this.splashBanner, 120, 153, 17);
					g_.setColor(155, 166, 173);
					g_.drawString("蓝鲸无线代理发行", 120, 245, 17);
					this.stateStart = System.currentTimeMillis();
					this.step = 4;
				} else if (this.step == 4) {
					this.step = 5;
				} else if (this.step == 5) {
					if (System.currentTimeMillis() - this.stateStart > 1300) {
						this.step = 6;
					}
				} else if (this.step == 6) {
					g_.setColor(0xFFFFFF);
					g_.fillRect(0, 0, 240, 320);
					g_.drawImage(this.splashCenter, (240 - this.splashCenter.getWidth()) / 2, (320 - this.splashCenter.getHeight()) / 2, 20);
					this.stateStart = System.currentTimeMillis();
					this.step = 7;
				} else if (this.step == 7) {
					this.step = 8;
				} else if (this.step == 8) {
					if (System.currentTimeMillis() - this.stateStart > 1300) {
						this.step = 9;
					}
				} else if (this.step == 9) {
					this.logo = null;
					this.splashTop = null;
					this.splashBanner = null;
					this.splashCenter = null;
					this.screen = 7;
					this.clearKeys();
				}
				break;
				
			case 2:
				g_.setClip(0, 0, 240, 320);
				// Step 0 only prepares: animStep 4 keeps the map animation hidden until resetAnim,
				// and the background is reloaded if releaseBackground dropped it. Drawing starts
				// on the following frame.
				if (this.step == 0) {
					this.animFrame = 0;
					this.animStep = 4;
					this.step = 1;
					if (this.background == null) {
						this.background = GameMIDlet.loadImage("/res/logo.bin", 4);
					}
				} else {
					g_.drawImage(this.background, (240 - this.background.getWidth()) / 2, (320 - this.background.getHeight()) / 2, 20);
					// A nonzero animFrame plays the soldier animation once to its end and then
					// stops at 0.
					if (this.animFrame != 0) {
						++this.animFrame;
						if (this.animFrame > this.soldierAnim.frameDuration(0) - 1) {
							this.animFrame = 0;
						}
					}
					this.soldierAnim.drawFrame(g_, 120, 95, 0, this.animFrame, 0, 1);
					if (this.animStep < 4) {
						this.mapAnim.drawFrame(g_, this.spriteX, this.spriteY, 1, this.animStep, 0, 1);
						++this.animStep;
					}
					
					// Entry j is frame j of cache bank 14 at y 115 + 19 * j, with variant 1 for
					// the selection; entry 1 sits at y 134 and entry 8 at y 267.
					for (int j = this.menuFirst; j <= this.menuLast; ++j) {
						SpriteBank.cache[14].drawFrame(g_, 85, 115 + j * 19, j, (j == this.menuIndex) ? 1 : 0, 1);
					}
					
					this.handleMenuInput();
					this.clearKeys();
				}
				break;
				
			case 3:
				// The stage label is drawn only at step 0. Stage 9 shows 1 and any other stage v
				// shows v + 2, so stage 0 shows 2 and stage 8 shows 10.
				if (this.step == 0) {
					this.fillScreen(g_, 0);
					this.drawBackground(g_);
					g_.setColor(225, 200, 155);
					if (this.level == 9) {
						g_.drawString(new StringBuffer().append("第 ").append(this.level - 8).append(" 关").toString(),
								120, 106, 17);
					} else {
						g_.drawString(new StringBuffer().append("第 ").append(this.level + 2).append(" 关")
								.toString(), 120, 106, 17);
					}
				}
				// runStage increments step before the bar is drawn, so the bar shows the count of
				// finished steps.
				this.runStage(g_, this.level);
				drawProgressBar(g_, this.step);
				if (this.stepDone) {
					this.step = 0;
					this.clearKeys();
					this.screen = 4;
				}
				break;
				
			// Gameplay: the world updates and renders itself once per frame. Pausing goes through
			// keyPressed and hideNotify.
			case 4:
				GameWorld.getInstance().update();
				GameWorld.getInstance().render(g_);
				break;
				
			// The logo here was loaded by screen 15. The continue prompt appears after 10 frames,
			// and key 5 drops the logo and returns to the main menu at entry 1.
			case 5:
				this.step++;
				g_.setClip(0, 0, 240, 320);
				g_.drawImage(this.logo, (240 - this.logo.getWidth()) / 2, (320 - this.logo.getHeight()) / 2, 20);
				if (this.step > 10) {
					if (this.frameCount % 4 == 0 || this.frameCount % 4 == 1) {
						g_.setColor(0xFFFFFF);
					} else {
						g_.setColor(225, 200, 155);
					}
					g_.drawString("按 5 键 继 续", 120, 171, 17);
					if (this.pendingKey == 16) {
						this.logo = null;
						this.step = 0;
						this.menuFirst = 1;
						this.menuLast = 8;
						this.menuIndex = 1;
						this.screen = 2;
						this.clearKeys();
						System.gc();
					}
				}
				break;
				
			// Same as screen 5, but it loads its own logo image (index 5) when none is held.
			case 6:
				this.step++;
				if (this.logo == null) {
					this.logo = GameMIDlet.loadImage("/res/logo.bin", 5);
				}
				g_.drawImage(this.logo, (240 - this.logo.getWidth()) / 2, (320 - this.logo.getHeight()) / 2, 20);
				if (this.step > 10) {
					if (this.frameCount % 4 == 0 || this.frameCount % 4 == 1) {
						g_.setColor(0xFFFFFF);
					} else {
						g_.setColor(225, 200, 155);
					}
					g_.drawString("按 5 键 继 续", 120, 130, 17);
					if (this.pendingKey == 16) {
						this.logo = null;
						this.menuFirst = 1;
						this.menuLast = 8;
						this.menuIndex = 1;
						this.screen = 2;
						this.step = 0;
						System.gc();
					}
				}
				this.clearKeys();
				break;
				
			// The left soft key stores 1 in record 1 and the right stores 0, then screen 14 starts
			// with stateStart as its timer.
			case 7:
				this.fillScreen(g_, 0);
				this.drawBackground(g_);
				g_.setColor(225, 200, 155);
				g_.drawString("是 否 使 用 声 音", 120, 119, 17);
				g_.drawString("是", 20, 272, 20);
				g_.drawString("否", 205, 272, 20);
				if (this.pendingKey == 262144) {
					GameMIDlet.setRecord(1, 1);
					this.screen = 14;
					GameMIDlet.syncRecords(1);
					this.step = 0;
					this.stateStart = System.currentTimeMillis();
				} else if (this.pendingKey == 524288) {
					GameMIDlet.setRecord(1, 0);
					this.screen = 14;
					GameMIDlet.syncRecords(1);
					this.step = 0;
					this.stateStart = System.currentTimeMillis();
				}
				this.clearKeys();
				break;
				
			// Paged text: the left soft key shows the next lineCount lines, or the first page
			// again once drawPagedText reports the end. The right soft key back to the menu is
			// handled in keyPressed.
			case 9:
				this.fillScreen(g_, 0);
				this.drawBackground(g_);
				g_.setColor(225, 200, 155);
				this.textEnded = this.drawPagedText(g_, this.textData, this.step, this.lineCount, this.textX, this.textY + 10, this.lineSpacing, 20);
				if (this.textEnded) {
					g_.drawString("首页", 14, 272, 20);
				} else {
					g_.drawString("下一页", 14, 272, 20);
				}
				g_.drawString("返回", 190, 272, 20);
				if (this.pendingKey == 262144) {
					if (this.textEnded) {
						this.step = 0;
					} else {
						this.step += this.lineCount;
					}
					this.clearKeys();
				}
				break;
				
			// Shows the whole text at once; there is no key handling here because keyPressed
			// handles the right soft key for this screen.
			case 10:
				this.fillScreen(g_, 0);
				this.drawBackground(g_);
				g_.setColor(225, 200, 155);
				this.drawWrappedLines(g_, this.textData, this.textX, this.textY + 10, this.lineSpacing);
				g_.drawString("返回", 190, 272, 20);
				break;
				
			case 11:// ability selection
				this.fillScreen(g_, 0);
				this.drawBackground(g_);
				g_.setColor(225, 200, 155);
				if (this.step == 0) {
					this.abilityIndex = 0;
					// The number of abilities offered grows with the saved progress record: 12
					// gives 0 (one entry), 21 gives 3. Screen 18 only comes here when that record
					// is at least 12, so abilityLast is never negative. Levels 2, 6 and 8 offer at
					// most the first two.
					this.abilityLast = GameMIDlet.records[3] / 3 - 4;
					this.abilityLast = Math.min(this.abilityLast, 3);
					if (this.level == 2 || this.level == 6 || this.level == 8) {
						this.abilityLast = Math.min(this.abilityLast, 1);
					}
					this.clearKeys();
					this.step = 1;
				} else {
					this.handleAbilityMenu();
					// Each offered ability gets its icon centred in a 20-pixel column starting at
					// x 80, followed by its charge count, 26 pixels per row.
					for (int j = 0; j <= this.abilityLast; ++j) {
						iconSet.drawFrame(g_, 80 + (20 - iconSet.getFrameWidth(abilityIcons[j])) / 2, 94 + j * 26, abilityIcons[j], 0, 1);
						g_.setColor(225, 200, 155);
						g_.drawString("*", 146, 94 + j * 26, 20);
						g_.drawString(new StringBuffer().append(  "").append(abilityCharges[j]).toString(), 160, 92 + j * 26, 20);
					}
					g_.drawString("能 力 选 择", 120, 55, 17);
					// Frame 45 of iconSet marks the highlighted row, one pixel below the icon row
					// at the same 26-pixel spacing.
					iconSet.drawFrame(g_, 50, 95 + this.abilityIndex * 26, 45, 0, 1);
					g_.drawString(abilityTexts[this.abilityIndex], 120, 256, 17);
				}
				break;
				
			case 12:
				this.fillScreen(g_, 0);
				this.drawBackground(g_);
				g_.setColor(225, 200, 155);
				g_.drawString("排 行 榜", 120, 34, 17);
				// The five high scores sit in records 6, 8, 10, 12 and 14, best first, as written
				// by recordScore.
				for (int j = 0; j < 5; ++j) {
					g_.drawString(new StringBuffer().append("第 ").append(j + 1).append(" 名: ").toString(), 70, 85 + j * 28, 20);
					g_.drawString(new StringBuffer().append("").append(GameMIDlet.getRecord(6 + j * 2)).toString(), 160, 85 + j * 28, 17);
				}
				g_.drawString("返回", 190, 272, 20);
				break;
				
			case 13:// level results
				++this.step;
				this.fillScreen(g_, 0);
				this.drawBackground(g_);
				g_.setColor(225, 200, 155);
				g_.setFont(Font.getFont(0, 1, 8));
				// The result rows show rescues, progress with its rank icon from drawAbilityIcon,
				// and score, all read from the current Player.
				Player player = GameWorld.getInstance().getPlayer();
				iconSet.drawFrame(g_, 26, 64, 37, 0, 1);
				iconSet.drawFrame(g_, 26 + iconSet.getFrameWidth(37), 64, 38, 0, 1);
				iconSet.drawFrame(g_, 26 + iconSet.getFrameWidth(37) * 2, 64, 39, 0, 1);
				iconSet.drawFrame(g_, 26 + iconSet.getFrameWidth(37) * 3, 64, 40, 0, 1);
				g_.drawString(new StringBuffer().append("* ").append(player.rescues).toString(), 160, 64, 20);
				drawTitleBox(g_, 30, 106);
				g_.drawString(new StringBuffer().append("* ").append(player.progress).toString(), 60, 112, 20);
				DataLoader.entries[0].drawFrame(g_, 150, 127, 0, 0, 0, 1);
				this.drawAbilityIcon(g_, 180, 122);
				g_.drawString("得分 : ", 80, 186, 17);
				g_.drawString(new StringBuffer().append("").append(player.score).toString(), 145, 186, 17);
				if (this.step > 10) {
					if (this.frameCount % 4 == 0 || this.frameCount % 4 == 1) {
						g_.setColor(0xFFFFFF);
					} else {
						g_.setColor(225, 200, 155);
					}
					g_.drawString("按 5 键 继 续", 120, 240, 17);
					// advanceLevel saves the results and picks the next screen.
					if (this.pendingKey == 16) {
						this.advanceLevel();
					}
				}
				this.clearKeys();
				break;
				
			case 14:
				g_.setClip(0, 0, 240, 320);
				g_.drawImage(this.background, (240 - this.background.getWidth()) / 2, (320 - this.background.getHeight()) / 2, 20);
				// The soldier is drawn in place while the sound from step 0 plays. After 6800 ms
				// from stateStart it rises 4 pixels per frame, from y 111 at step 3 to y 95 at
				// step 7, the position it keeps on the menu, and screen 2 takes over. level and
				// levelLoaded are reset so the next load starts fresh.
				if (this.step == 0) {
					this.soldierAnim.drawFrame(g_, 120, 115, 0, this.animFrame, 0, 1);
					GameMIDlet.playSound(0, 1, 200);
					this.step = 1;
					this.animFrame = 0;
				} else if (this.step == 1) {
					this.soldierAnim.drawFrame(g_, 120, 115, 0, this.animFrame, 0, 1);
					if (System.currentTimeMillis() - this.stateStart > 6800) {
						this.step = 2;
					}
				} else {
					this.step++;
					this.soldierAnim.drawFrame(g_, 120, 115 - (this.step - 2) * 4, 0, this.animFrame, 0, 1);
					if (this.step == 7) {
						this.logo = null;
						this.splashTop = null;
						this.level = 0;
						this.step = 0;
						this.levelLoaded = false;
						this.menuFirst = 1;
						this.menuLast = 8;
						this.menuIndex = 1;
						this.screen = 2;
						this.clearKeys();
						System.gc();
					}
				}
				break;
				
			case 15:// Mission completed
				this.fillScreen(g_, 0);
				this.drawBackground(g_);
				g_.setColor(225, 200, 155);
				this.textEnded = this.drawPagedText(g_, this.textData, this.step, this.lineCount, this.textX, this.textY + 10, this.lineSpacing, 20);
				if (this.textEnded) {
					g_.drawString("首页", 14, 272, 20);
				} else {
					g_.drawString("下一页", 14, 272, 20);
				}
				g_.drawString("返回", 190, 272, 20);
				// Same paging as screen 9; the right soft key here also drops the text and loads
				// logo image 6 for screen 5.
				if (this.pendingKey == 262144) {
					if (this.textEnded) {
						this.step = 0;
					} else {
						this.step += this.lineCount;
					}
					this.clearKeys();
				} else if (this.pendingKey == 524288) {
					this.step = 0;
					this.screen = 5;
					this.textData = null;
					this.logo = GameMIDlet.loadImage("/res/logo.bin", 6);
					this.clearKeys();
				}
				break;
				
			case 16:
				this.fillScreen(g_, 0);
				this.drawBackground(g_);
				g_.setColor(225, 200, 155);
				g_.drawString("暂 无 记 录", 120, 119, 17);
				g_.drawString("返回", 190, 272, 20);
				break;
				
			case 17:// story
				this.fillScreen(g_, 0);
				this.drawBackground(g_);
				g_.setColor(225, 200, 155);
				this.textEnded = this.drawPagedText(g_, this.textData, this.step, this.lineCount, this.textX, this.textY + 10, this.lineSpacing, 20);
				if (this.textEnded) {
					g_.drawString("首页", 14, 272, 20);
				} else {
					g_.drawString("下一页", 14, 272, 20);
				}
				g_.drawString("跳过", 190, 272, 20);
				if (this.pendingKey == 262144) {
					if (this.textEnded) {
						this.step = 0;
					} else {
						this.step += this.lineCount;
					}
					this.clearKeys();
				} else if (this.pendingKey == 524288) {
					this.step = 0;
					this.screen = 18;
					this.textData = null;
					this.textData = this.loadText("/res/text.bin", 2);
					this.clearKeys();
				}
				break;
				
			case 18:// briefing
				// The briefing text is drawn only on the first frame. Later frames draw just the
				// blinking prompt after step 10, and key 5 is read only from then on.
				++this.step;
				if (this.step == 1) {
					this.fillScreen(g_, 0);
					this.drawBackground(g_);
					g_.setColor(225, 200, 155);
					if (this.level == 9) {
						this.drawPagedText(g_, this.textData, 0, 7, this.textX + 32, this.textY + 20, this.lineSpacing, 20);
					} else {
						this.drawPagedText(g_, this.textData, (this.level + 1) * 7, 7,
								this.textX + 32, this.textY + 20, this.lineSpacing, 20);
					}
				} else {
					if (this.step > 10) {
						if (this.pendingKey == 16) {
							this.textData = null;
							this.step = 0;
							// With a saved progress record of at least 12 the player picks an
							// ability first. Otherwise Player.ability and abilityCharges are set to -1 and
							// loading starts at once.
							if (GameMIDlet.records[3] >= 12) {
								this.screen = 20;
							} else {
								Player.ability = -1;
								Player.abilityCharges = -1;
								this.screen = 3;
							}
						} else {
							if (this.frameCount % 4 == 0 || this.frameCount % 4 == 1) {
								g_.setColor(0xFFFFFF);
							} else {
								g_.setColor(225, 200, 155);
							}
							g_.drawString("按 5 键 继 续", 120, 205, 17);
						}
					}
				}
				this.clearKeys();
				break;
				
			// Same question as screen 7, but reached from the menu and returning to it.
			case 19:
				this.fillScreen(g_, 0);
				this.drawBackground(g_);
				g_.setColor(225, 200, 155);
				g_.drawString("是 否 使 用 声 音", 120, 119, 17);
				g_.drawString("是", 20, 272, 20);
				g_.drawString("否", 205, 272, 20);
				if (this.pendingKey == 262144) {
					GameMIDlet.setRecord(1, 1);
					this.screen = 2;
					GameMIDlet.syncRecords(1);
					this.step = 0;
				} else if (this.pendingKey == 524288) {
					GameMIDlet.setRecord(1, 0);
					this.screen = 2;
					GameMIDlet.syncRecords(1);
					this.step = 0;
				}
				this.clearKeys();
				break;
				
			case 20:// special ability explanation
				++this.step;
				this.fillScreen(g_, 0);
				this.drawBackground(g_);
				g_.setColor(225, 200, 155);
				g_.drawString(abilityTexts[4], 120, 80, 17);
				// Wraps the explanation into 190-pixel lines, 20 pixels apart, starting at (18,
				// 110).
				this.drawScrollText(g_, abilityTexts[5], 18, 110, 190, 20);
				if (this.step > 10) {
					if (this.pendingKey == 16) {
						this.step = 0;
						this.screen = 11;
					} else {
						if (this.frameCount % 4 == 0 || this.frameCount % 4 == 1) {
							g_.setColor(0xFFFFFF);
						} else {
							g_.setColor(225, 200, 155);
						}
						g_.drawString("按 5 键 继 续", 120, 205, 17);
					}
				}
				this.clearKeys();
				break;
				
			case 21:// confirm clearing records
				this.fillScreen(g_, 0);
				this.drawBackground(g_);
				g_.setColor(225, 200, 155);
				g_.drawString("记录将被清空", 120, 106, 17);
				g_.drawString("是否继续", 120, 122, 17);
				g_.drawString("是", 20, 272, 20);
				g_.drawString("否", 205, 272, 20);
				// Yes starts a new game exactly as menu entry 1 does when there is no save; no
				// returns to the menu.
				if (this.pendingKey == 262144) {
					this.releaseBackground();
					this.level = 9;
					GameMIDlet.syncRecords(2);
					GameMIDlet.syncRecords(1);
					this.step = 0;
					this.textData = this.loadText("/res/text.bin", 0);
					this.screen = 17;
				} else if (this.pendingKey == 524288) {
					this.screen = 2;
					this.step = 0;
				}
				this.clearKeys();
				break;
				
			// Same paging as screen 9, for text block 5.
			case 22:
				this.fillScreen(g_, 0);
				this.drawBackground(g_);
				g_.setColor(225, 200, 155);
				this.textEnded = this.drawPagedText(g_, this.textData, this.step, this.lineCount, this.textX, this.textY + 10, this.lineSpacing, 20);
				if (this.textEnded) {
					g_.drawString("首页", 14, 272, 20);
				} else {
					g_.drawString("下一页", 14, 272, 20);
				}
				g_.drawString("返回", 190, 272, 20);
				if (this.pendingKey == 262144) {
					if (this.textEnded) {
						this.step = 0;
					} else {
						this.step += this.lineCount;
					}
					this.clearKeys();
				}
				break;
				
			default:
				break;
		}
		this.painting = false;
	}
	
	/**
	 * Rank icon frames indexed by progress / 3, capped at 7; index 0 is never drawn.
	 */
	public int[] levelFrames = {0, 23, 24, 22, 25, 20, 21, 19};
	
	/**
	 * Draws the rank icon for the player's progress. Progress 12 gives index 4 and frame 25,
	 * progress 21 or more gives index 7 and frame 19, and progress below 3 draws nothing.
	 */
	public final void drawAbilityIcon(Graphics g, int x, int y) {
		int level = Math.min(7, GameWorld.getInstance().getPlayer().progress / 3);
		if (level <= 0) {
			return;
		}
		iconSet.drawFrame(g, x, y, levelFrames[level], 0, 1);
	}
	
	/**
	 * Ends a stage from the results screen. Stage 8 is the last, so its score goes to the
	 * high-score table and text block 1 pages on screen 15. Otherwise stage 9 moves to 0 and any
	 * other stage adds 1. Lives, progress, score and the new stage are then stored in records 2,
	 * 3, 4 and 0 before the briefing on screen 18, so Continue resumes from here.
	 */
	public final void advanceLevel() {
		Player player = GameWorld.getInstance().getPlayer();
		if (this.level == 8) {
			this.recordScore();
			this.screen = 15;
			this.textData = this.loadText("/res/text.bin", 1);
		} else {
			if (this.level == 9) {
				this.level = 0;
			} else {
				this.level++;
			}
			this.textData = this.loadText("/res/text.bin", 2);
			this.screen = 18;
			GameMIDlet.setRecord(2, player.lives);
			GameMIDlet.setRecord(3, player.progress);
			GameMIDlet.setRecord(4, player.score);
			GameMIDlet.setRecord(0, this.level);
			GameMIDlet.syncRecords(1);
		}
		this.step = 0;
		this.clearKeys();
	}
	
	/**
	 * Inserts the score into the five-slot table in records 6 to 14. It finds the first slot
	 * holding a lower score, shifts the entries from there down by one slot and drops the fifth.
	 * Example: 500, 400, 300, 200, 100 with score 350 gives 500, 400, 350, 300, 200. A score equal
	 * to an entry goes below it, and one not above any entry is not stored.
	 */
	public final void recordScore() {
		Player player = GameWorld.getInstance().getPlayer();
		for (int j = 0; j < 5; ++j) {
			if (player.score > GameMIDlet.getRecord(6 + j * 2)) {
				// Shifts from the bottom up so each entry is copied before its slot is
				// overwritten.
				for (int k = 4; k > j; --k) {
					GameMIDlet.setRecord(6 + k * 2, GameMIDlet.getRecord(6 + (k - 1) * 2));
				}
				GameMIDlet.setRecord(6 + j * 2, player.score);
				GameMIDlet.syncRecords(1);
				break;
			}
		}
	}
	
	boolean textEnded;
	public static int cameraX;
	public static int cameraY;
	/**
	 * Static so that drawTitleBox and the other static drawing code can use its frames.
	 */
	public static SpriteBank iconSet;
	public SpriteBank tiles;
	public DataLoader mapAnim;
	public DataLoader soldierAnim;
	/**
	 * Ability data indexed by abilityIndex: the icon frame in iconSet and the starting charge
	 * count.
	 */
	public static int[] abilityIcons = { 33, 30, 32, 31 };
	public static int[] abilityCharges = { 3, 3, 1, 3 };
	
	/**
	 * Draws a three-part marker stacked vertically from frames 34, 35 and 36, each part placed the
	 * height of frame 34 below the previous one; the middle part is shifted one pixel right.
	 */
	public static final void drawTitleBox(Graphics g, int x, int y) {
		iconSet.drawFrame(g, x, y, 34, 0, 1);
		iconSet.drawFrame(g, x + 1, y + iconSet.getFrameHeight(34), 35, 0, 1);
		iconSet.drawFrame(g, x, y + iconSet.getFrameHeight(34) * 2, 36, 0, 1);
	}
	
	/**
	 * Linear scan of the first column of GameWorld.rangeTable over its first tableCount rows.
	 */
	public final boolean isInSpawnTable(int type) {
		for (int i = 0; i < GameWorld.tableCount; ++i) {
			if (type == GameWorld.rangeTable[i][0]) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Draws the loading bar in a black box at the bottom of the screen. The fill reaches x = 20 +
	 * progress * 196 / 40, so progress 20 gives 118 and progress 40 the full 216, drawn as three
	 * lines of fading cyan with the title box marker riding at its end.
	 */
	public static final void drawProgressBar(Graphics g, int progress) {
		int x1 = 20;
		int y1 = 252;
		int x2 = x1 + progress * 196 / 40;
		int y2 = y1 + 1;
		g.setColor(0);
		g.fillRect(17, 230, 202, 40);
		g.setColor(225, 200, 155);
		g.drawRect(19, 250, 198, 6);
		g.drawRect(18, 249, 200, 8);
		g.setColor(0);
		g.fillRect(20, 251, 196, 4);
		g.setColor(0, 255, 255);
		g.drawLine(x1, y1, x2, y1);
		g.setColor(0, 204, 203);
		g.drawLine(x1, y2, x2, y2);
		++y2;
		g.setColor(0, 127, 127);
		g.drawLine(x1, y2, x2, y2);
		drawTitleBox(g, x2 - 7, 235);
	}
	
	// Loads the stage one step per frame; stepDone is set once loading has finished.
	public final void runStage(Graphics g, int level) {
		this.stepDone = false;
		// Steps run one per frame from 0 to 39 while screen 3 draws drawProgressBar(step) after
		// each, so the bar is full at step 39. When the same level is entered again after the
		// first load (levelLoaded true, levelChanged false), only the restart, camera and finish
		// steps do any work.
		switch (this.step) {
			case 0:
				// Compared before GameWorld.create runs at step 1, so it sees the level that was
				// loaded last.
				this.levelChanged = GameWorld.levelIndex != level;
				// Old data is released only when a level was loaded before and a different one is
				// requested now; on the first load there is nothing to release.
				if (!this.levelLoaded || !this.levelChanged) {
					break;
				}
				DataLoader.releaseAll();
				GameWorld.getInstance().dispose();
				break;
			case 1:
				if (this.levelLoaded && !this.levelChanged) {
					break;
				}
				GameWorld.create(this, level);
				break;
			case 35:
				if (this.levelLoaded && !this.levelChanged) {
					break;
				}
				// Type 33 is prepared only on stages 0, 1, 5 and 9, the same stages that
				// centerCamera treats specially.
				if (level != 1 && level != 5 && level != 0 && level != 9) {
					break;
				}
				GameWorld.initType(33);
				break;
			case 36:
				if (!this.levelLoaded || !this.levelChanged) {
					break;
				}
				DataLoader.releaseUnusedBanks();
				break;
			// Restart, camera placement and completion run on every load, including reloads of the
			// same stage.
			case 37:
				GameWorld.getInstance().restart();
				break;
			case 38:
				updateCamera();
				break;
			case 39:
				this.levelLoaded = true;
				this.stepDone = true;
				break;
			// Steps 2 to 34 prepare entity types 0 to 32, each only if it appears in the spawn
			// table.
			default:
				if (this.levelLoaded && !this.levelChanged) {
					break;
				}
				if (this.isInSpawnTable(this.step - 2)) {
					GameWorld.initType(this.step - 2);
				}
				break;
		}
		++this.step;
	}
	
	/**
	 * Wraps without regard to words. Each line grows one character at a time until its measured
	 * width reaches width or the text ends, then it is drawn and y moves down by lineHeight. Every
	 * line holds at least one character, so the loop always advances.
	 */
	public final void drawScrollText(Graphics g, String str, int x, int y, int width, int lineHeight) {
		int end = 0;
		int len = str.length();
		while (end < len) {
			int start = end;
			++end;
			int right = x;
			while (right < x + width && end < len) {
				right = x + g.getFont().substringWidth(str, start, end - start);
				++end;
			}
			g.drawSubstring(str, start, end - start, x, y, 20);
			y += lineHeight;
		}
	}
	
	/**
	 * Draws a frame around a panel: a top strip from frames 1 to 3, left and right edges of frame
	 * 0 repeated down to bottom, a bottom strip from frames 4 to 7, and frame 8 at both lower
	 * corners. Each part has its own clip, and the clip is reset to the full screen at the end.
	 */
	public final void drawSideBorder(Graphics g, int offset, int top, int bottom) {
		g.setClip(offset, top, 240 - offset * 2, 284);
		tiles.drawFrame(g, 0, top, 1, 0, 1);
		tiles.drawFrame(g, tiles.getFrameWidth(1), top, 2, 0, 1);
		tiles.drawFrame(g, tiles.getFrameWidth(1) + tiles.getFrameWidth(2), top, 3, 0, 1);
		g.setClip(offset, top, 240, bottom - top);
		int y = top;
		while (y < bottom) {
			tiles.drawFrame(g, offset, y, 0, 0, 1);
			tiles.drawFrame(g, 240 - offset - tiles.getFrameWidth(0), y, 0, 0, 1);
			y += tiles.getFrameHeight(0);
		}
		g.setClip(0, 0, 240 - offset, 284);
		tiles.drawFrame(g, offset, bottom, 4, 0, 1);
		tiles.drawFrame(g, offset + tiles.getFrameWidth(4), bottom, 5, 0, 1);
		tiles.drawFrame(g, offset + tiles.getFrameWidth(4) + tiles.getFrameWidth(5), bottom, 6, 0, 1);
		tiles.drawFrame(g, offset + tiles.getFrameWidth(4) + tiles.getFrameWidth(5) + tiles.getFrameWidth(6), bottom, 7, 0, 1);
		g.setClip(0, 0, 240, 320);
		// The left corner uses frame 8 with the sign bit set and the right one plain frame 8;
		// drawBackground pairs frames 0 and 9 the same way on opposite edges.
		tiles.drawFrame(g, offset + tiles.getFrameWidth(8), bottom - 2, -2147483640, 0, 1);
		tiles.drawFrame(g, 240 - offset - tiles.getFrameWidth(8), bottom - 2, 8, 0, 1);
	}
	
	/**
	 * Moves the camera toward a target point around the player, or around the sprite the player is
	 * interacting with, by at most 7 pixels (7168) per axis per call. It then clamps the camera
	 * inside the map and passes it to the world and tile map. In world states 3 and 4 the target
	 * is skipped and the current position is only reapplied.
	 */
	public final void updateCamera() {
		if (GameWorld.getInstance().state == 3
				|| GameWorld.getInstance().state == 4) {
			applyCamera();
			return;
		}
		// view size in fixed point (240 x 284 pixels, 10 fraction bits)
		int viewWidth = 245760;
		int viewHeight = 290816;
		Sprite sprite = ((GameWorld.getInstance().getPlayer().interaction == null) ? GameWorld
				.getInstance().getPlayer()
				: GameWorld.getInstance().getPlayer().interaction);
		int cameraTargetX = 0;
		int cameraTargetY = 0;
		// The sprite's category sets where it sits in the view. Category 2 is horizontally centred
		// at 4/5 of the height and category 0 centred at 1/5. Category 1 sits at 1/5 of the width
		// and vertically centred, and any other category at 4/5 of the width.
		if (sprite.getCategory() == 2) {
			cameraTargetX = sprite.posX - viewWidth / 2;
			cameraTargetY = sprite.posY - viewHeight * 4 / 5;
		} else if (sprite.getCategory() == 0) {
			cameraTargetX = sprite.posX - viewWidth / 2;
			cameraTargetY = sprite.posY - viewHeight / 5;
		} else if (sprite.getCategory() == 1) {
			cameraTargetX = sprite.posX - viewWidth / 5;
			cameraTargetY = sprite.posY - viewHeight / 2;
		} else {
			cameraTargetX = sprite.posX - viewWidth * 4 / 5;
			cameraTargetY = sprite.posY - viewHeight / 2;
		}
		// Example: cameraX 0 with a target of 20480 (20 pixels) moves to 7, 14 and then exactly 20
		// pixels over three calls.
		if (cameraX < cameraTargetX) {// 往右
			if (cameraTargetX - cameraX > 7168) {// 快速移动
				cameraX += 7168;
			} else {// 到达目标点
				cameraX = cameraTargetX;
			}
		} else if (cameraX > cameraTargetX) {
			if (cameraX - cameraTargetX > 7168) {// 快速移动
				cameraX -= 7168;
			} else {// 到达目标点
				cameraX = cameraTargetX;
			}
		}
		if (cameraY < cameraTargetY) {// 往下
			if (cameraTargetY - cameraY > 7168) {// 快速移动
				cameraY += 7168;
			} else {// 到达目标点
				cameraY = cameraTargetY;
			}
		} else if (cameraY > cameraTargetY) {
			if (cameraY - cameraTargetY > 7168) {// 快速移动
				cameraY -= 7168;
			} else {// 到达目标点
				cameraY = cameraTargetY;
			}
		}
		// Tile map size shifted into fixed point; the clamps keep the whole 240 by 284 view on the
		// map.
		int mapWidth = GameWorld.getInstance().tileMap.getWidth() << 10;
		int mapHeight = GameWorld.getInstance().tileMap.getHeight() << 10;
		if (cameraX < 0) {
			cameraX = 0;
		}
		if (cameraX + viewWidth > mapWidth) {
			cameraX = mapWidth - viewWidth;
		}
		if (cameraY < 0) {
			cameraY = 0;
		}
		if (cameraY + viewHeight > mapHeight) {
			cameraY = mapHeight - viewHeight;
		}
		applyCamera();
	}
	
	/**
	 * Converts the fixed-point camera to whole pixels and shares that origin with the world and
	 * the tile map. Writing it back through setCamera drops the fraction, so afterwards cameraX
	 * and cameraY hold whole pixels.
	 */
	private void applyCamera() {
		TileMap tileMap = GameWorld.getInstance().tileMap;
		int originX = cameraX >> 10;
		int originY = cameraY >> 10;
		setCamera(originX, originY);
		GameWorld.getInstance().moveToCell(originX, originY);
		tileMap.setOrigin(originX, originY);
	}
	
	/**
	 * Moves the camera by the scroll deltas, stopping each axis at the world's realScrollX and
	 * realScrollY, then applies it the same way as applyCamera.
	 */
	public final void scrollCamera() {
		TileMap tileMap = GameWorld.getInstance().tileMap;
		cameraX += scrollDx;
		cameraY += scrollDy;
		clampScroll();
		// Once both scroll deltas are zero, the world leaves the scroll state: back to 0, or to 6
		// while focusTicks is still positive.
		if (scrollDx == 0 && scrollDy == 0) {
			if (GameWorld.getInstance().focusTicks <= 0) {
				GameWorld.getInstance().state = 0;
			} else {
				GameWorld.getInstance().state = 6;
			}
		}
		int originX = cameraX >> 10;
		int originY = cameraY >> 10;
		setCamera(originX, originY);
		GameWorld.getInstance().moveToCell(originX, originY);
		tileMap.setOrigin(originX, originY);
	}
	
	// Stops scrolling once the camera passes the scroll target.
	private void clampScroll() {
		// Example in pixels: a camera at 100 moving +7 per call toward 110 goes to 107, then to
		// 114, which is pulled back to 110 and ends scrolling on that axis.
		if (scrollDx != 0) {
			if (scrollDx > 0) {
				if (cameraX > GameWorld.getInstance().realScrollX) {
					cameraX = GameWorld.getInstance().realScrollX;
					scrollDx = 0;
				}
			} else if (cameraX < GameWorld.getInstance().realScrollX) {
				cameraX = GameWorld.getInstance().realScrollX;
				scrollDx = 0;
			}
		}
		if (scrollDy != 0) {
			if (scrollDy > 0) {
				if (cameraY > GameWorld.getInstance().realScrollY) {
					cameraY = GameWorld.getInstance().realScrollY;
					scrollDy = 0;
				}
			} else if (cameraY < GameWorld.getInstance().realScrollY) {
				cameraY = GameWorld.getInstance().realScrollY;
				scrollDy = 0;
			}
		}
	}

	public final int getCameraX() {
		return cameraX;
	}
	
	public final int getCameraY() {
		return cameraY;
	}
	
	/**
	 * Takes whole pixels and stores them with 10 fraction bits.
	 */
	public final void setCamera(int x, int y) {
		cameraX = x << 10;
		cameraY = y << 10;
	}
	
	/**
	 * Places the camera so pixel (x, y) is at the centre of the 240 by 284 view, then applies
	 * per-stage fixes. Stages 0, 1 and 9 pin it to the left edge, stage 5 to the bottom of the
	 * map, and stage 9 to 140 pixels down. Last, it is kept from extending below the map, the only
	 * edge clamped here.
	 */
	public final void centerCamera(int x, int y) {
		int startX = x - 120;
		int startY = y - 142;
		cameraX = startX << 10;
		cameraY = startY << 10;
		if (GameWorld.levelIndex == 1) {
			cameraX = 0;
		} else if (GameWorld.levelIndex == 5) {
			// Evaluates as (height - 284) << 10 because subtraction binds tighter than the shift.
			cameraY = GameWorld.getInstance().tileMap.getHeight() - 284 << 10;
		} else if (GameWorld.levelIndex == 0) {
			cameraX = 0;
		} else if (GameWorld.levelIndex == 9) {
			cameraX = 0;
			cameraY = 143360;
		}
		int mapHeight = GameWorld.getInstance().tileMap.getHeight() << 10;
		if (cameraY + 290816 > mapHeight) {
			cameraY = mapHeight - 290816;
		}
	}
	
	/**
	 * Loads every resource the menus and loading screens share; it is called once, from splash
	 * step 0. The five images are entries 0 to 4 of the same logo resource.
	 */
	public final void loadImages() {
		this.logo = GameMIDlet.loadImage("/res/logo.bin", 0);
		this.splashTop = GameMIDlet.loadImage("/res/logo.bin", 1);
		this.splashBanner = GameMIDlet.loadImage("/res/logo.bin", 2);
		this.splashCenter = GameMIDlet.loadImage("/res/logo.bin", 3);
		this.background = GameMIDlet.loadImage("/res/logo.bin", 4);
		iconSet = SpriteBank.load(8);
		this.tiles = SpriteBank.load(16);
		this.soldierAnim = DataLoader.create(32);
		this.mapAnim = DataLoader.create(13);
		GameMIDlet.initialize();
		GameMIDlet.syncRecords(0);
	}
	
	/**
	 * Frees the menu background; screen 2 reloads it when it finds it null.
	 */
	private void releaseBackground() {
		this.background = null;
		System.gc();
	}
	
	/**
	 * Maps a key code to a single flag: 1 left, 2 right, 4 up, 8 down, 16 fire (key 5 or code -5),
	 * and other flags for 1, 3, 0, 7, 9, *, # and both soft keys. Digit keys arrive as their
	 * character codes. Directions also accept the MIDP game action values 1, 2, 5 and 6 and
	 * negative codes, and they set heldKey as well. Unknown codes give 0.
	 */
	private int mapKeyCode(int keyCode) {
		int result = 0;
		switch (keyCode) {
		case 55:// '7'
			result = 16384;
			break;

		case 57:// '9'
			result = 8192;
			break;

		case 53:// '5'
			result = 16;
			break;

		case 48:// '0'
			result = 4096;
			break;

		case 49:// '1'
			result = 32;
			break;

		case 51:// '3'
			result = 64;
			break;

		case 50:// '2'
		case 1:
		case -1:
			result = 4;
			heldKey = 4;
			break;

		case 56:// '8'
		case 6:
		case -2:
			result = 8;
			heldKey = 8;
			break;

		case 52:// '4'
		case 2:
		case -3:
			result = 1;
			heldKey = 1;
			break;

		case 54:// '6'
		case 5:
		case -4:
			result = 2;
			heldKey = 2;
			break;

		case -5:
			result = 16;
			break;
			
		case -6:// 左软键
			result = 262144;
			break;

		case -7:// 右软键
			result = 524288;
			break;

		case 42:// '*'
			result = 256;
			break;

		case 35:// '#'
			result = 128;
			break;

		default:
			break;
		}
		return result;
	}
	
	/**
	 * The left soft key during play pauses into the menu with entry 0 for resume. It returns
	 * before pendingKey is set, so the menu does not also act on that press. The right soft key
	 * leaves screens 9, 10, 12, 16 and 22 for the menu; its flag is still stored, but screen 2
	 * ignores it.
	 */
	public final void keyPressed(int keyCode) {
		
		if (keyCode == -6) {// 左软键
			if (screen == 4) {
				menuIndex = 0;
				menuFirst = 0;
				screen = 2;
				step = 0;
				clearKeys();
				return;
			}
		} else if (keyCode == -7) {// 右软键
			if (this.screen == 9 || this.screen == 10 || this.screen == 12 || this.screen == 22 || this.screen == 16) {
				this.screen = 2;
				this.step = 0;
				this.textData = null;
				this.clearKeys();
			}
		}
		this.pendingKey = mapKeyCode(keyCode);
	}
	
	private boolean isLeftKey(int keyCode) {
		return keyCode == -3 || keyCode == 2 || keyCode == 52;
	}
	
	private boolean isUpKey(int keyCode) {
		return keyCode == -1 || keyCode == 1 || keyCode == 50;
	}
	
	private boolean isRightKey(int keyCode) {
		return keyCode == -4 || keyCode == 5 || keyCode == 54;
	}
	
	private boolean isDownKey(int keyCode) {
		return keyCode == -2 || keyCode == 6 || keyCode == 56;
	}
	
	/**
	 * Releasing the key recorded in heldKey clears it. The pending flag then falls back to
	 * heldKey, so releasing any other key leaves a still-held direction pending. isLeftKey matches
	 * the codes mapped to flag 1, isRightKey flag 2, isUpKey flag 4 and isDownKey flag 8.
	 */
	public final void keyReleased(int keyCode) {
		if ((this.heldKey == 1 && isLeftKey(keyCode))
				|| (this.heldKey == 2 && isRightKey(keyCode))
				|| (this.heldKey == 4 && isUpKey(keyCode))
				|| (this.heldKey == 8 && isDownKey(keyCode))) {
			this.heldKey = 0;
		}
		this.pendingKey = this.heldKey;
	}
	
	/**
	 * Called when the canvas is hidden; during play it opens the pause menu exactly as the left
	 * soft key does.
	 */
	public final void hideNotify() {
		if (this.screen == 4) {
			this.menuIndex = 0;
			this.menuFirst = 0;
			this.screen = 2;
			this.step = 0;
			this.clearKeys();
		}
	}
	
	/**
	 * Ends the game thread's loop by clearing gameThread.
	 */
	public final void stopThread() {
		this.running = false;
		this.gameThread = null;
	}
	
	public final void fillScreen(Graphics g, int color) {
		g.setClip(0, 0, 240, 320);
		g.setColor(color);
		g.fillRect(0, 0, 240, 320);
	}
	
	/**
	 * Draws a 220 by 100 black panel with its frame, clipped to the top 284 rows.
	 */
	public final void drawPanel(Graphics g, int x, int y) {
		g.setClip(0, 0, 240, 284);
		g.setColor(0);
		g.fillRect(x, y, 220, 100);
		this.drawSideBorder(g, x, y, y + 100);
	}
	
	/**
	 * Reads a text block from a resource. Header bytes 2 to 5 set lineCount, textX, textY and
	 * lineSpacing, and bytes 6 and 7 give the text length in bytes. Each character then follows as
	 * a 2-byte value from byte 8, so a length of 20 gives 10 characters read from bytes 8 to 27.
	 * Returns null, leaving the layout fields untouched, when no resource data comes back.
	 */
	public final String loadText(String resName, int resIdx) {
		String text = null;
		byte[] bs = null;
		if ((bs = GameMIDlet.loadResource(resName, resIdx)) != null) {
			this.lineCount = GameMIDlet.readInt(bs, 2, 1);
			this.textX = GameMIDlet.readInt(bs, 3, 1);
			this.textY = GameMIDlet.readInt(bs, 4, 1);
			this.lineSpacing = GameMIDlet.readInt(bs, 5, 1);
			int len = GameMIDlet.readInt(bs, 6, 2) / 2;
			char[] str = new char[len];
			for (int j = 0; j < len; j++) {
				str[j] = (char) GameMIDlet.readInt(bs, j * 2 + 6 + 2, 2);
			}
			text = new String(str);
			System.gc();
		}
		return text;
	}
	
	/**
	 * Draws every line of text, one per lineHeight. A line ends at a carriage return and the next
	 * one starts two characters later, past the carriage return and the character after it. The
	 * part after the last carriage return is drawn as the final line.
	 */
	public final void drawWrappedLines(Graphics g, String text, int x, int y, int lineHeight) {
		int lineEnd = 0;
		int index = 0;
		do {
			lineEnd = text.indexOf('\r', index);
			if (lineEnd == -1) {
				g.drawString(text.substring(index), x, y, 20);
			} else {
				g.drawString(text.substring(index, lineEnd), x, y, 20);
			}
			y += lineHeight;
			index = lineEnd + 2;
		} while (lineEnd >= 0);
	}
	
	public final boolean drawPagedText(Graphics g, String text, int skip, int maxLines, int x, int y, int lineHeight, int anchor) {
		int lineEnd = 0;
		int index = 0;
		do {
			lineEnd = text.indexOf('\r', index);
			--skip;
			if (skip < 0) {
				--maxLines;
				if (lineEnd == -1) {
					g.drawString(text.substring(index), x, y, anchor);
				} else {
					g.drawString(text.substring(index, lineEnd), x, y, anchor);
				}
				y += lineHeight;
			}
			index = lineEnd + 2;
		} while (lineEnd >= 0 && maxLines > 0);
		return lineEnd < 0;
	}
	
	/**
	 * Moves the highlight with up and down, wrapping within 0..abilityLast, and confirms with fire
	 * or the left soft key before loading starts on screen 3.
	 */
	public final void handleAbilityMenu() {
		if (this.pendingKey == 4) {
			--this.abilityIndex;
			if (this.abilityIndex < 0) {
				this.abilityIndex = this.abilityLast;
			}
		} else if (this.pendingKey == 8) {
			++this.abilityIndex;
			if (this.abilityIndex > this.abilityLast) {
				this.abilityIndex = 0;
			}
		} else if ((this.pendingKey == 16)
				|| (this.pendingKey == 262144)) {
			// The chosen index becomes Player.ability and its abilityCharges entry becomes
			// Player.abilityCharges. Index 2 also prepares entity types 4 and 5, and index 3 prepares
			// 16, 26 and 20.
			Player.ability = this.abilityIndex;
			Player.abilityCharges = abilityCharges[this.abilityIndex];
			if (this.abilityIndex == 2) {
				GameWorld.initType(4);
				GameWorld.initType(5);
			} else if (this.abilityIndex == 3) {
				GameWorld.initType(16);
				GameWorld.initType(26);
				GameWorld.initType(20);
			}
			this.screen = 3;
			this.step = 0;
		}
		this.clearKeys();
	}
	
	/**
	 * Fills both screen edges from top to bottom with columns of frames 9 and 0, the right edge
	 * using their sign-bit variants at x 240. It then draws the top strip from frames 1 to 3 and
	 * the bottom strip from frames 10 to 12.
	 */
	public final void drawBackground(Graphics g) {
		for (int j = 0; j < 320; j += this.tiles.getFrameHeight(9)) {
			this.tiles.drawFrame(g, 240, j, -2147483639, 0, 1);
			this.tiles.drawFrame(g, 0, j, 9, 0, 1);
		}
		for (int j = 0; j < 320; j += this.tiles.getFrameHeight(0)) {
			this.tiles.drawFrame(g, 240, j, -2147483648, 0, 1);
			this.tiles.drawFrame(g, 0, j, 0, 0, 1);
		}
		this.tiles.drawFrame(g, 0, 0, 1, 0, 1);
		this.tiles.drawFrame(g, this.tiles.getFrameWidth(1), 0, 2, 0, 1);
		this.tiles.drawFrame(g, this.tiles.getFrameWidth(1) + this.tiles.getFrameWidth(2), 0, 3, 0, 1);
		this.tiles.drawFrame(g, 0, 320 - this.tiles.getFrameHeight(10), 10, 0, 1);
		this.tiles.drawFrame(g, this.tiles.getFrameWidth(10), 320 - this.tiles.getFrameHeight(11), 11, 0, 1);
		this.tiles.drawFrame(g, this.tiles.getFrameWidth(10) + this.tiles.getFrameWidth(11), 320 - this.tiles.getFrameHeight(12), 12, 0, 1);
	}
	
	/**
	 * Picks the entity class for a type number: 0 Player, 1 to 3 Monster, 4, 5, 18, 19 and 25
	 * Unit, 6, 7, 10, 20 and 26 Bullet, 33 EnemySprite, the other listed types Character, and any
	 * remaining type a plain Sprite. All of them share the given frames.
	 */
	public final static Sprite createEntity(int type, DataLoader frames) {
		Sprite entity = null;
		switch (type) {
			case 0:
				entity = new Player(type, frames);
				break;
				
			case 1:
			case 2:
			case 3:
				entity = new Monster(type, frames);
				break;
				
			case 4:
			case 5:
			case 18:
			case 19:
			case 25:
				entity = new Unit(type, frames);
				break;
				
			case 6:
			case 7:
			case 10:
			case 20:
			case 26:
				entity = new Bullet(type, frames);
				break;
				
			case 8:
			case 9:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 21:
			case 22:
			case 23:
			case 24:
			case 28:
			case 29:
			case 30:
			case 31:
				entity = new Character(type, frames);
				break;
				
			case 33:
				entity = new EnemySprite(type, frames);
				break;
				
			default:
				entity = new Sprite(type, frames);
				break;
		}
		return entity;
	}
	
	/**
	 * Frame loop: when not painting, it sleeps 4/5 of the time left in a 100 ms frame and then
	 * requests a repaint. For example, 40 ms since the last request gives a 48 ms sleep, and 100
	 * ms or more repaints at once. The loop ends when stopThread clears gameThread, or silently on
	 * any exception.
	 */
	public final void run() {
		try {
			long frameStart = System.currentTimeMillis();
			while (gameThread != null) {
				if (running && !painting) {
					long elapsed = System.currentTimeMillis() - frameStart;
					if (elapsed < 100) {
						Thread.sleep((100 - elapsed) * 4 / 5);
					}
					repaint();
					frameStart = System.currentTimeMillis();
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Forgets both the pending key and the held direction.
	 */
	public final void clearKeys() {
		this.pendingKey = (this.heldKey = 0);
	}
	
	public final int getPendingKey() {
		return this.pendingKey;
	}
	
	/**
	 * Lets a still-held direction become pending again after the pending key was consumed.
	 */
	public final void restoreKeys() {
		this.pendingKey = this.heldKey;
	}
}
