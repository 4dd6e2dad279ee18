package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

////////////////////////////////////////
//  Ice hockey: a shoot-out           //
////////////////////////////////////////
public class SecondEventScreen extends GameScreen
{
	// Phases of one shot
	static private final int nPhaseReady = 0;
	static private final int nPhaseAim = 1;
	static private final int nPhaseWindup = 2;
	static private final int nPhaseFlight = 3;
	static private final int nPhaseResult = 4;
	static private final int nPhaseEnd = 5;

	// Shots per side, the goal's half width and the puck's half width in pixels
	static private final int nShotsEach = 5;
	static private final int nGoalHalf = 36;
	static private final int nPuckHalf = 4;

	// Phase times in milliseconds
	static private final int nReadyTime = 1200;
	static private final int nShotClock = 4000;
	static private final int nOwnFlight = 300;
	static private final int nOpponentFlight = 450;
	static private final int nResultTime = 1200;
	static private final int nEndTime = 3000;

	// Text ids
	static private final int nTextGoal = 268;
	static private final int nTextSaved = 269;
	static private final int nTextMiss = 270;

	private int nPhase = nPhaseReady;
	private int nShot = 0;                      // even shots are the player's, odd ones the opponent's
	private int nOwnGoals = 0, nOpponentGoals = 0;
	private int aResults[] = new int[nShotsEach * 2];  // -1 not taken yet, 1 goal, 0 no goal
	private int nOutcome = 0;                   // the text id of the last shot's result
	private int nEndText = 0;

	private int nGoalieTenths;                  // the goalie's centre, in tenths of a pixel
	private int nShooterX, nAimX, nTargetX, nDriftX;
	private int nPuckX, nPuckY, nStartX, nStartY;
	private int nSwayPhase, nSwaySpeed;         // the opponent goalie's sway, in degrees and degrees per second
	private int nWindup;                        // the opponent shooter's wind-up time
	private boolean bLeft = false, bRight = false, bFire = false;

	private Item ice, goalie, shooter, puck, ownFlag, opponentFlag;

	public SecondEventScreen()
	{
		ice = new Item(47);
		goalie = new Item(46);
		shooter = new Item(45);
		puck = new Item(48);
		ownFlag = new Item(4);
		ownFlag.value = currentPanel().value;
		opponentFlag = new Item(4);
		opponentFlag.value = randomIndex;
		for (int i = 0; i < aResults.length; i++)
		{
			aResults[i] = -1;
		}
		resetTimer(1);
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
		int nDelta = Math.min(getTimerElapsed(2), 100);
		resetTimer(2);
		int nCentre = screenWidth / 2;
		switch (nPhase)
		{
			case nPhaseReady:
			{
				if (nElapsed >= nReadyTime)
				{
					nPhase = isOwnShot() ? nPhaseAim : nPhaseWindup;
					shooter.value = 1;
					resetTimer(1);
				}
				break;
			}
			case nPhaseAim:
			{
				sway(nElapsed);
				if (bFire)
				{
					shoot(nAimX);
				}
				else if (nElapsed >= nShotClock)
				{
					endShot(nTextMiss);
				}
				break;
			}
			case nPhaseWindup:
			{
				moveGoalie(nDelta);
				nShooterX = interpolate(0, Math.min(nElapsed, nWindup), nWindup, nCentre, nDriftX);
				nPuckX = nShooterX;
				if (nElapsed >= nWindup)
				{
					shoot(nTargetX);
				}
				break;
			}
			case nPhaseFlight:
			{
				int nFlight = nOwnFlight;
				if (!isOwnShot())
				{
					moveGoalie(nDelta);
					nFlight = nOpponentFlight;
				}
				int nTime = Math.min(nElapsed, nFlight);
				nPuckX = interpolate(0, nTime, nFlight, nStartX, nTargetX);
				nPuckY = interpolate(0, nTime, nFlight, nStartY, goalY() - 2);
				if (nElapsed >= nFlight)
				{
					endShot(judgeShot());
				}
				break;
			}
			case nPhaseResult:
			{
				if (nElapsed >= nResultTime)
				{
					nShot++;
					if (nShot < aResults.length)
					{
						setupShot();
					}
					else
					{
						endRound();
					}
				}
				break;
			}
			case nPhaseEnd:
			{
				if (nElapsed >= nEndTime)
				{
					switchScreen(0);
				}
				break;
			}
		}
		bFire = false;
		return true;
	}

