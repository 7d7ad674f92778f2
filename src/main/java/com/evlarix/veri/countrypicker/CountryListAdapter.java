/*
 * Supplies the picker's list rows from a list of countries and reuses recycled rows through a tag
 * that holds their three child views. Each row shows the country's name and a flag drawable. The
 * flag is found by reflection on FlagResources, using a field named "flag_" plus the lower-cased
 * code. An unavailable country gets a desaturated flag and a visible not-available label. The list
 * is kept by reference, so the count always follows its current size.
 */
package com.evlarix.veri.countrypicker;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlarix.veri.FlagResources;
import com.evlarix.veri.R;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

/**
 * ListView Adapter for Country List. This Adapter uses a ViewHolder
 * pattern.
 */
public class CountryListAdapter extends BaseAdapter {

    LayoutInflater inflater;
    private Context context;
    List<Country> countries;

    public CountryListAdapter(Context context, List<Country> allCountries) {
        this.context = context;
        countries = allCountries;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Stored as the row's tag, so a recycled row gets its child views back without calling
     * findViewById again.
     */
    static class RowViews {
        public TextView titleView;
        public ImageView iconView;
        public TextView unavailableView;
    }


    /**
     * Reads the static int field of FlagResources whose name equals flagName. Any failure, such as
     * no field of that name, is logged and gives -1.
     */
    private int getFlagResourceId(String flagName) {
        try {
            Field field = FlagResources.class.getField(flagName);
            return field.getInt(null);
        } catch (Exception ex) {
            Log.e("COUNTRYPICKER", "Failure to get drawable id.", ex);
        }
        return -1;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

        Country country = countries.get(pos);
        RowViews rowViews;

        // A row is inflated only when the list view offers no recycled view; otherwise the holder
        // kept in the recycled view's tag is reused.
        if (convertView == null) {
            rowViews = new RowViews();
            convertView = inflater.inflate(R.layout.country_row, null);
            rowViews.titleView = convertView.findViewById(R.id.row_title);
            rowViews.iconView = convertView.findViewById(R.id.row_icon);
            rowViews.unavailableView = convertView.findViewById(R.id.row_not_available);
            convertView.setTag(rowViews);
        } else
            rowViews = (RowViews)convertView.getTag();
        rowViews.titleView.setText(country.getName());

        // For example, code "DE" gives the field name flag_de. Locale.ENGLISH keeps the
        // lower-casing the same whatever the device locale is.
        String name = "flag_" + country.getCode().toLowerCase(Locale.ENGLISH);

        Drawable flagImage = context.getResources().getDrawable(getFlagResourceId(name));

        // Both branches set the label's visibility because a recycled row may still carry the
        // state of the country it showed before.
        if (country.isUnavailable()) {
            flagImage = toGrayscale(flagImage);
            rowViews.unavailableView.setVisibility(View.VISIBLE);
        } else {
            rowViews.unavailableView.setVisibility(View.GONE);
        }
        rowViews.iconView.setImageDrawable(flagImage);

        return convertView;
    }

    /**
     * A color matrix with saturation 0 draws each pixel in gray. The filter is set on the drawable
     * passed in, and that same object is returned.
     */
    protected Drawable toGrayscale(Drawable mutableBitmap) {
        ColorMatrix grayColor = new ColorMatrix();
        grayColor.setSaturation(0);

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(grayColor);
        mutableBitmap.setColorFilter(filter);

        return mutableBitmap;
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public Object getItem(int index) {
        return null;
    }

    @Override
    public long getItemId(int index) {
        return 0;
    }

}
