/*
 * Lets the user paste a link to one of their own wall posts, checks the stored coin balance,
 * fetches the post through the VK API and hands its details to WallDialog through shared
 * preferences. onCreateView inflates the layout and, when online, loads the user id from
 * preferences. A click passes the text field to unescape, which cuts out the post reference after
 * "wall" and calls userDataLink. That request's callback fills urlpost, textpost and postid, then
 * dialogLink checks the owner against userId, stores the values and opens the dialog. A
 * blocked-application error logs the user out and opens StartView.
 */
package com.classic.lurdes.fragments;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.classic.lurdes.R;
import com.classic.lurdes.StartView;
import com.classic.lurdes.connection.ConnectionTest;
import com.classic.lurdes.dialogs.ErrorConnectionDialog;
import com.classic.lurdes.dialogs.WallDialog;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class EditFragment extends Fragment implements View.OnClickListener {

	int owner_id;
	int userId;
	/**
	 * Filled by the wall.getById callback in userDataLink and written to preferences by
	 * dialogLink; postid is unboxed there, so onComplete sets it before calling dialogLink.
	 */
	String urlpost, textpost;
	EditText et;
	Button bt;
	Long datepost, postid;
	/**
	 * userid and myDomen are static, so the values set by userDataOrder are shared by every
	 * instance of this fragment.
	 */
	static String userid;
	String vkUrl;
	SharedPreferences sharedPreferences;
	ConnectionTest mConnectionTest;
	ErrorConnectionDialog mErrorConnectionDialog;
	WallDialog mWallDialog;
	static String myDomen;
	private String mBalanc;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Preferences must be loaded before connect(), because userDataOrder reads from them.
		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		View view = inflater.inflate(R.layout.fragment_edit, container, false);
		et = view.findViewById(R.id.editText);
		bt = view.findViewById(R.id.button5);
		bt.setOnClickListener(this);
		connect();
		return view;
	}

	private void connect() {
		mConnectionTest = new ConnectionTest(getActivity());
		mErrorConnectionDialog = new ErrorConnectionDialog(getActivity());
		// Without a connection userDataOrder never runs, so userId keeps its default 0 and
		// dialogLink will refuse any post whose owner is not 0.
		if (mConnectionTest.isConnected()) {
			userDataOrder();
		} else {
			mErrorConnectionDialog.show();
		}
	}

	public void userDataOrder() {
		// "idvk" defaults to 0 when it is not stored; userid holds the same number as text.
		userId = sharedPreferences.getInt("idvk", 0);
		myDomen = sharedPreferences.getString("sNewUrl", null);
		userid = String.valueOf(userId);
	}

	@Override
	public void onClick(View v) {
		// Both branches play the button animation. Text made only of spaces is not equal to ""
		// here, so it goes to unescape, which rejects it unless it contains "wall".
		if (et.getText().toString().equals("")) {
			myAnimClick();
			Toast.makeText(getActivity(), "Введите ссылку", Toast.LENGTH_SHORT).show();
		} else {
			myAnimClick();
			vkUrl = et.getText().toString();
			unescape(vkUrl);
			((InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(bt.getWindowToken(),
							0);
		}
	}

	public void unescape(String vkUrl) {
		if (vkUrl.contains("wall")) {
			// For a link ending in wall12345_67, indexOf finds where "wall" starts, and adding 4
			// skips those four letters, leaving 12345_67 as the posts value for wall.getById.
			int wallIndex = vkUrl.indexOf("wall");
			System.out.println(wallIndex);
			// The post reference follows "wall" in the link
			String lastLink = vkUrl.substring(wallIndex + 4);
			// An unset or empty "myCoins" skips both branches, so nothing happens and no message
			// is shown. A balance of 19 or less is refused: "19" shows the toast, while "20" goes
			// on to the request.
			mBalanc = sharedPreferences.getString("myCoins", "");
			if(!mBalanc.isEmpty()) {
				if (Integer.parseInt(mBalanc) <= 19) {
					Toast.makeText(getActivity(), "У вас должно быть хотя бы 20 монет", Toast.LENGTH_SHORT).show();
				} else {
					userDataLink(lastLink);
				}
			}
		} else {
			Toast.makeText(getActivity(), "Ссылка введена неверно", Toast.LENGTH_SHORT).show();
		}

	}

	public void userDataLink(String link) {
		// The owner_id parameter is the logged-in account's id, and posts is the reference cut
		// from the link, such as 12345_67.
		VKRequest request = new VKRequest("wall.getById", VKParameters.from(
				"owner_id", VKSdk.getAccessToken().userId, "posts", link));
		request.executeWithListener(new VKRequest.VKRequestListener() {

			@Override
			public void onComplete(VKResponse response) {
				// A null response is ignored without any message.
				if (response != null) {
					try {
						// An empty "response" array throws JSONException here. It is caught, and
						// a toast says the post was not found.
						JSONObject post = response.json.getJSONArray(
								"response").getJSONObject(0);
						owner_id = post.getInt("owner_id");
						datepost = post.getLong("date");
						textpost = post.getString("text");
						postid = post.getLong("id");
						// Only the first attachment is checked. When it is not a photo, urlpost
						// stays empty.
						urlpost = "";
						if (post.has("attachments")) {
							JSONObject attachment = post.getJSONArray(
									"attachments").getJSONObject(0);
							if (attachment.getString("type").contains("photo")) {
								JSONObject photo = attachment
										.getJSONObject("photo");
								urlpost = photo.getString("photo_130");
							}
						}
						// For reposts, text and image come from the original post
						if (post.has("copy_history")) {
							JSONObject original = post.getJSONArray(
									"copy_history").getJSONObject(0);
							textpost = original.getString("text");
							if (original.has("attachments")) {
								JSONObject attachment = original
										.getJSONArray("attachments")
										.getJSONObject(0);
								if (attachment.getString("type").contains(
										"photo")) {
									JSONObject photo = attachment
											.getJSONObject("photo");
									urlpost = photo.getString("photo_130");
								}
							}
						}
						dialogLink(owner_id);
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(getActivity(), "Запись не найдена", Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onError(VKError error) {
				super.onError(error);
				// The error is matched by the text of its string form. On a match, "myNewUrl" is
				// set to "no", the SDK session is ended and StartView is started; any other error
				// is only passed to the superclass.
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
	 * Posts owned by someone other than the stored userId are refused with a toast. The three
	 * "wall*" keys, and "not" under "music_order" and "video_order", are written with commit(),
	 * which finishes before WallDialog is created.
	 */
	private void dialogLink(int owner_id) {
		System.out.println(owner_id+"---"+ userId);
		// owner_id comes from the top-level post. For a repost, copy_history replaces only the
		// text and image, so the check is made against the wall that holds the repost.
		if (userId == owner_id) {
			SharedPreferences.Editor editor = sharedPreferences
					.edit();
			editor.putString("wallimage", urlpost);
			editor.putString("walltext", textpost);
			editor.putLong("wallpostid", postid);
			editor.putString("music_order", "not");
			editor.putString("video_order", "not");
			editor.commit();
			mWallDialog = new WallDialog(getActivity());
			mWallDialog.show();
		} else{
			Toast.makeText(getActivity(), "Накрутка не своих записей на стене запрещена", Toast.LENGTH_SHORT).show();
		}
	}

	private void myAnimClick(){
		// Fades the button from fully transparent to opaque over 500 ms, resetting its background
		// on every frame.
		ValueAnimator a = ValueAnimator.ofFloat(0.0F, 1.0F);
		a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				bt.setAlpha((float) valueAnimator.getAnimatedValue());
				bt.setBackgroundResource(R.drawable.btn_selector_vk);
			}
		});
		a.setDuration(500L);
		a.start();
	}
}
