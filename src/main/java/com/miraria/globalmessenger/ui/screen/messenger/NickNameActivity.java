/*
 * Screen for editing one user's nickname. It hosts a NickNameFragment, and when the fragment
 * reports a new name it asks MessengerCenterService to change it and then closes. The user key and
 * current nickname arrive as intent extras under "b_ext_u_k" and "b_ext_nn" and are kept in
 * fields. They are written back to the saved state, so a recreated activity restores them and
 * finds its existing fragment by tag instead of adding a second one.
 */
package com.miraria.globalmessenger.ui.screen.messenger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.service.MessengerCenterService;

import app.messenger.ConnectionAwareActivity;

public class NickNameActivity extends ConnectionAwareActivity implements NickNameFragment.OnNickNameListener {


    private String userKey;
    private String nickName;

    private NickNameFragment nickNameFragment;

    @Override
    public void onNickNameChanged(String nickName) {
        this.nickName = nickName;
        MessengerCenterService.startChangeNickName(this, userKey, nickName);
        finish();
    }

    /**
     * Read by the fragment in its onActivityCreated to prefill the edit box.
     */
    public String getNickName() {
        return nickName;
    }

    @Override
    protected void onConnected() {

    }

    @Override
    protected void onDisconnected() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_nick_name);

        setTitle(getString(R.string.setting_list_title));

        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        toolbar.setNavigationIcon(getDrawerToggleDelegate().getThemeUpIndicator());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard before leaving; the fragment is null only if none was found
                // by tag after recreation.
                if(nickNameFragment != null){
                    nickNameFragment.hideKeyboard();
                }
                onBackPressed();
            }
        });
        // On a fresh launch the fields come from the intent, and the fragment gets the same extras
        // as its arguments. On recreation the fragment manager has already restored the fragment,
        // so adding it again would duplicate it.
        if (savedInstanceState == null) {
            userKey = getIntent().getStringExtra("b_ext_u_k");
            nickName = getIntent().getStringExtra("b_ext_nn");
            nickNameFragment = NickNameFragment.newInstance(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.frame_nickName, nickNameFragment, "fragment_nick_name_tag")
                    .commit();
        } else {
            userKey = savedInstanceState.getString("b_ext_u_k");
            nickName = savedInstanceState.getString("b_ext_nn");
            nickNameFragment = (NickNameFragment) getSupportFragmentManager().findFragmentByTag("fragment_nick_name_tag");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("b_ext_u_k", userKey);
        outState.putString("b_ext_nn", nickName);
    }

    /**
     * Uses the same keys that onCreate and onSaveInstanceState read, so all three must keep
     * matching names.
     */
    public static void start(Context context, String userKey, String nickName) {
        Bundle bundle = new Bundle();
        bundle.putString("b_ext_u_k", userKey);
        bundle.putString("b_ext_nn", nickName);
        startWithBundle(context, bundle);
    }

    /**
     * A null bundle starts the screen without extras, which leaves userKey and nickName null.
     */
    public static void startWithBundle(Context context, Bundle bundle) {
        Intent intent = new Intent(context, NickNameActivity.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
