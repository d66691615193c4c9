/*
 * Checks rules inside the running MIDP host: the save record's round trip, per-stage progress
 * saves, and how a level file's parts fill the tile map. It also covers digit splitting, text
 * wrapping and scrolling, sprite sheet slicing, and the canvas's timed widget slots. Each test
 * first calls Host.title(), which starts the host once per JVM.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules under the jobs that need the MIDP host: records, level parts, digits, text, sheets, slots. */
public class HostRulesTest {

	@Test
	public void saveDataKeepsOneRecordOfThirtyValues() throws Exception {
		Host.title();
		SaveData data = new SaveData("rules");
		data.open();
		assertTrue(data.isEmpty());
		// Values run from -50 to 153, so negatives and values past a byte must survive. The 1000
		// written after the first save shows that the second save is the one read back.
		for (int i = 0; i < 30; i++)
			data.scores[i] = i * 7 - 50;
		data.save();
		assertFalse(data.isEmpty());
		data.scores[29] = 1000;
		data.save();
		data.close();

		SaveData again = new SaveData("rules");
		again.open();
		again.load();
		again.close();
		assertArrayEquals(data.scores, again.scores);
		RecordStore store = RecordStore.openRecordStore("rules", false);
		assertEquals("the second save replaced the first", 1, store.getNumRecords());
		store.closeRecordStore();
	}

	@Test
	public void eachStageKeepsItsOwnValuesAndTheReachedStageOnlyGrows() {
		GameScreen game = Host.title();
		GameLevel board = game.gameLevel;
		game.globalChapter = 2;
		board.lives = 5;
		board.meter = 20;
		board.score = 300;
		game.saveProgress();
		game.globalChapter = 1;
		board.lives = 9;
		board.meter = 33;
		board.score = 40;
		// Chapter 2 is saved before chapter 1, yet the reached stage in scores[0] stays 2. Each
		// chapter's lives, meter and score load back separately from the other's.
		game.saveProgress();

		game.globalChapter = 2;
		game.loadChapterSave();
		assertEquals(5, board.lives);
		assertEquals(20, board.meter);
		assertEquals(300, board.score);
		assertEquals(2, game.judgeData.scores[0]);
		game.globalChapter = 1;
		game.loadChapterSave();
		assertEquals(9, board.lives);
		assertEquals(33, board.meter);
		assertEquals(40, board.score);
	}

	@Test
	public void levelPartsAreReadOneAfterAnother() throws Exception {
		GameScreen game = Host.title();
		GameLevel board = game.gameLevel;
		InputStream in = getClass().getResourceAsStream("/res/data/level1.txt");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1; )
			bytes.write(b);
		// ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets. The added 5
		// skips the CR LF * CR LF separator between parts.
		String file = bytes.toString("ISO-8859-1");
		int firstPart = file.indexOf("\r\n*\r\n") + 5;

		game.globalChapter = 1;
		game.release = false;
		board.levelPos = 0;
		// Reading starts at the file's start: one updateTiles call loads one part and leaves
		// levelPos at the start of the next.
		board.resetCombat();
		board.updateTiles();
		assertEquals("on the second part", firstPart, board.levelPos);
		assertFalse(game.release);
		TileMap level = (TileMap) Host.get(board, "level");
		assertEquals(20, level.columns);
		assertEquals(10, level.rows);
		assertNotNull("the wall rows block", level.getTile(0, 0));
		assertNull("the floor does not", level.getTile(0, 9));

