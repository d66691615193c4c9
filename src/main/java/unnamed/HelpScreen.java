/*
 * Full-screen help panel that shows the fixed help text in a scrollable label over a two-tone
 * frame. It stays hidden until open() is called. While it is visible, each paint call both draws
 * the panel and reads the game's current key state, then scrolls the text or closes the panel and
 * reloads the title screen's assets.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class HelpScreen extends TextLabel {
    public static String helpText =
        "游戏帮助：\n"
        + "2030年生物技术发展的非常发达。保护伞公司掌握着最尖端的科技，公司秘密研究出了一种叫做“克雷”的病毒，它可以使人的力量发挥到极限，成为疯狂的杀人机器。代号为“审判者”的特工接到毁灭“克雷”病毒的任务。\n"
        + "按键说明：\n"
        + "键0  舍血保命招，打到敌人时自己会减血\n"
        + "键1  人物向左跳踢\n"
        + "键3  人物向右跳踢\n"
        + "上或键2  人物向上行走\n"
        + "下或键8  人物向下行走\n"
        + "左或键4  人物向左行走\n"
        + "右或键6  人物向右行走\n"
        + "确定或键5  攻击和确定\n"
        + "连续按确定或5键 连续攻击\n"
        + "左软键  菜单或确定\n"
        + "右软键  返回";
    public GameCore game;

    public HelpScreen(GameCore gameCanvas) {
        // The label area is 10 pixels narrower and 14 pixels shorter than the screen. The same 14
        // appears in the scroll limit in paint.
        super(helpText, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), GameCore.screenWidth - 10, GameCore.screenHeight - 14);
        setAlign(Graphics.HCENTER | Graphics.VCENTER);
        // With the centre anchor, placing the label at the screen's midpoint leaves a 5-pixel
        // margin left and right and a 7-pixel margin top and bottom.
        setPosition(GameCore.screenWidth / 2, GameCore.screenHeight / 2);
        color = 16112648;
        game = gameCanvas;
        visible = false;
    }

    public final void open() {
        visible = true;
    }

    private void close() {
        visible = false;
    }

    public final void paint(Graphics graphics, int layer) {
        if (visible) {
            graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
            graphics.setColor(16500557);
            graphics.drawRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
            graphics.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
            graphics.setColor(6382090);
            graphics.drawRect(2, 2, GameCore.screenWidth - 5, GameCore.screenHeight - 5);
            graphics.fillRect(2, 2, GameCore.screenWidth - 5, GameCore.screenHeight - 5);
            // The label is drawn after the two filled rectangles so the text sits on top of the
            // frame.
            super.paint(graphics, layer);
            int keyState = game.keyState;
            // Key handling lives in paint, so it runs once per frame while the panel is visible.
            // The first soft key does nothing here.
            if ((keyState & GameCanvas.KEY_SOFT1) != 0) {
                return;
            }
            if ((keyState & GameCanvas.KEY_SOFT2) != 0) {
                close();
                game.titleScreen.loadAssets();
                return;
            }
            // Scrolling stops at both ends and moves 8 pixels per step. It goes back only while
            // scrollY is above 0, and forward only while scrollY + screenHeight - 14, the bottom
            // edge of the shorter viewport, is still below contentHeight.
            if ((keyState & 0x2) != 0 || (keyState & 0x100000) != 0) {
                if (scrollY > 0) {
                    super.scroll(-8);
                    return;
                }
            } else if ((keyState & 0x40) != 0 || (keyState & 0x4000000) != 0) {
                if (scrollY + GameCore.screenHeight - 14 < contentHeight) {
                    super.scroll(8);
                    return;
                }
                return;
            }
        }
    }
}
