/*
 * Runs a 176 by 208 full-screen game as a screen state machine. A background thread asks for a
 * repaint about every 90 ms, and each paint runs one step of the screen chosen by the screen
 * field: splash, menus, text pages, level loading, results or gameplay. Key events become action
 * bits in keyState, which the current screen reads and usually clears with clearKeys after acting.
 * The frame field is a per-screen step counter that is usually reset to 0 on a screen change.
 * Gameplay is handed to the TileWorld singleton, and this class keeps the fixed-point camera that
 * TileWorld and TileMap are scrolled to.
 */
package app.game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable {
	/**
	 * Hint lines with one short screen line per entry; empty strings separate messages.
	 */
	public static final String[] hintTexts = new String[] { "按5号键射击,按0号键","切换武器,刻度表表明","角色处于更换弹匣状","态中,此时无法射击.",
			"*及#号键分别是左/右","滚动键,用于躲避攻击.","按7号键操控机械单位","再按一次为解除操控.",
			"按9号键是投掷手雷","","有些建筑物是可以进","入的,里面会有弹药补","给或急救用品,但也可","能隐藏着敌人.","遇到拦路的障碍物可",
			"以用手雷或火箭摧毁.","　　按 5 键 复 活","","  此处无法使用坦克","","   任 务 未 完 成","","注意:获取机密档案.",
			"","键 5: 使用特殊能力", "左软键: 取消使用", "您现在还未获得特殊","能力." };
	/**
	 * Entries 0 to 3 are the captions under the skill list on screen 11, indexed by skillIndex;
	 * entry 4 is the heading and entry 5 the wrapped body on screen 20.
	 */
	public static final String[] skillDescs = new String[] { "使用医疗包","免疫一切伤害10秒","召唤一辆坦克","召唤空军支援",
			"特殊能力说明","左软键激活特殊能力(游戏暂停), 此时按5号键确认使用如果按左软键则是取消使用" };
	/**
	 * uiSprites frame drawn for each skill row on screen 11, parallel to skillLevels and
	 * skillDescs.
	 */
	public static int[] skillIds = new int[] { 33, 30, 32, 31 };
	/**
	 * Number shown after the star in each skill row; handleSkillSelect copies the chosen entry
	 * into Player.selectedLevel.
	 */
	public static int[] skillLevels = new int[] { 3, 3, 1, 3 };
	/**
	 * Indexed by min(7, coins / 3) in drawRankBar, so only indices 1 to 7 are ever drawn.
	 */
	public int[] rankFrames = new int[] { 0, 23, 24, 22, 25, 20, 21, 19 };
	/**
	 * Camera position in fixed point with 10 fractional bits, so 1024 is one pixel; static, so
	 * every user shares one camera.
	 */
	public static int camX;
	public static int camY;
	/**
	 * Per-screen step counter; each screen gives it its own meaning, such as splash phase, scroll
	 * offset, first row of a page or load step.
	 */
	private int frame;
	public int level;
	/**
	 * Action bits from keyToAction for the latest key event; 0 means nothing is pending.
	 */
	private int keyState;
	/**
	 * Direction bit kept while a direction key is held; keyReleased copies it back into keyState
	 * so movement continues after other keys are tapped.
	 */
	private int heldKeyState;
	private boolean running;
	/**
	 * run only requests a repaint while running is true and painting is false; paint holds
	 * painting true for its whole body.
	 */
	private boolean painting;
	/**
	 * Set by updateScene on its last step so the loading screen switches to gameplay.
	 */
	private boolean sceneChanged;
	/**
	 * True once any level has fully loaded; with levelChanged it lets updateScene skip the unload
	 * and reload when the same level is entered again.
	 */
	private boolean levelLoaded;

	/**
	 * Camera pan speed in the same fixed-point units as camX and camY, added on each moveCamera
	 * call until clampCamera zeroes it.
	 */
	public int velX;
	public int velY;
	public int screen;
	public int tick;
	public int menuIndex;
	/**
	 * Lower bound of the main menu; it is 0 only after leaving gameplay, which makes item 0
	 * (resume) selectable.
	 */
	public int menuMin;
	public int menuMax;
	public int skillIndex;
	public int skillMax;
	protected Thread thread;
	protected GameMIDlet midlet;
	/**
	 * True when the level being loaded differs from TileWorld.levelId; set at step 0 of
	 * updateScene.
	 */
	boolean levelChanged;
	/**
	 * Kept after the splash because the intro and the main menu draw it; the other splash images
	 * are dropped when the splash ends.
	 */
	private Image bgImage;
	private Image logoImage;
	private Image titleImage;
	private Image subtitleImage;
	private Image emblemImage;
	public static SpriteSet uiSprites;
	public AnimSet animSprites;
	public AnimSet mapSprites;
	/**
	 * animFrame 0 means the menu emblem animation is at rest; resetAnim sets it to 1 to play it
	 * once. animStep counts the four frames of the mapSprites overlay drawn at animX, animY.
	 */
	public int animFrame;
	public int animStep;
	public int animX;
	public int animY;
	public SpriteSet hudSprites;
	/**
	 * Lines in loaded text are separated by CR LF pairs, which drawLines and drawPagedText depend
	 * on.
	 */
	private String text;
	/**
	 * Layout from the header of the last text block read by loadText: rows per page, text origin
	 * and line height.
	 */
	public int lineCount;
	public int textX;
	public int textY;
	public int lineSpacing;
	/**
	 * Start time in milliseconds for the timed waits of the splash and intro screens.
	 */
	private long timestamp;
	/**
	 * 1590 = 159 x 10 entries, one 159 by 10 pixel block that drawPixelFill fills with a single
	 * colour and stamps repeatedly.
	 */
	private static short[] pixelBuffer = new short[1590];

	/**
	 * Starts the repaint thread and opens on screen 0, the splash, with menu items 1 to 8 and item
	 * 1 selected.
	 */
	public GameScreen(GameMIDlet midlet) {
		this.midlet = midlet;
		this.thread = new Thread(this);
		this.thread.start();
		this.running = true;
		this.painting = false;
		this.screen = 0;
		this.menuMin = 1;
		this.menuMax = 8;
		this.menuIndex = 1;
	}

	/**
	 * Restarts the emblem animation (animFrame 1, advanced by paint until it wraps to 0) and
	 * replays the four-step overlay at a new random spot offset from (40, 35).
	 */
	public final void resetAnim() {
		this.animFrame = 1;
		this.animX = 40 + GameMIDlet.random(95);
		this.animY = 35 + GameMIDlet.random(9);
		this.animStep = 0;
	}

	/**
	 * Up (bit 4) and down (bit 8) move the selection and wrap between menuMin and menuMax; for
	 * example, up from 1 with menuMin 1 goes to 8. Fire (16) or the left soft key (262144) acts on
	 * the selected item. Returns true only after the MIDlet has been asked to end.
	 */
	public final boolean handleInput() {
		if (this.keyState == 4) {
			this.menuIndex--;
			resetAnim();
			GameMIDlet.playSound(2, 1, 200);
			if (this.menuIndex < this.menuMin)
				this.menuIndex = this.menuMax;
		} else if (this.keyState == 8) {
			this.menuIndex++;
			resetAnim();
			GameMIDlet.playSound(2, 1, 200);
			if (this.menuIndex > this.menuMax)
				this.menuIndex = this.menuMin;
		} else {
			if (this.keyState == 16 || this.keyState == 262144)
				switch (this.menuIndex) {
				// Resume can only be chosen while menuMin is 0; TileWorld is flagged for a full
				// redraw before gameplay (screen 4) continues.
				case 0:
					TileWorld tileWorld = TileWorld.getInstance();
					tileWorld.needsRedraw = true;
					this.screen = 4;
					break;

				case 1:
					// When records[0] is -1, a new game starts at once at level 9 with the story
					// scroll; otherwise screen 21 asks for confirmation first.
					if (GameMIDlet.records[0] == -1) {
						this.level = 9;
						GameMIDlet.commit(2);
						GameMIDlet.commit(1);
						this.frame = 0;
						this.text = loadText("/res/text.bin", 0);
						this.screen = 17;
						break;
					}
					this.screen = 21;
					this.frame = 0;
					break;

				case 2:
					// With records[0] at -1, screen 16 is shown instead; otherwise the level in
					// record 0 is restored and its briefing is shown.
					if (GameMIDlet.records[0] == -1) {
						this.screen = 16;
						break;
					}
					this.frame = 0;
					this.level = GameMIDlet.readRecord(0);
					this.text = loadText("/res/text.bin", 2);
					this.screen = 18;
					break;

				// Items 3 to 7 open the sound prompt (19), high scores (12), looping scroll text
				// (22), paged text (9) and static text (10); each text screen loads its block from
				// text.bin by index.
				case 3:
					this.screen = 19;
					this.frame = 0;
					break;

				case 4:
					this.screen = 12;
					this.frame = 0;
					break;

				case 5:
					this.text = loadText("/res/text.bin", 5);
					this.frame = 0;
					this.screen = 22;
					break;

				case 6:
					this.text = loadText("/res/text.bin", 3);
					this.frame = 0;
					this.screen = 9;
					break;

				case 7:
					this.text = loadText("/res/text.bin", 4);
					this.frame = 0;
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
	 * Runs one step of the current screen per call: each case draws, advances frame and checks
	 * keyState to change screen. tick counts every paint and drives the blinking prompts.
	 */
	public final void paint(Graphics g) {
		this.tick++;
		this.painting = true;
		// System face, plain style, small size; screen 13 switches to bold.
		g.setFont(Font.getFont(0, 0, 8));
		switch (screen) {
		case 0: {
			// splash sequence
			g.setClip(0, 0, 176, 208);
			// The splash is a chain of one-paint steps: load resources, draw the logo, one idle
			// paint, wait 1500 ms; then the title page and the emblem, each with an idle paint and
			// a 1300 ms wait. Each image is drawn only on the paint that starts its wait.
			if (this.frame == 0) {
				loadImages();
				this.frame = 1;
				break;
			}
			if (this.frame == 1) {
				// Centred with an HCENTER anchor at x 88; a 100-pixel-high logo starts at y (208 -
				// 100) / 2 = 54.
				g.drawImage(logoImage, 88, (208 - logoImage.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
				this.timestamp = System.currentTimeMillis();
				this.frame = 2;
				break;
			}
			if (this.frame == 2) {
				this.frame = 3;
				break;
			}
			if (this.frame == 3) {
				if (System.currentTimeMillis() - this.timestamp > 1500) {
					this.frame = 4;
				}
				break;
			}
			if (this.frame == 4) {
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, 176, 208);
				g.drawImage(titleImage, 12, 15, Graphics.LEFT | Graphics.TOP);
				g.drawImage(subtitleImage, 22, 103, Graphics.LEFT | Graphics.TOP);
				g.setColor(0x9B, 0xA6, 0xAD);
				g.drawString("示例公司代理发行", 40, 149, Graphics.LEFT | Graphics.TOP);
				this.timestamp = System.currentTimeMillis();
				this.frame = 5;
				break;
			}
			if (this.frame == 5) {
				this.frame = 6;
				break;
			}
			if (this.frame == 6) {
				if (System.currentTimeMillis() - this.timestamp > 1300) {
					this.frame = 7;
				}
				break;
			}
			if (this.frame == 7) {
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, 176, 208);
				g.drawImage(this.emblemImage, (176 - emblemImage.getWidth()) / 2, (208 - emblemImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
				this.timestamp = System.currentTimeMillis();
				this.frame = 8;
				break;
			}
			if (this.frame == 8) {
				this.frame = 9;
				break;
			}
			if (this.frame == 9) {
				if (System.currentTimeMillis() - this.timestamp > 1300) {
					this.frame = 10;
				}
				break;
			}
			// Frees the splash-only images and moves on to the sound prompt (7).
			if (this.frame == 10) {
				this.logoImage = null;
				this.titleImage = null;
				this.subtitleImage = null;
				this.emblemImage = null;
				this.screen = 7;
				clearKeys();
			}
			break;
		}
		case 2: {
			// main menu
			g.setClip(0, 0, 176, 208);
			// The first menu paint only sets up: animStep 4 keeps the overlay hidden until
			// resetAnim runs, and nothing is drawn.
			if (this.frame == 0) {
				this.animFrame = 0;
				this.animStep = 4;
				this.frame = 1;
				break;
			}
			g.drawImage(this.bgImage, (176 - this.bgImage.getWidth()) / 2, (208 - this.bgImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
			// Once started, the emblem advances one frame per paint and returns to rest at 0 after
			// its last frame.
			if (this.animFrame != 0) {
				this.animFrame++;
				if (this.animFrame > this.animSprites.frameCount(0) - 1) {
					this.animFrame = 0;
				}
			}
			this.animSprites.draw(g, 86, 43, 0, this.animFrame, 0, 1);
			if (this.animStep < 4) {
				this.mapSprites.draw(g, this.animX, this.animY, 1, this.animStep, 0, 1);
				this.animStep++;
			}
			// Items sit 16 pixels apart at y 55 + 16 x item, so the resume item 0 appears at y 55;
			// frame 1 of an item sprite marks the selection.
			int item = this.menuMin;
			for (; item <= this.menuMax; item++)
				SpriteSet.menuIcons[14].draw(g, 50, 55 + item * 16, item, item == menuIndex ? 1 : 0, 1);
			// Input is handled after drawing, so a new screen shows from the next paint; keys are
			// cleared so one press moves one step.
			handleInput();
			clearKeys();
			break;
		}
		case 3: {
			// level loading
			if (this.frame == 0) {
				fillBackground(g, 0x000000);
				drawHud(g);
				g.setColor(225, 200, 155);
				if (this.level == 9)
					g.drawString(new StringBuffer().append("第 ").append(this.level - 8).append(" 关").toString(), 88, 69,
							Graphics.TOP | Graphics.HCENTER);
				else
					g.drawString(new StringBuffer().append("第 ").append(this.level + 2).append(" 关").toString(), 88, 69,
							Graphics.TOP | Graphics.HCENTER);
			}
			// updateScene runs one step and increments frame, so the bar gets 1 on the first step
			// and 39 on the last, which fills all 132 pixels.
			updateScene(g, this.level);
			drawProgressBar(g, this.frame);
			// Becomes true only after load step 38; frame is reset for gameplay.
			if (this.sceneChanged) {
				this.frame = 0;
				clearKeys();
				this.screen = 4;
			}
			break;
		}
		case 4: {
			// TileWorld updates and draws the whole gameplay screen; the soft key and hideNotify
			// lead back to the menu.
			TileWorld.getInstance().updateState();
			TileWorld.getInstance().paint(g);
			break;
		}
		case 5: {
			this.frame++;
			g.setClip(0, 0, 176, 208);
			g.drawImage(this.logoImage, (176 - this.logoImage.getWidth()) / 2, (208 - this.logoImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
			if (this.frame > 10) {
				// tick values 0 and 1 mod 4 give white and 2 and 3 give tan, so the prompt colour
				// flips every two paints.
				if (this.tick % 4 != 0 && this.tick % 4 != 1)
					g.setColor(225, 200, 155);
				else
					g.setColor(255, 255, 255);
				g.drawString("按 5 键 继 续", 88, 125, Graphics.TOP | Graphics.HCENTER);
				// Fire is accepted only after 10 paints; it frees the logo loaded by screen 15 and
				// opens the main menu.
				if (this.keyState == 16) {
					this.logoImage = null;
					this.frame = 0;
					this.menuMin = 1;
					this.menuMax = 8;
					this.menuIndex = 1;
					this.screen = 2;
					clearKeys();
					System.gc();
				}
			}
			break;
		}
		case 6: {
			// Like screen 5, but it loads its own logo (block 5) on first use and clears keys on
			// every paint, so fire pressed before paint 10 is dropped.
			this.frame++;
			if (this.logoImage == null)
				this.logoImage = GameMIDlet.loadImage("/res/logo.bin", 5);
			g.drawImage(this.logoImage, (176 - this.logoImage.getWidth()) / 2, (208 - this.logoImage.getHeight()) / 2,
					Graphics.LEFT | Graphics.TOP);
			if (this.frame > 10) {
				if (this.tick % 4 != 0 && this.tick % 4 != 1)
					g.setColor(225, 200, 155);
				else
					g.setColor(255, 255, 255);
				g.drawString("按 5 键 继 续", 88, 98, Graphics.TOP | Graphics.HCENTER);
				if (this.keyState == 16) {
					this.logoImage = null;
					this.menuMin = 1;
					this.menuMax = 8;
					this.menuIndex = 1;
					this.screen = 2;
					this.frame = 0;
					System.gc();
				}
			}
			clearKeys();
			break;
		}
		case 7: {
			// sound prompt at startup
			fillBackground(g, 0x000000);
			drawHud(g);
			g.setColor(225, 200, 155);
			g.drawString("是 否 使 用 声 音", 88, 82, Graphics.TOP | Graphics.HCENTER);
			g.drawString("是", 15, 176, Graphics.LEFT | Graphics.TOP);
			g.drawString("否", 145, 176, Graphics.LEFT | Graphics.TOP);
			// The left soft key stores 1 in record 1 and the right soft key stores 0, matching the
			// labels drawn at the bottom left and right; both go to the intro (14) and start its
			// 6800 ms timer now.
			if (this.keyState == 262144) {
				GameMIDlet.setRecord(1, 1);
				this.screen = 14;
				GameMIDlet.commit(1);
				this.frame = 0;
				this.timestamp = System.currentTimeMillis();
			} else if (this.keyState == 524288) {
				GameMIDlet.setRecord(1, 0);
				this.screen = 14;
				GameMIDlet.commit(1);
				this.frame = 0;
				this.timestamp = System.currentTimeMillis();
			}
			clearKeys();
			break;
		}
		case 9: {
			// help pages
			fillBackground(g, 0x000000);
			drawHud(g);
			g.setColor(225, 200, 155);
			boolean lastPage;
			// drawPagedText returns true when this page reaches the end of the text; that switches
			// the left label and makes the next left-soft press go back to row 0.
			if (lastPage = drawPagedText(g, this.text, this.frame, this.lineCount, this.textX, this.textY,
					this.lineSpacing, Graphics.TOP | Graphics.LEFT))
				g.drawString("首页", 14, 176, Graphics.LEFT | Graphics.TOP);
			else
				g.drawString("下一页", 14, 176, Graphics.LEFT | Graphics.TOP);
			g.drawString("返回", 131, 176, Graphics.LEFT | Graphics.TOP);
			if (this.keyState == 262144) {
				if (lastPage)
					this.frame = 0;
				else
					this.frame += this.lineCount;
				clearKeys();
			}
			break;
		}
		case 10: {
			fillBackground(g, 0x000000);
			drawHud(g);
			g.setColor(225, 200, 155);
			// Nothing here reads keys; keyPressed returns to the menu on the right soft key.
			drawLines(g, text, textX, textY, lineSpacing);
			g.drawString("返回", 131, 176, Graphics.LEFT | Graphics.TOP);
			break;
		}
		case 11: {
			// special ability selection
			fillBackground(g, 0x000000);
			drawHud(g);
			g.setColor(225, 200, 155);
			// Setup paint: skillMax = records[3] / 3 - 4, capped at 3, and at 1 on levels 2, 6 and
			// 8. For example, records[3] of 15 gives 1, so two rows. Screen 18 comes here only
			// when records[3] is at least 12, which keeps skillMax at 0 or more.
			if (this.frame == 0) {
				this.skillIndex = 0;
				this.skillMax = GameMIDlet.records[3] / 3 - 4;
				this.skillMax = Math.min(this.skillMax, 3);
				if (level == 2 || level == 6 || level == 8)
					this.skillMax = Math.min(this.skillMax, 1);
				clearKeys();
				this.frame = 1;
				break;
			}
			// Input is handled before drawing, so a confirm switches to screen 3 while this paint
			// still shows the list.
			handleSkillSelect();
			for (int i = 0; i <= skillMax; i++) {
				// Each icon is centred in a 20-pixel column starting at x 58; rows are 24 pixels
				// apart.
				uiSprites.draw(g, 58 + (20 - uiSprites.getWidth(skillIds[i])) / 2, 66 + i * 24, skillIds[i], 0, 1);
				g.setColor(225, 200, 155);
				g.drawString("*", 96, 63 + i * 24, Graphics.LEFT | Graphics.TOP);
				g.drawString(new StringBuffer().append("").append(skillLevels[i]).toString(), 110, 63 + i * 24,
						Graphics.TOP | Graphics.LEFT);
			}
			g.drawString("能 力 选 择", 88, 37, Graphics.TOP | Graphics.HCENTER);
			// Sprite 45 marks the selected row.
			uiSprites.draw(g, 28, 67 + skillIndex * 24, 45, 0, 1);
			g.drawString(skillDescs[skillIndex], 88, 166, Graphics.TOP | Graphics.HCENTER);
			break;
		}
		case 12: {
			// high scores
			fillBackground(g, 0x000000);
			drawHud(g);
			g.setColor(225, 200, 155);
			g.drawString("排 行 榜", 88, 34, Graphics.TOP | Graphics.HCENTER);
			// Five entries from records 6, 8, 10, 12 and 14, best first, the same slots
			// insertScore writes.
			for (int i = 0; i < 5; i++) {
				g.drawString(new StringBuffer().append("第 ").append(i + 1).append(" 名: ").toString(), 40, 65 + i * 21,
						Graphics.LEFT | Graphics.TOP);
				g.drawString(new StringBuffer().append("").append(GameMIDlet.readRecord(i * 2 + 6)).toString(), 130,
						65 + i * 21, Graphics.TOP | Graphics.HCENTER);
			}
			g.drawString("返回", 131, 176, Graphics.LEFT | Graphics.TOP);
			break;
		}
		case 13: {
			// level results
			this.frame++;
			fillBackground(g, 0x000000);
			drawHud(g);
			g.setColor(225, 200, 155);
			g.setFont(Font.getFont(0, 1, 8));
			Player player = TileWorld.getInstance().getPlayer();
			// Sprites 37 to 40 sit side by side, each one offset by a multiple of the width of
			// sprite 37.
			uiSprites.draw(g, 19, 41, 37, 0, 1);
			uiSprites.draw(g, 19 + uiSprites.getWidth(37), 41, 38, 0, 1);
			uiSprites.draw(g, 19 + uiSprites.getWidth(37) * 2, 41, 39, 0, 1);
			uiSprites.draw(g, 19 + uiSprites.getWidth(37) * 3, 41, 40, 0, 1);
			g.drawString(new StringBuffer().append("* ").append(player.kills).toString(), 117, 41, Graphics.TOP | Graphics.LEFT);
			drawIcon(g, 22, 69);
			g.drawString(new StringBuffer().append("* ").append(player.coins).toString(), 52, 75, Graphics.TOP | Graphics.LEFT);
			AnimSet.effects[0].draw(g, 110, 85, 0, 0, 0, 1);
			drawRankBar(g, 140, 80);
			g.drawString("得分 : ", 58, 121, Graphics.TOP | Graphics.HCENTER);
			g.drawString(new StringBuffer().append("").append(player.score).toString(), 113, 121, Graphics.TOP | Graphics.HCENTER);
			if (this.frame > 10) {
				if (this.tick % 4 != 0 && this.tick % 4 != 1)
					g.setColor(225, 200, 155);
				else
					g.setColor(255, 255, 255);
				g.drawString("按 5 键 继 续", 88, 154, Graphics.TOP | Graphics.HCENTER);
				if (this.keyState == 16) {
					confirmScore();
				}
			}
			clearKeys();
			break;
		}
		case 14: {
			// intro animation
			g.setClip(0, 0, 176, 208);
			g.drawImage(this.bgImage, (176 - this.bgImage.getWidth()) / 2, (208 - this.bgImage.getHeight()) / 2,
					Graphics.LEFT | Graphics.TOP);
			// Frame 0 draws the emblem and starts the sound. Frame 1 holds until 6800 ms after the
			// sound prompt set timestamp. Frames 3 to 7 then lift the emblem 4 pixels per paint,
			// from y 59 to y 43, where the main menu draws it, and the menu takes over.
			if (this.frame == 0) {
				this.animSprites.draw(g, 86, 63, 0, this.animFrame, 0, 1);
				GameMIDlet.playSound(0, 1, 200);
				this.frame = 1;
				this.animFrame = 0;
				break;
			}
			if (this.frame == 1) {
				this.animSprites.draw(g, 86, 63, 0, this.animFrame, 0, 1);
				if (System.currentTimeMillis() - this.timestamp > 6800) {
					this.frame = 2;
				}
				break;
			}
			this.frame++;
			this.animSprites.draw(g, 86, 63 - (this.frame - 2) * 4, 0, this.animFrame, 0, 1);
			if (this.frame == 7) {
				this.logoImage = null;
				this.titleImage = null;
				this.level = 0;
				this.frame = 0;
				// With level 0 and levelLoaded false, the next level load is a full one.
				this.levelLoaded = false;
				this.menuMin = 1;
				this.menuMax = 8;
				this.menuIndex = 1;
				this.screen = 2;
				clearKeys();
				System.gc();
			}
			break;
		}
		case 15: {
			// Scrolls text up 2 pixels per paint from y 170 inside the 160 by 150 clip; frame
			// stops at 505, leaving the text top at y -335. The right soft key skips to screen 5
			// with logo block 6.
			this.frame += 2;
			fillBackground(g, 0x000000);
			drawHud(g);
			g.setColor(225, 200, 155);
			g.drawString("跳过", 131, 176, Graphics.LEFT | Graphics.TOP);
			g.setClip(8, 24, 160, 150);
			drawLines(g, this.text, this.textX, 170 - this.frame, this.lineSpacing);
			if (this.frame >= 505) {
				this.frame = 505;
			}
			if (this.keyState == 524288) {
				this.frame = 0;
				this.screen = 5;
				this.text = null;
				this.logoImage = GameMIDlet.loadImage("/res/logo.bin", 6);
				clearKeys();
			}
			break;
		}
		case 16: {
			fillBackground(g, 0x000000);
			drawHud(g);
			g.setColor(225, 200, 155);
			g.drawString("暂 无 记 录", 88, 82, Graphics.TOP | Graphics.HCENTER);
			g.drawString("返回", 131, 176, Graphics.LEFT | Graphics.TOP);
			break;
		}
		case 17: {
			// scrolling story before a new game
			this.frame += 2;
			fillBackground(g, 0x000000);
			drawHud(g);
			g.setColor(225, 200, 155);
			g.drawString("跳过", 131, 176, Graphics.LEFT | Graphics.TOP);
			g.setClip(8, 24, 160, 150);
			drawLines(g, this.text, this.textX, 170 - this.frame, this.lineSpacing);
			if (this.frame >= 495) {
				this.frame = 495;
			}
			if (this.keyState == 524288) {
				this.frame = 0;
				this.screen = 18;
				this.text = null;
				this.text = loadText("/res/text.bin", 2);
				clearKeys();
			}
			break;
		}
		case 18: {
			// mission briefing
			this.frame++;
			// The briefing is drawn only on paint 1; later paints only update the prompt. Each
			// briefing is 9 rows starting at row (level + 1) x 9, for example row 9 for level 0,
			// while level 9 uses rows 0 to 8.
			if (this.frame == 1) {
				fillBackground(g, 0x000000);
				drawHud(g);
				g.setColor(225, 200, 155);
				if (this.level == 9)
					drawPagedText(g, this.text, 0, 9, this.textX, this.textY, this.lineSpacing, Graphics.TOP
							| Graphics.LEFT);
				else
					drawPagedText(g, this.text, (this.level + 1) * 9, 9, this.textX, this.textY, this.lineSpacing,
							Graphics.TOP | Graphics.LEFT);
			} else if (this.frame > 10)
				if (this.keyState == 16) {
					this.text = null;
					this.frame = 0;
					// With records[3] at 12 or more, the skill explanation and selection come
					// first; otherwise no skill is chosen (-1) and loading starts at once.
					if (GameMIDlet.records[3] >= 12)
						this.screen = 20;
					else {
						Player.selectedSkill = -1;
						Player.selectedLevel = -1;
						this.screen = 3;
					}
				} else {
					if (this.tick % 4 == 0 || this.tick % 4 == 1)
						g.setColor(255, 255, 255);
					else
						g.setColor(225, 200, 155);
					g.drawString("按 5 键 继 续", 88, 160, Graphics.TOP | Graphics.HCENTER);
				}
			clearKeys();
			break;
		}
		case 19: {
			// sound prompt from the menu
			fillBackground(g, 0x000000);
			drawHud(g);
			g.setColor(225, 200, 155);
			g.drawString("是 否 使 用 声 音", 88, 82, Graphics.TOP | Graphics.HCENTER);
			g.drawString("是", 15, 176, Graphics.LEFT | Graphics.TOP);
			g.drawString("否", 145, 176, Graphics.LEFT | Graphics.TOP);
			// Same choice as screen 7, but it returns to the main menu.
			if (this.keyState == 262144) {
				GameMIDlet.setRecord(1, 1);
				this.screen = 2;
				GameMIDlet.commit(1);
				this.frame = 0;
			} else if (this.keyState == 524288) {
				GameMIDlet.setRecord(1, 0);
				this.screen = 2;
				GameMIDlet.commit(1);
				this.frame = 0;
			}
			clearKeys();
			break;
		}
		case 20: {
			// special ability explanation
			this.frame++;
			fillBackground(g, 0x000000);
			drawHud(g);
			g.setColor(225, 200, 155);
			g.drawString(skillDescs[4], 88, 39, Graphics.TOP | Graphics.HCENTER);
			// Body wrapped at 120 pixels with 17-pixel lines; after 10 paints fire opens skill
			// selection (11).
			drawWrappedText(g, skillDescs[5], 17, 67, 120, 17);
			if (this.frame > 10) {
				if (this.keyState == 16) {
					this.frame = 0;
					this.screen = 11;
				} else {
					if (this.tick % 4 == 0 || this.tick % 4 == 1)
						g.setColor(255, 255, 255);
					else
						g.setColor(225, 200, 155);
					g.drawString("按 5 键 继 续", 88, 153, Graphics.TOP | Graphics.HCENTER);
				}
			}
			clearKeys();
			break;
		}
		case 21: {
			// confirm overwriting the saved game
			fillBackground(g, 0x000000);
			drawHud(g);
			g.setColor(225, 200, 155);
			g.drawString("记录将被清空", 88, 69, Graphics.TOP | Graphics.HCENTER);
			g.drawString("是否继续", 88, 85, Graphics.TOP | Graphics.HCENTER);
			g.drawString("是", 15, 176, Graphics.LEFT | Graphics.TOP);
			g.drawString("否", 145, 176, Graphics.LEFT | Graphics.TOP);
			// Yes starts a new game just as menu item 1 does when records[0] is -1; no goes back
			// to the menu.
			if (this.keyState == 262144) {
				this.level = 9;
				GameMIDlet.commit(2);
				GameMIDlet.commit(1);
				this.frame = 0;
				this.text = loadText("/res/text.bin", 0);
				this.screen = 17;
			} else if (this.keyState == 524288) {
				this.screen = 2;
				this.frame = 0;
			}
			clearKeys();
			break;
		}
		case 22: {
			// Loops: the text starts at y 160, rises 2 pixels per paint and restarts from the
			// bottom at frame 460.
			this.frame += 2;
			fillBackground(g, 0x000000);
			drawHud(g);
			g.setColor(225, 200, 155);
			g.drawString("返回", 131, 176, Graphics.LEFT | Graphics.TOP);
			g.setClip(8, 24, 160, 150);
			drawLines(g, this.text, this.textX, 160 - this.frame, this.lineSpacing);
			if (this.frame >= 460)
				this.frame = 0;
			break;
		}
		case 23: {
			// trial expired
			fillBackground(g, 0x000000);
			drawHud(g);
			g.setColor(225, 200, 155);
			g.drawString("返回", 131, 176, Graphics.LEFT | Graphics.TOP);
			drawCharGrid(g,
					"试用版已经过期，请到移动梦网精品游戏社区-示例公司下载正式版。", 40);
			if (this.keyState == 524288) {
				this.screen = 2;
				this.menuIndex = 1;
				this.frame = 0;
				clearKeys();
			}
			break;
		}
		default:
			break;
		}
		// Cleared last so the thread may request the next repaint.
		this.painting = false;
	}

	/**
	 * Draws the frame shared by most screens: sprites 1 to 3 along the top from x 8, sprites 10 to
	 * 12 against the bottom edge from x 12, and sprite 9 tiled down the right side at x 164 and,
	 * mirrored, down the left at x 12. Each piece is placed after the widths of the pieces before
	 * it.
	 */
	public final void drawHud(Graphics g) {
		hudSprites.draw(g, 8, 0, 1, 0, 1);
		hudSprites.draw(g, 8 + hudSprites.getWidth(1), 0, 2, 0, 1);
		hudSprites.draw(g, 8 + hudSprites.getWidth(1) + hudSprites.getWidth(2), 0, 3, 0, 1);
		hudSprites.draw(g, 12, 208 - hudSprites.getHeight(10), 10, 0, 1);
		hudSprites.draw(g, 12 + hudSprites.getWidth(10), 208 - hudSprites.getHeight(11), 11, 0, 1);
		hudSprites.draw(g, 12 + hudSprites.getWidth(10) + hudSprites.getWidth(11), 208 - hudSprites.getHeight(12), 12, 0, 1);
		int num = 0;
		// Tiles until the next tile would start at y 208, so the last tile may be cut off at the
		// bottom.
		while (num < 208) {
			hudSprites.draw(g, 164, num, 9, 0, 1);
			num += hudSprites.getHeight(9);
		}
		num = 0;
		while (num < 208) {
			// high bit set: mirrored frame 9
			hudSprites.draw(g, 12, num, -2147483639, 0, 1);
			num += hudSprites.getHeight(9);
		}
	}

	/**
	 * Up and down wrap over 0 to skillMax. Fire or the left soft key stores the skill and its
	 * level in Player, preloads the TileWorld groups that skills 2 and 3 need, and starts loading
	 * (screen 3). Keys are cleared on every call.
	 */
	public final void handleSkillSelect() {
		if (this.keyState == 4) {
			this.skillIndex--;
			if (this.skillIndex < 0)
				this.skillIndex = this.skillMax;
		} else if (this.keyState == 8) {
			this.skillIndex++;
			if (this.skillIndex > this.skillMax)
				this.skillIndex = 0;
		} else if (this.keyState == 16 || this.keyState == 262144) {
			Player.selectedSkill = this.skillIndex;
			Player.selectedLevel = this.skillLevels[this.skillIndex];
			if (this.skillIndex == 2) {
				TileWorld.prepareGroups(4);
				TileWorld.prepareGroups(5);
			} else if (this.skillIndex == 3) {
				TileWorld.prepareGroups(16);
				TileWorld.prepareGroups(26);
				TileWorld.prepareGroups(20);
			}
			this.screen = 3;
			this.frame = 0;
		}
		clearKeys();
	}

	/**
	 * Stacks sprites 34, 35 and 36 downward, each one sprite-34 height lower, with the middle one
	 * 1 pixel to the right.
	 */
	public static final void drawIcon(Graphics g, int x, int y) {
		uiSprites.draw(g, x, y, 34, 0, 1);
		uiSprites.draw(g, x + 1, y + uiSprites.getHeight(34), 35, 0, 1);
		uiSprites.draw(g, x, y + uiSprites.getHeight(34) * 2, 36, 0, 1);
	}

	/**
	 * Rank is coins / 3 capped at 7; for example, 10 coins give 3 and draw frame 22, and fewer
	 * than 3 coins draw nothing.
	 */
	public final void drawRankBar(Graphics g, int x, int rankY) {
		TileWorld tileWorld = TileWorld.getInstance();
		Player player = tileWorld.getPlayer();
		int rankFrame;
		if ((rankFrame = Math.min(7, player.coins / 3)) > 0)
			uiSprites.draw(g, x, rankY, rankFrames[rankFrame], 0, 1);
	}

	/**
	 * At level 0 the score goes into the high-score table and screen 23 follows. Otherwise level
	 * is set to 0 first, so record 0 stores 0. Best score, coins and score go to records 2 to 4,
	 * then the briefing for level 0 is shown.
	 */
	public final void confirmScore() {
		TileWorld tileWorld = TileWorld.getInstance();
		Player player = tileWorld.getPlayer();
		if (this.level == 0) {
			insertScore();
			this.screen = 23;
		} else {
			this.level = 0;
			this.text = loadText("/res/text.bin", 2);
			this.screen = 18;
			GameMIDlet.setRecord(2, player.bestScore);
			GameMIDlet.setRecord(3, player.coins);
			GameMIDlet.setRecord(4, player.score);
			GameMIDlet.setRecord(0, this.level);
			GameMIDlet.commit(1);
		}
		this.frame = 0;
		clearKeys();
	}

	/**
	 * Finds the first of the five slots whose score is strictly lower, shifts it and the slots
	 * below it down one, dropping the fifth, and writes the score there. For example, with 500,
	 * 400, 300, 200, 100 and a score of 350, the 300 and 200 move down and the 100 drops out. A
	 * tie goes below the equal entry, and a score under all five is not saved.
	 */
	public final void insertScore() {
		TileWorld tileWorld = TileWorld.getInstance();
		Player player = tileWorld.getPlayer();
		int i = 0;
		while (i < 5) {
			if (player.score > GameMIDlet.readRecord(i * 2 + 6)) {
				int j = 4;
				// Copies from the bottom up so each entry is moved before it is overwritten.
				while (j > i) {
					GameMIDlet.setRecord(j * 2 + 6, GameMIDlet.readRecord((j - 1) * 2 + 6));
					j--;
				}
				GameMIDlet.setRecord(i * 2 + 6, player.score);
				GameMIDlet.commit(1);
				return;
			}
			i++;
		}
	}

	/**
	 * Maps a sprite type id to its Actor subclass; ids that are not listed, such as 27 and 32, get
	 * a plain Actor.
	 */
	public static final Actor createSprite(int spriteType, AnimSet animSet) {
		switch (spriteType) {
		case 0:
			return new Player(spriteType, animSet);

		case 1:
		case 2:
		case 3:
			return new Enemy(spriteType, animSet);

		case 4:
		case 5:
		case 18:
		case 19:
		case 25:
			return new Vehicle(spriteType, animSet);

		case 6:
		case 7:
		case 10:
		case 20:
		case 26:
			return new Walker(spriteType, animSet);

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
			return new Pickup(spriteType, animSet);

		case 33:
			return new Projectile(spriteType, animSet);

		default:
			return new Actor(spriteType, animSet);
		}
	}

	/**
	 * Skips startRow lines, then draws up to maxRows lines from drawY, lineHeight apart. Returns
	 * true when the text ran out within or exactly at the last drawn row. For example, lines A, B,
	 * C with startRow 1 and maxRows 1 draw B and return false.
	 */
	public final boolean drawPagedText(Graphics g, String text, int startRow, int maxRows, int drawX, int drawY,
			int lineHeight, int anchor) {
		int pos = 0;
		int nextPos;
		// lines are separated by CR LF
		do {
			nextPos = text.indexOf(13, pos);
			// Predecrement: startRow counts the lines still to skip, and once it is negative every
			// further line is drawn.
			if (--startRow < 0) {
				maxRows--;
				if (nextPos == -1)
					g.drawString(text.substring(pos), drawX, drawY, anchor);
				else
					g.drawString(text.substring(pos, nextPos), drawX, drawY, anchor);
				drawY += lineHeight;
			}
			// Jumps past the CR and its LF; when nextPos is -1 the loop ends, so this value goes
			// unused.
			pos = nextPos + 2;
		} while (nextPos >= 0 && maxRows > 0);
		if (nextPos < 0)
			return true;
		return false;
	}

	/**
	 * Reads block index from the file. Header byte 2 is rows per page, and bytes 3 to 5 are text
	 * x, text y and line spacing, all stored in fields. Bytes 6 and 7 give the text length in
	 * bytes, halved to a char count, and each char is a 2-byte value from offset 8; a length of
	 * 120 gives 60 chars ending at offset 126. Returns null and leaves the fields alone when
	 * readData returns null.
	 */
	public final String loadText(String filename, int index) {
		byte[] data;
		String result = null;
		if ((data = GameMIDlet.readData(filename, index)) != null) {
			this.lineCount = GameMIDlet.readNumber(data, 2, 1);
			this.textX = GameMIDlet.readNumber(data, 3, 1);
			this.textY = GameMIDlet.readNumber(data, 4, 1);
			this.lineSpacing = GameMIDlet.readNumber(data, 5, 1);
			int textLen;
			char[] chars = new char[textLen = GameMIDlet.readNumber(data, 6, 2) / 2];
			for (int i = 0; i < textLen; i++)
				chars[i] = (char) GameMIDlet.readNumber(data, i * 2 + 8, 2);
			result = new String(chars);
			System.gc();
			return result;
		}
		return result;
	}

	/**
	 * Draws every CR LF separated line from drawY down with no row limit; scrolling screens depend
	 * on their clip to hide lines outside the view.
	 */
	public final void drawLines(Graphics g, String text, int drawX, int drawY, int lineHeight) {
		int pos = 0;
		int nextPos;
		do {
			if ((nextPos = text.indexOf(13, pos)) == -1)
				g.drawString(text.substring(pos), drawX, drawY, Graphics.TOP | Graphics.LEFT);
			else
				g.drawString(text.substring(pos, nextPos), drawX, drawY, Graphics.TOP | Graphics.LEFT);
			drawY += lineHeight;
			pos = nextPos + 2;
		} while (nextPos >= 0);
	}

	public final void drawPanel(Graphics g, int startY, int panelTop) {
		g.setClip(0, 0, 176, 172);
		int panelHeight = 70;
		drawPixelFill(g, 0, 10, x + 1, panelTop + 24, panelTop + panelHeight);
		drawMap(g, x, panelTop, panelTop + panelHeight);
	}

	/**
	 * Breaks text by pixel width, not at spaces. The empty-bodied loop moves the end index i
	 * forward, and the width it tests is measured one character behind i. A line therefore ends
	 * with the character after the one that first reaches wrapWidth, or at the end of the text;
	 * pos then continues from i.
	 */
	public final void drawWrappedText(Graphics g, String text, int drawX, int drawY, int wrapWidth, int lineHeight) {
		int len = text.length();
		for (int pos = 0; pos < len;) {
			int i = pos + 1;
			for (int w = drawX; w < drawX + wrapWidth && i < len; w = drawX
					+ g.getFont().substringWidth(text, pos, i - pos), i++)
				;
			g.drawSubstring(text, pos, i - pos, drawX, drawY, Graphics.TOP | Graphics.LEFT);
			drawY += lineHeight;
			pos = i;
		}
	}

	/**
	 * Moves the camera toward a point that keeps the player, or the vehicle it is mounted on,
	 * off-centre by its facing, then clamps it to the level. In TileWorld states 3 and 4 the
	 * camera is only re-synced, not moved.
	 */
	public final void updateCamera() {
		TileWorld tileWorld = TileWorld.getInstance();
		if (tileWorld.state == 3 || tileWorld.state == 4) {
			syncCamera();
			return;
		}
		// 180224 = 176 << 10 and 176128 = 172 << 10: a 176 by 172 pixel view in fixed point.
		int viewW = 180224;
		int viewH = 176128;
		tileWorld = TileWorld.getInstance();
		Player player = tileWorld.getPlayer();
		Actor target;
		if (player.mount == null) {
			tileWorld = TileWorld.getInstance();
			target = tileWorld.getPlayer();
		} else {
			tileWorld = TileWorld.getInstance();
			target = tileWorld.getPlayer().mount;
		}
		int destX = 0;
		int destY = 0;
		// Facing 2 puts the target 4/5 of the way down the view and facing 0 puts it 1/5 down;
		// facing 1 puts it 1/5 from the left and any other value 4/5 from the left. For example,
		// facing 0 at posX 307200 (300 px) gives destX 307200 - 90112 = 217088 (212 px).
		if (target.getFacing() == 2) {
			destX = target.posX - viewW / 2;
			destY = target.posY - viewH * 4 / 5;
		} else if (target.getFacing() == 0) {
			destX = target.posX - viewW / 2;
			destY = target.posY - viewH / 5;
		} else if (target.getFacing() == 1) {
			destX = target.posX - viewW / 5;
			destY = target.posY - viewH / 2;
		} else {
			destX = target.posX - viewW * 4 / 5;
			destY = target.posY - viewH / 2;
		}
		// 7168 = 7 << 10, so each axis moves at most 7 pixels per call and snaps to the target
		// once within that distance.
		if (this.camX < destX)
			if (destX - this.camX > 7168)
				this.camX += 7168;
			else
				this.camX = destX;
		else if (this.camX > destX)
			if (this.camX - destX > 7168)
				this.camX -= 7168;
			else
				this.camX = destX;
		if (this.camY < destY)
			if (destY - this.camY > 7168)
				this.camY += 7168;
			else
				this.camY = destY;
		else if (this.camY > destY)
			if (this.camY - destY > 7168)
				this.camY -= 7168;
			else
				this.camY = destY;
		tileWorld = TileWorld.getInstance();
		TileMap tileMap = tileWorld.tileMap;
		int levelW = tileMap.getWidth() << 10;
		int levelH = tileMap.getHeight() << 10;
		// The lower bound is applied before the upper one, so on a level smaller than the view the
		// upper clamp wins and the position can go negative.
		if (this.camX < 0)
			this.camX = 0;
		if (this.camX + viewW > levelW)
			this.camX = levelW - viewW;
		if (this.camY < 0)
			this.camY = 0;
		if (this.camY + viewH > levelH)
			this.camY = levelH - viewH;
		syncCamera();
	}

	/**
	 * Cuts the camera to whole pixels, since setCameraPos stores the pixel value shifted back,
	 * then hands the pixel origin to TileWorld and the tile map.
	 */
	private void syncCamera() {
		TileWorld tileWorld = TileWorld.getInstance();
		TileMap tileMap = tileWorld.tileMap;
		int camScreenX = this.camX >> 10;
		int camScreenY = this.camY >> 10;
		setCameraPos(camScreenX, camScreenY);
		tileWorld = TileWorld.getInstance();
		tileWorld.changeRegion(camScreenX, camScreenY);
		tileMap.scroll(camScreenX, camScreenY);
	}

	public final int getCamX() {
		return camX;
	}

	public final int getCamY() {
		return camY;
	}

	/**
	 * Places the camera so (centerX, centerY) falls at pixel (88, 86), the centre of the 176 by
	 * 172 view, then applies fixed overrides for levels 1, 5, 0 and 9. Only the bottom edge is
	 * clamped here.
	 */
	public final void setCamera(int centerX, int centerY) {
		int camScreenX = centerX - 88;
		int camScreenY = centerY - 86;
		camX = camScreenX << 10;
		camY = camScreenY << 10;
		if (TileWorld.levelId == 1)
			camX = 0;
		else if (TileWorld.levelId == 5)
			camY = TileWorld.getInstance().tileMap.getHeight() - 172 << 10;
		else if (TileWorld.levelId == 0)
			camX = 0;
		else if (TileWorld.levelId == 9) {
			camX = 0;
			camY = 194560;
		}
		TileWorld tileWorld = TileWorld.getInstance();
		TileMap tileMap = tileWorld.tileMap;
		int levelH = tileMap.getHeight() << 10;
		if (camY + 176128 > levelH)
			camY = levelH - 176128;
	}

	public final void setCameraPos(int camScreenX, int camScreenY) {
		camX = camScreenX << 10;
		camY = camScreenY << 10;
	}

	/**
	 * Loads logo blocks 0 to 4 and the UI, HUD and animation sets, then sets up and commits saved
	 * data; run once by the first splash step.
	 */
	public final void loadImages() {
		this.logoImage = GameMIDlet.loadImage("/res/logo.bin", 0);
		this.titleImage = GameMIDlet.loadImage("/res/logo.bin", 1);
		this.subtitleImage = GameMIDlet.loadImage("/res/logo.bin", 2);
		this.emblemImage = GameMIDlet.loadImage("/res/logo.bin", 3);
		this.bgImage = GameMIDlet.loadImage("/res/logo.bin", 4);
		uiSprites = SpriteSet.create(8);
		hudSprites = SpriteSet.create(16);
		this.mapSprites = AnimSet.create(13);
		this.animSprites = AnimSet.create(32);
		GameMIDlet.initData();
		GameMIDlet.commit(0);
	}

	/**
	 * Draws a bordered box: top pieces 1 to 3 at minimapY, side columns of sprite 0 at minimapX
	 * and at the mirrored x across 176 pixels, and bottom pieces 4 to 7 plus sprite 8 at both
	 * corners on borderY. The clip stops the side columns at borderY, and the full-screen clip is
	 * then restored.
	 */
	public final void drawMap(Graphics g, int minimapX, int minimapY, int borderY) {
		hudSprites.draw(g, minimapX, minimapY, 1, 0, 1);
		hudSprites.draw(g, minimapX + hudSprites.getWidth(1), minimapY, 2, 0, 1);
		hudSprites.draw(g, minimapX + hudSprites.getWidth(1) + hudSprites.getWidth(2), minimapY, 3, 0, 1);
		g.setClip(minimapX, minimapY, 176, borderY - minimapY);
		for (int y = minimapY; y < borderY; y += hudSprites.getHeight(0)) {
			hudSprites.draw(g, minimapX, y, 0, 0, 1);
			hudSprites.draw(g, 176 - minimapX - hudSprites.getWidth(0), y, 0, 0, 1);
		}
		g.setClip(0, 0, 176, 208);
		hudSprites.draw(g, minimapX, borderY, 4, 0, 1);
		hudSprites.draw(g, minimapX + hudSprites.getWidth(4), borderY, 5, 0, 1);
		hudSprites.draw(g, minimapX + hudSprites.getWidth(4) + hudSprites.getWidth(5), borderY, 6, 0, 1);
		hudSprites.draw(g, minimapX + hudSprites.getWidth(4) + hudSprites.getWidth(5) + hudSprites.getWidth(6), borderY,
				7, 0, 1);
		// high bit set: mirrored frame 8
		hudSprites.draw(g, minimapX + hudSprites.getWidth(8), borderY - 2, -2147483640, 0, 1);
		hudSprites.draw(g, 176 - minimapX - hudSprites.getWidth(8), borderY - 2, 8, 0, 1);
	}

	/**
	 * Runs the load step chosen by frame and increments frame; paint screen 3 calls it once per
	 * paint until sceneChanged becomes true.
	 */
	public final void updateScene(Graphics g, int levelId) {
		this.sceneChanged = false;
		switch (this.frame) {
		case 0:
			// Step 0 of a 39-step load, one step per paint. levelLoaded becomes true after the first
			// complete load. Later loads of the same level skip unload, load and group
			// preparation, and only reset the level and camera.
			levelChanged = TileWorld.levelId != levelId;
			if (this.levelLoaded && this.levelChanged) {
				AnimSet.stopAll();
				TileWorld tileWorld = TileWorld.getInstance();
				tileWorld.unload();
			}
			break;

		case 1:
			if (!this.levelLoaded || this.levelChanged)
				TileWorld.load(this, levelId);
			break;

		case 34:
			// Group 33 is prepared only for levels 1, 5, 0 and 9, and only on a full load.
			if ((!this.levelLoaded || this.levelChanged) && (levelId == 1 || levelId == 5 || levelId == 0 || levelId == 9))
				TileWorld.prepareGroups(33);
			break;

		case 35:
			// Pairs with AnimSet.stopAll at step 0 to bracket an unload and reload.
			if (this.levelLoaded && this.levelChanged)
				AnimSet.startAll();
			break;

		case 36: {
			TileWorld tileWorld = TileWorld.getInstance();
			tileWorld.resetLevel();
			break;
		}

		case 37:
			updateCamera();
			break;

		case 38:
			this.levelLoaded = true;
			this.sceneChanged = true;
			break;

		default:
			// Steps 2 to 33 prepare groups 0 to 31, each only if hasSkill finds it in the region
			// table; step 10, for example, prepares group 8. A reload of the same level skips them
			// all.
			if (this.levelLoaded && !this.levelChanged)
				break;
			if (hasSkill(this.frame - 2))
				TileWorld.prepareGroups(this.frame - 2);
			break;
		}
		this.frame++;
	}

	/**
	 * Linear search of the first column of the first regionCount rows of TileWorld.regionTable.
	 */
	public final boolean hasSkill(int skillId) {
		for (int i = 0; i < TileWorld.regionCount; i++)
			if (skillId == TileWorld.regionTable[i][0])
				return true;
		return false;
	}

	/**
	 * Draws the loading box: a double tan border, 134 by 6, at (19, 158), whose 132 by 4 inside
	 * gets three cyan lines of length progress x 132 / 39. Progress 20 gives 2640 / 39 = 67
	 * pixels. The icon follows the end of the bar, 7 pixels to its left.
	 */
	public static final void drawProgressBar(Graphics g, int progress) {
		int windowX = 17;
		int windowY = 138;
		int windowW = 138;
		int windowH = 40;
		int borderX = windowX + 2;
		int borderY = 158;
		int borderW = windowW - 4;
		int borderH = windowH - 34;
		int fillX = borderX + 1;
		int fillY = borderY + 1;
		g.setColor(0x000000);
		g.fillRect(windowX, windowY, windowW, windowH);
		g.setColor(225, 200, 155);
		g.drawRect(borderX, borderY, borderW, borderH);
		g.drawRect(borderX - 1, borderY - 1, borderW + 2, borderH + 2);
		g.setColor(0x000000);
		g.fillRect(fillX, fillY, borderW - 2, borderH - 2);
		g.setColor(0x00FFFF);
		g.drawLine(fillX, fillY + 1, fillX + progress * (borderW - 2) / 39, fillY + 1);
		g.setColor(0x00CCCB);
		g.drawLine(fillX, fillY + 2, fillX + progress * (borderW - 2) / 39, fillY + 2);
		g.setColor(0x007F7F);
		g.drawLine(fillX, fillY + 3, fillX + progress * (borderW - 2) / 39, fillY + 3);
		drawIcon(g, fillX + progress * (borderW - 2) / 39 - 7, windowY + 5);
	}

	/**
	 * Scripted pan: adds velX and velY on each call until clampCamera stops each axis at
	 * TileWorld's cameraX and cameraY. Once both axes stop, TileWorld enters state 6 while
	 * introTimer is positive, else state 0. It then syncs like syncCamera.
	 */
	public final void moveCamera() {
		TileWorld tileWorld = TileWorld.getInstance();
		TileMap tileMap = tileWorld.tileMap;
		camX += velX;
		camY += velY;
		clampCamera();
		if (velX == 0 && velY == 0) {
			if (TileWorld.getInstance().introTimer <= 0)
				TileWorld.getInstance().state = 0;
			else
				TileWorld.getInstance().state = 6;
		}
		tileWorld = TileWorld.getInstance();
		int camScreenX = camX >> 10;
		int camScreenY = camY >> 10;
		setCameraPos(camScreenX, camScreenY);
		tileWorld.changeRegion(camScreenX, camScreenY);
		tileMap.scroll(camScreenX, camScreenY);
	}

	/**
	 * Stops an axis on the call where it passes the target in its direction of travel, snapping to
	 * the target and zeroing the velocity. For example, camX 100 with velX 30 and target 120
	 * becomes 130, so it snaps to 120 and velX becomes 0.
	 */
	private void clampCamera() {
		if (velX != 0)
			if (velX > 0) {
				if (camX > TileWorld.getInstance().cameraX) {
					camX = TileWorld.getInstance().cameraX;
					velX = 0;
				}
			} else if (camX < TileWorld.getInstance().cameraX) {
				camX = TileWorld.getInstance().cameraX;
				velX = 0;
			}
		if (velY != 0)
			if (velY > 0) {
				if (camY > TileWorld.getInstance().cameraY) {
					camY = TileWorld.getInstance().cameraY;
					velY = 0;
				}
			} else if (camY < TileWorld.getInstance().cameraY) {
				camY = TileWorld.getInstance().cameraY;
				velY = 0;
			}
	}

	public final void fillBackground(Graphics g, int color) {
		// Resets the clip to the full screen first, undoing clips that earlier drawing left
		// behind.
		g.setClip(0, 0, 176, 208);
		g.setColor(color);
		g.fillRect(0, 0, 176, 208);
	}

	/**
	 * Fills pixelBuffer with one ARGB 4444 value, with y in the top four bits (alpha) and x in the
	 * low bits; y 10 and x 0 give 0xA000, a partly transparent black. It then stamps the 159 by 10
	 * block every 10 rows from pixelY while the row is below pixelHeight, so the last block can
	 * run up to 9 rows past it.
	 */
	public final void drawPixelFill(Graphics g, int x, int y, int pixelX, int pixelY, int pixelHeight) {
		int drawX = x;
		int drawY = (y << 12) | drawX;
		for (drawX = 0; drawX < pixelBuffer.length; drawX++)
			pixelBuffer[drawX] = (short) drawY;
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
		int y2 = pixelY;
		for (; y2 < pixelHeight; y2 += 10)
			directGraphics.drawPixels(pixelBuffer, true, 0, 159, pixelX, y2, 159, 10, 0, 4444);
	}

	/**
	 * Paces repaint requests toward one per 90 ms: with less than 90 ms elapsed it sleeps 4/5 of
	 * the rest, for example 40 ms after 40 ms. The loop ends once stopRunning clears thread, or on
	 * any exception.
	 */
	public final void run() {
		try {
			long frameTime = System.currentTimeMillis();
			while (thread != null) {
				if (running && !painting) {
					long elapsed;
					if ((elapsed = System.currentTimeMillis() - frameTime) < 90L)
						Thread.sleep((90L - elapsed) * 4L / 5L);
					repaint();
					frameTime = System.currentTimeMillis();
				}
			}
		} catch (Exception e1) {
		}
	}

	/**
	 * Maps digit codes 48 to 57, star (42), hash (35), the negative arrow, select and soft key
	 * codes, and the codes 1, 2, 5 and 6, which equal the Canvas UP, LEFT, RIGHT and DOWN values.
	 * Only the four directions also set heldKeyState, and unknown keys give 0.
	 */
	private int keyToAction(int keyCode) {
		int action = 0;
		switch (keyCode) {
		case 48:
			action = 4096;
			break;

		case 49:
			action = 32;
			break;

		case 50:
		case 1:
		case -1:
			action = 4;
			this.heldKeyState = 4;
			break;

		case 51:
			action = 64;
			break;

		case 52:
		case 2:
		case -3:
			action = 1;
			this.heldKeyState = 1;
			break;

		// Key 5 and the centre key both give fire (16), which menus also use as confirm.
		case 53:
		case -5:
			action = 16;
			break;

		case 54:
		case 5:
		case -4:
			action = 2;
			this.heldKeyState = 2;
			break;

		case 55:
			action = 16384;
			break;

		case 56:
		case 6:
		case -2:
			action = 8;
			this.heldKeyState = 8;
			break;

		case 57:
			action = 8192;
			break;

		case 42:
			action = 256;
			break;

		case 35:
			action = 128;
			break;

		// Left and right soft keys; menus treat 262144 as yes or next and 524288 as no or back.
		case -6:
			action = 262144;
			break;

		case -7:
			action = 524288;
			break;
		}
		return action;
	}

	/**
	 * Right soft (-7) or End (-11) during gameplay opens the menu with resume item 0 and returns
	 * before the key is stored. On screens 9, 10, 12, 22 and 16 it returns to the menu and still
	 * stores the action, which the menu does not act on.
	 */
	public final void keyPressed(int keyCode) {
		if (keyCode == -7 || keyCode == -11) {
			if (this.screen == 4) {
				this.menuIndex = 0;
				this.menuMin = 0;
				this.screen = 2;
				this.frame = 0;
				clearKeys();
				return;
			}
			if (this.screen == 9 || this.screen == 10 || this.screen == 12
					|| this.screen == 22 || this.screen == 16) {
				this.screen = 2;
				this.frame = 0;
				this.text = null;
				clearKeys();
			}
		}
		this.keyState = keyToAction(keyCode);
	}

	/**
	 * Lays text out 8 characters per row in 16-pixel cells from x 24, with rows 16 pixels apart,
	 * centring each glyph by half its unused width; a 12-pixel glyph sits 2 pixels into its cell.
	 */
	public static final void drawCharGrid(Graphics g, String text, int startY) {
		int chars = text.length();
		int itemX = 0;
		int itemY = startY;
		for (int i = 0; i < chars; i++) {
			char c = text.charAt(i);
			int charWidth = 16 - g.getFont().charWidth(c);
			g.drawChar(c, itemX + 24 + charWidth / 2, itemY, Graphics.TOP | Graphics.LEFT);
			if ((i + 1) % 8 == 0) {
				itemY += 16;
				itemX = 0;
			} else
				itemX += 16;
		}
	}

	/**
	 * Clears the held direction only when the released key is that direction, then resets keyState
	 * to it, dropping any one-shot action. Releasing any other key leaves the held direction in
	 * place.
	 */
	public final void keyReleased(int keyCode) {
		if (this.heldKeyState == 1 && isLeftKey(keyCode) || this.heldKeyState == 2 && isRightKey(keyCode)
				|| this.heldKeyState == 4 && isUpKey(keyCode) || this.heldKeyState == 8 && isDownKey(keyCode))
			this.heldKeyState = 0;
		this.keyState = this.heldKeyState;
	}

	/**
	 * Each of these four helpers accepts the arrow code, the game action code and the digit key
	 * for one direction, matching keyToAction.
	 */
	private boolean isRightKey(int keyCode) {
		if (keyCode == -4 || keyCode == 5 || keyCode == 0x36)
			return true;
		return false;
	}

	private boolean isLeftKey(int keyCode) {
		if (keyCode == -3 || keyCode == 2 || keyCode == 0x34)
			return true;
		return false;
	}

	private boolean isUpKey(int keyCode) {
		if (keyCode == -1 || keyCode == 1 || keyCode == 0x32)
			return true;
		return false;
	}

	private boolean isDownKey(int keyCode) {
		if (keyCode == -2 || keyCode == 6 || keyCode == 0x38)
			return true;
		return false;
	}

	public final int getKeyState() {
		return keyState;
	}

	/**
	 * Drops a one-shot action but keeps any held direction.
	 */
	public final void restoreKeyState() {
		this.keyState = heldKeyState;
	}

	/**
	 * Called on screen changes so one press is not seen again by the next screen.
	 */
	public final void clearKeys() {
		this.heldKeyState = 0;
		this.keyState = 0;
	}

	/**
	 * Hiding the canvas during gameplay opens the menu with the resume item, as the soft key does.
	 */
	public final void hideNotify() {
		if (this.screen == 4) {
			this.menuIndex = 0;
			this.menuMin = 0;
			this.screen = 2;
			this.frame = 0;
			clearKeys();
		}
	}

	/**
	 * Nulling thread ends the run loop at its next check; running false stops repaints in the
	 * meantime.
	 */
	public final void stopRunning() {
		this.running = false;
		this.thread = null;
	}

}
