/*
 * JUnit tests that start the spider MIDlet in a headless emulator and play it through its
 * UserInterface. Most tests call hold() first, then move the player with press(), which sends one
 * key and runs a given number of draw() frames. They then check positions, lives, level state and
 * cell kinds read from the top byte of dat. Each test gets a fresh MIDlet from start() and
 * destroys it in end().
 */
import static org.junit.Assert.*;

import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class spiderTest {
	spider s;
	UserInterface ui;

	@Before
	public void start() throws Exception {
		// Setup then waits until level 1 is shown and a right-column cell already holds kind 4,
		// the same kind the corners hold in startShowsLevelOne.
		Headless.main(new String[] {"--appclassloader", "system", "spider"});
		s = (spider) MIDletBridge.getCurrentMIDlet();
		ui = s.ui;
		until(() -> ui.lev == 1 && at(ui.wi1, 1) == 4);
	}

	@After
	public void end() throws Exception {
		s.destroyApp(true);
	}

	/**
	 * Polls every 10 ms and fails after 500 tries, so about five seconds.
	 */
	void until(BooleanSupplier c) throws Exception {
		for (int t = 0; !c.getAsBoolean(); t++) {
			assertTrue("timed out", t < 500);
			Thread.sleep(10);
		}
	}

	void hold() throws Exception { // the test draws each frame itself
		ui.status(0);
		Thread.sleep(100);
		// A fixed seed makes later random choices the same on every run.
		UserInterface.rand = new Random(1);
	}

	void next(int lev) throws Exception { // a key after the end of a level
		// FIRE is pressed again on every poll until lev reaches the wanted value.
		until(() -> { press(Canvas.FIRE, 0); return ui.lev == lev; });
	}

	void sparx(int x, int y, int dx, int dy) {
		ui.sx = x; ui.sy = y; ui.dx = dx; ui.dy = dy;
	}

	void press(int action, int frames) {
		ui.keyPressed(ui.getKeyCode(action));
		for (int f = 0; f < frames; f++) ui.draw();
	}

	int at(int x, int y) {
		// Cells are stored row by row, so (10, 10) is index 10 + 10 * wid. The unsigned shift
		// returns the top 8 bits as a kind from 0 to 255.
		return ui.dat[x + y * ui.wid] >>> 24;
	}

	void corner() { // cuts off the top left 20 x 50 cells
		// The sparx starts at (150, 140), heading away from the cut, so it ends up on the larger
		// side.
		sparx(150, 140, 1, 1);
		press(Canvas.RIGHT, 20);
		press(Canvas.DOWN, 50);
		press(Canvas.LEFT, 25);
	}

	@Test
	public void startShowsLevelOne() throws Exception {
		until(() -> Display.getDisplay(s).getCurrent() == ui);
		assertFalse(ui.pause);
		// Index of the centre cell.
		int c = ui.wid / 2 + ui.hig / 2 * ui.wid;
		assertEquals(78, ui.prz);
		assertEquals(5, ui.liv);
		assertEquals(4, at(0, 0));
		assertEquals(4, at(ui.wi1, ui.hi1));
		assertNotEquals(0, ui.pic[c]);
		// At the start the picture is hidden, so the board's centre cell differs from the
		// picture's.
		assertNotEquals(ui.pic[c], ui.dat[c]);
		until(() -> ui.sx != ui.wid >> 1);
	}

	@Test
	public void movesAlongTheBorder() throws Exception {
		hold();
		press(Canvas.RIGHT, 10);
		assertEquals(10, ui.x);
		assertEquals(0, ui.y);
		press(Canvas.DOWN, 5);
		assertEquals(5, ui.y);
		// The border point where the path left reads kind 2, and a cell on the drawn path reads
		// kind 3.
		assertEquals(2, at(10, 0));
		assertEquals(3, at(10, 4));
	}

	@Test
	public void cutClaimsTheSmallerSide() throws Exception {
		hold();
		corner();
		assertEquals(0, ui.x);
		assertEquals(50, ui.y);
		assertEquals(1, at(10, 10));
		// A claimed cell keeps kind 1 in its top byte and the picture's value below it.
		assertEquals((1 << 24) | ui.pic[10 + 10 * ui.wid], ui.dat[10 + 10 * ui.wid]);
		assertEquals(0, at(100, 100));
		assertEquals(4, at(20, 30));
		// 19 * 49 = 931, the inside of the 20 by 50 corner.
		assertTrue(ui.e > 19 * 49);
		assertFalse(ui.fin);
	}

	@Test
	public void sparxBouncesOffTheBorder() throws Exception {
		hold();
		sparx(2, 80, -1, 1);
		ui.draw();
		assertEquals(2, ui.sx);
		assertEquals(81, ui.sy);
		assertEquals(1, ui.dx);
	}

	@Test
	public void sparxOnTheTrackTakesALife() throws Exception {
		hold();
		press(Canvas.RIGHT, 20);
		press(Canvas.DOWN, 30);
		// Moving up and left from (21, 16), the sparx meets the path in column 20. A life is lost,
		// the player goes back to (20, 0), and the path is cleared while the border stays.
		sparx(21, 16, -1, -1);
		ui.draw();
		assertEquals(4, ui.liv);
		assertEquals(20, ui.x);
		assertEquals(0, ui.y);
		assertEquals(0, at(20, 10));
		assertEquals(4, at(20, 0));
	}

	@Test
	public void gameOverAfterTheFifthLife() throws Exception {
		hold();
		ui.liv = 1;
		press(Canvas.RIGHT, 20);
		press(Canvas.DOWN, 10);
		press(Canvas.RIGHT, 10);
		press(Canvas.UP, 5);
		press(Canvas.LEFT, 10);
		assertTrue(ui.over);
		// Lets the game run its own frames again so it can finish the lost game.
		ui.status(1);
		until(() -> ui.fin && ui.lev > ui.pics);
		next(1);
		until(() -> !ui.fin && ui.liv == 5 && !ui.over);
	}

	@Test
	public void levelDoneStartsTheNext() throws Exception {
		hold();
		// With prz at 1, the first claim is enough to finish the level.
		ui.prz = 1;
		int c = ui.wid / 2 + ui.hig / 2 * ui.wid, p = ui.pic[c];
		corner();
		assertTrue(ui.fin);
		ui.status(1);
		next(2);
		until(() -> at(10, 10) == 0 && ui.e == 0);
		assertEquals(3, ui.prz);
		assertNotEquals(p, ui.pic[c]);
		hold();
		sparx(80, 80, 1, 1);
		ui.draw();
		// On level 2 the sparx moves two cells per frame, so 80 becomes 82.
		assertEquals(82, ui.sx);
	}

	@Test
	public void pauseFreezesAndStartResumes() throws Exception {
		s.pauseApp();
		Thread.sleep(100);
		int x = ui.sx;
		Thread.sleep(200);
		assertEquals(x, ui.sx);
		s.startApp();
		until(() -> ui.sx != x);
	}

	@Test
	public void gameDEndsTheMidlet() throws Exception {
		hold();
		press(Canvas.GAME_D, 1);
		assertTrue(ui.end);
		assertNotSame(s, MIDletBridge.getCurrentMIDlet());
		ui.status(1);
		int x = ui.sx;
		Thread.sleep(200);
		assertEquals(x, ui.sx);
	}

	// the rules the game rests on

	@Test
	public void straightOnAtTheBorderEndStops() throws Exception {
		hold();
		corner();
		press(Canvas.RIGHT, 30);
		assertEquals(20, ui.x);
		assertEquals(50, ui.y);
		// Once the move is blocked, the held key is cleared.
		assertEquals(0, ui.key);
		assertEquals(0, at(21, 50));
	}

	@Test
	public void cutClaimsTheRightSideWhenSmaller() throws Exception {
		hold();
		press(Canvas.RIGHT, 150);
		sparx(30, 80, -1, 1);
		// With the sparx on the left, the cut down column 150 claims the right side.
		press(Canvas.DOWN, ui.hig);
		assertEquals(1, at(160, 80));
		assertEquals(0, at(100, 80));
	}

	@Test
	public void sparxLeavesAClaimedPart() throws Exception {
		hold();
		corner();
		sparx(10, 10, 1, 1);
		ui.draw();
		assertEquals(0, at(ui.sx, ui.sy));
		// Once every cell is claimed, the next frame finishes the level.
		for (int i = 0; i < ui.max; i++) ui.dat[i] = 1 << 24;
		ui.draw();
		assertTrue(ui.fin);
	}

	@Test
	public void afterLevelElevenComesLevelOne() throws Exception {
		// Goes through levels 2 to pics, then one more finished level wraps back to level 1.
		for (int l = 2; l <= ui.pics + 1; l++) {
			ui.fin = true;
			next(l > ui.pics ? 1 : l);
		}
		until(() -> ui.prz == 78);
	}
}
