/*
 * Hosts an HTML editor page from the app assets inside a WebView and drives it entirely through
 * JavaScript calls on its global RE object. Every Java setter builds a javascript: string and
 * passes it to runJavascript. Until the page reports itself loaded, runJavascript reposts that
 * string every 100 ms. The page talks back by navigating to custom-scheme URLs, which
 * EditorWebViewClient intercepts. Height-change URLs go to TextChangeListener, and state URLs are
 * parsed into TextFormat values for DecorationChangeListener. Getter-style calls such as getHtml
 * only trigger page code and return nothing here.
 */
package com.miraria.globalmessenger.ui.screen.groupware.htmleditor;


import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * <p>
 * Visually similar to a web view, this {@link android.view.View} presents a formattable text
 * editor. Features include support for different font sizes, text colors and background images.
 * </p>
 * <p>
 * Under the hood this {@link android.view.View} is a {@link android.webkit.WebView} that provides
 * the content.
 * </p>
 * <p>
 * Methods are provided for setting the html for the editor.
 * </p>
 * <p>
 * {@link RichEditor.TextChangeListener} provides a simple callback
 * for when the height of the editor content has changed.
 * </p>
 */
public class RichEditor extends WebView {

    /**
     * Set only in onPageFinished: true when the finished URL is the editor asset, false for any
     * other page. While false, every runJavascript call keeps retrying.
     */
    public boolean editorLoaded = false;

    /**
     * Receives height-change notifications from the page; null means they are dropped.
     */
    private TextChangeListener textChangeListener;

    /**
     * Receives parsed formatting state from the page; null means state URLs are consumed silently.
     */
    private DecorationChangeListener decorationChangeListener;

    /**
     * Told the outcome of every onPageFinished, not just the first one.
     */
    private InitialLoadListener initialLoadListener;

    public RichEditor(Context context) {
        this(context, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public RichEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        // The clients are installed before loadUrl so that the asset's onPageFinished reaches
        // EditorWebViewClient and sets editorLoaded.
        super(context, attrs, defStyleAttr);

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        getSettings().setJavaScriptEnabled(true);

        WebChromeClient webChromeClient = new WebChromeClient();
        setWebChromeClient(webChromeClient);
        setWebViewClient(createWebViewClient());

        // applyGravity runs after this, but its scripts only queue until the page finishes
        // loading.
        loadUrl("file:///android_asset/html_editor/editor.html");

        applyGravity(context, attrs);
    }

    /**
     * Called from the RichEditor constructor, so a subclass override runs before the subclass's
     * own constructor body and fields.
     */
    protected EditorWebViewClient createWebViewClient() {
        return new EditorWebViewClient();
    }

    public RichEditor(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    private void applyGravity(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.gravity});
        // Returns -1 when gravity is absent, which matches no case. Only these exact values are
        // recognised: CENTER sends both alignments, and a combination such as top|left (0x33)
        // sends nothing.
        int gravity = typedArray.getInt(0, -1);
        switch (gravity) {
            case Gravity.CENTER:
                runJavascript("javascript:RE.setVerticalAlign(\"middle\")");
                runJavascript("javascript:RE.setTextAlign(\"center\")");
                break;
            case Gravity.CENTER_HORIZONTAL:
                runJavascript("javascript:RE.setTextAlign(\"center\")");
                break;
            case Gravity.LEFT:
                runJavascript("javascript:RE.setTextAlign(\"left\")");
                break;
            case Gravity.TOP:
                runJavascript("javascript:RE.setVerticalAlign(\"top\")");
                break;
            case Gravity.RIGHT:
                runJavascript("javascript:RE.setTextAlign(\"right\")");
                break;
            case Gravity.BOTTOM:
                runJavascript("javascript:RE.setVerticalAlign(\"bottom\")");
                break;
            case Gravity.CENTER_VERTICAL:
                runJavascript("javascript:RE.setVerticalAlign(\"middle\")");
                break;
        }
        // The TypedArray from obtainStyledAttributes must be recycled after use.
        typedArray.recycle();
    }

