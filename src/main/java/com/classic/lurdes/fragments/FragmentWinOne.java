/*
 * A plain page showing only the text_no_tasks string.
 */
package com.classic.lurdes.fragments;

import com.classic.lurdes.R;

public class FragmentWinOne extends PlainPageFragment {

    public FragmentWinOne() {
        super(R.string.text_no_tasks);
    }
}
