package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

////////////////////////////////////////
//  Ice hockey: a shoot-out           //
////////////////////////////////////////
public class SecondEventScreen extends GameScreen
{
	// Phases of one shot
	static private final int phaseReady = 0;
	static private final int phaseAim = 1;
	static private final int phaseWindup = 2;
	static private final int phaseFlight = 3;
	static private final int phaseResult = 4;
	static private final int phaseEnd = 5;

	// Sizes in pixels, times in milliseconds
	static private final int goalHalf = 36;
	static private final int shotClock = 4000;
	static private final int pauseTime = 1200;
	static private final int endTime = 3000;

	private int nPhase;
	private int nShot = 0;                      // even shots are the player's, odd ones the opponent's
	private int nOwnGoals = 0;
	private int nOpponentGoals = 0;
	private int aResults[] = new int[10];       // each shot's result text: 268 goal, 269 saved, 270 miss; 0 not taken
	private int nEndText = 0;

	private int nCentre;
	private int nGoalY;
	private int nShooterY;
	private int nGoalieTenths;                  // the goalie's centre, in tenths of a pixel
	private int nShooterX;
	private int nAimX;
	private int nTargetX;
	private int nDriftX;
	private int nPuckX;
	private int nPuckY;
	private int nStartX;
	private int nStartY;
	private int nSwayPhase;                     // the opponent goalie's sway, in degrees
	private int nSwaySpeed;                     // and its speed, in degrees per second
	private int nWindup;                        // the opponent shooter's wind-up time
	private boolean bLeft = false;
	private boolean bRight = false;
	private boolean bFire = false;

	private Item ice;
	private Item goalie;
	private Item shooter;
	private Item puck;
	private Item ownFlag;
	private Item opponentFlag;

	public SecondEventScreen()
	{
		nCentre = screenWidth / 2;
		nGoalY = scoreBar.height + 58;
		nShooterY = screenHeight - footerPanel.height - 46;
		ice = new Item(47);
		goalie = new Item(46);
		shooter = new Item(45);
		puck = new Item(48);
		ownFlag = new Item(4);
		ownFlag.value = currentPanel().value;
		opponentFlag = new Item(4);
		opponentFlag.value = randomIndex;
		// Starts the tick timer here so the first tick's delta stays small.
		resetTimer(2);
		setupShot();
	}

	// Keys released while the menu is open never arrive here
	public void onPause(boolean paused)
	{
		bLeft = false;
		bRight = false;
	}

