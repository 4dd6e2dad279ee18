package unnamed;

////////////////////////////////////////
//  The name field: text slot 206     //
////////////////////////////////////////
public class TextInput extends Layer
{
	// Letters of the digit keys 0 to 9, pressed again within a second to cycle
	static private final String[] aKeyLetters = { " 0", ".-1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };

	private int nInputMode = 0;     // 0: the first letter is a capital
	private int nLastKey = -1;
	private long nLastTime = 0;
	private int nLetter = 0;

	private TextInput()
	{
		super(LABEL);
		setText(112, 206);
	}

	public static Layer create(Layer parent)
	{
		return add(parent, new TextInput());
	}

	public void setInputMode(int nNewMode)
	{
		nInputMode = nNewMode;
	}

	/**
	 * Digit keys type letters, '*' deletes the last one. The text is kept zero-terminated within
	 * the slot.
	 */
	public void handleKey(int nKey)
	{
		int nPos = Platform.textIndex(112, 206);
		// Room up to the next slot, less one byte for the terminator.
		int nCapacity = Platform.textIndex(112, 207) - 1 - nPos;
		int nLength = Platform.readText(nPos).length();
		if (nKey == 16384)
		{
			if (nLength > 0)
			{
				GameScreen.textBuffer[nPos + nLength - 1] = 0;
			}
			// The next digit then starts a new letter.
			nLastKey = -1;
			refresh();
			return;
		}
		int nDigit = -1;
		for (int d = 0; d < 10; d++)
		{
			// Digit keys are single bits: 1 << 4 is 0 and 1 << 13 is 9.
			nDigit = nKey == 1 << (4 + d) ? d : nDigit;
		}
		if (nDigit < 0)
		{
			return;
		}
		String sLetters = aKeyLetters[nDigit];
		// Cycling rewrites the last letter, so it still works when the field is full.
		if (nKey == nLastKey && Clock.time - nLastTime < 1000 && nLength > 0)
		{
			// The same key again: the last letter moves on
			nLetter = (nLetter + 1) % sLetters.length();
			nLength--;
		}
		else if (nLength < nCapacity)
		{
			nLetter = 0;
		}
		else
		{
			return;
		}
		char cLetter = sLetters.charAt(nLetter);
		// In mode 0 the first letter stays a capital while it cycles, since nLength is 0 again.
		if (nInputMode == 0 && nLength == 0)
		{
			cLetter = Character.toUpperCase(cLetter);
		}
		GameScreen.textBuffer[nPos + nLength] = (byte) cLetter;
		GameScreen.textBuffer[nPos + nLength + 1] = 0;
		nLastKey = nKey;
		nLastTime = Clock.time;
		refresh();
	}
}
