/*
 * Binds a list of Favorite items to card rows, each showing a banner image, text details and three
 * action views for phone, website and email. getView inflates a row only when no recycled view is
 * given, caches its child views in a ViewHolder stored as the row's tag, then fills them from the
 * item at that position. The adapter itself is the click listener of every action view: each bind
 * stores the row position as the action view's tag, and onClick reads it back to pick the Favorite
 * and start a dial, browser or email-chooser activity.
 */
package com.quavania.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavania.R;
import com.quavania.modele.Favorite;

import java.util.List;

/**
 * Gère l'affichage des favoris dans une liste verticale
 *
 * @attribute inflater le layouInfalter permettant d'atacher le fichier layout
 * à l'adapter
 */
public class GoogleCardsFavoriteAdapter extends ArrayAdapter<Favorite> implements View.OnClickListener {
    /**
     * Obtained once from the constructor's context and reused for every row inflation.
     */
    private LayoutInflater mInflater;


    public GoogleCardsFavoriteAdapter(Context context, List<Favorite> items) {
        super(context, 0, items);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }


    @Override
    public long getItemId(int position) {
        // Ids come from the Favorite model rather than from the list position.
        return getItem(position).getId();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_google_cards_favorite, parent, false);


            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.list_item_google_cards_image);
            holder.categoryName = (TextView) convertView.findViewById(R.id.list_item_google_cards_category_name);
            holder.name = (TextView) convertView.findViewById(R.id.list_item_google_cards_name);
            holder.description = (TextView) convertView.findViewById(R.id.list_item_google_cards_description);
            holder.address = (TextView) convertView.findViewById(R.id.list_item_google_cards_address);
            holder.phone = (TextView) convertView.findViewById(R.id.list_item_google_cards_phone);
            holder.phone_action = (TextView) convertView.findViewById(R.id.list_item_google_cards_phone_action);
            holder.website_action = (TextView) convertView.findViewById(R.id.list_item_google_cards_website_action);
            holder.email_action = (TextView) convertView.findViewById(R.id.list_item_google_cards_email_action);

            // Listeners are set only when the row is created; a recycled row keeps them, which
            // works because the listener is this adapter and it looks up the item from the tag at
            // click time.
            holder.phone_action.setOnClickListener(this);
            holder.website_action.setOnClickListener(this);
            holder.email_action.setOnClickListener(this);


            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();


        Favorite item = getItem(position);

        ImageLoader.getInstance().displayImage(item.getBannerPath(),
                holder.image);
        holder.description.setText(item.getDescription());
        holder.name.setText(item.getName());
        holder.address.setText(item.getAddress());
        holder.phone.setText(item.getPhone());

        // Tags are rewritten on every bind, not only at creation, so that a recycled row's buttons
        // point at its current position and not at the one it last showed.
        holder.phone_action.setTag(position);
        holder.website_action.setTag(position);
        holder.email_action.setTag(position);


        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The position stored as the tag in getView; it selects which Favorite the action applies
        // to.
        int possition = (Integer) v.getTag();
        Intent intent_phone;
        switch (v.getId()){
            case R.id.list_item_google_cards_phone_action:
                intent_phone = new Intent(Intent.ACTION_DIAL);
                intent_phone.setData(Uri.parse("tel:"+this.getItem(possition).getPhone()));
                this.getContext().startActivity(intent_phone);
                break;
            case R.id.list_item_google_cards_website_action:
                String url = this.getItem(possition).getWebsite();
                if (!url.startsWith("http://") && !url.startsWith("https://"))
                    url = "http://" + url;
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                this.getContext().startActivity(browserIntent);
                break;
            case R.id.list_item_google_cards_email_action:
                Intent intent_email = new Intent(Intent.ACTION_SEND);
                intent_email.setType("text/html");
                // EXTRA_EMAIL takes an array of recipients; here it holds only the favorite's
                // address, and the subject is "Réservation " followed by the favorite's name.
                intent_email.putExtra(Intent.EXTRA_EMAIL, new String[]{this.getItem(possition).getEmail()});
                intent_email.putExtra(Intent.EXTRA_SUBJECT, "Réservation "+this.getItem(possition).getName());
                // Wrapped in a chooser so the user picks the mail app each time.
                getContext().startActivity( Intent.createChooser(intent_email, "Contacter mon centre favori"));
                break;
        }

    }


    private static class ViewHolder {

        public TextView categoryName;
        public TextView email_action;
        public TextView name;
        public TextView address;
        public TextView phone;
        public TextView description;
        public TextView phone_action;
        public TextView website_action;
        public ImageView image;
    }
}
