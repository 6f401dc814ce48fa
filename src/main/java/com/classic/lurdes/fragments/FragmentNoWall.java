/*
 * A plain page showing only the text_no_wall string.
 */
package com.classic.lurdes.fragments;

import com.classic.lurdes.R;

public class FragmentNoWall extends PlainPageFragment {

    public FragmentNoWall() {
        super(R.string.text_no_wall);
    }
}
