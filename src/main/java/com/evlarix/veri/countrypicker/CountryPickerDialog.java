/*
 * Shows a searchable country list in a dialog and reports the tapped country to a listener. On
 * view creation it copies the shared country list into a separate filtered list that the adapter
 * holds; each change in the search field refills that same list and notifies the adapter, so the
 * shared list is never altered. Taps index into the filtered list, which matches adapter
 * positions. Without a listener set through setListener, taps do nothing.
 */
package com.evlarix.veri.countrypicker;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.evlarix.veri.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CountryPickerDialog extends DialogFragment implements Comparator<CountryInfo> {

	private CountrySelectListener listener;
	private ListView listView;
	private CountryAdapter adapter;
	private EditText searchField;

	private List<CountryInfo> allCountries;
	private List<CountryInfo> filteredCountries;
	boolean showDialCode;

	/**
	 * The title travels in the arguments bundle; showDialCode is set only on this instance.
	 */
	public static CountryPickerDialog newInstance(String dialogTitle, boolean showDialCode) {
		CountryPickerDialog picker = new CountryPickerDialog();
		picker.showDialCode = showDialCode;
		Bundle bundle = new Bundle();
		bundle.putString("dialogTitle", dialogTitle);
		picker.setArguments(bundle);
		return picker;
	}

	/**
	 * Case-insensitive substring match on the name; an empty query keeps every country, and "land"
	 * matches any name containing "land" or "Land".
	 */
	private void filterCountries(String query) {
		// Cleared and refilled in place because the adapter holds this exact list object.
		filteredCountries.clear();

		for (CountryInfo country : allCountries) {
			if (country.getName().toLowerCase(Locale.ENGLISH).contains(query.toLowerCase(Locale.ENGLISH))) {
				filteredCountries.add(country);
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

		View v = inflater.inflate(R.layout.country_picker, null);
		allCountries = CountryManager.getInstance(getContext()).getCountries();
		filteredCountries = new ArrayList<CountryInfo>();
		filteredCountries.addAll(allCountries);

		Bundle extras = getArguments();
		// The title and the fixed dialog size from dimension resources are applied only when
		// arguments exist, as they do after newInstance.
		if (extras != null) {
			String dialogTitle = extras.getString("dialogTitle");

			getDialog().setTitle(dialogTitle);
			int width = getResources().getDimensionPixelSize(R.dimen.cp_dialog_width);
			int height = getResources().getDimensionPixelSize(R.dimen.cp_dialog_height);
			getDialog().getWindow().setLayout(width, height);
		}

		getDialog().setCanceledOnTouchOutside(true);

		searchField = (EditText) v.findViewById(R.id.country_picker_search);
		listView = (ListView) v.findViewById(R.id.country_picker_listview);
		adapter = new CountryAdapter(getActivity(), filteredCountries);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				if (listener != null) {
					// The position comes from the adapter, so it indexes filteredCountries, not
					// allCountries.
					CountryInfo country = filteredCountries.get(position);
					listener.onSelectCountry(country);
				}
			}
		});

		// search a country
		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				filterCountries(s.toString());
			}
		});

		return v;

	}

	public void setListener(CountrySelectListener listener) {
		this.listener = listener;
	}

	@Override
	public int compare(CountryInfo lhs, CountryInfo rhs) {
		return compareByName(lhs, rhs);
	}

	public int compareByName(CountryInfo lhs, CountryInfo rhs) {
		return lhs.getName().compareTo(rhs.getName());
	}

}
