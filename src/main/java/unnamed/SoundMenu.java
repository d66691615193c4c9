package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Two-option sound menu drawn over the title image: row 0 turns sound on and row 1 turns it off.
 * show() frees the title menu's images, loads two sprite sheets and schedules timer slot 0. Each
 * time that slot fires, onEvent flips a blink flag that picks which sheet paints the highlighted
 * row. handleInput moves the wrapping selection and confirms or cancels. Both paths call hide(),
 * which clears the slot and drops the sheets, then set the game to state 3 and reload the title
 * screen's assets.
 */
public final class SoundMenu extends Widget {
    public GameCore game = null;
    public Image soundOnImage;
    public Image soundOffImage;
    public SpriteSheet soundOnSprite;
    public SpriteSheet soundOffSprite;
    /**
     * selection and soundSetting are static, so they persist across menu instances.
     * confirmSelection stores soundSetting as 1 for on and 0 for off.
     */
    public static int selection;
    public int optionCount = 2;
    /**
     * This is a blink phase toggled by the timer slot, not the game's sound flag. It only selects
     * which sheet paints the highlighted row.
     */
    public boolean soundOn;
    public static int soundSetting;
    public int optionX = 146;
    public int optionY = 122;
    public int optionSpacing = 19;

    static {
        selection = 0;
        soundSetting = 1;
    }

    public SoundMenu(GameCore gameCanvas) {
        game = gameCanvas;
        visible = false;
    }

    public final void onEvent(int slot, int time) {
        if (slot == 0) {
            soundOn = !soundOn;
        }
    }

    public final void show() {
        game.titleScreen.menuImage = null;
        game.titleScreen.menuSprite = null;
        game.titleScreen.menuImageSelected = null;
        game.titleScreen.menuSpriteSelected = null;
        if (soundOnImage == null) {
            try {
                soundOnImage = Image.createImage("/res/tBAA/music1.png");
            } catch (IOException e) {
                e.printStackTrace();
            }

            soundOnSprite = new SpriteSheet(soundOnImage, 1, 2);
        }

        if (soundOffImage == null) {
            try {
                soundOffImage = Image.createImage("/res/tBAA/music2.png");
            } catch (IOException e) {
                e.printStackTrace();
            }

            soundOffSprite = new SpriteSheet(soundOffImage, 1, 2);
        }

        visible = true;
        game.scheduleSlot(this, 0, 500);
        // The highlight starts on row 1 when the game's sound is on and on row 0 when it is off.
        selection = game.soundOn ? 1 : 0;
        game.keyState = 0;
    }

    private void hide() {
        visible = false;
        game.clearSlot(this, 0);
        soundOnImage = null;
        soundOnSprite = null;
        soundOffImage = null;
        soundOffSprite = null;
    }

    public final void paint(Graphics g, int layer) {
        if (visible) {
            // The title image is loaded on the first paint and drawn only from the next paint on.
            // If loading fails it stays null and is retried on every paint.
            if (game.titleScreen.titleImage == null) {
                try {
                    game.titleScreen.titleImage = Image.createImage("/res/tBAA/title.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                g.drawImage(game.titleScreen.titleImage, 0, 0, 0);
            }

            // The highlighted row takes the frame equal to its row index from whichever sheet the
            // blink phase chooses. The other row always takes its own frame from the on sheet.
            // Rows sit at optionY + row * optionSpacing, which gives y 122 and y 141.
            if (selection == 0) {
                if (soundOn) {
                    soundOnSprite.drawFrame(g, 0, optionX, optionY + selection * optionSpacing);
                } else {
                    soundOffSprite.drawFrame(g, 0, optionX, optionY + selection * optionSpacing);
                }

                soundOnSprite.drawFrame(g, 1, optionX, optionY + 1 * optionSpacing);
            } else if (selection == 1) {
                if (soundOn) {
                    soundOnSprite.drawFrame(g, 1, optionX, optionY + selection * optionSpacing);
                } else {
                    soundOffSprite.drawFrame(g, 1, optionX, optionY + selection * optionSpacing);
                }

                soundOnSprite.drawFrame(g, 0, optionX, optionY + 0 * optionSpacing);
            }
        }

    }

    public final void handleInput() {
        if (visible) {
            int keyState = game.keyState;
            if ((keyState & GameCanvas.KEY_SOFT1) != 0) {
                this.confirmSelection();
            } else if ((keyState & GameCanvas.KEY_SOFT2) != 0) {
                this.cancelSelection();
            } else if ((keyState & 0x100002) != 0) {
                if (selection > 0) {
                    --selection;
                } else {
                    selection = optionCount - 1;
                }
            } else if ((keyState & 0x4000040) != 0) {
                selection = (selection + 1) % optionCount;
            } else if ((keyState & 0x800100) != 0) {
                this.confirmSelection();
            }

        }
    }

    /**
     * After the choice is applied, the selection is flipped to the other row.
     */
    private void confirmSelection() {
        if (selection == 0) {
            soundSetting = 1;
            game.setSound(true);
            selection = 1;
        } else if (selection == 1) {
            soundSetting = 0;
            game.setSound(false);
            selection = 0;
        }

        this.hide();
        game.state = 3;
        game.titleScreen.loadAssets();
    }

    /**
     * Cancel sets the selection back from the stored soundSetting without touching the game's
     * sound.
     */
    private void cancelSelection() {
        if (soundSetting == 0) {
            selection = 0;
        } else if (soundSetting == 1) {
            selection = 1;
        }

        this.hide();
        game.state = 3;
        game.titleScreen.loadAssets();
    }
}
