/*
 * Checks CollisionBox overlap between two boxes, both coarse and by part boxes, and its hitTest
 * against a TileMap's blocking cells, including a scrolled map. The sprite sheets are built by
 * hand with only a cell size and count set.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** CollisionBox against other boxes and against a TileMap's blocking tiles, as GameLevel uses them. */
public class CollisionBoxTest {

	private static SpriteSheet cells(int width, int height, int count) {
		SpriteSheet sheet = new SpriteSheet();
		sheet.tileWidth = width;
		sheet.tileHeight = height;
		sheet.count = count;
		return sheet;
	}

	@Test
	public void coarseUsesTheFirstBoxPreciseEveryBox() {
		CollisionBox a = new CollisionBox(cells(20, 20, 1));
		CollisionBox b = new CollisionBox(cells(20, 20, 1));
		// b at x 15 overlaps a's 20-pixel cell by 5 pixels; at x 20 the edges only touch, and
		// touching does not count.
		b.x = 15;
		assertTrue(a.collides(b, false));
		b.x = 20;
		assertFalse("boxes that touch", a.collides(b, false));

		a.altBox = new int[][] {{0, 0, 5, 5}, {15, 15, 5, 5}};
		b.x = 15;
		assertTrue(a.collides(b, true));
		// b now spans y -12 to 8, so it meets a's whole cell and the coarse test hits; part box
		// one lies left of b and part box two lies below it, so the precise test misses.
		b.y = -12;
		assertTrue(a.collides(b, false));
		assertFalse("no part box meets", a.collides(b, true));

		a.sprite.setAnchor(8);
		b.y = 0;
		assertFalse("the anchor moves the boxes left", a.collides(b, false));
	}

	@Test
	public void hitTestFindsTheBlockingTileUnderTheScrolledMap() {
		TileMap map = new TileMap(cells(32, 32, 2), 10, 4);
		map.setTile(1, new int[][] {{0, 0, 32, 32}});
		for (int col = 0; col < 10; col++) {
			map.setCell(col, 0, 1);
			for (int row = 1; row < 4; row++)
				map.setCell(col, row, 2);
		}
		CollisionBox probe = new CollisionBox(cells(10, 10, 1));
		probe.x = 100;
		probe.y = 40;
		assertEquals("on a tile that does not block", -1, probe.hitTest(map, false));
		// The probe's rows 25 to 34 reach into row 0, which blocks, and x 100 lies in column 3
		// (pixels 96 to 127).
		probe.y = 25;
		assertEquals(3, probe.hitTest(map, false));

		map.offsetX = -64;
		assertEquals("scrolled two tiles", 5, probe.hitTest(map, false));
		// The asserts treat map coordinates as screen minus offset: with offsetX -64, screen x 100
		// is map x 164, column 5. With offsetY 20, screen y 45 is map y 25 in row 0, and y 60 is
		// map y 40, only in row 1. Screen x 300 is map x 364, past the 320-pixel map.
		map.offsetY = 20;
		probe.y = 45;
		assertEquals(5, probe.hitTest(map, false));
		probe.y = 60;
		assertEquals(-1, probe.hitTest(map, false));
		probe.x = 300;
		assertEquals("outside the map", -1, probe.hitTest(map, false));
	}
}
