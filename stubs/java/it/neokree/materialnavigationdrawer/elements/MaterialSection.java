/*
 * Stand-in for the MaterialNavigationDrawer library (it.neokree): one row of the drawer, which
 * either opens a fragment in the content area or calls a listener.
 */
package it.neokree.materialnavigationdrawer.elements;

import android.support.v4.app.Fragment;

import it.neokree.materialnavigationdrawer.elements.listeners.MaterialSectionListener;

public class MaterialSection {

	private final String title;
	private final int icon;
	private final Fragment targetFragment;
	private final MaterialSectionListener targetListener;

	public MaterialSection(String title, int icon, Fragment targetFragment, MaterialSectionListener targetListener) {
		this.title = title;
		this.icon = icon;
		this.targetFragment = targetFragment;
		this.targetListener = targetListener;
	}

	public String getTitle() {
		return title;
	}

	public int getIcon() {
		return icon;
	}

	/** The fragment this section opens, or null for a section built with a listener. */
	public Fragment getTargetFragment() {
		return targetFragment;
	}

	public MaterialSectionListener getTargetListener() {
		return targetListener;
	}
}
