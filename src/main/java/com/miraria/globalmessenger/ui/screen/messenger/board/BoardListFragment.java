/*
 * Notice tab of a board. It keeps everything from BoardListAllFragment and only swaps the request
 * its list loads with, using a BoardListRequest4 built from the same room key, paging time and
 * listeners.
 */
package com.miraria.globalmessenger.ui.screen.messenger.board;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.miraria.globalmessenger.client.groupware.board.model.BoardListResponse;

import app.messenger.BoardListRequest4;

/**
 * The board's notice tab: the same list as the "all" tab, asking the server only for posts of
 * the notice kind (list type NOTI).
 */
public class BoardListFragment extends BoardListAllFragment {

    public static Fragment newInstance(String roomKey) {
        Fragment fragment = new BoardListFragment();
        // Reuses the arguments built by the parent's factory, so the room key sits under the key
        // the parent reads.
        Bundle args = BoardListAllFragment.newInstance(roomKey).getArguments();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    Request<BoardListResponse> newListRequest(Context context, String roomKey, String minTime,
                                              Response.Listener<BoardListResponse> listener, Response.ErrorListener errorListener) {
        // Overrides the parent's request factory; the paging and listeners passed in are forwarded
        // unchanged.
        return new BoardListRequest4(context, roomKey, minTime, listener, errorListener);
    }
}
