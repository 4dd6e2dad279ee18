package humagade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameScreen;
import unnamed.Platform;
import unnamed.QuizScreen;

/** The JAD's properties: no sound, sound on by default, swapped soft keys. */
public class PropertiesTest
{
	@Test
	public void theApplicationPropertiesChangeMenusTextsAndKeys() throws Exception
	{
		GameDriver.boot("SOUNDPRESENT: N\nSOUNDDEFAULT: Y\nSOFTKEYSWAP: Y");
		GameDriver.toMainMenu();

		// No sound: both sound toggles leave the settings and the event menu
		assertFalse(GameScreen.audioAvailable);
		// With SOUNDPRESENT N the settings keep three items, without the two sound toggles.
		assertArrayEquals(new int[] { 31, 26, 25 }, QuizScreen.settingsItems);
		assertArrayEquals(new int[] { 163, 172, 17, 31, 8 }, GameScreen.mainMenuIds);
		assertTrue("SOUNDDEFAULT turns music and effects on", GameScreen.musicOn && GameScreen.sfxOn);

		// The help text names the soft keys the other way round, and the MIDlet's name and vendor
		int nStart = Platform.textIndex(112, 205);
		StringBuffer sHelp = new StringBuffer();
		// Copies from the start of text 205 to one byte before text 206. Zero bytes become spaces,
		// so the lines join into one string.
		for (int i = nStart; i < Platform.textIndex(112, 206) - 1; i++)
		{
			sHelp.append(GameScreen.textBuffer[i] == 0 ? ' ' : (char) GameScreen.textBuffer[i]);
		}
		assertTrue(sHelp.toString(), sHelp.toString().startsWith("Winter Games 1.0.0, made by Humagade."));
		assertTrue(sHelp.toString(), sHelp.toString().contains("The right soft key or 5 selects, the left soft key goes back."));

		// The right soft key selects
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitForScreen(8);
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitForScreen(5);
	}
}
