/*
 * Abstract base for the game's screens, which also holds in statics the shared game state: input
 * routing, menu building and painting, saved settings in 42 numbered records, text-buffer
 * formatting, timers, fixed-point trigonometry with a small camera projection, colour conversion
 * and sound. Platform.getScreen() picks the path: screens 42 to 45 send keys, updates and painting
 * to the static menu code, and any other value goes to currentScreen, which switchScreen sets.
 * Each menu is rebuilt from layers while Platform.isEntering() is true. The build, key and paint
 * methods share menuIndex, itemLayers, arrowLayers and menuLayer. Records must be opened by
 * loadRecords before any record helper runs, and each helper ORs its record's error into
 * recordError.
 */
package unnamed;

import humagade.WinterGames;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

////////////////////////////////////////
//  The base class for game screens   //
////////////////////////////////////////
public abstract class GameScreen
{
	// Entry points
	public final void handlePointer(int in_x, int in_y)
	{
		// Menu states translate the pointer into direction keys
		int nCurrentMenuType = Platform.getScreen();
		// On the four menu screens the pointer values go to dispatchDpad as a direction pair,
		// which acts only on unit steps and on (0,0). Any other screen gets them as raw
		// coordinates.
		if ( (nCurrentMenuType == 43 || nCurrentMenuType == 44 || nCurrentMenuType == 45) || (nCurrentMenuType == 42) )
		{
			dispatchDpad(in_x, in_y);
		}
		else
		{
			// currentScreen is null until switchScreen has run, so a pointer event on a non-menu
			// screen before then would fail.
			currentScreen.handlePointerDrag(in_x, in_y);
		}
	}

	public final void handleKey(int key, boolean pressed)
	{
		// Check for the secret code - sequence is 0x8000, 0x40, 0x10, 0x10 then 0x200
		if (pressed)
		{
			// key_buff counts how many keys of the sequence have matched so far. A wrong key in
			// states 1 to 4 resets it to 0 without retesting that key as a first key. So 32768,
			// 32768, 64 does not advance: the second 32768 resets the count, and the 64 then
			// arrives in state 0.
			switch (key_buff)
			{
				case 0:
				{
					// State 0 ignores every key but the first of the sequence, so no reset is
					// needed here.
					if (key == 32768)
					{
						key_buff++;
					}
					break;
				}
				case 1:
				{
					if (key == 64)
					{
						key_buff++;
					}
					else
					{
						key_buff = 0;
					}
					break;
				}
				// States 2 and 3 share this branch, so 16 has to arrive twice in a row.
				case 2:
				case 3:
				{
					if (key == 16)
					{
						key_buff++;
					}
					else
					{
						key_buff = 0;
					}
					break;
				}
				// The count returns to 0 on the fifth key whether or not the cheat fired, so the
				// sequence has to be entered again in full.
				case 4:
				{
					if (key == 512)
					{
						Platform.activateCheat();
					}
					key_buff = 0;
					break;
				}
			}
		}

		// This routing runs for releases as well as presses. Only presses feed the sequence check
		// above.
		switch (Platform.getScreen())
		{
			// Screen 42 swallows every key. Its update method, updateMainMenu, reacts to
			// Platform.isInputReady() instead.
			case 42:
			{
				return;
			}
			case 43:
			{
				handleMainMenuKey(key, pressed);
				break;
			}
			case 44:
			{
				handleSecondMenuKey(key, pressed);
				break;
			}
			case 45:
			{
				handleThirdMenuKey(key, pressed);
				break;
			}
			default:
			{
				// Keys on every non-menu screen go straight to the active screen object.
				currentScreen.handleKeyAction(key, pressed);
				break;
			}
		}
	}

	/**
	*    Updates the current screen
	*/
	public final boolean updateInput()
	{
		// Menu screens always report true. Screen 43 is built by onMenuFire and screen 42 by
		// updateMainMenu, so the method names do not follow the screen numbers. Other screens
		// report the active screen's isFinished().
		switch (Platform.getScreen())
		{
			case 42:
			{
				return updateMainMenu();
			}
			case 43:
			{
				return onMenuFire();
			}
			case 44:
			{
				return updateCourseMenu();
			}
			case 45:
			{
				return updateOptionsMenu();
			}
			default:
			{
				return currentScreen.isFinished();
			}
		}
	}

	/**
	*    Paint the current screen
	*/
	public final void paintScreen(Graphics g)
	{
		switch (Platform.getScreen())
		{
			// The four menu screens share one painter. paintMenus tells them apart only where
			// screen 44 skips the highlights.
			case 42:
			case 43: 
			case 44:
			case 45:
			{
				paintMenus(g);
				break;
			}
			default:
			{
				currentScreen.paint(g);
				break;
			}
		}
	}

	// Player data
	public static int playerCount = 1;
	/**
	 * playerIndex is 1-based: currentPanel, recordScore and recordResult all subtract one before
	 * indexing the per-player arrays.
	 */
	public static int playerIndex = 1;
	
	/**
	 * Position in the five-key sequence checked in handleKey. It holds values from 0 to 4.
	 */
	private static int key_buff = 0;

	/**
	 * Five timer slots, indexed by timer number. timers holds each slot's start or target time,
	 * timersElapsed the last difference measured by hasTimerElapsed, and timersPaused the elapsed
	 * time saved by pauseTimers.
	 */
	static private int timers[] = new int[5];
	static private int timersElapsed[] = new int[5];
	static private int timersPaused[] = new int[5];

	static
	{
		int[] gradientColors = { 11579632, 11579632, 10531056, 9478384, 8425712 };
	}

	// Pause and state handling
	public abstract void onPause(boolean paused);
	public abstract boolean isFinished();
	public abstract void paint(Graphics g);

	// Input handling
	public abstract void handleKeyAction(int key, boolean press);
	public abstract void handlePointerDrag(int x, int y);

	/**
	 * Only the four exact unit vectors produce a press. A diagonal such as (1,1) produces nothing.
	 * Because it calls handleKey, a synthetic up press (64) also counts toward the key sequence
	 * and is routed like a real key.
	 */
	public final void dispatchDpad(final int in_px, final int in_py)
	{
		if (in_px == 1 && in_py == 0)
		{
			// Right
			handleKey(1024, true);
		}
		else if (in_px == -1 && in_py == 0)
		{
			// Left
			handleKey(256, true);
		}
		else if (in_px == 0 && in_py == 1)
		{
			// Down
			handleKey(4096, true);
		}
		else if (in_px == 0 && in_py == -1)
		{
			// Up
			handleKey(64, true);
		}
		// A separate test rather than an else: (0,0) sends a release of key 0, which tells the
		// screen handlers the pointer has stopped.
		if (in_px == 0 && in_py == 0)
		{
			handleKey(0, false);
		}
	}

	/**
	* Static screen functions and methods
	*/

	public static GameScreen currentScreen            = null;    // currently selected screen

	/**
	 * One object per record number 0 to 41. Each helper uses the same number as array index and as
	 * key argument. The array stays null until loadRecords opens the records.
	 */
	static private SaveRecord[] recordStores    = null;
	static private boolean recordError                = false; // true if a record operation reported an error

	/**
	 * Runs the open-and-validate step only while recordStores is null, so repeated calls leave
	 * already-open records alone. The master record 0 holds the hash of text 112/0 as a data
	 * version. If that hash does not match, every record is deleted and bForceOverwrite is set.
	 * firstRun stays true whenever no valid data was found, and callers then need
	 * writeDefaults. Returns false if any record reported an error, and also sets the dirty/error
	 * flag.
	 */
	public static boolean loadRecords(boolean bForceOverwrite)
	{
		// Open the records
		boolean bSuccess = true;
		if (recordStores == null)
		{
			// Open the master record first
			String sMasterRecord = new String(Platform.getRecordPrefix() + String.valueOf(0));
			// The second argument is false here, so a missing master record leaves it closed;
			// firstRun below depends on that.
			SaveRecord recordStore = SaveRecord.open(sMasterRecord, false);
			firstRun = !recordStore.isOpen();

			// Validate it
			if (!firstRun)
			{
				// String.hashCode is fixed by the Java specification, so the stored value matches
				// on every run for as long as text (112,0) is unchanged.
				int nDataVersion = Platform.readText(Platform.textIndex(112, 0)).hashCode();
				int result = recordStore.readInt(0);
				if (result != nDataVersion)
				{
					// Different version (or corrupted); overwrite it
					recordStore.close();
					// Deletes all 42 records, the master included, so the write pass that follows
					// starts from empty storage.
					resetRecords();
					firstRun = true;
					bForceOverwrite = true;
				}
			}

			// Check if we should load the records
			if (!firstRun || bForceOverwrite)
			{
				// Open the records
				recordStores = new SaveRecord[42];

				// Do not re-open the master record
				int nStart = 0;

				// Keep the master record if it was OK
				if (!firstRun)
				{
					// Slot 0 reuses the validated master object, so the loop below starts at 1 and
					// does not open it again.
					recordStores[nStart] = recordStore;
					recordStore.close();
					nStart++;
				}

				// Open the others
				for (int i = nStart; i < 42; i++)
				{
					// The constructor opens record i. Its error flag is ANDed into bSuccess, which
					// therefore stays false once any record has failed.
					recordStores[i] = new SaveRecord(i);
					bSuccess = bSuccess & !recordStores[i].error;
				}
			}
		}

		// Runs even when the records were already open and nothing was done.
		collectGarbage();
		// recordError is only ever ORed in this class, never cleared, so one failure stays visible
		// through hasRecordError for the rest of the run.
		recordError |= !bSuccess;
		return bSuccess;
	}

	/**
	 * Deletes by name, prefix plus record number, and does not touch recordStores. Objects that
	 * are already open keep their references.
	 */
	static public void resetRecords()
	{
		for (int i = 0; i < 42; i++)
		{
			SaveRecord.delete(new String(Platform.getRecordPrefix() + String.valueOf(i)));
		}
		collectGarbage();
	}

	/**
	 * Needs all 42 slots of recordStores to be filled, as loadRecords leaves them after a first
	 * run or a forced overwrite. The property SOUNDDEFAULT must be exactly "Y" to turn on the
	 * defaults in records 2 and 3; a missing or different value gives false.
	 */
	static public boolean writeDefaults()
	{
		boolean bSoundDefault = false;
		String soundFlag = Platform.getAppProperty("SOUNDDEFAULT", null);
		if (soundFlag != null)
		{
			bSoundDefault = soundFlag.equals("Y");
		}

		// Set data version
		int nDataVersion = Platform.readText(Platform.textIndex(112, 0)).hashCode();
		recordStores[0].writeInt(0, nDataVersion);
		// Record 1 is the first-run flag that readFirstRun and clearFirstRun use. It starts true.
		recordStores[1].writeBoolean(1, true);
		recordStores[2].writeBoolean(2, bSoundDefault);
		recordStores[3].writeBoolean(3, bSoundDefault);
		recordStores[4].writeBoolean(4, true);
		// Eight zero bytes act as an empty name for the four player-name records 5 to 8, and the
		// matching panel values in records 9 to 12 start at 0.
		byte aByteName[] = new byte[8];
		aByteName[0] = 0;
		for (int i = 0; i < 4; i++)
		{
			recordStores[5 + i].writeBytes((5 + i), aByteName, aByteName.length);
			recordStores[9 + i].writeInt((9 + i), 0);
		}
		// One player, player index 1, difficulty 0. Record 18 gets courseIds.length (4), one past
		// the last valid index, which loadSettings and loadCourseIndex turn into course 185.
		recordStores[13].writeInt(13, 1);
		recordStores[14].writeInt(14, 1);
		recordStores[15].writeInt(15, 0);
		recordStores[18].writeInt(18, courseIds.length);
		// A one-element zero array fills the per-player records 16, 17 and 20 for the single
		// default player.
		int v[] = new int[1];
		v[0] = 0;
		recordStores[16].writeInts(16, v, 1);
		recordStores[17].writeInts(17, v, v.length);
		recordStores[19].writeBytes(19, aByteName, aByteName.length);
		recordStores[20].writeInts(20, v, v.length);

		// High score tables
		recordStores[22].writeBytes(22, randomNames(), 400);
		recordStores[23].writeInts(23, randomIndices(), 50);
		// The range may descend as well as ascend. Here the first row starts at 11000 and the last
		// ends at 2800.
		recordStores[24].writeInts(24, interpolateRange(11000, 2800), 50);
		recordStores[21].writeBoolean(21, true);
		recordStores[29].writeBoolean(29, true);

		recordStores[26].writeBytes(26, randomNames(), 400);
		recordStores[27].writeInts(27, randomIndices(), 50);
		recordStores[28].writeInts(28, interpolateRange(186120, 202220), 50);
		recordStores[25].writeBoolean(25, true);

		recordStores[31].writeBytes(31, randomNames(), 400);
		recordStores[32].writeInts(32, randomIndices(), 50);
		recordStores[33].writeInts(33, interpolateRange(90000, 110000), 50);
		recordStores[30].writeBoolean(30, true);

		recordStores[35].writeBytes(35, randomNames(), 400);
		recordStores[36].writeInts(36, randomIndices(), 50);
		recordStores[37].writeInts(37, interpolateRange(2763, 1588), 50);
		recordStores[34].writeBoolean(34, true);

		// Time limits
		recordStores[38].writeInt(38, 67406);
		recordStores[39].writeInt(39, 134813);
		recordStores[40].writeInt(40, 18000);
		recordStores[41].writeInt(41, 35000);

		collectGarbage();

		// Collect errors from all records
		for (int i = 0; i < recordStores.length; i++)
		{
			if (recordStores[i] != null)
			{
				recordError |= recordStores[i].error;
			}
		}

		// Success
		if (!recordError)
		{
			return true;
		}
		return false;
	}

