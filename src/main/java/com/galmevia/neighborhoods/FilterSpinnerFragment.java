/*
 * Pair of spinners picking a minimum and maximum from one shared list of strings, under a title.
 * The host must call setAdapter after onCreateView has run, and setTitle also needs the inflated
 * view. Each user change to either spinner sends an analytics event whose category and action come
 * from setUpAnalytics and whose label is "min - max". The default range is the first entry as
 * minimum and the last as maximum.
 */
package com.galmevia.neighborhoods;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

public class FilterSpinnerFragment extends GalmeViaFragment
{
    private android.widget.Spinner maxSpinner, minSpinner;
    private String category, action;
    private boolean firstMinSelection, firstMaxSelection;
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.fragment_filter_spinner , container, false);

        minSpinner = (Spinner) view.findViewById(R.id.rental_filter_min);
        maxSpinner = (Spinner) view.findViewById(R.id.rental_filter_max);

        // A Spinner reports a selection once when first laid out with an adapter; these flags
        // swallow that first callback for each spinner so only later changes are logged.
        firstMinSelection = true;
        firstMaxSelection = true;

        minSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
                if (firstMinSelection) {
                    firstMinSelection = false;
                }
                else {
                    // The label joins both current values, e.g. "500 - 2000".
                    Analytics.sendEvent(category, action, getMin() + " - " + getMax());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {}

        });

        maxSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
                if (firstMaxSelection) {
                    firstMaxSelection = false;
                }
                else {
                    Analytics.sendEvent(category, action, getMin() + " - " + getMax());
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {}

        });
        
        return view;
    }

    public void setTitle(String text) {
        TextView titleText = (TextView)view.findViewById(R.id.rental_filter_title);
        titleText.setText(text);
    }

    /**
     * One adapter backs both spinners, so a position means the same entry in each.
     */
    public void setAdapter(ArrayAdapter <String> adapter)
    {
        minSpinner.setAdapter(adapter);
        maxSpinner.setAdapter(adapter);
    }

    public void setDefaultSelection()
    {
        minSpinner.setSelection(0);
        // With 6 entries the maximum goes to position 5, the last one.
        maxSpinner.setSelection(maxSpinner.getAdapter().getCount()-1);
    }

    public String getMin() {
        return (String)minSpinner.getSelectedItem();
    }

    public String getMax() {
        return (String)maxSpinner.getSelectedItem();
    }

    public int getMinPosition(){
        return minSpinner.getSelectedItemPosition();
    }
    
    public int getMaxPosition(){
        return maxSpinner.getSelectedItemPosition();
    }

    public void setMin(int position) {
        minSpinner.setSelection(position);
    }

    public void setMax(int position)
    {
        maxSpinner.setSelection(position);
    }

    /**
     * Mirrors setDefaultSelection: true only with the minimum at position 0 and the maximum at the
     * last position.
     */
    public boolean hasDefaults() {
        if (getMinPosition() == 0 &&
            getMaxPosition() == maxSpinner.getAdapter().getCount()-1)
            return true;

        return false;
    }

    /**
     * Must run before the user changes a spinner, or events go out with null category and action.
     */
    public void setUpAnalytics(String category, String action)
    {
        this.category = category;
        this.action = action;
    }


}
