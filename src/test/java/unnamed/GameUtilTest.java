/*
 * Checks GameUtil's scaled sine and cosine at the quadrant edges, for negative angles and for
 * angles past 360 degrees. It also checks which touching, crossing or nested rectangles
 * rectsOverlap counts as overlapping.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** GameUtil's table trigonometry and rectangle overlap, on which enemy wandering and all hits rest. */
public class GameUtilTest {
	/**
	 * The scale is 32768. The peaks come back as 32767, one below it, while sin 30 and cos 60 give
	 * exactly 16384.
	 */
	private static final int ONE = 1 << 15;

	@Test
	public void sineAndCosineAtTheQuadrantEdgesAndBeyond() {
		assertEquals(0, GameUtil.sinScaled(0, ONE));
		assertEquals(ONE - 1, GameUtil.sinScaled(90, ONE));
		assertEquals(0, GameUtil.sinScaled(180, ONE));
		assertEquals(-(ONE - 1), GameUtil.sinScaled(270, ONE));
		assertEquals(GameUtil.sinScaled(30, ONE), GameUtil.sinScaled(150, ONE));
		assertEquals(ONE / 2, GameUtil.sinScaled(30, ONE));
		assertEquals(-(ONE / 2), GameUtil.sinScaled(-30, ONE));
		assertEquals(-(ONE - 1), GameUtil.sinScaled(-90, ONE));
		// Angles fold into one turn: 405 gives what 45 does, and -450 gives what 270 does, -32767.
		assertEquals(GameUtil.sinScaled(45, ONE), GameUtil.sinScaled(405, ONE));
		assertEquals(0, GameUtil.sinScaled(360, ONE));
		assertEquals(-(ONE - 1), GameUtil.sinScaled(-450, ONE));

		assertEquals(ONE - 1, GameUtil.cosScaled(0, ONE));
		assertEquals(0, GameUtil.cosScaled(90, ONE));
		assertEquals(-(ONE - 1), GameUtil.cosScaled(180, ONE));
		assertEquals(ONE / 2, GameUtil.cosScaled(-60, ONE));
		assertEquals(ONE / 2, GameUtil.cosScaled(420, ONE));
	}

	@Test
	public void rectanglesThatTouchDoNotOverlap() {
		// Each rectangle is given as x, y, width and height. A 10-pixel square at 0 ends where one
		// at 10 begins, so sharing an edge is no overlap, while moving in to 9 gives one shared
		// pixel.
		assertFalse("edge to edge, right", GameUtil.rectsOverlap(0, 0, 10, 10, 10, 0, 10, 10));
		assertFalse("edge to edge, below", GameUtil.rectsOverlap(0, 0, 10, 10, 0, 10, 10, 10));
		assertFalse("edge to edge, left", GameUtil.rectsOverlap(0, 0, 10, 10, -10, 0, 10, 10));
		assertTrue("one pixel in", GameUtil.rectsOverlap(0, 0, 10, 10, 9, 9, 10, 10));
		assertTrue("one pixel in, above left", GameUtil.rectsOverlap(0, 0, 10, 10, -9, -9, 10, 10));
		assertTrue("inside", GameUtil.rectsOverlap(0, 0, 10, 10, 3, 3, 2, 2));
		assertFalse("just missed", GameUtil.rectsOverlap(0, 0, 10, 10, 11, 11, 10, 10));
	}
}