	/**
	 * Every slot must be non-null, so this should only run after loadRecords has filled the array.
	 */
	static public void closeRecords()
	{
		for (int i = 0; i < 42; i++)
		{
			if (recordStores[i].isOpen())
			{
				recordStores[i].close();
			}
		}
	}

	static public void clearFirstRun()
	{
		recordStores[1].writeBoolean(1, false);
		recordError |= recordStores[1].error;
	}

	static public void readFirstRun()
	{
		// Overwrites the firstRun value that loadRecords derived with the stored flag.
		firstRun = recordStores[1].readBoolean(1);
		recordError |= recordStores[1].error;
	}

	static public int getCourseScore(int course)
	{
		// The record number is 40 plus course, so only courses 0 and 1 fall inside the 42 slots;
		// any other value throws an index exception.
		int ret = recordStores[40 + course].readInt(40 + course);
		recordError |= recordStores[40 + course].error;
		return ret;
	}

	static public void setCourseScore(int course, int score)
	{
		recordStores[40 + course].writeInt(40 + course, score);
		recordError |= recordStores[40 + course].error;
	}

	static public int getTimeLimitA()
	{
		int ret = recordStores[38].readInt(38);
		recordError |= recordStores[38].error;
		return ret;
	}

	static public int getTimeLimitB()
	{
		int ret = recordStores[39].readInt(39);
		recordError |= recordStores[39].error;
		return ret;
	}

	/**
	 * Keeps the lower of the stored and new value for each limit. With 67406 stored, 70000 leaves
	 * it unchanged and 60000 replaces it.
	 */
	static public void setTimeLimits(int nTimeA, int nTimeB)
	{
		if (nTimeA < recordStores[38].readInt(38))
		{
			recordStores[38].writeInt(38, nTimeA);
			recordError |= recordStores[38].error;
		}
		if (nTimeB < recordStores[39].readInt(39))
		{
			recordStores[39].writeInt(39, nTimeB);
			recordError |= recordStores[39].error;
		}
	}

	static public void resetCourseIndex()
	{
		// Stores the out-of-range index 4, so the next loadCourseIndex or loadSettings falls back
		// to course 185.
		recordStores[18].writeInt(18, courseIds.length);
		recordError |= recordStores[18].error;
	}

	static public void saveSettings()
	{
		// Set the player count and current player
		recordStores[13].writeInt(13, playerCount);
		recordError |= recordStores[13].error;
		recordStores[14].writeInt(14, playerIndex);
		recordError |= recordStores[14].error;

		recordStores[15].writeInt(15, difficulty);
		recordError |= recordStores[15].error;

		// Find the course index to save
		int nCourseIndex = courseIds.length;
		for (int i = 0; i < courseIds.length; i++)
		{
			if (courseId == courseIds[i])
			{
				nCourseIndex = i;
			}
		}
		recordStores[18].writeInt(18, nCourseIndex);
		recordError |= recordStores[18].error;
		// The arrays are sized by playerCount. Each name takes its own 8-byte slot at i times 8,
		// and bytes after a shorter name stay zero. The copy loop has no length cap, so each name
		// must fit in 8 characters.
		int aScores[] = new int[playerCount];
		byte aNames[] = new byte[playerCount * 8];
		int aFrames[] = new int[playerCount];
		int aScoreRaw[] = new int[playerCount];
		for (int i = 0; i < playerCount; i++)
		{
			for (int j = 0; j < playerNames[i].length(); j++)
			{
				// The cast keeps only the low 8 bits of each character.
				aNames[i * 8 + j] = (byte) playerNames[i].charAt(j);
			}
			aFrames[i] = playerPanels[i].value;
			aScores[i] = playerBest[i];
			aScoreRaw[i] = playerScore[i];
		}

		recordStores[16].writeInts(16, aScores, aScores.length);
		recordError |= recordStores[16].error;
		recordStores[17].writeInts(17, aScoreRaw, aScoreRaw.length);
		recordError |= recordStores[17].error;
		recordStores[19].writeBytes(19, aNames, aNames.length);
		recordError |= recordStores[19].error;
		recordStores[20].writeInts(20, aFrames, aFrames.length);
		recordError |= recordStores[20].error;
	}

	static public void loadSettings()
	{
		// Set the player count and current player
		playerCount = recordStores[13].readInt(13);
		recordError |= recordStores[13].error;
		playerIndex = recordStores[14].readInt(14);
		recordError |= recordStores[14].error;
		int nCourseId = recordStores[18].readInt(18);
		recordError |= recordStores[18].error;

		difficulty = recordStores[15].readInt(15);
		recordError |= recordStores[15].error;

		// Set the course from the array
		if (nCourseId < courseIds.length)
		{
			courseId = courseIds[nCourseId];
		}
		else
		{
			courseId = 185;
		}

		// courseIdCache follows courseId after every full settings load.
		courseIdCache = courseId;
		int nScores[] = new int[playerCount];
		int nRawScores[] = new int[playerCount];
		byte aNames[] = new byte[playerCount * 8];
		int aFrames[] = new int[playerCount];
		recordStores[20].readInts(20, aFrames);
		recordError |= recordStores[20].error;
		recordStores[16].readInts(16, nScores);
		recordError |= recordStores[16].error;
		recordStores[17].readInts(17, nRawScores);
		recordError |= recordStores[17].error;
		recordStores[19].readBytes(19, aNames);
		recordError |= recordStores[19].error;

		// Each player's name is the 8-character slice of this string at i times 8, padding
		// included.
		String strNames = new String(aNames);

		for (int i = 0; i < playerCount; i++)
		{
			playerNames[i] = strNames.substring(i * 8, (i + 1) * 8);
			playerPanels[i].value = aFrames[i];
			playerBest[i] = nScores[i];
			playerScore[i] = nRawScores[i];
		}
	}

	static public void loadCourseIndex()
	{
		int nCourseId = recordStores[18].readInt(18);
		recordError |= recordStores[18].error;
		// Only indices 0 to 3 are accepted. On the fallback path courseIdCache keeps its previous
		// value, unlike loadSettings.
		if (nCourseId < courseIds.length && nCourseId > -1)
		{
			courseId = courseIds[nCourseId];
			courseIdCache = courseId;
			return;
		}
		courseId = 185;
	}

	static public void loadFlags()
	{
		// Option-to-record mapping: hints 21, tutorial 29, camera 25, replay 34, skip 30.
		// saveFlags and writeDefaults use the same numbers.
		optionHints = recordStores[21].readBoolean(21);
		recordError |= recordStores[21].error;

		optionTutorial = recordStores[29].readBoolean(29);
		recordError |= recordStores[29].error;
		optionCamera = recordStores[25].readBoolean(25);
		recordError |= recordStores[25].error;

		optionReplay = recordStores[34].readBoolean(34);
		recordError |= recordStores[34].error;
		optionSkip = recordStores[30].readBoolean(30);
		recordError |= recordStores[30].error;
	}

	static public void saveFlags()
	{
		recordStores[21].writeBoolean(21, optionHints);
		recordError |= recordStores[21].error;

		recordStores[30].writeBoolean(30, optionSkip);
		recordError |= recordStores[30].error;

		recordStores[29].writeBoolean(29, optionTutorial);
		recordError |= recordStores[29].error;

		recordStores[25].writeBoolean(25, optionCamera);
		recordError |= recordStores[25].error;

		recordStores[34].writeBoolean(34, optionReplay);
		recordError |= recordStores[34].error;
	}

	/**
	 * Besides the three toggles this also writes all four player names and panel values through
	 * savePlayerNames.
	 */
	static public void saveToggles()
	{
		recordStores[2].writeBoolean(2, musicOn);
		recordError |= recordStores[2].error;

		recordStores[3].writeBoolean(3, sfxOn);
		recordError |= recordStores[3].error;

		recordStores[4].writeBoolean(4, vibrateOn);
		recordError |= recordStores[4].error;

		// Set player names
		savePlayerNames();
	}

	static public void loadToggles()
	{
		musicOn = recordStores[2].readBoolean(2);
		recordError |= recordStores[2].error;

		sfxOn = recordStores[3].readBoolean(3);
		recordError |= recordStores[3].error;

		vibrateOn = recordStores[4].readBoolean(4);
		recordError |= recordStores[4].error;

		// Load player names
		loadPlayerNames();
	}

	/**
	 * Picks the record triple by courseId: 40 uses 26 to 28, 42 uses 35 to 37, 43 uses 31 to 33,
	 * and any other id, 41 and 185 included, falls back to 22 to 24. Column 0 comes from the
	 * second record of the triple, column 1 from the names and column 2 from the third record.
	 */
	static public void buildHighScoreTable()
	{
		byte aNames[] = new byte[400];
		int aScores[] = new int[50];
		int aTimes[] = new int[50];
		int nNameRecord = 22;
		int nScoreRecord = 23;
		int nTimeRecord = 24;
		if (courseId == 40)
		{
			nNameRecord = 26;
			nScoreRecord = 27;
			nTimeRecord = 28;
		}
		else if (courseId == 42)
		{
			nNameRecord = 35;
			nScoreRecord = 36;
			nTimeRecord = 37;
		}
		else if (courseId == 43)
		{
			nNameRecord = 31;
			nScoreRecord = 32;
			nTimeRecord = 33;
		}
		recordStores[nNameRecord].readBytes(nNameRecord, aNames);
		recordError |= recordStores[nNameRecord].error;
		recordStores[nScoreRecord].readInts(nScoreRecord, aScores);
		recordError |= recordStores[nScoreRecord].error;
		recordStores[nTimeRecord].readInts(nTimeRecord, aTimes);
		recordError |= recordStores[nTimeRecord].error;

		String sAllNames = new String(aNames);
		for (int i = 0; i < 50; i++)
		{
			highScoreTable[i][0] = String.valueOf(aScores[i]);
			// Math.min keeps the substring bounds inside the decoded string if it came out shorter
			// than 400 characters.
			highScoreTable[i][1] = sAllNames.substring(Math.min(i * 8, sAllNames.length()), Math.min((i + 1) * 8, sAllNames.length()));
			highScoreTable[i][2] = String.valueOf(aTimes[i]);
		}
		// The table always holds 50 rows, the size of the stored arrays.
		scoreRowCount = 50;
		collectGarbage();
	}

	static private void loadPlayerNames()
	{
		byte[] aNames;
		String sName;
		aNames = new byte[8];
		for (int i = 0; i < 4; i++)
		{
			// One 8-byte buffer is reused for all four players. Each pass builds a new String from
			// it before the next read overwrites it.
			recordStores[5 + i].readBytes((5 + i), aNames);
			recordError |= recordStores[5 + i].error;
			playerPanels[i].value = recordStores[9 + i].readInt(9 + i);
			recordError |= recordStores[9 + i].error;
			sName = new String(aNames);
			playerNames[i] = sName;
		}
	}

	static private void savePlayerNames()
	{
		for (int i = 0; i < 4; i++)
		{
			recordStores[9 + i].writeInt((9 + i), playerPanels[i].value);
			recordError |= recordStores[9 + i].error;
			byte aNames[] = new byte[8];
			// Names longer than 8 characters are cut to 8. Shorter ones end at a zero byte.
			for (int j = 0; j < playerNames[i].length() && j < 8; j++)
			{
				aNames[j] = (byte) playerNames[i].charAt(j);
			}
			if (playerNames[i].length() < 8)
			{
				aNames[playerNames[i].length()] = 0;
			}
			recordStores[5 + i].writeBytes((5 + i), aNames, aNames.length);
			recordError |= recordStores[5 + i].error;
		}
	}

