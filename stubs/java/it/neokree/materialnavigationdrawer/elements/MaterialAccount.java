/*
 * Stand-in for the MaterialNavigationDrawer library (it.neokree): the account shown in the
 * drawer header (photo, background, title, subtitle); each setter updates the header once the
 * drawer has attached its views.
 */
package it.neokree.materialnavigationdrawer.elements;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.widget.ImageView;
import android.widget.TextView;

public class MaterialAccount {

	private final Resources resources;
	private String title;
	private String subTitle;
	private Drawable photo;
	private Drawable background;

	private ImageView photoView;
	private ImageView backgroundView;
	private TextView titleView;
	private TextView subTitleView;

	public MaterialAccount(Resources resources, String title, String subTitle, int photoRes, int backgroundRes) {
		this.resources = resources;
		this.title = title;
		this.subTitle = subTitle;
		this.photo = ResourcesCompat.getDrawable(resources, photoRes, null);
		this.background = ResourcesCompat.getDrawable(resources, backgroundRes, null);
	}

	/** Called by the drawer to bind the header views; they show the current values at once. */
	public void attachViews(ImageView photoView, ImageView backgroundView, TextView titleView, TextView subTitleView) {
		this.photoView = photoView;
		this.backgroundView = backgroundView;
		this.titleView = titleView;
		this.subTitleView = subTitleView;
		refresh();
	}

	public void setTitle(String title) {
		this.title = title;
		refresh();
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
		refresh();
	}

	public void setPhoto(Bitmap photo) {
		this.photo = new BitmapDrawable(resources, photo);
		refresh();
	}

	public void setPhoto(int photoRes) {
		this.photo = ResourcesCompat.getDrawable(resources, photoRes, null);
		refresh();
	}

	public void setBackground(Bitmap background) {
		this.background = new BitmapDrawable(resources, background);
		refresh();
	}

	public void setBackground(int backgroundRes) {
		this.background = ResourcesCompat.getDrawable(resources, backgroundRes, null);
		refresh();
	}

	private void refresh() {
		if (photoView == null) {
			return;
		}
		photoView.setImageDrawable(photo);
		backgroundView.setImageDrawable(background);
		titleView.setText(title);
		subTitleView.setText(subTitle);
	}
}
