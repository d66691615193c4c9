/*
 * Shows a logo while run, on a separate thread, builds the title, help and about screens, loads
 * music and starts the game. paint adds 2 to tick each frame. Once loading has finished and tick
 * has reached 80, at least 40 frames, it frees the logo, enters the title state and applies the
 * sound setting.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen extends Widget implements Runnable
{
  public Image logo = null;
  
  public GameCore game = null;
  
  public boolean loaded = false;
  
  public int tick = 0;
  
  public int progress = 0;
  
  public LoadingScreen(GameCore game)
  {
    this.game = game;
    this.logo = GameUtil.loadImage("tBAA/logo.png");
  }
  
  /**
   * Shares the lock with paint's null check and draw, so the logo cannot be freed halfway through
   * a draw.
   */
  private void releaseLogo()
  {
    synchronized (this)
    {
      GameUtil.unloadImage("tBAA/logo.png");
      this.logo = null;
    }
  }
  
  public final void run()
  {
    this.loaded = false;
    this.game.initTitle();
    this.progress += 20;
    this.game.initHelp();
    this.progress += 20;
    this.game.initAbout();
    this.progress += 20;
    this.game.startMusic();
    this.progress += 20;
    this.game.startGame();
    this.progress = 100;
    this.loaded = true;
  }
  
  public final void paint(Graphics graphics, int layer)
  {
    graphics.setColor(16777215);
    graphics.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
    synchronized (this)
    {
      if (this.logo != null) {
        graphics.drawImage(this.logo, 0, 0, 20);
      }
    }
    this.tick += 2;
    if ((this.loaded) && (this.tick >= 80))
    {
      releaseLogo();
      this.game.setState(3);
      // Starts the music now if sound is on, since it was loaded but not started during run.
      this.game.setSound(this.game.soundOn);
    }
    graphics.setColor(16777215);
    // tick grows by 2, so tick % 3 cycles 2, 1, 0 and the dots change on every frame.
    if (this.tick % 3 == 0) {
      graphics.drawString("加载中", 90, GameCore.screenHeight - 35, 0);
    } else if (this.tick % 3 == 1) {
      graphics.drawString("加载中…", 90, GameCore.screenHeight - 35, 0);
    } else if (this.tick % 3 == 2) {
      graphics.drawString("加载中……", 90, GameCore.screenHeight - 35, 0);
    }
  }
}
