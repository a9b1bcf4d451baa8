/*
 * Volley parse error that carries the given cause.
 */
package app.messenger;

import com.android.volley.ParseError;

public class JsonError extends ParseError {
    public JsonError(Throwable e, String message) {
        super(e);
    }
}