	static public void storeHighScores(int nCourseId)
	{
		byte aNames[] = new byte[400];
		int aScores[] = new int[50];
		int aTimes[] = new int[50];
		int nNameRecord = -1;
		int nScoreRecord = -1;
		int nTimeRecord = -1;

		// The record mapping matches buildHighScoreTable, except that 41 is not listed, so
		// storeHighScores(41) writes nothing even though buildHighScoreTable reads course 41 from
		// records 22 to 24. Any unlisted id leaves the -1 markers in place and is ignored.
		switch (nCourseId)
		{
			case 40:
			{
				nNameRecord = 26;
				nScoreRecord = 27;
				nTimeRecord = 28;
				break;
			}
			case 42:
			{
				nNameRecord = 35;
				nScoreRecord = 36;
				nTimeRecord = 37;
				break;
			}
			case 43:
			{
				nNameRecord = 31;
				nScoreRecord = 32;
				nTimeRecord = 33;
				break;
			}
			case 185:
			{
				nNameRecord = 22;
				nScoreRecord = 23;
				nTimeRecord = 24;
				break;
			}
		}

		if (nNameRecord != -1)
		{
			for (int i = 0; i < 50; i++)
			{
				// Score and time cells must parse as integers. Cells filled by buildHighScoreTable
				// through String.valueOf do.
				aScores[i] = Integer.parseInt(highScoreTable[i][0]);
				for (int j = 0; j < highScoreTable[i][1].length(); j++)
				{
					// Name cells must fit in 8 characters to stay inside their row's slot of the
					// 400-byte array.
					aNames[i * 8 + j] = (byte) highScoreTable[i][1].charAt(j);
				}
				aTimes[i] = Integer.parseInt(highScoreTable[i][2]);
			}
			recordStores[nScoreRecord].writeInts(nScoreRecord, aScores, aScores.length);
			recordError |= recordStores[nScoreRecord].error;
			recordStores[nNameRecord].writeBytes(nNameRecord, aNames, aNames.length);
			recordError |= recordStores[nNameRecord].error;
			recordStores[nTimeRecord].writeInts(nTimeRecord, aTimes, aTimes.length);
			recordError |= recordStores[nTimeRecord].error;
		}
	}

	static public boolean hasRecordError()
	{
		return recordError;
	}

	public static final String names[] = { "Racer_01", "Racer_02", "Racer_03", "Racer_04",
									"Racer_05", "Racer_06", "Racer_07", "Racer_08", "Racer_09", "Racer_10", "Racer_11", "Racer_12", "Racer_13", "Racer_14", "Racer_15", "Racer_16",
									"Racer_17", "Racer_18", "Racer_19", "Racer_20", "Racer_21", "Racer_22", "Racer_23", "Racer_24", "Racer_25", "Racer_26", "Racer_27", "Racer_28",
									"Racer_29", "Racer_30", "Racer_31", "Racer_32", "Racer_33", "Racer_34", "Racer_35", "Racer_36", "Racer_37", "Racer_38", "Racer_39", "Racer_40",
									"Racer_41", "Racer_42", "Racer_43", "Racer_44", "Racer_45", "Racer_46", "Racer_47", "Racer_48", "Racer_49", "Racer_50", "Racer_51", "Racer_52",
									"Racer_53", "Racer_54", "Racer_55", "Racer_56", "Racer_57"
								};

	/**
	 * Fills 50 slots of 8 bytes with names picked at random. Every entry of names is exactly 8
	 * characters, so each slot is filled completely. The remainder lies in (-57, 57), so Math.abs
	 * gives a valid index.
	 */
	static private byte[] randomNames()
	{
		byte[] aNames = new byte[400];
		for (int i = 0; i < 50; i++)
		{
			int nIndex = Math.abs(Platform.random.nextInt() % names.length);
			for (int j = 0; j < names[nIndex].length(); j++)
			{
				aNames[j + i * 8] = (byte) names[nIndex].charAt(j);
			}
		}
		return aNames;
	}

	/**
	 * The indices fall between 0 and 11, the length of the first row of codeTables[levelGroup].
	 * Only group 0 exists, so levelGroup has to be 0 here.
	 */
	static private int[] randomIndices()
	{
		int[] aIndices = new int[50];
		for (int i = 0; i < 50; i++)
		{
			aIndices[i] = Math.abs(Platform.random.nextInt() % codeTables[levelGroup][0].length);
		}
		return aIndices;
	}

	/**
	 * Steps evenly from nLo at row 0 to nHi at row 49, then adds a small random nudge toward nHi.
	 * For (11000, 2800) with a random term of 4, the nudge is -8200 * 4 / 49 / 10, which is -66
	 * after integer division.
	 */
	static private int[] interpolateRange(int nLo, int nHi)
	{
		int[] aIndices = new int[50];
		for (int i = 0; i < 50; i++)
		{
			aIndices[i] = nLo + (nHi - nLo) * i / 49;
			aIndices[i] += (nHi - nLo) * Math.abs(Platform.random.nextInt() % 5) / 49 / 10;
		}
		return aIndices;
	}

	/**
	*    Menu
	*/
	private static boolean onMenuFire()
	{
		// Screen 43 builds the main menu only on entry. Later frames just return true and leave
		// drawing to paintMenus.
		if (Platform.isEntering())
		{
			((Highlight) highlightOn).resetAnimation = true;
			((Highlight) highlightOff).resetAnimation = true;
			// menuIndex must be reset before addMenu, which uses it to choose the visible window
			// and the indented item.
			menuIndex = 0;

			// Create layer container
			Layer menuContainer = buildMenuLayers();
			Layer.addBreak(menuContainer);

			// Build path selector
			selectionLayer = Layer.addStack(menuContainer);
			selectionLayer.setLayout(1);
			Layer.addBreak(menuContainer);
			Layer selectionContainer = Layer.addLabel(selectionLayer, 9);
			selectionContainer.setStyle(3);

			// Play menu
			if (!menuLocked && playerCount == 1)
			{
				// Item 172 is shown only to a single player when the menu is not locked.
				// removeItem returns a shorter copy and leaves mainMenuIds itself unchanged.
				activeMenuIds = mainMenuIds;
			}
			else
			{
				activeMenuIds = removeItem(mainMenuIds, 172);
			}
			addMenu(selectionLayer, activeMenuIds);

			// Main menu button layout
			Layer menuContainer1 = Layer.addRow(menuContainer);
			Layer left;
			Layer right;
			// The two soft-key labels trade sides when the soft keys are swapped.
			if (softKeysSwapped)
			{
				left = Layer.addLabel(menuContainer1, 3);
				Layer.addBreak(menuContainer1);
				right = Layer.addLabel(menuContainer1, 6);
			}
			else
			{
				left = Layer.addLabel(menuContainer1, 6);
				Layer.addBreak(menuContainer1);
				right = Layer.addLabel(menuContainer1, 3);
			}

			// Set the commands
			left.setStyle(0);
			right.setStyle(0);

			menuLayer.relayout();
		}
		return true;
	}

	private static void handleMainMenuKey(final int in_key, final boolean in_bPush)
	{
		// Releases are ignored. Each press moves or acts once.
		if (in_bPush)
		{
			int nKey = in_key;
			// Swapping the two soft-key codes up front lets the rest of the method handle a single
			// layout.
			if (softKeysSwapped)
			{
				if (nKey == 4194304)
				{
					nKey = 2097152;
				}
				else if (nKey == 2097152)
				{
					nKey = 4194304;
				}
			}

			// Treat key 512 like the select soft key
			if (nKey == 512)
			{
				nKey = 2097152;
			}

			int nNewIdx = menuIndex;
			boolean bToggle = false;
			switch (nKey)
			{
				case 64: // up
				{
					// Up wraps from the first item to the last, and down wraps from the last to
					// the first. With 7 items, up at index 0 gives 6.
					nNewIdx = menuIndex <= 0 ? activeMenuIds.length - 1 : menuIndex - 1;
					break;
				}

				// Left and right never move the selection; they only flip a toggle item.
				case 256:
				case 1024:
				{
					bToggle = true;
					break;
				}

				case 4096: // down
				{
					nNewIdx = menuIndex >= activeMenuIds.length - 1 ? 0 : menuIndex + 1;
					break;
				}

				case 65536:
				case 2097152:
				{
					// Item 8 opens screen 45, item 17 opens screen 44. Items 163 and 172 leave
					// through screen 42 when toggles are unsaved and through exitGame otherwise;
					// 172 then also calls switchScreen(screenId).
					switch (activeMenuIds[menuIndex])
					{
						case 8:
						{
							Platform.setScreen(45);
							break;
						}

						case 17:
						{
							Platform.setScreen(44);
							break;
						}

						case 163:
						{
							if (menuDirty)
							{
								Platform.setScreen(42);
							}
							else
							{
								exitGame();
							}
							break;
						}

						case 172:
						{
							if (menuDirty)
							{
								Platform.setScreen(42);
							}
							else
							{
								exitGame();
							}
							switchScreen(screenId);
							break;
						}
					}
					// Selecting a toggle item also flips it
					bToggle = true;
					break;
				}

				case 4194304:
				{
					// Back goes through screen 42 first if toggles changed, so updateMainMenu can
					// save them before leaving.
					if (menuDirty)
					{
						Platform.setScreen(42);
					}
					else
					{
						exitGame();
					}
					break;
				}
			}

			if (bToggle)
			{
				switch (activeMenuIds[menuIndex])
				{
					case 28:
					{
						musicOn = !musicOn;
						// The icon label switches between the same two text ids that addMenu chose
						// for on and off. menuDirty records that a toggle changed and still needs
						// saving.
						iconLayers[menuIndex].setText(112, musicOn ? 0xBC : 0xBD);
						menuLayer.refresh();
						menuDirty = true;
						break;
					}

					case 29:
					{
						sfxOn = !sfxOn;
						iconLayers[menuIndex].setText(112, sfxOn ? 0xBC : 0xBD);
						menuLayer.refresh();
						menuDirty = true;
						break;
					}

					case 31:
					{
						vibrateOn = !vibrateOn;
						iconLayers[menuIndex].setText(112, vibrateOn ? 0xBC : 0xBD);
						menuLayer.refresh();
						menuDirty = true;
						break;
					}
				}
			}

			// If we updated the index, update the menu
			if (nNewIdx != menuIndex)
			{
				// refreshMenuItems needs the old index to clear that item's indent when the list
				// is short enough to skip the full window update.
				int nOldIdx = menuIndex;
				menuIndex = nNewIdx;
				refreshMenuItems(menuLayer, activeMenuIds, nOldIdx);
			}
		}
	}

	/**
	 * Screen 42 shows one label. The first input-ready event saves the toggles and clears
	 * menuDirty; a later event calls exitGame.
	 */
	private static boolean updateMainMenu()
	{
		if (Platform.isEntering())
		{
			Layer menuContainer = buildMenuLayers();
			Layer.addBreak(menuContainer);
			// The band painted by paintMenus is sized from selectionLayer, so it wraps this label.
			selectionLayer = Layer.addLabel(menuContainer, 170);
			selectionLayer.setStyle(3);
			Layer.addBreak(menuContainer);
			menuLayer.relayout();
		}

		if (Platform.isInputReady())
		{
			if (menuDirty)
			{
				saveToggles();
				menuDirty = false;
			}
			else
			{
				exitGame();
			}
		}
		return true;
	}

	/**
	 * Screen 44 lists up to 8 text lines for the current course and levelGroup, starting at
	 * menuIndex 0. Arrow items exist only when there are more than 8 lines.
	 */
	private static boolean updateCourseMenu()
	{
		if (Platform.isEntering())
		{
			menuIndex = 0;

			Layer menuContainer = buildMenuLayers();
			Layer.addBreak(menuContainer);
			selectionLayer = Layer.addStack(menuContainer);
			selectionLayer.setLayout(1);
			Layer.addBreak(menuContainer);
			Layer selectionContainer = Layer.addLabel(selectionLayer, 196);
			selectionContainer.setStyle(3);

			// Build the menu itself
			Layer selectionContainer2 = Layer.addRow(selectionLayer);
			Layer selectionContainer3 = Layer.addStack(selectionLayer);
			selectionContainer3.setLayout(1);

			// Get options and course count
			int nId = courseIndex();
			int aData[] = courseTextLines[levelGroup][nId];
			int nNumCourses = Math.min(8, aData.length);
			if (nNumCourses < aData.length)
			{
				// Build the arrows
				arrowLayers = new Layer[2];
				// Only the top arrow is created here, and hidden because the list starts at the
				// top. The bottom arrow is added after the rows so it sits below them.
				Item panel = new Item(25);
				panel.value = 1;
				arrowLayers[0] = Layer.addItem(selectionContainer3, panel);
				arrowLayers[0].visible = false;
			}
			else
			{
				// No arrows, show all courses
				arrowLayers = null;
			}

			// Build the course option list
			itemLayers = new Layer[nNumCourses];
			for (int i = 0; i < nNumCourses; i++)
			{
				Layer selectionContainer4 = Layer.addRow(selectionContainer3);
				itemLayers[i] = Layer.addLabel(selectionContainer4, 196);
				itemLayers[i].setStyle(1);

				// Hide empty entries
				int nLabel = aData[i];
				// A zero byte at the label's offset in textBuffer marks an empty text, and that
				// row is hidden.
				if (textBuffer[nLabel] == 0)
				{
					itemLayers[i].visible = false;
				}
				else
				{
					itemLayers[i].setTextOffset(nLabel);
				}

				Layer.addBreak(selectionContainer4);
			}

			// Add the other arrow
			if (arrowLayers != null)
			{
				Item panel = new Item(25);
				panel.value = 0;
				arrowLayers[1] = Layer.addItem(selectionContainer3, panel);
			}

			Layer.addBreak(selectionContainer2);

			// Button layout
			Layer menuContainer1 = Layer.addRow(menuContainer);
			Layer button;
			// The single button label sits on the opposite side when the soft keys are swapped.
			if (softKeysSwapped)
			{
				button = Layer.addLabel(menuContainer1, 2);
				Layer.addBreak(menuContainer1);
			}
			else
			{
				Layer.addBreak(menuContainer1);
				button = Layer.addLabel(menuContainer1, 2);
			}

			button.setStyle(0);

			menuLayer.relayout();
		}
		return true;
	}

