package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The record store: record 1 holds the headers of the three slots (GameState.saveSlots), records
 * 2-4 the saved games of slots 0-2.
 */
public final class FileUtil
{
	private static final String	STORE_NAME	= "save";

	/**
	 * Opens the store, adding the four records when it is new.
	 */
	private static RecordStore open() throws Exception
	{
		RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
		while (store.getNumRecords() < 4)
		{
			store.addRecord(null, 0, 0);
		}
		return store;
	}

	/**
	 * Reads the slot headers into GameState.saveSlots; an empty store leaves them as they are.
	 */
	public static void loadHeaders()
	{
		try
		{
			RecordStore store = open();
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			if (data == null)
			{
				return;
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			for (int i = 0; i < 3; i++)
			{
				for (int j = 0; j < 3; j++)
				{
					GameState.saveSlots[i][j] = in.readUTF();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Writes the save of slot 0-2 into record slot+2 and the headers into record 1.
	 */
	public static void writeRecord(int slot, byte[] data)
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(out);
			for (int i = 0; i < 3; i++)
			{
				for (int j = 0; j < 3; j++)
				{
					dos.writeUTF(GameState.saveSlots[i][j]);
				}
			}
			byte[] headers = out.toByteArray();
			RecordStore store = open();
			store.setRecord(slot + 2, data, 0, data.length);
			store.setRecord(1, headers, 0, headers.length);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns record id (2-4 for the saves), or null when it can't be read.
	 */
	public static byte[] readSave(int id)
	{
		try
		{
			RecordStore store = open();
			byte[] data = store.getRecord(id);
			store.closeRecordStore();
			return data;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
