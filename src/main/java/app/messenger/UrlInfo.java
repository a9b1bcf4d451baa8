/*
 * Immutable holder of four preview strings set once through the constructor. UrlInfoFetcher passes
 * the found image address as downloadUrl and the page address as imageUrl, so the argument order
 * must be kept.
 */
package app.messenger;

/**
 * What a link preview shows of a web page: its title and description, the image to download for the
 * thumbnail, and the page's canonical address.
 */
public class UrlInfo {
    private final String title;
    private final String description;
    private final String downloadUrl;
    private final String imageUrl;

    /**
     * Stores the values as given, with no null or empty checks; the fetcher supplies an empty
     * string for any part it could not find.
     */
    public UrlInfo(String title, String description, String downloadUrl, String imageUrl) {
        this.title = title;
        this.description = description;
        this.downloadUrl = downloadUrl;
        this.imageUrl = imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /** Absolute address of the preview image. */
    public String getDownloadUrl() {
        return downloadUrl;
    }

    /** Canonical address of the page itself. */
    public String getImageUrl() {
        return imageUrl;
    }
}
