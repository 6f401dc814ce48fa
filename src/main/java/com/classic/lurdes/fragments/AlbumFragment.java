/*
 * Builds the grid with an adapter that reads mAlbums live. When online, it then asks the VK API
 * for the signed-in user's albums with covers. The answer's items are appended as pairs of cover
 * URL and album id, and the grid is told to redraw. A tap opens FotoAlbumFragment for the tapped
 * album's id, replacing the content of the host's container view.
 */
package com.classic.lurdes.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.classic.lurdes.R;
import com.classic.lurdes.connection.ConnectionTest;
import com.classic.lurdes.dialogs.ErrorConnectionDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApiConst;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Grid of the user's albums with their covers. A tap shows that album's photos in place of this
 * grid.
 */
public class AlbumFragment extends Fragment {

    GridView gridView;
    /**
     * Empty until the VK answer arrives, so the grid shows no cells before then.
     */
    private final ArrayList<FotoAlbumFragment.Photo> mAlbums = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_foto_album, container, false);
        gridView = v.findViewById(R.id.gridalbumfoto);
        gridView.setAdapter(new AlbumAdapter());
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle args = new Bundle();
                // id comes from getItemId, so it is the album's VK id, not the grid position.
                args.putLong("mAlbumId", id);
                FotoAlbumFragment fotoAlbumFragment = new FotoAlbumFragment();
                fotoAlbumFragment.setArguments(args);
                // R.id.container belongs to the host layout; whatever fragment it holds, this grid
                // included, is swapped out.
                getFragmentManager().beginTransaction().replace(R.id.container, fotoAlbumFragment).commit();
            }
        });
        if (new ConnectionTest(getActivity()).isConnected()) {
            albumsRequest();
        } else {
            new ErrorConnectionDialog(getActivity()).show();
        }
        return v;
    }

    private void albumsRequest() {
        // Needs a signed-in session for the access token's user id; need_covers 1 makes each album
        // carry thumb_src.
        new VKRequest("photos.getAlbums", VKParameters.from(VKApiConst.OWNER_ID, VKSdk.getAccessToken().userId,
                "need_covers", "1")).executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    // An empty items array leaves the grid empty; a malformed answer is only
                    // printed.
                    JSONArray albums = response.json.getJSONObject("response").getJSONArray("items");
                    for (int i = 0; i < albums.length(); i++) {
                        mAlbums.add(new FotoAlbumFragment.Photo()
                                .setImageUrl(albums.getJSONObject(i).getString("thumb_src"))
                                .setId(albums.getJSONObject(i).getLong("id")));
                    }
                    ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private class AlbumAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mAlbums.size();
        }

        @Override
        public Object getItem(int position) {
            return mAlbums.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Album ids are VK longs, and this is what the click listener receives as id.
            return mAlbums.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled cell when the grid offers one.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getActivity()).inflate(R.layout.grid_image_photo_album, parent, false);
            // The cover loads without a progress view, so the cell's spinner is hidden at once.
            view.findViewById(R.id.progressphoto).setVisibility(View.GONE);
            ImageLoader.getInstance().displayImage(mAlbums.get(position).getImageUrl(),
                    (ImageView) view.findViewById(R.id.imagephoto));
            return view;
        }
    }
}
