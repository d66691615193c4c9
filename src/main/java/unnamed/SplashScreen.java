/*
 * Two-image splash sequence. Once start() makes it visible, each paint fills the screen white and
 * centres the first image for 30 frames, then the second image for 30, counting painted frames
 * rather than time. After the second run it unloads both images and calls owner.setState(2).
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Widget {

    public static int PHASE_LOGO  = 0;
    public static int PHASE_ITEMS = 1;
    private int phase;
    public GameCore owner;
    public Image logoImage;
    public Image itemImage;
    public int   logoFrames;
    public int   itemFrames;
    
    public SplashScreen(GameCore owner) {
        this.owner = owner;
        // Both images load once here; releaseImages unloads them by the same paths and drops the
        // references.
        this.logoImage = GameUtil.loadImage("tBAA/monternet.png");
        this.itemImage = GameUtil.loadImage("tBAA/baibaoxiang.png");
    }
    
    public final void start() {
        visible = true;
        phase = PHASE_LOGO;
        logoFrames = 0;
        itemFrames = 0;
    }

    private void releaseImages() {
        GameUtil.unloadImage("tBAA/monternet.png");
        GameUtil.unloadImage("tBAA/baibaoxiang.png");
        logoImage = null;
        itemImage = null;
    }
    
    public final void paint(Graphics g, int layer) {
        if(!visible) {
            return;
        }
        if(phase == PHASE_LOGO) {
            if(logoFrames < 30) {
                g.setColor(0xffffff);
                g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                g.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                g.drawImage(logoImage, GameCore.screenWidth/2, GameCore.screenHeight/2, Graphics.HCENTER|Graphics.VCENTER);
                logoFrames++;
                return;
            } 
            else {
                // The frame that switches phase paints nothing, so the first image shows for
                // exactly 30 paints.
                phase = PHASE_ITEMS;
                return;
            }
        }
        if(phase == PHASE_ITEMS) {
            if(itemFrames < 30) {
                g.setColor(0xffffff);
                g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                g.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                g.drawImage(itemImage, GameCore.screenWidth/2, GameCore.screenHeight/2, Graphics.HCENTER|Graphics.VCENTER);
                itemFrames++;
                return;
            } 
            else {
                // Runs on the 31st paint of this phase; the counters are reset only by start().
                releaseImages();
                owner.setState(2);
            }
        }
    }
    
    public final void onEvent(int type, int time) {
    }
}
