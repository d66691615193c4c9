/*
 * Full-screen about box built on TextLabel with fixed text. It stays hidden until show() is
 * called. While visible, each paint draws a framed background, then the text, then reads the
 * canvas key bitmask to scroll or close. Closing hides it and asks the title screen to reload its
 * assets.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class AboutPanel extends TextLabel {

    public static String ABOUT_TEXT = "名称：审判者\n版本号：V1.0\n发行商：\n示例游戏发行商\n客服电话：\n000-00000000\n客服邮箱：\nservice@publisher.example\n网址：\nhttp://www.publisher.example";
    public GameCore core;

    public AboutPanel(GameCore core) {
        // Text area is inset 5 px per side horizontally and 7 px vertically; this screenHeight -
        // 14 height is also the visible span used by the down-scroll limit below.
        super(ABOUT_TEXT, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), GameCore.screenWidth - 10,
                GameCore.screenHeight - 14);
        setAlign(Graphics.HCENTER | Graphics.VCENTER);
        setPosition(GameCore.screenWidth / 2, GameCore.screenHeight / 2);
        color = 0xf5dc08;
        this.core = core;
        visible = false;
    }

    public final void show() {
        visible = true;
    }

    private void hide() {
        visible = false;
    }

    public final void paint(Graphics graphics, int layer) {
        if (!visible) {
            return;
        }
        // Resets the clip to the whole screen because TextLabel.paint only narrows the existing
        // clip with clipRect.
        graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        graphics.setColor(0xfbc74d);
        graphics.drawRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        graphics.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        graphics.setColor(0x61620a);
        graphics.drawRect(2, 2, GameCore.screenWidth - 5, GameCore.screenHeight - 5);
        graphics.fillRect(2, 2, GameCore.screenWidth - 5, GameCore.screenHeight - 5);
        super.paint(graphics, layer);
        int keys = core.keyState;
        // While the left soft key is held, no other key is handled.
        if ((keys & GameCanvas.KEY_SOFT1) != 0) {
            return;
        }
        if ((keys & GameCanvas.KEY_SOFT2) != 0) {
            hide();
            core.titleScreen.loadAssets();
            return;
        }
        // 上键或数字键2
        if ((keys & 0x2) != 0 || (keys & 0x100000) != 0) {
            if (scrollY > 0) {
                super.scroll(-4);
            }
            return;
        }
        // 下键或数字键8
        if (((keys & 0x40) != 0 || (keys & 0x4000000) != 0)
                && scrollY + GameCore.screenHeight - 14 < contentHeight) {
            // Scrolls 4 px per painted frame and stops once the bottom of the visible area,
            // scrollY + screenHeight - 14, reaches contentHeight.
            super.scroll(4);
        }
    }
}
