package humagade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameScreen;
import unnamed.Platform;
import unnamed.QuizScreen;

public class BootTest
{
	@Test
	public void firstStartRunsTheBootAndEndsOnTheNameEntry() throws Exception
	{
		GameDriver.boot("SOUNDPRESENT: Y\nSOUNDDEFAULT: N\nSOFTKEYSWAP: N");
		GameDriver.waitFor(() -> Platform.getScreen() == 2, "the first logo");
		long nLogo = System.currentTimeMillis();
		GameDriver.waitFor(() -> Platform.getScreen() == 3, "the loading screen");
		assertTrue("the first logo shows for 3 s", System.currentTimeMillis() - nLogo >= 2900);

		// The prompt waits for a key, with the loading bar part filled
		GameDriver.waitFor(() -> QuizScreen.dialogOpen, "the prompt");
		GameDriver.sleep(500);
		assertEquals(3, Platform.getScreen());
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForScreen(15);
		assertTrue(GameScreen.bSBRecordRecordError);
		assertTrue(GameScreen.audioAvailable);
	}
}
