/*
 * Single-field form that shows the current nickname and passes the edited text to its host. It
 * reads the initial name by casting its activity to NickNameActivity in onActivityCreated. It
 * reports through OnNickNameListener once the ripple button's animation completes, so any other
 * host would fail one of these casts with ClassCastException.
 */
package com.miraria.globalmessenger.ui.screen.messenger;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.andexert.library.RippleView;
import com.miraria.bravotalk.R;
import com.miraria.core.util.KeyboardUtil;

import app.messenger.WarningOverlayBase;

public class NickNameFragment extends WarningOverlayBase {

    public interface OnNickNameListener {
        void onNickNameChanged(String nickName);
    }

    private EditText nickNameEdit;
    private OnNickNameListener listener;
    private RippleView rippleButton;
    
    public void hideKeyboard(){
        KeyboardUtil.hideSoftInput(getActivity(), nickNameEdit);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String nickName = ((NickNameActivity)getActivity()).getNickName();
        nickNameEdit.setText(nickName);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Unchecked cast: a host that does not implement OnNickNameListener throws
        // ClassCastException here.
        this.listener = (OnNickNameListener) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nick_name, container, false);
        nickNameEdit = (EditText) view.findViewById(R.id.ed_nick_name);
        rippleButton = (RippleView) view.findViewById(R.id.ripple_nickName);
        // Acts when the ripple completes rather than on the click itself, so the report follows
        // the animation. After detach the listener is null and the tap is ignored.
        rippleButton.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                if(listener == null){
                    return;
                }
                KeyboardUtil.hideSoftInput(getActivity(), nickNameEdit);
                // Sends the raw text, which may be empty; nothing is trimmed here.
                listener.onNickNameChanged(nickNameEdit.getText().toString());
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    public static NickNameFragment newInstance(Bundle bundle){
        NickNameFragment nickNameFragment = new NickNameFragment();
        // A null bundle leaves the fragment without arguments; this class does not read its
        // arguments.
        if(bundle != null) {
            nickNameFragment.setArguments(bundle);
        }
        return nickNameFragment;
    }
}
