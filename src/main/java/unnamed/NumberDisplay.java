/*
 * Draws a non-negative int as digit frames from a SpriteSheet; setValue stores base-10 digits
 * least significant first and draw reads them back from the top index, stepping right by the
 * sheet's tile width.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NumberDisplay
{
	private Image image = null;
	private SpriteSheet sheet = null;
	private byte[] digits;
	private int digitCount;
	
	public NumberDisplay() 
	{
		image = GameUtil.loadImage("other/figure.png");
		sheet = new SpriteSheet(image, 10, 1);
		GameUtil.unloadImage("other/figure.png");
		image = null;
		digits = new byte[MAX_DIGITS];
		setValue(0);
	}
	
	public final void setValue(int value) 
	{
		// Negative values draw as a single 0.
		if(value < 0) 
		{
			digitCount = 0;
			digits[0] = (byte)0;
			return;
		}
		
		digitCount = 0;
		while(value / 10 != 0) 
		{
			digits[digitCount] = (byte)(value % 10);			//从个位起存放
			value /= 10;
			digitCount++;
		}
		
		// The final quotient is the leading digit, so 305 gives 5,0,3 with digitCount 2, and 0
		// gives one digit.
		digits[digitCount] = (byte)value;
	}
	
	public final void draw(Graphics g, int x, int y)
	{
		for(int i = digitCount, j = 0; i >= 0; i--, j++) 
		{
			sheet.drawFrame(g, digits[i], x + j*sheet.tileWidth, y);
		}
	}
	
	private static final int MAX_DIGITS = 10;
}
