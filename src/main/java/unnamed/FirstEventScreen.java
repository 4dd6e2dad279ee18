package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

////////////////////////////////////////
//  Event 1: ski jumping (course 42)  //
////////////////////////////////////////
public class FirstEventScreen extends GameScreen
{
	// Phases of the round
	static private final int phaseReady = 0;
	static private final int phaseInrun = 1;
	static private final int phaseFlight = 2;
	static private final int phaseResult = 3;

	// Timing in milliseconds
	static private final int inrunTime = 2500;
	static private final int takeoffWindow = 440;
	static private final int maxAirTime = 4000;

	// Flight: height above the slope in units of 1/150 pixel, balance in 1/100 degree
	static private final int launchHeight = 4000;
	static private final int maxBalance = 4500;
	static private final int steadyRange = 2000;

	// Distances in tenths of a metre, the K-point at 120 m
	static private final int kPoint = 1200;

	private int nPhase = phaseReady;
	private int nMessage = 0;
	private int nTakeoff = -1;  // accuracy 0 to 100, -1 until pressed
	private int nLanding = -1;  // accuracy 0 to 100, -1 until pressed
	private int nHeight = 0;
	private int nBalance = 0;
	private int nBalanceSum = 0;
	private int nAirTime = 0;
	private int nDistance = 0;
	private boolean bUpHeld = false;
	private boolean bDownHeld = false;
	private boolean bFell = false;
	private Item jumper = new Item(50);
	private Item background = new Item(52);

	/**
	 * Everything starts here and not on the state's first tick: resuming from the in-event menu
	 * also enters state 20.
	 */
	public FirstEventScreen()
	{
		// Fire is ignored for the first 500 ms, because onFire starts the run only once timer 1's
		// elapsed time is no longer negative.
		setCountdown(1, 500);
	}

	public void onPause(boolean paused)
	{
		// Releases are lost while the menu is open
		bUpHeld = false;
		bDownHeld = false;
	}

	public boolean isFinished()
	{
		if (nMessage != 0 && hasTimerElapsed(3))
		{
			nMessage = 0;
		}
		// hasTimerElapsed updates the value that getTimerElapsed reads.
		hasTimerElapsed(1);
		int nElapsed = getTimerElapsed(1);
		if (nPhase == phaseInrun && nElapsed >= inrunTime)
		{
			// Off the edge; a take-off pressed in time lifts the jumper now
			nPhase = phaseFlight;
			// For example, a take-off of 80 starts the flight at 4000 + 2000 = 6000 units, which
			// is 40 pixels above the slope.
			nHeight = launchHeight + Math.max(0, nTakeoff) * 25;
			resetTimer(1);
			resetTimer(2);
		}
		else if (nPhase == phaseFlight)
		{
			updateFlight();
		}
		else if (nPhase == phaseResult && nElapsed >= 0)
		{
			// The 3000 ms countdown set by finishJump has run out.
			switchScreen(0);
		}
		return true;
	}

	/**
	 * One step of the flight: the balance tips over on its own and with a steady gust, 2 and 8
	 * push it back. The further off balance, the faster the jumper sinks to the slope.
	 */
	private void updateFlight()
	{
		hasTimerElapsed(2);
		// The step is capped at 80 ms so that a stall never moves the jump in one leap.
		int nDelta = Math.min(80, getTimerElapsed(2));
		resetTimer(2);
		// sin is scaled to ±10000, so the gust stays within ±2000 and changes slowly with air
		// time.
		int nWind = sin(nAirTime / 5 + 60) * 2000 / 10000;
		int nInput = (bDownHeld ? 1 : 0) - (bUpHeld ? 1 : 0);
		// Tilt feeds on itself and drifts away from 0 unless a key pushes it back. In a 40 ms tick
		// a balance of 1000 grows by 50, while a held key moves it by 280.
		nBalance += nBalance * nDelta / 800 + nWind * nDelta / 1000 + nInput * 7000 * nDelta / 1000;
		nBalance = Math.max(-maxBalance, Math.min(maxBalance, nBalance));
		nHeight -= sinkRate() * nDelta / 1000;
		nAirTime += nDelta;
		// nBalanceSum holds the tilt times ms, divided by 100; finishJump turns it back into the
		// average tilt.
		nBalanceSum += Math.abs(nBalance) * nDelta / 100;
		if (nHeight <= 0 || nAirTime >= maxAirTime)
		{
			finishJump();
		}
	}

	// Height units lost per second
	private int sinkRate()
	{
		// For example, level flight sinks 1800 units a second (12 pixels), and full tilt (4500)
		// sinks 3150.
		return 1800 + Math.abs(nBalance) * 3 / 10;
	}

