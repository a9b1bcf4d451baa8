/*
 * Each checkVersion() cancels the previous check, then starts a named thread that fetches and
 * parses the store page and posts the result back through a Handler on the main looper. The
 * listener field, shared by the caller, cancel() and the posted runnable, acts as the gate. The
 * answer is delivered only if the field still holds the listener that started that check. The
 * field is cleared before the call, so one check answers at most once.
 */
package app;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up the version of the app published on the store page of a package, on a worker thread,
 * and hands it to the listener on the main thread: the version text, or "" when it could not be
 * read. cancel() keeps a pending answer from reaching the listener.
 */
public class VersionChecker {

    public interface OnVersionListener {
        void onVersionChecked(String fetchedVersion);
    }

    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=%s&hl=en";
    /**
     * Matches a dotted version in quotes right after three opening brackets and followed by two
     * closing ones, such as [[["2.10.4"]] giving 2.10.4. At least one dot is required, so a bare
     * number does not match.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("\\[\\[\\[\"(\\d+(?:\\.\\d+)+)\"\\]\\]");

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because it is written by checkVersion and cancel and read again when the posted
     * runnable runs on the main thread.
     */
    private volatile OnVersionListener listener;
    private Thread worker;

    public void checkVersion(final String packageName, OnVersionListener versionListener) {
        cancel();
        listener = versionListener;
        // Captured so the posted runnable can compare it with the field; a later checkVersion or
        // cancel replaces the field and so turns this answer away.
        final OnVersionListener target = versionListener;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                final String version = fetchVersion(packageName);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the listener of the latest, not cancelled, check is answered.
                        if (listener == target && target != null) {
                            listener = null;
                            target.onVersionChecked(version);
                        }
                    }
                });
            }
        }, "VersionChecker");
        worker.start();
    }

    public void cancel() {
        listener = null;
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
    }

    private static String fetchVersion(String packageName) {
        try {
            Document document = Jsoup.connect(String.format(Locale.ENGLISH, STORE_URL, packageName))
                    .timeout(15000)
                    .userAgent("Mozilla/5.0")
                    .get();
            // Older page layout: a labelled "Current Version" block.
            for (Element element : document.select("div.hAyfc")) {
                if (element.text().startsWith("Current Version")) {
                    Element value = element.selectFirst("span.htlgb");
                    if (value != null && !TextUtils.isEmpty(value.text())) {
                        return value.text().trim();
                    }
                }
            }
            // Newer layout: the version sits in the page's script data.
            Matcher matcher = VERSION_PATTERN.matcher(document.html());
            if (matcher.find()) {
                return matcher.group(1);
            }
        } catch (Exception e) {
            // No network or an unknown page: no version.
        }
        // Reached when neither layout yields a version or any step throws, so the listener gets an
        // empty string rather than null.
        return "";
    }
}