	public boolean isFinished()
	{
		// Timer 1 runs from the start of the phase, timer 2 from the last tick
		hasTimerElapsed(1);
		hasTimerElapsed(2);
		int nElapsed = getTimerElapsed(1);
		// Capped at 100 ms, so after a long gap the player's goalie moves at most 10 pixels in one
		// tick.
		int nDelta = Math.min(getTimerElapsed(2), 100);
		resetTimer(2);
		if (isSaving())
		{
			// The player's goalie moves at 100 pixels a second
			moveGoalie((bRight ? nDelta : 0) - (bLeft ? nDelta : 0));
		}
		if (nPhase == phaseReady && nElapsed >= pauseTime)
		{
			// Even shots start with the player aiming, odd ones with the opponent's wind-up.
			nPhase = nShot % 2 == 0 ? phaseAim : phaseWindup;
			shooter.value = 1;
			resetTimer(1);
		}
		else if (nPhase == phaseAim)
		{
			sway(nElapsed);
			if (bFire)
			{
				shoot(nAimX);
			}
			else if (nElapsed >= shotClock)
			{
				// No shot within the clock counts as a miss.
				endShot(270);
			}
		}
		else if (nPhase == phaseWindup)
		{
			// The shooter glides from the centre to nDriftX over the wind-up and the puck goes
			// with him, so the flight starts there.
			nShooterX = interpolate(0, Math.min(nElapsed, nWindup), nWindup, nCentre, nDriftX);
			nPuckX = nShooterX;
			if (nElapsed >= nWindup)
			{
				shoot(nTargetX);
			}
		}
		else if (nPhase == phaseFlight)
		{
			// The opponent's shots fly 450 ms, the player's 300 ms against a goalie who has committed
			int nFlight = nShot % 2 == 0 ? 300 : 450;
			int nTime = Math.min(nElapsed, nFlight);
			nPuckX = interpolate(0, nTime, nFlight, nStartX, nTargetX);
			nPuckY = interpolate(0, nTime, nFlight, nStartY, nGoalY - 2);
			if (nElapsed >= nFlight)
			{
				// A puck wide of the posts misses, one that reaches the goalie is saved
				if (Math.abs(nTargetX - nCentre) > goalHalf - 4)
				{
					endShot(270);
				}
				else if (Math.abs(nTargetX - nGoalieTenths / 10) < goalie.width / 2 + 4)
				{
					goalie.value = 3;
					endShot(269);
				}
				else
				{
					endShot(268);
				}
			}
		}
		else if (nPhase == phaseResult && nElapsed >= pauseTime)
		{
			nShot++;
			// Ten shots, five each, then the round ends.
			if (nShot < aResults.length)
			{
				setupShot();
			}
			else
			{
				endRound();
			}
		}
		else if (nPhase == phaseEnd && nElapsed >= endTime)
		{
			switchScreen(0);
		}
		// A fire press only counts in the tick it arrives, so presses outside the aim phase are
		// dropped.
		bFire = false;
		return true;
	}

	public void paint(Graphics g)
	{
		int nDialogY = (nGoalY + nShooterY) / 2;

		// The ice, the crease, the goal line and the blue line
		g.setColor(0xE8F0F8);
		g.fillRect(0, 0, screenWidth, screenHeight);
		ice.paint(g);
		g.setColor(0xA0C8F0);
		g.fillArc(nCentre - 24, nGoalY - 24, 48, 48, 180, 180);
		g.setColor(0xD03030);
		g.drawLine(0, nGoalY, screenWidth, nGoalY);
		g.setColor(0x3050C0);
		g.fillRect(0, nDialogY + 14, screenWidth, 3);

		// The net and its posts, then the goalie and the shooter
		g.setColor(0x909090);
		g.drawRect(nCentre - goalHalf, nGoalY - 12, goalHalf * 2, 12);
		g.drawLine(nCentre - goalHalf, nGoalY - 6, nCentre + goalHalf, nGoalY - 6);
		g.setColor(0xD03030);
		g.fillRect(nCentre - goalHalf - 2, nGoalY - 13, 3, 14);
		g.fillRect(nCentre + goalHalf - 1, nGoalY - 13, 3, 14);
		goalie.setPosition(nGoalieTenths / 10 - goalie.width / 2, nGoalY - 20);
		goalie.paint(g);
		shooter.setPosition(nShooterX - shooter.width / 2, nShooterY);
		shooter.paint(g);

		// The aim line and its marker on the goal line, then the puck
		if (nPhase == phaseAim)
		{
			g.setColor(0xF08080);
			g.drawLine(nPuckX, nPuckY, nAimX, nGoalY);
			g.setColor(0xD03030);
			g.fillTriangle(nAimX - 4, nGoalY - 10, nAimX + 4, nGoalY - 10, nAimX, nGoalY - 3);
		}
		puck.setPosition(nPuckX - 4, nPuckY - 4);
		puck.paint(g);

		// The top bar, with the shot clock as its meter
		paintScoreBar(g, -1, nPhase == phaseAim ? 100 - getTimerElapsed(1) * 100 / shotClock : -1, false, 0, 1);

		// Both flags, the score, the opponent's name and a marker for each shot
		int nRowY = scoreBar.height + 3;
		ownFlag.setPosition(4, nRowY);
		ownFlag.paint(g);
		opponentFlag.setPosition(screenWidth - 4 - opponentFlag.width, nRowY);
		opponentFlag.paint(g);
		formatRange(275, nOwnGoals, nOpponentGoals);
		Platform.selectFontSet(3);
		int nTextPos = Platform.textIndex(112, 275);
		Platform.drawText(g, nTextPos, nCentre - Platform.textWidth(nTextPos) / 2, nRowY - 2, 20);
		Platform.selectFontSet(1);
		nTextPos = Platform.textIndex(112, nameOf(randomIndex));
		Platform.drawText(g, nTextPos, nCentre - Platform.textWidth(nTextPos) / 2, nRowY + 14, 20);
		for (int i = 0; i < aResults.length; i++)
		{
			// The player's shots from the left, the opponent's from the right
			int nX = i % 2 == 0 ? 4 + i / 2 * 9 : screenWidth - 11 - i / 2 * 9;
			if (aResults[i] != 0)
			{
				// Saved and missed shots share red.
				g.setColor(aResults[i] == 268 ? 0x30A030 : 0xD03030);
				g.fillArc(nX, nRowY + 17, 7, 7, 0, 360);
			}
			g.setColor(0x404040);
			g.drawArc(nX, nRowY + 17, 7, 7, 0, 360);
		}

		// "Get ready" with the shooter's country, "Go!", each shot's result and the final score
		if (nPhase == phaseReady)
		{
			paintDialog(g, nCentre, nDialogY, 260, nameOf(nShot % 2 == 0 ? ownFlag.value : randomIndex), 1);
		}
		else if ((nPhase == phaseAim || nPhase == phaseWindup) && getTimerElapsed(1) < 500)
		{
			paintDialog(g, nCentre, nDialogY, 261, 0, 1);
		}
		else if (nPhase == phaseResult)
		{
			paintDialog(g, nCentre, nDialogY, aResults[nShot], 0, 1);
		}
		else if (nPhase == phaseEnd)
		{
			paintDialog(g, nCentre, nDialogY, nEndText, 275, 1);
		}
		paintFooter(g, false, 0, 1);
	}

