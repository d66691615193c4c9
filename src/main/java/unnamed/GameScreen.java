/*
 * Runs one play session of the game on a canvas: startGame loads the assets once, then onEnter or
 * startChapter set up a chapter and hand control to the stage scene or the level. Timed slots 5 to
 * 10 reach onEvent, which sends each tick to the stage scene or the level according to playState.
 * Across the methods, playState 3 is the stage scene, 1 is live play, 2 is the pause menu and 4 is
 * the suspended overlay. Progress is kept in judgeData: one shared chapter number plus one lives,
 * meter and score triple per chapter. endGame and renderEnd close the session with a curtain
 * animation.
 */
package unnamed;

import game.DXMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

public final class GameScreen extends GameCore {
	/** 关卡章节 */
	public int globalChapter;
	/** 输入：1 可操作，2 锁定，3 只接受键0 */
	public int inputMode;

	public boolean release = false;
	/** 是否胜利 */
	public boolean won;

	public OptionsMenu pauseMenu = null;
	public NumberDisplay livesDisplay = null;
	public NumberDisplay scoreDisplay = null;
	public StageScene stageScene = null;
	public GameLevel gameLevel = null;

	/** 暂停前的状态 */
	public int savedState = -1;

	private Image tileImage = null;

	/**
	 * Edges of the closing curtain drawn by renderEnd; endGame resets them to the full screen.
	 */
	private int curtainTop, curtainBottom;

	public GameScreen(DXMIDlet midlet) {
		super(midlet);
	}
	/** 初始化资源 */
	public final void startGame() {
		this.tileImage = GameUtil.loadImage("tBAA/bar.png");
		this.pauseMenu = new OptionsMenu(this);
		this.livesDisplay = new NumberDisplay();
		this.scoreDisplay = new NumberDisplay();
		this.stageScene = new StageScene(this);
		this.stageScene.loadAssets();
		this.gameLevel = new GameLevel(this);
		this.gameLevel.loadAssets();
	}
	/** 进入 */
	public final void onEnter() {
		this.inputMode = 2;
		keyState = 0;
		super.playState = 3;
		
		// A modified save resumes from the stored chapter. Otherwise a new game starts at chapter
		// 1 with 10 lives, meter 33 and score 0, and that start is saved at once.
		if (super.judgeData.modified) {
			this.loadProgress();
			this.stageScene.state = 1;
		} else {
			this.globalChapter = 1;
			this.gameLevel.lives = 10;
			this.gameLevel.meter = 33;
			this.gameLevel.score = 0;
			this.stageScene.state = 0;
			this.saveProgress();
		}
		
		this.gameLevel.levelTicks = 0;
		// The lives counter shows one fewer than gameLevel.lives, so 10 lives displays 9.
		this.livesDisplay.setValue(this.gameLevel.lives - 1);
		this.scoreDisplay.setValue(this.gameLevel.score);
		this.release = false;
		this.stageScene.enterState();
		// Six timed slots with different intervals; onEvent handles the same numbers 5 to 10.
		this.scheduleSlot(null, 5, 150);
		this.scheduleSlot(null, 6, 100);
		this.scheduleSlot(null, 7, 50);
		this.scheduleSlot(null, 8, 300);
		this.scheduleSlot(null, 9, 80);
		this.scheduleSlot(null, 10, 1000);
		this.inputMode = 1;
	}
	/** 开始 */
	public final void startChapter() {
		this.inputMode = 2;
		keyState = 0;
		super.playState = 3;
		this.release = false;
		// Resets the level to its start and puts the stage scene in state 2, reusing the lives and
		// score already loaded.
		this.gameLevel.levelPos = 0;
		this.gameLevel.levelTicks = 0;
		this.stageScene.state = 2;
		this.stageScene.enterState();
		this.inputMode = 1;
	}
	/** 滴答 */
	public final void onEvent(int cmd) {
		// Each tick does nothing outside the playState it checks. Because pausing also pauses
		// these slots, a paused game gets no updates.
		switch (cmd) {
		case 5:
			if (super.playState == 3) {
				this.stageScene.grow();
			} else if (super.playState == 1) {
				this.gameLevel.animateEnemies();
				this.gameLevel.updateBanners();
			}
			break;
		case 6:
			if (super.playState == 1) {
				this.gameLevel.updateCombo();
				this.gameLevel.updateAttack();
				this.gameLevel.updateEnemyAI();
				this.gameLevel.updateTimers();
				this.gameLevel.updateEnemyFlags();
			}
			break;
		case 7:
			if (super.playState == 1) {
				this.gameLevel.handleMovementInput();
				this.gameLevel.scrollToStart();
				this.gameLevel.updateBossPattern();
			}
			break;
		case 8:
			if (super.playState == 1) {
				this.gameLevel.clearHurt();
			}
			break;
		case 9:
			if (super.playState == 3) {
				this.stageScene.update();
			} else if (super.playState == 1) {
				this.gameLevel.updateEnemyDeath();
				this.gameLevel.updateRecovery();
				this.gameLevel.bobCamera();
			}
			break;
		case 10:
			if (super.playState == 1) {
				this.gameLevel.bonusActive = false;
			}
		}
	}
	/** 绘图 */
	public final void renderGame(Graphics g, int layer) {
		// The level is drawn as the background everywhere except in the suspended overlay and in
		// stage scene states below 3, where the scene covers the screen alone.
		if (this.playState != 3 && this.playState != 4
				|| this.playState == 3 && this.stageScene.state >= 3) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			this.gameLevel.render(g, layer);
		}
		
