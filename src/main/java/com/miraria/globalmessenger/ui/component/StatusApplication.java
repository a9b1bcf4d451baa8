/*
 * Shows an application status line whose visibility and text depend on an int state plus two
 * flags. showDisconnected sets state 1 and showConnecting sets state 2, and while either holds,
 * updateStatus changes nothing on screen. State 0 is restored by updateStatus when the connection
 * has stopped, and by restoreState, which also hides the view.
 */
package com.miraria.globalmessenger.ui.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.miraria.bravotalk.R;

public class StatusApplication extends AppCompatTextView {

    private int state;
    private boolean finishedTask;
    private boolean loadedContact;
    public StatusApplication(Context context) {
        this(context, null, 0);
    }

    public StatusApplication(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StatusApplication(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
    }

    public void showConnecting(){
        // The view stays visible only when the previous state was 1. From any other state the text
        // is set but the view is hidden, so a second call in a row hides it.
        boolean found = state == 1;
        state = 2;
        setVisibility(found ? VISIBLE : GONE);
        setText(R.string.chat_status_app_connecting);
    }

    public void updateStatus(boolean connectStopped, boolean isBackgroundThreadRunning){
        // finishedTask is overwritten from isBackgroundThreadRunning, and it later decides which
        // branch restoreState takes.
        finishedTask = isBackgroundThreadRunning;
        if(connectStopped){
            state = 0;
        }

        if(state != 1 && state != 2) {
            if (isBackgroundThreadRunning) {
                setVisibility(GONE);
            } else {
                setVisibility(VISIBLE);
                if(loadedContact){
                    setText(R.string.chat_status_app_contact_list_loading);
                }else{
                    setText(R.string.chat_status_app_room_list_loading);
                }
            }
        }
    }

    public void showDisconnected(){
        state = 1;
        setVisibility(VISIBLE);
        setText(R.string.chat_status_app_disconnected);
    }

    public void setFinishedTask(boolean finishedTask) {
        this.finishedTask = finishedTask;
    }

    public void setLoadedContact(boolean loadedContact) {
        this.loadedContact = loadedContact;
    }

    /**
     * Both branches hide the view and reset state to 0; the loading text is also prepared only
     * when finishedTask is false.
     */
    public void restoreState() {
        if(finishedTask){
            state = 0;
            setVisibility(GONE);
        }else{
            setVisibility(GONE);
            state = 0;
            if(loadedContact){
                setText(R.string.chat_status_app_contact_list_loading);
            }else{
                setText(R.string.chat_status_app_room_list_loading);
            }
        }
    }
}
