package humagade;

import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import unnamed.Platform;

/** Boots the game in MicroEmulator without a display and presses its keys as a player would. */
public final class GameDriver
{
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
		new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--propertiesjad", jad.getPath(),
				"humagade.WinterGames" })).start();
		waitFor(() -> WinterGames.canvas != null && WinterGames.canvas.screen != null, "the canvas");
	}

	public static void waitFor(BooleanSupplier condition, String sWhat)
	{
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
		waitFor(() -> Platform.getScreen() == nState && Platform.isInputReady(), "state " + nState);
	}

	/** Presses and releases each key once the state has settled, one tick apart. */
	public static void press(int... aKeys)
	{
		for (int nKey : aKeys)
		{
			waitFor(Platform::isInputReady, "a settled state");
			WinterGames.canvas.keyPressed(nKey);
			WinterGames.canvas.keyReleased(nKey);
			sleep(100);
		}
	}

	/** A fresh start: the prompt, then the name and flag of the first player, to the main menu. */
	public static void toMainMenu()
	{
		waitFor(() -> unnamed.QuizScreen.dialogOpen, "the prompt");
		press(FIRE);
		waitForScreen(15);
		press(FIRE);
		waitForScreen(14);
		press(FIRE);
		waitForScreen(5);
	}

	public static void sleep(int nMillis)
	{
		try
		{
			Thread.sleep(nMillis);
		}
		catch (InterruptedException e)
		{
		}
	}
}
