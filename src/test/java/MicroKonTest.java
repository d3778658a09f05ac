import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.GameCanvasKeyAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Drives the MIDlet in MicroEmulator's headless host, with its record store in memory, as a player
 * would: commands, menu lists, joystick (-1 up, -2 down, -3 left, -4 right) and fire (-5).
 */
public class MicroKonTest {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	// Colours of the placeholder images: b1 tiles 3 and 5, b2 tile 1, nomov.png.
	static final int B1_VISITED = 0x4060C0, B1_CLOSED = 0x303030, B2_FREE = 0xE0E8F0, NOMOV = 0xF0F0D0;

	static MicroKonMIDlet midlet;

	@BeforeClass
	public static void startHost() {
		// With the system class loader the MIDlet's classes are the test's own, so the static
		// fields the tests read and set are the ones the game uses.
		Headless.main(new String[] {"--usesystemclassloader", "MicroKonMIDlet"});
		midlet = (MicroKonMIDlet) MIDletBridge.getCurrentMIDlet();
	}

	/** Each test starts as on a phone just switched on: no settings kept. */
	@Before
	public void freshPhone() throws Exception {
		exit();
		// With no record store, start() creates the settings anew, which is what the first test
		// checks as [0, 0].
		MIDletBridge.getRecordStoreManager().deleteStores();
		start();
	}

	// ---- the jobs ----

	@Test
	public void startShowsTitleFormAndCreatesSettings() throws Exception {
		assertEquals("Ход конем. v1.21", ((Form) current()).getTitle());
		assertEquals("[Выход, Начать]", labels(current()).toString());
		assertEquals("[0, 0]", Arrays.toString(settings()));
	}

	@Test
	public void startGameOpensKeptFormWithKnightOnFreeCell() throws Exception {
		keep(2, 0);
		startGame();
		assertEquals("[Выход, Меню]", labels(current()).toString());
		assertEquals(1, MicroKonMIDlet.Proideno);
		assertBoardIsFresh(2);
		assertEquals(B1_CLOSED, pixel(1, 1));
	}

	@Test
	public void playJumpsKnightMarksCellVisitedAndCounts() throws Exception {
		startGame();
		int x = MicroKonSprite.posKX, y = MicroKonSprite.posKY;
		int[] to = knightMove();
		moveCursorTo(to[0], to[1]);
		press(FIRE);
		waitFor(() -> MicroKonMIDlet.Proideno == 2);
		assertEquals(1, MicroKonMIDlet.Doska[x][y]);
		assertEquals(2, MicroKonMIDlet.Doska[to[0]][to[1]]);
		waitFor(() -> pixel(x, y) == B1_VISITED);
	}

	@Test
	public void newGameGivesFreshBoard() throws Exception {
		startGame();
		MicroKonMIDlet.Doska[MicroKonSprite.posKX][MicroKonSprite.posKY] = 1;
		MicroKonMIDlet.Proideno = 7;
		MicroKonMIDlet.OutGame = 1;
		menu(0);
		waitForCurrent(midlet.mMicroKonCanvas);
		assertEquals(1, MicroKonMIDlet.Proideno);
		assertEquals(0, MicroKonMIDlet.OutGame);
		assertBoardIsFresh(0);
		waitFor(() -> MicroKonMIDlet.InGame == 0);
	}

	@Test
	public void demoPlaysByItself() throws Exception {
		startGame();
		int x = MicroKonSprite.posKX, y = MicroKonSprite.posKY;
		// The demo goes on from the knight, not from the cursor.
		moveCursorTo(x % 8 + 1, y);
		menu(1);
		waitForCurrent(midlet.mMicroKonCanvas);
		waitFor(() -> MicroKonMIDlet.Proideno >= 3);
		assertEquals(1, MicroKonMIDlet.Doska[x][y]);
	}

	@Test
	public void boardFormIsUsedByNextNewGame() throws Exception {
		startGame();
		menu(2);
		choose(midlet.GTlist, 3);
		command(midlet.list, "Назад");
		// A pause and resume keeps the choice.
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		startGame();
		menu(0);
		assertBoardIsFresh(3);
		waitFor(() -> pixel(1, 1) == B1_CLOSED);
	}

