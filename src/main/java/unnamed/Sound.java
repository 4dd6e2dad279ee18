/*
 * Turns bit-packed ringtone data into standard MIDI files and plays them on a fixed set of MMAPI
 * channels. load runs decode, which walks the data with the bits cursor and yields note and length
 * pairs, then toMidi, and stores the file with its loop count under the returned id. init must run
 * before play, since it sizes the per-channel arrays; play replaces whatever a channel holds. Ids
 * are Vector positions, so after reset they count from 0 again.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

////////////////////////////////////////
//  Tunes: ringtone data played as    //
//  MIDI through the host's MMAPI     //
////////////////////////////////////////
public final class Sound
{
	// Beats per minute of the 32 tempo codes
	static private final int[] aTempo = { 25, 28, 31, 35, 40, 45, 50, 56, 63, 70, 80, 90, 100, 112, 125, 140, 160, 180, 200, 225, 250, 285, 320,
	                                      355, 400, 450, 500, 565, 635, 715, 800, 900 };

	/**
	 * Parallel to aLoops: the same index gives a tune's MIDI bytes and its loop count.
	 */
	static private Vector aTunes = new Vector();       // MIDI files, by id
	static private Vector aLoops = new Vector();
	static private Player[] aPlayers = new Player[0];  // one per channel
	static private int[] aPlaying = new int[0];        // the tune on each channel

	static private byte[] aBits;
	static private int nBit;

	private static int bits(int nCount)
	{
		int nValue = 0;
		for (int i = 0; i < nCount; i++, nBit++)
		{
			// Most significant bit first: bit 10 is bit 5 of byte 1, counting from the low end.
			nValue = (nValue << 1) | ((aBits[nBit >> 3] >> (7 - (nBit & 7))) & 1);
		}
		return nValue;
	}

	/**
	 * Decodes a bit-packed ringtone (command part 02 4A 3A, then a basic or temporary song) into
	 * pairs of MIDI note (0 for a rest) and length in milliseconds.
	 */
	static int[] decode(byte[] aData)
	{
		aBits = aData;
		// Skips the first two bytes of the command part.
		nBit = 8 * 2;
		bits(7);                      // the sound command
		int nSongType = bits(3);
		if (nSongType == 1)
		{
			bits(6 * bits(4));        // the title
		}
		int nScale = 1;
		int nBpm = 63;
		Vector aNotes = new Vector();
		for (int nPatterns = bits(8); nPatterns > 0; nPatterns--)
		{
			bits(3 + 2);              // pattern header and id
			int nLoop = bits(4);
			int nCount = bits(8);
			int nFirst = aNotes.size();
			for (int i = 0; i < nCount; i++)
			{
				// Codes 0, 6 and 7 consume only these 3 bits.
				switch (bits(3))
				{
					case 1:
					{
						int nNote = bits(4);
						// 240000 / bpm is a whole note in ms, and each step of the 3-bit code
						// halves it: at the default 63 bpm a whole note is 3809 ms and code 2
						// gives 952.
						int nLength = 240000 / nBpm >> bits(3);
						int nDots = bits(2);
						// Code 1 adds half, 2 adds three quarters, 3 takes a third off: 952
						// becomes 1428, 1666 or 634.
						nLength = nDots == 1 ? nLength * 3 / 2 : nDots == 2 ? nLength * 7 / 4 : nDots == 3 ? nLength * 2 / 3 : nLength;
						// A in the first scale is 440 Hz, MIDI note 69
						aNotes.addElement(new int[] { nNote == 0 ? 0 : 59 + nNote + 12 * nScale, nLength });
						break;
					}
					case 2:
					{
						nScale = bits(2);
						break;
					}
					case 3:
					{
						bits(2);      // style
						break;
					}
					case 4:
					{
						nBpm = aTempo[bits(5)];
						break;
					}
					case 5:
					{
						bits(4);      // volume
						break;
					}
				}
			}
			// A pattern loops nLoop more times; 15 (for ever) plays once
			int nLast = aNotes.size();
			// With nLoop 2 the pattern's notes are appended twice, so it sounds three times.
			for (int l = 0; l < nLoop && nLoop < 15; l++)
			{
				for (int n = nFirst; n < nLast; n++)
				{
					aNotes.addElement(aNotes.elementAt(n));
				}
			}
		}
		int[] aResult = new int[aNotes.size() * 2];
		for (int i = 0; i < aNotes.size(); i++)
		{
			aResult[i * 2] = ((int[]) aNotes.elementAt(i))[0];
			aResult[i * 2 + 1] = ((int[]) aNotes.elementAt(i))[1];
		}
		return aResult;
	}

	// A standard MIDI file, one track, 1 tick a millisecond
	static byte[] toMidi(int[] aNotes)
	{
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		int nDelay = 0;
		for (int i = 0; i < aNotes.length; i += 2)
		{
			// Rests emit no event; their time adds to the delay before the next note-on.
			if (aNotes[i] == 0)
			{
				nDelay += aNotes[i + 1];
				continue;
			}
			writeDelta(track, nDelay);
			track.write(0x90);
			track.write(aNotes[i]);
			track.write(100);
			// The note-off comes once the note's length in ticks has passed.
			writeDelta(track, aNotes[i + 1]);
			track.write(0x80);
			track.write(aNotes[i]);
			track.write(0);
			nDelay = 0;
		}
		writeDelta(track, nDelay);
		track.write(0xFF);
		track.write(0x2F);
		track.write(0);
		byte[] aTrack = track.toByteArray();
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// Format 0 with one track and 0x01F4 = 500 ticks per quarter note, which at MIDI's default
		// 120 beats per minute makes a tick one millisecond.
		byte[] aHeader = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0x01, (byte) 0xF4, 'M', 'T', 'r', 'k' };
		file.write(aHeader, 0, aHeader.length);
		// Track length as 4 big-endian bytes.
		for (int s = 24; s >= 0; s -= 8)
		{
			file.write(aTrack.length >> s);
		}
		file.write(aTrack, 0, aTrack.length);
		return file.toByteArray();
	}

	private static void writeDelta(ByteArrayOutputStream out, int nTicks)
	{
		// Variable-length quantity: 7 bits per byte, high groups first with bit 7 set, so 200
		// becomes 81 48; only values under 2^28 fit.
		for (int s = 21; s > 0; s -= 7)
		{
			if (nTicks >> s != 0)
			{
				out.write(0x80 | (nTicks >> s) & 0x7f);
			}
		}
		out.write(nTicks & 0x7f);
	}

	public static int load(byte[] aData, int nType, int nLoops, boolean bPrefetch)
	{
		aTunes.addElement(toMidi(decode(aData)));
		aLoops.addElement(new Integer(nLoops));
		return aTunes.size() - 1;
	}

	public static void init(int nChannels)
	{
		aPlayers = new Player[nChannels];
		aPlaying = new int[nChannels];
	}

	public static void reset()
	{
		stopAll();
		aTunes.removeAllElements();
		aLoops.removeAllElements();
	}

	public static void play(int nTune, int nChannel) throws Exception
	{
		stopChannel(nChannel);
		aPlayers[nChannel] = Manager.createPlayer(new ByteArrayInputStream((byte[]) aTunes.elementAt(nTune)), "audio/midi");
		aPlaying[nChannel] = nTune;
		// The count must be set before start, as a started player rejects it.
		aPlayers[nChannel].setLoopCount(((Integer) aLoops.elementAt(nTune)).intValue());
		aPlayers[nChannel].start();
	}

	public static void stop(int nTune)
	{
		for (int c = 0; c < aPlayers.length; c++)
		{
			// aPlaying keeps a tune's id after its channel stops; stopChannel does nothing on an
			// empty channel.
			if (aPlaying[c] == nTune)
			{
				stopChannel(c);
			}
		}
	}

	public static void stopAll()
	{
		for (int c = 0; c < aPlayers.length; c++)
		{
			stopChannel(c);
		}
	}

	private static void stopChannel(int nChannel)
	{
		if (aPlayers[nChannel] != null)
		{
			// A closed player can't start again, so play always creates a new one.
			aPlayers[nChannel].close();
			aPlayers[nChannel] = null;
		}
	}
}
