/*
 * Background thread that copies text read from an input stream to an output stream in 1024-byte
 * chunks. It stops at end of stream, on an I/O error, or once killmenow is set. The flag is
 * checked only after a read returns, so a read that is blocking is not interrupted by it.
 */
package com.melvitro.horizons;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

public class TelnetReader extends Thread
{
	public volatile boolean killmenow = false;
	private InputStream in;
	private PrintStream out;

	public TelnetReader(InputStream in, OutputStream out)
	{
		this.in = in;
		this.out = new PrintStream(out);
	}

	@Override
	public void run()
	{
		try
		{
			byte[] buff = new byte[1024];
			int ret_read = 0;

			do
			{
				ret_read = in.read(buff);
				if(ret_read > 0)
				{
					String line = new String(buff, 0, ret_read);
					out.print(line);
				}
			}
			while (ret_read > 0 && !killmenow);
		}
		catch (IOException e)
		{
			System.err.println("Exception while reading socket:" + e.getMessage());
		}
	}
}
