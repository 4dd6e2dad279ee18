package unnamed;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class SoundTest
{
	/**
	 * The horn: after the command bytes 02 4A and the sound command, song type 001 with no title,
	 * one pattern of three instructions: tempo code 14 (125 bpm), scale 0, then note 12 (B) as a
	 * quarter: MIDI 71 for 60000 / 125 = 480 ms.
	 */
	@Test
	public void ringtoneBytesDecodeToNotesAndLengths()
	{
		byte[] aHorn = { 2, 74, 58, 64, 4, 0, 7, 28, -125, -120, 0 };
		// The expected array alternates MIDI note and length in milliseconds, one pair per note.
		assertArrayEquals(new int[] { 71, 480 }, Sound.decode(aHorn));

		// The bell: nine instructions, notes 1 (C) as a dotted sixteenth first, up to a last eighth
		byte[] aBell = { 2, 74, 58, 64, 4, 0, 19, 28, -126, 49, 51, 18, 113, 55, 18, -79, 73, 22, 0, 0 };
		// A dotted sixteenth at 125 bpm is 480 / 4 × 1.5 = 180 ms; the closing eighth is 480 / 2 =
		// 240 ms.
		assertArrayEquals(new int[] { 60, 180, 68, 180, 62, 180, 70, 180, 64, 180, 72, 240 }, Sound.decode(aBell));
	}
}
