/*
 * Builds Volley requests, either from a RequestConfig or without any configuration.
 */
package app.messenger;

import com.android.volley.Request;

public interface RequestFactory
{
    Request createRequestFor(final RequestConfig config);
    
    Request createRequest();
}