		board.resetCombat();
		board.updateTiles();
		assertEquals("at the file's end", file.length(), board.levelPos);
		assertTrue("'#' ends the stage", game.release);
		assertEquals(2, board.levelTicks);
	}

	@Test
	public void numberDisplayKeepsTheDigitsFromTheUnits() {
		Host.title();
		NumberDisplay number = new NumberDisplay();
		byte[] digits = (byte[]) Host.get(number, "digits");
		// 407 is kept units first as 7, 0, 4, and digitCount 2 is the index of the highest digit
		// rather than a count. 0 gives index 0 and digit 0, and a negative value after 15 clears
		// digits[0] back to 0.
		number.setValue(407);
		assertEquals(2, Host.getInt(number, "digitCount"));
		assertEquals(7, digits[0]);
		assertEquals(0, digits[1]);
		assertEquals(4, digits[2]);
		number.setValue(0);
		assertEquals(0, Host.getInt(number, "digitCount"));
		assertEquals(0, digits[0]);
		number.setValue(15);
		number.setValue(-1);
		assertEquals("a negative value shows one 0", 0, Host.getInt(number, "digitCount"));
		assertEquals(0, digits[0]);
	}

	@Test
	public void textWrapsAtTheWidthBreaksAtSpacesAndEndsAtNewlines() {
		Host.title();
		Font font = Font.getDefaultFont();
		String words = "aaaaaaaaa bbbbbbbbb";
		TextLabel label = new TextLabel(words, font, font.stringWidth("aaaaaaaaa bb"), 0);
		assertEquals(2, label.lineCount);
		assertEquals(9, label.lines[0][1]);
		assertEquals("the second line starts after the space", 10, label.lines[1][0]);

		String run = "cccccccccccccccccccccccccccccc";
		// With no space, the 30-char run is cut inside the word into at least 4 lines at 8 chars'
		// width. The lengths add back up to 30, so no char is lost.
		label = new TextLabel(run, font, font.stringWidth("cccccccc"), 0);
		assertTrue(label.lineCount >= 4);
		int chars = 0;
		for (int i = 0; i < label.lineCount; i++) {
			assertTrue(label.lines[i][2] <= label.width);
			chars += label.lines[i][1];
		}
		assertEquals(run.length(), chars);

		// The empty line between the two newlines yields no entry: "cd" starts at 3, "ef" starts
		// at 7, and there are 3 lines in all.
		label = new TextLabel("ab\ncd\n\nef", font, 200, 0);
		assertEquals(3, label.lineCount);
		assertEquals(3, label.lines[1][0]);
		assertEquals(2, label.lines[1][1]);
		assertEquals(7, label.lines[2][0]);
		assertEquals(3 * font.getHeight(), label.contentHeight);
		label.scroll(1000);
		assertEquals("scrolling stops at the content's end", label.contentHeight, label.scrollY);
		label.scroll(-2000);
		assertEquals("and at the top", 0, label.scrollY);
		label.setText("ab\ncd\nef\ngh");
		label.layout();
		assertEquals("a height of 0 follows the new text", label.contentHeight, label.height);
	}

	@Test
	public void sheetsMustDivideIntoWholeCells() {
		Host.title();
		Image image = Image.createImage(30, 20);
		// A 30 by 20 image in 5 columns and 2 rows gives 6 by 10 cells. Cell 9, the last, is
		// column 4 of row 1, drawn from 24, 10.
		SpriteSheet sheet = new SpriteSheet(image, 5, 2);
		assertEquals(10, sheet.count);
		assertEquals(6, sheet.tileWidth);
		assertEquals(10, sheet.tileHeight);
		assertEquals(24, sheet.drawX[9]);
		assertEquals(10, sheet.drawY[9]);
		try {
			new SpriteSheet(image, 4, 1);
			fail("30 pixels in 4 columns");
		} catch (IllegalArgumentException expected) {
		}
		try {
			new SpriteSheet(image, 1, 3);
			fail("20 pixels in 3 rows");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void slotsRepeatPauseWithTheirTimeAndFreeTheWidget() {
		Host.title();
		GameCanvas canvas = new GameCanvas(Host.midlet);
		canvas.resume();
		final long[] fired = new long[2];
		Widget widget = new Widget() {
			public void onEvent(int slot, int time) {
				fired[slot]++;
			}
		};
		canvas.scheduleSlot(widget, 0, 100);
		Host.sleep(50);
		assertEquals("not before its delay", 0, fired[0]);
		Host.waitFor("two firings", () -> fired[0] >= 2);

		canvas.scheduleSlot(widget, 1, 1000);
		// 600 ms of slot 1's 1000 ms delay pass before the pause. After resuming, the slot must
		// not fire in the first 150 ms but must fire within 850 ms, so the 400 ms left are kept
		// rather than a fresh 1000.
		Host.sleep(600);
		canvas.setSlotPaused(widget, 1, true);
		Host.sleep(1000);
		canvas.setSlotPaused(widget, 1, false);
		long resumed = System.currentTimeMillis();
		Host.sleep(150);
		assertEquals("the pause did not count", 0, fired[1]);
		Host.waitFor("the rest of the delay", () -> fired[1] > 0);
		assertTrue("the time before the pause counted", System.currentTimeMillis() - resumed < 850);

		// A widget stays in canvas.widgets while any of its slots is scheduled.
		canvas.clearSlot(widget, 0);
		assertTrue(java.util.Arrays.asList(canvas.widgets).contains(widget));
		canvas.clearSlot(widget, 1);
		assertFalse("no slot left: the widget is freed", java.util.Arrays.asList(canvas.widgets).contains(widget));
		canvas.scheduleSlot(widget, 0, 100);
		assertTrue("its place is used again", java.util.Arrays.asList(canvas.widgets).contains(widget));
	}
}