	/**
	 * Scrolls the screen 44 list one line at a time. menuIndex is the first visible line, from 0
	 * up to aData.length minus 8.
	 */
	private static void handleSecondMenuKey(final int in_key, final boolean in_bPush)
	{
		if (in_bPush)
		{
			int nKey = in_key;
			if (softKeysSwapped)
			{
				if (nKey == 4194304)
				{
					nKey = 2097152;
				}
				else if (nKey == 2097152)
				{
					nKey = 4194304;
				}
			}

			if (nKey == 512)
			{
				nKey = 2097152;
			}

			int nNewIdx = menuIndex;

			// Get options and course count
			int nId = courseIndex();
			int aData[] = courseTextLines[levelGroup][nId];

			switch (nKey)
			{
				case 64:
				{
					nNewIdx -= menuIndex <= 0 ? 0 : 1;
					break;
				}

				case 4096:
				{
					nNewIdx += menuIndex >= aData.length - 8 ? 0 : 1;
					break;
				}

				case 4194304:
				{
					// Return to the prior menu
					Platform.setScreen(43);
					break;
				}
			}

			// Scroll the list
			if (nNewIdx != menuIndex)
			{
				// arrowLayers is non-null whenever this runs, because the index can only change
				// when there are more than 8 lines, which is when updateCourseMenu creates both
				// arrows.
				arrowLayers[0].visible = true;
				arrowLayers[1].visible = true;

				// Disable the arrows as needed
				if (nNewIdx <= 0)
				{
					arrowLayers[0].visible = false;
				}
				if (nNewIdx >= aData.length - 8)
				{
					arrowLayers[1].visible = false;
				}

				int nLabel = 0;
				for (int i = 0; i < 8 && i < itemLayers.length; i++)
				{
					// i plus nNewIdx never passes the last line, because nNewIdx is capped at
					// aData.length minus 8.
					nLabel = aData[i + nNewIdx];
					if (textBuffer[nLabel] == 0)
					{
						itemLayers[i].visible = false;
					}
					else
					{
						itemLayers[i].visible = true;
						itemLayers[i].setTextOffset(nLabel);
					}
				}

				// Update index and refresh
				menuIndex = nNewIdx;
				menuLayer.refresh();
			}
		}
	}

	/**
	 * Screen 45 lists the two pauseMenuIds items under a title label, with two soft-key labels.
	 */
	private static boolean updateOptionsMenu()
	{
		if (Platform.isEntering())
		{
			menuIndex = 0;

			Layer menuContainer = buildMenuLayers();
			Layer.addBreak(menuContainer);
			selectionLayer = Layer.addStack(menuContainer);
			selectionLayer.setLayout(1);
			Layer.addBreak(menuContainer);
			Layer selectionContainer = Layer.addLabel(selectionLayer, 144);
			selectionContainer.setStyle(3);

			Layer.addBreak(selectionLayer);

			// Layout menu items for this menu
			addMenu(selectionLayer, pauseMenuIds);

			// Button layout
			Layer menuContainer1 = Layer.addRow(menuContainer);
			Layer left;
			Layer right;
			if (softKeysSwapped)
			{
				left = Layer.addLabel(menuContainer1, 2);
				Layer.addBreak(menuContainer1);
				right = Layer.addLabel(menuContainer1, 6);
			}
			else
			{
				left = Layer.addLabel(menuContainer1, 6);
				Layer.addBreak(menuContainer1);
				right = Layer.addLabel(menuContainer1, 2);
			}

			// Set the commands
			left.setStyle(0);
			right.setStyle(0);

			menuLayer.relayout();
		}
		return true;
	}

	private static void handleThirdMenuKey(final int in_key, final boolean in_bPush)
	{
		if (in_bPush)
		{
			int nKey = in_key;
			if (softKeysSwapped)
			{
				if (nKey == 4194304)
				{
					nKey = 2097152;
				}
				else if (nKey == 2097152)
				{
					nKey = 4194304;
				}
			}

			if (nKey == 512)
			{
				nKey = 2097152;
			}

			int nSign = 1;
			int nNewIdx = menuIndex;
			switch (nKey)
			{
				case 64: // up
				{
					// Up falls through into the down case with a negative sign, so one block
					// handles both directions with wrapping. With two items either key swaps
					// between 0 and 1.
					nSign = -1;
				}

				case 4096: // down
				{
					nNewIdx += nSign;
					nNewIdx = nNewIdx < 0 ? pauseMenuIds.length - 1 : nNewIdx;
					nNewIdx = nNewIdx >= pauseMenuIds.length ? 0 : nNewIdx;
					break;
				}

				case 65536:
				case 2097152:
				{
					// Item 4 goes to screen 42 with pageSize 8 when toggles are unsaved, otherwise
					// to screen 8. In both cases it releases the current course's image group and
					// switches to screen 0. Item 5 returns to the main menu.
					if (pauseMenuIds[menuIndex] == 4)
					{
						if (menuDirty)
						{
							Platform.setScreen(42);
							pageSize = 8;
						}
						else
						{
							Platform.setScreen(8);
						}

						// courseIndex() is 1 to 4 for a course, hence the -1 into countIds, and 0 for
						// none (185), which has no image group to release.
						if (courseIndex() > 0)
						{
							releaseGroup(countIds[courseIndex() - 1]);
						}
						switchScreen(0);
					}
					if (pauseMenuIds[menuIndex] == 5)
					{
						Platform.setScreen(43);
					}
					break;
				}

				case 4194304:
				{
					Platform.setScreen(43);
					break;
				}
			}

			// If we updated the index, update the menu
			if (nNewIdx != menuIndex)
			{
				int nOldIdx = menuIndex;
				menuIndex = nNewIdx;
				refreshMenuItems(menuLayer, pauseMenuIds, nOldIdx);
			}
		}
	}

	/**
	 * Paint order matters: overlay, then the background band, then the highlights, then the layer
	 * tree on top, so labels draw over their highlight.
	 */
	private static void paintMenus(Graphics g)
	{
		if (Platform.isEntering())
		{
			menuLayer.relayout();
		}

		// Paint temporary or fixed panels
		if (overlayPanel != null)
		{
			overlayPanel.paint(g);
		}

		// Paint background menu panels
		if (selectionLayer != null)
		{
			// A light band behind the selection area, framed by two 5-pixel bars above and below
			// it.
			g.setColor(0xEDF7FF);
			g.fillRect(0, selectionLayer.top - 2, screenWidth, selectionLayer.getHeight() + 2);
			g.setColor(0x4175B1);
			g.fillRect(0, selectionLayer.top - 5 - 2, screenWidth, 5);
			g.fillRect(0, selectionLayer.top + selectionLayer.getHeight(), screenWidth, 5);
		}

		// Paint the menu selectors
		if (menuLayer != null && itemLayers != null && Platform.getScreen() != 44)
		{
			for (int i = 0; i < itemLayers.length; i++)
			{
				Item selector = null;
				if (itemLayers[i].visible)
				{
					if (i == menuIndex)
					{
						// Paint the selected choice
						selector = highlightOn;
					}
					else
					{
						// Or the deselected choice
						selector = highlightOff;
					}

					// Paint the item
					final int nItemOffset = itemLayers[i].top + itemLayers[i].getHeight() / 2;
					// Centres the highlight vertically on the item's layer.
					selector.setPosition(0, nItemOffset - selector.height / 2);
					selector.paint(g);
				}
			}
		}

		// Paint the layout
		menuLayer.paint(g);
	}

	/**
	 * Clears every static layer reference before Layer.clearLayers(), so no stale layer from the
	 * previous menu is used afterwards.
	 */
	private static Layer buildMenuLayers()
	{
		// Remove existing menus
		itemLayers = null;
		arrowLayers = null;
		iconLayers = null;
		selectionLayer = null;
		menuLayer = null;

		// Clears the layer system only after every static reference is gone, so nothing points
		// into the old tree.
		Layer.clearLayers();

		// Set up the menu layer
		menuLayer = Layer.createLayer(4, 0, screenWidth - 8, screenHeight);

		// Setup the menu item container
		Layer menuContainer = Layer.addStack(menuLayer);
		menuContainer.setLayout(1);
		return menuContainer;
	}

	static public void addMenu(Layer parent, int[] menu)
	{
		// Reset icon layers in case we didn't reset them earlier
		iconLayers = null;

		Layer selectionContainer = Layer.addStack(parent);
		selectionContainer.setLayout(1);

		// Work out the visible window
		int nFirstItem = 0;
		// With more than 8 items only six are shown. Indices 0 to 2 show 0 to 5; with 10 items,
		// index 5 shows 3 to 8 and index 6 or more shows 4 to 9.
		int nLastItem = menu.length;
		if (menu.length > 8)
		{
			// Scroll the window around the selected item
			if (menuIndex <= 2)
			{
				nLastItem = 6;
			}
			else if (menuIndex >= (nLastItem - 3 - 1))
			{
				nFirstItem = nLastItem - 6;
			}
			else
			{
				// Update view to be relative to the selected item
				nFirstItem = menuIndex - 2;
				nLastItem = menuIndex + 3 + 1;
			}

			// Add the top arrow 
			Item panel = new Item(25);
			panel.value = 1;
			Layer.addItem(selectionContainer, panel);
		}

		Layer selectionContainer2 = Layer.addRow(selectionContainer);
		Layer itemColumn = Layer.addStack(selectionContainer2);

		// Build the item container
		itemLayers = new Layer[menu.length];
		for (int i = 0; i < menu.length; i++)
		{
			// Create a container for each item and customize placement
			Layer selectionContainer3 = Layer.addRow(itemColumn);
			itemLayers[i] = Layer.addRow(selectionContainer3);
			Layer.addBreak(selectionContainer3);
			Layer selectionContainer4 = Layer.addRow(itemLayers[i]);

			addText(selectionContainer4, menu[i], 0, 1);

			// Initialize the item and display the correct items
			itemLayers[i].visible = false;
			itemLayers[i].setLayout(1);

			// Check if we need to display the item
			if (i >= nFirstItem && i < nLastItem)
			{
				itemLayers[i].visible = true;
				itemLayers[i].setLayout(0);
			}

			// Every item gets the unselected margins first. The selected one is then shifted by
			// swapping its margins.
			itemLayers[i].setMargins(0, 10, 0, 0);

			// Indent the selected item
			if (i == menuIndex)
			{
				itemLayers[i].setMargins(10, 0, 0, 0);
			}

			// Add the icon as necessary
			int nIcon = -1;
			// Toggle items get an on or off icon from their current flag, and item 37 gets a fixed
			// icon. iconLayers is sparse and uses the same indices as itemLayers, which
			// handleMainMenuKey relies on.
			if (menu[i] == 28)
			{
				nIcon = musicOn ? 0xBC : 0xBD;
			}

			if (menu[i] == 29)
			{
				nIcon = sfxOn ? 0xBC : 0xBD;
			}

			if (menu[i] == 31)
			{
				nIcon = vibrateOn ? 0xBC : 0xBD;
			}

			if (menu[i] == 37)
			{
				nIcon = 0xBF;
			}

			if (nIcon != -1)
			{
				if (iconLayers == null)
				{
					iconLayers = new Layer[menu.length];
				}
				Item leftPanel = new Item(25);
				leftPanel.value = 2;
				Item rightPanel = new Item(25);
				rightPanel.value = 3;
				// Setup a left side panel item
				Layer.addItem(itemLayers[i], leftPanel);
				iconLayers[i] = Layer.addLabel(itemLayers[i], nIcon);
				// Setup a right side panel item
				Layer.addItem(itemLayers[i], rightPanel);
				iconLayers[i].setStyle(0);
				iconLayers[i].setMargins(0, 0, 2, 2);
			}
		}

		// Add the bottom arrow 
		if (menu.length > 8)
		{
			Item panel = new Item(25);
			panel.value = 0;
			Layer.addItem(selectionContainer, panel);
		}

		Layer.addBreak(selectionContainer2);
	}

	/**
	 * Must follow addMenu for the same menu array, so that itemLayers lines up with menu. The
	 * window rule matches addMenu's.
	 */
	static public void refreshMenuItems(Layer parent, int[] menu, int nOldIndex)
	{
		// Reset
		parent.refresh();

		int nFirstItem = 0;
		int nLastItem = menu.length;
		if (menu.length > 8)
		{
			// Scroll the window around the selected item
			if (menuIndex <= 2)
			{
				nLastItem = 6;
			}
			else if (menuIndex >= (nLastItem - 3 - 1))
			{
				nFirstItem = nLastItem - 6;
			}
			else
			{
				// Update view to be relative to the selected item
				nFirstItem = menuIndex - 2;
				nLastItem = menuIndex + 3 + 1;
			}

			for (int i = 0; i < menu.length; i++)
			{
				itemLayers[i].visible = false;
				itemLayers[i].setLayout(1);

				// Check if we need to display the item
				if (i >= nFirstItem && i < nLastItem)
				{
					itemLayers[i].visible = true;
					itemLayers[i].setLayout(0);
				}
				itemLayers[i].setMargins(0, 10, 0, 0);

				// Indent the selected item
				if (i == menuIndex)
				{
					itemLayers[i].setMargins(10, 0, 0, 0);
				}
			}
		}
		else
		{
			// For 8 items or fewer no scrolling is needed, so only the previous and the new
			// selection change margins.
			itemLayers[nOldIndex].setMargins(0, 10, 0, 0);
			itemLayers[menuIndex].setMargins(10, 0, 0, 0);
		}

		// Update cells
		parent.relayout();
	}

