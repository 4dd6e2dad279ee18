package unnamed;

import javax.microedition.lcdui.Graphics;

public class ThirdEventScreen extends GameScreen
{
	public void onPause(boolean paused)
	{
	}

	public boolean isFinished()
	{
		return true;
	}

	public void paint(Graphics g)
	{
	}

	public void handleKeyAction(int key, boolean press)
	{
	}

	public void handlePointerDrag(int x, int y)
	{
	}
}
