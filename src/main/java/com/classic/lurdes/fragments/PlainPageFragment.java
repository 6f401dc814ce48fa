/*
 * Shows the string resource passed in as a bare TextView.
 */
package com.classic.lurdes.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A page with one line of text.
 */
public class PlainPageFragment extends Fragment {

    /**
     * A string resource id, passed to TextView.setText(int).
     */
    private final int text;

    /**
     * Package-private: subclasses pass their resource from public no-argument constructors, which
     * the system needs to recreate fragments.
     */
    PlainPageFragment(int text) {
        this.text = text;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView textView = new TextView(getActivity());
        textView.setText(text);
        return textView;
    }
}
