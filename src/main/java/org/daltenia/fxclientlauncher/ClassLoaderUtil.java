/*
 * Reads a whole classpath resource into a byte array through the class loader of the nested Dummy
 * class, in 1000-byte chunks. The error flag decides whether any failure raises an Error or yields
 * null.
 */
package org.daltenia.fxclientlauncher;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Utility that reads resources from the classpath through the class loader of the launcher.
 */
public class ClassLoaderUtil
{
	static class Dummy
	{
	}

	public static byte[] readFileExecute(String fileName, boolean error)
	{
		try
		{
			ClassLoader cl = Dummy.class.getClassLoader();
			InputStream in = cl.getResourceAsStream(fileName);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			while (true)
			{
				int maxn = 1000;
				byte[] portion = new byte[maxn];
				int n = in.read(portion);
				// A short read writes only its n bytes, and -1 ends the loop. A missing resource
				// gives a null stream, so it fails like any other error.
				if (n == maxn)
					bos.write(portion);
				else if (n < 0)
				{
					bos.close();
					in.close();
					return bos.toByteArray();
				}
				else
				{
					bos.write(portion, 0, n);
				}
			}
		}
		catch (Throwable t)
		{
			if (error)
				throw new Error(t);
			else
				return null;
		}
	}
}
