package jp.ralrerel.curling;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Named records in the app's private storage. A write goes to memory and reaches the record only
 * on commit(), through a temporary file renamed over it, so a write that fails before commit
 * leaves the record as it was.
 */
class Assets
{
	private static String pendingName;
	private static int pendingOffset;
	private static ByteArrayOutputStream pending;

	private static File file(String name)
	{
		return new File(CurlingView.appContext.getFilesDir(), name);
	}

	/**
	 * Makes the record as size zero bytes, unless it exists; failures are left to the first read.
	 */
	public static void open(String name, int size)
	{
		try
		{
			File record = file(name);
			if (!record.exists())
			{
				RandomAccessFile created = new RandomAccessFile(record, "rw");
				created.setLength(size);
				created.close();
			}
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * @return a stream whose bytes replace the record's from offset on, once commit() is called.
	 */
	public static DataOutputStream openOutput(String name, int offset)
	{
		pendingName = name;
		pendingOffset = offset;
		pending = new ByteArrayOutputStream();
		return new DataOutputStream(pending);
	}

	/**
	 * Makes the last openOutput's bytes part of its record.
	 */
	public static void commit() throws IOException
	{
		File record = file(pendingName);
		byte[] part = pending.toByteArray();
		byte[] data = new byte[Math.max((int) record.length(), pendingOffset + part.length)];
		if (record.exists())
		{
			DataInputStream in = new DataInputStream(new FileInputStream(record));
			in.readFully(data, 0, (int) record.length());
			in.close();
		}
		System.arraycopy(part, 0, data, pendingOffset, part.length);
		File temp = file(pendingName + ".tmp");
		FileOutputStream out = new FileOutputStream(temp);
		out.write(data);
		out.close();
		if (!temp.renameTo(record))
		{
			throw new IOException("cannot replace record " + pendingName);
		}
		pending = null;
	}

	/**
	 * @return the record read from offset on.
	 */
	public static DataInputStream openInput(String name, int offset) throws IOException
	{
		DataInputStream in = new DataInputStream(new FileInputStream(file(name)));
		in.skipBytes(offset);
		return in;
	}
}
