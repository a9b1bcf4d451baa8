/*
 * Pairs a blocking execute step that may throw IOException with success and failure callbacks.
 */
package app.messenger;

import java.io.IOException;

public interface AsyncCallback<R> {

	R execute() throws IOException;
	
	void onSuccess(R r);
	
	void onFailure(Throwable e);
}
