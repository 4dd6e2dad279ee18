/*
 * Plays a one-player championship through courses 40 to 43, leaving after the first event and
 * continuing. After each event, stats checks that the stats screen adds a positive delta to the
 * total from before that event. At the end it checks that the total is entered in the championship
 * table and that the continue item has gone. Both helpers read the game's static state: offers
 * scans the items on show, and stats steps from whichever result screen appears to the stats
 * screen.
 */
package humagade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameScreen;
import unnamed.Platform;
import unnamed.QuizScreen;

/** A one-player championship: the four events in order, left after the first and continued. */
public class ChampionshipTest
{
	/**
	 * Linear scan of the item ids on the current menu; an empty array gives false.
	 */
	private static boolean offers(int nItem)
	{
		for (int n : QuizScreen.currentItems)
		{
			if (n == nItem)
			{
				return true;
			}
		}
		return false;
	}

	/** After an event's results: the stats screen with this event's points. */
	private static void stats(int nTotal)
	{
		// An event's results can appear on screen 13 or 27 before stats screen 22, so all three
		// are accepted, and only 13 and 27 need a FIRE to move on.
		GameDriver.waitFor(() -> Platform.getScreen() == 22 && Platform.isInputReady() || Platform.getScreen() == 13 && Platform.isInputReady()
				|| Platform.getScreen() == 27 && Platform.isInputReady(), "the results");
		if (Platform.getScreen() != 22)
		{
			GameDriver.press(GameDriver.FIRE);
		}
		GameDriver.waitForScreen(22);
		assertTrue(GameScreen.lastScoreDelta > 0);
		// nTotal is the score before this event, so with 120 before and a delta of 45 the stored
		// score must be 165.
		assertEquals(nTotal + GameScreen.lastScoreDelta, GameScreen.playerScore[0]);
	}

	@Test
	public void theFourEventsRunInOrderWithPointsAndCanBeContinued() throws Exception
	{
		GameDriver.boot("SOUNDPRESENT: Y\nSOUNDDEFAULT: N\nSOFTKEYSWAP: N");
		GameDriver.toMainMenu();
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForScreen(8);
		// The second item of the game-mode menu starts the championship, whose first loaded course
		// must be 40.
		GameDriver.press(GameDriver.DOWN, GameDriver.FIRE);
		GameDriver.startLoadedEvent();
		assertEquals(40, GameScreen.courseId);
		GameDriver.skate(60);
		stats(0);
		// The total is read again after each event, so the next stats check compares against the
		// score before that event.
		int nTotal = GameScreen.playerScore[0];

		// Left after the first event, the championship waits under "continue"
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitForScreen(8);
		assertTrue(offers(36));
		// With the championship waiting, the event that loads is course 41, not 40, so play
		// resumes where it was left.
		GameDriver.press(GameDriver.DOWN, GameDriver.FIRE);
		GameDriver.startLoadedEvent();
		assertEquals(41, GameScreen.courseId);
		GameDriver.hockey(true);
		stats(nTotal);
		nTotal = GameScreen.playerScore[0];

		// From the stats screen, FIRE goes straight on to the next event's loading.
		GameDriver.press(GameDriver.FIRE);
		GameDriver.startLoadedEvent();
		assertEquals(42, GameScreen.courseId);
		GameDriver.jump(true);
		stats(nTotal);
		nTotal = GameScreen.playerScore[0];

		GameDriver.press(GameDriver.FIRE);
		GameDriver.startLoadedEvent();
		assertEquals(43, GameScreen.courseId);
		GameDriver.downhill(true);
		stats(nTotal);
		nTotal = GameScreen.playerScore[0];

		// The total enters the championship table, and nothing is left to continue
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForScreen(13);
		// courseId is 185 while the championship table shows.
		assertEquals(185, GameScreen.courseId);
		assertTrue(QuizScreen.rank > 0);
		// rank is 1-based, and column 2 of a row holds its score as text.
		assertEquals(String.valueOf(nTotal), GameScreen.highScoreTable[QuizScreen.rank - 1][2]);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForScreen(8);
		assertFalse(offers(36));
	}
}
