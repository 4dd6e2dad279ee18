package humagade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameScreen;
import unnamed.Platform;
import unnamed.QuizScreen;

/** Two players in a championship: turns, their stats, the score table and the standings. */
public class TwoPlayersTest
{
	@Test
	public void twoPlayersTakeTurnsAndSeeTheScoresAndStandings() throws Exception
	{
		GameDriver.boot("SOUNDPRESENT: Y\nSOUNDDEFAULT: N\nSOFTKEYSWAP: N");
		GameDriver.toMainMenu();
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForScreen(8);
		// UP wraps to the item where RIGHT sets two players. DOWN twice wraps round to the second
		// item, the championship.
		GameDriver.press(GameDriver.UP, GameDriver.RIGHT, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
		assertEquals(2, GameScreen.playerCount);

		// The second player's name and flag, then the first event
		GameDriver.waitForScreen(15);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForScreen(14);
		// DOWN moves to another flag before confirming.
		GameDriver.press(GameDriver.DOWN, GameDriver.FIRE);
		GameDriver.waitFor(() -> Platform.isInputReady() && (Platform.getScreen() == 23 || Platform.getScreen() == 10), "the event's loading");
		if (Platform.getScreen() == 23)
		{
			GameDriver.press(GameDriver.FIRE);
		}
		GameDriver.waitForScreen(10);
		GameDriver.waitFor(() -> QuizScreen.getInstance().finished, "the loaded event");

		// Each turn: the player's summary, the race, the player's result and stats
		for (int nPlayer = 1; nPlayer <= 2; nPlayer++)
		{
			GameDriver.press(GameDriver.FIRE);
			GameDriver.waitForScreen(19);
			// playerIndex counts from 1 here: 1, then 2.
			assertEquals(nPlayer, GameScreen.playerIndex);
			GameDriver.press(GameDriver.FIRE);
			GameDriver.waitFor(() -> Platform.getScreen() == 20, "the event");
			// Player 1 strides at 60 ms against player 2's 180 ms, so player 1 must post the lower
			// time.
			GameDriver.skate(nPlayer == 1 ? 60 : 180);
			GameDriver.waitForScreen(13);
			GameDriver.press(GameDriver.FIRE);
			GameDriver.waitForScreen(22);
		}

		// The event's scores, fastest first, then the standings by points
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForScreen(17);
		assertTrue(GameScreen.playerBest[0] < GameScreen.playerBest[1]);
		// sortOrder[0] is the leader's index, player 0, on both the event scores and the
		// standings.
		assertEquals(0, QuizScreen.getInstance().sortOrder[0]);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForScreen(38);
		assertTrue(GameScreen.playerScore[0] > GameScreen.playerScore[1]);
		assertEquals(0, QuizScreen.getInstance().sortOrder[0]);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor(() -> Platform.isInputReady() && (Platform.getScreen() == 23 || Platform.getScreen() == 10), "the next event");
		// After the standings the next event, course 41, loads.
		assertEquals(41, GameScreen.courseId);
	}
}
