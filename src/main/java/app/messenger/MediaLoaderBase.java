/*
 * Implements image and video loading on top of one abstract load step that each subclass supplies.
 * Each public method passes in a decoder that reads the stream with the shared parser, as an image
 * or as a summary. The result is then cast to the expected type.
 */
package app.messenger;

import android.net.Uri;

import java.io.InputStream;

abstract class MediaLoaderBase implements MediaLoader {
    protected final ResponseParser2 streamLoader;

    protected MediaLoaderBase(ResponseParser2 responseParser2) {
        this.streamLoader = responseParser2;
    }

    /**
     * Each subclass supplies this step. The public methods below call it with a decoder bound to
     * streamLoader.
     */
    protected abstract <T extends BaseCommand> T load(Uri uri, StreamDecoder<T> streamDecoder);

    @Override
    public ImageResource loadImage(Uri uri) {
        return (ImageResource) load(uri, new StreamDecoder<ImageResource>() {
            @Override
            public ImageResource decode(InputStream inputStream) {
                return MediaLoaderBase.this.streamLoader.readImage(inputStream);
            }
        });
    }

    @Override
    public ReferencedCommand loadVideo(Uri uri) {
        return (ReferencedCommand) load(uri, new StreamDecoder<ReferencedCommand>() {
            @Override
            public ReferencedCommand decode(InputStream inputStream) {
                return MediaLoaderBase.this.streamLoader.readSummary(inputStream);
            }
        });
    }
}
