/*
 * Reloads a level on a worker thread while the render thread animates a progress bar. run raises
 * progress, the target width, in steps of 10 between loader calls, and sets ready once all calls
 * are done. Each renderProgress call draws the bar and moves displayProgress 5 pixels toward the
 * target. When the drawn bar has caught up and ready is set, it switches the stage scene to state
 * 3.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LoadingBar implements Runnable
{
  private StageScene scene = null;
  
  private GameLevel loader = null;
  
  /**
   * The target fill width in pixels, out of the bar's 100-pixel interior; displayProgress is the
   * width actually drawn.
   */
  private short progress;
  
  private short displayProgress;
  
  private boolean ready;
  
  public LoadingBar(GameScreen screen)
  {
    this.scene = screen.stageScene;
    this.loader = screen.gameLevel;
  }
  
  public final void run()
  {
    // Starting at 50 with four steps of 10 reaches 90 before the final jump to 100.
    this.progress = 50;
    this.displayProgress = 10;
    this.ready = false;
    try
    {
      Thread.sleep(100L);
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
    this.progress += 10;
    this.loader.clearLevel();
    this.loader.releaseEnemySheets();
    this.loader.resetCombat();
    this.loader.resetEnemies();
    this.progress += 10;
    this.loader.updateTiles();
    this.progress += 10;
    this.loader.loadEnemySheets();
    this.progress += 10;
    this.loader.resetPlayer();
    this.loader.clampCamera();
    this.loader.checkSpawns();
    this.loader.sortDrawables();
    
    this.progress = 100;
    // ready is set only after progress reaches 100, so the scene cannot switch while loading is
    // unfinished.
    this.ready = true;
    try
    {
      Thread.sleep(300L);
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
  }
  
  public final void renderProgress(Graphics graphics)
  {
    graphics.setColor(16777215);
    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    graphics.drawString("加载中……", 80, 
      GameCore.screenHeight - 85, 0);
    graphics.drawRect((GameCore.screenWidth - 104) / 2, 
      GameCore.screenHeight - 54, 104, 7);
    graphics.setColor(16738590);
    graphics.fillRect((GameCore.screenWidth - 100) / 2, 
      GameCore.screenHeight - 52, this.displayProgress, 4);
    // Both values are multiples of 5, so displayProgress never passes progress; from 10 it needs
    // 18 calls to reach 100.
    if (this.displayProgress < this.progress) {
      this.displayProgress += 5;
    } else if ((this.displayProgress >= this.progress) && this.ready)
    {
      this.scene.state = 3;
      this.scene.enterState();
    }
  }
}
