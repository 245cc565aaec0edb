/*
 * Wraps a single CheckBox built in onCreateView; setTitle, setChecked and isChecked all act on
 * that box, so they work only after the fragment's view has been created and checkBox is no longer
 * null.
 */
package com.galmevia.neighborhoods;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

/**
 * A titled on/off row of the rental filter (cats, dogs, photo required).
 */
public class FilterCheckboxFragment extends GalmeViaFragment {
    private CheckBox checkBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        checkBox = new CheckBox(getActivity());
        return checkBox;
    }

    public void setTitle(String text) {
        checkBox.setText(text);
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }
}
