/*
 * Backs an animated expandable list where each group is one SportPartner, whose children are that
 * sport's Partner entries. A group row shows the sport's logo, resolved by the sport's name, the
 * camel-cased sport name, and a partner count with a French singular or plural label. A child row
 * shows a partner's username and avatar, and tapping it opens that partner's external profile.
 * Child counts and child views are supplied through getRealChildrenCount and getRealChildView.
 * Both row kinds reuse views through holders kept in the view tag.
 */
package com.quavania.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavania.R;
import com.quavania.fragment.adapter.PartnersScreen;
import com.quavania.modele.Partner;
import com.quavania.modele.SportPartner;
import com.quavania.utils.Utils;
import com.quavania.view.AnimatedExpandableListView;
import com.quavania.webservices.ExternalProfilWebservices;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class ExpendableMyPartnersAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {


    protected static String TAG = null;
    protected SharedPreferences settingsUser;
    private final ExpendableMyPartnersAdapter that = this;
    /**
     * The partners screen handed in by the caller; it is only stored here.
     */
    protected PartnersScreen partnerScreen;
    private Context mContext;
    private Activity mActivity;
    private List<SportPartner> listPartners;

    public ExpendableMyPartnersAdapter(Activity activity, List<SportPartner> users, PartnersScreen partnersScreen) {
        // The same activity serves as both the context for inflating and resources and as the
        // activity for profile calls.
        this.mContext = activity;
        this.mActivity = activity;
        this.listPartners = users;
        this.TAG = this.getClass().getSimpleName();

        settingsUser = activity.getSharedPreferences("tokenUserData", Context.MODE_PRIVATE);
        partnerScreen = partnersScreen;

    }

    public Activity getActivity() {
        return mActivity;
    }

    @Override
    public int getGroupCount() {
        return listPartners.size();
    }

    @Override
    public Object getGroup(int groupPosition) {

        return listPartners.get(groupPosition);
    }

    @Override
    public Partner getChild(int groupPosition, int childPosition) {

        // Children of a group are that sport's partners.
        return listPartners.get(groupPosition).getListPartner().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The group id is its position in listPartners.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child id is only its position within the group, so children of different groups
        // share ids 0, 1, and so on.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        SportPartner sport = listPartners.get(groupPosition);
        GroupeSection sportSection;
        if (convertView == null) {

            LayoutInflater infalInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.item_partner_sport_group, null);

            sportSection = new GroupeSection();
            sportSection.logo_sport = (ImageView) convertView.findViewById(R.id.logo_sport);
            sportSection.sport_name = (TextView) convertView.findViewById(R.id.sport_name);
            sportSection.number_user = (TextView) convertView.findViewById(R.id.number_user);

            convertView.setTag(sportSection);

        } else {

            sportSection = (GroupeSection) convertView.getTag();
        }

        // Looks up a drawable named exactly as the sport name, without lower-casing it; the result
        // is 0 when there is none.
        int imgId = mContext.getResources().getIdentifier("com.quavania:drawable/" + sport.getSportName() + "", null, null);

        // Label choice: a count of 1 gives "1 partenaire", while 0 or 3 give "0 partenaires" or "3
        // partenaires".
        String s = "partenaires";

        if (sport.getListPartner().size() == 1) {
            s = "partenaire";
        }

        sportSection.sport_name.setText(Utils.camelCaseString(sport.getSportName()));
        sportSection.number_user.setText(sport.getListPartner().size() + " " + s);
        sportSection.logo_sport.setImageResource(imgId);


        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public int getRealChildrenCount(int position) {
        // The number of partners in that sport's list, which the animated list uses as the group's
        // child count.
        return listPartners.get(position).getListPartner().size();
    }

    @Override
    public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // Declared final so the click listener below can capture this partner.
        final Partner partner = getChild(groupPosition, childPosition);

        ChildSection childSection;
        // A new child row is inflated and its views cached; a recycled one returns its holder from
        // the tag.
        if (convertView == null) {

            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_partner_list, null);
            childSection = new ChildSection();
            childSection.user_name = (TextView) convertView.findViewById(R.id.user_name);
            childSection.user_image = (CircleImageView) convertView.findViewById(R.id.user_image);
            childSection.line_partner = (RelativeLayout) convertView.findViewById(R.id.partner_line);
            convertView.setTag(childSection);
        } else {

            childSection = (ChildSection) convertView.getTag();
        }


        // "no_picture" marks the case with no image URL, and the default drawable is shown
        // instead.
        String url = Utils.getUrlImageProfil(partner.getProfilePicture(), partner.getFacebookId());

        childSection.user_name.setText(partner.getUsername());

        if (!url.equals("no_picture")) {
            ImageLoader.getInstance().displayImage(url, childSection.user_image);
        } else {
            childSection.user_image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.defaut));
        }
        // The listener is replaced on each bind so a recycled row opens the partner it now shows.
        childSection.line_partner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExternalProfilWebservices.showProfilExternal(partner, mActivity);
            }
        });

        return convertView;
    }


    /**
     * Cached views of one partner row.
     */
    private class ChildSection {
        TextView user_name;
        CircleImageView user_image;
        RelativeLayout line_partner;

    }

    /**
     * Cached views of one sport group header.
     */
    private class GroupeSection {
        ImageView logo_sport;
        TextView sport_name;
        TextView number_user;

    }

}
