/*
 * Shows up to four member photos as one combined avatar and clips the whole view to a circle or
 * rounded rectangle. setMemberNames and setMembers choose a layout from the list size, load photos
 * through PhotoLoader into the matching inflated image views, and set group and image visibility.
 * clearImages cancels those Glide loads. Clipping takes one of two branches, chosen by
 * isOutlineSupported and the SDK level. On one, setOval installs a view outline with
 * clip-to-outline. On the other, onSizeChanged builds an inverse-filled path that dispatchDraw
 * paints with a clearing paint over the drawn children.
 */
package com.miraria.globalmessenger.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.RequestManager;
import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.provider.RosterUser;

import java.util.Vector;

import app.messenger.PhotoLoader;

public class GlobalMessengerCombineImageView extends FrameLayout {

	/**
	 * imageView1 to imageView4 serve the one, three and four member layouts and have their
	 * visibility reset on every call. imageView5 and imageView6 serve only the two member layout
	 * and are never hidden one by one; they rely on their group's visibility.
	 */
	ImageView imageView1, imageView2, imageView3, imageView4;
	ImageView imageView5, imageView6;
	ViewGroup topGroup, bottomGroup, specialGroup;

	public GlobalMessengerCombineImageView(Context context) {
		this(context, null, 0);
	}

