package humagade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameScreen;
import unnamed.Platform;

/** Two players take turns at one event and see the score table. */
public class TwoPlayersTest
{
	@Test
	public void twoPlayersTakeTurnsAndSeeTheScores() throws Exception
	{
		GameDriver.boot("SOUNDPRESENT: Y\nSOUNDDEFAULT: N\nSOFTKEYSWAP: N");
		GameDriver.toMainMenu();
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForScreen(8);
		GameDriver.press(GameDriver.UP, GameDriver.RIGHT, GameDriver.DOWN, GameDriver.FIRE);
		GameDriver.waitForScreen(9);
		assertEquals(2, GameScreen.playerCount);
		GameDriver.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);

		// The second player's name and flag
		GameDriver.waitForScreen(15);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForScreen(14);
		GameDriver.press(GameDriver.DOWN, GameDriver.FIRE);
		GameDriver.waitFor(() -> Platform.getScreen() == 23 || Platform.getScreen() == 10, "the event's loading");
		GameDriver.waitFor(() -> Platform.isInputReady(), "the event's loading");
		if (Platform.getScreen() == 23)
		{
			GameDriver.press(GameDriver.FIRE);
		}
		GameDriver.waitForScreen(10);
		GameDriver.waitFor(() -> unnamed.QuizScreen.randomNames().finished, "the loaded event");

		// Each turn: the player's summary, the jump, the player's result
		for (int nPlayer = 1; nPlayer <= 2; nPlayer++)
		{
			GameDriver.press(GameDriver.FIRE);
			GameDriver.waitForScreen(19);
			assertEquals(nPlayer, GameScreen.playerIndex);
			GameDriver.press(GameDriver.FIRE);
			GameDriver.waitFor(() -> Platform.getScreen() == 20 && GameScreen.getTimerElapsed(1) >= 0, "the event");
			GameDriver.press(GameDriver.FIRE);
			GameDriver.jump(nPlayer == 2);
			GameDriver.waitForScreen(13);
		}
		assertTrue(GameScreen.playerBest[0] < GameScreen.playerBest[1]);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForScreen(17);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForScreen(18);
	}
}
