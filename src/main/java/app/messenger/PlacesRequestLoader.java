/*
 * Fetches a URI over HttpURLConnection, decodes the body with the given StreamDecoder and turns a
 * missing or unsuccessful result into an exception; load rethrows I/O failures unchecked.
 */
package app.messenger;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class PlacesRequestLoader extends MediaLoaderBase
{
	PlacesRequestLoader(ResponseParser2 parser)
	{
		super(parser);
	}
	
	@Override
	protected <T extends BaseCommand> T load(Uri uri, StreamDecoder<T> contentParser)
	{
		try
		{
			return loadOrThrow(uri, contentParser);
		}
		catch(IOException e)
		{
			// The loader interface declares no checked exceptions; the failure goes on unchecked.
			throw new java.io.UncheckedIOException(e);
		}
	}

	private <T extends BaseCommand> T loadOrThrow(Uri uri, StreamDecoder<T> contentParser) throws IOException
	{
		HttpURLConnection conn   = null;
		InputStream       is     = null;
		T                 result = null;
		
		URL url         = new URL(uri.toString());
		try
		{
			conn            = (HttpURLConnection)url.openConnection();
			if(conn != null)
			{
				// Both timeouts are 15 seconds, so a stalled server ends in an IOException instead
				// of blocking indefinitely.
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				is = conn.getInputStream();
				result = contentParser.decode(is);
			}
		}
		finally
		{
			// The connection is released before the result is checked, whether decoding returned
			// or threw.
			if(conn != null) conn.disconnect();
			if(is != null)   is.close();
		}
		
		// a missing response or a failed status is reported as an API error
		if(isError(result, result != null ? result.source : null))
		{
			String message = result != null ? result.name : null;
			throw new StreamException(message == null ? "Unknown Places Api Error" : message);
		}
		return result;
	}
	
	/**
	 * True for a null response, a null source context, or a context whose isSuccess is false.
	 */
	private static <T extends BaseCommand> boolean isError(T response, CommandContext context)
	{
		return ((response == null) || (context == null) || (!context.isSuccess()));
	}
}
