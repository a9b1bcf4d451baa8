/*
 * A vertical RecyclerView that lists room members through UserListAdapter and can cap its own
 * measured height. The constructor reads the cap from styled attributes and then wires the adapter
 * so that row taps reach whichever UserSelectListener was set with setDelegate. The adapter
 * callback reads the delegate field at tap time, so the delegate may be set or replaced after
 * construction.
 */
package com.miraria.globalmessenger.ui.screen.messenger.user_in_room;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miraria.globalmessenger.GlideHelper;
import com.miraria.globalmessenger.Styleable;
import com.miraria.globalmessenger.provider.RosterUser;

import java.util.Vector;

public class UserListInRoomView extends RecyclerView {

    private LinearLayoutManager layoutManager;

    private UserSelectListener delegate;

    private UserListAdapter adapter;

    private int maxHeight;


    public UserListInRoomView(Context context) {
        this(context, null, 0);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // When maxHeight is positive and the parent offers more, the height spec is clamped to
        // maxHeight and keeps the parent's mode. For example, an AT_MOST 900px spec with maxHeight
        // 400 becomes AT_MOST 400.
        int hSpecSize = MeasureSpec.getSize(heightSpec);
        if (hSpecSize > maxHeight && maxHeight > 0) {
            int hSpecMode = MeasureSpec.getMode(heightSpec);
            heightSpec = MeasureSpec.makeMeasureSpec(maxHeight, hSpecMode);
        }
        super.onMeasure(widthSpec, heightSpec);
    }

    public void setDelegate(UserSelectListener delegate) {
        this.delegate = delegate;
    }

    public void setUserList(Vector<RosterUser> userList) {
        adapter.setUsers(userList);
    }

    public UserListInRoomView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserListInRoomView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, Styleable.UserListInRoomView);
        // Index 0 is the first attribute of the styleable array; when it is absent, -1 turns the
        // cap off in onMeasure.
        maxHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();

        adapter = new UserListAdapter(context, GlideHelper.getGlideRequests(context), new UserListAdapter.AdapterUserListener() {
            @Override
            public void onUserSelected(RosterUser user) {
                if (delegate != null) {
                    delegate.onUserSelected(user);
                }
            }
        });
        layoutManager = new LinearLayoutManager(context, VERTICAL, false);
        setLayoutManager(layoutManager);
        setAdapter(adapter);
    }


    public interface UserSelectListener {
        void onUserSelected(RosterUser user);
    }
}
