package humagade;

import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import unnamed.GameScreen;
import unnamed.Platform;
import unnamed.QuizScreen;

/** Boots the game in MicroEmulator without a display and presses its keys as a player would. */
public final class GameDriver
{
	/**
	 * Key codes as the canvas receives them: negative codes for the directions, fire and soft
	 * keys. Digit, '#' and '*' keys pass their characters.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** Starts the MIDlet with the JAD properties given as "KEY: value" lines. */
	public static void boot(String sProperties) throws Exception
	{
		File jad = File.createTempFile("wintergames", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		out.write("MIDlet-1: Winter Games, , humagade.WinterGames\nMIDlet-Name: Winter Games\nMIDlet-Vendor: Humagade\n"
				+ "MIDlet-Version: 1.0.0\n" + sProperties + "\n");
		out.close();
		// Headless.main runs the MIDlet until it ends, so it gets its own thread. The records are
		// kept in memory, not on disk.
		new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--propertiesjad", jad.getPath(),
				"humagade.WinterGames" })).start();
		// boot returns only once the canvas and its screen exist, so later calls can reach them.
		waitFor(() -> WinterGames.canvas != null && WinterGames.canvas.screen != null, "the canvas");
	}

	public static void waitFor(BooleanSupplier condition, String sWhat)
	{
		// Every wait gives up after 20 s and reports what it waited for and the screen at that
		// moment.
		long nEnd = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > nEnd)
			{
				throw new AssertionError("timed out waiting for " + sWhat + " (state " + Platform.getScreen() + ")");
			}
			sleep(20);
		}
	}

	public static void waitForScreen(int nState)
	{
		// A screen counts as reached only once it also takes input, so the next press lands on it.
		waitFor(() -> Platform.getScreen() == nState && Platform.isInputReady(), "state " + nState);
	}

	/** Presses and releases each key once the state has settled, one tick apart. */
	public static void press(int... aKeys)
	{
		for (int nKey : aKeys)
		{
			// Each key first waits for a settled state. The 100 ms gap lets a tick handle the key
			// before the next one.
			waitFor(Platform::isInputReady, "a settled state");
			WinterGames.canvas.keyPressed(nKey);
			WinterGames.canvas.keyReleased(nKey);
			sleep(100);
		}
	}

	/** A fresh start: the prompt, then the name and flag of the first player, to the main menu. */
	public static void toMainMenu()
	{
		// FIRE on the prompt, the name entry (15) and the flag choice (14) leads to the main menu
		// (5).
		waitFor(() -> QuizScreen.dialogOpen, "the prompt");
		press(FIRE);
		waitForScreen(15);
		press(FIRE);
		waitForScreen(14);
		press(FIRE);
		waitForScreen(5);
	}

	/** From the main menu to a single event, item nIndex of the event choice, up to its start. */
	public static void startSingleEvent(int nIndex)
	{
		waitForScreen(5);
		press(FIRE);
		waitForScreen(8);
		press(FIRE);
		waitForScreen(9);
		// The event choice opens on the first item, and nIndex DOWNs select the event.
		for (int i = 0; i < nIndex; i++)
		{
			press(DOWN);
		}
		press(FIRE);
		startLoadedEvent();
	}

	/** Past the event's introduction (shown once), and its loading screen, into the event. */
	public static void startLoadedEvent()
	{
		// Screen 23, the introduction, appears only the first time an event starts.
		waitFor(() -> Platform.isInputReady() && (Platform.getScreen() == 23 || Platform.getScreen() == 10), "the event's loading");
		if (Platform.getScreen() == 23)
		{
			press(FIRE);
		}
		waitForScreen(10);
		// FIRE is pressed only after loading has finished. The event then replaces QuizScreen as
		// the current screen.
		waitFor(() -> QuizScreen.getInstance().finished, "the loaded event");
		press(FIRE);
		waitFor(() -> GameScreen.currentScreen != QuizScreen.getInstance(), "the event");
	}

	/** Waits while the event runs; it hands back to the front end. */
	public static void waitForHandBack(int nSeconds)
	{
		long nEnd = System.currentTimeMillis() + nSeconds * 1000L;
		// The event is over only when QuizScreen is current again and the screen has left 20, the
		// event's own screen.
		while (GameScreen.currentScreen != QuizScreen.getInstance() || Platform.getScreen() == 20)
		{
			if (System.currentTimeMillis() > nEnd)
			{
				throw new AssertionError("the event did not end");
			}
			sleep(20);
		}
	}

	/** A private int of the running event, as the player sees it on the screen. */
	public static int seen(String sField)
	{
		try
		{
			// getDeclaredField looks only in the running event's own class, not its superclasses.
			// A missing or non-int field fails the test.
			java.lang.reflect.Field field = GameScreen.currentScreen.getClass().getDeclaredField(sField);
			field.setAccessible(true);
			return field.getInt(GameScreen.currentScreen);
		}
		catch (Exception e)
		{
			throw new AssertionError(e.toString());
		}
	}

	// The four events, each played from its start to its hand-back, one of two ways
	public static int skate(int nPace)
	{
		// Speed skating runs as ThirdEventScreen. Keys alternate LEFT and RIGHT for as long as
		// that class is current.
		for (int i = 0; GameScreen.currentScreen.getClass().getSimpleName().equals("ThirdEventScreen"); i++)
		{
			hit(i % 2 == 0 ? LEFT : RIGHT);
			sleep(nPace);
		}
		waitForHandBack(10);
		return GameScreen.playerBest[0];
	}

	public static int[] hockey(boolean bAim)
	{
		while (GameScreen.currentScreen.getClass().getSimpleName().equals("SecondEventScreen"))
		{
			// Shoots when the aim is between the posts and well away from the goalie
			if (bAim && seen("nPhase") == 1)
			{
				// In pixels: aim within 24 of the goal's centre and more than 22 from the goalie,
				// whose position is kept in tenths (e.g. 1200 is 120).
				int nAim = seen("nAimX") - seen("nCentre");
				int nFromGoalie = seen("nAimX") - seen("nGoalieTenths") / 10;
				if (Math.abs(nAim) < 24 && Math.abs(nFromGoalie) > 22)
				{
					hit(FIRE);
				}
			}
			// Polling every 10 ms keeps a short aiming window from passing unseen.
			sleep(10);
		}
		waitForHandBack(10);
		// Goals come first, then penalties.
		return new int[] { GameScreen.playerBest[0], GameScreen.playerPenalty[0] };
	}

	public static int jump(boolean bOnTime)
	{
		// Timer 1 reads below zero until the start.
		waitFor(() -> GameScreen.getTimerElapsed(1) >= 0, "the start");
		press(FIRE);
		waitFor(() -> seen("nPhase") == 1, "the in-run");
		if (bOnTime)
		{
			// Take-off after 2420 ms of timer 1 counts as on time. Without this wait the jump
			// comes early.
			waitFor(() -> GameScreen.getTimerElapsed(1) > 2420, "the edge");
		}
		hit(FIRE);
		waitForHandBack(15);
		return GameScreen.playerBest[0];
	}

	public static int downhill(boolean bTuck)
	{
		if (bTuck)
		{
			// DOWN stays held for the whole run to keep the skier tucked. It is released after the
			// hand-back.
			WinterGames.canvas.keyPressed(DOWN);
		}
		waitForHandBack(90);
		WinterGames.canvas.keyReleased(DOWN);
		return GameScreen.playerBest[0];
	}

	/** Keys straight to the canvas, without waiting for the state to settle. */
	public static void hit(int nKey)
	{
		// Unlike press, these keys go in at once, for timing inside a running event.
		WinterGames.canvas.keyPressed(nKey);
		WinterGames.canvas.keyReleased(nKey);
	}

	public static void sleep(int nMillis)
	{
		try
		{
			// An interrupt just ends the pause early.
			Thread.sleep(nMillis);
		}
		catch (InterruptedException e)
		{
		}
	}
}
