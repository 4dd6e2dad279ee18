package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

////////////////////////////////////////
//  Course 40: speed skating          //
////////////////////////////////////////
public class ThirdEventScreen extends GameScreen
{
	// Phases of the round
	private static final int PHASE_SETUP = 0;
	private static final int PHASE_READY = 1;
	private static final int PHASE_RACE = 2;
	private static final int PHASE_RESULT = 3;
	private static final int PHASE_DONE = 4;

	// Real times in ms
	private static final int READY_TIME = 2000;
	private static final int MESSAGE_TIME = 2500;
	private static final int RESULT_TIME = 3000;

	// The race clock runs this many times faster than real time
	private static final int TIME_SCALE = 4;

	// Distances in mm, speeds in mm per second of race time, drag in ms of race time
	private static final int LAP_LENGTH = 400000;
	private static final int LAP_COUNT = 3;
	private static final int MAX_SPEED = 6900;
	private static final int MIN_SPEED = 3500;
	private static final int STROKE_BOOST = 400;
	private static final int REPEAT_LOSS = 5;
	private static final int DRAG = 12000;

	// Scoring: the table's default best time and the times that give the most and least points
	private static final int DEFAULT_BEST = 186120;
	private static final int GREAT_TIME = 175000;
	private static final int SLOW_TIME = 215000;
	private static final int MAX_POINTS = 2750;
	private static final int MIN_POINTS = 700;

	private static final int TRACK_COLOR = 0x4175B1;
	private static final int LANE_WIDTH = 10;

	private int nPhase = PHASE_SETUP;
	private int nRaceTime = 0;
	private int nDistance = 0;
	private int nSpeed = 0;
	private int nLastKey = 0;
	private int nLapsDone = 0;
	private int nFirstLap = 0;
	private int nFirstTwoLaps = 0;
	private int nMessageId = 0;
	private int nSecondMessageId = 0;
	private boolean bRecord = false;

	private Item background;
	private Item skater;

	public ThirdEventScreen()
	{
		background = new Item(42);
		skater = new Item(40);
	}

	public void onPause(boolean paused)
	{
	}

	public boolean isFinished()
	{
		switch (nPhase)
		{
			case PHASE_SETUP:
			{
				// Count down to the start; timer 2 times the phases, timer 3 the messages
				setCountdown(2, READY_TIME);
				writeString("1/" + LAP_COUNT, 277);
				playTrackLoop(soundTitle, true);
				nPhase = PHASE_READY;
				break;
			}
			case PHASE_READY:
			{
				if (hasTimerElapsed(2))
				{
					// Timer 1 is the race clock
					resetTimer(1);
					playTrackLoop(soundSelect, true);
					showMessage(261, 0);
					nPhase = PHASE_RACE;
				}
				break;
			}
			case PHASE_RACE:
			{
				updateRace();
				break;
			}
			case PHASE_RESULT:
			{
				if (hasTimerElapsed(2))
				{
					nPhase = PHASE_DONE;
					switchScreen(0);
				}
				break;
			}
		}

		if (nMessageId > 0 && hasTimerElapsed(3))
		{
			nMessageId = 0;
		}
		return true;
	}

	/**
	 * Moves the skater by the race time that passed since the last tick. Speed falls with drag
	 * but never below MIN_SPEED. Lap and finish times are interpolated to the moment the line was
	 * crossed, so they do not snap to whole ticks.
	 */
	private void updateRace()
	{
		hasTimerElapsed(1);
		int nTime = getTimerElapsed(1) * TIME_SCALE;
		int nDelta = nTime - nRaceTime;
		nSpeed -= nSpeed * nDelta / DRAG;
		if (nSpeed < MIN_SPEED)
		{
			nSpeed = MIN_SPEED;
		}
		int nOldDistance = nDistance;
		nDistance += nSpeed * nDelta / 1000;
		nRaceTime = nTime;

		int nLine = (nLapsDone + 1) * LAP_LENGTH;
		if (nDistance >= nLine)
		{
			int nCrossTime = interpolate(nOldDistance, nLine, nDistance, nTime - nDelta, nTime);
			nLapsDone++;
			writeString(Math.min(nLapsDone + 1, LAP_COUNT) + "/" + LAP_COUNT, 277);
			if (nLapsDone == 1)
			{
				nFirstLap = nCrossTime;
				showLapDifference(nFirstLap - getTimeLimitA());
			}
			else if (nLapsDone == 2)
			{
				nFirstTwoLaps = nCrossTime;
				showLapDifference(nFirstTwoLaps - getTimeLimitB());
			}
			else
			{
				finishRace(nCrossTime);
			}
		}
	}