	public void handleKeyAction(int key, boolean press)
	{
		if (key == 256)
		{
			bLeft = press;
		}
		else if (key == 1024)
		{
			bRight = press;
		}
		else if (press && (key == 512 || key == 65536))
		{
			bFire = true;
		}
		else if (press && key == (softKeysSwapped ? 4194304 : 2097152))
		{
			setPaused(true);
		}
	}

	// A sideways drag steps the player's goalie 12 pixels
	public void handlePointerDrag(int x, int y)
	{
		if (isSaving())
		{
			// x times 120 tenths is 12 pixels per unit of x; moveGoalie clamps the result.
			moveGoalie(x * 120);
		}
	}

	// The player is in goal from the opponent's wind-up until the puck arrives
	private boolean isSaving()
	{
		return nShot % 2 == 1 && (nPhase == phaseWindup || nPhase == phaseFlight);
	}

	// The name text of the country with this flag frame
	private static int nameOf(int nFlag)
	{
		// Row 1 holds flag frames and row 0 the matching name texts; 0 when the flag is not found.
		for (int i = 0; i < codeTables[levelGroup][1].length; i++)
		{
			if (codeTables[levelGroup][1][i] == nFlag)
			{
				return codeTables[levelGroup][0][i];
			}
		}
		return 0;
	}

	private static int random(int nRange)
	{
		// The remainder lies strictly between -nRange and nRange, so its absolute value is 0 to
		// nRange - 1.
		return Math.abs(Platform.random.nextInt() % nRange);
	}

