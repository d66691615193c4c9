/*
 * Holds drawable cells in one of two modes. Grid mode stores one or more images cut into equal
 * cells by addFrame and draws them with drawFrame. Region mode stores one sheet with explicit
 * rectangles and draws them with drawRegion or drawMirrored. setAnchor turns the anchor into
 * offsets that every draw applies and that CollisionBox adds to its positions.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

	/**
	 * Grows by doubling together with opaque; frameCount is the number of entries in use.
	 */
	public Image[] frames = new Image[2];
	
	// true when the image holds a single cell, so it can be drawn without clipping
	public boolean[] opaque = new boolean[2];
	
	public int		frameCount;
	
	public int		tileWidth;
	
	public int		tileHeight;

	/**
	 * Total number of cells, or the number of regions in region mode.
	 */
	public int cellTotal;

	/**
	 * drawX and drawY give each cell's top-left inside its image; frameOf gives the index into
	 * frames of the image it belongs to.
	 */
	public int drawX[];
	
	public int		drawY[];
	
	public int[] frameOf;
	
	public int count;
	
	/**
	 * 20 is Graphics.TOP | Graphics.LEFT.
	 */
	public int anchor = 20;
	
	public int offsetX = 0;
	
	public int		offsetY = 0;
	
	/**
	 * One {x, y, width, height} rectangle per region of sheet.
	 */
	public short[][] rects = null;
	
	public Image sheet = null;
	
	public SpriteSheet()
  {
    this.count = 0;
  }
  
  public SpriteSheet(Image image, short[][] regions)
  {
    this.sheet = image;
    this.rects = regions;
    this.count = this.rects.length;
  }
  
  /**
   * Splits the whole image into columns x rows equal cells; for example, 1 by 6 gives full-width
   * cells each one sixth of the height.
   */
  public SpriteSheet(Image image, int columns, int rows)
  {
    this.count = 0;
    int width = image.getWidth();
    int height = image.getHeight();
    addFrame(image, 0, 0, width, height, width / columns, height / rows);
  }
  
  /**
   * Throws IllegalArgumentException if the frame lies outside the image, a size is not positive,
   * the frame is not a whole number of cells, or the cell size differs from earlier frames.
   */
  private void addFrame(Image image, int frameX, int frameY, int frameWidth, int frameHeight, int cellW,
      int cellH)
  {
    int imgW = image.getWidth();
    int imgH = image.getHeight();

    if (frameX < 0 || frameY < 0 || frameWidth <= 0 || frameHeight <= 0)
      throw new IllegalArgumentException();
    if (frameX + frameWidth > imgW || frameY + frameHeight > imgH)
      throw new IllegalArgumentException();
    if (cellW <= 0 || cellH <= 0)
      throw new IllegalArgumentException();
    if (frameWidth % cellW != 0 || frameHeight % cellH != 0)
      throw new IllegalArgumentException();
    if (this.tileWidth > 0 && cellW != this.tileWidth)
      throw new IllegalArgumentException();
    if (this.tileHeight > 0 && cellH != this.tileHeight)
      throw new IllegalArgumentException();

    Image[] newFrames;
    boolean[] newOpaque;

    if (this.frameCount >= this.frames.length)
    {
      newFrames = new Image[this.frames.length * 2];
      newOpaque = new boolean[newFrames.length];
      System.arraycopy(this.frames, 0, newFrames, 0, this.frames.length);
      System.arraycopy(this.opaque, 0, newOpaque, 0, this.opaque.length);
      this.frames = newFrames;
      this.opaque = newOpaque;
    }

    this.frames[this.frameCount] = image;
    // A frame of exactly one cell can be drawn without clipping.
    this.opaque[this.frameCount++] = (frameWidth == cellW && frameHeight == cellH);
    this.tileWidth = cellW;
    this.tileHeight = cellH;

    int cols = frameWidth / cellW;
    int rows = frameHeight / cellH;
    int newCount = this.count + cols * rows;

    // Capacity starts at the current length, or at the exact need for the first frame, and doubles
    // until it fits: capacity 4 holding 3 cells plus 6 new ones needs 9, so it becomes 8 and then
    // 16.
    int newCap = this.drawX != null ? this.drawX.length : newCount;
    while (newCap < newCount)
    {
      newCap *= 2;
    }

    if (this.drawX == null || newCap > this.drawX.length)
    {
      int[] arr;

      arr = new int[newCap];
      if (this.drawX != null)
      {
        System.arraycopy(this.drawX, 0, arr, 0, this.count);
      }
      this.drawX = arr;

      arr = new int[newCap];
      if (this.drawY != null)
      {
        System.arraycopy(this.drawY, 0, arr, 0, this.count);
      }
      this.drawY = arr;

      arr = new int[newCap];
      if (this.frameOf != null)
      {
        System.arraycopy(this.frameOf, 0, arr, 0, this.count);
      }
      this.frameOf = arr;
    }

    for (int r = 0; r < rows; ++r)
    {
      for (int c = 0; c < cols; ++c)
      {
        this.drawX[this.count] = frameX + cellW * c;
        this.drawY[this.count] = frameY + cellH * r;
        // frameCount was already incremented, so frameCount - 1 is the image just added.
        this.frameOf[this.count] = this.frameCount - 1;
        ++this.count;
      }
    }

    // Recomputes the offsets because the tile size may have just been set.
    setAnchor(this.anchor);
  }
  
  /**
   * Offsets come only from the tile size: with 30x20 tiles, HCENTER | VCENTER gives -15 and -10.
   * In region mode the tile size stays 0, so the offsets stay 0.
   */
  public final void setAnchor(int anchor)
  {
    this.anchor = anchor;
    this.offsetX = 0;
    this.offsetY = 0;
    if ((anchor & Graphics.HCENTER) != 0)
      this.offsetX = (-(this.tileWidth >> 1));
    else if ((anchor & Graphics.RIGHT) != 0)
      this.offsetX = (-this.tileWidth);
    if ((anchor & Graphics.VCENTER) != 0)
      this.offsetY = (-(this.tileHeight >> 1));
    else if ((anchor & Graphics.BOTTOM) != 0)
      this.offsetY = (-this.tileHeight);
  }
  
  public final void drawFrame(Graphics graphics, int index, int x, int y)
  {
    // A single-cell image is drawn directly with the anchor. Otherwise the clip is narrowed to the
    // cell's screen rectangle and the whole image is shifted so that only that cell shows.
    int frame = this.frameOf[index];
    if (this.opaque[frame])
    {
      graphics.drawImage(this.frames[frame], x, y, this.anchor);
      return;
    }
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipW = graphics.getClipWidth();
    int clipH = graphics.getClipHeight();
    graphics.clipRect(x + this.offsetX, y + this.offsetY, this.tileWidth, this.tileHeight);
    graphics.drawImage(this.frames[frame], x + this.offsetX - this.drawX[index],
        y + this.offsetY - this.drawY[index], 20);
    graphics.setClip(clipX, clipY, clipW, clipH);
  }
  
  public final void drawRegion(Graphics graphics, int index, int x, int y)
  {
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipW = graphics.getClipWidth();
    int clipH = graphics.getClipHeight();
    // Works like the clipped path of drawFrame, but takes the cell rectangle from rects.
    short[] rect = this.rects[index];
    graphics.clipRect(x + this.offsetX, y + this.offsetY, rect[2], rect[3]);
    graphics.drawImage(this.sheet,
        x - rect[0] + this.offsetX, y - rect[1] + this.offsetY, 20);
    graphics.setClip(clipX, clipY, clipW, clipH);
  }
  
  // draws the region mirrored horizontally, one pixel column at a time
  public final void drawMirrored(Graphics graphics, int index, int x, int y)
  {
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipW = graphics.getClipWidth();
    int clipH = graphics.getClipHeight();
    short[] rect = this.rects[index];
    short regionW = rect[2];
    short regionH = rect[3];
    x += this.offsetX;
    y += this.offsetY;
    // The clip for column c sits at x + c and the image at imageX + 2c, so the visible source
    // column is rect[0] + regionW - 1 - c, and column 0 shows the region's rightmost column.
    int imageX = x - rect[0] - regionW + 1;
    int imageY = y - rect[1];
    for (int column = 0; column < regionW; column++)
    {
      graphics.clipRect(x + column, y, 1, regionH);
      graphics.drawImage(this.sheet, imageX + 2 * column, imageY, 20);
      graphics.setClip(clipX, clipY, clipW, clipH);
    }
  }
}
