package com.classic.lurdes.fragments;

import android.os.Bundle;

/**
 * The photo grid of the user's profile album.
 */
public class AvatarFragment extends FotoAlbumFragment {

    public AvatarFragment() {
        Bundle args = new Bundle();
        args.putLong("mAlbumId", -6);
        setArguments(args);
    }
}
