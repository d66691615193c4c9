/*
 * Tests whether a sprite-anchored box overlaps another box or any solid tile of a tile map. Each
 * position is x plus the sprite's anchor offset plus the rectangle's own origin. A cheap first
 * pass uses only box[0]. A precise pass then compares every rectangle pair from altBox, or from
 * box when altBox is null. hitTest uses box[0] to pick the range of tiles to scan and returns the
 * index of the first tile that really overlaps.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CollisionBox extends Widget
{
  public SpriteSheet sprite;
  
  /**
   * Each row is {x, y, width, height} relative to the sprite-adjusted position; box[0] alone
   * drives the coarse tests, setBox and paint.
   */
  public int[][] box;
  
  /**
   * When non-null, replaces box in the precise rectangle-pair comparisons.
   */
  public int[][] altBox;
  
  public CollisionBox() {}
  
  public CollisionBox(SpriteSheet sprite)
  {
    this.sprite = sprite;
    this.width = this.sprite.tileWidth;
    this.height = this.sprite.tileHeight;
    // The sprite must be non-null; the default single rectangle covers one whole tile.
    this.box = new int[][] { { 0, 0, this.width, this.height } };
  }
  
  public final boolean collides(CollisionBox other, boolean precise)
  {
    // The precise path runs the coarse box[0] test first, so the pairwise loop only runs for boxes
    // that are already near each other.
    if (precise)
    {
      if (!collides(other, false)) {
        return false;
      }
      int[][] ownBoxes = this.altBox != null ? this.altBox : this.box;
      int[][] otherBoxes = other.altBox != null ? other.altBox : other.box;
      return overlaps(this.x + this.sprite.offsetX, this.y + this.sprite.offsetY, ownBoxes, 
        other.x + other.sprite.offsetX, other.y + other.sprite.offsetY, otherBoxes);
    }
    return GameUtil.rectsOverlap(this.x + this.sprite.offsetX + this.box[0][0], this.y + this.sprite.offsetY + this.box[0][1], this.box[0][2], this.box[0][3], other.x + other.sprite.offsetX + other.box[0][0], other.y + other.sprite.offsetY + other.box[0][1], other.box[0][2], other.box[0][3]);
  }
  
  /**
   * Returns row * columns + col of the first overlapping tile, scanning rows top to bottom and
   * columns left to right, or -1 if none overlaps.
   */
  public final int hitTest(TileMap tileMap, boolean useAlt)
  {
    if (!GameUtil.rectsOverlap(this.x + this.sprite.offsetX + this.box[0][0], this.y + this.sprite.offsetY + this.box[0][1], this.box[0][2], this.box[0][3], tileMap.offsetX, tileMap.offsetY, tileMap.width, tileMap.height)) {
      return -1;
    }
    int left = this.x + this.sprite.offsetX + this.box[0][0] - tileMap.offsetX;
    int top = this.y + this.sprite.offsetY + this.box[0][1] - tileMap.offsetY;
    // Integer division truncates toward zero, so left = -20 with 16-pixel tiles gives -1, which
    // the clamp raises to 0.
    int startCol = left / tileMap.tileWidth;
    if (startCol < 0) {
      startCol = 0;
    }
    int startRow = top / tileMap.tileHeight;
    if (startRow < 0) {
      startRow = 0;
    }
    int right = left + this.box[0][2];
    int bottom = top + this.box[0][3];
    int endCol = right / tileMap.tileWidth;
    // The right edge is exclusive: left 0, width 32, tileWidth 16 gives right 32 and endCol 2,
    // decremented to 1, so only columns 0 and 1 are scanned.
    if (right % tileMap.tileWidth == 0) {
      endCol--;
    }
    if (endCol > tileMap.columns - 1) {
      endCol = tileMap.columns - 1;
    }
    int endRow = bottom / tileMap.tileHeight;
    if (bottom % tileMap.tileHeight == 0) {
      endRow--;
    }
    if (endRow > tileMap.rows - 1) {
      endRow = tileMap.rows - 1;
    }
    int[][] boxes = this.altBox != null ? this.altBox : this.box;
    // With useAlt false, or with no rectangles chosen, the scan falls back to box.
    if ((!useAlt) || (boxes == null)) {
      boxes = this.box;
    }
    int rowY = tileMap.offsetY + startRow * tileMap.tileHeight;
    int ownX = this.x + this.sprite.offsetX;
    int ownY = this.y + this.sprite.offsetY;
    for (int row = startRow; row <= endRow; row++)
    {
      int currentX = tileMap.offsetX + startCol * tileMap.tileWidth;
      for (int col = startCol; col <= endCol; col++)
      {
        int[][] box2 = tileMap.getTile(col, row);
        // A null tile is skipped, so only tiles that return rectangles can be hit.
        if ((box2 != null) && (overlaps(ownX, ownY, boxes, currentX, rowY, box2))) {
          return row * tileMap.columns + col;
        }
        currentX += tileMap.tileWidth;
      }
      rowY += tileMap.tileHeight;
    }
    return -1;
  }
  
  public final void setAlign(int anchor)
  {
    this.sprite.setAnchor(anchor);
  }
  
  public final void setBox(int boxX, int boxY, int boxWidth, int boxHeight)
  {
    this.box[0][0] = boxX;
    this.box[0][1] = boxY;
    this.box[0][2] = boxWidth;
    this.box[0][3] = boxHeight;
  }
  
  public final void paint(Graphics graphics, int layer)
  {
    graphics.setColor(0);
    // The outline is drawn at x and y plus the box origin, without the sprite offset the tests
    // add.
    graphics.drawRect(this.x + this.box[0][0], this.y + this.box[0][1], this.box[0][2], this.box[0][3]);
  }
  
  private static final boolean overlaps(int x1, int y1, int[][] boxes1, int x2, int y2, int[][] boxes2)
  {
    // Returns true at the first overlapping pair; if either array is empty, it returns false.
    for (int i = boxes1.length; --i >= 0;) {
      for (int j = boxes2.length; --j >= 0;) {
        if (GameUtil.rectsOverlap(x1 + boxes1[i][0], y1 + boxes1[i][1], boxes1[i][2], boxes1[i][3], x2 + boxes2[j][0], y2 + boxes2[j][1], boxes2[j][2], boxes2[j][3])) {
          return true;
        }
      }
    }
    return false;
  }
}
