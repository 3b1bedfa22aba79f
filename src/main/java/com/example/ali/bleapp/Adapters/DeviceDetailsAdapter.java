/*
 * Builds each detail row from the same position in five parallel lists: a label, a value, an image
 * resource id, a colour string and a reset-button flag. getItemViewType picks one of six layouts
 * from the label. getView then inflates that layout for a new row, or takes the stored holder from
 * a reused one, and fills in text, fonts, image, colour and button visibility. The flag set by
 * setAllItemsEnabled greys out and disables every row the next time it is drawn. The lists are
 * held by reference, and each needs at least as many entries as detailsListType, since every one
 * is read at each row position.
 */
package com.example.ali.bleapp.Adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.ali.bleapp.DeviceDetailsActivity;
import com.example.ali.bleapp.R;

import java.util.ArrayList;

public class DeviceDetailsAdapter extends ArrayAdapter<String> {

    /**
     * These are view-type indexes and must stay in 0..5, because getViewTypeCount returns 6.
     */
    private static int LAYOUT_TYPE_COMMON = 0;
    private static int LAYOUT_TYPE_ALARM_STATE = 1;
    private static int LAYOUT_TYPE_PUMP = 2;
    private static int LAYOUT_TYPE_OIL = 3;
    private static int LAYOUT_TYPE_SPLASH = 4;
    private static int LAYOUT_TYPE_OVERRUN = 5;

    ArrayList<String> detailsListType = new ArrayList<String>();
    ArrayList<String> detailsListValue = new ArrayList<String>();
    ArrayList<Integer> imagesList = new ArrayList<Integer>();
    ArrayList<String> textColorList = new ArrayList<String>();
    ArrayList<Boolean> resetButtonList = new ArrayList<>();

    private final Activity context;
    private ViewReferences fields;
    private LayoutInflater inflater;
    private boolean showResetButton;
    private boolean isSetEnabled = true;

    public DeviceDetailsAdapter(
            DeviceDetailsActivity parent, ArrayList<String> detailsListType,
            ArrayList<String> detailsListValue,
            ArrayList<Integer> imagesList,
            ArrayList<String> textColorList, ArrayList<Boolean> resetButtonList) {

        // The base class is given detailsListValue, but getCount is overridden to use
        // detailsListType, so the label list decides how many rows appear.
        super(parent, R.layout.device_details_list_row, detailsListValue);
        System.out.println("detailsListType:" + detailsListType);
        this.context = parent;
        this.inflater = context.getLayoutInflater();
        this.detailsListType = detailsListType;
        this.detailsListValue = detailsListValue;
        this.imagesList = imagesList;
        this.textColorList = textColorList;
        this.resetButtonList = resetButtonList;

    }

    public void setAllItemsEnabled(boolean enabled) {
        this.isSetEnabled = enabled;
    }

    public boolean areAllItemsEnabled() {
        return isSetEnabled;
    }

    /**
     * Every position returns the same flag, so rows can only be enabled or disabled all together.
     */
    public boolean isEnabled(int position) {
        return isSetEnabled;
    }


    /**
     * Only the label list is emptied, which is enough to make getCount return 0; the value, image,
     * colour and button lists keep their entries.
     */
    public void clear() {
        this.detailsListType.clear();
        notifyDataSetInvalidated();
        notifyDataSetChanged();
    }

    public int getCount() {
        int count = 0;

        // An empty list gives 0 and a non-empty one gives its size, so either way the count is the
        // size of detailsListType.
        if (this.detailsListType != null && this.detailsListType.size() <= 0) {
            count = 0;
        } else {
            count = this.detailsListType.size();
        }

        return count;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // This must equal the number of layout constants, so that the list only hands back a
        // recycled view built for a row of the same type.
        return 6;
    }

    @Override
    public int getItemViewType(int position) {
        Log.d(DeviceDetailsAdapter.class.getName(), " item view type: " + detailsListType.get(position).toString());
        // Labels are matched exactly, case included. For example, "Alarm State1" selects the
        // overrun layout, and a label such as "Temperature" falls through to the common row.
        return detailsListType.get(position).equals("Alarm State") ?
                LAYOUT_TYPE_ALARM_STATE : detailsListType.get(position).equals("Alarm State1") ?
                LAYOUT_TYPE_OVERRUN : detailsListType.get(position).equals("Oil Detect") ?
                LAYOUT_TYPE_OIL : detailsListType.get(position).equals("Pump Output") ?
                LAYOUT_TYPE_PUMP : detailsListType.get(position).equals("Detected Medium") ?
                LAYOUT_TYPE_SPLASH : LAYOUT_TYPE_COMMON;
    }

