/*
 * Boots with sound present but off by default, then walks a first start from the logo through the
 * loading prompt, name and flag entry, and the main menu, out through the exit sequence. Each step
 * waits for a screen state and for input to be ready before the next key press.
 */
package humagade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.GameScreen;
import unnamed.Platform;
import unnamed.QuizScreen;

public class BootTest
{
	@Test
	public void aFirstStartBootsToTheNameEntryAndQuittingEndsTheMidlet() throws Exception
	{
		GameDriver.boot("SOUNDPRESENT: Y\nSOUNDDEFAULT: N\nSOFTKEYSWAP: N");
		GameDriver.waitFor(() -> Platform.getScreen() == 2, "the first logo");
		long nLogo = System.currentTimeMillis();
		GameDriver.waitFor(() -> Platform.getScreen() == 3, "the loading screen");
		// nLogo is read only once polling notices the logo, so the measured span can come out
		// short of the real one; 2900 rather than 3000 leaves room for that lag.
		assertTrue("the first logo shows for 3 s", System.currentTimeMillis() - nLogo >= 2900);

		// The prompt waits for a key, with the loading bar part filled
		GameDriver.waitFor(() -> QuizScreen.dialogOpen, "the prompt");
		// Half a second later the state must still be 3, which shows the prompt holds the loading
		// screen until FIRE.
		GameDriver.sleep(500);
		assertEquals(3, Platform.getScreen());
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForScreen(15);
		assertTrue(GameScreen.firstRun);
		assertTrue(GameScreen.audioAvailable);

		// Name and flag lead to the main menu; quitting runs the exit sequence and ends the MIDlet
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForScreen(14);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForScreen(5);
		assertFalse(GameScreen.firstRun);
		// UP wraps from the first main-menu item to the last, and FIRE there leads to screen 6,
		// where one more FIRE starts the exit sequence.
		GameDriver.press(GameDriver.UP, GameDriver.FIRE);
		GameDriver.waitForScreen(6);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor(() -> Platform.getScreen() == 4, "the exit sequence");
		// The MIDlet has ended once the emulator's current MIDlet is no longer the game's
		// instance.
		GameDriver.waitFor(() -> MIDletBridge.getCurrentMIDlet() != WinterGames.midlet, "the end of the MIDlet");
	}
}
