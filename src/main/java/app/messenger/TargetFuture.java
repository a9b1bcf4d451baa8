/*
 * Type that is both a Future of R and an ImageTarget of R.
 */
package app.messenger;

import java.util.concurrent.Future;

public interface TargetFuture<R> extends Future<R>, ImageTarget<R> {}
