/*
 * Stand-in for the MaterialNavigationDrawer library (it.neokree): a small navigation drawer
 * activity on the support library, its views built in code. The subclass fills it in init();
 * the default section is then opened.
 */
package it.neokree.materialnavigationdrawer;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import it.neokree.materialnavigationdrawer.elements.MaterialAccount;
import it.neokree.materialnavigationdrawer.elements.MaterialSection;
import it.neokree.materialnavigationdrawer.elements.listeners.MaterialAccountListener;
import it.neokree.materialnavigationdrawer.elements.listeners.MaterialSectionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a drawer activity in code: onCreate makes a DrawerLayout holding a toolbar over a content
 * frame plus a side panel, sets the toolbar as the support action bar with a drawer-arrow home
 * icon, then calls init, where the subclass adds its account and sections. sectionList and
 * sectionRows are filled in step by addSection, so setSection can shade the row at the matching
 * index. After init, the section at defaultSection is opened: its fragment is shown if it has one,
 * and it is marked current. setDefaultSectionLoaded therefore takes effect only when called inside
 * init, and its index must lie within the added sections. A row tap closes the drawer, then either
 * swaps the fragment or calls the section's listener. The home button opens or closes the panel.
 */
public abstract class MaterialNavigationDrawer extends AppCompatActivity {

	private DrawerLayout drawerLayout;
	private Toolbar toolbar;
	private ScrollView drawerPanel;
	private LinearLayout drawerList;
	private View accountHeader;
	private ImageView accountPhoto;
	private ImageView accountBackground;
	private TextView accountTitle;
	private TextView accountSubTitle;
	private int contentId;

	private final List<MaterialSection> sectionList = new ArrayList<MaterialSection>();
	private final List<View> sectionRows = new ArrayList<View>();
	private MaterialSection currentSection;
	private MaterialAccount account;
	private MaterialAccountListener accountListener;
	private int defaultSection = 0;

	/** Called by onCreate once the drawer views exist: add the account and the sections here. */
	public abstract void init(Bundle savedInstanceState);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		contentId = View.generateViewId();
		buildViews();
		setContentView(drawerLayout);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(new DrawerArrowDrawable(actionBar.getThemedContext()));

		init(savedInstanceState);