		if (super.playState == 3) {
			this.stageScene.render(g, layer);
		} else if (super.playState == 2) {
			// 绘制背景
			for (int j = 0; j < 8; j++) {
				// Tiles an 8 by 11 grid of 30 pixel cells, 240 by 330 pixels, behind the pause
				// menu.
				for (int i = 0; i < 11; i++) {
					g.drawImage(tileImage, j * 30, i * 30, 20);
				}
			}
			this.pauseMenu.paint(g, layer);
		} else if (super.playState == 4) {
			// 绘制边框
			g.setColor(0xFF0000);
            g.drawRect(0, (screenHeight - 24) / 2, screenWidth, 24);
            g.setColor(0xFFFFFF);
            g.fillRect(0, (screenHeight - 24) / 2 + 1, screenWidth, 24 - 1);

	       // 绘制文字
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(0xFF0000);
            g.drawString("游 戏 暂 停 中", 60, (screenHeight - 24) / 2 + 4, 0);
		}
	}
	/** 输入 */
	public final void onPress(int keyCode) {
		if (super.playState != 2 && super.playState != 4) {
			// The first soft key during live play pauses slots 5 to 10 and opens the menu.
			// playState then becomes 2, so the input branches below are skipped for this press.
			if ((this.keyState & KEY_SOFT1) != 0
					&& (super.playState == 1)) {
				for (int i = 5; i < 11; ++i) {
					this.setSlotPaused(null, i, true);
				}

				super.playState = 2;
				this.pauseMenu.open();
			}

			if (super.playState == 3 && this.inputMode == 1) {
				this.stageScene.handleInput();
			} else if (super.playState == 1 && this.inputMode == 1) {
				this.gameLevel.handleActions();
			}
			
			if(super.playState == 1
					&& (this.inputMode == 1 || this.inputMode == 3)) {
				this.gameLevel.handleKick();
			}
		} else {
			if (super.playState == 2) {
				this.pauseMenu.handleInput();
				return;
			}

			// Leaving the overlay resumes the slots and restores the saved playState, but only if
			// hideNotify recorded one.
			if (super.playState == 4
					&& ((this.keyState & KEY_SOFT1) != 0 || (this.keyState & 0x800100) != 0)) {
				for (int i = 5; i < 11; ++i) {
					this.setSlotPaused(null, i, false);
				}

				if (this.savedState != -1) {
					super.playState = this.savedState;
					this.savedState = -1;
				}
			}
		}
	}
	/** 输入 */
	public final void onRelease(int keyCode) {
		// Each group of key bits releases one of the four held directions. The player pause clears
		// only when none of them is still held.
		if ((this.keyState & 0x400004) != 0) {
			this.gameLevel.inputHeld[0] = false;
			if (this.gameLevel.noInputHeld()) {
				this.gameLevel.paused = false;
			}
		}
		if ((this.keyState & 0x1000020) != 0) {
			this.gameLevel.inputHeld[1] = false;
			if (this.gameLevel.noInputHeld()) {
				this.gameLevel.paused = false;
			}
		}
		if ((this.keyState & 0x100002) != 0) {
			this.gameLevel.inputHeld[2] = false;
			if (this.gameLevel.noInputHeld()) {
				this.gameLevel.paused = false;
			}
		}
		if ((this.keyState & 0x4000040) != 0) {
			this.gameLevel.inputHeld[3] = false;
			if (this.gameLevel.noInputHeld()) {
				this.gameLevel.paused = false;
			}
		}
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			// Number keys map to bit keyCode - 30, so KEY_NUM0 (48) clears bit 18 and KEY_NUM9
			// (57) clears bit 27.
			this.keyState &= ~(1 << keyCode - 30);
		}
		int gameAction = this.getGameAction(keyCode);
		if (gameAction >= Canvas.UP
				&& gameAction <= Canvas.GAME_D) {
			// Game actions from UP to GAME_D clear the bit at their own action number.
			this.keyState &= ~(1 << gameAction);
		}	
	}
	/** 按钮控制 */
	public final void handleCommand(int id) {
		switch (id) {
		case 0:// 恢复游戏
            for (int i = 5; i < 11; i++) {
                setSlotPaused(null, i, false);
            }
			break;
		case 1:// 重新开始本关
            for (int i = 5; i < 11; i++) {
                setSlotPaused(null, i, false);
            }
			// Restarting a chapter first reloads that chapter's stored lives, meter and score,
			// then calls startChapter.
			loadChapterSave();// 获取存档信息
			startChapter();
			break;
		case 2:
			break;
		case 3:
			// Quitting clears slots 5 to 11, one more than the play ticks, then tears down the
			// level and stops the music.
			for (int i = 5; i < 12; i++) {
				clearSlot(null, i);
			}
			TitleScreen.selected = 0;
			this.setState(3);
			gameLevel.clearLevel();
			gameLevel.releaseEnemySheets();
			gameLevel.levelPos = 0;
			try {
				if (super.music != null)
					super.music.stop();
			} catch (MediaException _ex) {
			}
			this.setState(state);
		}
	}
	/** 窗体不可见时 */
	public final void hideNotify() {
		super.hideNotify();
		// Hiding the window during live play or the stage scene drops all held directions. It also
		// suspends the tick slots and stores playState, so onPress can restore it from state 4.
		if (super.playState == 1 || super.playState == 3) {
			if (super.playState == 1 && this.gameLevel != null) {
				this.gameLevel.paused = false;
				this.gameLevel.pose = 6;
				for (int i = 0; i < 4; ++i) {
					this.gameLevel.inputHeld[i] = false;
				}
			}
			for (int i = 5; i < 11; ++i) {
				this.setSlotPaused(null, i, true);
			}
			this.savedState = super.playState;
			super.playState = 4;
		}
	}
	/** 窗体可见时 */
	public final void showNotify() {
		super.showNotify();
	}

	

	/** 读取游戏进度 */
	private void loadProgress() {
		super.judgeData.modified = false;
		super.judgeData.open();
		super.judgeData.load();
		// Only scores[0], the chapter reached, is read here; the per-chapter values are read later
		// by loadChapterSave.
		this.globalChapter = super.judgeData.scores[0];
		super.judgeData.close();
	}
	/** 获取存档信息 */
	public final void loadChapterSave() {
		super.judgeData.modified = false;
		super.judgeData.open();
		super.judgeData.load();
		// Chapter c is stored at scores[3c-2], scores[3c-1] and scores[3c]. For chapter 2 these
		// are indices 4, 5 and 6.
		this.gameLevel.lives = (byte) super.judgeData.scores[1 + (this.globalChapter - 1)
				* 3];
		this.gameLevel.meter = (byte) super.judgeData.scores[2 + (this.globalChapter - 1)
				* 3];
		this.gameLevel.score = super.judgeData.scores[3 + (this.globalChapter - 1) * 3];
		this.livesDisplay.setValue(this.gameLevel.lives - 1);
		this.scoreDisplay.setValue(this.gameLevel.score);
		super.judgeData.close();
	}
	/** 保存游戏进度 */
	public final void saveProgress() {
		super.judgeData.open();
		// scores[0] only grows: a stored chapter higher than the current one is kept.
		if (!super.judgeData.isEmpty()) {
			super.judgeData.load();
			if (super.judgeData.scores[0] < this.globalChapter) {
				super.judgeData.scores[0] = this.globalChapter;
			}
		} else {
			super.judgeData.scores[0] = this.globalChapter;
		}
		super.judgeData.scores[1 + (this.globalChapter - 1) * 3] = this.gameLevel.lives;
		super.judgeData.scores[2 + (this.globalChapter - 1) * 3] = this.gameLevel.meter;
		super.judgeData.scores[3 + (this.globalChapter - 1) * 3] = this.gameLevel.score;
		super.judgeData.save();
		super.judgeData.close();
	}
	/** 结束游戏 */
	public final void endGame() {
		this.clearSlot(null, 5);
		this.clearSlot(null, 6);
		this.clearSlot(null, 7);
		this.clearSlot(null, 8);
		this.clearSlot(null, 9);
		this.clearSlot(null, 10);
		this.curtainTop = 0;
		// The curtain starts fully open, top at 0 and bottom at the screen height, and renderEnd
		// closes it.
		this.curtainBottom = screenHeight;
		this.inputMode = 2;
		super.state = 5;
		try {
			if (super.music != null)
				super.music.stop();
		} catch (MediaException _ex) {
		}
		this.setState(state);
	}
	/** 绘制结束 */
	public final void renderEnd(Graphics g) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, this.curtainTop);
			g.fillRect(0, this.curtainBottom, screenWidth, this.curtainTop);
			// Each frame closes both edges by 8 pixels. On a 320 pixel screen the text appears
			// after 20 frames and input is enabled again.
			this.curtainTop += 8;
			this.curtainBottom -= 8;
			if (this.curtainTop >= screenHeight / 2) {
				g.setColor(0xffffff);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				if (this.won) {
				g.drawString("经过殊死搏斗你胜利了！", 27, 135, 0);

				g.drawString("按5或确定键回到主菜单！", 23, 166, 0);
				}else {
					g.drawString("你失败了！", 87, 135, 0);
					g.drawString("按5或确定键回到主菜单！", 23, 166, 0);
			}
			this.inputMode = 1;
		}
	}
	/** 按钮监听 */
	public final void onEndKey() {
		// Either of these key bits leaves the end screen through the same path as quitting from
		// the menu.
		if ((this.keyState & 0x800000) != 0
				|| (this.keyState & 0x100) != 0) {
			this.handleCommand(3);
		}
	}
}
