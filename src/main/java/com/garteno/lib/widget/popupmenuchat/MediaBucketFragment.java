/*
 * Fragment that lists the device's image or video folders from MediaStore and reports the one the
 * user taps. onCreateView builds the vertical list. onActivityCreated then binds the retained
 * AlbumAdapter and, by the "bundle_type_media" argument (0 images, 1 videos), runs one loader.
 * Each loader groups query rows by folder name, puts an all-items group first and hands the result
 * to the adapter. Taps arrive in onAlbumClick and go to the host activity when it implements
 * BucketSelectListener, which onAttach picks up and onDetach clears.
 */
package com.garteno.lib.widget.popupmenuchat;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miraria.bravotalk.R;

import java.util.Vector;

import app.messenger.AlbumAdapter;
import app.messenger.MediaItem;
import app.messenger.MessageGroup;
import app.messenger.PlaceSuggestion;

public class MediaBucketFragment extends Fragment implements AlbumAdapter.OnAlbumClickListener {
    private View rootView;
    private RecyclerView recyclerView;
    /**
     * Package-visible, so it can also be set from this package. While it is null (no implementing
     * host, or after onDetach), taps are dropped.
     */
    BucketSelectListener listener;
    /**
     * Created on the first onActivityCreated and kept across recreation because the instance is
     * retained.
     */
    private AlbumAdapter adapter;

