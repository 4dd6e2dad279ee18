package humagade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.GameScreen;
import unnamed.Platform;

/** The menu that the footer soft key opens in an event. */
public class EventMenuTest
{
	@Test
	public void theEventMenuStopsTimeSavesTogglesRestartsAndQuits() throws Exception
	{
		GameDriver.boot("SOUNDPRESENT: Y\nSOUNDDEFAULT: N\nSOFTKEYSWAP: N");
		GameDriver.toMainMenu();
		GameDriver.startSingleEvent(2);
		GameScreen event = GameScreen.currentScreen;

		// Open: time stands still while the menu is open
		GameDriver.sleep(200);
		// Timer 1 is read before the menu opens and compared after two seconds in it.
		int nBefore = GameScreen.getTimerElapsed(1);
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitForScreen(43);
		// A running timer would add about 2 s here, which the later check (under 1.5 s) rejects.
		GameDriver.sleep(2000);

		// Event information, and back
		GameDriver.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
		GameDriver.waitForScreen(44);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitForScreen(43);

		// Music off, then resume: the toggle is saved on the way out
		boolean bMusic = GameScreen.musicOn;
		GameDriver.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
		assertEquals(!bMusic, GameScreen.musicOn);
		GameDriver.press(GameDriver.UP, GameDriver.UP, GameDriver.UP, GameDriver.FIRE);
		GameDriver.waitForScreen(20);
		GameDriver.sleep(200);
		assertTrue("the timers did not run in the menu", GameScreen.getTimerElapsed(1) - nBefore < 1500);
		assertSame(event, GameScreen.currentScreen);
		// Store WinterGames2 keeps the music toggle in the first byte of record 1. Nonzero means
		// on.
		RecordStore store = RecordStore.openRecordStore("WinterGames2", false);
		assertEquals(!bMusic, store.getRecord(1)[0] != 0);
		store.closeRecordStore();

		// Play again starts the event anew
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitForScreen(43);
		GameDriver.press(GameDriver.DOWN, GameDriver.FIRE);
		GameDriver.waitForScreen(20);
		// Play again builds a new screen object of the same event class.
		assertNotSame(event, GameScreen.currentScreen);
		assertSame(event.getClass(), GameScreen.currentScreen.getClass());

		// Quit, confirmed, goes back to the game modes
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitForScreen(43);
		// UP, FIRE picks quit, and screen 45 asks for confirmation.
		GameDriver.press(GameDriver.UP, GameDriver.FIRE);
		GameDriver.waitForScreen(45);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForScreen(8);
		assertEquals(8, Platform.getScreen());
	}
}
