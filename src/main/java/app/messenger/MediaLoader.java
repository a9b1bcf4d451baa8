/*
 * Turns a content URI into an ImageResource for a picture or a ReferencedCommand for a video.
 */
package app.messenger;

import android.net.Uri;

/**
 * Loads the description of a media item from a URI: an image, or a video's summary.
 */
interface MediaLoader {

    ImageResource loadImage(Uri uri);

    ReferencedCommand loadVideo(Uri uri);
}
