/*
 * Runs the menu, setup, loading and results flow of a MIDlet as one singleton screen. Each tick
 * isFinished switches on Platform.getScreen() and calls the matching builder, which creates a
 * layer tree on the entering tick and updates it on later ticks. handleKeyAction maps key codes to
 * screen changes, option toggles and menuIndex moves for the same screen ids, and paint draws
 * backgrounds, highlights, particles and bars under the layer tree. Screens hand off through
 * static state inherited from GameScreen (menuIndex, pageSize, playerIndex, courseId, textBuffer),
 * which is set before Platform.setScreen is called. Startup on screens 1 to 3 must finish first,
 * because it fills the fonts, wrapped texts, panels and records that later screens read.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class QuizScreen extends GameScreen {
    /**
     * Created lazily by getInstance; the constructor also loads the resource bytes, so the first
     * getInstance call does that work.
     */
    private static QuizScreen instance;

    /**
     * Index into stageCodes for the splash sequence of screens 2, 3 and 4. buildClosingScreen sets
     * it to -1 while its first image group is still loading.
     */
    private int stage = 0;

    /**
     * Item kind shown at each splash stage; -1 would mean no item, and then buildStage adds text
     * 136 instead. Index length-1 (here 1) is the last stage, the one that gets the wrapped level
     * lines and the dialog.
     */
    private static final int[] stageCodes = {35, 36};

    /**
     * Tables of line start offsets produced by wrapText, indexed by levelGroup; runLoadingStep and
     * prepareTexts fill only index 0. They stay null until loading steps 1 and 6 run, so the help,
     * replace-championship, result and splash screens need those steps done first.
     */
    private int[][] labelLines = null;
    private int[][] textLines = null;
    private int[][][] hintLines = null;
    private int[][] levelTable = null;

    /**
     * Used as two counters. On screen 3 it is the loading step of runLoadingStep, where 9 means
     * done and paint draws the bar at progress*screenWidth/9. On screen 10 it counts image-load
     * ticks, measured against stepCount.
     */
    private int progress = 0;

    /**
     * Not final because loading step 7 removes entries 28 and 29 when no audio is present, so
     * menuIndex ranges over the shortened array.
     */
    public static int[] settingsItems = {28, 29, 31, 26, 25};
    public static int[] levelItems = {40, 42, 43, 185};
    public static int[] mainMenuItems = {15, 16, 17, 18, 19, 22};
    public static final int[] gameModeItems = {34, 36, 35, 37};
    /**
     * Points at gameModeItems unless buildGameModeScreen replaces it with a copy without 36 when
     * courseId is 185; handleKeyAction on screen 8 reads entries from this array by menuIndex.
     */
    public static int[] currentItems = gameModeItems;
    public static final int[] chooseItems = {197, 40, 41, 42, 43};
    /**
     * Text slot ids for up to ten table rows: column 0 holds the rank number, column 1 the name
     * and column 2 the score. Row i uses rowIds[i][k], so buildLayout with 7 rows uses rows 0 to
     * 6, and the score tables use one row per player.
     */
    public static final int[][] rowIds = {{60, 70, 80}, {61, 71, 81}, {62, 72, 82}, {63, 73, 83}, {64, 74, 84}, {65, 75, 85}, {66, 76, 86},
        {67, 77, 87}, {68, 78, 88}, {69, 79, 89}};
    /**
     * Set by key handling and onPause so the builders redo their per-tick updates and isFinished
     * re-lays out the tree; paint clears it after drawing.
     */
    public boolean dirty;
    /**
     * Becomes true on screen 10 once the event's image group has loaded; before that the back key
     * may cancel, and after it any key continues.
     */
    public boolean finished;
    /**
     * When true, finishRound goes through the saving screen 21, and the high score screen shows
     * right label 12 instead of 11.
     */
    public boolean needsRefresh;
    /**
     * Distinguishes the player setup flow (true) from editing a name or flag from settings
     * (false); screens 14, 15 and 23 pick their next screen and labels from it.
     */
    public boolean canSelect;
    /**
     * One-shot guard: the builders run their first-visit work only while busy is false, set it to
     * true, and it is cleared again when the screen is left, so revisiting a screen repeats that
     * work.
     */
    public boolean busy;
    /**
     * Tells the saving screen what to store: 0 saves the toggles only, 1 saves settings without
     * high scores, and any other value is passed to storeHighScores.
     */
    public int pendingAction;
    /**
     * Player indices 0 to 3 put in display order by sortByScore; only the first playerCount
     * entries are meaningful.
     */
    public int[] sortOrder;
    /**
     * Fixed pool of 15 particle items, created in loading step 3 and reused by updateParticles
     * instead of being allocated anew.
     */
    public Item[] particles;
    public boolean animating;
    /**
     * Counts particle steps from 0 to 6; a new particle may only be spawned when it is 0, so at
     * most one is spawned every seven steps.
     */
    public int particleIndex;
    /**
     * Flipped on each particle step; particle frames only swap on steps where it is true, so they
     * alternate at half the step rate.
     */
    public boolean toggle;
    /**
     * Denominator of screen 10's progress bar, set to the group size plus one when loading is
     * queued.
     */
    public int stepCount;
    /**
     * Marks that a setting, name or flag was edited, so leaving settings goes through the saving
     * screen 21 first.
     */
    public boolean changed;
    /**
     * Makes the first key on the name screen clear the prefilled name before the key reaches
     * inputField; buildNameScreen sets it again on each entry.
     */
    private boolean needsClear;
    /**
     * Counts presses of key code 16 on the result screen in demo mode; at 2 the next key picks a
     * rank.
     */
    public int repeatCount;
    /**
     * Set at loading step 5; until then onPause does not switch to the pause screen and
     * buildPausedScreen builds nothing.
     */
    private boolean ready;
    /**
     * Set at loading step 1, right after levelTable is built, so buildStage and the dialog code on
     * screen 3 only read levelTable once it exists.
     */
    private boolean loaded;
    public TextInput inputField;
    /**
     * These layer references belong to the current screen's tree; resetLayers nulls them whenever
     * a new tree is built.
     */
    public Layer scrollLayer;
    public Layer screenLayer;
    public Layer selectLayer;
    public Layer confirmLayer;
    public Layer cancelLayer;
    /**
     * Nine tenths of the screen height, e.g. 288 for a 320-pixel screen; the splash layers use it,
     * and paint fills the rest on screen 3 with the loading bar.
     */
    public static int panelHeight;
    /**
     * Dialog state of screen 3: the layer shown, whether it is open, and whether a key has
     * confirmed it. onPause(false) clears all three.
     */
    public static Layer dialogLayer = null;
    public static boolean dialogOpen = false;
    public static boolean dialogConfirmed = false;
    /**
     * 1-based position of the last score placed in highScoreTable, or 0 if it was not placed; demo
     * mode on screen 13 can also set it directly.
     */
    public static int rank = 0;
    /**
     * Screen to return to after the pause screen 39. On screen 3 it is also set to 0 on entry, so
     * screen 3 rebuilds its stage when it is re-entered after a pause.
     */
    private int currentScreen = 1;

    public static QuizScreen getInstance() {
        if (instance == null) {
            instance = new QuizScreen();
        }
        return instance;
    }

    private QuizScreen() {
        Math.max(5, 5);

        dirty = false;
        finished = false;
        needsRefresh = true;
        canSelect = true;
        busy = false;
        sortOrder = new int[4];
        particles = new Item[15];
        animating = false;
        particleIndex = 0;
        toggle = false;
        stepCount = 0;
        changed = false;
        needsClear = true;
        repeatCount = 0;
        ready = false;
        loaded = false;
        // Runs before any screen is built, since every builder reads textBuffer and the screen
        // size cached there.
        loadPlayerNames();
    }

    /**
     * Loads resource 0 from /data.bin only if it is not already present, and keeps its bytes as
     * textBuffer, which every text id and writeString call indexes. Caches the screen size and
     * centre, seeds the random generator from the current time, and selects screen 1 so the first
     * isFinished tick starts loading.
     */
    private static void loadPlayerNames() {
        Platform.initResources(1);

        if (!Platform.hasResource(0)) {
            Platform.loadResource(0, "/data.bin");
        }
        textBuffer = Platform.readResource(0);
        screenWidth = Display.getWidth();
        screenHeight = Display.getHeight();
        offsetX = screenWidth / 2;
        offsetY = screenHeight / 2;
        panelHeight = screenHeight * 9 / 10;

        Platform.random.setSeed(getTime());
        Platform.setScreen(1);
    }

    /**
     * active false: the dialog state is dropped and sound stops. active true: the current screen
     * is remembered and the pause screen 39 is shown, unless that screen is already showing, the
     * closing screen 4 is running, or loading has not reached ready. Both paths set dirty so the
     * next tick redraws.
     */
    public final void onPause(boolean active) {
        if (!active) {
            dialogConfirmed = false;
            dialogOpen = false;
            dialogLayer = null;
        }
        dirty = true;

        if (!active) {
            stopSound();
        } else if (Platform.getScreen() != 39 && Platform.getScreen() != 4 && ready) {
            currentScreen = Platform.getScreen();
            Platform.setScreen(39);
        }
    }

    /**
     * Ignores releases and keys arriving before Platform.isInputReady(). Codes are remapped first,
     * then the switch on the current screen acts on them and chooses items, the array that the
     * menu navigation at the end moves menuIndex through.
     */
    public final void handleKeyAction(int keyCode, boolean pressed) {
        if (!pressed || !Platform.isInputReady()) {
            return;
        }
        int scr = Platform.getScreen();

        // Swaps the two codes 4194304 and 2097152, so the handlers below only test one layout;
        // buildButtons swaps the label order to match.
        if (softKeysSwapped) {
            if (keyCode == 4194304) {
                keyCode = 2097152;
            } else if (keyCode == 2097152) {
                keyCode = 4194304;
            }
        }
        // Code 512 acts as 2097152 everywhere except screens 15 and 35, so on the name screen it
        // reaches inputField unchanged; code 65536 acts as 2097152 except on screen 10.
        if (keyCode == 512 && scr != 15 && scr != 35) {
            keyCode = 2097152;
        }
        if (keyCode == 65536 && scr != 10) {
            keyCode = 2097152;
        }
        // The single -1 entry marks screens without a selectable list: the navigation code below
        // leaves menuIndex unchanged when items[0] is -1, and with menuIndex 0 a 64 or 4096 key
        // gives newIndex 0 anyway.
        int[] items = {-1};

        // The label lets the inner key switches leave the whole screen switch; the navigation code
        // after it still runs.
        screens:
        switch (Platform.getScreen()) {
            // On the splash screen, any key confirms the open dialog; isFinished then builds the
            // level lines and restarts the countdown.
            case 3 -> {
                if (dialogOpen) {
                    dialogConfirmed = true;
                }
            }
            // Main menu: code 2097152 opens the entry at menuIndex, and 4194304 opens the quit
            // screen with pageSize 5, so cancelling the quit returns here.
            case 5 -> {
                items = mainMenuItems;
                if (keyCode == 2097152) {
                    switch (mainMenuItems[menuIndex]) {
                        case 15 -> Platform.setScreen(8);
                        case 16 -> {
                            menuLocked = false; Platform.setScreen(11);
                        }
                        case 17 -> Platform.setScreen(24);
                        case 18 -> {
                            changed = false; Platform.setScreen(7);
                        }
                        case 19 -> Platform.setScreen(25);
                        case 22 -> {
                            pageSize = 5; Platform.setScreen(6);
                        }
                        default -> {}
                    }
                }
                if (keyCode == 4194304) {
                    busy = false; pageSize = 5; Platform.setScreen(6);
                }
            }
            // Quit screen: pageSize holds the screen to return to. The entry whose id is 4 quits;
            // any other entry is turned into the back code so it returns to pageSize.
            case 6 -> {
                items = pauseMenuIds;
                if (keyCode == 2097152) {
                    if (pauseMenuIds[menuIndex] == 4) {
                        quitGame();
                    } else {
                        keyCode = 4194304;
                    }
                }
                if (keyCode == 4194304) {
                    Platform.setScreen(pageSize);
                }
            }
            // Settings: codes 256 and 1024 fall through to the toggle code below, as does 2097152
            // on entries other than 25 and 26. Back goes to the saving screen with pendingAction 0
            // only when something changed, then to screen 5.
            case 7 -> {
                items = settingsItems;
                switch (keyCode) {
                    case 256, 1024 -> {
                    }
                    case 2097152 -> {
                        // canSelect false puts the name and flag screens into edit-from-settings
                        // mode, and playerIndex 1 makes them edit the first player.
                        canSelect = false; playerIndex = 1;
                        switch (settingsItems[menuIndex]) {
                            case 25 -> Platform.setScreen(15);
                            case 26 -> Platform.setScreen(14);
                            default -> {}
                        }
                    }
                    case 4194304 -> {
                        pendingAction = 0; pageSize = 5; if (changed) Platform.setScreen(21); else Platform.setScreen(pageSize); break screens;
                    }
                    default -> {
                        break screens;
                    }
                }
                // Each toggle flips its flag, sets the entry's icon text to 188 or 189 and marks
                // changed. The entry id 29 also starts or stops the looping track, but only when
                // audio is available.
                if (items[menuIndex] == 29) {
                    sfxOn = !sfxOn;
                    if (audioAvailable) {
                        if (sfxOn) {
                            playTrackLoop(soundMove, true);
                        } else {
                            stopSound();
                        }
                    }
                    iconLayers[menuIndex].setText(112, sfxOn ? 188 : 189);
                    screenLayer.refresh(); changed = true;
                } else if (items[menuIndex] == 28) {
                    musicOn = !musicOn;
                    iconLayers[menuIndex].setText(112, musicOn ? 188 : 189);
                    screenLayer.refresh();
                    changed = true;
                } else if (items[menuIndex] == 31) {
                    vibrateOn = !vibrateOn;
                    iconLayers[menuIndex].setText(112, vibrateOn ? 188 : 189);
                    screenLayer.refresh();
                    changed = true;
                }
            }
            // Game mode menu: step is -1 for code 256 and +1 for codes 1024 and 2097152, which all
            // reach the player-count code below when entry 37 is selected.
            case 8 -> {
                items = currentItems;
                int step = 1;
                switch (keyCode) {
                    case 256 -> step = -1;
                    case 1024 -> {
                    }
                    case 2097152 -> {
                        switch (currentItems[menuIndex]) {
                            case 34 -> {
                                menuLocked = false; Platform.setScreen(9);
                            }
                            case 35 -> {
                                // Entry 35 asks for confirmation on screen 26 unless courseId is
                                // 185, where it starts straight away.
                                buildHighScoreTable(); if (courseId != 185) Platform.setScreen(26); else startNewGame();
                            }
                            case 36 -> {
                                // Entry 36 loads the saved settings, locks the championship flow
                                // and resumes either at the loading screen or at the next
                                // championship event.
                                buildHighScoreTable(); if (courseId != 185) {
                                    dirty = true; loadSettings(); menuLocked = true;
                                    if (playerCount > playerIndex) {
                                        Platform.setScreen(10);
                                    } else {
                                        Platform.setScreen(nextChampionshipEvent());
                                    }
                                }
                            }
                            default -> {}
                        }
                    }
                    case 4194304 -> {
                        playerIndex = 1; Platform.setScreen(5); break screens;
                    }
                    default -> {
                        break screens;
                    }
                }
                if (items[menuIndex] == 37) {
                    // Cycles playerCount through 1 to 4 with wrap-around: from 4, +1 gives 5 and
                    // becomes 1; from 1, -1 gives 0 and becomes 4.
                    playerCount += step; playerCount = playerCount > 4 ? 1 : playerCount < 1 ? 4 : playerCount;
                    // Writes the single digit straight into text slot 191 of textBuffer, so the
                    // menu label shows the new count without rebuilding; this relies on
                    // playerCount staying a single digit.
                    textBuffer[Platform.textIndex(112, 191)] = (byte) String.valueOf(playerCount).charAt(0);
                    dirty = true;
                }
            }
            // Course menu: selecting a course fixes courseId and courseIdCache and restarts at
            // player 1. Several players go through name entry first; a single player sees the info
            // screen 23 when the course's flag is set, otherwise the loading screen.
            case 9 -> {
                items = courseIds;
                if (keyCode == 4194304) {
                    Platform.setScreen(8);
                }
                if (keyCode == 2097152) {
                    courseIdCache = courseIds[menuIndex]; courseId = courseIdCache; playerIndex = 1;
                    if (courseId == 41) {
                        // Course 41 needs randomIndex, so a slot different from the current panel
                        // value is picked here.
                        pickRandomSlot();
                    }
                    if (playerCount > 1) {
                        nextPlayerName();
                    } else if (consumeUnlock(false)) {
                        canSelect = true; Platform.setScreen(23);
                    } else {
                        Platform.setScreen(10);
                    }
                }
            }
            // Loading screen: back only works while loading is unfinished; it returns to the mode
            // or course menu and releases the queued image group. Once finished, any key
            // continues.
            case 10 -> {
                if (keyCode == 4194304 && !finished) {
                    busy = false; if (menuLocked) Platform.setScreen(8); else Platform.setScreen(9); releaseGroup(countIds[courseIndex() - 1]); break;
                }
                if (finished) {
                    busy = false;
                    pausedFlag = false;
                    if (playerCount > 1) {
                        Platform.setScreen(19);
                    } else {
                        // A single player goes to the transition screen 20, which later moves to
                        // pageSize: 13 normally, 27 for course 41.
                        pageSize = 13;
                        if (courseIdCache == 41) {
                            pageSize = 27;
                        }
                        startEvent();
                        Platform.setScreen(20);
                    }
                }
            }
            case 11 -> {
                items = levelItems;
                if (keyCode == 4194304) {
                    Platform.setScreen(5);
                } else if (keyCode == 2097152) {
                    courseId = items[menuIndex]; Platform.setScreen(12);
                }
            }
            // High score table: items gets one entry per page of five rows, e.g. 12 rows give 3
            // pages; items[0] is -1, and the navigation branch for screens 12 and 13 pages
            // menuIndex through refreshGrid.
            case 12 -> {
                int cnt = scoreRowCount;
                if (cnt > 0) {
                    items = new int[cnt % 5 == 0 ? cnt / 5 : cnt / 5 + 1]; items[0] = -1;
                }
                if (keyCode == 4194304) {
                    busy = false; Platform.setScreen(11);
                }
            }
            case 13 -> {
                int cnt = scoreRowCount;
                // Unlike screen 12 there is no cnt>0 guard, so scoreRowCount 0 gives an empty array
                // and items[0] fails.
                items = new int[cnt % 5 == 0 ? cnt / 5 : cnt / 5 + 1]; items[0] = -1;
                // Demo mode: two presses of code 16 set repeatCount to 2; the next key then maps
                // to a fixed rank and reshows the result through screen 20. A key that leaves rank
                // unchanged resets the count, as does any other key before it reaches 2.
                if (demoMode) {
                    if (repeatCount == 2) {
                        int level = rank;
                        switch (keyCode) {
                            case 32 -> level = 0;
                            case 64 -> level = 31;
                            case 128 -> level = 20;
                            case 256 -> level = 5;
                            case 512 -> level = 3;
                            case 1024 -> level = 2;
                            case 2048 -> level = 1;
                            default -> {
                            }
                        }
                        if (level != rank) {
                            rank = level; busy = true; pageSize = 13; Platform.setScreen(20);
                        } else {
                            repeatCount = 0;
                        }
                    } else if (keyCode == 16) {
                        repeatCount++;
                    } else {
                        repeatCount = 0;
                    }
                }
                // Continuing: several players go through saving screen 21 with the course id as
                // pendingAction, then to 22 in championship or 19 otherwise; a single player
                // continues through finishRound.
                if (repeatCount != 2 && keyCode == 2097152) {
                    busy = false;
                    if (playerCount > 1) {
                        if (menuLocked) {
                            pageSize = 22;
                        } else {
                            pageSize = 19;
                        }
                        pendingAction = courseId; Platform.setScreen(21);
                    } else {
                        if (menuLocked && courseId != 185) {
                            releaseGroup(countIds[courseIndex() - 1]);
                        }
                        needsRefresh = true;
                        finishRound();
                    }
                }
            }
            // Flag picker: the chosen value comes from the second row of codeTables, or 0 when
            // menuIndex runs past that row. changed is set only when the value really differs.
            case 14 -> {
                items = codeTables[levelGroup][0];
                if (keyCode == 4194304 && playerCount > 1) {
                    Platform.setScreen(15);
                } else if (keyCode == 4194304 && !canSelect) {
                    Platform.setScreen(7);
                } else if (keyCode == 2097152) {
                    int selected = 0;
                    if (menuIndex < codeTables[levelGroup][1].length) {
                        selected = codeTables[levelGroup][1][menuIndex];
                    }
                    if (currentPanel().value != selected) {
                        changed = true; currentPanel().value = selected;
                    }
                    // On first run the picked flag ends setup: toggles are saved and the main menu
                    // follows. In the setup flow the next player's name comes next; from settings
                    // it returns there.
                    if (firstRun) {
                        pageSize = 5; pendingAction = 0; Platform.setScreen(21);
                    } else if (canSelect) {
                        nextPlayerName();
                    } else {
                        Platform.setScreen(7);
                    }
                }
            }
            // Name entry: back leaves settings edits to screen 7; in multi-player setup, players 1
            // and 2 go back to the mode or course menu, later players go back to the previous
            // player's flag. A single player in setup gets no back action.
            case 15 -> {
                if (keyCode == 4194304) {
                    if (!canSelect) {
                        Platform.setScreen(7);
                    } else if (playerCount > 1) {
                        if (playerIndex <= 2) {
                            if (menuLocked) {
                                Platform.setScreen(8);
                            } else {
                                Platform.setScreen(9);
                            }
                        } else {
                            playerIndex--; Platform.setScreen(14);
                        }
                    }
                    break;
                }

                // Names of length 0 are not stored. Player 1's name also sets demoMode by
                // comparison with a fixed string.
                if (keyCode == 2097152) {
                    String name = Platform.readText(Platform.textIndex(112, 206));
                    if (name.length() >= 1) {
                        if (playerIndex == 1) {
                            demoMode = name.equals("Admj");
                        }
                        playerNames[playerIndex - 1] = name;
                        changed = true;
                        if (canSelect) {
                            Platform.setScreen(14);
                        } else {
                            Platform.setScreen(7);
                        }
                    }
                    break;
                }

                // The first key after entering clears the field so typing replaces the prefilled
                // name; every key then goes to inputField.
                if (needsClear) {
                    needsClear = false;
                    textBuffer[Platform.textIndex(112, 206)] = 0;
                    screenLayer.refresh();
                }
                inputField.handleKey(keyCode);
                dirty = true;
            }
            // After the score table, championship play continues to the ranking screen 38, single
            // events to the play-again screen 18.
            case 17 -> {
                if (keyCode == 2097152) {
                    busy = false;
                    if (menuLocked) {
                        Platform.setScreen(38);
                    } else {
                        Platform.setScreen(18);
                    }
                }
            }
            // Play again: the entry whose id is 4 restarts the same event (screen 19 for several
            // players, otherwise through screen 20), anything else releases the event's images and
            // returns to the mode menu.
            case 18 -> {
                items = pauseMenuIds;
                if (keyCode == 2097152) {
                    if (pauseMenuIds[menuIndex] == 4) {
                        if (playerCount > 1) {
                            playerIndex = 0; Platform.setScreen(19);
                        } else {
                            pageSize = 13;
                            if (courseIdCache == 41) {
                                pageSize = 27;
                            }
                            startEvent();
                            Platform.setScreen(20);
                        }
                    } else {
                        releaseGroup(countIds[courseIndex() - 1]); Platform.setScreen(8);
                    }
                }
            }
            case 19 -> {
                if (keyCode == 2097152) {
                    busy = false;
                    pageSize = 13;
                    if (courseIdCache == 41) {
                        pageSize = 27;
                    }
                    Platform.setScreen(20);
                    startEvent();
                }
            }
            // Points screen: back is refused on the last player of a multi-player round; confirm
            // goes to the next player, or for one player to the next championship event.
            case 22 -> {
                if (keyCode == 4194304 && (playerCount == 1 || playerIndex < playerCount)) {
                    releaseGroup(countIds[courseIndex() - 1]); busy = false; Platform.setScreen(8);
                }
                if (keyCode == 2097152) {
                    busy = false;
                    if (playerCount > 1) {
                        Platform.setScreen(19);
                    } else {
                        Platform.setScreen(nextChampionshipEvent());
                    }
                }
            }
            case 23 -> {
                // The info screen scrolls through the wrapped lines of the current course text;
                // the navigation code below limits that scrolling.
                items = courseTextLines[levelGroup][courseIndex()];
                if (keyCode == 2097152 && canSelect) {
                    // Only here is the course flag consumed and saved (consumeUnlock(true)), then
                    // the event loads.
                    consumeUnlock(true); Platform.setScreen(10);
                } else if (keyCode == 4194304 && !canSelect) {
                    Platform.setScreen(24);
                } else if (keyCode == 4194304 && canSelect && !menuLocked) {
                    Platform.setScreen(9);
                } else if (keyCode == 4194304 && canSelect && menuLocked) {
                    Platform.setScreen(8);
                }
            }
            case 24 -> {
                // pageSize 24 lets later screens return to this menu. Entry 197 stands for course
                // 185 when chosen.
                items = chooseItems; pageSize = 24;
                if (keyCode == 4194304) {
                    Platform.setScreen(5);
                }
                if (keyCode == 2097152) {
                    canSelect = false; courseId = chooseItems[menuIndex];
                    if (courseId == 197) {
                        courseId = 185;
                    }
                    Platform.setScreen(23);
                }
            }
            case 25 -> {
                items = labelLines[levelGroup];
                if (keyCode == 4194304) {
                    Platform.setScreen(5);
                }
            }
            case 26 -> {
                items = pauseMenuIds;
                if (keyCode == 2097152) {
                    if (pauseMenuIds[menuIndex] == 4) {
                        startNewGame();
                    } else {
                        keyCode = 4194304;
                    }
                }
                if (keyCode == 4194304) {
                    Platform.setScreen(8);
                }
            }
            case 27 -> {
                if (keyCode == 2097152) {
                    busy = false;
                    if (playerCount > 1) {
                        if (menuLocked) {
                            pageSize = 22; pendingAction = 1; Platform.setScreen(21);
                        } else {
                            Platform.setScreen(19);
                        }
                    } else {
                        finishRound();
                    }
                }
                if (keyCode == 4194304 && menuLocked) {
                    busy = false;
                    pageSize = 8;
                    pendingAction = 1;
                    Platform.setScreen(21);
                }
            }
            // Ranking screen: pageSize 0 means no action. Back is accepted while courseIndex() is
            // below the number of courses, and confirm takes the next championship event.
            case 38 -> {
                pageSize = 0;
                if (keyCode == 4194304 && courseIndex() < courseIds.length) {
                    pageSize = 8;
                }
                if (keyCode == 2097152) {
                    pageSize = nextChampionshipEvent();
                }
                if (pageSize != 0) {
                    busy = false;
                    // When courseIndex() is 0, the totals become every player's best, each
                    // player's score is inserted into the table, and the saving screen stores them
                    // before moving on; otherwise the chosen screen follows directly.
                    if (courseIndex() == 0) {
                        playerBest[0] = playerScore[0]; playerBest[1] = playerScore[1]; playerBest[2] = playerScore[2];
                        playerBest[3] = playerScore[3]; buildHighScoreTable();
                        for (playerIndex = 1; playerIndex <= playerCount; playerIndex++) {
                            insertHighScore();
                        }
                        pendingAction = courseId; Platform.setScreen(21);
                    } else {
                        Platform.setScreen(pageSize);
                    }
                }
            }
            // Resume: onPause(false) clears the dialog and stops sound, the saved screen is shown
            // again and the flags are reloaded.
            case 39 -> {
                if (keyCode == 2097152) {
                    onPause(false); Platform.setScreen(currentScreen); loadFlags();
                }
            }
            case 40 -> {
                if (keyCode == 2097152) {
                    Platform.getMidlet().notifyDestroyed();
                }
            }
            default -> {
            }
        }
        // Moves menuIndex with wrap-around: code 64 goes up, 4096 down. With five items, 64 at
        // index 0 gives 4 and 4096 at index 4 gives 0.
        int newIndex = menuIndex;
        if (keyCode == 64) {
            newIndex = menuIndex <= 0 ? items.length - 1 : menuIndex - 1;
        } else if (keyCode == 4096) {
            newIndex = menuIndex >= items.length - 1 ? 0 : menuIndex + 1;
        }
        if (newIndex != menuIndex) {
            // Plain lists refresh only the old and new rows and skip arrays marked with -1;
            // screens 12 and 13 treat menuIndex as a page and rewrite all rows through
            // refreshGrid.
            if (Platform.getScreen() != 23 && Platform.getScreen() != 25) {
                if (Platform.getScreen() != 13 && Platform.getScreen() != 12) {
                    if (items[0] != -1) {
                        int old = menuIndex; menuIndex = newIndex; refreshMenuItems(screenLayer, items, old); screenLayer.refresh();
                    }
                } else {
                    menuIndex = newIndex; refreshGrid(); screenLayer.refresh();
                }
            } else if (Math.abs(newIndex - menuIndex) == 1 && newIndex <= items.length - 7) {
                menuIndex = newIndex; updateScroll(items); screenLayer.refresh();
            }
            dirty = true;
        }
    }

    /**
     * Drags are passed to dispatchDpad except on the name screen.
     */
    public final void handlePointerDrag(int x, int y) {
        if (Platform.getScreen() != 15) {
            dispatchDpad(x, y);
        }
    }

    /**
     * Called once per tick and always returns true. Entering any screen first resets menuIndex to
     * 0, and a builder may then set its own value.
     */
    public final boolean isFinished() {
        int screen = Platform.getScreen();
        if (Platform.isEntering()) {
            menuIndex = 0;
        }

        switch (screen) {
            // First startup screen: groups 0, 3 and 6 are queued once, and when group 0 has
            // loaded, a 3-second countdown on timer 0 starts and screen 2 follows.
            case 1 -> {
                if (!busy) {
                    busy = true;
                    Platform.clearGroups(0);
                    Platform.queueGroup(0, 0);
                    Platform.queueGroup(0, 3);
                    Platform.queueGroup(0, 6);
                }
                if (!pausedFlag && Platform.loadGroup(0, 0)) {
                    busy = false;
                    setCountdown(0, 3000);
                    Platform.setScreen(2);
                }
            }
            // Shows the first splash stage and waits for group 3 and the countdown.
            case 2 -> {
                if (Platform.isEntering()) {
                    stage = 0;
                    buildStage();
                    setCountdown(0, 3000);
                }
                if (!pausedFlag && Platform.loadGroup(0, 3) && hasTimerElapsed(0)) {
                    busy = false;
                    Platform.setScreen(3);
                }
            }
            case 3 -> {
                // On entry the stage is rebuilt; on later ticks, while not paused and no dialog is
                // open, one loading step runs per tick.
                if (Platform.isEntering() && currentScreen != 0) {
                    currentScreen = 0;
                    buildStage();
                } else if (!pausedFlag && !dialogOpen) {
                    runLoadingStep();
                }
                // Startup ends only when the last stage is shown, all nine loading steps are done
                // and the last countdown has run out; first run goes to name entry, otherwise to
                // the main menu.
                if (!activeFlag && stage >= stageCodes.length - 1 && progress >= 9 && hasTimerElapsed(0)) {
                    busy = false;
                    if (firstRun) {
                        Platform.setScreen(15);
                    } else {
                        Platform.setScreen(5);
                    }
                }
                // Every 3 seconds the next stage is shown; the last stage gets a break layer
                // instead of a new countdown, so the exit above waits for the countdown restarted
                // when the dialog is confirmed.
                if (stage < stageCodes.length - 1 && hasTimerElapsed(0)) {
                    stage++;
                    if (stageCodes[stage] != -1) {
                        buildStage();
                    }
                    if (stage != stageCodes.length - 1) {
                        setCountdown(0, 3000);
                    } else {
                        Layer.addBreak(selectionLayer);
                    }
                }
                // If the level lines were not built by buildStage, a dialog with text 208 opens
                // and waits for a key (screen 3 in handleKeyAction sets dialogConfirmed). After
                // confirmation the lines from levelTable are added and the countdown restarts.
                // When buildStage already built arrowLayers, this block never runs.
                if (stage == stageCodes.length - 1 && arrowLayers == null && loaded) {
                    if (!dialogOpen) {
                        dialogOpen = true;
                        dialogConfirmed = false;
                        dialogLayer = Layer.addBreak(selectionLayer);
                        addText(dialogLayer, 208, 1, 0);
                        screenLayer.refresh();
                    } else if (dialogConfirmed) {
                        dialogConfirmed = false;
                        dialogOpen = false;
                        if (dialogLayer != null) {
                            dialogLayer.dismiss();
                            dialogLayer = null;
                        }
                        if (stageCodes[stage] == -1) {
                            resetLayers();
                            screenLayer = Layer.createLayer(0, 0, screenWidth, panelHeight);
                            selectionLayer = Layer.addStack(screenLayer);
                            addText(selectionLayer, 136, 1, 0);
                        }
                        arrowLayers = new Layer[levelTable[levelGroup].length];
                        for (int i = 0; i < arrowLayers.length; i++) {
                            arrowLayers[i] = addTextLine(selectionLayer, levelTable[levelGroup][i], 1, 0);
                        }
                        screenLayer.refresh();
                        setCountdown(0, 3000);
                    }
                }
                // activeFlag is consumed here: once ready, it leads to the pause screen and the
                // timers are paused.
                if (activeFlag && ready) {
                    activeFlag = false;
                    onPause(true);
                    pauseTimers();
                }
            }
            // Every other screen id maps to a builder that creates its layers on the entering tick
            // and updates them on later ticks.
            case 4 -> buildClosingScreen();
            case 5 -> buildMainMenu();
            case 6 -> buildQuitScreen();
            case 7 -> buildSettingsScreen();
            case 8 -> buildGameModeScreen();
            case 9 -> buildEventMenu();
            case 10 -> buildEventLoading();
            case 11 -> buildHighScoresMenu();
            case 12 -> buildHighScoresScreen();
            case 13 -> buildResultScreen();
            case 14 -> buildFlagScreen();
            case 15 -> buildNameScreen();
            case 17 -> buildScoreScreen();
            case 18 -> buildPlayAgainScreen();
            case 19 -> buildNextPlayerScreen();
            // Transition screen: the tree is cleared and pageSize is shown as soon as input is
            // ready again.
            case 20 -> {
                resetLayers();
                if (Platform.isInputReady()) {
                    Platform.setScreen(pageSize);
                }
            }
            case 21 -> buildSavingScreen();
            case 22 -> buildPointsScreen();
            case 23 -> buildEventInfoScreen();
            case 24 -> buildEventInfoMenu();
            case 25 -> buildHelpScreen();
            case 26 -> buildReplaceChampionshipScreen();
            case 27 -> buildMatchResultScreen();
            case 38 -> buildRankingScreen();
            case 39 -> buildPausedScreen();
            case 40 -> buildExitScreen();
            default -> {
            }
        }

        // Layout is redone on entry and after changes, so builders that only change texts or
        // visibility rely on dirty being set.
        if ((Platform.isEntering() || dirty) && screenLayer != null) {
            screenLayer.relayout();
        }
        if (animating && screen != 12 && screen != 13) {
            updateParticles();
        }
        // Once a record operation fails, the records are closed and deleted and the app moves to
        // exit screen 40, only once because of the check.
        if (hasRecordError() && Platform.getScreen() != 40) {
            closeRecords();
            resetRecords();
            Platform.setScreen(40);
        }
        return true;
    }

    /**
     * The background is the overlay panel from loading step 3 on screens 5 and up, and a solid
     * fill before it exists or on startup screens.
     */
    public final void paint(Graphics gfx) {
        int scr = Platform.getScreen();

        if (scr >= 5 && overlayPanel != null) {
            overlayPanel.paint(gfx);
        } else if (scr < 5) {
            gfx.setColor(16777215);
            gfx.fillRect(0, 0, screenWidth, screenHeight);
        } else {
            gfx.setColor(3828910);
            gfx.fillRect(0, 0, screenWidth, screenHeight);
        }
        Layer hl = null;
        Item hi = null;

        switch (scr) {
            case 3 -> {
                // The bar uses the strip below panelHeight, limited to the bottom of selectLayer
                // when that layer reaches into it. Width grows with the loading step, e.g. step 3
                // on a 240-pixel screen gives 80 pixels.
                int barHeight = screenHeight - panelHeight;
                if (selectLayer != null && barHeight > screenHeight - selectLayer.getHeight()) {
                    barHeight = screenHeight - selectLayer.getHeight() - selectLayer.top;
                }
                int y = screenHeight - barHeight;
                int w = progress * screenWidth / 9;
                gfx.setColor(6662099);
                gfx.fillRect(0, y + 1, w + 1, barHeight);
                gfx.setColor(0);
                gfx.drawLine(0, y + 1, screenWidth, y + 1);
            }
            case 10 -> {
                // Screen 10 puts a highlight under the first level line, and screen 15 one under
                // the input field; the code below centres it on that layer.
                if (arrowLayers != null) {
                    hl = arrowLayers[0]; hi = highlightOff;
                }
            }
            case 13 -> highlightOn.paint(gfx);
            case 15 -> {
                hl = inputField; hi = highlightOn;
            }
            default -> {
            }
        }

        if (hl != null && hl.visible) {
            ((Highlight) hi).active = true;
            // Centres the highlight on its layer: y = top + (layer height - highlight height) / 2.
            hi.setPosition(0, hl.top + (hl.getHeight() - hi.height) / 2);
            hi.paint(gfx);
        }
        // Each visible menu row gets highlightOff, and the row at menuIndex gets highlightOn; the
        // grid screens and the loading screen place their own highlights.
        if (itemLayers != null && scr != 12 && scr != 13 && scr != 10) {
            ((Highlight) highlightOn).active = true;
            for (int i = 0; i < itemLayers.length; i++) {
                if (itemLayers[i] != null && itemLayers[i].visible) {
                    Item target;
                    if (menuIndex == i) {
                        target = highlightOn;
                    } else {
                        target = highlightOff;
                    }
                    target.setPosition(0, itemLayers[i].top + itemLayers[i].getHeight() / 2 - target.height / 2);
                    target.paint(gfx);
                }
            }
        }
        if (animating && scr != 12 && scr != 13) {
            paintParticles(gfx);
        }

        switch (scr) {
            case 10 -> {
                if (stepCount > 0 && scrollLayer != null) {
                    gfx.setColor(16777215);
                    gfx.fillRect(5, scrollLayer.top, screenWidth - 10, 8);
                    int barWidth = screenWidth - 10;
                    if (progress > 0) {
                        gfx.setColor(13566464);
                        // The filled part is barWidth*(progress-1)/stepCount - 1. With barWidth
                        // 230, stepCount 11 and progress 6, it is 230*5/11 - 1 = 103 pixels.
                        gfx.fillRect(6, scrollLayer.top + 1, barWidth * (progress - 1) / stepCount - 1, 7);
                    }
                    gfx.setColor(0);
                    gfx.drawRect(5, scrollLayer.top, barWidth, 8);
                }
            }
            case 13 -> {
                if (screenLayer != null) {
                    gfx.setColor(3894446);
                    gfx.fillRect(0, 0, screenWidth, scrollLayer.getHeight());
                }
            }
            case 14 -> {
                gfx.setColor(6724044);
                gfx.fillRoundRect(selectLayer.left - 2, selectLayer.top - 2, selectLayer.getWidth() + 4, selectLayer.getHeight() + 4, 4, 4);
            }
            case 22 -> {
                if (screenLayer != null && selectLayer != null) {
                    gfx.setColor(4019579);
                    int mid = selectLayer.top + selectLayer.getHeight() / 2;
                    gfx.drawLine(4, mid, screenWidth - 4, mid);
                }
            }
            case 23, 25 -> {
                // Draws a band behind the scrolling text with 5-pixel margins and 5-pixel borders
                // above and below it.
                if (scrollLayer != null) {
                    gfx.setColor(15595519);
                    gfx.fillRect(0, scrollLayer.top - 5, screenWidth, scrollLayer.getHeight() + 10);
                    gfx.setColor(89498);
                    gfx.fillRect(0, scrollLayer.top - 10, screenWidth, 5);
                    gfx.fillRect(0, scrollLayer.top + scrollLayer.getHeight() + 5, screenWidth, 5);
                }
            }
            default -> {
            }
        }

        // The layer tree is painted last, so its texts lie on top of bars, highlights and
        // particles.
        if (screenLayer != null) {
            screenLayer.paint(gfx);
        }
        dirty = false;
    }

    // =================== UI Builders ===================

    private void buildSavingScreen() {
        // Three ticks: the entering tick shows text 170; the next does the save once under busy;
        // the following one clears busy and moves to pageSize. pendingAction 0 saves toggles only;
        // other values save settings in championship play and store high scores unless the value
        // is 1.
        if (Platform.isEntering()) {
            Layer top;
            Layer.addBreak(top = createLayerForScreen()); addText(top, 170, 0, 1); Layer.addBreak(top);
        } else if (!busy) {
            busy = true;
            switch (pendingAction) {
                case 0 -> {
                    saveToggles(); return;
                }
                default -> {
                    if (menuLocked) {
                        saveSettings();
                    }
                }
            }
            if (pendingAction != 1) {
                storeHighScores(pendingAction);
            }
        } else {
            busy = false; Platform.setScreen(pageSize);
        }
    }

    private void buildPointsScreen() {
        if (Platform.isEntering()) {
            Layer top, header, metrics;
            Layer.addBreak(top = createLayerForScreen());
            addText(top, 134, 2, 3); addText(top, 35, 2, 3); Layer.addBreak(top);

            // Writes the round's best, the change and the running total into slots 193 to 195 in
            // the format the course uses; these read the arrays at playerIndex-1, so playerIndex
            // must be 1-based here.
            writeLabel(193, playerBest[playerIndex - 1], playerPenalty[playerIndex - 1]);
            writeString(String.valueOf(lastScoreDelta), 194);
            writeString(String.valueOf(playerScore[playerIndex - 1]), 195);

            addText(header = Layer.addRow(top), 134, 0, 1); addText(header, 202, 0, 1);
            Layer.addBreak(header); addText(header, 193, 0, 1);

            addText(metrics = Layer.addRow(top), 203, 0, 1); addText(metrics, 202, 0, 1);
            Layer.addBreak(metrics); addText(metrics, 194, 0, 1);

            selectLayer = Layer.addBreak(top);
            addText(header = Layer.addRow(top), 225, 0, 1); addText(header, 185, 0, 1);
            Layer.addBreak(header); addText(header, 195, 0, 1);

            // The right label is 12 for the last player of a multi-player round, otherwise 8.
            buildButtons(top, 6, playerCount != 1 && playerIndex >= playerCount ? 12 : 8);
        }
    }

    private void buildRankingScreen() {
        if (Platform.isEntering()) {
            if (!busy) {
                busy = true;
                // Totals become each player's best and are ranked highest first
                // (sortByScore(false) uses direction 1), once per visit.
                playerBest[0] = playerScore[0]; playerBest[1] = playerScore[1]; playerBest[2] = playerScore[2]; playerBest[3] = playerScore[3];
                sortByScore(false);
            }
            Layer top, table;
            Layer.addBreak(top = createLayerForScreen()); addText(top, 35, 2, 3); addText(top, 175, 2, 3);
            Layer.addBreak(top);

            Layer firstCol = Layer.addStack(table = Layer.addRow(top));
            Layer.addBreak(table);
            Layer rankCol = Layer.addStack(table);
            Layer.addBreak(table);
            Layer iconCol = Layer.addStack(table);
            Layer.addBreak(table);
            Layer nameCol = Layer.addStack(table);
            Layer.addBreak(table);
            Layer scoreCol = Layer.addStack(table);
            // Every row has the height of the tallest font or icon, so the columns line up.
            int cellH = Math.max(Math.max(Math.max(Platform.fontHeight(0), Platform.fontHeight(1)), Platform.getImage(4).getHeight()),
                    Platform.getImage(24).getHeight());

            for (int i = 0; i < playerCount; i++) {
                writeString(String.valueOf(i + 1), rowIds[i][0]);
                Layer cell;
                (cell = Layer.addLabel(rankCol, rowIds[i][0])).setStyle(0);
                int textGap = cellH - Platform.fontHeight(0);
                int textHalf = textGap / 2;
                // Splits the free height with any odd pixel on top: a gap of 5 gives 3 above and 2
                // below.
                int textTop = textHalf * 2 == textGap ? textHalf : textHalf + 1;
                cell.setMargins(0, 0, textTop, textHalf);

                Layer iconCell = Layer.addItem(iconCol, playerPanels[sortOrder[i]]);
                int iconGap = cellH - playerPanels[sortOrder[i]].height;
                int iconHalf = iconGap / 2;
                iconCell.setMargins(0, 0, iconHalf * 2 == iconGap ? iconHalf : iconHalf + 1, iconHalf);

                writeString(playerNames[sortOrder[i]], 70 + i);
                (cell = Layer.addLabel(nameCol, 70 + i)).setStyle(0);
                cell.setMargins(0, 0, textTop, textHalf);

                writeString(String.valueOf(playerBest[sortOrder[i]]), rowIds[i][2]);
                (cell = Layer.addLabel(scoreCol, rowIds[i][2])).setStyle(0);
                cell.setMargins(0, 0, textTop, textHalf);
            }
            Layer.addBreak(firstCol);
            // Right label 8 while courses remain, 12 after the last one.
            buildButtons(top, 6, courseIndex() < courseIds.length ? 8 : 12);
        }
    }

    private void buildHelpScreen() {
        if (Platform.isEntering()) {
            Layer top;
            addText(top = createLayerForScreen(), 19, 2, 3);
            Layer.addBreak(top);
            // The help text is shown seven lines at a time through buildRow; screen 25 scrolls it.
            buildRow(top, labelLines[levelGroup], 7);
            buildButtons(top, 12, 2);
        }
    }

    private void buildEventInfoScreen() {
        if (Platform.isEntering()) {
            Layer top;
            Layer row;
            addText(row = Layer.addRow(top = createLayerForScreen()), 196, 2, 3);
            Layer.addBreak(row);
            row = Layer.addRow(top);
            // Course 185 has no own title, so text 197 is used for it.
            if (courseId != 185) {
                addText(row, courseId, 2, 3);
            } else {
                addText(row, 197, 2, 3);
            }
            Layer.addBreak(row);
            Layer.addBreak(top);
            buildRow(top, courseTextLines[levelGroup][courseIndex()], 7);
            buildButtons(top, canSelect ? 6 : 12, 2);
        }
    }

    private void buildEventLoading() {
        if (Platform.isEntering()) {
            // Resets rank, pause state and progress once per visit; course 41 builds no high score
            // table and shows no table.
            if (!busy) {
                busy = true;
                rank = 0;
                needsRefresh = true;
                pausedFlag = false;
                progress = 0;
                stepCount = 1;
                if (courseId != 41) {
                    buildHighScoreTable();
                }
                finished = false;
            }
            Layer top;
            Layer.addBreak(top = createLayerForScreen()); Layer.addBreak(top); addText(top, courseIdCache, 2, 3);
            if (courseId != 41) {
                addText(top, 183, 0, 1);
                Layer.addBreak(top);
                buildLayout(top, 1);
            }
            Layer.addBreak(top);
            Layer.addBreak(top);
            // Label 208 or 182 depending on whether the group has already loaded; scrollLayer
            // marks where paint draws the progress bar.
            selectLayer = Layer.addLabel(top, finished ? 208 : 182);
            selectLayer.setStyle(1);
            selectLayer.setStyle(0);
            scrollLayer = Layer.addLabel(top, 12);
            Layer.addBreak(top);
            buildButtons(top, 12, 7);
            if (finished) {
                cancelLayer.visible = false;
            }
        } else {
            // The first tick queues the event's image group and sets stepCount. Later ticks load
            // one image each until the group is complete.
            int track = courseIndex() - 1;
            if (progress == 0) {
                Platform.queueGroup(0, countIds[track]);
                stepCount = Platform.groupSize(0, countIds[track]) + 1;
                progress++;
                return;
            }
            // Loading stops while paused. When the group completes, the label switches to 208 and
            // the cancel label is hidden, so only continuing remains.
            if (!finished && !pausedFlag) {
                if (Platform.loadGroup(0, countIds[track])) {
                    finished = true;
                    selectLayer.setText(112, 208);
                    cancelLayer.visible = false;
                    screenLayer.refresh();
                    return;
                }
                progress++;
            }
        }
    }

    private void buildNameScreen() {
        if (Platform.isEntering()) {
            Layer top;
            Layer.addBreak(top = createLayerForScreen());
            // With several players in setup, a heading with the player number is shown.
            if (playerCount > 1 && canSelect) {
                Layer title;
                addText(title = Layer.addRow(top), 177, 2, 3);
                writeString(String.valueOf(playerIndex), 193);
                addText(title, 193, 2, 3);
            }
            addText(top, 178, 2, 3);
            inputField = (TextInput) TextInput.create(top);
            inputField.setMargins(5, 5, 5, 5);
            inputField.setInputMode(0);
            addText(top, 179, 0, 1);
            addText(top, 180, 0, 1);
            if (canSelect) {
                buildButtons(top, 6, playerCount > 1 ? 2 : 12);
            } else {
                buildButtons(top, 6, 2);
            }
            // A stored name whose first byte is 0 counts as unset and is prefilled with text 177
            // plus the player number, e.g. that text followed by 2 for player 2.
            if (playerNames[playerIndex - 1].getBytes()[0] == 0) {
                int player = playerIndex;
                String prefix = Platform.readText(Platform.textIndex(112, 177));
                writeString(new StringBuffer().append(prefix).append(player).toString(), 206);
            } else {
                writeString(playerNames[playerIndex - 1], 206);
            }
            needsClear = true;
            dirty = true;
        }
        // The confirm label is hidden while the name field is empty, matching screen 15, which
        // ignores confirmation with no name.
        if (dirty) {
            dirty = false;
            if (Platform.readText(Platform.textIndex(112, 206)).length() == 0) {
                confirmLayer.visible = false;
            } else {
                confirmLayer.visible = true;
            }
        }
    }

    private void buildFlagScreen() {
        if (Platform.isEntering()) {
            menuIndex = 0;
            // Preselects the row whose code equals the player's current value; with duplicates the
            // last match wins, and with none it stays 0.
            int current = currentPanel().value;
            for (int i = 0; i < codeTables[levelGroup][1].length; i++) {
                if (current == codeTables[levelGroup][1][i]) {
                    menuIndex = i;
                }
            }
            Layer top, row;
            (row = Layer.addRow(top = createLayerForScreen())).setMargins(0, 0, 5, 0);
            writeString(playerNames[playerIndex - 1], 192);
            addText(row, 192, 2, 3);
            Layer.addBreak(row);
            Item preview;
            (preview = new Item(4)).value = codeTables[levelGroup][1][menuIndex];
            selectLayer = Layer.addItem(row, preview);
            Layer caption;
            addText(caption = Layer.addRow(top), 131, 2, 3);
            Layer.addBreak(caption);
            Layer.addBreak(top);
            addMenu(top, codeTables[levelGroup][0]);
            if (playerCount > 1) {
                buildButtons(top, 6, 2);
            } else {
                buildButtons(top, 6, canSelect ? 12 : 2);
            }
        }
        if (dirty) {
            // On later ticks the preview follows menuIndex, so moving through the list updates the
            // shown flag.
            selectLayer.item.value = codeTables[levelGroup][1][menuIndex];
        }
    }

    private void buildNextPlayerScreen() {
        if (Platform.isEntering()) {
            // playerIndex advances once per visit; past the last player the tree is cleared and
            // the next tick moves to screen 17.
            if (!busy) {
                busy = true;
                playerIndex++;
            }
            Layer top = createLayerForScreen();
            if (playerIndex <= playerCount) {
                Layer.addBreak(top);
                Layer.addItem(top, currentPanel()).setMargins(0, 0, 2, 2);
                writeString(playerNames[playerIndex - 1], 192);
                Layer.addLabel(top, 192).setStyle(0);
                Layer.addLabel(top, 176).setStyle(0);
                buildButtons(top, 6, 12);
                return;
            }
            screenLayer = null;
            Layer.clearLayers();
            return;
        }
        if (playerIndex > playerCount) {
            busy = false;
            Platform.setScreen(17);
        }
    }

    private void buildHighScoresMenu() {
        if (Platform.isEntering()) {
            // Forces the high score table to be rebuilt when screen 12 is entered from here.
            needsRefresh = true;
            Layer top, row;
            addText(row = Layer.addRow(Layer.addBreak(top = createLayerForScreen())), 16, 2, 3);
            Layer.addBreak(row);
            addMenu(top, levelItems);
            buildButtons(top, 6, 2);
        }
    }

    private void buildResultScreen() {
        if (Platform.isEntering()) {
            // Once per visit: for course 185 the total becomes the best; the last championship
            // player releases the images. The score is then inserted, which sets rank.
            if (!busy) {
                busy = true;
                if (courseId == 185) {
                    playerBest[playerIndex - 1] = playerScore[playerIndex - 1];
                } else if (playerIndex == playerCount && menuLocked) {
                    releaseGroup(countIds[courseIndex() - 1]);
                }
                buildHighScoreTable();
                prepareRanking();
            }
            repeatCount = 0;
            // Page of five rows holding rank: rank 12 gives page 2, and rank 0 gives (-1)/5, which
            // Java truncates to 0.
            menuIndex = (rank - 1) / 5;
            int rankLabel = 96;
            if (rank > 0) {
                // Picks the ordinal suffix text: ranks 10 to 19 use 95, other ranks by last digit,
                // so 21 gives 92, 22 gives 93, 23 gives 94 and 25 gives 95.
                if (rank / 10 == 1) {
                    rankLabel = 95;
                } else {
                    switch (rank % 10) {
                        case 1 -> rankLabel = 92;
                        case 2 -> rankLabel = 93;
                        case 3 -> rankLabel = 94;
                        default -> rankLabel = 95;
                    }
                }
            }
            int medal = 0;
            // Hint text by rank: up to 15 uses 2, up to 30 uses 3, beyond that 4; ranks 0 to 3
            // override it, and 1 to 3 also get a medal. Hints 0 to 2 were wrapped narrower by the
            // medal width because they sit beside it.
            int upperHint = rank <= 30 ? 3 : 4;
            int hintIndex = rank <= 15 ? 2 : upperHint;
            switch (rank) {
                case 0 -> {
                    rankLabel = 96; hintIndex = 5;
                }
                case 1 -> {
                    rankLabel = 92; hintIndex = 0; medal = 1;
                }
                case 2 -> {
                    rankLabel = 93; hintIndex = 1; medal = 2;
                }
                case 3 -> {
                    rankLabel = 94; hintIndex = 1; medal = 3;
                }
                default -> {
                }
            }
            itemLayers = null;
            Layer top = createLayerForScreen();
            scrollLayer = Layer.addRow(top);
            if (medal != 0) {
                Item medalItem;
                (medalItem = new Item(24)).value = medal - 1;
                Layer.addItem(scrollLayer, medalItem);
            }
            Layer textStack;
            Layer line = Layer.addRow(textStack = Layer.addStack(scrollLayer));
            if (rank != 0) {
                writeString(String.valueOf(rank), 192);
                addText(line, 192, 0, 1);
            }
            addText(line, rankLabel, 0, 1);
            Layer.addBreak(line);
            for (int i = 0; i < hintLines[levelGroup][hintIndex].length; i++) {
                Layer hintRow;
                addTextLine(hintRow = Layer.addRow(textStack), hintLines[levelGroup][hintIndex][i], 0, 1);
                Layer.addBreak(hintRow);
            }
            Layer.addBreak(scrollLayer);
            // Up to seven rows fit without arrows; longer tables show five rows between up and
            // down arrows.
            if (scoreRowCount <= 7) {
                buildLayout(top, 7);
            } else {
                Item arrowUp;
                (arrowUp = new Item(25)).value = 1;
                Layer.addItem(top, arrowUp);
                buildLayout(top, 5);
                Item arrowDown;
                (arrowDown = new Item(25)).value = 0;
                Layer.addItem(top, arrowDown);
            }
            buildButtons(top, 6, 12);
            // Layout has to run now so itemLayers have positions; the highlight goes on row
            // rank-page*5-1, e.g. rank 12 on page 2 gives row 1.
            screenLayer.relayout();
            int row;
            if ((row = rank - menuIndex * 5 - 1) >= 0 && row < itemLayers.length) {
                int spare = itemLayers[row].getHeight() - Platform.getImage(30).getHeight();
                int y = itemLayers[row].top + spare / 2;
                highlightOn.setPosition(0, y);
            }
        }
    }

    private void buildScoreScreen() {
        if (Platform.isEntering()) {
            if (!busy) {
                busy = true;
                // Courses 40 and 43 rank lower scores first (ascending), the others higher first.
                sortByScore(courseId == 40 || courseId == 43);
            }
            Layer top, table;
            addText(top = createLayerForScreen(), 175, 2, 3);
            addText(top, courseId, 2, 3);
            Layer.addBreak(top);
            Layer rankCol = Layer.addStack(table = Layer.addRow(top));
            Layer iconCol = Layer.addStack(table);
            Layer.addBreak(table);
            Layer nameCol = Layer.addStack(table);
            Layer.addBreak(table);
            Layer scoreCol = Layer.addStack(table);
            int cellH = Math.max(Math.max(Platform.fontHeight(0), Platform.fontHeight(1)), Platform.getImage(4).getHeight());

            for (int i = 0; i < playerCount; i++) {
                writeString(String.valueOf(i + 1), rowIds[i][0]);
                Layer cell;
                (cell = Layer.addLabel(rankCol, rowIds[i][0])).setStyle(0);
                int textGap = cellH - Platform.fontHeight(0);
                int textHalf = textGap / 2;
                int textTop = textHalf * 2 == textGap ? textHalf : textHalf + 1;
                cell.setMargins(0, 0, textTop, textHalf);

                Layer iconCell = Layer.addItem(iconCol, playerPanels[sortOrder[i]]);
                int iconGap = cellH - playerPanels[sortOrder[i]].height;
                int iconHalf = iconGap / 2;
                iconCell.setMargins(0, 0, iconHalf * 2 == iconGap ? iconHalf : iconHalf + 1, iconHalf);

                writeString(playerNames[sortOrder[i]], 70 + i);
                (cell = Layer.addLabel(nameCol, 70 + i)).setStyle(0);
                cell.setMargins(0, 0, textTop, textHalf);

                if (playerBest[sortOrder[i]] < 0 && playerBest[sortOrder[i]] == Integer.MAX_VALUE) {
                    playerBest[sortOrder[i]] = 599999;
                }
                writeLabel(rowIds[i][2], playerBest[sortOrder[i]], playerPenalty[sortOrder[i]]);
                (cell = Layer.addLabel(scoreCol, rowIds[i][2])).setStyle(0);
                cell.setMargins(0, 0, textTop, textHalf);
            }
            buildButtons(top, 6, 12);
        }
    }

    private void buildHighScoresScreen() {
        if (Platform.isEntering()) {
            // Clearing rank keeps the highlight off; the table is rebuilt only when needsRefresh
            // is set, and once per visit.
            rank = 0;
            if (needsRefresh && !busy) {
                busy = true;
                buildHighScoreTable();
            }
            Layer top, header, titles;
            Layer title = Layer.addRow(titles = Layer.addStack(header = Layer.addRow(top = createLayerForScreen())));
            Layer subtitle = Layer.addRow(titles);
            addText(title, 16, 2, 3);
            addText(subtitle, courseId, 2, 3);
            Layer.addBreak(title);
            Layer.addBreak(subtitle);
            Layer.addBreak(header);
            int course;
            // The course icon is shown only when courseIndex() is at least 1.
            if ((course = courseIndex() - 1) >= 0) {
                headerPanel.value = course;
                Layer.addItem(header, headerPanel);
            }
            Layer.addBreak(top);
            if (scoreRowCount <= 7) {
                buildLayout(top, 7);
            } else {
                Item arrowUp;
                (arrowUp = new Item(25)).value = 1;
                Layer.addItem(top, arrowUp);
                buildLayout(top, 5);
                Item arrowDown;
                (arrowDown = new Item(25)).value = 0;
                Layer.addItem(top, arrowDown);
            }
            buildButtons(top, needsRefresh ? 12 : 11, 2);
        }
    }

    private void buildQuitScreen() {
        if (Platform.isEntering()) {
            Layer top;
            Layer.addBreak(top = createLayerForScreen());
            Layer.addLabel(top, 181).setStyle(2);
            Layer.addBreak(top);
            addMenu(top, pauseMenuIds);
            buildButtons(top, 6, 2);
        }
    }

    private void buildPausedScreen() {
        // Nothing is built before ready, so an early pause shows an empty screen.
        if (Platform.isEntering() && ready) {
            Layer top;
            Layer.addBreak(top = createLayerForScreen()); addText(top, 173, 0, 1);
            Layer.addBreak(top); addText(top, 174, 0, 1);
            buildButtons(top, 6, 12);
        }
    }

    private void buildExitScreen() {
        if (Platform.isEntering()) {
            // Before loading step 1 has set loaded, the MIDlet exits at once instead of showing
            // the message.
            if (loaded) {
                Layer top;
                Layer.addBreak(top = createLayerForScreen()); addText(top, 258, 0, 1);
                Layer.addBreak(top); addText(top, 259, 0, 1);
                buildButtons(top, 10, 12);
            } else {
                Platform.getMidlet().notifyDestroyed();
            }
        }
    }

    private void buildReplaceChampionshipScreen() {
        if (Platform.isEntering()) {
            Layer top;
            Layer.addBreak(top = createLayerForScreen());
            for (int i = 0; i < textLines[levelGroup].length; i++) {
                addTextLine(top, textLines[levelGroup][i], 0, 1);
            }
            Layer.addBreak(top); addMenu(top, pauseMenuIds);
            buildButtons(top, 6, 7);
        }
    }

    private void buildMatchResultScreen() {
        if (Platform.isEntering()) {
            if (!busy) {
                busy = true;
                if (playerCount > 1) {
                    pickRandomSlot();
                }
            }
            Layer top;
            Layer.addBreak(top = createLayerForScreen());
            int label = 141;
            // Text 140, 141 or 142 depending on whether the player's best is above, below or equal
            // to the penalty value.
            if (playerBest[playerIndex - 1] > playerPenalty[playerIndex - 1]) {
                label = 140;
            } else if (playerBest[playerIndex - 1] == playerPenalty[playerIndex - 1]) {
                label = 142;
            }
            addText(top, label, 2, 3); Layer.addBreak(top); formatRange(193, playerBest[playerIndex - 1], playerPenalty[playerIndex - 1]);
            addText(top, 193, 2, 3);
            buildButtons(top, 6, menuLocked ? 2 : 12);
        }
    }

    private void buildPlayAgainScreen() {
        if (Platform.isEntering()) {
            Layer top;
            Layer.addBreak(top = createLayerForScreen()); addText(top, 172, 2, 3);
            Layer.addBreak(top); addMenu(top, pauseMenuIds);
            buildButtons(top, 6, 12);
        }
    }

    private void buildEventMenu() {
        if (Platform.isEntering()) {
            Layer top, row;
            addText(row = Layer.addRow(Layer.addBreak(top = createLayerForScreen())), 184, 2, 3);
            // The header icon shows the course at menuIndex and is updated on every dirty tick
            // while moving.
            Layer.addBreak(row); headerPanel.value = menuIndex; Layer.addItem(row, headerPanel); addMenu(top, courseIds);
            buildButtons(top, 6, 2);
        }
        if (dirty) {
            headerPanel.value = menuIndex;
        }
    }

    private void buildGameModeScreen() {
        if (Platform.isEntering()) {
            needsRefresh = true;
            Layer top, row;
            row = Layer.addRow(Layer.addBreak(top = createLayerForScreen()));
            addText(row, 15, 2, 3);
            Layer.addBreak(row);
            // Writes the player count into slot 191 for the menu label; it is rewritten on each
            // dirty tick after screen 8 changes it.
            writeString(String.valueOf(playerCount), 191);
            currentItems = gameModeItems;
            loadCourseIndex();
            buildHighScoreTable();
            if (courseId == 185) {
                currentItems = removeItem(gameModeItems, 36);
            }
            addMenu(top, currentItems);
            buildButtons(top, 6, 2);
        }
        if (dirty) {
            screenLayer.refresh();
            writeString(String.valueOf(playerCount), 191);
        }
    }

    private void buildSettingsScreen() {
        if (Platform.isEntering()) {
            Layer top;
            addText(Layer.addBreak(top = createLayerForScreen()), 18, 2, 3).setGap(6);
            addMenu(top, settingsItems);
            buildButtons(top, 6, 2);
        }
    }

    private void buildEventInfoMenu() {
        if (Platform.isEntering()) {
            Layer top;
            addText(Layer.addBreak(top = createLayerForScreen()), 196, 2, 3).setGap(6);
            addMenu(top, chooseItems);
            buildButtons(top, 6, 2);
        }
    }

    private void buildMainMenu() {
        if (Platform.isEntering()) {
            // Entering the main menu releases image group 3 and restarts the looping track; the
            // first-run flag is cleared once.
            releaseGroup(3);
            if (audioAvailable) {
                playTrackLoop(soundMove, true);
            }
            if (firstRun) {
                firstRun = false;
                clearFirstRun();
            }
            Layer top;
            Layer.addBreak(top = createLayerForScreen());
            Layer.addImage(top, 23); Layer.addBreak(top); addMenu(top, mainMenuItems);
            buildButtons(top, 6, 10);
        }
    }

    private void buildClosingScreen() {
        // Entering shows text 170 and stops the overlay and particles; later ticks close the
        // records and replay the splash stages: group 0, then group 3 with a countdown, then one
        // stage per 3 seconds.
        if (Platform.isEntering()) {
            resetLayers();
            screenLayer = Layer.createLayer(0, 0, screenWidth, panelHeight);
            selectionLayer = Layer.addStack(screenLayer);
            Layer.addLabel(selectionLayer, 170);
            overlayPanel = null;
            animating = false;
            busy = false;
            return;
        }
        if (!busy) {
            busy = true;
            closeRecords();
            releaseGroup(6);
            Platform.clearGroups(0);
            Platform.queueGroup(0, 0);
            Platform.queueGroup(0, 3);
            stage = -1;
        }
        switch (stage) {
            case -1 -> {
                if (Platform.loadGroup(0, 0)) {
                    stage++; buildStage(); setCountdown(0, 3000);
                }
            }
            case 0 -> {
                if (Platform.loadGroup(0, 3) && hasTimerElapsed(0)) {
                    stage++; buildStage(); setCountdown(0, 3000); releaseGroup(0);
                }
            }
            default -> {
                if (hasTimerElapsed(0)) {
                    stage++;
                    // When stage passes the last index of stageCodes, group 3 is released and the
                    // MIDlet is destroyed.
                    if (stage >= stageCodes.length) {
                        releaseGroup(3); Platform.getMidlet().notifyDestroyed(); return;
                    }
                    buildStage(); setCountdown(0, 3000);
                }
            }
        }
    }

    /**
     * Replaces the tree with the splash layout for the current stage. On the last stage, once
     * loaded, it also adds the wrapped level lines as arrowLayers.
     */
    private void buildStage() {
        resetLayers();
        screenLayer = Layer.createLayer(0, 0, screenWidth, panelHeight);
        selectionLayer = Layer.addStack(screenLayer);
        if (stageCodes[stage] != -1) {
            Item item = new Item(stageCodes[stage]);
            selectLayer = Layer.addItem(selectionLayer, item);
        }
        if (stage == stageCodes.length - 1 && loaded) {
            if (stageCodes[stage] == -1) {
                addText(selectionLayer, 136, 1, 0);
            }
            arrowLayers = new Layer[levelTable[levelGroup].length];
            for (int i = 0; i < arrowLayers.length; i++) {
                arrowLayers[i] = addTextLine(selectionLayer, levelTable[levelGroup][i], 1, 0);
            }
        }
    }

    private static void quitGame() {
        stopSound();
        Platform.setScreen(4);
    }

    /**
     * Starts a championship at course 40 for all players with zeroed totals; one player goes to
     * the info or loading screen, several go through name entry.
     */
    private void startNewGame() {
        resetCourseIndex();
        playerScore[0] = 0; playerScore[1] = 0; playerScore[2] = 0; playerScore[3] = 0;
        courseIdCache = 40; courseId = courseIdCache; menuLocked = true; playerIndex = 1;
        if (playerCount <= 1) {
            pickRandomSlot();
            if (consumeUnlock(false)) {
                canSelect = true; Platform.setScreen(23);
            } else {
                Platform.setScreen(10);
            }
        } else {
            nextPlayerName();
        }
    }

    /**
     * Formats a score into slot id by course: time for 40 and 43, a range of hi and lo for 41, a
     * distance for 42 and a plain number for 185; other courses leave the slot as it is.
     */
    private static void writeLabel(int id, int hi, int lo) {
        switch (courseId) {
            case 40, 43 -> setTimeText(hi, id, false);
            case 41 -> formatRange(id, hi, lo);
            case 42 -> {
                setDistanceText(id, 0, hi, 0, false);
            }
            case 185 -> writeString(String.valueOf(hi), id);
            default -> {
            }
        }
    }

    /**
     * Chooses the next screen: 22 in championship play (or the next event for course 185), 18
     * otherwise. When needsRefresh is set and a rank was placed or the round is part of a
     * championship, the saving screen runs first.
     */
    private void finishRound() {
        if (menuLocked) {
            pageSize = 22;
            if (courseId != 185) {
                releaseGroup(countIds[courseIndex() - 1]);
            } else {
                pageSize = nextChampionshipEvent();
            }
        } else {
            pageSize = 18;
        }
        if (needsRefresh) {
            if (rank != 0) {
                pendingAction = courseId; Platform.setScreen(21); return;
            }
            if (menuLocked) {
                pendingAction = 1; Platform.setScreen(21); return;
            }
            Platform.setScreen(pageSize);
            return;
        }
        Platform.setScreen(pageSize);
    }

    private void prepareRanking() {
        // Page of the new rank, as in buildResultScreen.
        insertHighScore(); menuIndex = (rank - 1) / 5;
    }

    private void nextPlayerName() {
        // After the last player, playerIndex is 1 while pickRandomSlot runs, then 0 so the
        // next-player screen's increment starts at player 1; pageSize is the info screen 23 when
        // the course flag is set, otherwise loading 10, reached after the toggles are saved.
        playerIndex++;
        if (playerIndex <= playerCount) {
            canSelect = true; Platform.setScreen(15);
        } else {
            playerIndex = 1; pickRandomSlot(); playerIndex = 0; pageSize = 10;
            if (consumeUnlock(false)) {
                canSelect = true; pageSize = 23;
            }
            pendingAction = 0; Platform.setScreen(21);
        }
    }

    /**
     * Inserts the current player's best into the 50-row table of string triples (panel value,
     * name, score). Direction -1 for courses 40 and 43 makes lower scores rank higher. A strict
     * comparison places ties below existing entries: with scores 90, 80, 70 and a new 80, it lands
     * at index 2, rank 3. Rows below shift down and row 50 drops out.
     */
    private static void insertHighScore() {
        rank = 0;
        int dir = courseId != 40 && courseId != 43 ? 1 : -1;
        int score = playerBest[playerIndex - 1] * dir;

        for (int i = 0; i < 50; i++) {
            if (score > Integer.parseInt(highScoreTable[i][2]) * dir) {
                for (int j = 49; j > i; j--) {
                    highScoreTable[j][0] = highScoreTable[j - 1][0];
                    highScoreTable[j][1] = highScoreTable[j - 1][1];
                    highScoreTable[j][2] = highScoreTable[j - 1][2];
                }
                highScoreTable[i][0] = String.valueOf(currentPanel().value);
                highScoreTable[i][1] = playerNames[playerIndex - 1];
                highScoreTable[i][2] = String.valueOf(playerBest[playerIndex - 1]);
                rank = i + 1;
                // Setting i to 50 ends the scan after the first insertion.
                i = 50;
            }
        }
    }

    private void sortByScore(boolean ascending) {
        // Selection sort of indices: dir 1 puts higher values first, -1 lower ones. For course 41
        // the value is best minus penalty, and ties go to the smaller best; e.g. values 5 and 5
        // with bests 9 and 7 put the second player first.
        int dir = ascending ? -1 : 1;
        int[] vals = new int[playerCount];

        for (int i = 0; i < vals.length; i++) {
            sortOrder[i] = i;
            if (courseIdCache == 41) {
                vals[i] = playerBest[i] - playerPenalty[i];
            } else {
                vals[i] = playerBest[i];
            }
        }
        for (int i = 0; i < playerCount; i++) {
            int best = i;
            for (int j = i + 1; j < playerCount; j++) {
                if (vals[sortOrder[best]] * dir < vals[sortOrder[j]] * dir) {
                    best = j;
                }
                if (courseIdCache == 41 && vals[sortOrder[best]] == vals[sortOrder[j]] &&
                    playerBest[sortOrder[best]] > playerBest[sortOrder[j]]) {
                    best = j;
                }
            }
            int tmp = sortOrder[i];
            sortOrder[i] = sortOrder[best];
            sortOrder[best] = tmp;
        }
    }

    private void refreshGrid() {
        String empty = "-";

        for (int i = 0; i < itemLayers.length; i++) {
            // menuIndex is the page: with 5 rows, page 1 shows ranks 6 to 10.
            int absIdx = menuIndex * itemLayers.length + i + 1;
            int pageIdxPage = absIdx;
            int pageIdxRecord = absIdx;
            writeString(String.valueOf(absIdx), rowIds[i][0]);

            if (pageIdxPage <= scoreRowCount) {
                writeString(highScoreTable[pageIdxPage - 1][1], rowIds[i][1]);
                int id = Integer.parseInt(highScoreTable[pageIdxPage - 1][0]);
                int newScore = Integer.parseInt(highScoreTable[pageIdxPage - 1][2]);

                // Scores below 0 leave the row's old contents. Ranks 1 to 3 show medals 0 to 2;
                // other rows hide the medal.
                if (newScore >= 0) {
                    writeLabel(rowIds[i][2], newScore, 0);
                    if (pageIdxRecord < 4) {
                        arrowLayers[i].item.value = pageIdxRecord - 1;
                        arrowLayers[i].visible = true;
                    } else {
                        arrowLayers[i].visible = false;
                    }
                    itemLayers[i].visible = true;
                    itemLayers[i].item.value = id;
                }
            } else if (arrowLayers.length > i && arrowLayers[i] != null) {
                arrowLayers[i].visible = false;
                itemLayers[i].visible = false;
                writeString(empty, rowIds[i][1]);
                writeString(empty, rowIds[i][2]);
            }
        }
        // The highlight shows only when rank falls on this page of five.
        if (rank > menuIndex * 5 && rank <= (menuIndex + 1) * 5) {
            ((Highlight) highlightOn).active = true;
        } else {
            ((Highlight) highlightOn).active = false;
        }
        screenLayer.refresh();
    }

    private void buildLayout(Layer parent, int size) {
        // Arrays have size entries but only min(size, scoreRowCount) rows are created, each with
        // medal, rank, icon, name and score cells sharing one row height.
        itemLayers = new Layer[size];
        arrowLayers = new Layer[size];

        Layer table;
        Layer medalCol = Layer.addStack(table = Layer.addRow(parent));
        Layer rankCol = Layer.addStack(table);
        Layer iconCol = Layer.addStack(table);
        Layer.addBreak(table);
        Layer nameCol = Layer.addStack(table);
        Layer.addBreak(table);
        Layer scoreCol = Layer.addStack(table);

        int cellH = Math.max(Math.max(Math.max(Platform.fontHeight(0), Platform.fontHeight(1)), Platform.getImage(4).getHeight()),
                Platform.getImage(24).getHeight());

        for (int i = 0; i < size && i < scoreRowCount; i++) {
            Layer medalCell = Layer.addCell(medalCol);
            Item medalItem = new Item(24);
            arrowLayers[i] = Layer.addItem(medalCell, medalItem);
            int medalGap = cellH - medalItem.height;
            int medalHalf = medalGap / 2;
            arrowLayers[i].setMargins(0, 0, medalHalf * 2 == medalGap ? medalHalf : medalHalf + 1, medalHalf);

            Layer label;
            (label = Layer.addLabel(rankCol, rowIds[i][0])).setStyle(0);
            int textGap = cellH - Platform.fontHeight(0);
            int textHalf = textGap / 2;
            int textTop = textHalf * 2 == textGap ? textHalf : textHalf + 1;
            label.setMargins(0, 0, textTop, textHalf);

            Item iconItem = new Item(4);
            itemLayers[i] = Layer.addItem(iconCol, iconItem);
            int iconGap = cellH - iconItem.height;
            int iconHalf = iconGap / 2;
            itemLayers[i].setMargins(0, 0, iconHalf * 2 == iconGap ? iconHalf : iconHalf + 1, iconHalf);

            (label = Layer.addLabel(nameCol, rowIds[i][1])).setStyle(0);
            label.setMargins(0, 0, textTop, textHalf);

            (label = Layer.addLabel(scoreCol, rowIds[i][2])).setStyle(0);
            label.setMargins(0, 0, textTop, textHalf);
        }
        refreshGrid();
    }

    /**
     * Shows up to size lines of the wrapped text values, starting at menuIndex. Lines whose first
     * byte is 0 are hidden. When there are more lines than size, up and down arrows are added,
     * with the up arrow hidden at first.
     */
    private void buildRow(Layer parent, int[] values, int size) {
        scrollLayer = Layer.addStack(parent);
        scrollLayer.setLayout(1);
        if (values.length > size) {
            arrowLayers = new Layer[2];
            Item arrowUp;
            (arrowUp = new Item(25)).value = 1; arrowLayers[0] = Layer.addItem(scrollLayer, arrowUp);
            arrowLayers[0].visible = false;
        } else {
            arrowLayers = null;
        }
        itemLayers = new Layer[Math.min(size, values.length)];
        for (int i = 0; i < itemLayers.length; i++) {
            Layer cell = Layer.addRow(scrollLayer);
            itemLayers[i] = Layer.addLabel(cell, 196);
            if (textBuffer[values[i + menuIndex]] == 0) {
                itemLayers[i].visible = false;
            } else {
                itemLayers[i].setTextOffset(values[i + menuIndex]);
            }
            itemLayers[i].setStyle(1);
            Layer.addBreak(cell);
        }
        if (values.length > size) {
            Item arrowDown;
            (arrowDown = new Item(25)).value = 0; arrowLayers[1] = Layer.addItem(scrollLayer, arrowDown);
        }
    }

    /**
     * Arrow visibility follows position: with 10 lines and 7 rows, menuIndex 0 hides up, and
     * menuIndex 3 gives 3+7 >= 10, which hides down. Rows past the end or on empty lines are
     * hidden.
     */
    private static void updateScroll(int[] values) {
        if (arrowLayers != null) {
            arrowLayers[0].visible = true;
            if (menuIndex <= 0) {
                arrowLayers[0].visible = false;
            }
            arrowLayers[1].visible = true;
            if (menuIndex + itemLayers.length >= values.length) {
                arrowLayers[1].visible = false;
            }
        }

        for (int i = 0; i < itemLayers.length; i++) {
            if (i + menuIndex >= values.length) {
                itemLayers[i].visible = false;
            } else if (textBuffer[values[i + menuIndex]] == 0) {
                itemLayers[i].visible = false;
            } else {
                itemLayers[i].visible = true;
                itemLayers[i].setTextOffset(values[i + menuIndex]);
            }
        }
    }

    /**
     * Moves the championship on through courses 40, 41, 42 and 43, then to 185, and returns the
     * screen to show: 10 loads the next event, 8 or 13 follow 43, and 23 replaces any of these
     * when the new course's flag is set. playerIndex restarts at 0 for several players so the
     * next-player screen starts at 1.
     */
    private int nextChampionshipEvent() {
        int target = 10;
        playerIndex = playerCount > 1 ? 0 : 1;

        switch (courseId) {
            case 40 -> {
                courseIdCache = 41; courseId = courseIdCache;
            }
            case 41 -> {
                courseIdCache = 42; courseId = courseIdCache;
            }
            case 42 -> {
                courseIdCache = 43; courseId = courseIdCache;
            }
            case 43 -> {
                courseId = 185; if (playerCount > 1) target = 8; else target = 13;
            }
            default -> {
                target = 8;
            }
        }
        if (consumeUnlock(false)) {
            canSelect = true;
            target = 23;
        }
        return target;
    }

    private void startEvent() {
        needsRefresh = true;
        // Clears the current player's best before switchScreen hands over to the course's play
        // mode.
        playerBest[playerIndex - 1] = 0;

        switch (courseIdCache) {
            case 40 -> switchScreen(3);
            case 41 -> switchScreen(2);
            case 42 -> switchScreen(1);
            case 43 -> switchScreen(4);
            default -> {}
        }
    }

    /**
     * Reports whether the flag for the current course is set. The flag is cleared only when save
     * is true. When the flag is set, the flags are saved even if save is false.
     */
    private static boolean consumeUnlock(boolean save) {
        boolean unlocked = false;

        // Each of the four courses owns one option flag; other course ids never count as unlocked.
        switch (courseIdCache) {
            case 40 -> {
                if (optionCamera) {
                    if (save) optionCamera = false;
                    unlocked = true;
                }
            }
            case 41 -> {
                if (optionReplay) {
                    if (save) optionReplay = false;
                    unlocked = true;
                }
            }
            case 42 -> {
                if (optionTutorial) {
                    if (save) optionTutorial = false;
                    unlocked = true;
                }
            }
            case 43 -> {
                if (optionSkip) {
                    if (save) optionSkip = false;
                    unlocked = true;
                }
            }
            default -> {}
        }
        if (unlocked) {
            saveFlags();
        }
        return unlocked;
    }

    // =================== Particle effects ===================

    private void updateParticles() {
        // Runs every 100 ms on timer 0. Each live particle moves left 0 to 2 and down 1 to 4
        // pixels, and those whose height differs from image 33 move a second time. The last
        // particle found off screen is recycled. A new one spawns only when particleIndex is 0,
        // with a random kind of 33 or 34.
        int h = Platform.getImage(33).getHeight();
        if (hasTimerElapsed(0)) {
            int recycled = -1;
            for (int i = 0; i < particles.length; i++) {
                if (particles[i].y < screenHeight) {
                    particles[i].setPosition(particles[i].x - Math.abs(Platform.random.nextInt() % 3), particles[i].y + 1 + Math.abs(Platform.random.nextInt() % 4));
                    if (toggle) {
                        particles[i].value = particles[i].value == 0 ? 1 : 0;
                    }
                    if (particles[i].height != h) {
                        particles[i].setPosition(particles[i].x - Math.abs(Platform.random.nextInt() % 3), particles[i].y + Math.abs(Platform.random.nextInt() % 4));
                    }

                    if (particles[i].x <= -particles[i].width || particles[i].y >= screenHeight) {
                        recycled = i;
                    }
                } else {
                    recycled = i;
                }
            }
            if (recycled != -1 && particleIndex == 0) {
                int cd = Platform.random.nextInt() > 0 ? 33 : 34;
                particles[recycled].setKind(cd);
                int sx = screenWidth;
                int sy;

                // Spawn height: with offsetY 160, the value ranges from (0-160)/2 = -80 to
                // (479-160)/2 = 159. A negative value shifts the start left by half of it and
                // clamps y to 0, e.g. -40 gives x = screenWidth-20, y = 0.
                if ((sy = (Math.abs(Platform.random.nextInt() % (offsetY * 3)) - offsetY) / 2) < 0) {
                    sx += sy / 2; sy = 0;
                }
                // Starts the particle just beyond the right edge and above its y, so it slides
                // into view.
                particles[recycled].setPosition(sx + particles[recycled].width, sy - particles[recycled].height);
            }
            particleIndex++;

            if (particleIndex > 6) {
                particleIndex = 0;
            }
            toggle = !toggle;
            setCountdown(0, 100);
        }
    }

    /**
     * Two passes, told apart by image height, draw all kind-33 particles before kind-34 ones, so
     * the latter are always on top.
     */
    private void paintParticles(Graphics g) {
        int h = Platform.getImage(33).getHeight();
        for (int i = 0; i < particles.length; i++) {
            if (particles[i].y < screenHeight && particles[i].height == h) {
                particles[i].paint(g);
            }
        }
        h = Platform.getImage(34).getHeight();
        for (int i = 0; i < particles.length; i++) {
            if (particles[i].y < screenHeight && particles[i].height == h) {
                particles[i].paint(g);
            }
        }
    }

    // =================== Private helpers ===================

    private Layer createLayerForScreen() {
        // Every builder starts from this: the old tree is cleared and a root 4 pixels inset on
        // each side is created, and the returned vertical stack receives the screen's content,
        // with buttons added last.
        resetLayers();
        screenLayer = Layer.createLayer(4, 0, screenWidth - 8, screenHeight);
        Layer stack;
        (stack = Layer.addStack(screenLayer)).setLayout(1);
        return stack;
    }

    /**
     * Nulls every layer field before clearing, so no field refers into the discarded tree and
     * paint's null checks skip it.
     */
    private void resetLayers() {
        screenLayer = null;
        itemLayers = null;
        arrowLayers = null;
        inputField = null;
        scrollLayer = null;
        selectLayer = null;
        confirmLayer = null;
        cancelLayer = null;
        Layer.clearLayers();
    }

    /**
     * Puts leftId in confirmLayer and rightId in cancelLayer, swapping their order on screen when
     * softKeysSwapped is set, to match the key swap in handleKeyAction.
     */
    private void buildButtons(Layer parent, int leftId, int rightId) {
        Layer container, row;
        (container = Layer.addStack(parent)).setLayout(1);
        Layer.addBreak(container);

        if (softKeysSwapped) {
            row = Layer.addRow(container);
            cancelLayer = Layer.addLabel(row, rightId);
            cancelLayer.setStyle(0); Layer.addBreak(row);
            confirmLayer = Layer.addLabel(row, leftId);
            confirmLayer.setStyle(0);
        } else {
            row = Layer.addRow(container);
            confirmLayer = Layer.addLabel(row, leftId);
            confirmLayer.setStyle(0); Layer.addBreak(row);
            cancelLayer = Layer.addLabel(row, rightId);
            cancelLayer.setStyle(0);
        }
    }

    private static void pickRandomSlot() {
        // Draws until the index differs from the current panel value; the loop ends only if the
        // first row of codeTables has some index different from that value.
        int snapshot = currentPanel().value;
        do {
            randomIndex = Math.abs(Platform.random.nextInt()) % codeTables[levelGroup][0].length;
        } while (randomIndex == snapshot);
    }

    private void runLoadingStep() {
        // One step per tick: release group 0; fonts and level lines; a spare step; wait for group
        // 6, then build panels, overlay and particles; records; settings and flags; wrapped texts;
        // sound. Step 8 only brings progress to 9, the value screen 3 waits for.
        switch (progress) {
            case 0 -> {
                releaseGroup(0);
                progress++;
            }
            case 1 -> {
                initFonts();
                levelTable = new int[1][];
                levelTable[levelGroup] = wrapText(Platform.textIndex(112, 137), screenWidth - 8);
                loaded = true;
                progress++;
            }
            case 2 -> progress++;
            case 3 -> {
                // Step 3 repeats until group 6 has loaded, holding the bar at this step.
                if (Platform.loadGroup(0, 6)) {
                    createPanels();
                    overlayPanel = new Item(26);
                    overlayPanel.setPosition(0, screenHeight - overlayPanel.height);
                    readSoftKeySwap();
                    animating = true;
                    for (int i = 0; i < particles.length; i++) {
                        particles[i] = new Item(33);
                        particles[i].setPosition(0, screenHeight + 1);
                    }
                    progress++;
                }
            }
            case 4 -> {
                boolean loadedRecords = loadRecords(true);
                // On first run, defaults are written only if loading the records succeeded.
                if (firstRun && loadedRecords) {
                    writeDefaults();
                }
                progress++;
            }
            case 5 -> {
                loadCourseIndex();
                ready = true;
                loadToggles();
                readFirstRun();
                loadFlags();
                progress++;
            }
            case 6 -> {
                prepareTexts();
                progress++;
            }
            case 7 -> {
                readSoundPresent();
                // Without audio, entries 28 and 29 are removed from the menu arrays, so the
                // toggles for them cannot be reached.
                if (audioAvailable) {
                    loadSounds();
                } else {
                    mainMenuIds = removeItem(mainMenuIds, 29);
                    mainMenuIds = removeItem(mainMenuIds, 28);
                    settingsItems = removeItem(settingsItems, 29);
                    settingsItems = removeItem(settingsItems, 28);
                }
                progress++;
            }
            case 8 -> progress++;
            default -> {
            }
        }
    }

    private static void initFonts() {
        // Defines font slots 0 to 3; the addText calls use them as style pairs such as (2, 3) and
        // (0, 1).
        Platform.defineFont(64, 1, 8, 16777215, 0);
        Platform.defineFont(64, 1, 8, 4019579, 1);
        Platform.defineFont(64, 1, 0, 12180919, 2);
        Platform.defineFont(64, 1, 0, 4019579, 3);
        Platform.selectFontSet(0);
    }

    private void prepareTexts() {
        // Font set 1 is selected while measuring, so widths match the set used when these lines
        // are drawn.
        Platform.selectFontSet(1);
        int width = screenWidth - 8;
        textLines = new int[1][];
        textLines[0] = wrapText(Platform.textIndex(112, 169), width);
        int[] courseTexts = {Platform.textIndex(112, 126), Platform.textIndex(112, 127), Platform.textIndex(112, 128),
            Platform.textIndex(112, 129), Platform.textIndex(112, 130)};
        courseTextLines = new int[1][courseTexts.length][];
        courseTextLines[0] = wrapAll(courseTexts, width);
        labelLines = new int[1][];
        labelLines[0] = wrapText(Platform.textIndex(112, 205), width);
        int medalWidth = Platform.getImage(24).getWidth();
        hintLines = new int[1][6][];
        // Hints 0 to 2 appear beside a medal on the result screen, so they are wrapped narrower by
        // the medal width.
        hintLines[0][0] = wrapText(Platform.textIndex(112, 99), width - medalWidth);
        hintLines[0][1] = wrapText(Platform.textIndex(112, 100), width - medalWidth);
        hintLines[0][2] = wrapText(Platform.textIndex(112, 101), width - medalWidth);
        hintLines[0][3] = wrapText(Platform.textIndex(112, 102), width);
        hintLines[0][4] = wrapText(Platform.textIndex(112, 103), width);
        hintLines[0][5] = wrapText(Platform.textIndex(112, 104), width);
    }

    private int[][] wrapAll(int[] starts, int maxWidth) {
        int[][] result = new int[starts.length][];
        for (int i = 0; i < starts.length; i++) {
            result[i] = wrapText(starts[i], maxWidth);
        }
        return result;
    }

    // Splits the zero-terminated text at start into lines no wider than maxWidth,
    // filling in "##" placeholders; returns the start offset of every line.
    private static int[] wrapText(int start, int maxWidth) {
        int[] lines = new int[1];
        // Collects at most 500 line starts per text.
        int[] found = new int[500];
        int count = 0;
        int lineStart = start;
        int lastBreak = start;
        int pos = 0;
        boolean done = false;
        while (!done) {
            // A placeholder is ## followed by a three-byte tag, selecting an application property,
            // one of two soft-key names swapped by softKeysSwapped, or a key name whose text id
            // comes from the fifth byte (0 when unmatched). The text is edited in place in
            // textBuffer.
            if (textBuffer[lineStart + pos] == 35 && textBuffer[lineStart + pos + 1] == 35) {
                String replacement = null;
                if (textBuffer[lineStart + pos + 2] == 77 && textBuffer[lineStart + pos + 3] == 78 && textBuffer[lineStart + pos + 4] == 65) {
                    replacement = Platform.getAppProperty("MIDlet-Name", "Name not available");
                }
                if (textBuffer[lineStart + pos + 2] == 77 && textBuffer[lineStart + pos + 3] == 86 && textBuffer[lineStart + pos + 4] == 69) {
                    replacement = Platform.getAppProperty("MIDlet-Version", "N/A");
                }
                if (textBuffer[lineStart + pos + 2] == 77 && textBuffer[lineStart + pos + 3] == 83 && textBuffer[lineStart + pos + 4] == 69) {
                    replacement = Platform.getAppProperty("MIDlet-Vendor", "N/A");
                }
                if (textBuffer[lineStart + pos + 2] == 76 && textBuffer[lineStart + pos + 3] == 83 && textBuffer[lineStart + pos + 4] == 75) {
                    if (softKeysSwapped) {
                        replacement = Platform.readText(Platform.textIndex(112, 147));
                    } else {
                        replacement = Platform.readText(Platform.textIndex(112, 148));
                    }
                } else if (textBuffer[lineStart + pos + 2] == 82 && textBuffer[lineStart + pos + 3] == 83 && textBuffer[lineStart + pos + 4] == 75) {
                    if (softKeysSwapped) {
                        replacement = Platform.readText(Platform.textIndex(112, 148));
                    } else {
                        replacement = Platform.readText(Platform.textIndex(112, 147));
                    }
                } else if (textBuffer[lineStart + pos + 2] == 82 && textBuffer[lineStart + pos + 3] == 82) {
                    int textId = 0;
                    switch (textBuffer[lineStart + pos + 4]) {
                        case 48 -> textId = 159;
                        case 50 -> textId = 151;
                        case 52 -> textId = 153;
                        case 53 -> textId = 149;
                        case 54 -> textId = 155;
                        case 56 -> textId = 157;
                        case 57 -> textId = 161;
                        default -> {
                        }
                    }
                    replacement = Platform.readText(Platform.textIndex(112, textId));
                }
                if (replacement != null) {
                    int at = lineStart + pos;
                    // The two # bytes become spaces first, so the copy loop below does not stop on
                    // them.
                    textBuffer[at] = 32;
                    textBuffer[at + 1] = 32;
                    int surplus = 0;
                    boolean closed = false;
                    int j = 0;
                    // Copies the replacement over the tag up to and including the next # byte, so
                    // it fills at most the tag's span; bytes it does not fill are counted as
                    // surplus.
                    while (!closed) {
                        closed = textBuffer[at + j] == 35;
                        if (replacement.length() > j) {
                            textBuffer[at + j] = (byte) replacement.charAt(j);
                        } else {
                            surplus++;
                        }
                        j++;
                    }
                    // Shifts the rest of the text left by the surplus, terminator included: a
                    // six-byte tag replaced by four characters moves everything after it back by
                    // 2.
                    if (surplus > 0) {
                        int end = at + replacement.length();
                        for (int k = 0; textBuffer[end + k + surplus - 1] != 0; k++) {
                            textBuffer[end + k] = textBuffer[end + k + surplus];
                        }
                    }
                }
            }
            // When either of these two byte values appears at pos or pos+1, two bytes are stepped
            // over before the break checks.
            if (textBuffer[lineStart + pos] == -85 || textBuffer[lineStart + pos + 1] == -69) {
                pos += 2;
            }
            // At the end of the text, a last line that is too wide is cut at the last break, then
            // the remaining start is added, and the starts are copied into an exactly sized array.
            if (textBuffer[lineStart + pos] == 0) {
                done = true;
                if (Platform.textWidth(lineStart) > maxWidth - 4) {
                    int split = lastBreak;
                    textBuffer[split] = 0;
                    found[count++] = lineStart;
                    lineStart = split + 1;
                    pos = 0;
                }
                found[count++] = lineStart;
                lines = new int[count];
                for (int i = 0; i < count; i++) {
                    lines[i] = found[i];
                }
            } else if (textBuffer[lineStart + pos] == 32 || textBuffer[lineStart + pos] == 10) {
                int at = lineStart + pos;
                byte saved = textBuffer[at];
                textBuffer[at] = 0;
                // lastBreak equal to lineStart-1 means the current line has no break of its own
                // yet, so an over-wide single word is not cut.
                if (lastBreak != lineStart - 1 && Platform.textWidth(lineStart) > maxWidth - 4) {
                    textBuffer[at] = saved;
                    textBuffer[lastBreak] = 0;
                    found[count++] = lineStart;
                    lineStart = lastBreak + 1;
                    pos = at - lastBreak - 1;
                    lastBreak = at;
                } else {
                    textBuffer[at] = saved;
                    lastBreak = at;
                }
                // A newline always ends the line; pos -1 becomes 0 after the increment, at the
                // first byte of the new line.
                if (textBuffer[lineStart + pos] == 10) {
                    int newline = lineStart + pos;
                    textBuffer[newline] = 0;
                    found[count++] = lineStart;
                    lineStart = newline + 1;
                    lastBreak = newline;
                    pos = -1;
                }
            }
            pos++;
        }
        return lines;
    }
}
