/*
 * Full-screen canvas that gives widgets painting by depth layer, a millisecond timer scheduler run
 * by its own thread, and a bitmask of held keys. A widget joins the scheduler's active list with
 * its first running slot and leaves it when its last slot is cleared or fires as one-shot; each
 * due slot calls the widget's onEvent. paint and updateSlots are synchronized, so events never run
 * mid-frame. A null owner means rootWidget, which forwards to onPaint and onEvent.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas
	implements Runnable 
{
	public static final int KEY_POUND = 0x0010000;
	public static final int KEY_STAR  = 0x0020000;
	public static final int KEY_SOFT1 = 0x0002000;
	public static final int KEY_SOFT2 = 0x0004000;
	
	/**
	 * Active list up to widgetCount; indices emptied by removed widgets are pushed onto
	 * freeSlots/freeTop and reused first.
	 */
	public Widget[]  widgets = new Widget[64];
	private int 	 widgetCount = 0;
	private int[]	 freeSlots = new int[64];
	private int 	 freeTop = -1;
	public  Widget[][] layers = new Widget[16][];
	public  int[]	 	   layerCounts = new int[16];
	public  int 	 maxLayer = -1;
	public  int  frameTime = 0;
	/**
	 * Origin of the game clock; resume moves it forward by the paused span so slot times skip time
	 * spent paused.
	 */
	private long startTime = 0;
	private long pauseTime = 0;
	public Widget rootWidget = null;
	public volatile boolean paused = true;
	public int 	   keyState = 0;
	
	public GameCanvas(MIDlet owner) 
	{
		super.setFullScreenMode(true);
		rootWidget = new Widget(8) 
		{
			public final void paint(Graphics g, int layerIndex)
			{
				onPaint(g, layerIndex);
			}
			public final void onEvent(int type, int time)
			{
				GameCanvas.this.onEvent(type, time);
			}
		};
		new Thread(this).start();
	}
	
	public synchronized void paint(Graphics g) 
	{
		// Lower depths draw first so higher depths land on top; within a depth, entries run from
		// last added to first, so the earliest added ends up on top.
		for(int i = 0; i <= maxLayer; i++) 
		{
			if(layerCounts[i] > 0)
			{
				for(int j = layerCounts[i]; --j >= 0; )
				{
					if(layers[i][j] != null && layers[i][j].visible)
						layers[i][j].paint(g, i);
				}
			}
		}
	}

	public void hideNotify()
	{
		keyState = 0;
		pause();
	}
	
	public void showNotify()
	{
		keyState = 0;
		resume();
	}
	
	public void run() 
	{
		// Spins with only a yield between passes; while paused it keeps looping but skips the
		// scheduler.
		while(true)
		{
			if(!paused)
			{
				updateSlots();
			}
			Thread.yield();
		}
	}
	
	public final synchronized void updateSlots() 
	{
		int curTime = (int)(System.currentTimeMillis() - startTime);
		for(int i = widgetCount; --i >= 0; )
		{
			if(widgets[i] == null)
				continue;
			
			Widget widget = widgets[i];
			for(int j = widget.slots.length; --j >= 0; )
			{
				// Slot word: bit 31 running, bit 30 paused, bit 29 one-shot, low 28 bits the
				// elapsed time saved while paused; [1] is the start time and [2] the delay, both
				// on the game clock.
				if(widget.slots[j][0] != 0 
						&& (widget.slots[j][0] & 0x40000000) == 0		//Not paused
						&& curTime - widget.slots[j][1] >= widget.slots[j][2])	//Perform
				{
					if((widget.slots[j][0] & 0x20000000) != 0) {		//One-shot
						widget.slots[j][0] = 0;
						widget.activeCount--;		//Deactive
						if(widget.activeCount <= 0) {
							for(int k = widgetCount; --k >= 0; ) {
								if(widgets[k] == widget)
								{
									widgets[k] = null;
									freeSlots[++freeTop] = k;
									break;
								}
							}
						}
					}
					else {									//Repeat
						// A repeating slot restarts from this pass's time, not its due time, so a
						// late pass pushes later firings back.
						widget.slots[j][1] = curTime;
					}
					widget.onEvent(j, curTime);
				}
			}
		}
		frameTime = (int)(System.currentTimeMillis() - startTime);
	}
	
	public void keyPressed(int keyCode)
	{
		// A press while the left soft key is held only releases that soft key; the new key is
		// ignored.
		if((keyState & KEY_SOFT1) != 0)
		{
			keyReleased(-6);
			return;
		}
		
		if(keyCode == -10)
		{
			return;
		}
		
		if(keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) 
		{
			// Digits map to bits 18 to 27, e.g. '2' sets 1 << 20; pound, star and the two soft
			// keys use bits 16, 17, 13 and 14, and game actions use bits 1 to 12.
			keyState |= 1 << (keyCode - Canvas.KEY_NUM0 + 18);
		}
		else if(keyCode == Canvas.KEY_POUND)
		{
			keyState |= KEY_POUND;
		}
		else if(keyCode == Canvas.KEY_STAR) 
		{
			keyState |= KEY_STAR;
		}
		else if(keyCode == -6)
		{
			keyState |= KEY_SOFT1;
		}
		else if(keyCode == -7) 
		{
			keyState |= KEY_SOFT2;
		}
		else
		{
			int gameCode = getGameAction(keyCode);
			if(gameCode >= Canvas.UP && gameCode <= Canvas.GAME_D) // game actions 1..12
			{
				keyState |= 1 << gameCode;
			}
		}
	}
	
	public void keyReleased(int keyCode) 
	{
		if(keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) 
		{
			// Digits 2, 4, 6, 8 and the four direction actions are not cleared on release; their
			// bits stay set until hideNotify or showNotify zero keyState.
			if(keyCode != Canvas.KEY_NUM2 && keyCode != Canvas.KEY_NUM4 && keyCode != Canvas.KEY_NUM6 && keyCode != Canvas.KEY_NUM8)
			{
				keyState &= ~(1 << (keyCode - Canvas.KEY_NUM0 + 18));
			}
		}
		else if(keyCode == Canvas.KEY_POUND)
		{
			keyState &= ~KEY_POUND;
		}
		else if(keyCode == Canvas.KEY_STAR)
		{
			keyState &= ~KEY_STAR;
		}
		else if(keyCode == -6)
		{
			keyState &= ~KEY_SOFT1;
		}
		else if(keyCode == -7) 
		{
			keyState &= ~KEY_SOFT2;
		}
		else
		{
			int gameCode = getGameAction(keyCode);
			if(gameCode >= Canvas.UP && gameCode <= Canvas.GAME_D) { // game actions 1..12
				if(gameCode != Canvas.UP && gameCode != Canvas.DOWN && gameCode != Canvas.LEFT && gameCode != Canvas.RIGHT)
					keyState &= ~(1 << gameCode);
			}
		}
	}
	
	public void onPaint(Graphics g, int layerIndex) 
	{
	}
	
	public void onEvent(int type, int time) 
	{
	}
	
	public final void pause() 
	{
		if(!paused) 
		{
			paused = true;
			pauseTime = System.currentTimeMillis();			
		}
	}
	
	public final void resume() 
	{
		if(paused) 
		{
			// Example: paused at 10000 ms and resumed at 12000 ms, startTime grows by 2000, so the
			// game clock continues where it stopped.
			startTime += System.currentTimeMillis() - pauseTime;
			paused = false;
		}
	}

	public final void scheduleSlot(Widget owner, int slot, int delay) 
	{
		Widget widget = owner == null ? rootWidget : owner;
		
		// On this widget's first running slot, take a freed index if one exists, otherwise append.
		if(widget.activeCount == 0)
		{
			if(freeTop >= 0) {
				widgets[freeSlots[freeTop--]] = widget;
			}
			else {
				widgets[widgetCount++] = widget;
			}
		}
		
		while(slot >= widget.slots.length) 
		{
			widget.growSlots();
		}
		
		// Only a previously idle slot raises activeCount; rescheduling a running slot just
		// restarts it and drops its paused and one-shot bits.
		if(widget.slots[slot][0] == 0) 
		{
			widget.activeCount++;
		}
		widget.slots[slot][0] = 0x80000000;		//Active
		widget.slots[slot][1] = frameTime;
		widget.slots[slot][2] = delay;
	}
	
	public final void setSlotTime(Widget owner, int slot) 
	{
		Widget widget = owner == null ? rootWidget : owner;
		widget.slots[slot][1] =  (int)(System.currentTimeMillis() - startTime);
	}
	
	public final void clearSlot(Widget owner, int slot) 
	{
		Widget widget = owner == null ? rootWidget : owner;
		if(widget.slots.length <= slot || widget.slots[slot][0] == 0)
			return;
		
		widget.slots[slot][0] = 0;
		widget.activeCount--;
		if(widget.activeCount > 0)
			return;
		
		for(int i = widgetCount; --i >= 0; ) {
			if(widgets[i] == widget) {
				widgets[i] = null;
				freeSlots[++freeTop] = i;
				return;
			}
		}
	}
	
	public final void setSlotPaused(Widget owner, int slot, boolean paused) 
	{
		Widget widget = owner == null ? rootWidget : owner;
		if(widget.slots.length <= slot || widget.slots[slot][0] == 0)
			return;
		
		if(paused) {	//set paused flag and keep elapsed time in the low bits
			widget.slots[slot][0] |= 0x40000000 + (frameTime - widget.slots[slot][1]);
		}
		else {
			if((widget.slots[slot][0] & 0x40000000) != 0) {
				// Example: a slot started at 1000 and paused at frameTime 1300 stores 300; resumed
				// at frameTime 5000, [1] becomes 4700, so 300 ms already count.
				widget.slots[slot][1] = frameTime - (widget.slots[slot][0] & 0x0FFFFFFF);		//restore elapsed time
				// 0xB0000000 keeps bits 31, 29 and 28 and clears the paused bit and the saved
				// time.
				widget.slots[slot][0] &= 0xB0000000;									//clear paused flag and elapsed time
			}
		}
	}
	
	public final void addToLayer(Widget owner, int depth)
	{
		if(depth > maxLayer)
			maxLayer = depth;
		
		// A depth with no row yet gets a 16-entry row; otherwise the widget is appended unless it
		// is already present.
		if(layerCounts[depth] == 0 && layers[depth] == null)
		{
			layers[depth] = new Widget[16];
			layers[depth][layerCounts[depth]++] = owner == null ? rootWidget : owner;
			return;
		}
		
		Widget widget = owner == null ? rootWidget : owner;
		int i = layerCounts[depth];
		while(--i >= 0)
		{
			if(widget == layers[depth][i]) // already in this layer
				return;
		}
		
		layers[depth][layerCounts[depth]++] = widget;
	}

}
