package com.soldevel.android.grocerygadget.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.http.HttpEntity;

/**
 * Class Description: Utils to work with HttpEntity.
 * 
 */
public final class HttpUtils
{

	/**
	 * Points a service URL at the server named by the system property "grocerygadget.server", for
	 * example "http://127.0.0.1:8765": that value replaces the scheme and authority of url, and the
	 * path and query are kept. Without the property, url is returned unchanged.
	 */
	public static String host(String url)
	{
		String server = System.getProperty("grocerygadget.server");
		if (server == null || server.length() == 0)
		{
			return url;
		}
		int path = url.indexOf('/', url.indexOf("://") + 3);
		return server.replaceAll("/+$", "") + (path == -1 ? "" : url.substring(path));
	}

	public static String toString(final HttpEntity entity) throws IllegalStateException, IOException
	{
		InputStream instream = entity.getContent();
		if (instream == null)
		{
			return "";
		}

		// Checked before the int cast below, which would otherwise wrap to a negative size.
		if (entity.getContentLength() > Integer.MAX_VALUE)
		{
			throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
		}

		String charset = "UTF-8";

		Reader reader = new InputStreamReader(instream, charset);
		// A negative length means unknown, so the buffer starts at 1024 chars.
		int i = (int) entity.getContentLength();
		if (i < 0)
		{
			i = 1024;
		}
		StringBuilder buf = new StringBuilder(i);

		try 
		{
			char[] tmp = new char[1024];
			int l;
			int sum = 0;
			boolean is_end_found = false;
			
			while ((l = reader.read(tmp)) != -1) 
			{
				// sum counts chars, not bytes, so the limit is 524288 chars. Trimming runs before
				// this chunk is appended and repeats on each read until the end marker is found.
				sum += l;
				// once the response grows large, drop the embedded base64 image data
				if(sum > 512 * 1024 && !is_end_found)
				{
					// 14 skips the 12-char key plus the closing quote and colon.
					int index1 = buf.indexOf("base64_image") + 14;
					int index2 = buf.indexOf(",\"auto_t");
					if( index2 == -1)
					{
						index2 = buf.length();
					}
					else if (index1 != 13)
					{
						is_end_found = true;
					}
					if (index1 != 13)
					{
						buf.replace(index1, index2, "null");
					}
				}
				
				
				buf.append(tmp, 0, l);
			}
		} 
		finally
		{
			 reader.close();
			 System.gc();
		}
		return buf.toString();

	}

}
