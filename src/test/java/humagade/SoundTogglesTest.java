/*
 * Boots with sound on by default and checks that the main menu plays the soundMove track. Turning
 * effects off in the settings must clear the effects player, and turning them on again must create
 * a started one. effects reads slot 1 of Sound's private player array by reflection.
 */
package humagade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

import unnamed.GameScreen;
import unnamed.Sound;

/** The tunes follow the effects toggle; the host plays them (silently on a machine with no sound device). */
public class SoundTogglesTest
{
	private static Player effects() throws Exception
	{
		Field players = Sound.class.getDeclaredField("aPlayers");
		players.setAccessible(true);
		// Slot 1 holds the player that the effects toggle controls, and it is null while the tune
		// is stopped.
		return ((Player[]) players.get(null))[1];
	}

	@Test
	public void theMainMenuPlaysTheAnthemAndTheEffectsToggleStopsAndRestartsIt() throws Exception
	{
		GameDriver.boot("SOUNDPRESENT: Y\nSOUNDDEFAULT: Y\nSOFTKEYSWAP: N");
		GameDriver.toMainMenu();
		assertTrue(GameScreen.sfxOn);
		assertEquals(GameScreen.soundMove, GameScreen.currentTrack);
		assertNotNull(effects());

		GameDriver.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
		GameDriver.waitForScreen(7);
		// DOWN and FIRE flip the effects off, and the next FIRE on the same item flips them back
		// on.
		GameDriver.press(GameDriver.DOWN, GameDriver.FIRE);
		assertNull("effects off stop the tune", effects());
		GameDriver.press(GameDriver.FIRE);
		assertNotNull("effects on start it again", effects());
		assertEquals(Player.STARTED, effects().getState());
	}
}
