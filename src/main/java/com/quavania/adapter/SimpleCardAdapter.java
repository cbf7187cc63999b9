/*
 * Supplies the views for a list of CardMatching models that mixes two kinds of card,
 * CardMatchingUser and CardMatchingPartner. getView checks the runtime type, and any model that is
 * not a CardMatchingUser is cast to CardMatchingPartner, so the list must hold only these two
 * kinds. Each kind inflates its own layout when no view is passed in, then looks up its child
 * views on every bind instead of caching them. User cards show name, age, distance, picture and
 * three characteristics whose first entry drives a level gauge; partner cards show a banner loaded
 * as the layout background, a picture and contact details.
 */
package com.quavania.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.quavania.R;
import com.quavania.modele.CardMatching;
import com.quavania.modele.CardMatchingPartner;
import com.quavania.modele.CardMatchingUser;
import com.quavania.modele.CharacteristicItem;
import com.quavania.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SimpleCardAdapter extends BaseAdapter {

    /**
     * Context used for inflating card layouts and loading drawables.
     */
    private final Context mContext;

    // The list of card models
    private final List<CardMatching> listCards;

    // The custom constructor, accepting the list of card models
    public SimpleCardAdapter(Context context, List<CardMatching> list) {
        this.mContext = context;
        this.listCards = list;
    }

    @Override
    public int getCount() {
    	// Logs the size each time the list asks for the count.
    	Log.i("ListCards size  :",""+listCards.size());
        return listCards.size();
    }

    @Override
    public CardMatching getItem(int position) {
        return listCards.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a card's id changes if earlier cards are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
        CardMatching cardmodel = getItem(position);
        if(cardmodel instanceof  CardMatchingUser){

            CardMatchingUser cardUser = (CardMatchingUser) cardmodel;

            if (convertView == null) {

                // Find the related layout
                final LayoutInflater inflater = LayoutInflater.from(mContext);
                // Inflated against parent without attaching; the list attaches the returned card
                // itself.
                convertView = inflater.inflate(R.layout.card_matching_user, parent, false);
                assert convertView != null;

            }

            // Find the different components
            TextView name = (TextView) convertView.findViewById(R.id.textView_name_user);
            TextView age = (TextView) convertView.findViewById(R.id.textview_age);
            TextView distance = (TextView) convertView.findViewById(R.id.textview_distance);
            TextView label_first_caracteristic = (TextView) convertView.findViewById(R.id.label_first_caracteristic);
            TextView label_second_caracteristic = (TextView) convertView.findViewById(R.id.label_second_caracteristic);
            TextView label_level = (TextView) convertView.findViewById(R.id.label_level);
            TextView value_first_caracteristic = (TextView) convertView.findViewById(R.id.value_first_caracteristic);
            TextView value_second_caracteristic = (TextView) convertView.findViewById(R.id.value_second_caracteristic);
            ImageView image_level = (ImageView) convertView.findViewById(R.id.image_level);
            TextView value_level = (TextView) convertView.findViewById(R.id.value_level);
            ImageView profile_image = (ImageView) convertView.findViewById(R.id.profile_image);

            // The values list must hold at least three items: index 0 is shown as the level, 1 and
            // 2 as the two labeled characteristics; with fewer, get throws
            // IndexOutOfBoundsException.
            ArrayList<CharacteristicItem> ci = cardUser.getValues();
            
            // Set the values
            label_first_caracteristic.setText(Utils.camelCaseString(ci.get(1).getName())+"");
            // Each label and value goes through Utils.camelCaseString; appending "" turns a null
            // result into the text "null" rather than passing null to setText.
            label_second_caracteristic.setText(Utils.camelCaseString(ci.get(2).getName())+"");
            label_level.setText(Utils.camelCaseString(ci.get(0).getName())+"");
            value_first_caracteristic.setText(Utils.camelCaseString(ci.get(1).getValueUser().getName())+"");
            value_second_caracteristic.setText(Utils.camelCaseString(ci.get(2).getValueUser().getName())+"");

            // A URL equal to "no_picture" means no picture: the bundled default drawable is shown
            // instead of loading anything.
            String url = Utils.getUrlImageProfil(cardUser.getProfilePicture(),cardUser.getFacebookId());
            if (!url.equals("no_picture"))
            {
                System.out.println(url);
                ImageLoader.getInstance().displayImage(url,
                        profile_image);

            } else {
                profile_image.setImageDrawable(mContext.getResources().getDrawable(
                        R.drawable.defaut));
            }
            // The level value id selects the gauge image
            int valueLevel = ci.get(0).getValueUser().getId();
            Log.i("valueLevel  :",ci.get(0).getValueUser().getId()+"");
            // Maps the level value id to one of four gauge images: 4 gives level_jauge_1, 5 gives
            // level_jauge_2, 6 gives level_jauge_3 and 54 gives level_jauge_4; any other id falls
            // back to level_jauge_2, the same as 5. Every branch shows the same value name next to
            // the gauge.
            switch(valueLevel){
                case 4 :
                    image_level.setImageDrawable(mContext.getResources().getDrawable(R.drawable.level_jauge_1));
                    value_level.setText(Utils.camelCaseString(ci.get(0).getValueUser().getName())+"");
                    break;
                case 5 :
                    image_level.setImageDrawable(mContext.getResources().getDrawable(R.drawable.level_jauge_2));
                    value_level.setText(Utils.camelCaseString(ci.get(0).getValueUser().getName())+"");
                    break;
                case 6 :
                    image_level.setImageDrawable(mContext.getResources().getDrawable(R.drawable.level_jauge_3));
                    value_level.setText(Utils.camelCaseString(ci.get(0).getValueUser().getName())+"");
                    break;
                case 54 :
                    image_level.setImageDrawable(mContext.getResources().getDrawable(R.drawable.level_jauge_4));
                    value_level.setText(Utils.camelCaseString(ci.get(0).getValueUser().getName())+"");
                    break;
                default :
                    image_level.setImageDrawable(mContext.getResources().getDrawable(R.drawable.level_jauge_2));
                    value_level.setText(Utils.camelCaseString(ci.get(0).getValueUser().getName())+"");
            }
            // The trailing ", " lets the name run into the age text that follows, so a name and
            // age 25 read as "Name, 25 ans".
            name.setText(Utils.camelCaseString(cardUser.getName())+ ", ");
            age.setText(cardUser.getAge()+" ans");
            String distancevalue = "";
            // Distances of 1 or more show as the number followed by " km"; anything smaller,
            // including 0, shows "<1 km".
            if(cardUser.getDistance()>= 1)
                distancevalue = cardUser.getDistance()+" km";
            else
                distancevalue = "<1 km";

            distance.setText(distancevalue);

        }
        else{

            final CardMatchingPartner cardPartner = (CardMatchingPartner) cardmodel;

            if (convertView == null) {

                // Find the related layout
                final LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(R.layout.card_matching_partner, parent, false);
                assert convertView != null;

            }
            // Final so the asynchronous callback below can set its background once the banner
            // arrives.
            final RelativeLayout layout_image = (RelativeLayout) convertView.findViewById(R.id.layout_image);
            // loadImage fetches the banner without binding it to an ImageView; the listener wraps
            // the finished Bitmap in a BitmapDrawable and uses it as the layout background, which
            // displayImage could not do.
            ImageLoader.getInstance().loadImage(cardPartner.getBannerPath(), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    layout_image.setBackgroundDrawable(new BitmapDrawable(loadedImage));
                }
            });

            // The partner's picture goes straight into the card's ImageView through the shared
            // ImageLoader instance.
            ImageLoader.getInstance().displayImage(cardPartner.getImagePath(),
                    (ImageView) convertView.findViewById(R.id.profile_image));



            // Find the different components
            TextView name = (TextView) convertView.findViewById(R.id.textview_name_partner);
            TextView distance = (TextView) convertView.findViewById(R.id.textview_distance);
            TextView description = (TextView) convertView.findViewById(R.id.textview_description);
            TextView address = (TextView) convertView.findViewById(R.id.textview_address);
            TextView phone = (TextView) convertView.findViewById(R.id.textview_phone);

            // Partner text is set as given, without the camelCaseString formatting applied on user
            // cards.
            name.setText(cardPartner.getName());
            description.setText(cardPartner.getDescription());
            address.setText(cardPartner.getAddress());
            phone.setText(cardPartner.getPhone());
            String distancevalue = "";
            // Same distance rule as user cards: below 1 shows "<1 km".
            if(cardPartner.getDistance()>=1)
                distancevalue = cardPartner.getDistance()+" km";
            else
                distancevalue = "<1 km";

            distance.setText(distancevalue);

        }

        return convertView;
    }
    
   

}