    public void getHtml() {
        try {
            // No value comes back to Java; the catch only covers queueing the script.
            runJavascript("javascript:RE.getHtml();");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 에디터의 세로 크기를 설정한다.
     *
     * @param px 세로의 크기
     */
    public void setEditorHeight(int px) {
        // The int becomes a CSS length, e.g. 320 becomes '320px'; setEditorWidth and
        // setEditorFontSize use the same form.
        runJavascript("javascript:RE.setHeight('" + px + "px');");
    }

    /**
     * 에디터의 가로 크기를 설정한다.
     *
     * @param px 가로의 크기
     */
    public void setEditorWidth(int px) {
        runJavascript("javascript:RE.setWidth('" + px + "px');");
    }

    /**
     * 에디터의 텍스트 색상을 설정한다.
     *
     * @param color 텍스트의 색상
     */
    public void setEditorFontColor(int color) {
        // The alpha channel is discarded by toHexColor, so a translucent color arrives opaque.
        String hex = toHexColor(color);
        runJavascript("javascript:RE.setBaseTextColor('" + hex + "');");
    }

    /**
     * 에디터의 백그라운드 색상을 설정한다.
     *
     * @param color 백그라운드의 색상
     */
    public void setEditorBackgroundColor(int color) {
        // Changes only the native WebView background, not anything inside the page.
        setBackgroundColor(color);
    }

    /**
     * 에디터의 백그라운드 이미지를 설정한다.
     *
     * @param drawable 설정할 drawable
     */
    @Override
    public void setBackground(Drawable drawable) {
        // The drawable is rasterised, encoded to base64 and embedded as a PNG data URL. The bitmap
        // is recycled after encoding, so only the string is kept.
        Bitmap bitmap = BitmapUtils.toBitmap(drawable);
        String encodedString = BitmapUtils.encodeToBase64(bitmap);
        bitmap.recycle();
        runJavascript("javascript:RE.setBackgroundImage('url(data:image/png;base64," + encodedString + ")');");
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
    }

    /**
     * 에디터의 백그라운드 이미지를 설정한다.
     *
     * @param resourceId drawable 파일의 resource id
     */
    @Override
    public void setBackgroundResource(int resourceId) {
        Bitmap bitmap = BitmapUtils.loadBitmap(getContext(), resourceId);
        String encodedString = BitmapUtils.encodeToBase64(bitmap);
        bitmap.recycle();
        runJavascript("javascript:RE.setBackgroundImage('url(data:image/png;base64," + encodedString + ")');");
    }

    /**
     * 에디터의 백그라운드 이미지를 설정한다.
     *
     * @param url 백그라운드 이미지의 url
     */
    public void setBackground(String url) {
        // The URL is placed as is inside url(...) within a single-quoted JavaScript literal.
        runJavascript("javascript:RE.setBackgroundImage('url(" + url + ")');");
    }

    /**
     * 에디터의 텍스트 크기를 설정한다.
     *
     * @param px 텍스트의 크기
     */
    public void setEditorFontSize(int px) {
        runJavascript("javascript:RE.setBaseFontSize('" + px + "px');");
    }

    @Override public void setPadding(int left, int top, int right, int bottom) {
        // The view's own padding is set first, then the same values are sent as CSS pixels.
        super.setPadding(left, top, right, bottom);
        runJavascript("javascript:RE.setPadding('" + left + "px', '" + top + "px', '" + right + "px', '" + bottom + "px');");
    }

    @Override public void setPaddingRelative(int start, int top, int end, int bottom) {
        // Start and end map straight to left and right, whatever the layout direction.
        setPadding(start, top, end, bottom);
    }

    public void setPlaceholder(String placeholder) {
        runJavascript("javascript:RE.setPlaceholder('" + placeholder + "');");
    }

    public void setHtml(String contents) {
        try {
            if(contents == null) {
                // A null value clears the editor instead of sending the text "null".
                contents = "";
            }
            // Form-encoding keeps quotes and newlines from breaking the single-quoted literal; a
            // space arrives as "+", e.g. "a b" becomes "a+b".
            runJavascript("javascript:RE.setHtml('" + URLEncoder.encode(contents, "UTF-8") + "');");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void setInputEnabled(Boolean inputEnabled) {
        // The Boolean is concatenated as true or false, and null as the literal null.
        runJavascript("javascript:RE.setInputEnabled(" + inputEnabled + ")");
    }

    /**
     * 폰트의 크기를 설정한다.
     * @param size 폰트의 크기(1 ~ 7)
     */
    public void setFontSize(int size) {
        if (size > 7 || size < 1) {
            // An out-of-range size is only logged; the call below still sends it.
            Log.e("RichEditor", "Font size should have a value between 1-7");
        }
        runJavascript("javascript:RE.setFontSize('" + size + "');");
    }

    public void setTextColor(int color) {
        runJavascript("javascript:RE.prepareInsert();");
        String hex = toHexColor(color);
        runJavascript("javascript:RE.setTextColor('" + hex + "');");
    }

    public void setTextBackgroundColor(int color) {
        runJavascript("javascript:RE.prepareInsert();");
        String hex = toHexColor(color);
        runJavascript("javascript:RE.setTextBackgroundColor('" + hex + "');");
    }

    public void setHeading(int heading) {
        runJavascript("javascript:RE.setHeading('" + heading + "');");
    }

    public void setOnTextChangeListener(TextChangeListener listener) {
        textChangeListener = listener;
    }

    public void setOnDecorationChangeListener(DecorationChangeListener listener) {
        decorationChangeListener = listener;
    }

    public void setOnInitialLoadListener(InitialLoadListener listener) {
        initialLoadListener = listener;
    }

    private void dispatchState(String state) {
        String decodedState = state.replaceFirst(STATE_SCHEME, "").toUpperCase(Locale.ENGLISH);
        final List<TextFormat> types = new ArrayList<>();
        TextFormat valToSearch = null;
        for (TextFormat type: TextFormat.values()) {
            valToSearch = type;
            // Matching is by substring, so "BOLD,H1" yields [BOLD, H1], and a state naming
            // UNORDEREDLIST also adds ORDEREDLIST.
            if (TextUtils.indexOf(decodedState, valToSearch.name()) != -1) {
                types.add(type);
            }
        }


        if (decorationChangeListener != null) {
            decorationChangeListener.onStateChanged(decodedState, types);
        }
    }

    private void evaluateJs(String Js) {
        // On KitKat and later the script is evaluated with no result callback; older versions load
        // it as a javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(Js, null);
        } else {
            loadUrl(Js);
        }
    }

    /**
     * 에디터가 로드 된 시점에 자바스크립트를 실행한다
     *
     * @param javascript 수행 할 자바스크립트
     */
    protected void runJavascript(final String javascript) {
        // Each pending call reschedules itself every 100 ms with no limit until editorLoaded is
        // true, then runs once.
        if (editorLoaded) {
            evaluateJs(javascript);
        } else {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    runJavascript(javascript);
                }
            }, 100);
        }
    }

