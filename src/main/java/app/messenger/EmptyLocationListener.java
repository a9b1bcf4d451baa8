package app.messenger;

import com.google.android.gms.location.QJsf;

/***
 * Empty implementation of {@link QJsf}.
 *
 */
public final class EmptyLocationListener implements QJsf {

}