	public void paint(Graphics g)
	{
		int nCentre = screenWidth / 2;
		int nGoalY = goalY();
		int nShooterY = shooterY();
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

		// The net and its posts
		g.setColor(0x909090);
		for (int i = -nGoalHalf; i <= nGoalHalf; i += 8)
		{
			g.drawLine(nCentre + i, nGoalY - 12, nCentre + i, nGoalY);
		}
		g.drawLine(nCentre - nGoalHalf, nGoalY - 12, nCentre + nGoalHalf, nGoalY - 12);
		g.drawLine(nCentre - nGoalHalf, nGoalY - 6, nCentre + nGoalHalf, nGoalY - 6);
		g.setColor(0xD03030);
		g.fillRect(nCentre - nGoalHalf - 2, nGoalY - 13, 3, 14);
		g.fillRect(nCentre + nGoalHalf - 1, nGoalY - 13, 3, 14);

		// The figures, each with his team's flag
		Item goalieFlag = isOwnShot() ? opponentFlag : ownFlag;
		Item shooterFlag = isOwnShot() ? ownFlag : opponentFlag;
		goalieFlag.setPosition(nCentre - nGoalHalf - 26, nGoalY - 14);
		goalieFlag.paint(g);
		shooterFlag.setPosition(nShooterX + 12, nShooterY + 6);
		shooterFlag.paint(g);
		goalie.setPosition(nGoalieTenths / 10 - goalie.width / 2, nGoalY - 20);
		goalie.paint(g);
		shooter.setPosition(nShooterX - shooter.width / 2, nShooterY);
		shooter.paint(g);

		// The aim line and its marker on the goal line
		if (nPhase == nPhaseAim)
		{
			g.setColor(0xF08080);
			g.drawLine(nPuckX, nPuckY, nAimX, nGoalY);
			g.setColor(0xD03030);
			g.fillTriangle(nAimX - 4, nGoalY - 10, nAimX + 4, nGoalY - 10, nAimX, nGoalY - 3);
		}
		puck.setPosition(nPuckX - nPuckHalf, nPuckY - nPuckHalf);
		puck.paint(g);

		// The top bar, with the shot clock as its meter
		int nMeter = -1;
		if (nPhase == nPhaseAim)
		{
			nMeter = 100 - getTimerElapsed(1) * 100 / nShotClock;
		}
		paintScoreBar(g, -1, nMeter, false, 0, 1);

		// Both flags, the score, the opponent's name and a marker for each shot
		int nRowY = scoreBar.height + 3;
		ownFlag.setPosition(4, nRowY);
		ownFlag.paint(g);
		opponentFlag.setPosition(screenWidth - 4 - opponentFlag.width, nRowY);
		opponentFlag.paint(g);
		formatRange(275, nOwnGoals, nOpponentGoals);
		Platform.selectFontSet(3);
		int nTextPos = Platform.textIndex(112, 275);
		Platform.drawText(g, nTextPos, nCentre - Platform.textWidth(nTextPos) / 2, nRowY - 2, Graphics.TOP | Graphics.LEFT);
		Platform.selectFontSet(1);
		nTextPos = Platform.textIndex(112, nameOf(randomIndex));
		Platform.drawText(g, nTextPos, nCentre - Platform.textWidth(nTextPos) / 2, nRowY + 14, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < aResults.length; i++)
		{
			int nX = 4 + i / 2 * 9;
			if (i % 2 == 1)
			{
				nX = screenWidth - 11 - i / 2 * 9;
			}
			g.setColor(aResults[i] == 1 ? 0x30A030 : 0xD03030);
			if (aResults[i] >= 0)
			{
				g.fillArc(nX, nRowY + 17, 7, 7, 0, 360);
			}
			g.setColor(0x404040);
			g.drawArc(nX, nRowY + 17, 7, 7, 0, 360);
		}

		// What is going on
		switch (nPhase)
		{
			case nPhaseReady:
			{
				paintDialog(g, nCentre, nDialogY, 260, nameOf(shooterFlag.value), 1);
				break;
			}
			case nPhaseAim:
			case nPhaseWindup:
			{
				if (getTimerElapsed(1) < 500)
				{
					paintDialog(g, nCentre, nDialogY, 261, 0, 1);
				}
				break;
			}
			case nPhaseResult:
			{
				paintDialog(g, nCentre, nDialogY, nOutcome, 0, 1);
				break;
			}
			case nPhaseEnd:
			{
				paintDialog(g, nCentre, nDialogY, nEndText, 275, 1);
				break;
			}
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

	// A drag steps the player's goalie sideways
	public void handlePointerDrag(int x, int y)
	{
		if (!isOwnShot() && (nPhase == nPhaseWindup || nPhase == nPhaseFlight))
		{
			nGoalieTenths += x * 120;
			clampGoalie();
		}
	}

	//
	// The round
	//
	private boolean isOwnShot()
	{
		return nShot % 2 == 0;
	}

	private int goalY()
	{
		return scoreBar.height + 58;
	}

	private int shooterY()
	{
		return screenHeight - footerPanel.height - 46;
	}

	private static int random(int nRange)
	{
		return Math.abs(Platform.random.nextInt() % nRange);
	}

	// The name text of the country with this flag frame
	private static int nameOf(int nFlag)
	{
		for (int i = 0; i < codeTables[levelGroup][1].length; i++)
		{
			if (codeTables[levelGroup][1][i] == nFlag)
			{
				return codeTables[levelGroup][0][i];
			}
		}
		return 0;
	}

	/**
	 * Puts both figures in place for the next shot. The opponent's goalie gets a random sway; the
	 * opponent's shooter a random wind-up, drift and target, one in seven of them wide.
	 */
	private void setupShot()
	{
		int nCentre = screenWidth / 2;
		nShooterX = nCentre;
		nPuckX = nCentre;
		nPuckY = shooterY() - 6;
		nGoalieTenths = nCentre * 10;
		goalie.value = 0;
		shooter.value = 0;
		if (isOwnShot())
		{
			nSwayPhase = random(360);
			nSwaySpeed = 60 + random(80);
			sway(0);
		}
		else
		{
			nWindup = 700 + random(800);
			nDriftX = nCentre - 20 + random(41);
			if (random(7) == 0)
			{
				nTargetX = nCentre + (random(2) == 0 ? -1 : 1) * (nGoalHalf + 4 + random(7));
			}
			else
			{
				nTargetX = nCentre - 30 + random(61);
			}
		}
		nPhase = nPhaseReady;
		resetTimer(1);
	}

	// The aim sweeps past both posts, the goalie sways at his own random pace
	private void sway(int nElapsed)
	{
		int nCentre = screenWidth / 2;
		nAimX = nCentre + (nGoalHalf + 12) * sin(nElapsed * 180 / 1000 - 90) / 10000;
		nGoalieTenths = (nCentre + 24 * sin(nSwayPhase + nElapsed * nSwaySpeed / 1000) / 10000) * 10;
	}

	private void shoot(int nX)
	{
		nStartX = nPuckX;
		nStartY = nPuckY;
		nTargetX = nX;
		shooter.value = 2;
		nPhase = nPhaseFlight;
		resetTimer(1);
	}

	// Keys 4 and 6 move the player's goalie at 100 pixels a second
	private void moveGoalie(int nDelta)
	{
		goalie.value = 0;
		if (bLeft && !bRight)
		{
			nGoalieTenths -= nDelta;
			goalie.value = 1;
		}
		else if (bRight && !bLeft)
		{
			nGoalieTenths += nDelta;
			goalie.value = 2;
		}
		clampGoalie();
	}

	private void clampGoalie()
	{
		int nCentre = screenWidth / 2;
		nGoalieTenths = Math.max((nCentre - nGoalHalf) * 10, Math.min((nCentre + nGoalHalf) * 10, nGoalieTenths));
	}

	// A puck wide of the posts misses, one that reaches the goalie is saved
	private int judgeShot()
	{
		if (Math.abs(nTargetX - screenWidth / 2) > nGoalHalf - nPuckHalf)
		{
			return nTextMiss;
		}
		if (Math.abs(nTargetX - nGoalieTenths / 10) < goalie.width / 2 + nPuckHalf)
		{
			goalie.value = 3;
			return nTextSaved;
		}
		return nTextGoal;
	}

	private void endShot(int nResult)
	{
		nOutcome = nResult;
		aResults[nShot] = nResult == nTextGoal ? 1 : 0;
		if (nResult == nTextGoal)
		{
			if (isOwnShot())
			{
				nOwnGoals++;
			}
			else
			{
				nOpponentGoals++;
				if (vibrateOn)
				{
					Display.getDisplay(Platform.getMidlet()).vibrate(300);
				}
			}
		}
		// A good shot for the player rings, a bad one ticks
		playTrackLoop(isOwnShot() == (nResult == nTextGoal) ? soundSelect : soundTitle, true);
		nPhase = nPhaseResult;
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
		formatRange(275, nOwnGoals, nOpponentGoals);
		if (nDiff > 0)
		{
			nEndText = 140;
			playTrackLoop(soundWin, false);
		}
		else
		{
			nEndText = nDiff < 0 ? 141 : 142;
			playTrackLoop(soundLose, false);
			if (nDiff < 0 && vibrateOn)
			{
				Display.getDisplay(Platform.getMidlet()).vibrate(300);
			}
		}
		nPhase = nPhaseEnd;
		resetTimer(1);
	}
}