	static public void collectGarbage()
	{
		// Requests a collection, then sleeps 50 ms. An interrupted sleep is ignored.
		System.gc();
		try
		{
			Thread.sleep(50);
		}
		catch (Exception e)
		{
		}
	}

	static public void readSoundPresent()
	{
		// Audio stays on unless the property SOUNDPRESENT is exactly "N".
		audioAvailable = true;
		String strAudio = Platform.getAppProperty("SOUNDPRESENT", null);
		if (strAudio != null)
		{
			audioAvailable = !strAudio.equals("N");
		}
	}

	static public void readSoftKeySwap()
	{
		// Swapping turns on only when the property SOFTKEYSWAP is exactly "Y".
		softKeysSwapped = false;
		String strSwap = Platform.getAppProperty("SOFTKEYSWAP", null);
		if (strSwap != null)
		{
			softKeysSwapped = strSwap.equals("Y");
		}
	}

	static public int[] removeItem(int[] aValues, int nValue)
	{
		int nCount = 0;
		for (int i = 0; i < aValues.length; i++)
		{
			// Counts every occurrence first so the result array has the exact size. When the value
			// is absent the same array comes back. removeItem(mainMenuIds, 172) gives {163, 17,
			// 28, 29, 31, 8}.
			nCount = aValues[i] == nValue ? nCount + 1 : nCount;
		}
		if (nCount == 0)
		{
			return aValues;
		}
		int[] aResult = new int[aValues.length - nCount];
		int nOut = 0;
		for (int i = 0; i < aValues.length; i++)
		{
			if (aValues[i] != nValue)
			{
				aResult[nOut] = aValues[i];
				nOut++;
			}
		}
		return aResult;
	}

	static public Layer addText(Layer parent, int nTextId, int nStyle, int nShadowStyle)
	{
		return addTextLine(parent, Platform.textIndex(112, nTextId), nStyle, nShadowStyle);
	}

	static public Layer addTextLine(Layer parent, int nTextOffset, int nStyle, int nShadowStyle)
	{
		// Three labels stacked in one overlay. Two shadow copies, shifted by their margins, sit
		// under the main label.
		Layer stack = Layer.addOverlay(parent);
		// Two offset shadow copies under the main label
		Layer shadow1 = Layer.addLabel(stack, 12);
		shadow1.setTextOffset(nTextOffset);
		shadow1.setStyle(nShadowStyle);
		shadow1.setMargins(2, 0, 4, 0);
		Layer shadow2 = Layer.addLabel(stack, 12);
		shadow2.setTextOffset(nTextOffset);
		shadow2.setStyle(nShadowStyle);
		shadow2.setMargins(2, 0, 0, 0);
		Layer label = Layer.addLabel(stack, 12);
		label.setTextOffset(nTextOffset);
		label.setStyle(nStyle);
		label.setMargins(0, 0, 2, 0);
		return stack;
	}

	static public void createPanels()
	{
		// Must run before any settings load or save touches playerPanels, and before the main menu
		// casts highlightOn and highlightOff to Highlight.
		for (int i = 0; i < playerPanels.length; i++)
		{
			playerPanels[i] = new Item(4);
		}
		headerPanel = new Item(31);
		scoreBar = new Item(18);
		scoreBar.value = 0;
		footerPanel = new Item(29);
		footerPanel.value = 0;
		highlightOn = new Highlight(30);
		highlightOn.value = 0;
		highlightOff = new Highlight(28);
		highlightOff.value = 0;
	}

	static public boolean firstRun                = false; // set when no valid saved data was found
	static public boolean demoMode                  = false;
	static public boolean audioAvailable = true;
	static public boolean musicOn, sfxOn, vibrateOn;
	static public boolean softKeysSwapped = false;
	static public int difficulty = 0;
	static public int idleFrames = 0;
	static public int randomIndex = 0;

	static public String highScoreTable[][] = new String[50][3];
	static public int scoreRowCount = 0;

	static public String playerNames[] = new String[4];
	/**
	 * Per-player arrays indexed by playerIndex minus 1. playerBest is overwritten by recordScore,
	 * while playerScore accumulates the deltas passed to it.
	 */
	static public int playerBest[] = { 200000, 200000, 200000, 200000 };
	static public int playerPenalty[] = { 0, 0, 0, 0 };
	static public int playerScore[] = { 0, 10000, 50000, 100000 };

	static public int lastScoreDelta = 0;
	static public int courseId = 0;
	static public int courseIdCache = 0;

	static public int dialogColor = 16777215, borderColor = 0;
	static public int ring1Color = 3585508, ring2Color = 16163929, ring3Color = 4539717, ring4Color = 2140514, ring5Color = 15935515, dimTextColor = 7006;

	static public int mainMenuIds[] = { 163, 172, 17, 28, 29, 31, 8 };
	/**
	 * Starts out as the same array as mainMenuIds. onMenuFire may swap it for a copy with item 172
	 * removed.
	 */
	static public int activeMenuIds[] = mainMenuIds;

	static public final int pauseMenuIds[] = { 4, 5 };
	static public int levelGroup = 0;

	// Screen size and draw offset
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	static public int offsetX = 0;
	static public int offsetY = 0;

	/**
	 * The position in this array is the index saved in record 18. courseIndex() returns that
	 * position plus 1.
	 */
	static public final int courseIds[] = { 40, 41, 42, 43 };

	static public Item overlayPanel = null;

	// Menu to display
	static public Layer selectionLayer;
	static public int menuIndex                              = 0;
	static public int pageSize             = 5;
	static public int menuScroll           = 0;
	static private Layer menuLayer;
	/**
	 * Byte text store addressed by Platform.textIndex offsets. The writers below end each text
	 * with a zero byte and allow room up to the next text's start minus one.
	 */
	static public byte[] textBuffer;
	static public int[][][] courseTextLines = null;
	static public boolean menuDirty                = false;
	static public boolean menuLocked               = false;
	static public int screenId;
	/**
	 * Indexed by courseIndex() minus 1, as in handleThirdMenuKey.
	 */
	static public final int countIds[]                = { 20, 26, 41, 49 };

	static public boolean optionHints, optionTutorial, optionCamera, optionReplay, optionSkip;

	static public Item currentPanel()
	{
		// playerIndex must be between 1 and 4.
		return playerPanels[playerIndex - 1];
	}

	static public int courseIndex()
	{
		int nCourse = 0;
		// Maps courses 40 to 43 to 1 to 4. Any other id, 185 included, gives 0.
		switch (courseId)
		{
			case 40:
			{
				nCourse = 1;
				break;
			}
			case 41:
			{
				nCourse = 2;
				break;
			}
			case 42:
			{
				nCourse = 3;
				break;
			}
			case 43:
			{
				nCourse = 4;
				break;
			}
		}
		return nCourse;
	}

	public final int translateKey(int key)
	{
		return key;
	}

	public final void pauseSafely(boolean paused)
	{
		try
		{
			// Any Throwable from pausing is swallowed, so a failure inside pause handling cannot
			// escape.
			setPaused(paused);
		}
		catch (Throwable e)
		{
		}
	}

	public final void dismissAlert()
	{
		try
		{
			if (alertPending)
			{
				// Only an alert on screen is replaced by the game canvas
				Alert current = (Alert) Display.getDisplay(Platform.getMidlet()).getCurrent();
				current.getType();
				Display.getDisplay(Platform.getMidlet()).setCurrent(WinterGames.canvas);
				alertPending = false;
			}
		}
		catch (Throwable e)
		{
		}
	}

	public static void setPaused(boolean paused)
	{
		// Only pausing does work; resuming just clears the flag. Screens 4 to 42, except 39, pause
		// the current screen and the timers. Every such screen but the quiz screen is sent to the
		// main menu with menuDirty cleared.
		pausedFlag = paused;
		if (paused)
		{
			activeFlag = true;
			stopSound();
			if (Platform.getScreen() > 3 && Platform.getScreen() < 43 && Platform.getScreen() != 39)
			{
				currentScreen.onPause(paused);
				pauseTimers();
				if (currentScreen != QuizScreen.getInstance())
				{
					menuDirty = false;
					Platform.setScreen(43);
				}
			}
		}
	}

	private static void exitGame()
	{
		// Resumes the current screen and rebases the timers so the time spent in menus is not
		// counted, then moves to screen 20.
		currentScreen.onPause(false);
		resumeTimers();
		Platform.setScreen(20);
	}

	public static void switchScreen(int nScreen)
	{
		collectGarbage();
		// screenId and the canvas field are set even for a number outside 0 to 4, in which case
		// currentScreen stays as it was.
		screenId = nScreen;
		stopSound();
		switch (nScreen)
		{
			case 0:
			{
				// The quiz screen is a shared instance. Screens 1 to 4 are created anew on every
				// switch.
				currentScreen = QuizScreen.getInstance();
				break;
			}
			case 1:
			{
				currentScreen = new FirstEventScreen();
				break;
			}
			case 2:
			{
				currentScreen = new SecondEventScreen();
				break;
			}
			case 3:
			{
				currentScreen = new ThirdEventScreen();
				break;
			}
			case 4:
			{
				currentScreen = new FourthEventScreen();
				break;
			}
		}
		WinterGames.canvas.screen = currentScreen;
	}

	/**
	* Panel definitions
	*/

	static public Item[] playerPanels = new Item[4];
	static public Item headerPanel, footerPanel;
	static public Item highlightOn;
	static public Item highlightOff;
	static public Item scoreBar;

	// Menu layers
	static public Layer arrowLayers[];
	static public Layer itemLayers[];
	static public Layer iconLayers[];

	static private int cachedTextWidth            = 0;
	static public final int codeTables[][][] = { { { 51, 46, 57, 55, 56, 50, 53, 47, 52, 49, 54, 48 }, { 3, 0, 1, 7, 8, 11, 2, 4, 5, 6, 10, 9 } } };

	// Status flags
	static public boolean alertPending = false, pausedFlag = false, activeFlag = false;
	/**
	 * -1 marks that no track is playing, the same value Sound.load ids keep when loading fails.
	 */
	static public int noTrack = -1;
	static public int currentTrack = noTrack;

	//
	// Text buffer helpers
	//
	public static void formatRange(int nTextId, int nFirst, int nSecond)
	{
		// Writes two two-digit numbers joined by a dash, keeping only the last two digits of each,
		// when the slot has room for 5 characters. formatRange(id, 3, 12) writes "03-12".
		int nPos = Platform.textIndex(112, nTextId);
		if (Platform.textIndex(112, nTextId + 1) - 1 - nPos >= 5)
		{
			textBuffer[nPos + 0] = (byte) (48 + nFirst / 10 % 10);
			textBuffer[nPos + 1] = (byte) (48 + nFirst % 10);
			textBuffer[nPos + 2] = 45;
			textBuffer[nPos + 3] = (byte) (48 + nSecond / 10 % 10);
			textBuffer[nPos + 4] = (byte) (48 + nSecond % 10);
			textBuffer[nPos + 5] = 0;
		}
	}

	// Writes "(rank) value.d" with an optional "m" suffix; returns the length or 0 if it does not fit
	public static int setDistanceText(int nTextId, int nOffset, int nValue, int nRank, boolean bMeters)
	{
		// nValue is in tenths, with at most four digits. 1234 with rank 2 and meters writes "(2)
		// 123.4m": ten characters, and nNeeded is 5 + 4 + 1 = 10. Values below 100 keep a leading
		// tens digit, so 7 becomes "0.7". The rank must be a single digit.
		int nPos = Platform.textIndex(112, nTextId) + nOffset;
		int nLen = 0;
		int nNeeded = 3;
		if (nValue >= 1000)
		{
			nNeeded = 5;
		}
		else if (nValue >= 100)
		{
			nNeeded = 4;
		}
		if (nRank > 0)
		{
			nNeeded += 4;
		}
		if (bMeters)
		{
			nNeeded++;
		}
		// Nothing is written unless the whole string fits before the next text, which leaves room
		// for the terminator.
		if (Platform.textIndex(112, nTextId + 1) - 1 - nPos >= nNeeded)
		{
			if (nRank > 0)
			{
				textBuffer[nPos + 0] = 40;
				textBuffer[nPos + 0 + 1] = (byte) (48 + nRank);
				textBuffer[nPos + 0 + 2] = 41;
				textBuffer[nPos + 0 + 3] = 32;
				nLen += 4;
			}
			if (nValue >= 1000)
			{
				textBuffer[nPos + nLen] = (byte) (48 + nValue / 1000 % 10);
				nLen++;
			}
			if (nValue >= 100)
			{
				textBuffer[nPos + nLen] = (byte) (48 + nValue / 100 % 10);
				nLen++;
			}
			textBuffer[nPos + nLen] = (byte) (48 + nValue / 10 % 10);
			textBuffer[nPos + nLen + 1] = 46;
			textBuffer[nPos + nLen + 2] = (byte) (48 + nValue % 10);
			nLen += 3;
			if (bMeters)
			{
				textBuffer[nPos + nLen] = 109;
				nLen++;
			}
			textBuffer[nPos + nLen] = 0;
			return nNeeded;
		}
		return 0;
	}

