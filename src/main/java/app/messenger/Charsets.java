/*
 * Holds the US-ASCII charset, looked up once as a shared constant.
 */
package app.messenger;

import java.nio.charset.Charset;

/**
 * Charset constants.
 */
public final class Charsets {
    public static final Charset ASCII = Charset.forName("US-ASCII");
}
