/*
 * Feeds a sectioned list of Row objects, where Section headers are view type 1 and conversation
 * entries are view type 0, as decided by an instanceof check in getItemViewType. A conversation
 * row shows the partner's name, a sport icon looked up by sport name among the drawables, an
 * avatar loaded by ImageLoader or the default drawable, a shortened last message and a date text.
 * Tapping the avatar opens the partner's external profile. Tapping the row starts
 * MessagerieActivity through the ConversationScreen, passing the conversation as JSON along with
 * its position. A header row only shows its section text.
 */
package com.quavania.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavania.R;
import com.quavania.fragment.adapter.ConversationScreen;
import com.quavania.layout.MessagerieActivity;
import com.quavania.modele.Conversation;
import com.quavania.modele.Partner;
import com.quavania.utils.Utils;
import com.quavania.webservices.ExternalProfilWebservices;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ConversationAdapter extends BaseAdapter {


    protected static String TAG = null;
    protected SharedPreferences settingsUser;
    /**
     * The screen that starts MessagerieActivity, so that screen receives its result.
     */
    ConversationScreen conversationScreen;
    private Context mContext;
    private List<Row> listConversations;
    private Activity mActivity;

    public ConversationAdapter(Activity c, List<Row> listConversations, ConversationScreen conversationScreen) {
        this.conversationScreen = conversationScreen;
        // The application context is used for inflating and for resources. The activity is kept
        // separately for string lookups, the profile call and the intent.
        this.mContext = c.getApplicationContext();
        this.listConversations = listConversations;
        this.TAG = this.getClass().getSimpleName();
        this.mActivity = c;
        settingsUser = c.getSharedPreferences("tokenUserData", Context.MODE_PRIVATE);

    }

    /**
     * Header row; its text is shown unchanged in item_conversation_section.
     */
    public static final class Section extends Row {
        public final String text;

        public Section(String text) {
            this.text = text;
        }
    }

    /**
     * Common base type, so headers and conversations can share one list.
     */
    public abstract static class Row {
    }

    @Override
    public int getCount() {
        return listConversations.size();

    }

    @Override
    public Object getItem(int position) {

        return listConversations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint({"DefaultLocale", "NewApi"})
    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        // A final copy of the position, captured by the row click listener and sent as the
        // "position" extra.
        final int childPosition = pos;
        // A new holder is made on each call. For a recycled conversation row it is replaced by the
        // tagged one, and for a header it is only a local container.
        ConversationHolder conversationHolder = new ConversationHolder();

        // With two view types, the list returns a convertView only of the same type, so the tag
        // cast below matches the layout.
        if (getItemViewType(pos) == 0) {
            final Conversation conversation = (Conversation) listConversations.get(pos);
            if (convertView == null) {

                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_conversation_row, null);

                conversationHolder.user_name = (TextView) convertView.findViewById(R.id.user_name);
                conversationHolder.sport_name = (TextView) convertView.findViewById(R.id.sport_name);
                conversationHolder.relative_layout_messagerie = (RelativeLayout) convertView.findViewById(R.id.relative_layout_messagerie);
                conversationHolder.img_sport = (ImageView) convertView.findViewById(R.id.img_sport);
                conversationHolder.last_message = (TextView) convertView.findViewById(R.id.last_message);
                conversationHolder.user_image = (CircleImageView) convertView.findViewById(R.id.user_image);
                conversationHolder.time_conversation = (TextView) convertView.findViewById(R.id.time_conversation);

                convertView.setTag(conversationHolder);
            } else {

                conversationHolder = (ConversationHolder) convertView.getTag();
            }
            // Resolves a drawable named after the lower-cased sport name, e.g. "Tennis" looks up
            // drawable "tennis". getIdentifier gives 0 when there is no such drawable.
            int imgId = mContext.getResources().getIdentifier("com.quavania:drawable/" + conversation.getSportName().toLowerCase(), null, null);
            String url = Utils.getUrlImageProfil(conversation.getProfilePicture(), conversation.getFacebookId());
            conversationHolder.img_sport.setImageResource(imgId);
            conversationHolder.user_name.setText(conversation.getUsername());
            // "no_picture" is the marker for no usable image, in which case the default drawable
            // is shown instead.
            if (!url.equals("no_picture")) {
                ImageLoader.getInstance().displayImage(url, conversationHolder.user_image);
            } else {
                conversationHolder.user_image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.defaut));
            }
            // The listener is reset on each bind so a recycled row opens the conversation it now
            // shows.
            conversationHolder.user_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Builds a Partner from the conversation's fields, since the profile call
                    // takes a Partner.
                    Partner partner = new Partner();
                    partner.setFacebookId(conversation.getFacebookId());
                    partner.setId(conversation.getId());
                    partner.setProfilePicture(conversation.getProfilePicture());
                    partner.setSportId(conversation.getSportId());
                    partner.setUserId(conversation.getUserId());
                    partner.setUsername(conversation.getUsername());
                    ExternalProfilWebservices.showProfilExternal(partner, mActivity);
                }
            });
            // An empty last message shows the start-conversation prompt. Messages of 25 characters
            // or more are cut to 25 plus "..", so a 30-character message shows its first 25
            // characters. The message must be non-null, or length() throws.
            if (!"".equals(conversation.getLastMessage())) {
                if (conversation.getLastMessage().length() >= 25)
                    conversationHolder.last_message.setText(conversation.getLastMessage().substring(0, 25) + "..");
                else
                    conversationHolder.last_message.setText(conversation.getLastMessage());
            } else {
                conversationHolder.last_message.setText(mActivity.getResources().getString(R.string.start_conversation));
            }
            conversationHolder.relative_layout_messagerie.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, MessagerieActivity.class);
                    Gson gson = new Gson();
                    // The conversation goes to MessagerieActivity as JSON under "user". The
                    // request code 1 is started through the fragment, so the fragment receives the
                    // result.
                    String json = gson.toJson(conversation, Conversation.class);
                    intent.putExtra("user", json);
                    intent.putExtra("position", childPosition);
                    conversationScreen.startActivityForResult(intent, 1);

                }
            });

            conversationHolder.time_conversation.setText(conversation.getDateToShow());
        } else {
            // Header rows are inflated against the parent without being attached, and they store
            // no tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_conversation_section, parent, false);
            }
            final Section section = (Section) getItem(pos);
            // Looked up on each bind, since header rows keep no holder.
            conversationHolder.textview_period = (TextView) convertView.findViewById(R.id.textview_period);
            conversationHolder.textview_period.setText(section.text);

        }


        return convertView;
    }

    /**
     * Formats epoch milliseconds as "yyyy-MM-dd HH:mm:ss", using a calendar created with the
     * French locale.
     */
    private String getDate(long time) {
        Calendar cal = Calendar.getInstance(Locale.FRANCE);
        cal.setTimeInMillis(time);
        String date = DateFormat.format("yyyy-MM-dd HH:mm:ss", cal).toString();
        return date;
    }


    /**
     * One type for conversation rows and one for section headers.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 for Section entries; type 0 for everything else, which getView casts to
        // Conversation.
        return getItem(position) instanceof Section ? 1 : 0;
    }


    /**
     * Cached views of a conversation row; textview_period is filled only for header rows.
     */
    private class ConversationHolder {

        TextView last_message;
        TextView user_name;
        TextView sport_name;
        RelativeLayout relative_layout_messagerie;
        ImageView img_sport;
        CircleImageView user_image;
        TextView time_conversation;
        TextView textview_period ;

    }
}
