package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

////////////////////////////////////////
//  Event 4: the downhill run         //
////////////////////////////////////////
public class FourthEventScreen extends GameScreen
{
	// Phases of the round
	static private final int phaseReady = 0;
	static private final int phaseRace = 1;
	static private final int phaseFinish = 2;

	// The race clock runs this many times faster than real time
	static private final int raceRate = 2;

	// The course in millimetres: a gate every 100 m, two split points and the finish. One metre
	// is two pixels on screen, so a pixel is 500 mm.
	static private final int gateStep = 100000;
	static private final int gateCount = 19;
	static private final int courseLength = 2000000;
	static private final int mmPerPixel = 500;
	static private final int[] aSplits = { 360000, 760000 };

	// Half the gap between the poles of a gate, in pixels
	static private final int gateHalf = 14;

	// Target speeds in mm/s and sideways speeds in pixels per second
	static private final int tuckSpeed = 25000;
	static private final int cruiseSpeed = 20000;
	static private final int brakeSpeed = 8000;
	static private final int tuckSteer = 25;
	static private final int cruiseSteer = 50;

	// A missed gate costs three seconds; runs at or under winTime play the win tune
	static private final int missPenalty = 3000;
	static private final int winTime = 100000;

	private int nPhase = phaseReady;
	private int nKeys = 0;
	private int nDragX = 0;
	private int nDragY = 0;
	private int nPosX = 0;          // sideways, in 1/1000 pixel from the middle of the slope
	private int nPosY = 0;          // down the course, in mm
	private int nSpeed = 0;         // in mm/s
	private int nLastClock = 0;
	private int nClock = 0;         // race time in ms, without penalties
	private int nPenalty = 0;
	private int nTotal = 0;
	private int nNextGate = 1;
	private int nSplit = 0;
	private int nFrame = 0;
	private int nMessage = 0;
	private int nMessage2 = 0;

	private Item skier = new Item(55);
	private Item snow = new Item(57);
	private Item flag = new Item(58);
	private Item tree = new Item(59);

	public FourthEventScreen()
	{
		// Timer 2 runs the phase delays, timer 1 the race clock and timer 3 the messages
		setCountdown(2, 2000);
	}

	public void onPause(boolean paused)
	{
		// Releases are lost while the menu is open, so nothing stays held.
		nKeys = 0;
		nDragX = 0;
		nDragY = 0;
	}

	public boolean isFinished()
	{
		if (nPhase == phaseReady)
		{
			if (hasTimerElapsed(2))
			{
				nPhase = phaseRace;
				resetTimer(1);
				showMessage(261, 0, 1000);
				playTrackLoop(soundSelect, true);
			}
			return true;
		}

		// Race time since the last tick; a long stall is cut short. hasTimerElapsed updates the
		// value that getTimerElapsed reads.
		hasTimerElapsed(1);
		// At double rate, 10 s of real time show as 20 s on the race clock.
		int nNow = getTimerElapsed(1) * raceRate;
		// This caps a step at 250 race ms, which is 125 ms of real time.
		int nDelta = Math.min(nNow - nLastClock, 250);
		nLastClock = nNow;

		// Read the controls; the brake wins over the tuck, and after the finish the skier brakes
		int nSteer = ((nKeys & 1024) != 0 || nDragX > 0 ? 1 : 0) - ((nKeys & 256) != 0 || nDragX < 0 ? 1 : 0);
		boolean bBrake = (nKeys & 64) != 0 || nDragY < 0 || nPhase == phaseFinish;
		boolean bTuck = !bBrake && ((nKeys & 4096) != 0 || nDragY > 0);
		int nTarget = bBrake ? brakeSpeed : bTuck ? tuckSpeed : cruiseSpeed;
		if (nPhase == phaseFinish)
		{
			nSteer = 0;
			nTarget = 0;
		}
		nFrame = bTuck ? 3 : nSteer < 0 ? 1 : nSteer > 0 ? 2 : 0;

		// Speed up by 4 m/s² towards the target, slow down by 3 m/s², or 10 m/s² when braking
		if (nSpeed < nTarget)
		{
			// nDelta is in ms, so adding 4 mm/s per ms is 4 m/s²; an 80 ms race step adds 320
			// mm/s.
			nSpeed = Math.min(nTarget, nSpeed + 4 * nDelta);
		}
		else
		{
			nSpeed = Math.max(nTarget, nSpeed - (bBrake ? 10 : 3) * nDelta);
		}
		int nOldY = nPosY;
		// At tuck speed an 80 ms step moves the skier 2000 mm, which is 4 pixels.
		nPosY += nSpeed * nDelta / 1000;
		// Pixels per second times ms gives 1/1000 pixel: tucking for 80 ms moves the skier 2
		// pixels sideways.
		nPosX += nSteer * (bTuck ? tuckSteer : cruiseSteer) * nDelta;
		// Keeps the skier's middle 16 pixels in from each edge.
		int nEdge = (screenWidth / 2 - 16) * 1000;
		nPosX = Math.max(-nEdge, Math.min(nEdge, nPosX));

		if (nMessage > 0 && hasTimerElapsed(3))
		{
			nMessage = 0;
			nMessage2 = 0;
		}

		// After the finish the skier brakes to a stop while the 3000 ms countdown runs, and the
		// clock below is no longer updated.
		if (nPhase == phaseFinish)
		{
			if (hasTimerElapsed(2))
			{
				switchScreen(0);
			}
			return true;
		}
		nClock = nNow;

		// Passing a gate: the skier's middle must be between the poles
		if (nNextGate <= gateCount && nOldY < nNextGate * gateStep && nPosY >= nNextGate * gateStep)
		{
			// Gates stand every 100 m from 100 m to 1900 m, and the finish is at 2000 m.
			if (Math.abs(nPosX / 1000 - gateX(nNextGate)) > gateHalf)
			{
				nPenalty += missPenalty;
				showMessage(270, 0, 1000);
				playTrackLoop(soundTitle, true);
				if (vibrateOn)
				{
					Display.getDisplay(Platform.getMidlet()).vibrate(200);
				}
			}
			nNextGate++;
		}

		// Intermediate times, compared with and keeping the best splits
		if (nSplit < aSplits.length && nPosY >= aSplits[nSplit])
		{
			// Penalties count in the split times. A faster split replaces the stored best and
			// swaps the first message for 267.
			int nTime = nClock + nPenalty;
			int nBest = getCourseScore(nSplit);
			setTimeText(nTime - nBest, 276, true);
			showMessage(266, 276, 2000);
			if (nTime < nBest)
			{
				setCourseScore(nSplit, nTime);
				nMessage = 267;
			}
			playTrackLoop(soundSelect, true);
			nSplit++;
		}

		// The finish: about 2750 points for 1:25 down to 700 for 1:55 or slower
		if (nPosY >= courseLength)
		{
			nTotal = nClock + nPenalty;
			// For example, a run of 100000 ms scores 2750 - 1025 = 1725, and the result is kept
			// within 700 to 2750.
			recordScore(nTotal, Math.max(700, Math.min(2750, interpolate(85000, nTotal, 115000, 2750, 700))));
			setTimeText(nTotal, 275, false);
			playTrackLoop(nTotal <= winTime ? soundWin : soundLose, false);
			nMessage = 0;
			nMessage2 = 0;
			nPhase = phaseFinish;
			setCountdown(2, 3000);
		}
		return true;
	}

