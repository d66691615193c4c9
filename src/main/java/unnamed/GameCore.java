/*
 * Drives the game screens as a state machine on a canvas: 1 splash, 2 loading, 3 title menu, 4
 * play, 5 end. setState enters a state, and keyPressed, keyReleased and onPaint dispatch on the
 * current state. Title, help, about, sound menu and music are built by the init methods that
 * LoadingScreen calls on its worker thread. Play input, rendering and game start are left to
 * subclass methods. One looping MIDI player is started and stopped by the sound setting and by the
 * canvas being hidden or shown.
 */
package unnamed;

import game.DXMIDlet;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public abstract class GameCore extends GameCanvas
{
  /**
   * Screen size shared as statics and read by the other screens; the constructor fixes it at
   * 240x320.
   */
  public static int screenWidth;
  
  public static int screenHeight;
  
  public LoadingScreen loadingScreen = null;
  
  public SplashScreen splashScreen = null;
  
  public TitleScreen titleScreen = null;
  
  public HelpScreen helpScreen = null;
  
  public AboutPanel aboutPanel = null;
  
  public SaveData judgeData = null;
  
  public SoundMenu soundMenu;
  
  public DXMIDlet midlet = null;
  
  public Player music;
  
  public boolean soundOn;
  
  /**
   * Current screen: 1 splash, 2 loading, 3 title, 4 play, 5 end.
   */
  public int state;
  
  public int playState;
  
  public GameCore(DXMIDlet midlet)
  {
    super(midlet);
    this.soundOn=true;
    this.state=0;
    this.midlet = midlet;
    screenWidth = 240;
    screenHeight = 320;
    // The splash starts at construction, before any other screen object exists.
    setState(1);
    addToLayer(null, 0);
    
    
    scheduleSlot(null, 0, 50);
  }
  
  public final void initSplash()
  {
    this.splashScreen = new SplashScreen(this);
  }
  
  /**
   * Must run before showTitle, because showTitle calls titleScreen.loadAssets; the "judge" record
   * is what menu option 1 reads.
   */
  public final void initTitle()
  {
    this.judgeData = new SaveData("judge");
    this.titleScreen = new TitleScreen(this);
    this.soundMenu = new SoundMenu(this);
  }
  
  public final void initHelp()
  {
    this.helpScreen = new HelpScreen(this);
  }
  
  public final void initAbout()
  {
    this.aboutPanel = new AboutPanel(this);
  }
  
  public final void startMusic()
  {
    loadMusic();
  }
  
  public abstract void startGame();
  
  /**
   * The loading screen runs on its own thread, so the canvas keeps painting it while the init
   * methods run.
   */
  private void startLoading()
  {
    this.state = 2;
    try
    {
      this.loadingScreen = new LoadingScreen(this);
      new Thread(this.loadingScreen).start();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  private void showSplash()
  {
    this.state = 1;
    initSplash();
    this.splashScreen.start();
  }
  
  public final void showTitle()
  {
    this.state = 3;
    this.titleScreen.loadAssets();
  }
  
  public final void showGame()
  {
    this.state = 4;
  }
  
  public final void showEnd()
  {
    this.state = 5;
  }
  
  /**
   * Any value outside 1 to 5 is ignored and leaves the state unchanged.
   */
  public final void setState(int newState)
  {
    switch (newState)
    {
    case 1: 
      showSplash();
      break;
    case 2: 
      startLoading();
      break;
    case 3: 
      showTitle();
      break;
    case 4: 
      showGame();
      break;
    case 5: 
      showEnd();
    }
  }
  
  /**
   * Event 0 repaints the canvas, events 1 to 4 are swallowed, and every other event goes to the
   * subclass handler.
   */
  public final void onEvent(int event, int arg)
  {
    switch (event)
    {
    case 0:
      repaint();
      break;
    case 1: 
      break;
    case 2: 
      break;
    case 3: 
      break;
    case 4: 
      break;
    default:
      onEvent(event);
    }
  }
  
  public abstract void onEvent(int event);
  
  
  
  /**
   * The player is realized and prefetched before the stream is closed; a loop count of -1 repeats
   * the music without end. Any failure is printed, and music keeps whatever value it already had
   * if the player was never created.
   */
  public final void loadMusic()
  {
    try
    {
      InputStream in = 
        getClass().getResourceAsStream("/res/tBAA/play.mid");
      try
      {
        this.music = Manager.createPlayer(in, "audio/midi");
        this.music.setLoopCount(-1);
        this.music.prefetch();
        this.music.realize();
      }
      finally
      {
        in.close();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * The key code is not used; both handlers read the canvas's key state. Each handler does nothing
   * while its screen is hidden.
   */
  public final void handleTitleInput(int key)
  {
    this.titleScreen.handleInput();
    this.soundMenu.handleInput();
  }
  
  public abstract void onPress(int keyCode);
  
  public abstract void onEndKey();
  
  public void keyPressed(int keyCode)
  {
    // The superclass sees the key before dispatch; keys in states 1 and 2 are otherwise ignored.
    super.keyPressed(keyCode);
    switch (this.state)
    {
    case 1: 
      break;
    case 3: 
      handleTitleInput(keyCode);
      break;
    case 4: 
      onPress(keyCode);
      break;
    case 5: 
      onEndKey();
    }
  }
  
  public void keyReleased(int keyCode)
  {
    super.keyReleased(keyCode);
    if (this.state != 4)
    {
      int gameAction = getGameAction(keyCode);
      // Outside play, the release clears two key-state bits: bit keyCode - 30, for example bit 23
      // for KEY_NUM5 (53), and the bit for the key's game action.
      super.keyState &= ~(1 << keyCode - 30);
      super.keyState &= ~(1 << gameAction);
      return;
    }
    onRelease(keyCode);
  }
  
  public abstract void onRelease(int keyCode);
  
  public abstract void onEnter();
  
  /**
   * Option 0 starts a new game with the save flagged unmodified. Option 1 opens the "judge" save
   * and flags it modified only when it holds data. Options 2 to 4 swap the title for the sound,
   * help or about overlay, and option 5 exits the MIDlet.
   */
  public final void onMenuSelect(int option)
  {
    switch (option)
    {
    case 0: 
      this.titleScreen.releaseAssets();
      
      this.titleScreen.hide();
      setState(4);
      this.judgeData.modified = false;
      onEnter();
      break;
    case 1: 
      this.titleScreen.releaseAssets();
      
      this.titleScreen.hide();
      setState(4);
      this.judgeData.open();
      if (!this.judgeData.isEmpty()) {
        this.judgeData.modified = true;
      }
      this.judgeData.close();
      onEnter();
      break;
    case 2: 
      this.titleScreen.hide();
      this.soundMenu.show();
      break;
    case 3: 
      this.titleScreen.hide();
      this.helpScreen.open();
      break;
    case 4: 
      this.titleScreen.hide();
      this.aboutPanel.show();
      break;
    case 5: 
      this.midlet.destroyApp(true);
      this.midlet.notifyDestroyed();
    }
  }
  
  public final void onPaint(Graphics graphics, int layer)
  {
    // The clip is reset to the full screen each frame, since the screens below change it.
    graphics.setClip(0, 0, screenWidth, screenHeight);
    switch (this.state)
    {
    // In state 3 all four title-time widgets paint in turn; each one draws only while it is
    // visible.
    case 1: 
      this.splashScreen.paint(graphics, layer);
      break;
    case 2: 
      this.loadingScreen.paint(graphics, layer);
      break;
    case 3: 
      this.titleScreen.paint(graphics, layer);
      this.soundMenu.paint(graphics, layer);
      this.helpScreen.paint(graphics, layer);
      this.aboutPanel.paint(graphics, layer);
      break;
    case 4: 
      renderGame(graphics, layer);
      break;
    case 5: 
      renderEnd(graphics);
    }
  }
  
  public abstract void renderGame(Graphics graphics, int layer);
  
  public abstract void renderEnd(Graphics graphics);
  
  /**
   * Turning sound on restarts the music from time 0 rather than resuming it.
   */
  public final void setSound(boolean on)
  {
    this.soundOn = on;
    if (on) {
      try
      {
        if (this.music != null)
        {
          this.music.setMediaTime(0L);
          this.music.start();
        }
      }
      catch (MediaException e)
      {
        e.printStackTrace();
      }
    } else {
      try
      {
        if (this.music != null) {
          this.music.stop();
        }
      }
      catch (MediaException e)
      {
        e.printStackTrace();
      }
    }
  }
  
  
  public void hideNotify()
  {
    super.hideNotify();
    // Only after loading (state above 2) is music expected; a null player is left alone.
    if (this.state > 2)
    {
      if (this.music == null) {
        return;
      }
      try
      {
        this.music.stop();
      }
      catch (MediaException e)
      {
        e.printStackTrace();
      }
    }
  }
  
  public void showNotify()
  {
    super.showNotify();
    if (this.state > 2)
    {
      if (this.music == null) {
        return;
      }
      // On return, the music is restarted or kept stopped according to the saved sound setting.
      setSound(this.soundOn);
    }
  }
  
}
