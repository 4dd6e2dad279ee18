package unnamed;

import javax.microedition.lcdui.Graphics;

////////////////////////////////////////
//  The bar behind a selected row     //
////////////////////////////////////////
public class Highlight extends Item
{
	public boolean active = false;          // drawn only while active
	public boolean resetAnimation = false;  // restarts the slide-in
	private long nStart = 0;

	public Highlight(int nKind)
	{
		super(nKind);
	}

	public void paint(Graphics g)
	{
		if (resetAnimation)
		{
			resetAnimation = false;
			active = true;
			nStart = Clock.time;
		}
		if (active)
		{
			// Slides in from the left edge over 200 ms
			int nShift = (int) Math.max(0, width - (Clock.time - nStart) * width / 200);
			// x is restored after painting, so the shift never builds up.
			x -= nShift;
			super.paint(g);
			x += nShift;
		}
	}
}