	public GlobalMessengerCombineImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * defStyleAttr is accepted but not passed to super. maskPaint is created on every branch, so
	 * dispatchDraw can use it even when the path mask is chosen after construction.
	 */
	public GlobalMessengerCombineImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs);
		initViews();
		maskPaint = new Paint();
		maskPaint.setAntiAlias(true);
		// CLEAR erases the already drawn children wherever the inverse-filled mask path is
		// painted, so everything outside the path becomes transparent.
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	/**
	 * Inflating with attachToRoot true adds the layout's views as children of this FrameLayout, so
	 * the findViewById calls below find them; the constructor runs this before any setter can
	 * touch the fields.
	 */
	private void initViews() {
		final LayoutInflater vi = (LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		vi.inflate(R.layout.widget_global_messenger_combine_image_view, this, true);

		imageView1 = (ImageView) findViewById(R.id.imv_1);
		imageView2 = (ImageView) findViewById(R.id.imv_2);
		imageView3 = (ImageView) findViewById(R.id.imv_3);
		imageView4 = (ImageView) findViewById(R.id.imv_4);
		imageView5 = (ImageView) findViewById(R.id.imv_5);
		imageView6 = (ImageView) findViewById(R.id.imv_6);
		specialGroup = (ViewGroup) findViewById(R.id.vg_special);
		bottomGroup = (ViewGroup) findViewById(R.id.vg_bottom);
		topGroup = (ViewGroup) findViewById(R.id.vg_top);
	}

	/**
	 * Glide's clear cancels any pending load on all six views, including ones hidden by the
	 * current layout, so a load started for an earlier list cannot land in the view afterwards.
	 */
	public void clearImages(RequestManager glideRequests) {
		glideRequests.clear(imageView1);
		glideRequests.clear(imageView2);
		glideRequests.clear(imageView3);
		glideRequests.clear(imageView4);
		glideRequests.clear(imageView5);
		glideRequests.clear(imageView6);
	}

	/**
	 * Only the first four names are used, so a longer list is drawn like four. With an empty list
	 * no branch runs: the three groups keep whatever visibility they had and imageView1 to
	 * imageView4 all end up GONE.
	 */
	public void setMemberNames(Context context, RequestManager glideRequests, PhotoLoader photoLoader, Vector<String> names) {

		/**
		 * 참가자가 4이상일경우 => bottomGroup, topGroup 모두 보임
		 * 참가자가 3명일경우 => bottomGroup, topGroup 보임
		 * 참가자가 2명일경우 => specialGroup만 보임
		 * 참가자가 1명일경우 => topGroup만 보임
		 */
		int top1Visibility = View.GONE, top2Visibility = View.GONE, bottom1Visibility = View.GONE, bottom2Visibility = View.GONE;

		if (names.size() == 1) {
			top1Visibility = View.VISIBLE;
			this.loadImage(context, photoLoader, glideRequests, names.get(0), imageView1);

			bottomGroup.setVisibility(View.GONE); specialGroup.setVisibility(View.GONE); topGroup.setVisibility(View.VISIBLE);
		} else if (names.size() == 2) {
			this.loadImage(context, photoLoader, glideRequests, names.get(0), imageView5);
			this.loadImage(context, photoLoader, glideRequests, names.get(1), imageView6);

			specialGroup.setVisibility(View.VISIBLE); bottomGroup.setVisibility(View.GONE); topGroup.setVisibility(View.GONE);
		} else if (names.size() == 3) {
			// With three members, imageView1 fills the top row alone, imageView3 and imageView4
			// fill the bottom row, and imageView2 stays GONE.
			top1Visibility = bottom1Visibility = bottom2Visibility = View.VISIBLE;
			this.loadImage(context, photoLoader, glideRequests, names.get(0), imageView1);
			this.loadImage(context, photoLoader, glideRequests, names.get(1), imageView3);
			this.loadImage(context, photoLoader, glideRequests, names.get(2), imageView4);

			specialGroup.setVisibility(View.GONE); bottomGroup.setVisibility(View.VISIBLE); topGroup.setVisibility(View.VISIBLE);
		} else if (names.size() >= 4) {
			top1Visibility = top2Visibility = bottom1Visibility = bottom2Visibility = View.VISIBLE;
			this.loadImage(context, photoLoader, glideRequests, names.get(0), imageView1);
			this.loadImage(context, photoLoader, glideRequests, names.get(1), imageView2);
			this.loadImage(context, photoLoader, glideRequests, names.get(2), imageView3);
			this.loadImage(context, photoLoader, glideRequests, names.get(3), imageView4);

			specialGroup.setVisibility(View.GONE); bottomGroup.setVisibility(View.VISIBLE); topGroup.setVisibility(View.VISIBLE);
		}
		// Applying all four values after the branches resets every grid view on each call; for
		// example, going from four names to three hides imageView2, because top2Visibility stays
		// GONE.
		imageView1.setVisibility(top1Visibility);
		imageView2.setVisibility(top2Visibility);
		imageView3.setVisibility(bottom1Visibility);
		imageView4.setVisibility(bottom2Visibility);
	}

	/**
	 * Follows the same size rules and empty-list behaviour as setMemberNames, but loads each photo
	 * from the RosterUser's own data.
	 */
	public void setMembers(Context context, RequestManager glideRequests, PhotoLoader photoLoader, Vector<RosterUser> users, int tabMode) {

		int top1Visibility = View.GONE, top2Visibility = View.GONE, bottom1Visibility = View.GONE, bottom2Visibility = View.GONE;
		if (users.size() == 1) {
			top1Visibility = View.VISIBLE;
			this.loadMemberImage(context, photoLoader, glideRequests, users.get(0), imageView1);

			bottomGroup.setVisibility(View.GONE); specialGroup.setVisibility(View.GONE); topGroup.setVisibility(View.VISIBLE);
		} else if (users.size() == 2) {
			this.loadMemberImage(context, photoLoader, glideRequests, users.get(0), imageView5);
			this.loadMemberImage(context, photoLoader, glideRequests, users.get(1), imageView6);

			specialGroup.setVisibility(View.VISIBLE); bottomGroup.setVisibility(View.GONE); topGroup.setVisibility(View.GONE);
		} else if (users.size() == 3) {
			top1Visibility = bottom1Visibility = bottom2Visibility = View.VISIBLE;
			this.loadMemberImage(context, photoLoader, glideRequests, users.get(0), imageView1);
			this.loadMemberImage(context, photoLoader, glideRequests, users.get(1), imageView3);
			this.loadMemberImage(context, photoLoader, glideRequests, users.get(2), imageView4);

			specialGroup.setVisibility(View.GONE); bottomGroup.setVisibility(View.VISIBLE); topGroup.setVisibility(View.VISIBLE);
		} else if (users.size() >= 4) {
			top1Visibility = top2Visibility = bottom1Visibility = bottom2Visibility = View.VISIBLE;
			this.loadMemberImage(context, photoLoader, glideRequests, users.get(0), imageView1);
			this.loadMemberImage(context, photoLoader, glideRequests, users.get(1), imageView2);
			this.loadMemberImage(context, photoLoader, glideRequests, users.get(2), imageView3);
			this.loadMemberImage(context, photoLoader, glideRequests, users.get(3), imageView4);

			specialGroup.setVisibility(View.GONE); bottomGroup.setVisibility(View.VISIBLE); topGroup.setVisibility(View.VISIBLE);
		}

		imageView1.setVisibility(top1Visibility);
		imageView2.setVisibility(top2Visibility);
		imageView3.setVisibility(bottom1Visibility);
		imageView4.setVisibility(bottom2Visibility);
	}

	/**
	 * Passes the user's key, photo time and gender flag, so PhotoLoader gets per-user values.
	 */
	private void loadMemberImage(Context context, PhotoLoader photoLoader, RequestManager glideRequests, RosterUser user, ImageView imageView) {
		photoLoader.load(context, glideRequests, user.getUserKey(), user.getPhotoTime(), user.isFemale(), imageView, false);
	}

	/**
	 * A bare name carries no photo time or gender, so this passes a fixed photo time of -999L and
	 * female false, with the name in the slot where loadMemberImage passes the user key.
	 */
	private void loadImage(Context context, PhotoLoader photoLoader, RequestManager glideRequests, String name, ImageView imageView) {
		photoLoader.load(context, glideRequests, name, -999L, false, imageView, false);
	}

	//clip
	private int cornerRadius;
	/**
	 * Read only by onSizeChanged; the outline provider uses the value that setOval captured
	 * instead.
	 */
	private boolean isOval;
	/**
	 * Mask shape in view pixels, rebuilt by onSizeChanged on the path branch only.
	 */
	private Path clipPath = new Path();
	private Paint maskPaint;
	/**
	 * Public and not final, so it can be set false to force the path mask. It must be set before
	 * onSizeChanged builds the mask path, so in practice before first layout.
	 */
	public boolean isOutlineSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Since isOutlineSupported defaults to SDK 28 and above, devices on 21 to 27 take the
		// path-mask branch unless the flag is changed.
		if (Build.VERSION.SDK_INT >= 21 && isOutlineSupported) {
			super.dispatchDraw(canvas);
		} else {
			// An offscreen layer is needed so that the mask erases only this view's pixels and not
			// what lies beneath it.
			canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);
			super.dispatchDraw(canvas);
			// The order matters: children are drawn first, then the mask clears everything outside
			// the path, then restore composites the layer onto the canvas.
			canvas.drawPath(clipPath, maskPaint);
			canvas.restore();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// This must match the condition in dispatchDraw so the path exists whenever the mask is
		// drawn.
		if (Build.VERSION.SDK_INT >= 21 && isOutlineSupported) {
			return;
		}
		// These are the centre x and y. For example, w=120 and h=80 give a circle at (60, 40) with
		// radius min(60, 40) = 40, so the mask stays a circle in a non-square view.
		float innerRadius = w / 2f;
		float outerRadius = h / 2f;
		clipPath.reset();
		// INVERSE_WINDING makes the fill cover everything outside the shape, which is exactly the
		// area maskPaint clears.
		clipPath.setFillType(Path.FillType.INVERSE_WINDING);
		if (isOval) {
			clipPath.addCircle(innerRadius, outerRadius, Math.min(innerRadius, outerRadius), Path.Direction.CW);
		} else {
			RectF rect = new RectF(0, 0, w, h);
			// cornerRadius is taken as it stands at this size change; a later setCorner reaches
			// the path only at the next size change.
			clipPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CCW);
		}
		clipPath.close();
	}

	/**
	 * The radius is in pixels. The path mask picks it up at the next onSizeChanged, and the
	 * outline picks it up the next time getOutline runs, since getOutline reads the field.
	 */
	public void setCorner(int corner) {
		this.cornerRadius = corner;
	}

	/**
	 * On the path branch this only stores the flag, which is read at the next size change. On the
	 * outline branch it is the only place this class installs an outline and turns on
	 * clip-to-outline.
	 */
	public void setOval(final boolean oval) {
		isOval = oval;
		if (Build.VERSION.SDK_INT >= 21 && isOutlineSupported) {
			setOutlineProvider(new ViewOutlineProvider() {
				@Override
				public void getOutline(View view, Outline outline) {
					if (oval) {
						// This spans the full view bounds, so a non-square view gets an ellipse
						// here.
						outline.setOval(0, 0, getWidth(), getHeight());
					} else {
						outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
					}

				}
			});
			setClipToOutline(true);
		}
	}
	//end clip
}
