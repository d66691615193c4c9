/*
 * Runs the screens around each chapter through a byte state code. State 0 scrolls the backdrop
 * story, 1 picks a chapter, 2 shows a loading bar filled by a separate thread, and 3 animates two
 * backdrop halves closing, shaking and parting. States 4 and 6 close black letterbox bars, 5 plays
 * a chapter's dialogue lines beside a portrait, and 7 shows the chapter-end message. enterState
 * initialises states 0, 1, 2, 3 and 6; update advances the animation, grow extends the sign reveal
 * and render draws. handleInput acts on the game's key state and then clears it. loadAssets must
 * run first, because the other methods use the sprite sheets and the dialog object it creates.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageScene {
    private GameScreen game = null;
    public LoadingBar loadingBar = null;
    public ScrollingText dialog = null;
    private Thread thread = null;
    private Image backTopImage = null;
    private Image backBottomImage = null;
    private Image signImage = null;
    private Image levelNumImage = null;
    private SpriteSheet levelNumSprite = null;
    private Image headImage = null;
    public SpriteSheet headSprite = null;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Dialogue text per chapter, indexed by globalChapter - 1 and by a line index that keeps
     * counting across a chapter's dialogue steps.
     */
    private static final String[][] dialogLines = {
        {
            "你想毁掉“克雷”病毒，简直是痴心妄想，先把我打倒再说吧。",
            "识相的话就把路让开。",
            "哈哈。你在吓我吗？那就来吧。"
        },
        {
            "看来你审判者的称号名不虚传啊！竟然到我这里了。",
            "废话少说，赶快让开路。",
            "哈哈。你在做梦吗？休想。",
            "哼。看来只有硬闯过去了。"
        },
        {
            "我们两个和起来看你还怎么过去。",
            "哈哈。一群乌合之众。",
            "别口出狂言，小心风大扇了舌头！",
            "那就走着瞧吧。",
            "看来你是最终的“克雷”病毒的产物了？",
            "血，我喜欢嗜血的感觉。快过来让我吃了你。",
            "这病毒太可怕了。一定要把它毁了。"
        }
    };
    // Per stage and step: whether a dialogue scene follows the curtain animation
    private static final boolean[][] hasDialogue = {
        {true, false},
        {true, false},
        {true, false, true}
    };
    // Per stage and step: the index of the dialogue's last line
    private static final byte[][] lastLines = {
        {2},
        {3},
        {3, 3, 6}
    };
    private byte stepIndex = 0;
    private byte lineIndex = 0;
    // Head portrait frame shown for each dialogue line
    private static final byte[][] frameIndexes = {
        {0, 3, 0},
        {1, 3, 1, 3},
        {0, 3, 1, 3, 3, 2, 3}
    };
    /**
     * Chapter-end messages, picked by globalChapter - 1 when state 6 finishes closing its bars.
     */
    private static final String[] endMessages = {
        "恭喜你过关了！",
        "下一关有更惊险的挑战。加油啊！完成使命。"
    };
    public byte state = 0;
    private byte selected = 0;
    private byte levelCount = 0;
    /**
     * In state 3 curtainTop and curtainBottom are the y positions of the two backdrop halves; in
     * states 4 to 7 they are the inner edges of the black bars.
     */
    private int curtainTop = 0;
    private int curtainBottom = 0;
    private byte curtainSpeed = 0;
    private boolean opened = false;
    private boolean wobble = false;
    private boolean closing = false;
    private byte frameCount = 0;
    private boolean waitingConfirm = false;
    private boolean blinkOn = false;
    private short backHeight = 0;
    /**
     * progress is the revealed width of the sign, in pixels.
     */
    private byte progress = 0;
    private byte signWidth = 0;
    private byte signHeight = 0;
    private byte levelX = 0;
    private byte levelNumWidth = 0;

    public StageScene(GameScreen game) {
        this.game = game;
    }

    public final void loadAssets() {
        backTopImage = GameUtil.loadImage("other/backa.png");
        backBottomImage = GameUtil.loadImage("other/backb.png");
        // Kept so the closing curtain can snap the bottom half relative to the screen's bottom
        // edge.
        backHeight = (short)backBottomImage.getHeight();
        signImage = GameUtil.loadImage("other/sign.png");
        signWidth = (byte)signImage.getWidth();
        signHeight = (byte)signImage.getHeight();
        levelNumImage = GameUtil.loadImage("other/levelnum.png");
        levelNumSprite = new SpriteSheet(levelNumImage, 5, 1);
        levelNumWidth = (byte)levelNumSprite.tileWidth;
        // Centres a label three tiles wide. For example, a 176-pixel screen with 16-pixel tiles
        // gives (176 - 48) / 2 = 64.
        levelX = (byte)((GameCore.screenWidth - levelNumWidth * 3) / 2);
        GameUtil.unloadImage("other/levelnum.png");
        levelNumImage = null;
        headImage = GameUtil.loadImage("other/head.png");
        headSprite = new SpriteSheet(headImage, 4, 1);
        GameUtil.unloadImage("other/head.png");
        headImage = null;
        // One text object serves the story scroll, the dialogue lines and the end message;
        // enterState and update re-lay it out for each use.
        dialog = new ScrollingText("", null, 6, 0, GameCore.screenWidth, GameCore.screenHeight);
        dialog.color = 16777215;
        dialog.show();
    }

    public final void enterState() {
        if (state == 0) {
            // The story starts 180 pixels down, and update scrolls it upward.
            dialog.scrollY = 180;
            dialog.setLayout(6, 0, GameCore.screenWidth);
            dialog.setText(dialog.readSegment("/res/data/backdrop.txt", 0));
            return;
        }
        if (state == 1) {
            selected = 0;
            // Only chapters 1 to globalChapter are listed, so levelCount equals the number of
            // rows.
            levelCount = (byte)game.globalChapter;
            return;
        }
        if (state == 2) {
            // selected becomes the zero-based chapter number so the loading screen shows the
            // chosen chapter's digit.
            selected = (byte)(game.globalChapter - 1);
            loadingBar = new LoadingBar(game);
            lineIndex = 0;
            stepIndex = 0;
            progress = 3;
            waitingConfirm = false;
            // The loading bar runs on its own thread, and render draws its progress every frame in
            // state 2.
            thread = new Thread(loadingBar);
            thread.start();
            return;
        }
        if (state == 3) {
            // The top half starts 100 pixels above the screen and the bottom half 30 pixels above
            // the bottom edge, both with zero speed.
            curtainTop = -100;
            curtainBottom = GameCore.screenHeight - 30;
            curtainSpeed = 0;
            frameCount = 0;
            closing = true;
            opened = false;
            wobble = false;
            return;
        }
        if (state == 6) {
            // The letterbox bars start 30 pixels deep at the top and 0 pixels deep at the bottom.
            curtainTop = 30;
            curtainBottom = GameCore.screenHeight;
        }
    }

    public final void grow() {
        // progress grows by 3 per call until it reaches signWidth. With a 20-pixel sign it runs 3,
        // 6, ..., 18, 21 and then stops, so it can pass the width by at most 2.
        if ((state == 1 || state == 3) && progress < signWidth) {
            progress = (byte)(progress + 3);
        }
    }

    public final void update() {
        if (state == 0) {
            // The story scrolls 2 pixels per update, or 6 while bits 0x4000040 are held. Loading
            // starts once scrollY reaches 100 - contentHeight, for example -300 for content 400
            // pixels tall.
            dialog.scrollY = dialog.scrollY - 2;
            if ((game.keyState & 0x4000040) != 0) {
                dialog.scrollY = dialog.scrollY - 4;
            }
            if (dialog.scrollY <= -dialog.contentHeight + 100) {
                state = 2;
                enterState();
                return;
            }
        } else if (state == 3) {
            // Backdrop halves slide together, shake a few frames, then slide apart
            if (closing) {
                if (!opened) {
                    // Speed grows by one each update, so the halves move 0, 5, 10, 15 ... pixels.
                    // Starting from -100, the top reaches 0 after seven updates (5 × 21 = 105).
                    curtainTop += curtainSpeed * 5;
                    curtainBottom -= curtainSpeed * 5;
                    ++curtainSpeed;
                    if (curtainTop >= 0) {
                        opened = true;
                        // The top half snaps 4 pixels above the screen top, and the bottom half
                        // snaps 4 pixels lower than flush with the screen bottom, ready for the
                        // shake.
                        curtainTop = -4;
                        curtainBottom = GameCore.screenHeight - backHeight + 4;
                        return;
                    }
                } else {
                    // The shake alternates 2-pixel moves, starting downward, for five updates. It
                    // then switches to opening with the speed reset to 0.
                    if (wobble) {
                        curtainTop -= 2;
                        curtainBottom -= 2;
                        wobble = false;
                    } else {
                        curtainTop += 2;
                        curtainBottom += 2;
                        wobble = true;
                    }
                    ++frameCount;
                    if (frameCount >= 5) {
                        opened = false;
                        closing = false;
                        curtainSpeed = 0;
                        return;
                    }
                }
            } else {
                // Opening reuses the accelerating speed. When the bottom half is back at
                // screenHeight - 30, stepIndex advances and hasDialogue chooses between the
                // letterbox dialogue and a return to play.
                curtainTop -= curtainSpeed * 5;
                curtainBottom += curtainSpeed * 5;
                ++curtainSpeed;
                if (curtainBottom >= GameCore.screenHeight - 30) {
                    ++stepIndex;
                    if (hasDialogue[game.globalChapter - 1][stepIndex - 1]) {
                        curtainTop = 30;
                        curtainBottom = GameCore.screenHeight;
                        state = 4;
                        return;
                    }
                    // The scene's own state stays 3 here; play resumes through the game's
                    // playState and inputMode.
                    game.playState = 1;
                    game.inputMode = 1;
                    return;
                }
            }
        } else if (state == 4) {
            // From 30, at five pixels per update, the top bar reaches 70 after eight updates, and
            // the bottom bar is then 40 pixels deep.
            curtainTop += 5;
            curtainBottom -= 5;
            if (curtainTop >= 70) {
                state = 5;
                waitingConfirm = false;
                dialog.setLayout(30, 0, GameCore.screenWidth - 30);
                dialog.setText(dialogLines[game.globalChapter - 1][lineIndex]);
                return;
            }
        } else if (state == 5) {
            // Each update reveals more of the line. Once it has finished, blinkOn flips on every
            // update so the prompt drawn by render flashes.
            dialog.advance();
            if (!dialog.scrolling) {
                waitingConfirm = true;
            }
            if (waitingConfirm) {
                blinkOn = !blinkOn;
                return;
            }
        } else if (state == 6) {
            curtainTop += 5;
            curtainBottom -= 5;
            if (curtainTop >= 70) {
                state = 7;
                waitingConfirm = false;
                dialog.setLayout(6, 0, GameCore.screenWidth);
                // The end message uses the same layout as the story text.
                dialog.setText(endMessages[game.globalChapter - 1]);
                return;
            }
        } else if (state == 7) {
            dialog.advance();
            if (!dialog.scrolling) {
                waitingConfirm = true;
            }
            if (waitingConfirm) {
                blinkOn = !blinkOn;
            }
        }
    }

    public final void render(Graphics graphics, int layer) {
        if (state == 0) {
            graphics.setColor(3484174);
            graphics.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
            dialog.renderLines(graphics);
            return;
        }
        if (state == 1) {
            graphics.setColor(3484174);
            graphics.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
            for (int i = 0; i < levelCount; ++i) {
                // Each row shows frames 0 and 1 followed by digit frame i + 2. Rows are 30 pixels
                // apart, starting at y 120.
                levelNumSprite.drawFrame(graphics, 0, levelX, 120 + i * 30);
                levelNumSprite.drawFrame(graphics, 1, levelX + levelNumWidth, 120 + i * 30);
                levelNumSprite.drawFrame(graphics, i + 2, levelX + levelNumWidth * 2, 120 + i * 30);
            }
            int signY = 120 + selected * 30;
            // The clip shows only the first progress pixels of the sign, which sits left of the
            // highlighted row, so the sign grows in from its left edge. Anchor 20 is TOP | LEFT,
            // and the clip is then reset to the full screen.
            graphics.clipRect(levelX - signWidth, signY, progress, signHeight);
            graphics.drawImage(signImage, levelX - signWidth, signY, 20);
            graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
            return;
        }
        if (state == 2) {
            graphics.setColor(3484174);
            graphics.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
            levelNumSprite.drawFrame(graphics, 0, levelX, 148);
            levelNumSprite.drawFrame(graphics, 1, levelX + levelNumWidth, 148);
            levelNumSprite.drawFrame(graphics, selected + 2, levelX + levelNumWidth * 2, 148);
            loadingBar.renderProgress(graphics);
            return;
        }
        if (state == 3) {
            graphics.drawImage(backTopImage, 0, curtainTop, 0x14);
            graphics.drawImage(backBottomImage, 0, curtainBottom, 0x14);
            return;
        }
        if (state == 4) {
            graphics.setColor(0);
            // Black bars cover everything above curtainTop and below curtainBottom, leaving a band
            // in the middle for the text.
            graphics.fillRect(0, 0, GameCore.screenWidth, curtainTop);
            graphics.fillRect(0, curtainBottom, GameCore.screenWidth, GameCore.screenHeight - curtainBottom);
            return;
        }
        if (state == 5) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCore.screenWidth, curtainTop);
            graphics.fillRect(0, curtainBottom, GameCore.screenWidth, GameCore.screenHeight - curtainBottom);
            // frameIndexes has the same shape as dialogLines, so lineIndex picks the portrait for
            // the current line.
            headSprite.drawFrame(graphics, frameIndexes[game.globalChapter - 1][lineIndex], 0, 0);
            graphics.setColor(16777215);
            graphics.setFont(font);
            dialog.render(graphics);
            // The prompt is drawn only after the text has finished, and only on updates where
            // blinkOn is set.
            if (waitingConfirm && blinkOn) {
                graphics.drawString("按5或确定键", 65, GameCore.screenHeight - 25, 0);
                return;
            }
        } else {
            if (state == 6) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCore.screenWidth, curtainTop);
                graphics.fillRect(0, curtainBottom, GameCore.screenWidth, GameCore.screenHeight - curtainBottom);
                return;
            }
            if (state == 7) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCore.screenWidth, curtainTop);
                graphics.fillRect(0, curtainBottom, GameCore.screenWidth, GameCore.screenHeight - curtainBottom);
                dialog.render(graphics);
                if (waitingConfirm && blinkOn) {
                    graphics.drawString("按5或确定键", 65, GameCore.screenHeight - 25, 0);
                }
            }
        }
    }

    public final void handleInput() {
        if (state == 0) {
            int keyState = game.keyState;
            // The confirm bits or the first soft key skip the story and go straight to loading.
            if ((keyState & 0x800100) != 0 || (keyState & GameCanvas.KEY_SOFT1) != 0) {
                state = 2;
                enterState();
            }
        } else if (state == 1) {
            int keyState = game.keyState;
            // Up wraps from row 0 to the last listed chapter, and down wraps by modulo. Each move
            // resets progress to 3 so the sign reveal plays again.
            if ((keyState & 0x100002) != 0) {
                if (selected > 0) {
                    selected = (byte)(selected - 1);
                } else {
                    selected = (byte)(levelCount - 1);
                }
                progress = 3;
            } else if ((keyState & 0x4000040) != 0) {
                selected = (byte)((selected + 1) % levelCount);
                progress = 3;
            } else if ((keyState & 0x800100) != 0 || (keyState & GameCanvas.KEY_SOFT1) != 0) {
                // selected is zero-based, so row 0 picks chapter 1.
                game.globalChapter = selected + 1;
                game.loadChapterSave();
                state = 2;
                enterState();
            } else if ((keyState & GameCanvas.KEY_SOFT2) != 0) {
                game.handleCommand(3);
            }
        } else if (state == 5) {
            if ((game.keyState & 0x800100) != 0) {
                // The first confirm press completes a line that is still scrolling; the next press
                // moves on.
                if (waitingConfirm) {
                    waitingConfirm = false;
                    // When the current line is the step's last one per lastLines, lineIndex still
                    // advances. The next dialogue step in this chapter then starts at the
                    // following line, and play resumes.
                    if (lineIndex >= lastLines[game.globalChapter - 1][stepIndex - 1]) {
                        ++lineIndex;
                        game.playState = 1;
                        game.inputMode = 1;
                    } else {
                        ++lineIndex;
                        dialog.setText(dialogLines[game.globalChapter - 1][lineIndex]);
                    }
                } else {
                    dialog.skipToEnd();
                    waitingConfirm = true;
                }
            }
        } else if (state == 7 && (game.keyState & 0x800100) != 0) {
            if (waitingConfirm) {
                waitingConfirm = false;
                // The chapter number is raised before saving, so the saved progress points at the
                // next chapter.
                ++game.globalChapter;
                game.saveProgress();
                game.startChapter();
            } else {
                dialog.skipToEnd();
                waitingConfirm = true;
            }
        }
        // Clearing the key state in every state means each key press is handled only once.
        game.keyState = 0;
    }
}