	@Test
	public void skinIsKeptAndShownAfterRestart() throws Exception {
		startGame();
		menu(3);
		choose(midlet.VVlist, 1);
		exit();
		start();
		startGame();
		// The knight's own cell shows the sprite, so (3, 1) is used when the knight stands on (1,
		// 1).
		assertEquals(B2_FREE, pixel(MicroKonSprite.posKX == 1 && MicroKonSprite.posKY == 1 ? 3 : 1, 1));
	}

	@Test
	public void helpAndAboutShowAlertAndReturnToMenu() throws Exception {
		startGame();
		menu(4);
		assertTrue(dismissAlert().startsWith("Цель игры"));
		menu(5);
		assertTrue(dismissAlert().startsWith("muKon game"));
	}

	@Test
	public void backReturnsToGameAsItWas() throws Exception {
		startGame();
		int y = MicroKonSprite.posKY;
		// x % 8 + 1 is one cell to the right with wrap: 8 gives 1.
		moveCursorTo(MicroKonSprite.posKX % 8 + 1, y);
		String game = game();
		command(current(), "Меню");
		waitForCurrent(midlet.list);
		command(midlet.list, "Назад");
		waitForCurrent(midlet.mMicroKonCanvas);
		assertEquals(game, game());
		press(DOWN);
		waitFor(() -> MicroKonSprite.posKY == y % 8 + 1);
	}

	@Test
	public void exitWritesSettingsThatNextStartReads() throws Exception {
		startGame();
		menu(2);
		choose(midlet.GTlist, 5);
		exit();
		assertEquals("[5, 0]", Arrays.toString(settings()));
		start();
		assertEquals(5, MicroKonMIDlet.GameType);
	}

	// ---- the rules the jobs rest on ----

	@Test
	public void fireOffAKnightMoveOrOntoTakenCellChangesNothing() throws Exception {
		startGame();
		int x = MicroKonSprite.posKX, y = MicroKonSprite.posKY;
		int[] to = knightMove();
		// 0: the cell diagonally beside the knight, no knight's move; 1 visited and 5 closed: a knight's move.
		for (int taken : new int[] {0, 1, 5}) {
			if (taken > 0) MicroKonMIDlet.Doska[to[0]][to[1]] = taken;
			// taken == 0 aims at the diagonal neighbour, stepping back instead of forward at
			// column or row 8. Otherwise it aims at the knight's move.
			moveCursorTo(taken == 0 ? x + (x < 8 ? 1 : -1) : to[0], taken == 0 ? y + (y < 8 ? 1 : -1) : to[1]);
			String game = game();
			press(FIRE);
			// Without this the board could be compared before the fire press is handled.
			settle();
			assertEquals(game, game());
		}
	}

	@Test
	public void cursorWrapsAtEachEdge() throws Exception {
		startGame();
		MicroKonSprite.posKX = 1;
		MicroKonSprite.posKY = 1;
		press(LEFT);
		waitFor(() -> MicroKonSprite.posKX == 8);
		press(RIGHT);
		waitFor(() -> MicroKonSprite.posKX == 1);
		press(UP);
		waitFor(() -> MicroKonSprite.posKY == 8);
		press(DOWN);
		waitFor(() -> MicroKonSprite.posKY == 1);
	}

	@Test
	public void gameEndsWhenKnightHasNoFreeMove() throws Exception {
		startGame();
		int[] to = knightMove();
		closeAllBut(to);
		moveCursorTo(to[0], to[1]);
		press(FIRE);
		waitFor(() -> MicroKonMIDlet.OutGame == 1);
		assertEquals(2, MicroKonMIDlet.Proideno);
		waitFor(() -> pixel(1, 1) == NOMOV);
	}

	@Test
	public void demoTakesFewestOnwardMovesAndStopsWhenStuck() throws Exception {
		startGame();
		command(current(), "Меню");
		waitForCurrent(midlet.list);
		// From (3,3) the knight may go, in the order tried, to (1,4) and (4,5), each leading on to
		// (2,6), or between them to (2,5), which leads nowhere: the demo must take (2,5), then stop.
		MicroKonSprite.posKX = MicroKonSprite.oldKX = 3;
		MicroKonSprite.posKY = MicroKonSprite.oldKY = 3;
		closeAllBut(1, 4, 2, 5, 4, 5, 2, 6);
		menu(1);
		waitFor(() -> MicroKonMIDlet.OutGame == 1);
		assertEquals(2, MicroKonMIDlet.Proideno);
		assertEquals(1, MicroKonMIDlet.Doska[3][3]);
		assertEquals(2, MicroKonMIDlet.Doska[2][5]);
	}

