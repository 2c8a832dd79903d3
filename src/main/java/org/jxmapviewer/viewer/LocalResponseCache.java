package org.jxmapviewer.viewer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Keeps each GET response, such as a map tile, as one plain file directly in CHACHE_DIR and serves
 * it from there the next time it is asked for.
 */
public class LocalResponseCache extends ResponseCache
{
	/**
	 * Under the user's home folder, so cached files outlive each run.
	 */
	public static final File CHACHE_DIR = new File(System.getProperty("user.home"), ".mapRides");

	static
	{
		CHACHE_DIR.mkdirs();
	}

	public static void installResponseCache()
	{
		// Sets the default for the whole JVM, so every caching URLConnection in the process goes
		// through this class, not only tiles.
		ResponseCache.setDefault(new LocalResponseCache());
	}

	private static File getCacheFile(URI uri) throws UnsupportedEncodingException
	{
		return new File(CHACHE_DIR, URLEncoder.encode(uri.toString(), "UTF-8"));
	}

	@Override
	public CacheResponse get(URI uri, String rqstMethod, Map<String, List<String>> rqstHeaders)
			throws IOException
	{
		final File file = getCacheFile(uri);
		// A stored file is served with no age or header check.
		if (!rqstMethod.equals("GET") || !file.isFile())
			return null;
		return new CacheResponse()
		{
			@Override
			public Map<String, List<String>> getHeaders()
			{
				// The null key holds the status line, which HttpURLConnection reads as the
				// response code, so every hit is a 200.
				return Collections.singletonMap(null, Collections.singletonList("HTTP/1.1 200 OK"));
			}

			@Override
			public InputStream getBody() throws IOException
			{
				return new FileInputStream(file);
			}
		};
	}

	@Override
	public CacheRequest put(URI uri, URLConnection conn) throws IOException
	{
		// Only GETs are stored, matching get.
		if (!((HttpURLConnection) conn).getRequestMethod().equals("GET"))
			return null;
		final File file = getCacheFile(uri);
		// "Delete map tiles" removes the folder, so it is made again for the next tile.
		CHACHE_DIR.mkdirs();
		// The file exists from here on; abort deletes it if the download fails.
		final OutputStream out = new FileOutputStream(file);
		return new CacheRequest()
		{
			@Override
			public OutputStream getBody()
			{
				return out;
			}

			@Override
			public void abort()
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
				}
				// Closed first, as the file is still open for writing.
				file.delete();
			}
		};
	}
}
