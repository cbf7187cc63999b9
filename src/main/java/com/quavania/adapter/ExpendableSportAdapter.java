package com.quavania.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavania.R;
import com.quavania.modele.CharacteristicItem;
import com.quavania.modele.SportItem;
import com.quavania.utils.Utils;

import java.util.List;

/**
 * Adapter for an expandable list: one group row per sport in listSports, and under it one child
 * row per entry of that sport's characteristic list.
 */
public class ExpendableSportAdapter extends BaseExpandableListAdapter {

	/*
	 * Déclaration des variables
	 */
	/** String ATTENTE/INFORMATION pour consulter les logs **/
	protected static String TAG = null;
	protected SharedPreferences settingsUser;

	/** liste des sports à afficher **/
	private List<SportItem> listSports;

	/** activité appelant cet adapter **/
	private Activity mActivity;

	/**
	 * Constructeur
	 * 
	 * @param a
	 *            activite appelante
	 * @param lItems
	 *            liste des sports
	 */
	public ExpendableSportAdapter(Activity a, List<SportItem> lItems) {

		/* attribution des param constructeurs aux attributs */

		this.listSports = lItems;

		/* recuperation du TAG de l'objet courant */
		TAG = this.getClass().getSimpleName();

		/* Liaison de l'activité appelante */
		this.mActivity = a;

		// On récupère le fichier des préférences utilisateur
		settingsUser = mActivity.getSharedPreferences("tokenUserData",
				Context.MODE_PRIVATE);
	}

	public int getGroupCount() {
		return this.listSports.size();
	}

	public int getChildrenCount(int groupPosition) {
		// Throws if the sport's characteristic list is null; an empty list just gives a group with
		// no children.
		return this.listSports.get(groupPosition).getCharacteristicItem()
				.size();
	}

	public Object getGroup(int groupPosition) {
		return this.listSports.get(groupPosition);
	}

	public CharacteristicItem getChild(int groupPosition, int childPosition) {
		Log.i("Sport", this.listSports.get(groupPosition).toString());
		return this.listSports.get(groupPosition).getCharacteristicItem()
				.get(childPosition);
	}

	/**
	 * Ids are plain positions and hasStableIds() returns false, so ids are not kept when the list
	 * changes order.
	 */
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public boolean hasStableIds() {
		return false;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		/* recuperation de l'element courant */
		SportItem sport = this.listSports.get(groupPosition);
		GroupeSection sportSection;
		// A null convertView means no row can be reused: inflate a new one and keep its views in a
		// GroupeSection tag, so recycled rows skip findViewById.
		if (convertView == null) {

			LayoutInflater inflater = (LayoutInflater) this.mActivity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(
					R.layout.item_sport_section_profil_list, null);

			sportSection = new GroupeSection();

			/* attribution des composants aux attributs */

			sportSection.logo_sport = (ImageView) convertView
					.findViewById(R.id.logo_sport);

			sportSection.sport_name = (TextView) convertView
					.findViewById(R.id.sport_name);
			sportSection.arrow_down = (ImageView) convertView
					.findViewById(R.id.arrow_down);
			convertView.setTag(sportSection);
		} else {
			sportSection = (GroupeSection) convertView.getTag();
		}

		sportSection.sport_name.setText(Utils.camelCaseString(sport.getName()));
		// Always set one of the two arrows, because a recycled row may still show the arrow from
		// its last group.
		if (isExpanded) {
			sportSection.arrow_down.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.arrow_up));
		}
		else
		{

			sportSection.arrow_down.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.arrow_down));

		}
		/* id de l'image en fonction du lib du sport */
		int imgId = mActivity.getResources().getIdentifier(
				"com.quavania:drawable/" + sport.getName(), null, null);

		/* affichage */
		sportSection.logo_sport.setImageResource(imgId);

		/* affichage de la vue */
		return convertView;
	}

	/**
	 * Child rows show a characteristic's name and the user's value for it, both passed through
	 * Utils.camelCaseString.
	 */
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		/* recuperation de l'element courant */
		final CharacteristicItem charItem = getChild(groupPosition,
				childPosition);

		final ChildSection childSection;

		/* si la vue n'existe pas, creation */
		if (convertView == null) {

			/* creation de la vue a partir du layout xml associe */
			convertView = LayoutInflater.from(this.mActivity).inflate(
					R.layout.item_char_section_profil_list, null);

			childSection = new ChildSection();

			/* attribution des composants aux attributs */
			childSection.textview_name_char = (TextView) convertView
					.findViewById(R.id.textview_name_char);

			childSection.textview_value_char = (TextView) convertView
					.findViewById(R.id.textview_value_char);

			/* on stocke la balise */
			convertView.setTag(childSection);

		} else {
			/* on recupere la balise */
			childSection = (ChildSection) convertView.getTag();

		}
		Log.i("charItem", charItem.toString() + "");
		
		childSection.textview_name_char.setText(Utils.camelCaseString(charItem
				.getName()));
		// The characteristic must have a user value: a null getValueUser() throws here.
		childSection.textview_value_char.setText(Utils.camelCaseString(charItem
				.getValueUser().getName()));
		
		/* affichage de la vue */
		return convertView;
	}

	/**
	 * Child rows are read-only, so tapping them never selects them.
	 */
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	private class GroupeSection {

		TextView sport_name;
		ImageView logo_sport;
		ImageView arrow_down;

	}

	private class ChildSection {

		TextView textview_name_char;
		TextView textview_value_char;

	}
}