	private void finishJump()
	{
		nHeight = 0;
		// Distance depends only on air time: 3000 ms gives 300 + 900 = 1200, the K-point, and the
		// 4000 ms limit gives 150 m.
		nDistance = 300 + nAirTime * 3 / 10;
		// This scores the average tilt against steadyRange: an average of 1000 scores 50, and an
		// average of 2000 or more scores 0.
		int nSteady = Math.max(0, 100 - nBalanceSum * 100 / nAirTime * 100 / steadyRange);
		// A landing that was never pressed (-1) or scored under 25 is a fall, and so is a tilt
		// beyond 3000.
		bFell = nLanding < 25 || Math.abs(nBalance) > 3000;
		// 2.3 points a metre around the K-point, up to 60 style points
		int nScore = 1840 + (nDistance - kPoint) * 23 / 10;
		if (bFell)
		{
			nScore /= 2;
		}
		else
		{
			nScore += nLanding * 3 + nSteady * 3;
		}
		nScore = Math.max(0, nScore);
		// The second value maps scores 1500 to 2760 onto 700 to 2750 and is never below 100.
		recordScore(nScore, Math.max(100, interpolate(1500, nScore, 2760, 700, 2750)));
		setDistanceText(275, 0, nDistance, 0, true);
		setDistanceText(276, 0, nScore, 0, false);
		playTrackLoop(bFell ? soundLose : soundWin, false);
		if (vibrateOn)
		{
			Display.getDisplay(Platform.getMidlet()).vibrate(300);
		}
		nPhase = phaseResult;
		setCountdown(1, 3000);
	}

	private void showMessage(int nTextId, int nTime)
	{
		nMessage = nTextId;
		setCountdown(3, nTime);
	}

	private void onFire()
	{
		hasTimerElapsed(1);
		if (nPhase == phaseReady && getTimerElapsed(1) >= 0)
		{
			nPhase = phaseInrun;
			resetTimer(1);
			showMessage(261, 700);
			playTrackLoop(soundTitle, true);
		}
		else if (nPhase == phaseInrun && nTakeoff < 0)
		{
			// Full marks within 40 ms of the edge, nothing from 440 ms off
			int nError = inrunTime - getTimerElapsed(1);
			nTakeoff = Math.max(0, Math.min(100, 100 - (nError - 40) / 4));
			if (nError > takeoffWindow)
			{
				showMessage(263, 1000);
			}
		}
		else if (nPhase == phaseFlight && nTakeoff < 0 && nAirTime < takeoffWindow)
		{
			// A late take-off still lifts a little
			nTakeoff = Math.max(0, Math.min(100, 100 - (nAirTime - 40) / 4));
			nHeight += nTakeoff * 25;
		}
		else if (nPhase == phaseFlight && nLanding < 0)
		{
			// Best in the last 250 ms before touching down, nothing from 750 ms early
			int nToGo = nHeight * 1000 / sinkRate();
			nLanding = Math.max(0, Math.min(100, 100 - (nToGo - 250) / 5));
		}
	}

	// The landing slope's surface under x
	private int slopeY(int x, int nEdgeX, int nEdgeY)
	{
		// The slope's top lies 4000 / 150 = 26 pixels below the edge, so a flight that starts at
		// launchHeight starts level with the edge.
		int nTopY = nEdgeY + launchHeight / 150;
		if (x < nEdgeX + 12)
		{
			return interpolate(nEdgeX, x, nEdgeX + 12, nTopY, nTopY + 5);
		}
		if (x < screenWidth - 24)
		{
			return interpolate(nEdgeX + 12, x, screenWidth - 24, nTopY + 5, screenHeight - 34);
		}
		return interpolate(screenWidth - 24, x, screenWidth, screenHeight - 34, screenHeight - 31);
	}