	/**
	 * Puts both figures in place for the next shot. The opponent's goalie gets a random sway, the
	 * opponent's shooter a random wind-up, drift and target, one target in seven wide of the posts.
	 */
	private void setupShot()
	{
		nShooterX = nCentre;
		nPuckX = nCentre;
		nPuckY = nShooterY - 6;
		nGoalieTenths = nCentre * 10;
		goalie.value = 0;
		shooter.value = 0;
		nSwayPhase = random(360);
		// Sway 60 to 139 degrees a second, wind-up 700 to 1499 ms, drift and target within 20 and
		// 30 pixels of the centre.
		nSwaySpeed = 60 + random(80);
		nWindup = 700 + random(800);
		nDriftX = nCentre - 20 + random(41);
		nTargetX = nCentre - 30 + random(61);
		if (random(7) == 0)
		{
			nTargetX = nCentre + (random(2) == 0 ? -1 : 1) * (goalHalf + 4 + random(7));
		}
		if (nShot % 2 == 0)
		{
			// On the player's shots only: puts the opponent's goalie and the aim at their start
			// positions for the ready phase, so neither jumps when aiming starts.
			sway(0);
		}
		nPhase = phaseReady;
		resetTimer(1);
	}

	// The aim sweeps past both posts, the opponent's goalie sways at his own pace
	private void sway(int nElapsed)
	{
		// At 180 degrees a second the aim starts 48 pixels left of the centre, at -90 degrees, and
		// sweeps across and back every 2 seconds, twice within the shot clock.
		nAimX = nCentre + (goalHalf + 12) * sin(nElapsed * 180 / 1000 - 90) / 10000;
		// Worked out in whole pixels, up to 24 either side of the centre, then scaled to tenths.
		nGoalieTenths = (nCentre + 24 * sin(nSwayPhase + nElapsed * nSwaySpeed / 1000) / 10000) * 10;
	}

	private void shoot(int nX)
	{
		nStartX = nPuckX;
		nStartY = nPuckY;
		nTargetX = nX;
		shooter.value = 2;
		nPhase = phaseFlight;
		resetTimer(1);
	}

	// Moves the player's goalie by a step in tenths of a pixel, between the posts
	private void moveGoalie(int nStep)
	{
		// Frame 1 moving left, 2 moving right, 0 still; a tick without a key passes 0 and resets
		// the frame.
		goalie.value = nStep < 0 ? 1 : nStep > 0 ? 2 : 0;
		// The goalie's centre can reach either post, 36 pixels from the centre, but no further.
		nGoalieTenths = Math.max((nCentre - goalHalf) * 10, Math.min((nCentre + goalHalf) * 10, nGoalieTenths + nStep));
	}

	private void endShot(int nResult)
	{
		// nShot is below 10 here, since isFinished ends the round before it reaches the array's
		// length.
		aResults[nShot] = nResult;
		if (nResult == 268 && nShot % 2 == 0)
		{
			nOwnGoals++;
		}
		else if (nResult == 268)
		{
			nOpponentGoals++;
			if (vibrateOn)
			{
				Display.getDisplay(Platform.getMidlet()).vibrate(300);
			}
		}
		// A shot that goes the player's way rings, any other ticks
		playTrackLoop((nShot % 2 == 0) == (nResult == 268) ? soundSelect : soundTitle, true);
		nPhase = phaseResult;
		resetTimer(1);
	}

	/**
	 * Records the score: 1500 points for a draw, 250 more for each goal of a win, 160 fewer for
	 * each goal of a loss (2750 for 5-0, 700 for 0-5).
	 */
	private void endRound()
	{
		int nDiff = nOwnGoals - nOpponentGoals;
		recordResult(nOwnGoals, nOpponentGoals, 1500 + nDiff * (nDiff > 0 ? 250 : 160));
		// Win, loss or draw text.
		nEndText = nDiff > 0 ? 140 : nDiff < 0 ? 141 : 142;
		playTrackLoop(nDiff > 0 ? soundWin : soundLose, false);
		if (nDiff < 0 && vibrateOn)
		{
			Display.getDisplay(Platform.getMidlet()).vibrate(300);
		}
		nPhase = phaseEnd;
		resetTimer(1);
	}
}
