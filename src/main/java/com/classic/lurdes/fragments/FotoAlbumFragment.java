/*
 * Shows the photos of one album of the logged-in user in a grid, loading them from the VK API
 * twenty at a time as the user scrolls, and lets a tap pick a photo for ImageDialog. onCreateView
 * resets the shared photo list, reads the album id from the arguments, attaches the adapter and
 * listeners, and calls connect, which requests the next page when online. Each response appends
 * Photo objects to the static list that ImageAdapter reads, then refreshes the grid. The loading
 * flag keeps scroll events from starting a second request while one is pending. A tap with enough
 * coins stores the photo's id and URL before the dialog opens.
 */
package com.classic.lurdes.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.classic.lurdes.R;
import com.classic.lurdes.StartView;
import com.classic.lurdes.connection.ConnectionTest;
import com.classic.lurdes.dialogs.ErrorConnectionDialog;
import com.classic.lurdes.dialogs.ImageDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKApiConst;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class FotoAlbumFragment extends Fragment{

	Long albumId;
	SharedPreferences sharedPreferences;
	GridView gridView;
	String pidAvatar, purlAvatar;
	/**
	 * Static so the static ImageAdapter can read it; onCreateView replaces it, so each new view
	 * starts paging from offset 0.
	 */
	private static ArrayList<Photo> mPhotoAlbumArrayList;
	ConnectionTest mConnectionTest;
	ErrorConnectionDialog mErrorConnectionDialog;
	ImageDialog mImageDialog;
	Boolean loading = false;
	private String mBalanc;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(VKUIHelper.getApplicationContext());
		mPhotoAlbumArrayList = new ArrayList<>();
		// The fragment needs arguments holding "mAlbumId"; Bundle.getLong returns 0 when the key
		// is missing.
		albumId = getArguments().getLong("mAlbumId");
		View v = inflater.inflate(R.layout.fragment_foto_album, container, false);
		gridView = v.findViewById(R.id.gridalbumfoto);
		setGridViewAdapter();
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// An unset or empty "myCoins" makes the tap do nothing. A balance of 19 or less,
				// such as "19", gets a toast, while "20" or more stores the choice.
				mBalanc = sharedPreferences.getString("myCoins", "");
				if(!mBalanc.isEmpty()) {
					if (Integer.parseInt(mBalanc) <= 19) {
						Toast.makeText(getActivity(), "У вас должно быть хотя бы 20 монет", Toast.LENGTH_SHORT).show();
					} else {
						// id comes from ImageAdapter.getItemId, so it is the photo's VK id rather
						// than the grid position.
						pidAvatar = String.valueOf(id);
						purlAvatar = mPhotoAlbumArrayList.get(position).getImageUrl();
						SharedPreferences.Editor editor = sharedPreferences
								.edit();
						editor.putString("myAvatarid", pidAvatar);
						editor.putString("myAvatarUrl", purlAvatar);
						// commit() writes synchronously, so both values are stored before
						// ImageDialog is created.
						editor.commit();
						showImageDialog();
					}
				}
			}
		});
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {

			}

			@Override
			public void onScroll(AbsListView absListView, int first, int visibleCount, int total) {
				// Before the first page arrives, or when the album is empty, scrolling starts
				// nothing; the first page comes from the connect() call at the end of
				// onCreateView.
				if (total < 1) return;
				// loading prevents overlapping page requests. onComplete clears it once a response
				// has been parsed, and onError or an offline connect() once the request fails.
				if (loading) return;
				// Load the next page once the end of the grid is visible
				if (first + visibleCount == total) {
					// With 20 photos loaded, first 12 and visibleCount 8 give 12 + 8 == 20, so the
					// next page is requested.
					loading = true;
					connect();
				}
			}

		});
		connect();
		return v;
	}

	private void showImageDialog() {
		mImageDialog = new ImageDialog(getActivity());
		mImageDialog.show();
	}

	private void connect(){
		mConnectionTest = new ConnectionTest(getActivity());
		mErrorConnectionDialog = new ErrorConnectionDialog(getActivity());
		if(mConnectionTest.isConnected()){
			albumPhotoRequest(albumId);
		}else{
			// Clearing the flag while offline lets a later scroll to the end try again.
			loading = false;
			mErrorConnectionDialog.show();
		}

	}

	private void setGridViewAdapter () {
		ImageAdapter adapter = new ImageAdapter(getActivity());
		gridView.setAdapter(adapter);
	}

	private void albumPhotoRequest(Long album){
		// The offset is the number of photos already held. With 40 loaded, the request asks the
		// logged-in account's album for photos 40 to 59, at most 20 per page.
		int offset = mPhotoAlbumArrayList.size();
		final VKRequest vkRequest = new VKRequest("photos.get",
				VKParameters.from(VKApiConst.OWNER_ID, VKSdk.getAccessToken().userId,
						VKApiConst.ALBUM_ID, album,
						"rev", "1",
						VKApiConst.COUNT, "20",
						VKApiConst.OFFSET, String.valueOf(offset)));
		vkRequest.executeWithListener(new VKRequest.VKRequestListener() {

			@Override
			public void onComplete(VKResponse response) {
				try {
					JSONArray photos = response.json.getJSONObject("response").getJSONArray("items");
					for (int i = 0; i < photos.length(); i++) {
						// Each item needs "id". A photo too small to have "photo_604" gets an
						// empty URL, which the grid shows as no_photo.
						mPhotoAlbumArrayList.add(new Photo()
								.setImageUrl(photos.getJSONObject(i).optString("photo_604"))
								.setId(photos.getJSONObject(i).getLong("id")));
					}
					// An empty page clears loading but leaves the grid as it is, so another scroll
					// to the end sends the same offset again.
					loading = false;
					if (photos.length() < 1) return;
					((ImageAdapter) gridView.getAdapter()).notifyDataSetChanged();

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(VKError error) {
				super.onError(error);
				loading = false;
				// The error is matched by its string form. On a match, "myNewUrl" becomes "no",
				// the session is ended and StartView is started; any other error only clears
				// loading.
				if(String.valueOf(error).contains("Application is blocked")){
					SharedPreferences.Editor editor = sharedPreferences
							.edit();
					editor.putString("myNewUrl", "no");
					editor.commit();
					VKSdk.logout();
					Intent intent = new Intent(getActivity(),
							StartView.class);
					startActivity(intent);
				}
			}

		});
	}

	/**
	 * The chained setters return this, so a Photo can be built in one expression, as the response
	 * loop does.
	 */
	public static class Photo {

		private long id;
		private String imageUrl;
		private int size;

		public long getId() {
			return id;
		}

		public Photo setId(long id) {
			this.id = id;
			return this;
		}

		public String getImageUrl() {
			return imageUrl;
		}

		public Photo setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
			return this;
		}

		public int getSize() {
			return size;
		}

		public Photo setSize(int size) {
			this.size = size;
			return this;
		}
	}

	/**
	 * Kept as the row view's tag, so a recycled row reuses its looked-up views instead of finding
	 * them again.
	 */
	static class ViewHolder {
		ImageView imageView;
		ProgressBar progressBar;
	}

	/**
	 * Static, so it holds no reference to the fragment and reads the static photo list directly;
	 * its count, items and ids all come from that list.
	 */
	private static class ImageAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private DisplayImageOptions options;

		ImageAdapter( Context context) {
			inflater = LayoutInflater.from(context);
			// A placeholder is shown while loading and on failure, and no_photo for an empty URL.
			// Images are cached in memory and on disk and decoded as RGB_565, two bytes per pixel.
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.ic_avatar_dialog)
					.showImageForEmptyUri(R.drawable.no_photo)
					.showImageOnFail(R.drawable.ic_avatar_dialog)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.considerExifParams(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.build();
		}

		@Override
		public int getCount() {
			return mPhotoAlbumArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return mPhotoAlbumArrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Returns the photo's id, which the grid passes as the id argument of onItemClick.
			return mPhotoAlbumArrayList.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			View view = convertView;
			// A null convertView means a new row is inflated; otherwise the holder stored in its
			// tag is reused.
			if (view == null) {
				view = inflater.inflate(R.layout.grid_image_photo_album, parent, false);
				holder = new ViewHolder();
				holder.imageView = view.findViewById(R.id.imagephoto);
				holder.progressBar = view.findViewById(R.id.progressphoto);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// The listeners close over this row's holder, so its progress bar shows from the start
			// of loading until success or failure.
			ImageLoader.getInstance()
					.displayImage(mPhotoAlbumArrayList.get(position).getImageUrl(),
							holder.imageView,
							options,
							new SimpleImageLoadingListener() {
								@Override
								public void onLoadingStarted(String imageUri, View view) {
									holder.progressBar.setProgress(0);
									holder.progressBar.setVisibility(View.VISIBLE);
								}

								@Override
								public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
									holder.progressBar.setVisibility(View.GONE);
								}

								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
									holder.progressBar.setVisibility(View.GONE);
								}
							}, new ImageLoadingProgressListener() {
								@Override
								public void onProgressUpdate(String imageUri, View view, int current, int total) {
									// Turns the loaded amount into a percentage: for current 512
									// and total 2048 this sets round(25.0) = 25.
									holder.progressBar.setProgress(Math.round(100.0f * current / total));
								}
							});
			return view;
		}
	}

}
