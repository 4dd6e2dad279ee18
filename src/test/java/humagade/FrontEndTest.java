/*
 * Drives the main menu, the game-mode menu, settings, name entry and the continue screen, all in
 * one booted game. After the first test, each test waits for the main menu (screen 5) and ends
 * back on it, because they share the game's state and run in no fixed order. Assertions read the
 * static fields that the front end updates directly.
 */
package humagade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameScreen;
import unnamed.Platform;
import unnamed.QuizScreen;

/** The front end's screens, in one run of the game. */
public class FrontEndTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		GameDriver.boot("SOUNDPRESENT: Y\nSOUNDDEFAULT: N\nSOFTKEYSWAP: N");
		GameDriver.toMainMenu();
	}

	@Test
	public void menusWrapSelectAndGoBack()
	{
		GameDriver.press(GameDriver.UP);
		// UP from item 0 wraps to the last index, length - 1.
		assertEquals("up from the first item wraps to the last", QuizScreen.mainMenuItems.length - 1, GameScreen.menuIndex);
		GameDriver.press(GameDriver.DOWN);
		assertEquals(0, GameScreen.menuIndex);

		// Play: the game modes, where left and right change the player count
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForScreen(8);
		// A fresh game saves no championship, so the menu offers no item 36.
		assertFalse("no championship is saved", contains(QuizScreen.currentItems, 36));
		// UP selects the player-count row, where RIGHT raises the count from 1 to 2.
		GameDriver.press(GameDriver.UP, GameDriver.RIGHT);
		assertEquals(2, GameScreen.playerCount);
		GameDriver.press(GameDriver.LEFT, GameDriver.LEFT);
		// Two LEFT presses from 2 give 1 and then wrap to 4; RIGHT from 4 wraps back to 1.
		assertEquals("the count wraps within 1 to 4", 4, GameScreen.playerCount);
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(1, GameScreen.playerCount);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitForScreen(5);
	}

	@Test
	public void aPointerDragMovesThroughTheMenu()
	{
		GameDriver.waitForScreen(5);
		GameDriver.press(GameDriver.DOWN);
		int nIndex = GameScreen.menuIndex;
		// A 15-pixel drag downward must move the selection by exactly one item, as DOWN does.
		WinterGames.canvas.pointerPressed(50, 100);
		WinterGames.canvas.pointerDragged(50, 115);
		WinterGames.canvas.pointerReleased(50, 115);
		assertEquals(nIndex + 1, GameScreen.menuIndex);
		// The two UP presses undo the DOWN and the drag, so later tests start from item 0.
		GameDriver.press(GameDriver.UP, GameDriver.UP);
	}

	@Test
	public void settingsToggleAndSaveOnLeaving() throws Exception
	{
		GameDriver.waitForScreen(5);
		GameDriver.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
		GameDriver.waitForScreen(7);
		boolean bSfx = GameScreen.sfxOn;
		// DOWN and FIRE flip the second settings item, the effects toggle.
		GameDriver.press(GameDriver.DOWN, GameDriver.FIRE);
		assertEquals(!bSfx, GameScreen.sfxOn);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitForScreen(5);
		// Leaving the settings writes the toggle to byte 0 of record 1 in WinterGames3, where any
		// nonzero byte means on.
		javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("WinterGames3", false);
		assertEquals("the effects toggle is saved", !bSfx, store.getRecord(1)[0] != 0);
		store.closeRecordStore();
	}

	@Test
	public void anEmptyNameCannotBeConfirmed()
	{
		GameDriver.waitForScreen(5);
		GameDriver.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
		GameDriver.waitForScreen(7);
		GameDriver.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
		GameDriver.waitForScreen(15);
		QuizScreen quiz = QuizScreen.getInstance();
		// With no name typed, '*' leaves the confirm layer hidden and FIRE stays on screen 15.
		GameDriver.press('*');
		assertFalse(quiz.confirmLayer.visible);
		GameDriver.press(GameDriver.FIRE);
		assertEquals("select does nothing without a name", 15, Platform.getScreen());
		// Once there is a name ("Bd" here), the confirm layer shows, and FIRE stores the name for
		// player 0 and returns to the settings.
		GameDriver.press('2', '2', '3');
		assertEquals("Bd", Platform.readText(Platform.textIndex(112, 206)));
		assertTrue(quiz.confirmLayer.visible);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForScreen(7);
		assertEquals("Bd", GameScreen.playerNames[0]);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitForScreen(5);
	}

	@Test
	public void hidingTheGameLeadsToTheContinueScreen()
	{
		GameDriver.waitForScreen(5);
		GameDriver.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
		GameDriver.waitForScreen(24);
		// Hiding and then showing the canvas sends the game to screen 39, where FIRE returns to
		// screen 24.
		WinterGames.canvas.hideNotify();
		WinterGames.canvas.showNotify();
		GameDriver.waitForScreen(39);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForScreen(24);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitForScreen(5);
	}

	/**
	 * Linear scan; an empty array gives false.
	 */
	private static boolean contains(int[] aValues, int nValue)
	{
		for (int n : aValues)
		{
			if (n == nValue)
			{
				return true;
			}
		}
		return false;
	}
}
