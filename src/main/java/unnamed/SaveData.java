/*
 * Persists a fixed array of 30 scores in one RMS record store named at construction. open must run
 * before save, load or isEmpty, since they all use the store field. save writes the scores as
 * consecutive 4-byte big-endian ints and load reads them back in the same order from record 1.
 * Errors are printed and otherwise ignored.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveData
{
	private RecordStore store = null;
	private String name;
	public int[] scores = null;
	public boolean modified;
	
	
	public SaveData(String name) 
	{
		this.name = name;
		modified = false;
		scores = new int[30];
	}
	
	public final void open() 
	{
		try
		{
			store = RecordStore.openRecordStore(name, true);
		}
		catch(RecordStoreException re) 
		{
			re.printStackTrace();
		}
	}
	
	public final void close() 
	{
		try
		{
			store.closeRecordStore();
		}
		catch(RecordStoreException re) 
		{
			re.printStackTrace();
		}
	}
	
	public final void save() 
	{
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(byteOut);
		
		try
		{
			for(int i = 0; i < scores.length; i++)
				dataOut.writeInt(scores[i]);
			
			dataOut.flush();
		}
		catch(IOException ioe) 
		{
			ioe.printStackTrace();
		}
		
		byte[] data = byteOut.toByteArray();
		try
		{
			// The first save adds the record, which on a fresh store gets ID 1; later saves
			// overwrite record 1, the ID load reads.
			if(isEmpty()) 
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
		}
		catch(RecordStoreException re) 
		{
			re.printStackTrace();
		}
		
		try
		{
			dataOut.close();
			byteOut.close();
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
		}
	}

	public final boolean isEmpty()
	{
		// If getNumRecords fails, the store is reported empty, so save would add a new record
		// instead of overwriting.
		boolean ret = true;
		
		try
		{
			if(store.getNumRecords() > 0) 
				ret = false;
			else
				ret = true;
		}
		catch(RecordStoreException re) 
		{
			re.printStackTrace();
		}
		
		return ret;
	}
	
	public final void load()
	{
		try
		{
			byte[] data = store.getRecord(1);
			ByteArrayInputStream byteIn = new ByteArrayInputStream(data, 0, data.length);
			DataInputStream dataIn = new DataInputStream(byteIn);
			
			for(int i = 0; i < scores.length; i++)
				scores[i] = dataIn.readInt();
			
			dataIn.close();
			byteIn.close();
		}
		catch(Exception ioe) 
		{
			ioe.printStackTrace();
		}
	}
}
