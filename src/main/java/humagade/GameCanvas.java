/*
 * Runs the game loop on its own thread and passes device input to the current GameScreen. Each
 * tick, under the canvas lock, stamps Clock.time, advances Platform's state flags and updates the
 * screen's input, then repaints. Paint and the key, drag and release handlers share that lock, so
 * they never run in the middle of a tick.
 */
package humagade;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.Clock;
import unnamed.GameScreen;
import unnamed.Platform;

////////////////////////////////////////
//  The canvas and the game loop      //
////////////////////////////////////////
public class GameCanvas extends Canvas implements Runnable
{
	public GameScreen screen = null;
	public boolean running = true;
	private int nPointerX, nPointerY;

	public void run()
	{
		while (running)
		{
			synchronized (this)
			{
				Clock.time = System.currentTimeMillis();
				Platform.nextFrame();
				screen.updateInput();
			}
			repaint();
			// Blocks until the paint has run, so each tick is drawn before the sleep.
			serviceRepaints();
			try
			{
				Thread.sleep(40);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	protected void paint(Graphics g)
	{
		synchronized (this)
		{
			screen.paintScreen(g);
		}
	}

	/**
	 * Digit d is bit 4 + d, '*' 14, '#' 15, the d-pad's centre 16, the soft keys 21 and 22. The
	 * arrows are the digits 2, 4, 6 and 8.
	 */
	private int toBit(int nKeyCode)
	{
		if (nKeyCode >= KEY_NUM0 && nKeyCode <= KEY_NUM9)
		{
			// For example, KEY_NUM5 gives 1 << 9, which is 512.
			return 1 << (4 + nKeyCode - KEY_NUM0);
		}
		switch (nKeyCode)
		{
			case KEY_STAR:
				return 1 << 14;
			case KEY_POUND:
				return 1 << 15;
			case -6:
				return 1 << 21;
			case -7:
				return 1 << 22;
		}
		// Reached only for other codes; each action reuses its digit's bit, so UP gives 64, the
		// same as 2.
		switch (getGameAction(nKeyCode))
		{
			case UP:
				return 64;
			case LEFT:
				return 256;
			case RIGHT:
				return 1024;
			case DOWN:
				return 4096;
			case FIRE:
				return 65536;
		}
		// A result of 0 is dropped by key().
		return 0;
	}

	private synchronized void key(int nKeyCode, boolean bPressed)
	{
		int nBit = toBit(nKeyCode);
		if (nBit != 0)
		{
			screen.handleKey(screen.translateKey(nBit), bPressed);
		}
	}

	protected void keyPressed(int nKeyCode)
	{
		key(nKeyCode, true);
	}

	protected void keyReleased(int nKeyCode)
	{
		key(nKeyCode, false);
	}

	protected void pointerPressed(int x, int y)
	{
		nPointerX = x;
		nPointerY = y;
	}

	// A drag of 10 pixels or more is one step in its main direction
	protected synchronized void pointerDragged(int x, int y)
	{
		int dx = x - nPointerX;
		int dy = y - nPointerY;
		// For example, dx 12 and dy -5 gives handlePointer(1, 0); a tie goes vertical.
		if (Math.max(Math.abs(dx), Math.abs(dy)) >= 10)
		{
			if (Math.abs(dx) > Math.abs(dy))
			{
				screen.handlePointer(dx > 0 ? 1 : -1, 0);
			}
			else
			{
				screen.handlePointer(0, dy > 0 ? 1 : -1);
			}
			// Moving the origin means the next step needs another 10 pixels.
			nPointerX = x;
			nPointerY = y;
		}
	}

	protected synchronized void pointerReleased(int x, int y)
	{
		screen.handlePointer(0, 0);
	}

	protected void showNotify()
	{
		screen.pauseSafely(false);
	}

	protected void hideNotify()
	{
		screen.pauseSafely(true);
	}
}