	@Test
	public void newGameNeverStartsOnClosedCell() throws Exception {
		keep(2, 0);
		startGame();
		for (int i = 0; i < 12; i++) {
			menu(0);
			assertEquals(2, MicroKonMIDlet.Doska[MicroKonSprite.posKX][MicroKonSprite.posKY]);
			assertTrue(MicroKonMIDlet.map[2][(MicroKonSprite.posKX - 1) * 8 + MicroKonSprite.posKY - 1] < 3);
			Thread.sleep(13);
		}
	}

	// ---- helpers ----

	static void start() throws Exception {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		midlet = (MicroKonMIDlet) MIDletBridge.getCurrentMIDlet();
		waitForCurrent(midlet.main);
	}

	/** Выход; the static state is then as a new VM has it. */
	static void exit() throws Exception {
		command(midlet.main, "Выход");
		// Statics outlive the MIDlet in this VM, so they are reset by hand to how a fresh class
		// load leaves them.
		MicroKonMIDlet.InGame = 0;
		MicroKonMIDlet.OutGame = 0;
		MicroKonMIDlet.GameType = 0;
		MicroKonMIDlet.SkinNum = 0;
	}

	/** Starts again with these settings kept. */
	static void keep(int gameType, int skin) throws Exception {
		exit();
		MIDletBridge.getRecordStoreManager().openRecordStore("mukon.cfg", false)
				.setRecord(1, new byte[] {(byte) gameType, (byte) skin}, 0, 2);
		start();
	}

	static byte[] settings() throws Exception {
		return MIDletBridge.getRecordStoreManager().openRecordStore("mukon.cfg", false).getRecord(1);
	}

	static void startGame() throws Exception {
		command(midlet.main, "Начать");
		waitForCurrent(midlet.mMicroKonCanvas);
	}

