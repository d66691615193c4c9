/*
 * Base class for positioned, alignable drawables with a table of timed slots and empty onEvent and
 * paint hooks for subclasses.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Widget {
	
	public int[][] slots = null;				//m*3: 状态、激活时间、延迟
	public int activeCount = 0;
	public boolean visible = true;
	public int x;
	public int y;
	public int width;
	public int height;
	public int offsetX;
	public int offsetY;
	/**
	 * 20 is Graphics.TOP|Graphics.LEFT, which gives zero offsets.
	 */
	public int align = 20;
	
	public Widget() {
		this(4);
	}
	
	public Widget(int slotCount) {
		slots = new int[slotCount][3];
	}
	
	public void onEvent(int type, int time) {
	}
	
	public void paint(Graphics g, int layer) {
	}
	
	/**
	 * Offsets come from the current width and height, so call this after they are set; HCENTER
	 * wins over RIGHT and VCENTER over BOTTOM.
	 */
	public void setAlign(int align) {
		this.align = align;
		offsetX = 0;
		offsetY = 0;
		
		if((align & Graphics.HCENTER) != 0) {
			offsetX = -(width>>1);
		}
		else if((align & Graphics.RIGHT) != 0) {
			offsetX = -width;
		}
		
		if((align & Graphics.VCENTER) != 0) {
			offsetY = -(height>>1);
		}
		else if((align & Graphics.BOTTOM) != 0) {
			offsetY = -height;
		}
	}
	
	public final void growSlots() {
		int[][] newSlots = new int[slots.length*2][3];
		
		// Copies row references, so existing slot rows are shared and the new half starts as
		// zeroed rows.
		System.arraycopy(slots, 0, newSlots, 0, slots.length);
		slots = newSlots;
	}
}
