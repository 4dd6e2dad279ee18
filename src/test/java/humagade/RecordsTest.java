/*
 * Checks the records that the first start writes, how a later start reads them back, high-score
 * insertion for lower-wins and higher-wins courses, and the move to exit screen 40 when a record
 * fails. The tests share one booted game, and name order makes the error test run last, since it
 * leaves the game on the exit screen. Direct calls into the game are made inside synchronized
 * (WinterGames.canvas), so they cannot interleave with code that locks the canvas.
 */
package humagade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.GameScreen;
import unnamed.Platform;
import unnamed.QuizScreen;

/** The saved records: first start, a later start, the data version, high scores, failures. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecordsTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		GameDriver.boot("SOUNDPRESENT: Y\nSOUNDDEFAULT: N\nSOFTKEYSWAP: N");
		GameDriver.toMainMenu();
	}

	/**
	 * Sets a static field by reflection, private or not, and returns its old value; type must
	 * itself declare the field.
	 */
	private static Object field(Class<?> type, String sName, Object value) throws Exception
	{
		Field field = type.getDeclaredField(sName);
		field.setAccessible(true);
		Object old = field.get(null);
		field.set(null, value);
		return old;
	}

	private static int readInt(String sStore) throws Exception
	{
		RecordStore store = RecordStore.openRecordStore(sStore, false);
		byte[] aData = store.getRecord(1);
		store.closeRecordStore();
		// Reads the first four bytes of record 1 as a big-endian int, with & 0xff stopping sign
		// extension: bytes 00 00 2A F8 give 11000.
		return (aData[0] & 0xff) << 24 | (aData[1] & 0xff) << 16 | (aData[2] & 0xff) << 8 | (aData[3] & 0xff);
	}

	/** What the start does with the records, as screen 3's loading steps 4 and 5 run it. */
	private static boolean restart() throws Exception
	{
		synchronized (WinterGames.canvas)
		{
			GameScreen.closeRecords();
			// Closing the stores and nulling the array makes loadRecords open them again, as at a
			// real start.
			field(GameScreen.class, "recordStores", null);
			GameScreen.loadRecords(true);
			// On a first run the defaults are written before readFirstRun reads the flag back, so
			// the return value says whether the records counted as new.
			if (GameScreen.firstRun)
			{
				GameScreen.writeDefaults();
			}
			GameScreen.readFirstRun();
			return GameScreen.firstRun;
		}
	}

	@Test
	public void theFirstStartWritesDefaultsAndALaterStartKeepsThem() throws Exception
	{
		// Store WinterGames0 holds the hash of text 0, which the records are checked against at
		// each start.
		assertEquals(Platform.readText(Platform.textIndex(112, 0)).hashCode(), readInt("WinterGames0"));
		// The delta of 66 accepts any first championship entry within 66 of 11000.
		assertEquals("the championship table falls from 11000", 11000, readInt("WinterGames24"), 66);
		assertEquals(67406, readInt("WinterGames38"));

		// The name saved with the toggles must survive a restart that finds no first run.
		GameScreen.playerNames[0] = "Kim";
		synchronized (WinterGames.canvas)
		{
			GameScreen.saveToggles();
		}
		assertFalse("a later start asks no name", restart());
		GameScreen.loadToggles();
		assertEquals("Kim", GameScreen.playerNames[0].trim());

		// A new data version resets every record
		byte nFirst = GameScreen.textBuffer[Platform.textIndex(112, 0)];
		// Changing the first byte of text 0 changes the hash the records are checked against, so
		// the next restart counts as a first run and the defaults clear the name.
		GameScreen.textBuffer[Platform.textIndex(112, 0)] = 'X';
		try
		{
			assertTrue(restart());
			GameScreen.loadToggles();
			assertEquals("", GameScreen.playerNames[0].trim());
		}
		finally
		{
			// The byte is restored even if an assertion fails, so the following test sees the real
			// text.
			GameScreen.textBuffer[Platform.textIndex(112, 0)] = nFirst;
		}
	}

	@Test
	public void aResultEntersItsCoursesTableInOrder() throws Exception
	{
		// insertHighScore is private and takes no arguments, so it is called by reflection.
		Method insert = QuizScreen.class.getDeclaredMethod("insertHighScore");
		insert.setAccessible(true);
		synchronized (WinterGames.canvas)
		{
			// Course 40: the lower time wins
			GameScreen.courseId = 40;
			GameScreen.buildHighScoreTable();
			GameScreen.playerBest[0] = 190000;
			insert.invoke(null);
			int nRank = QuizScreen.rank;
			// rank is 1-based, and rows nRank - 2 and nRank are its neighbours above and below, so
			// it must lie strictly between 1 and 50.
			assertTrue(nRank > 1 && nRank < 50);
			assertTrue(Integer.parseInt(GameScreen.highScoreTable[nRank - 2][2]) < 190000);
			assertEquals("190000", GameScreen.highScoreTable[nRank - 1][2]);
			assertTrue(Integer.parseInt(GameScreen.highScoreTable[nRank][2]) > 190000);
			// The table is stored here; a time of 300000, slower than every entry, then gets rank
			// 0, meaning no place.
			GameScreen.storeHighScores(40);
			GameScreen.playerBest[0] = 300000;
			insert.invoke(null);
			assertEquals(0, QuizScreen.rank);

			// Course 42: the higher score wins, and the saved table is the one read back
			GameScreen.courseId = 42;
			GameScreen.buildHighScoreTable();
			GameScreen.playerBest[0] = 3000;
			insert.invoke(null);
			// On course 42 the higher score wins, so 3000 takes rank 1.
			assertEquals(1, QuizScreen.rank);
			GameScreen.courseId = 40;
			GameScreen.buildHighScoreTable();
			// Rebuilding course 40 reads back the stored table, which still holds 190000 at its
			// rank.
			assertEquals("190000", GameScreen.highScoreTable[nRank - 1][2]);
		}
	}

	@Test
	public void whenARecordFailsTheGameGoesToTheExitScreen() throws Exception
	{
		GameDriver.waitForScreen(5);
		synchronized (WinterGames.canvas)
		{
			// Setting the private error flag is enough for the game to move to exit screen 40.
			field(GameScreen.class, "recordError", Boolean.TRUE);
		}
		GameDriver.waitForScreen(40);
	}
}