    public View getView(final int position, View view, ViewGroup parent) {
        System.out.println("getView entered");

        int layoutType = getItemViewType(position);
        // A reused view was inflated for the same view type, so the holder in its tag matches this
        // row's layout.
        if (view == null) {
            if (layoutType == LAYOUT_TYPE_COMMON) {
                view = inflater.inflate(R.layout.device_details_list_row, null);
            } else if (layoutType == LAYOUT_TYPE_ALARM_STATE) {
                view = inflater.inflate(R.layout.device_details_list_row_button_view, null);
            } else if (layoutType == LAYOUT_TYPE_OIL) {
                view = inflater.inflate(R.layout.device_details_list_row_oil_button_view, null);
            } else if (layoutType == LAYOUT_TYPE_PUMP) {
                view = inflater.inflate(R.layout.device_details_list_row_pump_button_view, null);
            } else if (layoutType == LAYOUT_TYPE_SPLASH) {
                view = inflater.inflate(R.layout.device_details_list_row_medium_button_view, null);
            } else if (layoutType == LAYOUT_TYPE_OVERRUN) {
                view = inflater.inflate(R.layout.device_details_list_row_alarm, null);
            }

            fields = new ViewReferences();

            fields.details = (TextView) view.findViewById(R.id.details);
            fields.type = (TextView) view.findViewById(R.id.type);
            fields.img = (ImageView) view.findViewById(R.id.img);
            fields.btn = (Button) view.findViewById(R.id.resetBtn);

            view.setTag(fields);

        } else {
            fields = (ViewReferences) view.getTag();

        }

        System.out.println("getView:" + detailsListType.get(position));
        System.out.println("getView:" + detailsListValue.get(position));


        // Both typefaces are read from assets on every call, once for each row drawn.
        Typeface customFontRegular = Typeface.createFromAsset(context.getAssets(), "font/Lato_Regular.ttf");

        Typeface customFontSemiBold = Typeface.createFromAsset(context.getAssets(), "font/Lato_Semibold.ttf");


        fields.img.setImageResource(imagesList.get(position));

        fields.type.setTypeface(customFontRegular);
        // "Alarm State1" differs only to choose a layout, and is shown to the user as "Alarm
        // State".
        if (detailsListType.get(position).equals("Alarm State1")) {
            fields.type.setText("Alarm State");
        } else {
            fields.type.setText(detailsListType.get(position));
        }

        fields.details.setTypeface(customFontSemiBold);

        fields.details.setText(String.valueOf(detailsListValue.get(position)));

        // The colour string is parsed, for example "#FF0000"; Color.parseColor throws
        // IllegalArgumentException for a string it cannot read.
        fields.details.setTextColor(Color.parseColor(textColorList.get(position)));


        // Only the five non-common layouts touch the reset button; the common row's btn field is
        // left alone.
        if (layoutType == LAYOUT_TYPE_ALARM_STATE || layoutType == LAYOUT_TYPE_OIL
                || layoutType == LAYOUT_TYPE_PUMP || layoutType == LAYOUT_TYPE_SPLASH || layoutType == LAYOUT_TYPE_OVERRUN) {

            System.out.println("getView showResetButton:" + String.valueOf(resetButtonList.get(position)));

            fields.btn.setId(R.id.resetBtn);

            // INVISIBLE keeps the button's space, so the row layout does not shift when the button
            // is hidden.
            if (resetButtonList.get(position)) {
                fields.btn.setTypeface(customFontRegular);
                fields.btn.setVisibility(View.VISIBLE);
            } else {
                fields.btn.setVisibility(View.INVISIBLE);
            }

        }


        // This runs after the per-row colour so grey overrides it. A recycled view shown again
        // while enabled gets its details colour back from the list and its type colour here.
        fields.type.setTextColor(context.getResources().getColor(R.color.black_color));
        if (isSetEnabled == false) {
            fields.type.setTextColor(Color.GRAY);
            fields.details.setTextColor(Color.GRAY);

        }
        // Besides greying the text, the row view itself is disabled and made unclickable, matching
        // what isEnabled reports.
        view.setEnabled(isSetEnabled);
        view.setClickable(isSetEnabled);

        return view;
    }

    /**
     * Holds the four child views found once per inflated row, so reused rows skip findViewById.
     */
    private class ViewReferences {
        Button btn;
        TextView details;
        TextView type;
        ImageView img;
    }
}
