/*
 * Fragment that plays one video from the path in its arguments, under a toolbar whose back button
 * pops the fragment stack. onCreateView builds the views and starts playback, or shows a text
 * placeholder when the path is empty. onActivityCreated, which runs after it, pads the video
 * container below the status bar when the overlap flag is set. A MediaController drives the player
 * and is shown again when playback ends.
 */
package com.garteno.lib.widget.popupmenuchat;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.miraria.bravotalk.R;
import com.miraria.core.util.HangulViewUtils;

import app.messenger.WarningOverlayBase;

public class MediaPreviewFragment extends WarningOverlayBase {
    private VideoView videoView;
    TextView previewText;
    private ViewGroup videoParent;
    private MediaController mediaController;

    /**
     * overlap true asks onActivityCreated to add status bar padding to the video container.
     */
    public static MediaPreviewFragment newInstance(String path, boolean overlap) {
        Bundle args = new Bundle();
        args.putString("b_ext_url_path", path);
        args.putBoolean("BUNDLE_OVERLAP_STATUS", overlap);
        return newInstance(args);
    }

    private static MediaPreviewFragment newInstance(Bundle args) {
        MediaPreviewFragment fragment = new MediaPreviewFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so videoParent has already been looked up whenever a path was
        // given.
        boolean overlap = getArguments().getBoolean("BUNDLE_OVERLAP_STATUS", false);
        if(overlap)
        {
            HangulViewUtils.applyStatusBarPadding(getActivity(), videoParent);
        }
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_secret_preview, container, false);
        previewText = view.findViewById(R.id.tv_preview);
        Toolbar toolbar = view.findViewById(R.id.toolBar);
        toolbar.setNavigationIcon(HangulViewUtils.getThemeIcon(getContext(), R.attr.ht_ic_action_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes the top back stack entry synchronously, which is this fragment when it
                // was added with addToBackStack.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });
        toolbar.setTitle(getString(R.string.dlg_msg_file_preview));
        String videoUrl = getArguments().getString("b_ext_url_path");
        videoView = (VideoView) view.findViewById(R.id.picassoVideoView);

        // A null or empty path shows the placeholder text and skips the player setup, leaving
        // videoParent and mediaController unset.
        if (TextUtils.isEmpty(videoUrl)) {
            previewText.setVisibility(View.VISIBLE);
        } else {
            videoParent = view.findViewById(R.id.vg_main_parent_video);
            videoView = view.findViewById(R.id.picassoVideoView);
            // setVideoPath prepares asynchronously. The start() call below is recorded, and
            // playback begins once preparation completes.
            videoView.setVideoPath(videoUrl);
            mediaController = new MediaController(getContext());
            // Links the controller and the view both ways: the controller drives the view, and the
            // view shows the controller on touch.
            mediaController.setMediaPlayer(videoView);
            videoView.setMediaController(mediaController);
            videoView.requestFocus();
            videoView.start();
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Showing the controls at the end gives access to play again.
                    mediaController.show();
                }
            });
        }
        return view;
    }
}
