/*
 * Shows a list of attachment files, each row with a thumbnail or type icon, a name and a size, and
 * lets rows be removed in editing mode. Files enter through addAttachments, which caps the total
 * at five. The backing list is shared by the view and its inner adapter, and every change is
 * followed by a data refresh and a posted resize of the list view to fit its rows. The starting
 * mode comes from the first styleable attribute and can be changed later with setMode.
 */
package com.miraria.globalmessenger.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.RequestManager;
import com.miraria.bravotalk.R;
import com.miraria.core.util.FileUtils;
import com.miraria.core.util.HangulViewUtils;
import com.makeramen.roundedimageview.RoundedImageView;
import com.miraria.globalmessenger.GlideHelper;
import com.miraria.globalmessenger.ImageHelper;
import com.miraria.globalmessenger.Styleable;
import com.miraria.globalmessenger.model.whisper.AttachmentFile;
import com.miraria.globalmessenger.model.whisper.AttachmentForward;
import com.miraria.globalmessenger.model.whisper.ClouddiskAttachmentFile;
import com.miraria.globalmessenger.util.FileIconResolver;
import com.miraria.globalmessenger.util.FileTypeUtil;
import com.garteno.lib.widget.popupmenuchat.ChatUtils;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Vector;

import app.messenger.ImageOptions;
import app.messenger.OfficeFileLoader;
import app.messenger.WhisperChatAdapter;