	private void finishRace(int nTotalTime)
	{
		nRaceTime = nTotalTime;
		nMessageId = 0;

		// Compare with the records before setTimeLimits keeps the better ones
		bRecord = nTotalTime < DEFAULT_BEST || nFirstLap < getTimeLimitA() || nFirstTwoLaps < getTimeLimitB();
		setTimeLimits(nFirstLap, nFirstTwoLaps);

		int nPoints = interpolate(GREAT_TIME, nTotalTime, SLOW_TIME, MAX_POINTS, MIN_POINTS);
		nPoints = Math.max(MIN_POINTS, Math.min(MAX_POINTS, nPoints));
		recordScore(nTotalTime, nPoints);
		setTimeText(nTotalTime, 275, false);

		playTrackLoop(bRecord ? soundWin : soundLose, false);
		if (vibrateOn)
		{
			Display.getDisplay(Platform.getMidlet()).vibrate(300);
		}
		setCountdown(2, RESULT_TIME);
		nPhase = PHASE_RESULT;
	}

	// A lap behind the record reads "Lap +0:01:23", one ahead "New record! -0:01:23"
	private void showLapDifference(int nDiff)
	{
		setTimeText(nDiff, 276, true);
		showMessage(nDiff < 0 ? 267 : 265, 276);
	}

	private void showMessage(int nTextId, int nSecondTextId)
	{
		nMessageId = nTextId;
		nSecondMessageId = nSecondTextId;
		setCountdown(3, MESSAGE_TIME);
	}

	public void paint(Graphics g)
	{
		g.setColor(0xDDEEFF);
		g.fillRect(0, 0, screenWidth, screenHeight);
		background.setPosition(0, 0);
		background.paint(g);

		// The oval track between the score bar and the footer
		int nCenterX = screenWidth / 2;
		int nCenterY = (scoreBar.height + screenHeight - footerPanel.height) / 2 + 8;
		int nRadiusX = screenWidth * 2 / 5;
		int nRadiusY = screenHeight / 4;
		g.setColor(TRACK_COLOR);
		g.drawArc(nCenterX - nRadiusX - LANE_WIDTH, nCenterY - nRadiusY - LANE_WIDTH, (nRadiusX + LANE_WIDTH) * 2, (nRadiusY + LANE_WIDTH) * 2, 0, 360);
		g.drawArc(nCenterX - nRadiusX + LANE_WIDTH, nCenterY - nRadiusY + LANE_WIDTH, (nRadiusX - LANE_WIDTH) * 2, (nRadiusY - LANE_WIDTH) * 2, 0, 360);
		g.drawLine(nCenterX, nCenterY + nRadiusY - LANE_WIDTH, nCenterX, nCenterY + nRadiusY + LANE_WIDTH);

		// The skater starts at the bottom and skates counter-clockwise, feet on the middle of
		// the lane. The frame swaps with each stroke.
		int nAngle = 270 + nDistance % LAP_LENGTH * 360 / LAP_LENGTH;
		int nX = nCenterX + nRadiusX * cos(nAngle) / 10000;
		int nY = nCenterY - nRadiusY * sin(nAngle) / 10000;
		skater.value = nLastKey == 1024 ? 1 : 0;
		skater.setPosition(nX - skater.width / 2, nY - skater.height + 4);
		skater.paint(g);

		// Lap counter under the score bar
		Platform.selectFontSet(1);
		int nLapText = Platform.textIndex(112, 265);
		Platform.drawText(g, nLapText, 5, scoreBar.height + 4, Graphics.TOP | Graphics.LEFT);
		Platform.drawText(g, Platform.textIndex(112, 277), 5 + Platform.textWidth(nLapText) + 4, scoreBar.height + 4, Graphics.TOP | Graphics.LEFT);

		paintScoreBar(g, nRaceTime, nSpeed * 100 / MAX_SPEED, false, 0, 1);

		if (nPhase == PHASE_READY)
		{
			paintDialog(g, nCenterX, nCenterY, 260, 0, 1);
		}
		else if (nPhase >= PHASE_RESULT)
		{
			paintDialog(g, nCenterX, nCenterY, 262, 275, 1);
			if (bRecord)
			{
				paintDialog(g, nCenterX, nCenterY + 30, 267, 0, 1);
			}
		}
		else if (nMessageId > 0)
		{
			paintDialog(g, nCenterX, nCenterY, nMessageId, nSecondMessageId, 1);
		}

		paintFooter(g, false, 0, 1);
	}

	/**
	 * 4 and 6 (or left and right) in turn are strokes that add speed up to MAX_SPEED. The same key
	 * twice costs a fifth of the speed instead.
	 */
	public void handleKeyAction(int key, boolean press)
	{
		if (!press)
		{
			return;
		}
		if (key == (softKeysSwapped ? 4194304 : 2097152))
		{
			setPaused(true);
			return;
		}
		if (nPhase != PHASE_RACE || (key != 256 && key != 1024))
		{
			return;
		}
		if (key == nLastKey)
		{
			nSpeed -= nSpeed / REPEAT_LOSS;
		}
		else
		{
			nSpeed = Math.min(MAX_SPEED, nSpeed + STROKE_BOOST);
		}
		nLastKey = key;
	}

	// A sideways drag is a stroke with that foot
	public void handlePointerDrag(int x, int y)
	{
		if (x < 0)
		{
			handleKeyAction(256, true);
		}
		else if (x > 0)
		{
			handleKeyAction(1024, true);
		}
	}
}
