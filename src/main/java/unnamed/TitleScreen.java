/*
 * Draws the title picture and a six-option menu, and moves the selection with keys from the
 * canvas's key state. loadAssets loads any image not yet loaded and schedules event 0 every 500 on
 * the canvas; onEvent answers each one by flipping toggled. The selected option is drawn from the
 * normal or the highlighted sheet by turns, so it blinks. paint reloads any image that
 * releaseAssets dropped.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleScreen extends Widget
{
  public GameCore game = null;
  
  public Image titleImage;
  
  public Image menuImage;
  
  public Image	menuImageSelected;
  
  public SpriteSheet menuSprite;
  
  public SpriteSheet menuSpriteSelected;
  
  /**
   * Static, so the menu position survives new TitleScreen instances.
   */
  public static int selected = 0;
  
  public int optionCount = 6;
  
  public boolean toggled = false;
  
  public int menuX = 146;
  
  public int menuY = 84;
  
  public int menuSpacing = 19;
  
  public final void onEvent(int event, int arg)
  {
    if (event == 0) {
      this.toggled = (!this.toggled);
    }
  }
  
  public TitleScreen(GameCore game)
  {
    this.game = game;
    this.visible = false;
  }
  
  /**
   * Only loads what is null, so calling it again on return to the title reuses images already
   * loaded.
   */
  public final void loadAssets()
  {
    if (this.titleImage == null) {
      try
      {
        this.titleImage = Image.createImage("/res/tBAA/title.png");
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    if (this.menuImage == null)
    {
      try
      {
        this.menuImage = Image.createImage("/res/tBAA/titlemenu1.png");
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
      this.menuSprite = new SpriteSheet(this.menuImage, 1, 6);
    }
    if (this.menuImageSelected == null)
    {
      try
      {
        this.menuImageSelected = Image.createImage("/res/tBAA/titlemenu2.png");
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
      this.menuSpriteSelected = new SpriteSheet(this.menuImageSelected, 1, 6);
    }
    this.visible = true;
    this.game.scheduleSlot(this, 0, 500);
  }
  
  public final void hide()
  {
    this.visible = false;
    // Clears the scheduled event set up in loadAssets, which stops the blink.
    this.game.clearSlot(this, 0);
  }
  
  /**
   * Drops the references so the images can be collected during play; paint reloads them if the
   * screen is shown again.
   */
  public final void releaseAssets()
  {
    this.titleImage = null;
    this.menuImage = null;
    this.menuImageSelected = null;
    this.menuSprite = null;
    this.menuSpriteSelected = null;
  }
  
  public final void handleInput()
  {
    if (!this.visible) {
      return;
    }
    // Only the first matching mask acts, so one call makes at most one move or selection.
    int keys = this.game.keyState;
    if ((keys & GameCanvas.KEY_SOFT1) != 0)
    {
      this.game.onMenuSelect(selected);
    }
    else if ((keys & 0x100002) != 0)
    {
      // Moving up from 0 wraps to optionCount - 1, which is 5, and moving down from 5 wraps to 0.
      selected = selected > 0 ? selected - 1 : this.optionCount - 1;
    }
    else if ((keys & 0x4000040) != 0)
    {
      selected = (selected + 1) % this.optionCount;
    }
    else if ((keys & 0x800100) != 0)
    {
      this.game.onMenuSelect(selected);
    }
  }
  
  public final void paint(Graphics graphics, int layer)
  {
    if (!this.visible) {
      return;
    }
    // A missing image is loaded during this paint instead of being drawn, so it appears from the
    // next paint on.
    if (this.titleImage == null)
    {
      try
      {
        this.titleImage = Image.createImage("/res/tBAA/title.png");
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    else {
      graphics.drawImage(this.titleImage, 0, 0, 0);
    }
    if (this.menuImage != null)
    {
      for (int i = 0; i < 6; i++) {
        if (i != selected) {
          // Options are stacked from menuY in steps of menuSpacing: option 2 sits at 84 + 2 * 19 =
          // 122.
          this.menuSprite.drawFrame(graphics, i, this.menuX, this.menuY + i * this.menuSpacing);
        }
      }
    }
    else
    {
      try
      {
        this.menuImage = Image.createImage("/res/tBAA/titlemenu1.png");
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
      this.menuSprite = new SpriteSheet(this.menuImage, 1, 6);
    }
    if (this.menuImageSelected == null)
    {
      try
      {
        this.menuImageSelected = Image.createImage("/res/tBAA/titlemenu2.png");
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
      this.menuSpriteSelected = new SpriteSheet(this.menuImageSelected, 1, 6);
    }
    else if (this.toggled) {
      // The selected option switches between the normal and the highlighted sheet each time
      // toggled flips.
      this.menuSprite.drawFrame(graphics, selected, this.menuX, this.menuY + selected * this.menuSpacing);
    } else {
      this.menuSpriteSelected.drawFrame(graphics, selected, this.menuX, this.menuY + selected * this.menuSpacing);
    }
  }
}