	public static void writeString(String sText, int nTextId)
	{
		int nPos = Platform.textIndex(112, nTextId);
		int nLen = 0;
		if (sText != null)
		{
			// The text is cut to the slot's capacity. A null string just writes the terminator,
			// leaving an empty text.
			nLen = Math.min(sText.length(), Platform.textIndex(112, nTextId + 1) - 1 - nPos);
		}
		for (int i = 0; i < nLen; i++)
		{
			textBuffer[nPos + i] = (byte) sText.charAt(i);
		}
		textBuffer[nPos + nLen] = 0;
	}

	public static void releaseGroup(int nGroup)
	{
		Platform.beginGroup(0, nGroup);
		int nIndex = 0;
		// Walks the group until nextGroupEntry returns -1. Each positive entry is a textBuffer
		// index whose byte is passed to releaseImage.
		while (nIndex != -1)
		{
			if ((nIndex = Platform.nextGroupEntry(0, nGroup)) > 0)
			{
				Platform.releaseImage(textBuffer[nIndex]);
			}
		}
		collectGarbage();
	}

	//
	// Score functions
	//
	public static void recordScore(int nBest, int nDelta)
	{
		playerBest[playerIndex - 1] = nBest;
		lastScoreDelta = nDelta;
		// The best value is replaced, and the delta is added to the running score.
		playerScore[playerIndex - 1] += nDelta;
	}

	public static void recordResult(int nBest, int nPenalty, int nDelta)
	{
		recordScore(nBest, nDelta);
		playerPenalty[playerIndex - 1] = nPenalty;
	}

	public static void setTimeText(int nTime, int nTextId, boolean bSigned)
	{
		int nPos = Platform.textIndex(112, nTextId);
		int nSign = 0;
		if (bSigned)
		{
			nSign++;
			// With bSigned a plus or minus sign takes the first character and the digits start one
			// place later.
			textBuffer[nPos + 0] = (byte) (nTime < 0 ? 45 : 43);
		}
		// The time is written only when more than 7 characters fit after the optional sign.
		// Positive times are clamped to 599999 before Math.abs.
		if (Platform.textIndex(112, nTextId + 1) - nPos - nSign - 1 > 7)
		{
			writeTime(nPos + nSign, Math.abs(nTime > 599999 ? 599999 : nTime));
		}
	}

	// Writes the time as m:ss:hh
	public static void writeTime(int nPos, int nTime)
	{
		// nTime is in milliseconds. 83456 becomes "1:23:45": minute 1, seconds 2 and 3, then
		// hundredths 4 and 5. Minutes keep one digit.
		textBuffer[nPos++] = (byte) (48 + nTime / 60000 % 10);
		textBuffer[nPos++] = 58;
		textBuffer[nPos++] = (byte) (48 + nTime / 10000 % 6);
		textBuffer[nPos++] = (byte) (48 + nTime / 1000 % 10);
		textBuffer[nPos++] = 58;
		textBuffer[nPos++] = (byte) (48 + nTime / 100 % 10);
		textBuffer[nPos++] = (byte) (48 + nTime / 10 % 10);
		textBuffer[nPos] = 0;
	}

	//
	// Drawing helpers
	//
	public static void paintScoreBar(Graphics g, int nTime, int nMeter, boolean bAnimate, int nProgress, int nTotal)
	{
		// When animating, the bar, the time text and the panel slide in together as nProgress goes
		// from 0 to nTotal. nProgress is clamped to nTotal first, so the full layout is reached
		// exactly.
		int nBarHeight = scoreBar.height;
		int nCenterY = scoreBar.height / 2 + 1;
		if (nProgress > nTotal)
		{
			nProgress = nTotal;
		}
		if (bAnimate && nProgress < nTotal)
		{
			nBarHeight = nBarHeight * nProgress / nTotal;
		}
		scoreBar.setPosition(0, nBarHeight - scoreBar.height);
		scoreBar.paint(g);
		int nMeterX = 0;
		if (nTime != -1)
		{
			Platform.selectFontSet(0);
			int nTextPos = Platform.textIndex(112, 193);
			// The width of the zero time is measured once and cached, so the meter start stays put
			// as the digits change.
			if (cachedTextWidth == 0)
			{
				setTimeText(0, 193, false);
				cachedTextWidth = Platform.textWidth(nTextPos) + 10;
			}
			setTimeText(nTime, 193, false);
			int nFontHeight = Platform.fontHeight(0);
			int nTextX = 5;
			if (bAnimate)
			{
				int nSlide = Platform.textWidth(nTextPos) + 5;
				if (nProgress < nTotal)
				{
					// The text starts one text width plus 5 pixels to the left of its final x of 5
					// and moves right as progress grows.
					nTextX = 5 - nSlide + nSlide * nProgress / nTotal;
				}
			}
			Platform.drawText(g, nTextPos, nTextX, nCenterY - nFontHeight / 2 + 1, 20);
			nMeterX = cachedTextWidth;
		}
		Item panel = currentPanel();
		int nPanelX = screenWidth - 5 - panel.width;
		if (bAnimate)
		{
			// The panel starts just past the right edge, at screenWidth, and settles 5 pixels
			// inside it when progress is complete.
			int nSlide = screenWidth - nPanelX;
			int nTarget = nPanelX + nSlide;
			if (nProgress < nTotal)
			{
				nSlide = nSlide * nProgress / nTotal;
			}
			nPanelX = nTarget - nSlide;
		}
		panel.setPosition(nPanelX, nCenterY - panel.height / 2 - 1);
		panel.paint(g);
		int nMeterEnd = screenWidth - 10 - panel.width;
		// A meter value outside 0 to 100, such as -1, hides the meter, just as nTime -1 hides the
		// time.
		if (nMeter >= 0 && nMeter <= 100)
		{
			paintMeter(g, nMeterX, nBarHeight - (scoreBar.height + 7) / 2, nMeterEnd - nMeterX, 7, nMeter);
		}
	}

	public static void paintFooter(Graphics g, boolean bAnimate, int nProgress, int nTotal)
	{
		int nHeight = footerPanel.height;
		// The footer rises from the bottom edge. It is aligned right when the soft keys are
		// swapped and left otherwise.
		if (bAnimate && nProgress < nTotal)
		{
			nHeight = nHeight * nProgress / nTotal;
		}
		if (softKeysSwapped)
		{
			footerPanel.setPosition(screenWidth - footerPanel.width, screenHeight - nHeight);
			footerPanel.paint(g);
			return;
		}
		footerPanel.setPosition(0, screenHeight - nHeight);
		footerPanel.paint(g);
	}

	public static void paintMeter(Graphics g, int x, int y, int w, int h, int nValue)
	{
		// Clamps the level to 0 to 100. The fill runs horizontally when the box is at least as
		// wide as it is tall, and otherwise grows upward from the bottom.
		int nLevel = nValue > 0 ? nValue < 100 ? nValue : 100 : 0;
		g.setColor(dialogColor);
		g.fillRect(x, y, w, h);
		// Fades from red through yellow to green
		int nGreen = nLevel > 75 ? 255 : 255 * nLevel / 75;
		// At level 50 red is 255 and green 170. At 100 red drops to 128 and green reaches 255.
		g.setColor(nLevel < 75 ? 255 : 255 - 127 * (nLevel - 75) / 25, nGreen, 0);
		int nFillW = w >= h ? w * nLevel / 100 : w;
		int nFillH = w < h ? h * nLevel / 100 : h;
		g.fillRect(x, y - nFillH + h, nFillW, nFillH);
		g.setColor(borderColor);
		g.drawRect(x, y, w, h);
	}

	public static void paintStripes(Graphics g, int x, int y, int w, int h)
	{
		// The width is split into eighths, and six columns are centred with equal margins. For w =
		// 80 each column and margin is 10 pixels. The first pass draws full-height alternating
		// columns. The second inverts the middle third of the height.
		int nCol = w / 8;
		int nRow = h / 3;
		int nMargin = (w - nCol * 6) / 2;
		int nLastWidth = w % 2 != 0 ? nMargin + 1 : nMargin;
		g.setColor(dialogColor);
		g.fillRect(x + nMargin, y, nCol, h);
		g.fillRect(x + nMargin + nCol * 2, y, nCol, h);
		g.fillRect(x + nMargin + nCol * 4, y, nCol, h);
		g.fillRect(x + nMargin + nCol * 6, y, nLastWidth, h);
		g.setColor(borderColor);
		g.fillRect(x, y, nMargin, h);
		g.fillRect(x + nMargin + nCol * 1, y, nCol, h);
		g.fillRect(x + nMargin + nCol * 3, y, nCol, h);
		g.fillRect(x + nMargin + nCol * 5, y, nCol, h);
		g.fillRect(x, y + nRow, w, nRow);
		g.setColor(dialogColor);
		g.fillRect(x, y + nRow, nMargin, nRow);
		g.fillRect(x + nMargin + nCol * 1, y + nRow, nCol, nRow);
		g.fillRect(x + nMargin + nCol * 3, y + nRow, nCol, nRow);
		g.fillRect(x + nMargin + nCol * 5, y + nRow, nCol, nRow);
	}

	public static void paintRings(Graphics g, int x, int y, int w, int h, boolean bClear)
	{
		if (bClear)
		{
			g.setColor(dialogColor);
			g.fillRect(x, y, w, h);
		}
		// Draws five ellipse outlines, each a third of the width and two thirds of the height.
		// Three sit on the top edge and two on the bottom edge, each in its own ring colour.
		int nRingW = w / 3 - 1;
		int nHalf = nRingW / 2;
		int nRingH = h * 2 / 3 - 1;
		g.setColor(ring1Color);
		g.drawArc(x, y, nRingW, nRingH, 0, 360);
		g.setColor(ring2Color);
		g.drawArc(x + w / 3 - nHalf - 1, y + h - nRingH - 1, nRingW, nRingH, 0, 360);
		g.setColor(ring3Color);
		g.drawArc(x + w / 2 - nHalf - 1, y, nRingW, nRingH, 0, 360);
		g.setColor(ring4Color);
		g.drawArc(x + w * 2 / 3 - nHalf - 1, y + h - nRingH - 1, nRingW, nRingH, 0, 360);
		g.setColor(ring5Color);
		g.drawArc(x + w - nRingW - 1, y, nRingW, nRingH, 0, 360);
	}

	public static void paintDialog(Graphics g, int x, int y, int nTextId, int nSecondTextId, int nStyle)
	{
		// A missing first text falls back to the second. When both are missing nothing is drawn.
		if (nTextId <= 0)
		{
			if (nSecondTextId <= 0)
			{
				return;
			}
			nTextId = nSecondTextId;
			nSecondTextId = 0;
		}
		int nBorder = borderColor;
		boolean bFramed;
		int nFill;
		int nFont;
		// Style 0 draws an unframed box filled with dimTextColor using font 0. Any other style
		// draws a dialogColor box framed in dimTextColor using font 1.
		if (nStyle == 0)
		{
			bFramed = false;
			nFill = dimTextColor;
			nFont = 0;
		}
		else
		{
			bFramed = true;
			nBorder = dimTextColor;
			nFill = dialogColor;
			nFont = 1;
		}
		Platform.selectFontSet(nFont);
		int nTextPos = Platform.textIndex(112, nTextId);
		int nHeight = Platform.fontHeight(nFont) + 10 - 4;
		int nTextWidth = Platform.textWidth(nTextPos);
		int nSecondWidth = 0;
		int nSecondPos = 0;
		if (nSecondTextId > 0)
		{
			nSecondPos = Platform.textIndex(112, nSecondTextId);
			nHeight += Platform.fontHeight(nFont) + 5 - 4;
			nSecondWidth = Platform.textWidth(nSecondPos);
		}
		// The box is 10 pixels wider than the wider line and is centred on (x, y).
		int nWidth = Math.max(nTextWidth, nSecondWidth) + 10;
		int nLeft = x - nWidth / 2;
		int nTop = y - nHeight / 2;
		g.setColor(nFill);
		g.fillRect(nLeft, nTop, nWidth, nHeight);
		if (bFramed)
		{
			g.setColor(nBorder);
			g.drawRect(nLeft, nTop, nWidth, nHeight);
		}
		Platform.drawText(g, nTextPos, x - nTextWidth / 2, nTop + 5, 20);
		if (nSecondTextId > 0)
		{
			Platform.drawText(g, nSecondPos, x - nSecondWidth / 2, nTop + Platform.fontHeight(nFont) + 10 - 4, 20);
		}
	}

	//
	// Timers
	//
	public static void setCountdown(int nTimer, int nDelay)
	{
		// Elapsed time starts at -nDelay, and hasTimerElapsed reports true once getTime() reaches
		// start + delay.
		timersElapsed[nTimer] = -nDelay;
		timers[nTimer] = getTime() + nDelay;
	}