	public void paint(Graphics g)
	{
		// The slope scrolls up past the skier, who stays high on the screen to see the gates ahead
		int nMiddle = screenWidth / 2;
		int nSkierY = screenHeight * 2 / 5;
		// Pixel row of the screen's top on the course: at 100 m the skier is 200 pixels down the
		// course.
		int nTop = nPosY / mmPerPixel - nSkierY;
		g.setColor(0xF8F8FF);
		g.fillRect(0, 0, screenWidth, screenHeight);
		snow.setPosition(0, wrapValue(-nTop, -snow.height, snow.height));
		snow.paint(g);
		snow.setPosition(0, snow.y + snow.height);
		snow.paint(g);

		// Trees every 30 m, on alternate sides
		for (int i = nTop / 60; i <= (nTop + screenHeight) / 60 + 1; i++)
		{
			tree.setPosition(i % 2 == 0 ? -8 : screenWidth - tree.width + 8, i * 60 - nTop - tree.height);
			tree.paint(g);
		}

		// Split lines in blue, the finish line in red
		for (int i = 0; i < aSplits.length; i++)
		{
			g.setColor(0x4175B1);
			g.fillRect(0, aSplits[i] / mmPerPixel - nTop, screenWidth, 2);
		}
		g.setColor(0xC03030);
		g.fillRect(0, courseLength / mmPerPixel - nTop, screenWidth, 3);

		// Gates, alternately red and blue, with a flag on each pole
		for (int i = 1; i <= gateCount; i++)
		{
			int nY = i * gateStep / mmPerPixel - nTop;
			// The poles rise 14 pixels above the gate line, so gates slightly below the screen are
			// still drawn.
			if (nY > 0 && nY < screenHeight + 16)
			{
				int nX = nMiddle + gateX(i);
				g.setColor(i % 2 == 0 ? 0xC03030 : 0x3050C0);
				g.fillRect(nX - gateHalf - 1, nY - 14, 3, 14);
				g.fillRect(nX + gateHalf - 1, nY - 14, 3, 14);
				flag.value = i % 2;
				flag.setPosition(nX - gateHalf + 2, nY - 14);
				flag.paint(g);
				flag.setPosition(nX + gateHalf - 9, nY - 14);
				flag.paint(g);
			}
		}

		skier.value = nFrame;
		skier.setPosition(nMiddle + nPosX / 1000 - skier.width / 2, nSkierY - skier.height);
		skier.paint(g);

		// The speed meter reads 100 at tuck speed.
		paintScoreBar(g, nPhase == phaseFinish ? nTotal : nClock + nPenalty, nSpeed * 100 / tuckSpeed, false, 0, 1);
		if (nPhase == phaseReady)
		{
			paintDialog(g, nMiddle, screenHeight / 5, 43, 260, 1);
		}
		else if (nPhase == phaseFinish)
		{
			paintDialog(g, nMiddle, screenHeight / 5, 262, 275, 1);
		}
		else
		{
			paintDialog(g, nMiddle, screenHeight / 5, nMessage, nMessage2, 1);
		}
		paintFooter(g, false, 0, 1);
	}

	public void handleKeyAction(int key, boolean press)
	{
		if (press && key == (softKeysSwapped ? 4194304 : 2097152))
		{
			setPaused(true);
		}
		else if (press)
		{
			// Other keys are kept as held bits until released; isFinished reads them every tick.
			nKeys |= key;
		}
		else
		{
			nKeys &= ~key;
		}
	}

	public void handlePointerDrag(int x, int y)
	{
		nDragX = x;
		nDragY = y;
	}

	// The gates swing up to 50 pixels either side of the middle
	private int gateX(int nGate)
	{
		// sin is scaled to ±10000, which gives ±50 pixels; the gate number decides the offset, so
		// the course is the same every run.
		return sin(nGate * 137) * 50 / 10000;
	}

	private void showMessage(int nTextId, int nSecondTextId, int nDelay)
	{
		nMessage = nTextId;
		nMessage2 = nSecondTextId;
		setCountdown(3, nDelay);
	}
}
