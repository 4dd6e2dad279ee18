/*
 * Plays each event twice from one boot, once with a good input pattern and once with a poor one,
 * and checks that the results differ as expected. backToTheMainMenu closes each round through the
 * result screen and the try-again choice, leaving the main menu ready for startSingleEvent.
 */
package humagade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameScreen;
import unnamed.Platform;

/** Each event played from the event choice to its result, two ways: the keys decide the result. */
public class EventRoundsTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		GameDriver.boot("SOUNDPRESENT: Y\nSOUNDDEFAULT: N\nSOFTKEYSWAP: N");
		GameDriver.toMainMenu();
	}

	/** From the result screens of a practice round to the event choice. */
	private static void backToTheMainMenu(int nResultScreen)
	{
		GameDriver.waitForScreen(nResultScreen);
		GameDriver.press(GameDriver.FIRE);
		// Screen 21 may come before 18, so both are accepted before settling on 18.
		GameDriver.waitFor(() -> Platform.getScreen() == 18 || Platform.getScreen() == 21, "the try-again screen");
		GameDriver.waitForScreen(18);
		// DOWN and FIRE decline another try, leading to the game modes.
		GameDriver.press(GameDriver.DOWN, GameDriver.FIRE);
		GameDriver.waitForScreen(8);
		GameDriver.press(GameDriver.RIGHT_SOFT);
	}

	@Test
	public void speedSkatingIsFasterWithAFasterRhythm()
	{
		GameDriver.startSingleEvent(0);
		// The pace is the sleep between alternating LEFT and RIGHT hits, so 60 ms is the faster
		// rhythm; the value returned is the best time, and lower is better.
		int nFast = GameDriver.skate(60);
		backToTheMainMenu(13);
		GameDriver.startSingleEvent(0);
		int nSlow = GameDriver.skate(180);
		assertTrue(nFast + " against " + nSlow, nFast < nSlow);
		// 67406 is the value the first start writes to the store WinterGames38, and the time limit
		// must have dropped below it after these rounds.
		assertTrue(GameScreen.getTimeLimitA() < 67406);
		backToTheMainMenu(13);
	}

	@Test
	public void iceHockeyGoalsComeFromTheShots()
	{
		GameDriver.startSingleEvent(1);
		int[] aIdle = GameDriver.hockey(false);
		// hockey returns the best result first and the penalty second, so index 0 counts goals.
		assertEquals("no shot, no goal", 0, aIdle[0]);
		backToTheMainMenu(27);
		GameDriver.startSingleEvent(1);
		int[] aAimed = GameDriver.hockey(true);
		assertTrue("shots aimed past the goalie go in", aAimed[0] >= 3);
		backToTheMainMenu(27);
	}

	@Test
	public void skiJumpingScoresTheTakeOff()
	{
		GameDriver.startSingleEvent(2);
		int nEarly = GameDriver.jump(false);
		backToTheMainMenu(13);
		GameDriver.startSingleEvent(2);
		int nOnTime = GameDriver.jump(true);
		// jump(false) fires as soon as the in-run begins, while jump(true) waits until timer 1
		// passes 2420 ms; the later take-off must score more.
		assertTrue(nEarly + " against " + nOnTime, nEarly < nOnTime);
		backToTheMainMenu(13);
	}

	@Test
	public void downhillIsFasterTucked()
	{
		GameDriver.startSingleEvent(3);
		// Tucked holds DOWN for the whole run, and the lower time wins.
		int nTucked = GameDriver.downhill(true);
		backToTheMainMenu(13);
		GameDriver.startSingleEvent(3);
		int nCruising = GameDriver.downhill(false);
		assertTrue(nTucked + " against " + nCruising, nTucked < nCruising);
		backToTheMainMenu(13);
	}
}
