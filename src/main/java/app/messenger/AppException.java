/*
 * Checked exception that can be created empty, from a Volley network response, or wrapping a
 * cause.
 */
package app.messenger;

import com.android.volley.NetworkResponse;

public class AppException extends Exception 
{
	
	public AppException() {
		super();
	}
	public AppException(NetworkResponse fooResponse)
	{
		super();
	}
	
	public AppException(Throwable e)
	{
		super(e);
	}

	void setDelay(long delay)
	{

	}
}
