/*
 * One booted game at the main menu serves three tests: text lookup by group and id, the typed
 * cheat code, and an event's loading screen. The two tests that move through menus both wait for
 * screen 5 first and return to it, so each can run after the other.
 */
package humagade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameScreen;
import unnamed.Platform;
import unnamed.QuizScreen;

/** The engine's texts, image groups and cheat, as the front end uses them. */
public class EngineTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		GameDriver.boot("SOUNDPRESENT: Y\nSOUNDDEFAULT: N\nSOFTKEYSWAP: N");
		GameDriver.toMainMenu();
	}

	@Test
	public void textsAreFoundByIdWithTheirRoom()
	{
		assertEquals("Speed skating", Platform.readText(Platform.textIndex(112, 40)));
		// A slot's room runs to the next text: the time slot takes "m:ss:hh"
		GameScreen.setTimeText(83450, 275, false);
		assertEquals("1:23:45", Platform.readText(Platform.textIndex(112, 275)));
		assertEquals("Points", Platform.readText(Platform.textIndex(112, 272)));
	}

	@Test
	public void theCheatSequenceTurnsOnDemoModeAnywhere()
	{
		GameDriver.waitForScreen(5);
		GameDriver.press(GameDriver.UP, GameDriver.UP, GameDriver.FIRE);
		GameDriver.waitForScreen(25);
		// The last digit is wrong, so demo mode stays off; only the full sequence, typed here on
		// screen 25 rather than the main menu, turns it on.
		GameDriver.press('#', '2', '0', '1', '5');
		assertFalse(GameScreen.demoMode);
		GameDriver.press('#', '2', '0', '0', '5');
		assertTrue(GameScreen.demoMode);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitForScreen(5);
	}

	@Test
	public void anEventsLoadingScreenLoadsItsGroupPartByPartAndCancellingReleasesIt()
	{
		GameDriver.waitForScreen(5);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForScreen(8);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForScreen(9);
		GameDriver.press(GameDriver.FIRE);
		// The event's introduction shows once, the first time
		GameDriver.waitForScreen(23);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForScreen(10);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitForScreen(9);
		// After cancelling, the loading screen's step count must be one per image of group 20 plus
		// one.
		assertEquals("one part of the bar a group image, and one more", Platform.groupSize(0, 20) + 1, QuizScreen.getInstance().stepCount);
		// loadGroup returning false is read here as the group no longer being held after the
		// cancel.
		assertFalse("the group is released", Platform.loadGroup(0, 20));
		// The loading screen is entered and cancelled again, skipping the introduction this time,
		// and then two RIGHT_SOFT presses climb back to the main menu.
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForScreen(10);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitForScreen(9);
		GameDriver.press(GameDriver.RIGHT_SOFT, GameDriver.RIGHT_SOFT);
		GameDriver.waitForScreen(5);
	}
}
