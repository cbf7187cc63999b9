/*
 * Renders the messages of one conversation between the connected user and a single Partner, one
 * row per Message. Each row layout holds two blocks, "to" and "from", and getView shows exactly
 * one of them depending on whether the message's recipient id equals the partner's user id.
 * Messages addressed to the partner go in the "to" block with the connected user's picture and a
 * background color chosen by the sent flag; all others go in the "from" block with the partner's
 * picture, which opens the partner's external profile when tapped. Rows are recycled through a
 * MessageHolder kept in the view's tag.
 */
package com.quavania.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavania.R;
import com.quavania.modele.CurrentUser;
import com.quavania.modele.Message;
import com.quavania.modele.Partner;
import com.quavania.utils.Utils;
import com.quavania.webservices.ExternalProfilWebservices;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class MessageItemAdapter extends BaseAdapter {

    /*
     * Déclaration des variables
     */
    /** String ATTENTE/INFORMATION pour consulter les logs **/
    protected static String TAG = null;
    /**
     * Preferences file "tokenUserData", opened in the constructor from the calling activity.
     */
    protected SharedPreferences settingsUser;



    /** liste des messages à afficher **/
    private List<Message> listMessages;

    /** activité appelant cet adapter **/
    private Activity mActivity;

    /** contexte lors de l'instanciation par l'activite appelante **/
    private Context mContext;

    /** interlocuteur de la conversation **/
    Partner partner;

    /**
     * Connected user, read once at construction; its picture is used for every message addressed
     * to the partner.
     */
    CurrentUser userCurrent;
    /**
     * Constructeur
     *
     * @param ctx
     *            contexte lors de l'appel
     * @param lItems
     *            liste des messages
     * @param a
     *            activite appelante
     * @param user
     *            interlocuteur de la conversation
     */
    public MessageItemAdapter(Context ctx, List<Message> lItems, Activity a,Partner user) {

        /* attribution des param constructeurs aux attributs */
        this.mContext = ctx;
        this.listMessages = lItems;

        /* recuperation du TAG de l'objet courant */
        TAG = this.getClass().getSimpleName();

        /* Liaison de l'activité appelante */
        this.mActivity = a;

        // On récupère le fichier des préférences utilisateur
        settingsUser = mActivity
                .getSharedPreferences("tokenUserData", Context.MODE_PRIVATE);

        /*interlocuteur de la conversation*/
        this.partner = user;

        // Reads the connected user through mActivity, which must therefore already be assigned
        // when this line runs.
        this.userCurrent = Utils.getUserConnected(mActivity);
    }
    @Override
    public int getCount() {
        return this.listMessages.size();
    }

    @Override
    public Object getItem(int position) {
        return this.listMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so they change when messages are inserted before an item.
        return position;
    }

    @SuppressLint({ "DefaultLocale", "NewApi" })
    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        final MessageHolder messageHolder;

        /* recuperation de l'element courant */
        Message user = this.listMessages.get(pos);

        // Every row logs the partner's name, not the message's author.
        Log.i(TAG,"Création de la vue pour le user "+partner.getUsername());

        if (convertView == null) {

            // Inflated with a null parent, so layout parameters declared on the root of
            // item_message_list are not resolved against the list.
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.item_message_list, null);
            messageHolder = new MessageHolder();

            /* attribution des composants aux attributs */
            messageHolder.relative_layout_message_from = (RelativeLayout) convertView
                    .findViewById(R.id.relative_layout_message_from);

            messageHolder.profile_image_from = (CircleImageView) convertView
                    .findViewById(R.id.profile_image_from);

            messageHolder.textview_date_from = (TextView) convertView
                    .findViewById(R.id.textview_date_from);

            messageHolder.textview_content_from = (TextView) convertView
                    .findViewById(R.id.textview_content_from);


            messageHolder.relative_layout_message_to = (RelativeLayout) convertView
                    .findViewById(R.id.relative_layout_message_to);

            messageHolder.profile_image_to = (CircleImageView) convertView
                    .findViewById(R.id.profile_image_to);

            messageHolder.textview_date_to = (TextView) convertView
                    .findViewById(R.id.textview_date_to);

            messageHolder.textview_content_to = (TextView) convertView
                    .findViewById(R.id.textview_content_to);

            convertView.setTag(messageHolder);

        } else {
            messageHolder = (MessageHolder) convertView.getTag();
        }

        // Decides which side the message is drawn on: when its recipient id matches the partner's
        // user id, it is shown as the connected user's own message.
        if(partner.getUserId() == user.getId_to()){
            String url = Utils.getUrlImageProfil(userCurrent.getProfilPicture(),userCurrent.getFacebookId());
            // A URL equal to "no_picture" is treated as no picture, and the bundled default
            // drawable is shown instead of loading anything.
            if (!url.equals("no_picture"))
            {
                ImageLoader.getInstance().displayImage(url, messageHolder.profile_image_to);

            } else {
                messageHolder.profile_image_to.setImageDrawable(mContext.getResources().getDrawable(R.drawable.defaut));
            }

            // Both visibilities are set on every bind because a recycled row may still show the
            // other block from its previous message.
            messageHolder.relative_layout_message_to.setVisibility(View.VISIBLE);
            messageHolder.relative_layout_message_from.setVisibility(View.GONE);
            messageHolder.textview_content_to.setText(user.getContent());
            // An isSent value of 0 gives the lighter green_button_40 background and any other
            // value gives green_button; setting it in both cases keeps a recycled row from
            // carrying over the previous message's color.
            if(user.getIsSent() == 0){
                messageHolder.textview_content_to.setBackgroundColor(mActivity.getResources().getColor(R.color.green_button_40));
            }else{
                messageHolder.textview_content_to.setBackgroundColor(mActivity.getResources().getColor(R.color.green_button));
            }


        }else{
            messageHolder.relative_layout_message_from.setVisibility(View.VISIBLE);
            messageHolder.relative_layout_message_to.setVisibility(View.GONE);
            messageHolder.textview_content_from.setText(user.getContent());
            String url = Utils.getUrlImageProfil(partner.getProfilePicture(),partner.getFacebookId());
            // A new listener is attached on each bind; it captures the adapter's partner, so every
            // "from" picture opens the same profile.
            messageHolder.profile_image_from.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ExternalProfilWebservices.showProfilExternal(partner,mActivity);


                }
            });
            if (!url.equals("no_picture"))
            {
                ImageLoader.getInstance().displayImage(url, messageHolder.profile_image_from);

            } else {
                messageHolder.profile_image_from.setImageDrawable(mContext.getResources().getDrawable(R.drawable.defaut));
            }
        }

        return convertView;
    }

    private class MessageHolder {
        RelativeLayout relative_layout_message_from;
        CircleImageView profile_image_from;
        TextView textview_date_from;
        TextView textview_content_from;

        RelativeLayout relative_layout_message_to;
        CircleImageView profile_image_to;
        TextView textview_date_to;
        TextView textview_content_to;
    }


}
