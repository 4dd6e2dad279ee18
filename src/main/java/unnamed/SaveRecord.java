/*
 * Keeps a save in a single RMS record store, in the record with id 1, which holds the whole
 * payload. Writers encode values into a byte array and replace that record, adding it when the
 * store is still empty, while readers decode from its start. A closed or unopened store is
 * reopened, and created if absent, on the next read or write. Failures never throw out of this
 * class: they set error, and reads then return zeros or leave the caller's array as it was.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

////////////////////////////////////////
//  One saved record: an RMS store    //
////////////////////////////////////////
public class SaveRecord
{
	/**
	 * No method here clears it, so once set it stays true for this object.
	 */
	public boolean error = false;   // set by any failure
	private String sName;
	private RecordStore store = null;

	public SaveRecord(int nIndex)
	{
		this(Platform.getRecordPrefix() + nIndex, true);
	}

	private SaveRecord(String sStoreName, boolean bCreate)
	{
		sName = sStoreName;
		reopen(bCreate);
	}

	// Opens the store; with bCreate false only an existing one
	public static SaveRecord open(String sStoreName, boolean bCreate)
	{
		return new SaveRecord(sStoreName, bCreate);
	}

	public static void delete(String sStoreName)
	{
		try
		{
			RecordStore.deleteRecordStore(sStoreName);
		}
		catch (Exception e)
		{
		}
	}

	private void reopen(boolean bCreate)
	{
		try
		{
			// With bCreate false a missing store fails here, leaving store null and error set.
			store = RecordStore.openRecordStore(sName, bCreate);
		}
		catch (Exception e)
		{
			store = null;
			error = true;
		}
	}

	public boolean isOpen()
	{
		return store != null;
	}

	public void close()
	{
		try
		{
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			error = true;
		}
		// Cleared even when closing fails, so the next read or write calls reopen.
		store = null;
	}

	// The record's bytes; a closed store opens again on use
	private DataInputStream read()
	{
		if (store == null)
		{
			reopen(true);
		}
		try
		{
			// Record ids start at 1, and the first addRecord in write gives the store's only
			// record that id.
			return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		}
		catch (Exception e)
		{
			error = true;
			// An empty stream makes every reader below take nothing, so their arrays keep their
			// prior contents.
			return new DataInputStream(new ByteArrayInputStream(new byte[0]));
		}
	}

	private void write(ByteArrayOutputStream out)
	{
		if (store == null)
		{
			reopen(true);
		}
		try
		{
			byte[] aData = out.toByteArray();
			// A fresh store has no record 1 yet, so setRecord would fail there.
			if (store.getNumRecords() == 0)
			{
				store.addRecord(aData, 0, aData.length);
			}
			else
			{
				store.setRecord(1, aData, 0, aData.length);
			}
		}
		catch (Exception e)
		{
			error = true;
		}
	}

	public int readInt(int nIndex)
	{
		// Stays 0 if the record holds fewer than 4 bytes.
		int[] aValue = new int[1];
		readInts(nIndex, aValue);
		return aValue[0];
	}

	public boolean readBoolean(int nIndex)
	{
		byte[] aValue = new byte[1];
		readBytes(nIndex, aValue);
		return aValue[0] != 0;
	}

	// Reads as many values as the record holds, at most the array's length
	public void readInts(int nIndex, int[] aValues)
	{
		DataInputStream in = read();
		try
		{
			// Big-endian, 4 bytes each: a 10-byte record fills only the first two entries.
			for (int i = 0; i < aValues.length && in.available() >= 4; i++)
			{
				aValues[i] = in.readInt();
			}
		}
		catch (Exception e)
		{
			error = true;
		}
	}

	public void readBytes(int nIndex, byte[] aValues)
	{
		DataInputStream in = read();
		try
		{
			// Copies at most the record's length, so a 1-byte record leaves later entries
			// untouched.
			in.read(aValues, 0, Math.min(aValues.length, in.available()));
		}
		catch (Exception e)
		{
			error = true;
		}
	}

	public void writeInt(int nIndex, int nValue)
	{
		writeInts(nIndex, new int[] { nValue }, 1);
	}

	public void writeBoolean(int nIndex, boolean bValue)
	{
		writeBytes(nIndex, new byte[] { (byte) (bValue ? 1 : 0) }, 1);
	}

	public void writeInts(int nIndex, int[] aValues, int nCount)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		try
		{
			for (int i = 0; i < nCount; i++)
			{
				// If nCount exceeds the array length this throws, error is set, and the values
				// encoded so far are still written.
				data.writeInt(aValues[i]);
			}
		}
		catch (Exception e)
		{
			error = true;
		}
		// Replaces the whole record: writeInt(0, 7) leaves exactly the bytes 00 00 00 07.
		write(out);
	}

	public void writeBytes(int nIndex, byte[] aValues, int nCount)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(aValues, 0, nCount);
		write(out);
	}
}
