/*
 * A WebView rich-text editor that sits inside a vertically scrolling parent and keeps horizontal
 * drags for itself. A touch listener watches drags that start in the top half of the view. Once a
 * drag moves sideways past the touch slop while staying within the slop vertically, it tells the
 * parent to stop intercepting and sets a flag that holds until the finger lifts. Vertical
 * overscroll is cut by passing zero vertical values to the base class.
 */
package com.miraria.globalmessenger.ui.screen.groupware.htmleditor;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class NestScrollRichEditor extends RichEditor {
    private float touchStartX;
    private float touchStartY;
    /**
     * Set once a horizontal drag has claimed the gesture; while true the listener skips all
     * checks, and only ACTION_UP clears it.
     */
    private boolean scrollIntercepted;

    // 세로 방향의 오버스크롤은 막는다.
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Both the vertical delta and the vertical position are forced to 0, so the base computes
        // a vertical result of 0 while horizontal values pass through unchanged.
        return super.overScrollBy(deltaX, 0, scrollX, 0, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    public NestScrollRichEditor(Context context) {
        this(context, null, 0);
    }


    public NestScrollRichEditor(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NestScrollRichEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        // defStyleAttr is not forwarded; the two-argument base constructor picks the default
        // WebView style.
        super(context, attrs);
        // Slop is in pixels for this display and is compared against raw coordinate differences
        // below.
        final float touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getHeight() / 2 is integer division, e.g. a 401 px view tests y < 200. The start
                // point is only recorded by an ACTION_DOWN that lands in this top half.
                if (!scrollIntercepted && event.getY() < getHeight() / 2) {                                      //  스크롤과 wrapper view의 상태가 접속되었다는 flag를 생성하여 검사한다.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            touchStartX = event.getX();
                            touchStartY = event.getY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Example with slop 24: dx 30 and dy 10 claims the gesture; dx 30 and
                            // dy 30 leaves it to the parent.
                            if (Math.abs(event.getY() - touchStartY) < touchSlop &&          // 스크롤을 하고 있는 최소한의 상태라면, 부모 뷰가 스크롤 상태를 가로채지 않도록 해야 한다.
                                    Math.abs(event.getX() - touchStartX) > touchSlop) {
                                getParent().requestDisallowInterceptTouchEvent(true);        // 부모 뷰에게 스크롤을 가로채지 않도록
                                scrollIntercepted = true;
                            }
                            break;
                    }
                }
                if (event.getAction() == MotionEvent.ACTION_UP ) {
                    scrollIntercepted = false;
                }
                // Returning false lets the WebView keep handling every event, so editing and caret
                // taps still work.
                return false;
            }
        });
    }

    /**
     * Call this method to fetch the coordinates of the caret from javascript.
     */
    public void getCaretPosition() {
        // Bypasses runJavascript's wait for editorLoaded and discards any return value; only the
        // page side acts on the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript("javascript:RE.getCaretClientPosition()", null);

        } else {
            loadUrl("javascript:RE.getCaretClientPosition()");

        }
    }
}