    private String toHexColor(int color) {
        // Keeps the low 24 bits, e.g. 0x80FF8800 becomes "#FF8800".
        return String.format("#%06X", (0xFFFFFF & color));
    }

    private void notifyHeightChanged() {
        if (textChangeListener != null) {
            textChangeListener.onHeightChanged();
        }
    }

    /**
     * Each name is searched for inside the upper-cased state string, so names must stay in upper
     * case.
     */
    public enum TextFormat {
        BOLD, ITALIC, SUBSCRIPT, SUPERSCRIPT, STRIKETHROUGH, UNDERLINE,
        H1, H2, H3, H4, H5, H6,
        ORDEREDLIST, UNORDEREDLIST,
        JUSTIFYCENTER, JUSTIFYFULL, JUSTUFYLEFT, JUSTIFYRIGHT
    }

    public interface TextChangeListener {

        void onHeightChanged();

    }

    public interface InitialLoadListener {

        /**
         * The argument is whether the finished page was the editor asset.
         */
        void onEditorLoaded(boolean editorLoaded);
    }

    public interface DecorationChangeListener {

        /**
         * The text is the upper-cased state without its scheme, together with every TextFormat
         * whose name appears in it.
         */
        void onStateChanged(String text, List<TextFormat> types);
    }


    protected class EditorWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Matched case-insensitively against the exact asset URL that the constructor loads.
            RichEditor.this.editorLoaded = url.equalsIgnoreCase("file:///android_asset/html_editor/editor.html");

            if (initialLoadListener != null) {
                initialLoadListener.onEditorLoaded(editorLoaded);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String decode;
            try {
                // The decoded form is used only for state URLs. If decoding throws, returning
                // false lets the WebView load the URL normally.
                decode = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // No handling
                return false;
            }

            // The height callback matches anywhere in the raw URL and is tested first; a state URL
            // must start with its scheme. Returning true stops the WebView from navigating.
            if (TextUtils.indexOf(url, CALLBACK_SCHEME) >= 0) {
                notifyHeightChanged();
                return true;

            } else if (TextUtils.indexOf(url, STATE_SCHEME) == 0) {
                dispatchState(decode);
                return true;

            } else {
                // Any other URL gets default WebViewClient behaviour.
                return super.shouldOverrideUrlLoading(view, url);
            }
        }
    }

    private static final String STATE_SCHEME = "re-state://";

    private static final String CALLBACK_SCHEME = "re-callback_heightchanged://";

}
