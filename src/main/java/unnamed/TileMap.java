/*
 * A grid of tiles drawn from a SpriteSheet, placed through the inherited Widget offsets. Each cell
 * is a signed byte: positive n uses sheet tile n-1, negative -n uses the tile number stored in
 * tileIndexes slot n-1, and 0 is empty. setTile and getTile key primaryTiles and secondaryTiles
 * the same signed way. paint draws only cells under the Graphics clip rectangle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TileMap extends Widget {

	public int    	tileWidth;
	public int 		tileHeight;
	public int 		columns;
	public int 		rows;
	public byte[][] cells;			//>0 主图块, <0 副图块, 0 为空
	public SpriteSheet sheet;
	public int[][][]   primaryTiles;
	public int[]	   tileIndexes;
	public int[][][]   secondaryTiles;
	
	public TileMap() {
	}
	
	public TileMap(SpriteSheet sheet, int columns, int rows)
	{
		this.sheet = sheet;
		this.columns = columns;
		this.rows = rows;
		// The no-argument constructor skips this, leaving cells and the tile arrays null.
		initLayout();
	}
	
	public final void setTile(int index, int[][] cover)
	{
		if(index > 0)
			primaryTiles[index - 1] = cover;
		else if(index < 0)
			secondaryTiles[-index - 1] = cover;
	}
	
	public final int[][] getTile(int column, int row) 
	{
		byte tile = cells[row][column];
		if(tile == 0)
			return null;
		
		return tile > 0? primaryTiles[tile - 1] : secondaryTiles[-tile - 1];
	}
	
	public final void setCell(int column, int row, int tileIndex) 
	{
		cells[row][column] = (byte)tileIndex;
	}
	
	private void initLayout() 
	{
		tileWidth = sheet.tileWidth;
		tileHeight = sheet.tileHeight;
		width = tileWidth * columns;
		height = tileHeight * rows;
		primaryTiles = new int[sheet.count][][];
		cells = new byte[rows][columns];
		tileIndexes = new int[4];
		// Only four secondary slots exist, so negative cell values range from -1 to -4.
		secondaryTiles = new int[4][][];
	}
	
	public final void paint(Graphics g, int layerIndex) 
	{
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		int startColumn = (clipX - offsetX)/tileWidth;
		if(startColumn < 0)
			startColumn = 0;
		
		int startRow = (clipY - offsetY)/tileHeight;
		if(startRow < 0)
			startRow = 0;
		
		// Adds one column for a partial tile: clip width 40 with 16-pixel tiles gives 2 plus 1, so
		// endColumn is startColumn + 3 before clamping to the last column.
		int endColumn = startColumn + clipW/tileWidth + (clipW%tileWidth == 0? 0 : 1);
		int endRow = startRow + clipH/tileHeight + (clipH%tileHeight == 0? 0 : 1);
		
		if(endColumn >= columns)
			endColumn = columns - 1;
		
		if(endRow >= rows)
			endRow = rows - 1;
		
		int drawX = offsetX + startColumn*tileWidth;
		int drawY = offsetY + startRow*tileHeight;
		
		for(int i = startRow; i <= endRow; i++) 
		{
			int localX = drawX;
			for(int j = startColumn; j <= endColumn; j++) 
			{
				byte tile = cells[i][j];
				if(tile == 0) 
				{
					localX += tileWidth;
					continue;
				}
				
				int tileIndex = tile > 0? tile - 1 : tileIndexes[-tile - 1] - 1;
				int frameIndex = sheet.frameOf[tileIndex];
				if(sheet.opaque[frameIndex]) 
				{
					g.drawImage(sheet.frames[frameIndex], localX, drawY, Graphics.TOP|Graphics.LEFT);
				}
				else 
				{
					// Non-opaque frames are shifted by the tile's drawX/drawY and clipped to the
					// cell; restoring the saved clip afterwards keeps later cells from being cut
					// to this one.
					g.clipRect(localX, drawY, tileWidth, tileHeight);
					g.drawImage(sheet.frames[frameIndex], localX - sheet.drawX[tileIndex], drawY - sheet.drawY[tileIndex], Graphics.TOP|Graphics.LEFT);
					g.setClip(clipX, clipY, clipW, clipH);
				}
				localX += tileWidth;
			}
			drawY += tileHeight;
		}
	}
}
