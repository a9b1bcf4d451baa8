/*
 * Wraps a MIME type string given at construction, refusing null, and returns it unchanged from
 * getType; subclasses supply the rest of MimeDescriptor.
 */
package app.messenger;

public abstract class MimeType implements MimeDescriptor{
    private final String mimeType;

    public MimeType(final String mimeType) {
        if(mimeType == null) {
            throw new IllegalArgumentException("MIME type may not be null");
        }
        // The whole string is kept, so getType returns it exactly as passed, including any part
        // after the slash.
        this.mimeType = mimeType;
        final int index = mimeType.indexOf('/');
        if(index != -1) {
            mimeType.substring(0, index);
            mimeType.substring(index + 1);
        }
    }

    @Override
    public String getType() {
        return mimeType;
    }
}
