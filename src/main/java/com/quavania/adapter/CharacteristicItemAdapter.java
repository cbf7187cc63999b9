/*
 * Binds a list of CharacteristicItem objects to rows that show the item's capitalized name and an
 * input for its value. Items of type "select" get a spinner of the capitalized value names, and
 * items of type "radio" get one radio button per value. getView inflates item_characteristic_list
 * only for a new row and caches its child views in a SportHolder kept as the view's tag, so
 * recycled rows skip the lookups. When the item has a user value, it is preselected: by display
 * text in the spinner, or by id among the radio buttons.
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
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavania.R;
import com.quavania.modele.CharacteristicItem;
import com.quavania.modele.ValueCharacteristicItem;
import com.quavania.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class CharacteristicItemAdapter extends BaseAdapter {


    /**
     * Static, so all instances share it; each constructor call sets it to the runtime class's
     * simple name.
     */
    protected static String TAG = null;
    protected SharedPreferences settingsUser;
    private Context mContext;
    private List<CharacteristicItem> listCharacteristic;
    private Activity mActivity;


    public CharacteristicItemAdapter(Context c, List<CharacteristicItem> listCharacteristic, Activity activity) {
        this.mContext = c;


        this.listCharacteristic = listCharacteristic;
        this.TAG = this.getClass().getSimpleName();
        this.mActivity = activity;
        // Opens the private "tokenUserData" preferences through the activity, so the activity
        // argument must not be null.
        settingsUser = mActivity.getSharedPreferences("tokenUserData", Context.MODE_PRIVATE);

    }

    @Override
    public int getCount() {
        // The caller's list is stored by reference, so the row count follows that list.
        return listCharacteristic.size();

    }

    @Override
    public Object getItem(int position) {

        return listCharacteristic.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow an item if the list is reordered.
        return position;
    }

    @SuppressLint({"DefaultLocale", "NewApi"})
    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        CharacteristicItem sport_item = listCharacteristic.get(pos);
        Log.i(TAG, "Création de la vue pour le sport " + sport_item.getName());
        SportHolder mySportHolder;
        // A null convertView means a fresh row: inflate it and cache its child views in a holder.
        // Otherwise the holder comes back from the tag.
        if (convertView == null) {
            LayoutInflater sportInflater = LayoutInflater.from(mContext);

            convertView = sportInflater.inflate(
                    R.layout.item_characteristic_list, null);
            mySportHolder = new SportHolder();
            mySportHolder.text_view_item = (TextView) convertView
                    .findViewById(R.id.text_view_item_charac);

            mySportHolder.relative_layout_select = (RelativeLayout) convertView
                    .findViewById(R.id.relative_layout_select);
            mySportHolder.spinner_select = (Spinner) convertView.findViewById(R.id.spinner_select);

            mySportHolder.relative_layout_checkbox = (RelativeLayout) convertView
                    .findViewById(R.id.relative_layout_checkbox);
            mySportHolder.radio_group_checkbox = (RadioGroup) convertView.findViewById(R.id.radio_group_checkbox);


            convertView.setTag(mySportHolder);
        } else {
            mySportHolder = (SportHolder) convertView.getTag();
        }


        // Upper-cases only the first character, e.g. "tennis" becomes "Tennis". The name must be
        // non-empty or substring(0, 1) throws.
        mySportHolder.text_view_item.setText(sport_item.getName().toString().substring(0, 1).toUpperCase() + sport_item.getName().toString().substring(1));


        // Types are matched by exact string. A type that is neither "select" nor "radio" leaves
        // both layouts' visibility as they were.
        if (sport_item.getType().equals("select")) {

            mySportHolder.relative_layout_select.setVisibility(View.VISIBLE);
            mySportHolder.relative_layout_checkbox.setVisibility(View.GONE);
            ArrayList<String> stringsvalue = new ArrayList<String>();

            for (ValueCharacteristicItem item : sport_item.getValues()) {
                stringsvalue.add(item.getName().substring(0, 1).toUpperCase() + item.getName().substring(1));
            }

            // A new spinner adapter is built on every bind, from the capitalized value names.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_dropdown_item_1line, stringsvalue);
            mySportHolder.spinner_select.setAdapter(adapter);
            Log.i(TAG, "" + sport_item.getValueUser());


            if (sport_item.getValueUser() != null) {
                // The lookup key gets the same capitalization as the entries, so it matches the
                // displayed text of the stored value.
                int spinnerposition = adapter.getPosition(sport_item.getValueUser().getName().substring(0, 1).toUpperCase() + sport_item.getValueUser().getName().substring(1));
                mySportHolder.spinner_select.setSelection(spinnerposition);
            }


        }
        // A separate if rather than else-if, but a type string can match at most one of the two
        // checks.
        if (sport_item.getType().equals("radio")) {
            mySportHolder.relative_layout_checkbox.setVisibility(View.VISIBLE);
            mySportHolder.relative_layout_select.setVisibility(View.GONE);
            // A recycled view still holds the buttons of its previous binding
            mySportHolder.radio_group_checkbox.removeAllViews();
            for (ValueCharacteristicItem item : sport_item.getValues()) {

                // Buttons are built fresh on each bind, after the group was cleared above.
                RadioButton radioButton = new RadioButton(mActivity);
                radioButton.setButtonDrawable(R.drawable.checkboxes);
                radioButton.setPadding(25, 25, 25, 25);
                radioButton.setText(Utils.camelCaseString(item.getName()));
                // Using the value's id as the view id lets the RadioGroup's checked id map
                // straight back to a ValueCharacteristicItem.
                radioButton.setId(item.getId());
                Log.i(TAG, "" + sport_item.getValueUser());
                Log.i(TAG, "" + item.getId());
                // The selection is matched by id, not by name; a null user value leaves every
                // button unchecked.
                if (sport_item.getValueUser()!=null && sport_item.getValueUser().getId() == item.getId()) {
                    radioButton.setChecked(true);
                }
                mySportHolder.radio_group_checkbox.addView(radioButton);

            }
        }
        return convertView;
    }


    /**
     * Cached child views of one row, stored in the row's tag.
     */
    private class SportHolder {
        TextView text_view_item;
        RadioGroup radio_group_checkbox;
        RelativeLayout relative_layout_select;
        RelativeLayout relative_layout_checkbox;
        Spinner spinner_select;
    }


}
