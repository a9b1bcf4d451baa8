/*
 * Lists media store image or video entries as LabeledItem buckets and reports a tapped item to the
 * host activity. The kind is chosen by the "bundle_type_media" argument set through
 * newInstanceForType. onCreateView inflates the list. onActivityCreated queries the store newest
 * first, skips repeated items, and installs a GalleryBucketAdapter, or shows a toast when nothing
 * is found. The listener comes from the activity in onAttach when it implements
 * OnMediaSelectedListener, and it is cleared in onDetach.
 */
package app.messenger;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class BucketMediaFragment extends Fragment {
    private ListView listView;
    private View rootView;
    private GalleryBucketAdapter adapter;
    OnMediaSelectedListener listener;
    /**
     * Column order matters: the loaders read index 0 as the bucket id, 1 as the display name and 2
     * as the file path.
     */
    private final String[] imageProjection = { MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATA };

    private final String[] videoProjection = { MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Video.Media.DATA };

    public interface OnMediaSelectedListener {
        void onMediaSelected(LabeledItem item);
    }

    public BucketMediaFragment() {
        // Retained across configuration changes, so this instance and its fields survive activity
        // recreation.
        setRetainInstance(true);
    }

    public static BucketMediaFragment newInstanceForType(int type) {
        Bundle bundle = new Bundle();
        bundle.putInt("bundle_type_media", type);
        return newInstance(bundle);
    }

    public static BucketMediaFragment newInstance(Bundle args) {
        BucketMediaFragment fragment = new BucketMediaFragment();
        if(args != null){
            fragment.setArguments(args);
        }
        return fragment;
    }

    private void loadVideos() {
        Cursor cursor = null;
        try {
            // Sorted by date taken, descending, so items are added to the list newest first.
            cursor = getActivity().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoProjection,
                    null, null, "datetaken DESC");

            ArrayList<LabeledItem> bucketList = new ArrayList<LabeledItem>();

            if ((cursor != null) && cursor.moveToFirst()) {
                do {
                    LabeledItem item = new LabeledItem(cursor.getInt(0), cursor.getString(1),
                            cursor.getString(2));

                    // List.contains makes LabeledItem's equals decide which rows count as repeats;
                    // each check scans the whole list, so cost grows with the square of the bucket
                    // count.
                    if (!bucketList.contains(item)) {
                        bucketList.add(item);
                    }
                } while (cursor.moveToNext());
            }

            if (bucketList.size() > 0) {
                adapter = new GalleryBucketAdapter(getActivity(), bucketList, false);
                listView.setAdapter(adapter);
            } else {
                UiUtils.showToast(getActivity(), getActivity().getString(StringRes.no_media_file_available));
            }
        } finally {
            // Closing in finally releases the cursor even if reading a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void loadImages() {
        Cursor cursor = null;
        try {
            cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageProjection,
                    null, null, "datetaken DESC");

            ArrayList<LabeledItem> bucketList = new ArrayList<LabeledItem>();

            if ((cursor != null) && cursor.moveToFirst()) {
                do {
                    LabeledItem item = new LabeledItem(cursor.getInt(0), cursor.getString(1),
                            cursor.getString(2));

                    if (!bucketList.contains(item)) {
                        bucketList.add(item);
                    }
                } while (cursor.moveToNext());
            }

            if (bucketList.size() > 0) {
                adapter = new GalleryBucketAdapter(getActivity(), bucketList, false);
                listView.setAdapter(adapter);
            } else {
                UiUtils.showToast(getActivity(), getActivity().getString(StringRes.no_media_file_available));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Any value other than 0 or 1 loads nothing, but the click listener is still installed.
        int type = getArguments().getInt("bundle_type_media");
        // 0 lists image buckets, 1 lists video buckets
        if (type == 0) {
            loadImages();
        } else if (type == 1) {
            loadVideos();
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View v, int position, long id) {
                if (listener != null) {
                    // The tapped item is taken from the adapter through the AdapterView, so it is
                    // the LabeledItem the adapter holds at that position.
                    listener.onMediaSelected((LabeledItem)listView.getItemAtPosition(position));
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the interface leaves listener null, and taps are then
        // ignored.
        if (activity instanceof OnMediaSelectedListener) {
            listener = (OnMediaSelectedListener)activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutIds.view_list_bucket_media_chooser, container, false);
        // Clears the host activity's window background.
        getActivity().getWindow().setBackgroundDrawable(null);
        listView = (ListView) rootView.findViewById(ViewIds.listViewFromMediaChooser);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