    public static MediaBucketFragment newInstance(Bundle args) {
        MediaBucketFragment fragment = new MediaBucketFragment();
        // Arguments are set only for a non-null bundle; onActivityCreated reads them, so callers
        // are expected to pass one.
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * 0 loads images and 1 loads videos. Any other value binds the adapter but loads nothing.
     */
    public static MediaBucketFragment newInstance(int mediaType) {
        Bundle args = new Bundle();
        args.putInt("bundle_type_media", mediaType);
        return newInstance(args);
    }

    public interface BucketSelectListener {
        void onBucketSelected(MessageGroup bucket);
    }

    private static final String[] ID_COLUMNS = {MediaStore.Images.Media._ID};
    /**
     * loadImageBuckets and loadVideoBuckets declare local arrays with these same names that shadow
     * the fields; only the local arrays are passed to the queries.
     */
    private static final String[] COLUMNS =
            {
                    MediaStore.Images.Media.BUCKET_ID,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.DATA,
            };
    private static final String[] VIDEO_COLUMNS =
            {
                    MediaStore.Video.Media.BUCKET_ID,
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Video.Media.DATA
            };

    public MediaBucketFragment() {
        // Retaining the instance keeps the adapter alive across configuration changes, so
        // onActivityCreated reuses it instead of building a new one.
        setRetainInstance(true);
    }

    @Override
    public void onAlbumClick(MessageGroup bucket) {
        if (listener != null) {
            listener.onBucketSelected(bucket);
        }
    }

    /**
     * Gets a list of Video buckets.
     */
    public void loadVideoBuckets() {
        Vector<MessageGroup> buckets = new Vector<>();
        // Holds folder display names, not ids, and mirrors buckets: a name is added exactly when
        // its group is created, so contains() decides between appending to a group and creating
        // one.
        Vector<String> bucketIDs = new Vector<>();
        // The all-videos group, with code -1, receives every row in query order. Its first entry
        // is the same placeholder MediaItem that also heads every folder group.
        MessageGroup cameraBucket = new MessageGroup();
        cameraBucket.setLabel(getActivity().getString(R.string.all_image));
        cameraBucket.setCode(-1);
        MediaItem imageItem = new MediaItem(R.drawable.kb_choosevideo);
        cameraBucket.getAttachments().add(imageItem);

        String[] VIDEO_COLUMNS =
                {
                        MediaStore.Video.Media.BUCKET_ID,
                        MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                        MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media._ID,
                        MediaStore.Video.Media.DATA
                };

        Uri externalUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor =
                getActivity().getContentResolver()
                        .query(externalUri, VIDEO_COLUMNS, null, null, MediaStore.Video.Media.DATE_TAKEN + " DESC");
        try {
            // With no cursor or no rows, the adapter is not updated and keeps whatever albums it
            // already had.
            if (cursor != null && cursor.getCount() > 0) {
                Log.i("DeviceVideoManager", " query count=" + cursor.getCount());
                if (cursor.moveToFirst()) {
                    // getColumnIndexOrThrow throws IllegalArgumentException for an absent column;
                    // the finally block still closes the cursor.
                    int bucketNameColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
                    int bucketDataColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                    int bucketIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
                    // This is the BUCKET_ID column; its value becomes the numeric group code when
                    // a folder is first seen.
                    int bucketThumbColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_ID);
                    // Resolves to the DATA column, so each item's thumbnail path is its own file
                    // path.
                    int bucketThumbDataColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                    String thumbID;
                    String thumbData;
                    do {
                        // Get the field values.
                        String bucketName = cursor.getString(bucketNameColumn);
                        String bucketData = cursor.getString(bucketDataColumn);
                        String bucketId = cursor.getString(bucketIdColumn);
                        thumbID = cursor.getString(bucketThumbColumn);
                        thumbData = cursor.getString(bucketThumbDataColumn);
                        MediaItem item = new MediaItem();

                        item.setBucketName(bucketName);
                        item.setPath(bucketData);
                        item.setMediaId(bucketId);
                        item.setType(-1);
                        item.setThumbnailPath(thumbData);
                        // Only the first row fills the note, because later rows find it non-empty.
                        if (TextUtils.isEmpty(cameraBucket.getNote()))
                            cameraBucket.setNote(item.getPath());
                        cameraBucket.getAttachments().add(item);

                        // Handle the bucket.
                        if (bucketIDs.contains(bucketName)) {
                            for (MessageGroup bucket : buckets) {
                                if (bucket.getLabel().equals(bucketName)) {
                                    bucket.getAttachments().add(item);
                                    break;
                                }
                            }
                        } else {
                            //new bucket
                            MessageGroup bucket = new MessageGroup();
                            // The code is the folder's BUCKET_ID from the first row seen for that
                            // name; Integer.parseInt throws NumberFormatException on a null or
                            // non-numeric value.
                            bucket.setCode(Integer.parseInt(thumbID));
                            bucket.setLabel(bucketName);
                            bucket.setNote(item.getPath());
                            bucket.getAttachments().add(imageItem);
                            bucket.getAttachments().add(item);
                            buckets.add(bucket);
                            bucketIDs.add(bucketName);
                        }
                    } while (cursor.moveToNext());
                }
                // Inserted at index 0 after the loop, so the all-items group stays first whatever
                // order the folders arrive in.
                buckets.add(0, cameraBucket);
                // The adapter must already exist here; onActivityCreated creates it before calling
                // either loader.
                adapter.setAlbums(buckets);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Gets a list of image buckets.
     */
    public void loadImageBuckets() {
        Vector<MessageGroup> buckets = new Vector<>();
        Vector<String> bucketIDs = new Vector<>();
        // Groups rows the same way as loadVideoBuckets, but rows become PlaceSuggestion objects
        // stored through getItems(). Each holds the folder name as main text, the file path as
        // description and the media _ID as place id.
        MessageGroup cameraBucket = new MessageGroup();
        cameraBucket.setLabel(getActivity().getString(R.string.all_image));
        cameraBucket.setCode(-1);
        PlaceSuggestion imageItem = new PlaceSuggestion(R.drawable.kb_choosephoto);
        cameraBucket.getItems().add(imageItem);

        String[] COLUMNS =
                {
                        MediaStore.Images.Media.BUCKET_ID,
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media._ID
                };

        Uri externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor =
                getActivity().getContentResolver()
                        .query(externalUri, COLUMNS, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
        try {
            if (cursor != null && cursor.getCount() > 0) {
                Log.i("DeviceImageManager", " query count=" + cursor.getCount());
                if (cursor.moveToFirst()) {
                    // Unlike the video loader, getColumnIndex returns -1 instead of throwing when
                    // a column is absent.
                    int bucketNameColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                    int bucketDataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    int bucketIdColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                    int bucketThumbColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                    do {
                        // Get the field values.
                        String bucketName = cursor.getString(bucketNameColumn);
                        String bucketData = cursor.getString(bucketDataColumn);
                        String bucketId = cursor.getString(bucketIdColumn);
                        String thumbID = cursor.getString(bucketThumbColumn);
                        PlaceSuggestion item = new PlaceSuggestion();

                        item.setMainText(bucketName);
                        item.setDescription(bucketData);
                        item.setPlaceId(bucketId);
                        item.setType(-1);
                        if (TextUtils.isEmpty(cameraBucket.getNote()))
                            cameraBucket.setNote(item.getDescription());
                        cameraBucket.getItems().add(item);

                        // Handle the bucket.
                        if (bucketIDs.contains(bucketName)) {
                            for (MessageGroup bucket : buckets) {
                                if (bucket.getLabel().equals(bucketName)) {
                                    bucket.getItems().add(item);
                                    break;
                                }
                            }
                        } else {
                            //new bucket
                            MessageGroup bucket = new MessageGroup();
                            // Same rule as for videos: the first row's BUCKET_ID, parsed as an
                            // int, becomes the group code.
                            bucket.setCode(Integer.parseInt(thumbID));
                            bucket.setLabel(bucketName);
                            bucket.setNote(item.getDescription());
                            bucket.getItems().add(imageItem);
                            bucket.getItems().add(item);
                            buckets.add(bucket);
                            bucketIDs.add(bucketName);
                        }
                    } while (cursor.moveToNext());
                }
                // The all-images group goes first, followed by the folders in order of their
                // newest image.
                buckets.add(0, cameraBucket);
                adapter.setAlbums(buckets);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Non-null when the fragment was built through newInstance(int), which always supplies a
        // bundle.
        int mediaType = getArguments().getInt("bundle_type_media");
        // The adapter is made once and kept with the retained instance; each new recyclerView from
        // onCreateView, which has to run before this, is bound to it.
        if (adapter == null) {
            adapter = new AlbumAdapter(getActivity());
            adapter.setListener(this);
        }
        recyclerView.setAdapter(adapter);
        // Runs on every onActivityCreated, so recreation queries MediaStore again and replaces the
        // adapter's albums.
        if (mediaType == 0) {
            adapter.setShowVideo(false);
            loadImageBuckets();
        } else if (mediaType == 1) {
            adapter.setShowVideo(true);
            loadVideoBuckets();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the interface leaves listener as it was.
        if (activity instanceof BucketSelectListener)
            listener = (BucketSelectListener) activity;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new list view is built each time, and recyclerView is reassigned, so onActivityCreated
        // binds the retained adapter to the current view.
        rootView = inflater.inflate(R.layout.kb_view_list_bucket_media_chooser, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.listViewFromMediaChooser);
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(mLinearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference stops taps from reaching, and the fragment from holding, an
        // activity it is no longer attached to.
        listener = null;
    }
}
