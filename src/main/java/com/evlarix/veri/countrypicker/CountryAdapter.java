/*
 * Renders country rows for a ListView from a caller-owned list of CountryInfo, showing each name
 * with a flag drawable looked up by reflection from the country code. Countries marked invalid get
 * a grayscale flag and a visible "not available" label. Row views are recycled through a
 * ViewHolder stored in the view tag, so every bind must reset each child it changes.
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

import com.evlarix.veri.R;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

public class CountryAdapter extends BaseAdapter {

	// Declare Variables
	private Context context;
	LayoutInflater inflater;
	/**
	 * Kept by reference, not copied: the caller may change this list and then call
	 * notifyDataSetChanged, as the picker dialog does.
	 */
	List<CountryInfo> countries;

	public CountryAdapter(Context context, List<CountryInfo> countries) {
		this.context = context;
		this.countries = countries;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Finds the public static field of R.drawable with the given name and reads its int value, so
	 * "flag_us" yields the id of the flag_us drawable. Any lookup failure is logged and gives -1.
	 */
	private int getFlagResId(String drawableName) {
		try {
			Class<R.drawable> r = R.drawable.class;
			Field f = r.getField(drawableName);
			return f.getInt(null);
		} catch (Exception e) {
			Log.e("COUNTRYPICKER", "Failure to get drawable id.", e);
		}
		return -1;
	}

	/**
	 * Zero saturation turns colors to gray; the filter is set on the given drawable instance
	 * itself, and that same instance is returned.
	 */
	protected Drawable toGrayscale(Drawable drawable) {

		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);

		ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(matrix);
		drawable.setColorFilter(colorMatrixColorFilter);
		return drawable;
	}

	@Override
	public int getCount() {
		return countries.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	static class ViewHolder {
		public TextView title;
		public TextView notAvailable;
		public ImageView icon;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		CountryInfo country = countries.get(position);
		ViewHolder viewHolder;

		if (view == null) {
			viewHolder = new ViewHolder();
			// Inflated only for a new row; a recycled row reuses its views through the tag set
			// below.
			view = inflater.inflate(R.layout.country_row, null);

			// Locate the views in country_row
			viewHolder.title = (TextView) view.findViewById(R.id.row_title);
			viewHolder.icon = (ImageView) view.findViewById(R.id.row_icon);
			viewHolder.notAvailable = (TextView) view.findViewById(R.id.row_not_available);
			view.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		// Capture position and set to the TextViews
		viewHolder.title.setText(country.getName());

		// Locale.ENGLISH keeps lowercasing the same under any device locale; code "US" becomes
		// "flag_us".
		String flagName = "flag_" + country.getCode().toLowerCase(Locale.ENGLISH);

		Drawable flag = context.getResources().getDrawable(getFlagResId(flagName));
		// Both branches set the label's visibility, because a recycled row may still show the
		// state of the country it held before.
		if (country.isInvalid()) {
			flag = toGrayscale(flag);
			viewHolder.notAvailable.setVisibility(View.VISIBLE);
		} else {
			viewHolder.notAvailable.setVisibility(View.GONE);
		}
		viewHolder.icon.setImageDrawable(flag);

		return view;
	}
}
