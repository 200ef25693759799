/*
 * Builds the country list from the platform's ISO codes, with names in the default locale, sorted
 * by name. It also keeps a second list of the rows on show. Each edit of the search field refills
 * that list and the adapter together, so a tapped position indexes the right country for the
 * listener.
 */
package com.solrebex.countrypicker;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A dialog listing the countries by name, with a field that filters them. The picked country goes to
 * the listener.
 */
public class CountryPicker extends DialogFragment
{
	private static final String TITLE = "title";

	private CountryPickerListener mListener;

	/**
	 * The title travels in the fragment arguments, which the framework restores when it recreates
	 * the dialog.
	 */
	public static CountryPicker newInstance(String title)
	{
		CountryPicker picker = new CountryPicker();
		Bundle args = new Bundle();
		args.putString(TITLE, title);
		picker.setArguments(args);
		return picker;
	}

	public void setListener(CountryPickerListener listener)
	{
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final List<Country> countries = new ArrayList<>();
		// Each two-letter code becomes a country named in the device's default language.
		for (String code : Locale.getISOCountries())
		{
			countries.add(new Country(code, new Locale("", code).getDisplayCountry()));
		}
		Collections.sort(countries, new Comparator<Country>()
		{
			@Override
			public int compare(Country lhs, Country rhs)
			{
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		});
		// shown holds the same countries in the same order as the adapter's rows.
		final List<Country> shown = new ArrayList<>(countries);
		final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names(shown));

		EditText search = new EditText(getActivity());
		search.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Matches name prefixes case-insensitively: "ge" keeps Georgia and Germany but not
				// Algeria, and an empty field keeps every country.
				String filter = s.toString().toLowerCase(Locale.getDefault());
				shown.clear();
				for (Country country : countries)
				{
					if (country.getName().toLowerCase(Locale.getDefault()).startsWith(filter))
					{
						shown.add(country);
					}
				}
				// Clearing and refilling the adapter right after shown keeps the rows and the list
				// aligned.
				adapter.clear();
				adapter.addAll(names(shown));
			}
		});
		ListView list = new ListView(getActivity());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// With no listener set, a tap does nothing and the dialog stays open.
				if (mListener != null)
				{
					mListener.onSelectCountry(shown.get(position).getName(), shown.get(position).getCode());
				}
			}
		});

		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(search);
		layout.addView(list);
		Dialog dialog = new Dialog(getActivity());
		dialog.setTitle(getArguments().getString(TITLE));
		dialog.setContentView(layout);
		return dialog;
	}

	/**
	 * Returns the names in list order, as the row text for the adapter.
	 */
	private static List<String> names(List<Country> countries)
	{
		List<String> names = new ArrayList<>();
		for (Country country : countries)
		{
			names.add(country.getName());
		}
		return names;
	}
}