	public void paint(Graphics g)
	{
		int nEdgeX = screenWidth * 3 / 8;
		int nEdgeY = screenHeight * 2 / 5;
		int nStartY = scoreBar.height + 16;
		g.setColor(0xF0F4FF);
		g.fillRect(0, 0, screenWidth, screenHeight);
		background.paint(g);

		// The in-run tower, its track and the landing slope with the K-point mark
		g.setColor(0x8090A0);
		g.fillTriangle(0, nStartY, nEdgeX, nEdgeY, 0, nEdgeY);
		g.fillRect(0, nEdgeY, nEdgeX, screenHeight - nEdgeY);
		g.setColor(0xFFFFFF);
		g.fillRect(0, nStartY - 2, 2, 3);
		g.drawLine(0, nStartY - 1, nEdgeX, nEdgeY - 1);
		g.drawLine(0, nStartY - 2, nEdgeX, nEdgeY - 2);
		for (int x = nEdgeX; x < screenWidth; x++)
		{
			int nSurfaceY = slopeY(x, nEdgeX, nEdgeY);
			g.setColor(0xFFFFFF);
			g.drawLine(x, nSurfaceY, x, screenHeight);
			g.setColor(0x607080);
			g.drawLine(x, nSurfaceY, x, nSurfaceY + 1);
		}
		// The mark sits where the jumper is after 3000 ms in the air, the air time that lands
		// exactly at 120 m.
		int nKX = nEdgeX + 3000 * (screenWidth - 12 - nEdgeX) / maxAirTime;
		g.setColor(0xE02020);
		g.fillRect(nKX - 1, slopeY(nKX, nEdgeX, nEdgeY) - 2, 3, 5);

		// The jumper: feet at (x, y), skis drawn nAngle degrees below the horizontal
		int x, y;
		int nAngle = 30 + nBalance / 100;
		if (nPhase < phaseFlight)
		{
			int nRun = nPhase == phaseReady ? 0 : Math.min(inrunTime, getTimerElapsed(1));
			// The run is quadratic in time, so the jumper speeds up and covers a quarter of the
			// track in the first half of the run.
			x = 8 + nRun * nRun / (inrunTime * inrunTime / 100) * (nEdgeX - 8) / 100;
			y = interpolate(0, x, nEdgeX, nStartY, nEdgeY) - 2;
			nAngle = atan((nEdgeY - nStartY) * 10000 / nEdgeX);
			jumper.value = 0;
		}
		else
		{
			// The jumper's x is proportional to air time and reaches screenWidth - 12 at
			// maxAirTime.
			x = nEdgeX + nAirTime * (screenWidth - 12 - nEdgeX) / maxAirTime;
			y = slopeY(x, nEdgeX, nEdgeY) - nHeight / 150;
			jumper.value = bFell ? 3 : nLanding >= 0 ? 2 : 1;
		}
		jumper.setPosition(x - jumper.width / 2, y - jumper.height);
		jumper.paint(g);
		g.setColor(0x202020);
		g.drawLine(x - cos(nAngle) * 11 / 10000, y - sin(nAngle) * 11 / 10000, x + cos(nAngle) * 11 / 10000, y + sin(nAngle) * 11 / 10000);

		// Top bar: the run-up progress, then how steady the flight is
		int nMeter = -1;
		if (nPhase == phaseInrun)
		{
			nMeter = Math.min(100, getTimerElapsed(1) * 100 / inrunTime);
		}
		else if (nPhase == phaseFlight)
		{
			// The meter reaches 0 at a tilt of steadyRange or more.
			nMeter = Math.max(0, 100 - Math.abs(nBalance) * 100 / steadyRange);
		}
		paintScoreBar(g, -1, nMeter, false, 0, 1);

		if (nPhase == phaseReady)
		{
			paintDialog(g, screenWidth / 2, screenHeight / 2, 42, 260, 1);
		}
		else if (nPhase == phaseResult)
		{
			paintDialog(g, screenWidth / 2, screenHeight / 2 - 20, bFell ? 264 : 262, 275, 1);
			paintDialog(g, screenWidth / 2, screenHeight / 2 + 20, 274, 276, 1);
		}
		else if (nMessage != 0)
		{
			paintDialog(g, screenWidth / 2, screenHeight / 2, nMessage, 0, 1);
		}
		paintFooter(g, false, 0, 1);
	}

	public void handleKeyAction(int key, boolean press)
	{
		// The key bits are those of GameCanvas.toBit: 64 and 4096 are 2 and 8, 512 is 5, 65536 is
		// the d-pad centre, and 2097152 and 4194304 are the soft keys.
		if (key == 64)
		{
			bUpHeld = press;
		}
		else if (key == 4096)
		{
			bDownHeld = press;
		}
		else if (press && (key == 512 || key == 65536))
		{
			onFire();
		}
		else if (press && key == (softKeysSwapped ? 4194304 : 2097152))
		{
			setPaused(true);
		}
	}

	public void handlePointerDrag(int x, int y)
	{
		// A drag up or down nudges the balance like a tap of 2 or 8
		if (nPhase == phaseFlight)
		{
			// y is -1, 0 or 1. One step moves the balance by 600, about two 40 ms ticks of a held
			// key.
			nBalance += y * 600;
		}
	}
}