		if (!sectionList.isEmpty()) {
			MaterialSection section = sectionList.get(defaultSection);
			if (section.getTargetFragment() != null) {
				setFragment(section.getTargetFragment(), section.getTitle());
			}
			setSection(section);
		}
	}

	private void buildViews() {
		drawerLayout = new DrawerLayout(this);

		LinearLayout main = new LinearLayout(this);
		main.setOrientation(LinearLayout.VERTICAL);
		toolbar = new Toolbar(this);
		toolbar.setMinimumHeight(dp(56));
		TypedValue primary = new TypedValue();
		if (getTheme().resolveAttribute(getResources().getIdentifier("colorPrimary", "attr", getPackageName()),
				primary, true)) {
			toolbar.setBackgroundColor(primary.data);
		}
		main.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		FrameLayout content = new FrameLayout(this);
		content.setId(contentId);
		main.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		drawerLayout.addView(main, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		drawerPanel = new ScrollView(this);
		drawerPanel.setBackgroundColor(Color.WHITE);
		drawerList = new LinearLayout(this);
		drawerList.setOrientation(LinearLayout.VERTICAL);
		drawerPanel.addView(drawerList);

		// Account header: background, photo, title and subtitle.
		FrameLayout header = new FrameLayout(this);
		accountBackground = new ImageView(this);
		accountBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
		header.addView(accountBackground, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		accountPhoto = new ImageView(this);
		accountPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
		FrameLayout.LayoutParams photoParams = new FrameLayout.LayoutParams(dp(64), dp(64));
		photoParams.setMargins(dp(16), dp(16), dp(16), dp(16));
		header.addView(accountPhoto, photoParams);
		LinearLayout texts = new LinearLayout(this);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setPadding(dp(16), 0, dp(16), dp(8));
		accountTitle = new TextView(this);
		accountTitle.setTextColor(Color.WHITE);
		accountTitle.setTypeface(Typeface.DEFAULT_BOLD);
		accountSubTitle = new TextView(this);
		accountSubTitle.setTextColor(Color.WHITE);
		texts.addView(accountTitle);
		texts.addView(accountSubTitle);
		header.addView(texts, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDrawer();
				if (accountListener != null) {
					accountListener.onAccountOpening(account);
				}
			}
		});
		header.setVisibility(View.GONE);
		accountHeader = header;
		drawerList.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(160)));

		int width = Math.min(getResources().getDisplayMetrics().widthPixels - dp(56), dp(320));
		drawerLayout.addView(drawerPanel, new DrawerLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT,
				GravityCompat.START));
	}

	private int dp(int value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	private void closeDrawer() {
		drawerLayout.closeDrawer(drawerPanel);
	}

	public MaterialSection newSection(String title, int icon, Fragment target) {
		return new MaterialSection(title, icon, target, null);
	}

	public MaterialSection newSection(String title, int icon, MaterialSectionListener listener) {
		return new MaterialSection(title, icon, null, listener);
	}

	public void addSection(final MaterialSection section) {
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(dp(16), 0, dp(16), 0);
		ImageView icon = new ImageView(this);
		if (section.getIcon() != 0) {
			icon.setImageResource(section.getIcon());
		}
		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(24), dp(24));
		iconParams.rightMargin = dp(32);
		row.addView(icon, iconParams);
		TextView title = new TextView(this);
		title.setText(section.getTitle());
		title.setTextColor(Color.BLACK);
		row.addView(title);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDrawer();
				if (section.getTargetFragment() != null) {
					setFragment(section.getTargetFragment(), section.getTitle());
					setSection(section);
				} else if (section.getTargetListener() != null) {
					section.getTargetListener().onClick(section);
				}
			}
		});
		sectionList.add(section);
		sectionRows.add(row);
		drawerList.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
	}

	public void addSubheader(String title) {
		TextView subheader = new TextView(this);
		subheader.setText(title);
		subheader.setTextColor(Color.GRAY);
		subheader.setGravity(Gravity.CENTER_VERTICAL);
		subheader.setPadding(dp(16), 0, dp(16), 0);
		drawerList.addView(subheader, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
	}

	public void addAccount(MaterialAccount account) {
		this.account = account;
		account.attachViews(accountPhoto, accountBackground, accountTitle, accountSubTitle);
		accountHeader.setVisibility(View.VISIBLE);
	}

	public void setAccountListener(MaterialAccountListener listener) {
		this.accountListener = listener;
	}

	/** Index in the section list of the section opened at start (0 by default). */
	public void setDefaultSectionLoaded(int index) {
		this.defaultSection = index;
	}

	/** Shows the fragment in the content area and the title in the toolbar; the current section is kept. */
	public void setFragment(Fragment fragment, String title) {
		getSupportFragmentManager().beginTransaction().replace(contentId, fragment).commitAllowingStateLoss();
		getSupportActionBar().setTitle(title);
	}

	/** Marks the section as the current one, without changing the fragment shown. */
	public void setSection(MaterialSection section) {
		currentSection = section;
		for (int i = 0; i < sectionList.size(); i++) {
			sectionRows.get(i).setBackgroundColor(sectionList.get(i) == section ? 0x1F000000 : Color.TRANSPARENT);
		}
	}

	public List<MaterialSection> getSectionList() {
		return sectionList;
	}

	public MaterialSection getCurrentSection() {
		return currentSection;
	}

	public void enableToolbarElevation() {
		ViewCompat.setElevation(toolbar, dp(4));
	}

	/** The drawer never opens by itself at start, so there is nothing to turn off. */
	public void disableLearningPattern() {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (drawerLayout.isDrawerOpen(drawerPanel)) {
				closeDrawer();
			} else {
				drawerLayout.openDrawer(drawerPanel);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