	public static void resetTimer(int nTimer)
	{
		// Restarts the slot so it counts up from 0 at the current time.
		timersElapsed[nTimer] = 0;
		timers[nTimer] = getTime();
	}

	public static boolean hasTimerElapsed(int nTimer)
	{
		// Updates the stored elapsed value as a side effect, which getTimerElapsed then returns.
		// It turns true once the current time reaches the slot's stored time.
		timersElapsed[nTimer] = getTime() - timers[nTimer];
		if (timersElapsed[nTimer] >= 0)
		{
			return true;
		}
		return false;
	}

	public static int getTime()
	{
		// Masking to 31 bits keeps the time non-negative as an int.
		return (int) (Clock.time & 0x7fffffffL);
	}

	public static int getTimerElapsed(int nTimer)
	{
		return timersElapsed[nTimer];
	}

	public static void pauseTimers()
	{
		for (int i = 0; i < 5; i++)
		{
			// Saves each slot's elapsed time at the moment of pausing.
			timersPaused[i] = getTime() - timers[i];
		}
	}

	public static void resumeTimers()
	{
		for (int i = 0; i < 5; i++)
		{
			// Rebases each start so elapsed time resumes where it stopped. A slot started at 1000,
			// paused at 1500 and resumed at 4000 gets start 3500 and still shows 500 elapsed.
			timers[i] = getTime() - timersPaused[i];
		}
	}

	//
	// Fixed point trigonometry (values scaled by 10000)
	//
	private static final int[] sinTable =
	{ 0, 175, 349, 523, 698, 872, 1045, 1219, 1392, 1564, 1736, 1908, 2079, 2250, 2419, 2588, 2756, 2924, 3090, 3256, 3420, 3584, 3746, 3907,
	  4067, 4226, 4384, 4540, 4695, 4848, 5000, 5150, 5299, 5446, 5592, 5736, 5878, 6018, 6157, 6293, 6428, 6561, 6691, 6820, 6947, 7071,
	  7193, 7314, 7431, 7547, 7660, 7771, 7880, 7986, 8090, 8192, 8290, 8387, 8480, 8572, 8660, 8746, 8829, 8910, 8988, 9063, 9135, 9205,
	  9272, 9336, 9397, 9455, 9511, 9563, 9613, 9659, 9703, 9744, 9781, 9816, 9848, 9877, 9903, 9925, 9945, 9962, 9976, 9986, 9994, 9998, 10000
	};
	/**
	 * 91 entries for 0 to 90 degrees, like sinTable, scaled by 10000. The last entries grow
	 * steeply toward 90 degrees.
	 */
	private static final int[] tanTable = { 0, 175, 349, 524, 699, 875, 1051, 1228, 1405, 1584, 1763, 1944, 2126, 2309, 2493, 2679, 2867, 3057, 3249,
	                                  3443, 3640, 3839, 4040, 4245, 4452, 4663, 4877, 5095, 5317, 5543, 5774, 6009, 6249, 6494, 6745, 7002,
	                                  7265, 7536, 7813, 8098, 8391, 8693, 9004, 9325, 9657, 10000, 10355, 10724, 11106, 11504, 11918, 12349,
	                                  12799, 13270, 13764, 14281, 14826, 15399, 16003, 16643, 17321, 18040, 18807, 19626, 20503, 21445, 22460,
	                                  23559, 24751, 26051, 27475, 29042, 30777, 32709, 34874, 37321, 40108, 43315, 47046, 51446, 56713, 63138,
	                                  71154, 81443, 95144, 114301, 143007, 190811, 286363, 572900, 1720000
	                                };

	// Scaling and projection
	static public int unitScale = 1000;
	/**
	 * Eight projection slots filled by project and read back through the getters. A slot index
	 * must be 0 to 7.
	 */
	private static int[] projectX = new int[0x8];
	private static int[] projectY = new int[0x8];
	private static int[] scale = new int[0x8];
	public int fixedShift = 2;
	static public int angleStep = 10;
	static public int shiftBits = 12;
	static public int depthShift = 7;

	// Camera
	static private int camX;
	static private int camY;
	static private int camZ;
	static private int sinPitch;
	static private int cosPitch;
	static private int sinYaw;
	static private int cosYaw;
	static private int mulSinSin;
	static private int mulSinCos;
	static private int mulCosSin;
	static private int mulCosCos;
	/**
	 * The z scale and offset used by project. setCameraDirection and setCameraVectors reset them
	 * to identity, and calibrateCamera derives them.
	 */
	static private int scaleNumer = unitScale;
	static private int offsetNumer = 0;

	static public int viewDistance;
	static private int cameraFlag;

	// Sine with angles in steps of 1/angleStep degree
	public final int fineSin(int nAngle)
	{
		// Angles are in tenths of a degree when angleStep is 10. 305 interpolates between sin 30
		// (5000) and sin 31 (5150) to give 5075.
		int nLo = nAngle / angleStep;
		int nHi = nLo + 1;
		int nSinLo = sin(nLo);
		int nSinHi = sin(nHi);
		return interpolate(nLo * angleStep, nAngle, nHi * angleStep, nSinLo, nSinHi);
	}

	public final int fineCos(int nAngle)
	{
		return fineSin(nAngle + 90 * angleStep);
	}

	public final int sin(int nAngle)
	{
		// Uses the table's symmetry after normalising to (-180, 180]. 150 reads sinTable[30] =
		// 5000, and -120 gives -sinTable[60] = -8660.
		int nNorm = normalizeAngle(nAngle);
		if (nNorm <= -90)
		{
			return -sinTable[nNorm + 180];
		}
		if (nNorm <= 0)
		{
			return -sinTable[-nNorm];
		}
		if (nNorm <= 90)
		{
			return sinTable[nNorm];
		}
		return sinTable[180 - nNorm];
	}

	public final int cos(int nAngle)
	{
		return sin(nAngle + 90);
	}

	private int tan(int nAngle)
	{
		// Tangent has period 180, so -135 reads tanTable[45] = 10000 and 135 gives -10000.
		int nNorm = normalizeAngle(nAngle);
		if (nNorm <= -90)
		{
			return tanTable[nNorm + 180];
		}
		if (nNorm <= 0)
		{
			return -tanTable[-nNorm];
		}
		if (nNorm <= 90)
		{
			return tanTable[nNorm];
		}
		return -tanTable[180 - nNorm];
	}

	// Binary search of the tangent table
	public static int atan(int nTan)
	{
		// Returns whole degrees from -90 to 90. The binary search keeps tanTable[lo] below the
		// value and tanTable[hi] at or above it until the two are adjacent, then picks the nearer
		// entry. 5000 lies between 4877 (26) and 5095 (27) and returns 27.
		boolean bPositive = nTan >= 0;
		int nAbs = Math.abs(nTan);
		if (nAbs >= tanTable[90])
		{
			if (bPositive)
			{
				return 90;
			}
			return -90;
		}
		int nLo = 0;
		int nHi = 90;
		while (nHi - nLo >= 2)
		{
			int nMid = nLo + nHi >> 1;
			if (nAbs > tanTable[nMid])
			{
				nLo = nMid;
			}
			else
			{
				nHi = nMid;
			}
		}
		int nAngle;
		if (tanTable[nHi] - nAbs < nAbs - tanTable[nLo])
		{
			nAngle = nHi;
		}
		else
		{
			nAngle = nLo;
		}
		if (bPositive)
		{
			return nAngle;
		}
		return -nAngle;
	}

	public final int angleBetween(int x1, int y1, int x2, int y2)
	{
		// Screen coordinates with y growing downward. The result is from 0 to 360 degrees, and
		// axis-aligned pairs are answered directly to avoid dividing by zero.
		if (x1 == x2)
		{
			if (y1 > y2)
			{
				return 90;
			}
			return 270;
		}
		if (y1 == y2)
		{
			if (x1 < x2)
			{
				return 0;
			}
			return 180;
		}
		// From (0,0) to (10,-10), up and to the right, the ratio is 10000, atan gives 45, and the
		// first branch below returns 45.
		int nAngle = atan(-(y1 - y2) * 10000 / (x1 - x2));
		if (-y1 < -y2)
		{
			if (x1 <= x2)
			{
				return nAngle;
			}
			return 180 + nAngle;
		}
		if (x1 < x2)
		{
			return 360 + nAngle;
		}
		return 180 + nAngle;
	}

	// Maps an angle to (-180, 180]
	private static int normalizeAngle(int nAngle)
	{
		// Strips whole turns, then moves the result into (-180, 180]. 190 becomes -170, 540
		// becomes 180, and -180 becomes 180.
		int nTurns = Math.abs(nAngle / 360);
		int nNorm;
		if (nAngle >= 0)
		{
			if ((nNorm = nAngle - nTurns * 360) > 180)
			{
				nNorm -= 360;
			}
		}
		else if ((nNorm = nAngle + nTurns * 360) <= -180)
		{
			nNorm += 360;
		}
		return nNorm;
	}

	public static int wrapValue(int nValue, int nLimit, int nStep)
	{
		// Steps down while above the limit, then adds at least one step until reaching the limit.
		// (25, 10, 10) steps to 5 and returns 15; (10, 10, 10) returns 20.
		for (; nValue > nLimit; nValue -= nStep) {}
		while ((nValue += nStep) < nLimit) {}
		return nValue;
	}

	// Derives the camera from two reference objects and their screen positions
	public final void calibrateCamera(int nDistance, int nSize1, int nScreenY1, int nSize2, int nScreenY2, int nWorldSize1, int nDepth1, int nWorldSize2, int nDepth2)
	{
		// Works out camera pitch, position and a linear z mapping from two objects of known world
		// size and depth and their sizes and heights on screen. The result leaves the camera in
		// pitch-only mode 1. The world sizes must be non-zero, the two depths must differ, and the
		// derived angle must have non-zero sine.
		viewDistance = nDistance;
		// Screen size times 100 over world size gives each object's scale in hundredths.
		int nScale2 = nSize2 * 100 / nWorldSize2;
		int nScale1 = nSize1 * 100 / nWorldSize1;
		int nOffset2 = (nScreenY2 - offsetY) * 10000 / nScale2;
		int nOffset1 = (nScreenY1 - offsetY) * 10000 / nScale1;
		int nDist2 = viewDistance * 10000 / nScale2;
		int nAngle = atan((nOffset2 - nOffset1) * 100 / ((viewDistance * 10000 / nScale1 - nDist2) / 100));
		int nHeight2 = nOffset2 * 10000 / -sin(nAngle);
		int nHeight1 = nOffset1 * 10000 / -sin(nAngle);
		// The height difference per unit of depth becomes scaleNumer, and offsetNumer then anchors
		// the first object, so project maps z linearly.
		scaleNumer = (nHeight1 - nHeight2) * 10 / (nDepth1 - nDepth2);
		offsetNumer = (nHeight1 * 10 - scaleNumer * nDepth1) / unitScale;
		camX = 0;
		camY = (0 - nDist2 * sin(nAngle) - Math.abs(nOffset2) * cos(nAngle)) / 1000000;
		camZ = nHeight2 / 100 - (nDist2 * cos(nAngle) - Math.abs(nOffset2) * sin(nAngle)) / 1000000;
		int nShiftY = cos(nAngle) * (-camY * cos(nAngle) + camZ * sin(nAngle)) / 10000;
		int nShiftZ = -nShiftY * tan(nAngle) / 10000;
		camY += nShiftY / 10000;
		camZ += nShiftZ / 10000;
		sinPitch = sin(nAngle) * (1 << shiftBits) / 10000;
		cosPitch = cos(nAngle) * (1 << shiftBits) / 10000;
		cameraFlag = 1;
	}

	public final void setCameraDirection(int x, int y, int z, int dx, int dy, int dz)
	{
		scaleNumer = unitScale;
		offsetNumer = 0;
		camX = x;
		camY = y;
		camZ = z;
		// Picks the cheapest projection mode. 3 looks straight along +z with no rotation, 2 is yaw
		// only, 1 is pitch only, and 0 combines both with precomputed products.
		if (dx == 0 && dy == 0 && dz > 0)
		{
			cameraFlag = 3;
			return;
		}
		if (dy == 0)
		{
			// Components are shifted up by fixedShift before the square root to keep precision.
			// sine and cosine come out in units of 1 shifted by shiftBits (4096).
			int nX = dx << fixedShift;
			int nZ = dz << fixedShift;
			int nLen = Platform.sqrt(nX * nX + nZ * nZ);
			sinYaw = -(nX << shiftBits) / nLen;
			cosYaw = (nZ << shiftBits) / nLen;
			cameraFlag = 2;
			return;
		}
		if (dx == 0)
		{
			int nY = dy << fixedShift;
			int nZ = dz << fixedShift;
			int nLen = Platform.sqrt(nY * nY + nZ * nZ);
			sinPitch = (nY << shiftBits) / nLen;
			cosPitch = (nZ << shiftBits) / nLen;
			cameraFlag = 1;
			return;
		}
		int nX = dx << fixedShift;
		int nY = dy << fixedShift;
		int nZ = dz << fixedShift;
		int nLenXZ = Platform.sqrt(nX * nX + nZ * nZ);
		sinYaw = -(nX << shiftBits) / nLenXZ;
		cosYaw = (nZ << shiftBits) / nLenXZ;
		int nLen = Platform.sqrt(nY * nY + nLenXZ * nLenXZ);
		sinPitch = (nY << shiftBits) / nLen;
		cosPitch = (nLenXZ << shiftBits) / nLen;
		// The four products combine yaw and pitch in advance, so the mode 0 case in project needs
		// only three multiplies per axis.
		mulSinSin = sinYaw * sinPitch >> shiftBits;
		mulSinCos = sinYaw * cosPitch >> shiftBits;
		mulCosSin = cosYaw * sinPitch >> shiftBits;
		mulCosCos = cosYaw * cosPitch >> shiftBits;
		cameraFlag = 0;
	}