	static void menu(int item) throws Exception {
		// The menu is opened only from the game, so this also works right after an alert has
		// returned to the list.
		if (current() != midlet.list) command(midlet.mMicroKonCanvas, "Меню");
		waitForCurrent(midlet.list);
		// Selecting, then sending SELECT_COMMAND, acts as choosing the item on the list.
		midlet.list.setSelectedIndex(item, true);
		midlet.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, midlet.list);
	}

	static void choose(javax.microedition.lcdui.List list, int item) throws Exception {
		waitForCurrent(list);
		list.setSelectedIndex(item, true);
		command(list, "OK");
		waitForCurrent(midlet.list);
	}

	/** Waits for an alert, dismisses it, waits for the menu, and gives the alert's text. */
	static String dismissAlert() throws Exception {
		waitFor(() -> current() instanceof Alert);
		Alert alert = (Alert) current();
		display().commandAction(Alert.DISMISS_COMMAND, alert);
		waitForCurrent(midlet.list);
		return alert.getString();
	}

	/** The board, the cursor, the count and the input mode, as one string. */
	static String game() {
		return Arrays.deepToString(MicroKonMIDlet.Doska) + MicroKonSprite.posKX + MicroKonSprite.posKY
				+ " " + MicroKonMIDlet.Proideno + " " + MicroKonMIDlet.InGame;
	}

	static void assertBoardIsFresh(int form) {
		int knights = 0;
		for (int i = 1; i < 9; i++)
			for (int j = 1; j < 9; j++) {
				int cell = MicroKonMIDlet.Doska[i][j];
				// Cell (i, j) sits at index (i - 1) * 8 + j - 1 in the map, so (1, 1) is 0 and (8,
				// 8) is 63. A 5 in the map must give a closed cell here, and every other value
				// must not.
				assertEquals(MicroKonMIDlet.map[form][(i - 1) * 8 + j - 1] == 5, cell == 5);
				assertTrue(cell != 1);
				if (cell == 2) knights++;
			}
		assertEquals(1, knights);
		assertEquals(2, MicroKonMIDlet.Doska[MicroKonSprite.posKX][MicroKonSprite.posKY]);
	}

	/** A cell a knight's move away from the knight. */
	static int[] knightMove() {
		int x = MicroKonSprite.posKX, y = MicroKonSprite.posKY;
		// This stays inside 1..8: x = 7 goes back to 5, and y = 8 goes up to 7.
		return new int[] {x + (x < 7 ? 2 : -2), y + (y < 8 ? 1 : -1)};
	}

	/** Closes every cell but the knight's and the pairs of coordinates given. */
	static void closeAllBut(int... cells) {
		// This fills every column, index 0 included, so no cell outside the list is left free.
		for (int[] column : MicroKonMIDlet.Doska) Arrays.fill(column, 5);
		for (int k = 0; k < cells.length; k += 2) MicroKonMIDlet.Doska[cells[k]][cells[k + 1]] = 0;
		// The knight's cell is set last, so it is never left closed, even when a listed cell is
		// the same one.
		MicroKonMIDlet.Doska[MicroKonSprite.posKX][MicroKonSprite.posKY] = 2;
	}

	static void moveCursorTo(int x, int y) throws Exception {
		// Keys are sent only once InGame is 0, the value the other tests wait for before taking
		// input.
		waitFor(() -> MicroKonMIDlet.InGame == 0);
		// Each press moves one cell. The sign of n picks the direction, and the count never
		// crosses an edge, so no wrap takes place.
		for (int n = x - MicroKonSprite.posKX; n != 0; n -= Integer.signum(n)) press(n > 0 ? RIGHT : LEFT);
		for (int n = y - MicroKonSprite.posKY; n != 0; n -= Integer.signum(n)) press(n > 0 ? DOWN : UP);
		waitFor(() -> MicroKonSprite.posKX == x && MicroKonSprite.posKY == y);
	}

	/** Presses and releases a key between two ticks of the game loop and waits until the loop reads it. */
	static void press(int code) throws Exception {
		// Holding the canvas's lock keeps the press and the release together, so code that reads
		// keys under the same lock sees both or neither; the press stays latched after the
		// release.
		synchronized (midlet.mMicroKonCanvas) {
			display().keyPressed(code);
			display().keyReleased(code);
		}
		waitUntilRead();
	}

	/** Waits, with a key the game ignores, for the next tick: by then the keys read before are handled. */
	static void settle() throws Exception {
		GameCanvas canvas = midlet.mMicroKonCanvas;
		GameCanvasKeyAccess keys = MIDletBridge.getGameCanvasKeyAccess(canvas);
		synchronized (canvas) {
			// GAME_D sets a latched bit of its own, so the wait below ends only after one more
			// full tick, when everything pressed earlier has been handled.
			keys.recordKeyPressed(canvas, Canvas.GAME_D);
			keys.recordKeyReleased(canvas, Canvas.GAME_D);
		}
		waitUntilRead();
	}

	static void waitUntilRead() throws Exception {
		// GameCanvas latches every press in this field until the next getKeyStates() call clears
		// it, so reading 0 means the game loop has taken the keys.
		Field latched = GameCanvas.class.getDeclaredField("latchedKeyState");
		latched.setAccessible(true);
		waitFor(() -> latched.getInt(midlet.mMicroKonCanvas) == 0);
	}

	/** The colour the board shows at a cell, 1-based as in Doska. */
	static int pixel(int x, int y) throws Exception {
		MicroKonCanvas canvas = midlet.mMicroKonCanvas;
		Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
		buffer.setAccessible(true);
		int[] rgb = new int[1];
		((Image) buffer.get(canvas)).getRGB(rgb, 0, 1, canvas.lsc + x * 16 - 14, canvas.tsc + y * 16 - 14, 1, 1);
		// The mask drops the alpha byte so the result matches the 0xRRGGBB constants.
		return rgb[0] & 0xFFFFFF;
	}

	/** Gives the command that a screen shows under this label to the MIDlet, as a soft key does. */
	static void command(Displayable d, String label) throws Exception {
		// A label the screen does not show gives index -1, and get throws.
		midlet.commandAction(commands(d).get(labels(d).indexOf(label)), d);
	}

	static List<String> labels(Displayable d) throws Exception {
		List<String> labels = new ArrayList<>();
		for (Command c : commands(d)) labels.add(c.getLabel());
		return labels;
	}

	@SuppressWarnings("unchecked")
	static List<Command> commands(Displayable d) throws Exception {
		// getCommands is not public, so it is reached by reflection. Its order is the order of the
		// soft-key labels.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return (List<Command>) m.invoke(d);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	static void waitForCurrent(Displayable d) throws Exception {
		waitFor(() -> current() == d);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Each wait gives up after 5 seconds and fails the test.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}
}
