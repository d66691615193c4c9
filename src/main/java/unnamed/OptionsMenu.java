/*
 * Shows a 90 by 100 pixel pause-style options panel centred on the screen, with four main rows and
 * a two-row sound submenu. The owning GameScreen calls open to load the main-menu images and make
 * the panel visible, then feeds key presses through handleInput and draws it through paint. The
 * state field picks the page: 0 is the main list and 1 is the sound choice. Choosing rows 0, 1 or
 * 3 closes the panel, dropping every image, and hands the row number to the owner's handleCommand.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionsMenu extends Widget {
    public GameScreen owner;
    public Image menuImage1;
    public Image menuImage2;
    public Image musicImage1;
    public Image musicImage2;
    public SpriteSheet menuSprite1;
    public SpriteSheet menuSprite2;
    public SpriteSheet musicSprite1;
    public SpriteSheet musicSprite2;
    /**
     * Highlighted main row, from 0 to itemCount - 1.
     */
    public int cursor = 0;
    public int musicCursor = 0;
    /**
     * 0 shows the main list and 1 shows the sound submenu; handleInput and paint both branch on
     * it.
     */
    public int state;
    public int itemCount = 4;
    /**
     * Picks which sprite sheet draws the highlighted row, so flipping it changes the highlight's
     * look on the next paint.
     */
    public boolean toggleOn;
    public int left;
    public int top;
    /**
     * Sprite offsets inside the panel; paint resets them for each page before drawing.
     */
    public int itemX;
    public int itemY;
    public int rowHeight;

    public OptionsMenu(GameScreen screen) {
        owner = screen;
        visible = false;
        // Centres the fixed 90 by 100 frame; on a 240 by 320 screen this gives left 75 and top
        // 110.
        left = (GameCore.screenWidth - 90) / 2;
        top = (GameCore.screenHeight - 100) / 2;
        x = left;
        y = top;
        rowHeight = 22;
    }

    public final void onEvent(int type, int data) {
        switch (type) {
            case 0:
                toggleOn = !toggleOn;
                break;
        }
    }

    /**
     * Images are loaded only when null, so reopening after close reloads them. If createImage
     * fails, the image stays null and is still passed to SpriteSheet.
     */
    public final void open() {
        if (menuImage1 == null) {
            try {
                menuImage1 = Image.createImage("/res/tBAA/secmenu1.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
            menuSprite1 = new SpriteSheet(menuImage1, 1, 4);
        }

        if (menuImage2 == null) {
            try {
                menuImage2 = Image.createImage("/res/tBAA/secmenu2.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
            menuSprite2 = new SpriteSheet(menuImage2, 1, 4);
        }

        cursor = 0;
        // Entering the submenu through row 2 later overwrites this from owner.soundOn.
        musicCursor = SoundMenu.selection;
        state = 0;
        visible = true;
        owner.scheduleSlot(this, 0, 500);
    }

    /**
     * Releases all eight image and sprite references so the menu holds no graphics while hidden.
     */
    private void close() {
        visible = false;
        owner.clearSlot(this, 0);
        menuImage1 = null;
        menuSprite1 = null;
        menuImage2 = null;
        menuSprite2 = null;
        musicImage1 = null;
        musicSprite1 = null;
        musicImage2 = null;
        musicSprite2 = null;
    }

    public final void handleInput() {
        if (!visible) {
            return;
        }
        int keys = owner.keyState;
        if (state == 0) {
            if ((keys & GameCanvas.KEY_SOFT1) != 0) {
                handleSelection(cursor);
            } else if ((keys & GameCanvas.KEY_SOFT2) != 0) {
                handleSelection(0);
            } else if ((keys & 0x100002) != 0) {
                // Wraps at both ends, so moving up from row 0 lands on row 3 and moving down from
                // row 3 gives (3 + 1) % 4 = 0.
                cursor = (cursor > 0) ? cursor - 1 : itemCount - 1;
            } else if ((keys & 0x4000040) != 0) {
                cursor = (cursor + 1) % itemCount;
            } else if ((keys & 0x800100) != 0) {
                handleSelection(cursor);
            }
        } else if (state == 1) {
            if ((keys & GameCanvas.KEY_SOFT1) != 0) {
                applySound();
            } else if ((keys & GameCanvas.KEY_SOFT2) != 0) {
                // Backs out to the main list without applying the sound choice.
                state = 0;
            } else if ((keys & 0x100002) != 0) {
                musicCursor = musicCursor > 0 ? musicCursor - 1 : 1;
            } else if ((keys & 0x4000040) != 0) {
                musicCursor = (musicCursor + 1) % 2;
            } else if ((keys & 0x800100) != 0) {
                applySound();
            }
        }
    }

    public final void paint(Graphics g, int layer) {
        if (!visible) {
            return;
        }

        // Frame border
        g.setColor(9787443);
        g.fillRect(left, top, 90, 100);
        g.setColor(6435606);
        g.fillRect(left + 2, top + 2, 86, 96);
        g.setColor(11366733);
        g.fillRect(left + 4, top + 4, 82, 92);
        g.setColor(9787443);

        if (state == 0) {
            // Menu item backgrounds
            for (int i = 0; i < 4; i++) {
                // Rows are 20 pixels tall on a 22-pixel pitch, matching rowHeight used for the
                // sprites.
                g.fillRect(left + 7, top + 7 + 22 * i, 76, 20);
            }
            itemX = 11;
            itemY = 9;
            for (int i = 0; i < 4; i++) {
                // Other rows always come from menuSprite1. The highlighted row is drawn once
                // afterwards, so with cursor 2 it lands at y + 9 + 44.
                if (i != cursor) {
                    menuSprite1.drawFrame(g, i, x + itemX, y + itemY + i * rowHeight);
                }
            }
            if (toggleOn) {
                menuSprite1.drawFrame(g, cursor, x + itemX, y + itemY + cursor * rowHeight);
            } else {
                menuSprite2.drawFrame(g, cursor, x + itemX, y + itemY + cursor * rowHeight);
            }
        } else if (state == 1) {
            // Submenu backgrounds
            for (int i = 0; i < 2; i++) {
                // Backgrounds at top + 29 and top + 51 reuse the slots of main rows 1 and 2.
                g.fillRect(left + 7, top + 29 + 22 * i, 76, 20);
            }
            itemX = 17;
            itemY = 31;

            // Submenu images load lazily on the first paint of state 1, and close drops them.
            if (musicImage1 == null) {
                try {
                    musicImage1 = Image.createImage("/res/tBAA/music1.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                musicSprite1 = new SpriteSheet(musicImage1, 1, 2);
            }
            if (musicImage2 == null) {
                try {
                    musicImage2 = Image.createImage("/res/tBAA/music2.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                musicSprite2 = new SpriteSheet(musicImage2, 1, 2);
            }

            if (musicCursor == 0) {
                if (toggleOn) {
                    musicSprite1.drawFrame(g, 0, x + itemX, y + itemY);
                } else {
                    musicSprite2.drawFrame(g, 0, x + itemX, y + itemY);
                }
                musicSprite1.drawFrame(g, 1, x + itemX, y + itemY + rowHeight);
            } else if (musicCursor == 1) {
                musicSprite1.drawFrame(g, 0, x + itemX, y + itemY);
                if (toggleOn) {
                    musicSprite1.drawFrame(g, 1, x + itemX, y + itemY + rowHeight);
                } else {
                    musicSprite2.drawFrame(g, 1, x + itemX, y + itemY + rowHeight);
                }
            }
        }
    }

    /**
     * Rows 0, 1 and 3 call close before handleCommand, so the panel is already hidden when the
     * owner acts. Row 2 stays open and switches page.
     */
    private void handleSelection(int item) {
        switch (item) {
            case 0:
                close();
                owner.playState = 1;
                owner.handleCommand(item);
                break;
            case 1:
                close();
                owner.handleCommand(item);
                break;
            case 2:
                musicCursor = owner.soundOn ? 1 : 0;
                state = 1;
                break;
            case 3:
                close();
                // TitleScreen.selected is reset before the owner handles row 3.
                TitleScreen.selected = 0;
                owner.handleCommand(item);
                break;
        }
    }

    private void applySound() {
        // Returns to the main list first. Sound row 0 then stores 1 in both SoundMenu fields and
        // turns sound on, and row 1 stores 0 and turns it off.
        state = 0;
        if (musicCursor == 0) {
            SoundMenu.selection = 1;
            SoundMenu.soundSetting = 1;
            owner.setSound(true);
        } else if (musicCursor == 1) {
            SoundMenu.selection = 0;
            SoundMenu.soundSetting = 0;
            owner.setSound(false);
        }
    }
}
