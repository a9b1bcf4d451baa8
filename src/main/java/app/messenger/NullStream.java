package app.messenger;

import java.io.OutputStream;

/**
 * An OutputStream whose write methods keep no data; the array writes only check that the
 * buffer is not null (ByteSink.checkNotNull).
 */
final class NullStream
	    extends OutputStream
	  {
	    @Override public final void write(byte [] b) {
	    ByteSink.checkNotNull(b);
	    }
	    @Override public final void write(byte [] b, int o, int l) { 
	    // Offset and length are ignored; only the array is checked for null.
	    ByteSink.checkNotNull(b); }
	    @Override public final void write(int b) {}
	    @Override public final String toString() {
	      return "ByteStreams.nullOutputStream()";
	    }
	  }