	public final void setCameraVectors(int x, int y, int z, int yawX, int yawZ, int pitchY, int pitchZ)
	{
		// Same modes as setCameraDirection, but yaw and pitch come from two separate vectors:
		// (yawX, yawZ) in the x-z plane and (pitchY, pitchZ) in the y-z plane.
		scaleNumer = unitScale;
		offsetNumer = 0;
		camX = x;
		camY = y;
		camZ = z;
		if (yawX == 0 && pitchY == 0 && (yawZ > 0 || pitchZ > 0))
		{
			cameraFlag = 3;
			return;
		}
		if (pitchY == 0)
		{
			int nX = yawX << fixedShift;
			int nZ = yawZ << fixedShift;
			int nLen = Platform.sqrt(nX * nX + nZ * nZ);
			sinYaw = -(nX << shiftBits) / nLen;
			cosYaw = (nZ << shiftBits) / nLen;
			cameraFlag = 2;
			return;
		}
		if (yawX == 0)
		{
			int nY = pitchY << fixedShift;
			int nZ = pitchZ << fixedShift;
			int nLen = Platform.sqrt(nY * nY + nZ * nZ);
			sinPitch = (nY << shiftBits) / nLen;
			cosPitch = (nZ << shiftBits) / nLen;
			cameraFlag = 1;
			return;
		}
		int nX = yawX << fixedShift;
		int nZ = yawZ << fixedShift;
		int nY = pitchY << fixedShift;
		int nPitchZ = pitchZ << fixedShift;
		int nLenYaw = Platform.sqrt(nX * nX + nZ * nZ);
		sinYaw = -(nX << shiftBits) / nLenYaw;
		cosYaw = (nZ << shiftBits) / nLenYaw;
		int nLenPitch = Platform.sqrt(nY * nY + nPitchZ * nPitchZ);
		sinPitch = (nY << shiftBits) / nLenPitch;
		cosPitch = (nPitchZ << shiftBits) / nLenPitch;
		mulSinSin = sinYaw * sinPitch >> shiftBits;
		mulSinCos = sinYaw * cosPitch >> shiftBits;
		mulCosSin = cosYaw * sinPitch >> shiftBits;
		mulCosCos = cosYaw * cosPitch >> shiftBits;
		cameraFlag = 0;
	}

	public static void setViewDistance(int nDistance)
	{
		viewDistance = nDistance;
	}

	// Projects a world point into slot nSlot
	public final void project(int nSlot, int x, int y, int z)
	{
		// z is first mapped through the calibrated scale and offset. With the identity from the
		// camera setters it stays z.
		int nHeight = z * scaleNumer / unitScale + offsetNumer;
		int nViewX;
		int nViewY;
		int nDepth;
		switch (cameraFlag)
		{
			case 1:
			{
				// View coordinates and depth come out scaled up by depthShift bits, so perspective
				// can divide without losing the fraction.
				nViewX = (x - camX) << depthShift;
				nViewY = ((y - camY) * cosPitch + (-nHeight + camZ) * sinPitch) >> (shiftBits - depthShift);
				nDepth = ((y - camY) * sinPitch + (nHeight - camZ) * cosPitch) >> (shiftBits - depthShift);
				break;
			}
			case 2:
			{
				nViewX = ((x - camX) * cosYaw + (nHeight - camZ) * sinYaw) >> (shiftBits - depthShift);
				nViewY = (y - camY) << depthShift;
				nDepth = ((-x + camX) * sinYaw + (nHeight - camZ) * cosYaw) >> (shiftBits - depthShift);
				break;
			}
			case 3:
			{
				nViewX = (x - camX) << depthShift;
				nViewY = (y - camY) << depthShift;
				nDepth = (nHeight - camZ) << depthShift;
				break;
			}
			default:
			{
				nViewX = ((x - camX) * cosYaw + (nHeight - camZ) * sinYaw) >> (shiftBits - depthShift);
				nViewY = ((x - camX) * mulSinSin + (y - camY) * cosPitch + (-nHeight + camZ) * mulCosSin) >> (shiftBits - depthShift);
				nDepth = ((-x + camX) * mulSinCos + (y - camY) * sinPitch + (nHeight - camZ) * mulCosCos) >> (shiftBits - depthShift);
				break;
			}
		}
		// Screen position equals view coordinate times perspective scale, shifted back down and
		// offset by the screen centre offsets.
		scale[nSlot] = perspective(nDepth);
		projectX[nSlot] = (nViewX * scale[nSlot] >> (shiftBits + fixedShift)) + offsetX;
		projectY[nSlot] = (nViewY * scale[nSlot] >> (shiftBits + fixedShift)) + offsetY;
	}

	private int perspective(int nDepth)
	{
		// Clamp to a minimal depth
		if (nDepth < 5 << depthShift)
		{
			// Depth is clamped to 5 units so points at or behind the camera do not divide by zero
			// or flip.
			nDepth = 5 << depthShift;
		}
		return (viewDistance << (shiftBits + fixedShift)) / nDepth;
	}

	public static int getProjectedX(int nSlot)
	{
		return projectX[nSlot];
	}

	public static int getProjectedY(int nSlot)
	{
		return projectY[nSlot];
	}

	public final int getProjectedScale(int nSlot)
	{
		// With fixedShift at 2 the shift is zero and the raw scale is returned.
		return scale[nSlot] >> (fixedShift - 2);
	}

	// Hue in degrees, lightness and saturation in percent
	public final int hslToRgb(int nHue, int nLightness, int nSaturation)
	{
		// Hue is wrapped into 0 to 360, and lightness and saturation are clamped to 0 to 100. The
		// result is packed as 0xRRGGBB. (0, 50, 100) gives max 100 and min 0, so red reads 255 and
		// the result is 0xFF0000.
		for (; nHue > 360; nHue -= 360) {}
		for (; nHue < 0; nHue += 360) {}
		if (nLightness < 0)
		{
			nLightness = 0;
		}
		else if (nLightness > 100)
		{
			nLightness = 100;
		}
		if (nSaturation < 0)
		{
			nSaturation = 0;
		}
		else if (nSaturation > 100)
		{
			nSaturation = 100;
		}
		int nBlue;
		int nGreen;
		int nRed;
		if (nSaturation == 0)
		{
			int nGray = nLightness * 255 / 100;
			nBlue = nGray;
			nGreen = nGray;
			nRed = nGray;
		}
		else
		{
			int nMax;
			if (nLightness <= 50)
			{
				nMax = nLightness * (100 + nSaturation) / 100;
			}
			else
			{
				nMax = nLightness + nSaturation - nLightness * nSaturation / 100;
			}
			int nMin = 2 * nLightness - nMax;
			nRed = hueToChannel(nMin, nMax, nHue + 120);
			nGreen = hueToChannel(nMin, nMax, nHue);
			nBlue = hueToChannel(nMin, nMax, nHue - 120);
		}
		return (((nRed << 8) | (nGreen & 0xff)) << 8) | (nBlue & 0xff);
	}

	private static int hueToChannel(int nMin, int nMax, int nHue)
	{
		// Only one wrap is applied, which covers the plus or minus 120 offsets used by hslToRgb.
		// The percent value is scaled to 0 to 255 on return.
		if (nHue > 360)
		{
			nHue -= 360;
		}
		else if (nHue < 0)
		{
			nHue += 360;
		}
		int nValue;
		if (nHue < 60)
		{
			nValue = nMin + (nMax - nMin) * nHue / 60;
		}
		else if (nHue < 180)
		{
			nValue = nMax;
		}
		else if (nHue < 240)
		{
			nValue = nMin + (nMax - nMin) * (240 - nHue) / 60;
		}
		else
		{
			nValue = nMin;
		}
		if (nValue < 0)
		{
			nValue = 0;
		}
		return nValue * 255 / 100;
	}

	//
	// Sound
	//
	public byte[] drumData = { 2, 74, 58, 64, 4, 0, 15, 28, -126, -48, 32, -62, -48, 73, 20, 0, 0 };
	public byte[] bassData = { 2, 74, 58, 64, 4, 0, 11, 28, 89, -124, -104, -125, 72, 0 };
	public byte[] melodyData = { 2, 74, 58, 64, 4, 0, 9, 28, 89, -120, 52, -64, 0 };
	public byte[] hornData = { 2, 74, 58, 64, 4, 0, 7, 28, -125, -120, 0 };
	public byte[] bellData = { 2, 74, 58, 64, 4, 0, 19, 28, -126, 49, 51, 18, 113, 55, 18, -79, 73, 22, 0, 0 };
	public byte[] tickData = { 2, 74, 58, 64, 4, 0, 25, 28, -125, 16, 73, -122, -112, 65, -124, 16, 65, -124, 16, 66, -116, 16, 0 };
	public byte[] anthemData = { 2, 74, 58, 64, 4, 0, -11, 28, 114, 5, 96, 86, 10, 35, 4, -107, -127, 88, 28, -127, 88, 28, -127, 88, 21,
	                             -126, -120, -63, 37, 96, 86, 7, 32, 86, 6, -96, 98, 6, -96, -94, -80, 39, 2, 48, 73, -56, 26, -127, -88,
	                             19, -127, 56, 28, -127, 56, 19, -127, -88, 19, -127, -88, 19, -127, 56, 28, -127, 56, 19, -127, -88, 19,
	                             -127, -124, 23, 66, -119, -63, 39, 32, 114, 10, 43, 4, -100, -127, -56, 40, -100, 18, 114, 10, 39, 4, -100,
	                             -127, -56, 40, -84, 18, 114, 7, 32, -94, 112, 73, -56, 40, -116, 18, 114, 10, 35, 3, 16, 45, 2, -80, 39,
	                             2, 48, 39, 4, -102, -127, -88, 40, -84, 18, 106, 6, -96, -94, 112, 73, -88, 40, -100, 18, 106, 6, -96, -94,
	                             -80, 73, -88, 26, -126, -119, -63, 38, -96, -93, -112, 49, 2, 108, 34, -124, 21, 32, 0
	                           };
	static public int soundTitle = -1, soundSelect = -1, soundMove = -1, soundBack = -1, soundError = -1, soundWin = -1, soundLose = -1;

	public final void loadSounds()
	{
		// Each of the seven arrays is loaded into a sound id. An exception stops the remaining
		// loads, and those ids keep -1, which playTrackLoop skips.
		if (audioAvailable)
		{
			collectGarbage();
			try
			{
				initSound(7);
				soundTitle = Sound.load(tickData, 1, 1, true);
				soundBack = Sound.load(hornData, 1, 1, true);
				soundSelect = Sound.load(bellData, 1, 1, true);
				soundMove = Sound.load(anthemData, 1, 1, true);
				soundError = Sound.load(bassData, 1, 1, true);
				soundWin = Sound.load(drumData, 1, 1, true);
				soundLose = Sound.load(melodyData, 1, 1, true);
			}
			catch (Exception e)
			{
			}
			collectGarbage();
		}
	}

	private static void initSound(int nChannels)
	{
		if (audioAvailable)
		{
			try
			{
				// Clears currentTrack before resetting, so stopSound never targets a track from
				// the previous setup.
				currentTrack = noTrack;
				Sound.reset();
				Sound.init(nChannels);
			}
			catch (Exception e)
			{
			}
		}
	}

	public static void playTrackLoop(int nSound, boolean bEffect)
	{
		if (audioAvailable)
		{
			try
			{
				// Music plays only with musicOn and effects only with sfxOn. Every sound already
				// playing is stopped first, so only one plays at a time.
				if ((musicOn && !bEffect || sfxOn && bEffect) && nSound >= 0)
				{
					Sound.stopAll();
					if (bEffect)
					{
						Sound.play(nSound, 1);
					}
					else
					{
						Sound.play(nSound, 0);
					}
					currentTrack = nSound;
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	public static void stopSound()
	{
		if (audioAvailable)
		{
			try
			{
				// Stops only the last started track. currentTrack keeps its value afterwards.
				if (currentTrack != noTrack)
				{
					Sound.stop(currentTrack);
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	public static int interpolate(int x1, int x, int x2, int y1, int y2)
	{
		// Linear interpolation that needs x1 different from x2. Values of x outside [x1, x2]
		// extend the line.
		return (x - x1) * (y2 - y1) / (x2 - x1) + y1;
	}
}
