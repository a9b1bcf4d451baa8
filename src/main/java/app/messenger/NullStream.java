package app.messenger;

import java.io.OutputStream;

/**
 * An OutputStream whose write methods keep no data; the array writes pass the whole buffer to
 * ByteSink.purge.
 */
final class NullStream
	    extends OutputStream
	  {
	    @Override public final void write(byte [] b) {
	    ByteSink.purge(b);
	    }
	    @Override public final void write(byte [] b, int o, int l) { 
	    // Offset and length are ignored, so the whole array reaches purge.
	    ByteSink.purge(b); }
	    @Override public final void write(int b) {}
	    @Override public final String toString() {
	      return "ByteStreams.nullOutputStream()";
	    }
	  }
