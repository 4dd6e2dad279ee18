package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

////////////////////////////////////////
//  Course 40: speed skating          //
////////////////////////////////////////
public class ThirdEventScreen extends GameScreen
{
	// Phases of the round
	static private final int phaseSetup = 0;
	static private final int phaseReady = 1;
	static private final int phaseRace = 2;
	static private final int phaseResult = 3;
	static private final int phaseDone = 4;

	// Real times in ms
	static private final int readyTime = 2000;
	static private final int messageTime = 2500;
	static private final int resultTime = 3000;

	// The race clock runs this many times faster than real time
	static private final int timeScale = 4;

	// Distances in mm, speeds in mm per second of race time, drag in ms of race time
	static private final int lapLength = 400000;
	static private final int lapCount = 3;
	static private final int maxSpeed = 6900;
	static private final int minSpeed = 3500;
	static private final int strokeBoost = 400;
	static private final int repeatLoss = 5;
	static private final int drag = 12000;

	// Scoring: the times that give the most and least points
	static private final int greatTime = 175000;
	static private final int slowTime = 215000;
	static private final int maxPoints = 2750;
	static private final int minPoints = 700;

	static private final int trackColor = 0x4175B1;
	static private final int laneWidth = 10;

	private int nPhase = phaseSetup;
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
			case phaseSetup:
			{
				// Count down to the start; timer 2 times the phases, timer 3 the messages
				setCountdown(2, readyTime);
				// The lap label starts at 1/3.
				writeString("1/" + lapCount, 277);
				playTrackLoop(soundTitle, true);
				nPhase = phaseReady;
				break;
			}
			case phaseReady:
			{
				if (hasTimerElapsed(2))
				{
					// Timer 1 is the race clock
					resetTimer(1);
					playTrackLoop(soundSelect, true);
					showMessage(261, 0);
					nPhase = phaseRace;
				}
				break;
			}
			case phaseRace:
			{
				updateRace();
				break;
			}
			case phaseResult:
			{
				if (hasTimerElapsed(2))
				{
					nPhase = phaseDone;
					switchScreen(0);
				}
				break;
			}
		}

		// Messages clear when timer 3 runs out, in any phase.
		if (nMessageId > 0 && hasTimerElapsed(3))
		{
			nMessageId = 0;
		}
		return true;
	}

	/**
	 * Moves the skater by the race time that passed since the last tick. Speed falls with drag
	 * but never below minSpeed. Lap and finish times are interpolated to the moment the line was
	 * crossed, so they do not snap to whole ticks.
	 */
	private void updateRace()
	{
		hasTimerElapsed(1);
		// Race time is real time times 4, in ms.
		int nTime = getTimerElapsed(1) * timeScale;
		int nDelta = nTime - nRaceTime;
		// Each ms of race time takes 1/12000 of the speed, so 6900 mm/s over a 200 ms step loses
		// 115.
		nSpeed -= nSpeed * nDelta / drag;
		if (nSpeed < minSpeed)
		{
			nSpeed = minSpeed;
		}
		int nOldDistance = nDistance;
		// mm/s times ms over 1000 is mm: 3500 mm/s for 200 ms adds 700.
		nDistance += nSpeed * nDelta / 1000;
		nRaceTime = nTime;

		// The next line is a whole number of 400 m laps, and at most one crossing is counted per
		// tick.
		int nLine = (nLapsDone + 1) * lapLength;
		if (nDistance >= nLine)
		{
			// Maps the line's distance back to a time between the last two ticks.
			int nCrossTime = interpolate(nOldDistance, nLine, nDistance, nTime - nDelta, nTime);
			nLapsDone++;
			// Shows the lap being skated, held at 3/3 after the finish.
			writeString(Math.min(nLapsDone + 1, lapCount) + "/" + lapCount, 277);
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
		bRecord = nTotalTime < Integer.parseInt(highScoreTable[0][2]) || nFirstLap < getTimeLimitA() || nFirstTwoLaps < getTimeLimitB();
		setTimeLimits(nFirstLap, nFirstTwoLaps);

		// Linear between 175000 ms for 2750 points and 215000 ms for 700, so 195000 ms gives 1725;
		// clamped outside that range.
		int nPoints = interpolate(greatTime, nTotalTime, slowTime, maxPoints, minPoints);
		nPoints = Math.max(minPoints, Math.min(maxPoints, nPoints));
		recordScore(nTotalTime, nPoints);
		setTimeText(nTotalTime, 275, false);

		playTrackLoop(bRecord ? soundWin : soundLose, false);
		if (vibrateOn)
		{
			Display.getDisplay(Platform.getMidlet()).vibrate(300);
		}
		// The result stays up for 3 seconds, then phaseResult switches screens.
		setCountdown(2, resultTime);
		nPhase = phaseResult;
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
		setCountdown(3, messageTime);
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
		g.setColor(trackColor);
		g.drawArc(nCenterX - nRadiusX - laneWidth, nCenterY - nRadiusY - laneWidth, (nRadiusX + laneWidth) * 2, (nRadiusY + laneWidth) * 2, 0, 360);
		g.drawArc(nCenterX - nRadiusX + laneWidth, nCenterY - nRadiusY + laneWidth, (nRadiusX - laneWidth) * 2, (nRadiusY - laneWidth) * 2, 0, 360);
		// The start and finish line, across the lane at the bottom.
		g.drawLine(nCenterX, nCenterY + nRadiusY - laneWidth, nCenterX, nCenterY + nRadiusY + laneWidth);

		// The skater starts at the bottom and skates counter-clockwise, feet on the middle of
		// the lane. The frame swaps with each stroke.
		int nAngle = 270 + nDistance % lapLength * 360 / lapLength;
		int nX = nCenterX + nRadiusX * cos(nAngle) / 10000;
		int nY = nCenterY - nRadiusY * sin(nAngle) / 10000;
		skater.value = nLastKey == 1024 ? 1 : 0;
		skater.setPosition(nX - skater.width / 2, nY - skater.height + 4);
		skater.paint(g);

		// Lap counter under the score bar
		Platform.selectFontSet(1);
		int nLapText = Platform.textIndex(112, 265);
		Platform.drawText(g, nLapText, 5, scoreBar.height + 4, 20);
		Platform.drawText(g, Platform.textIndex(112, 277), 5 + Platform.textWidth(nLapText) + 4, scoreBar.height + 4, 20);

		// Speed as a percentage of maxSpeed: 6900 is 100 and the floor of 3500 is 50.
		paintScoreBar(g, nRaceTime, nSpeed * 100 / maxSpeed, false, 0, 1);

		if (nPhase == phaseReady)
		{
			paintDialog(g, nCenterX, nCenterY, 260, 0, 1);
		}
		else if (nPhase >= phaseResult)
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
	 * 4 and 6 (or left and right) in turn are strokes that add speed up to maxSpeed. The same key
	 * twice costs a fifth of the speed instead.
	 */
	public void handleKeyAction(int key, boolean press)
	{
		if (!press)
		{
			return;
		}
		// The pause key works in every phase.
		if (key == (softKeysSwapped ? 4194304 : 2097152))
		{
			setPaused(true);
			return;
		}
		// nLastKey starts at 0, so the first stroke always adds speed.
		if (nPhase != phaseRace || (key != 256 && key != 1024))
		{
			return;
		}
		if (key == nLastKey)
		{
			// 6900 drops to 5520; this can fall below minSpeed until the next tick raises it back.
			nSpeed -= nSpeed / repeatLoss;
		}
		else
		{
			nSpeed = Math.min(maxSpeed, nSpeed + strokeBoost);
		}
		nLastKey = key;
	}

	// A sideways drag is a stroke with that foot
	public void handlePointerDrag(int x, int y)
	{
		// Only the sign of x matters.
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
