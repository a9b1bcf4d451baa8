/*
 * Builds a UrlInfo from a single page download: fetch connects with jsoup, then fills each field
 * from its preferred tag and, when that is empty, from a fallback, resolving image and page
 * addresses against the page. isValid decides afterwards whether the result is worth showing.
 * Every failure, from an empty address to a timeout or an unreadable page, becomes a null result
 * rather than an exception.
 */
package app.messenger;

import android.content.Context;
import android.text.TextUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Reads a web page and takes its link preview from the Open Graph tags (og:title, og:description,
 * og:image, og:url), falling back to the page title, the description meta tag and the first image.
 */
public final class UrlInfoFetcher {
    private static final int TIMEOUT_MS = 15000;

    private UrlInfoFetcher() {
    }

    /**
     * Fetches the page; returns null if it cannot be read.
     *
     * @param followRedirects whether redirects are followed or the first answer is used
     */
    public static UrlInfo fetch(Context context, String url, boolean followRedirects) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String address = url.startsWith("http://") || url.startsWith("https://") ? url : "http://" + url;
        try {
            Document doc = Jsoup.connect(address)
                    .timeout(TIMEOUT_MS)
                    .followRedirects(followRedirects)
                    .userAgent("Mozilla/5.0 (Linux; Android)")
                    .get();
            String title = meta(doc, "og:title");
            if (TextUtils.isEmpty(title)) {
                title = doc.title();
            }
            String description = meta(doc, "og:description");
            if (TextUtils.isEmpty(description)) {
                description = meta(doc, "description");
            }
            String image = metaAbs(doc, "og:image");
            if (TextUtils.isEmpty(image)) {
                Element img = doc.selectFirst("img[src]");
                image = img != null ? img.absUrl("src") : "";
            }
            String canonical = metaAbs(doc, "og:url");
            if (TextUtils.isEmpty(canonical)) {
                Element link = doc.selectFirst("link[rel=canonical][href]");
                // With neither og:url nor a canonical link, the requested address (with any added
                // scheme) stands as the page address, not the one reached through redirects.
                canonical = link != null ? link.absUrl("href") : address;
            }
            return new UrlInfo(title, description, image, canonical);
        } catch (Exception e) {
            return null;
        }
    }

    /** A preview needs at least a title and an image to download. */
    public static boolean isValid(UrlInfo info) {
        return info != null && !TextUtils.isEmpty(info.getTitle()) && !TextUtils.isEmpty(info.getDownloadUrl());
    }

    private static String meta(Document doc, String name) {
        // Matches either attribute form, property= or name=, and takes the first such tag in
        // document order; a missing tag gives an empty string, so callers only test for emptiness.
        Element e = doc.selectFirst("meta[property=" + name + "], meta[name=" + name + "]");
        return e != null ? e.attr("content").trim() : "";
    }

    private static String metaAbs(Document doc, String name) {
        Element e = doc.selectFirst("meta[property=" + name + "], meta[name=" + name + "]");
        return e != null ? e.absUrl("content") : "";
    }
}
