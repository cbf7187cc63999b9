/*
 * Stand-in for the MaterialNavigationDrawer library (it.neokree): listener of a drawer section
 * that runs code instead of opening a fragment.
 */
package it.neokree.materialnavigationdrawer.elements.listeners;

import it.neokree.materialnavigationdrawer.elements.MaterialSection;

public interface MaterialSectionListener {

	void onClick(MaterialSection section);
}