public class GlobalMessengerWhisperAttachmentView
        extends RelativeLayout {
    public enum AttachmentMode {
        NORMAL, EDITING
    }

    /**
     * Groups digits with the default locale's separator; formatFileSize only ever passes whole
     * numbers to it.
     */
    public static final DecimalFormat sizeFormat = new DecimalFormat("###,###.###");

    private ListView listView;
    private AttachmentAdapter adapter;
    /**
     * Shared with the adapter, which reads it for count, items and binding and removes from it on
     * delete. getListAttachment returns this same list, not a copy.
     */
    private List<AttachmentFile> attachments;
    /**
     * Read at bind time in getView to show or hide each row's delete button.
     */
    private AttachmentMode mode;

    /**
     * defStyle is used only when reading the styleable attributes in initView.
     */
    public GlobalMessengerWhisperAttachmentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        initView(attrs, defStyle);
    }

    public GlobalMessengerWhisperAttachmentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GlobalMessengerWhisperAttachmentView(Context context) {
        this(context, null, 0);
    }

    public List<AttachmentFile> getListAttachment() {
        return attachments;
    }

    private void initView(AttributeSet attrs, int defStyle) {
        if (attrs != null) {
            // Index 0 of the styleable array is read as a boolean: true starts the view in EDITING
            // mode, while false or an absent attribute gives NORMAL.
            TypedArray a = getContext().obtainStyledAttributes(attrs, Styleable.whisper_attrs, defStyle, 0);
            mode = a.getBoolean(0, false)
                    ? AttachmentMode.EDITING
                    : AttachmentMode.NORMAL;
            a.recycle();
        } else {
            mode = AttachmentMode.NORMAL;
        }

        // Created here and never reassigned, so the adapter and getListAttachment always see this
        // same list.
        attachments = new Vector<>();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated layout becomes a child of this view and the
        // findViewById call below can locate the list.
        inflater.inflate(R.layout.widget_global_messenger_whisper_attachment, this, true);

        listView = (ListView) findViewById(R.id.list_view_attachment);
        adapter = new AttachmentAdapter(getContext(), GlideHelper.getGlideRequests(this));

        listView.setAdapter(adapter);
        // While a finger is down, the parent may not intercept events, so a scrolling parent does
        // not take over a drag inside the list. Lifting the finger hands interception back to the
        // parent.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow the parent to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Allow the parent to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // Handle ListView touch events.
                v.onTouchEvent(event);
                return false;
            }
        });
    }

    /**
     * Visibility of the delete button is set each time a row is bound, so refreshing the adapter
     * applies the new mode to every row.
     */
    public void setMode(AttachmentMode mode) {
        this.mode = mode;
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Runs as a posted task so it executes after pending layout. It binds and measures a fresh
     * first row with unspecified specs (measure(0, 0)), assumes every row has that height, caps
     * the count at 20 and adds 30dp. Example: with 60px rows, 3 items and density 2.0, the height
     * is 60 × 3 + 60 = 240px; with 25 items it is 60 × 20 + 60 = 1260px. With no items the height
     * is left unchanged.
     */
    private void adjustListViewHeight() {
        listView.post(new Runnable() {
            @Override
            public void run() {
                int count = adapter.getCount();
                if (count > 0) {
                    final View viewItem = adapter.getView(0, null, listView);
                    viewItem.measure(0, 0);
                    if (count > 20) count = 20;
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) listView.getLayoutParams();
                    final int height = (viewItem.getMeasuredHeight() * count) + ChatUtils.dpToPx(getContext(), 30);
                    layoutParams.height = height;
                    listView.setLayoutParams(layoutParams);
                }
            }
        });
    }

    public boolean hasAttachments() {
        // Counts through the adapter, which reads the same attachment list.
        return adapter.getCount() != 0;
    }

    public void addAttachments(List<AttachmentFile> files) {
        // A null list is ignored without any feedback.
        if (files == null) {
            return;
        }
        // The limit is all-or-nothing. With 3 files present, adding 3 more would make 6, which
        // exceeds 5, so a toast is shown and none of the new files are added. Adding 2 brings the
        // total to exactly 5 and succeeds.
        if (attachments.size() + files.size() > 5) {
            Toast.makeText(getContext(), R.string.max_file_error_msg, Toast.LENGTH_SHORT).show();
            return;
        }
        attachments.addAll(files);
        // Rows are refreshed before the resize because the posted resize reads the adapter's
        // count.
        adapter.notifyDataSetChanged();
        adjustListViewHeight();
    }

    /**
     * Converts a byte count given as a decimal string to whole kilobytes using integer division,
     * never showing less than 1. Example: "1536" gives 1536 / 1024 = 1, shown as "1 KB"; "500"
     * gives 0, which is raised to 1; "5000000" gives 4882, shown as "4,882 KB" under a
     * comma-grouping locale. Null or empty input yields "1 KB", and a non-numeric string makes
     * Long.parseLong throw NumberFormatException.
     */
    public static String formatFileSize(String size) {
        long newSize = 1;
        if (size != null && !size.equals("")) {
            newSize = Long.parseLong(size) / 1024;
            if (newSize == 0) {
                newSize = 1;
            }
        }
        return sizeFormat.format(newSize) + " KB";
    }

    /**
     * Binds each attachment to a row. It holds no list of its own and reads the enclosing view's
     * attachments and mode directly.
     */
    class AttachmentAdapter
            extends BaseAdapter {
        private Context context;
        private RequestManager requestManager;
        private int thumbnailSize;
        private ImageOptions imageOptions;
        private OfficeFileLoader officeFileLoader;

        public AttachmentAdapter(Context context, RequestManager requestManager) {
            this.context = context;
            this.requestManager = requestManager;
            // Pixel size used to downscale every thumbnail; it is also handed to the office file
            // loader.
            thumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.default_image_size_small);
            officeFileLoader = new OfficeFileLoader(context, thumbnailSize);
            // Shared options for the plain extension-icon loads in getView.
            imageOptions = ImageHelper.createRequestOptions();
            new ImageOptions()
                    .placeholder(R.drawable.tc_bg_error_1)
                    .override(thumbnailSize);
        }

        @Override
        public int getCount() {
            if (attachments == null) {
                return 0;
            }
            return attachments.size();
        }

        @Override
        public Object getItem(int position) {
            return attachments.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they shift when an earlier row is removed.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            AttachmentViewHolder holder;
            View view;
            // Rows are reused: a new row is inflated, and its holder stored in the tag, only when
            // there is no view to recycle.
            if (convertView == null) {
                view = inflater.inflate(R.layout.cell_whisper_attachment, parent, false);
                holder = new AttachmentViewHolder(view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (AttachmentViewHolder) view.getTag();
            }
            // Reset on every bind because a recycled row may still carry the visibility from its
            // previous use.
            holder.deleteButton.setVisibility(mode == AttachmentMode.EDITING ? VISIBLE : GONE);
            // The listener is replaced on every bind so it removes the row's current position.
            // Removing shifts later rows up, which is why the data refresh and resize follow.
            holder.deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    attachments.remove(position);
                    AttachmentAdapter.this.notifyDataSetChanged();
                    adjustListViewHeight();
                }
            });
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            // The icon source is chosen in this order. A local file whose name falls in the IMAGE
            // category loads that file as a thumbnail. Otherwise, a cloud-disk file shows its
            // Base64 preview, or its extension icon when it has none. A forwarded file shows its
            // cached copy if one exists, or else goes through the office file loader. Anything
            // else shows the extension icon. A cloud-disk or forwarded entry that has a local
            // image file still takes the first branch.
            AttachmentFile attachmentFile = attachments.get(position);
            if (attachmentFile.getFile() != null
                    && "IMAGE".equals(FileTypeUtil.getFileCategory(attachmentFile.getFileName()))) {
                int iconResource = FileIconResolver.getIconForExtension(FileUtils.getFileExtension(attachmentFile.getFileName()));
                // The extension icon serves as both placeholder and error image, so a failed load
                // still shows the file type.
                ImageOptions options = new ImageOptions().placeholder(iconResource).error(iconResource).override(thumbnailSize);
                requestManager
                        .load(attachmentFile.getFile().getPath())
                        .apply(options)
                        .into(holder.icon);
            } else if (attachmentFile instanceof ClouddiskAttachmentFile) {
                ClouddiskAttachmentFile clouddiskAttachmentFile = (ClouddiskAttachmentFile) attachmentFile;
                if (!TextUtils.isEmpty(clouddiskAttachmentFile.getBitmapBase64())) {
                    int iconResource = FileIconResolver.getIconForExtension(FileUtils.getFileExtension(attachmentFile.getFileName()));
                    ImageOptions options = new ImageOptions().placeholder(iconResource).error(iconResource).override(thumbnailSize);
                    try {
                        // An exception from decoding or loading is only printed, and binding
                        // continues with the name and size.
                        requestManager
                                .load(HangulViewUtils.decodeBase64(clouddiskAttachmentFile.getBitmapBase64()))
                                .apply(options)
                                .into(holder.icon);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    requestManager
                            .load(FileIconResolver.getIconForExtension(FileUtils.getFileExtension(attachmentFile.getFileName())))
                            .apply(imageOptions)
                            .into(holder.icon);
                }
            } else if(attachmentFile instanceof AttachmentForward){
                AttachmentForward attachmentForward = (AttachmentForward) attachmentFile;
                int iconResource = FileIconResolver.getIconForExtension(FileUtils.getFileExtension(attachmentFile.getFileName()));
                // Looks up a local copy of the forwarded file by name and file number; an empty
                // result means there is no cached copy.
                String cachedFilePath = WhisperChatAdapter.findCachedFilePath(context, attachmentForward.getFileName(), attachmentForward.getFileNo());
                if (TextUtils.isEmpty(cachedFilePath)) {
                    ImageOptions options = new ImageOptions().placeholder(iconResource).error(iconResource).override(thumbnailSize);
                    // With no cached copy, the office file loader draws the preview into the icon
                    // view, using the file's fileCn, fileNo and userNo.
                    officeFileLoader.loadReviewFile(context, requestManager, options, attachmentForward.getFileCn(),
                            attachmentForward.getFileNo(), attachmentForward.getUserNo(), holder.icon, null, null, null);
                } else {
                    ImageOptions options = new ImageOptions().placeholder(iconResource).error(iconResource).override(thumbnailSize);
                    requestManager
                            .load(cachedFilePath)
                            .apply(options)
                            .into(holder.icon);
                }
            } else {
                requestManager
                        .load(FileIconResolver.getIconForExtension(FileUtils.getFileExtension(attachmentFile.getFileName())))
                        .apply(imageOptions)
                        .into(holder.icon);
            }
            holder.fileName.setText(attachmentFile.getFileName());
            // Forwarded files carry a ready-made size string, while all other files have their
            // byte count formatted by formatFileSize.
            if (attachmentFile instanceof AttachmentForward) {
                AttachmentForward attachmentForward = (AttachmentForward) attachmentFile;
                holder.fileSize.setText(attachmentForward.getStrFileSize());
            } else {
                holder.fileSize.setText(formatFileSize(String.valueOf(attachmentFile.getFileSize())));
            }
            return view;
        }
    }

    /**
     * Caches the row's child views so binding a recycled row skips the findViewById lookups.
     */
    static class AttachmentViewHolder {
        private RoundedImageView icon;
        private TextView fileName;
        private TextView fileSize;
        private ImageView deleteButton;
        private View itemView;

        AttachmentViewHolder(View v) {
            itemView = v;
            icon = (RoundedImageView) v.findViewById(R.id.imv_icon);
            fileName = (TextView) v.findViewById(R.id.tv_file_name);
            fileSize = (TextView) v.findViewById(R.id.tv_file_size);
            deleteButton = (ImageView) v.findViewById(R.id.imv_delete);
        }
    }

    public void setDelegate(AttachmentDelegate delegate) {

    }

    public interface AttachmentDelegate {

    }


}
