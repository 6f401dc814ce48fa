/*
 * Loads the signed-in user's VK wall and shows it as a list of posts. onCreateView builds the list
 * and starts a half-second MyCountDownTimer. When the timer finishes, userDataWall reads the
 * user's id, name and avatar from default SharedPreferences and checks the connection. userWall
 * then requests up to 100 posts and flattens each into a WallList kept in a static list. Only
 * after that list is filled is WallAdapter attached, and both the adapter and the row click
 * handler read that list by position. Tapping a row copies the post's fields into
 * SharedPreferences and opens WallDialog, but only when the stored coin balance is at least 20.
 */
package com.classic.lurdes.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.classic.lurdes.R;
import com.classic.lurdes.StartView;
import com.classic.lurdes.connection.ConnectionTest;
import com.classic.lurdes.dialogs.ErrorConnectionDialog;
import com.classic.lurdes.dialogs.WallDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallFragment extends Fragment {

    private ListView wallList;
    /**
     * Shared by the click handler and WallAdapter, and indexed by row position. userWall replaces
     * it with a new list on each successful response, and the adapter reads it live.
     */
    private static ArrayList<WallList> mWallArrayList;

    String own;  //id user
    /**
     * Static, like userName below, so each adapter row reads the same avatar and name captured by
     * the last userDataWall call.
     */
    static String mavatarUrl; //avatar user
    static String userName; //name user

    /**
     * Scratch fields that userWall overwrites for every post before building its WallList, so they
     * only hold the values of the post being parsed.
     */
    String urlpost;
    Long datepost;
    String textpost;
    Long postid, ownid;
    Animation animation;

    /**
     * Flags hold "yes" or "not", and the adapter tests them with contains("yes"); artist and
     * titlename hold "not" when the post has no audio.
     */
    String videodata;  //наличие video
    String musdata;  //наличие аудио
    String artist;  //'исполнитель'
    String titlename;  //'название аудио'

    /**
     * Coin balance kept as a string under "myCoins" and parsed as an int on each tap.
     */
    private String mBalanc; //money
    SharedPreferences sharedPreferences;

    ConnectionTest mConnectionTest;
    ErrorConnectionDialog mErrorConnectionDialog;
    MyCountDownTimer myCountDownTimer;
    WallDialog mWallDialog;
    String nameartist;
    int myID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        View view = inflater.inflate(R.layout.fragment_wall, container, false);
        wallList = view.findViewById(R.id.listwall);
        wallList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // An empty or missing balance does nothing at all, with no toast and no dialog; a
                // stored value that isn't a whole number makes parseInt throw.
                mBalanc = sharedPreferences.getString("myCoins", "");

                if (!mBalanc.isEmpty()) {
                    // A balance of 19 shows the toast, while 20 or more copies the post and opens
                    // the dialog.
                    if (Integer.parseInt(mBalanc) <= 19) {
                        Toast.makeText(getActivity(),"У вас должно быть хотя бы 20 монет", Toast.LENGTH_SHORT).show();
                    } else

                    {
                        String videodata = mWallArrayList.get(position).getVideodata();
                        String musdata = mWallArrayList.get(position).getMusdata();
                        String artist = mWallArrayList.get(position).getArtistname();
                        String audio = mWallArrayList.get(position).getMusicname();
                        String wallimage = mWallArrayList.get(position).getImageUrl();
                        String walltext = mWallArrayList.get(position).getWallText();
                        Long postid = mWallArrayList.get(position).getPosid();

                        // commit writes synchronously, so every key is stored before
                        // showWallDialog runs; the long post id is unboxed from the row's Long.
                        sharedPreferences
                                .edit()
                                .putString("music_artist", artist)
                                .putString("title_name", audio)
                                .putString("music_order", musdata)
                                .putString("video_order", videodata)
                                .putString("wallimage", wallimage)
                                .putString("walltext", walltext)
                                .putLong("wallpostid", postid)
                                .commit();

                        showWallDialog();
                    }
                }
            }
        });

        // Each new view starts its own timer, and the wall loads once that timer finishes.
        mTimer();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A view destroyed before the first load must not load the wall; a new view starts its
        // own timer.
        myCountDownTimer.cancel();
    }


    /**
     * A fresh dialog is built on the current activity for every accepted tap.
     */
    private void showWallDialog() {
        mWallDialog = new WallDialog(getActivity());
        mWallDialog.show();
    }


    /**
     * Must run only after mWallArrayList is filled, because getCount and getView read it directly.
     */
    private void setListViewAdapter() {
        WallAdapter adapter = new WallAdapter(getActivity());
        wallList.setAdapter(adapter);
    }

    public void mTimer() {
        // The total time is 500 ms and the tick interval is 1000 ms, so no tick falls inside the
        // countdown; only onFinish matters, and it fires after about half a second.
        myCountDownTimer = new MyCountDownTimer(500, 1000);
        myCountDownTimer.start();
    }

    public void userDataWall() {

        // A missing id reads as 0 and becomes the string "0"; a missing name or avatar is null,
        // and the adapter then shows no name and the empty-URI picture.
        int mIdVk = sharedPreferences.getInt("idvk",0);
        userName = sharedPreferences.getString("userName",null);
        mavatarUrl = sharedPreferences.getString("userAvatarUrl",null);

        own = String.valueOf(mIdVk); // id user
        mConnectionTest = new ConnectionTest(getActivity());
        mErrorConnectionDialog = new ErrorConnectionDialog(getActivity());

        // When offline, only the error dialog is shown, and nothing in this class requests the
        // wall again.
        if (mConnectionTest.isConnected()) {
            userWall(own);
        } else {

            mErrorConnectionDialog.show();
        }


    }

    public void userWall(String ownerId) {

        // Asks for at most 100 posts of every kind from the given owner's wall, without extended
        // profile data.
        VKRequest request = VKApi.wall().get(VKParameters.from("filter", "all", "owner_id", ownerId, "count", 100, "extended", 0));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {

                // A new list is created on each response, so a repeated load replaces the rows
                // instead of appending to them.
                mWallArrayList = new ArrayList<>();

                try {
                    // A missing "response" or "items" key throws JSONException, which is caught
                    // below; no rows are then built and no adapter is set.
                    JSONArray items = response.json.getJSONObject("response").getJSONArray("items");

                    for (int i = 0; i < items.length(); i++) {


                        // Cleared for every post so that an earlier post's picture never carries
                        // over; an empty URL makes the adapter show no_photo through
                        // showImageForEmptyUri.
                        urlpost="";

                        JSONObject onlyonePost = items.getJSONObject(i);

                        // VK dates are in seconds, and getView multiplies them by 1000 for Date.
                        datepost = onlyonePost.getLong("date");
                        textpost = onlyonePost.getString("text");
                        postid = onlyonePost.getLong("id");

                        if (onlyonePost.has("attachments")){
                            JSONArray jsonAttachments = onlyonePost.getJSONArray("attachments");
                            // Only the first attachment is read, and any further attachments are
                            // ignored.
                            JSONObject jsonAttachment = jsonAttachments.getJSONObject(0);
                            String typepost = jsonAttachment.getString("type");
                            // The type checks use contains and run in order, so later branches
                            // overwrite earlier ones. For a "photo" post, urlpost becomes
                            // photo_130 and both flags become "not". For a "video" post, the text
                            // becomes the video title, urlpost becomes its thumbnail and videodata
                            // becomes "yes". For an "audio" post, the picture is cleared and
                            // musdata becomes "yes".
                            if (typepost.contains("photo")) {
                                JSONObject jsonPhotos = jsonAttachment.getJSONObject("photo");
                                urlpost = jsonPhotos.getString("photo_130");
                            }
                            if (typepost.contains("video")) {
                                JSONObject jsonVideo = jsonAttachment.getJSONObject("video");
                                textpost = jsonVideo.getString("title");
                                urlpost = jsonVideo.getString("photo_130");
                                videodata = "yes";
                            } else {
                                videodata = "not";
                            }


                            if (typepost.contains("audio")) {
                                JSONObject jsonAudio = jsonAttachment.getJSONObject("audio");
                                artist = jsonAudio.getString("artist");
                                titlename = jsonAudio.getString("title");

                                musdata = "yes";
                                urlpost = "";

                            } else {
                                musdata = "not";
                                artist = "not";
                                titlename = "not";
                            }


                            // Replaces the text with "title description"; optString gives an empty
                            // string when there is no description, which leaves a trailing space.
                            // No picture is taken here, so urlpost stays empty and the row shows
                            // no_photo.
                            if (typepost.contains("link")) {
                                JSONObject jsonLink = jsonAttachment.getJSONObject("link");
                                String linktext = jsonLink.getString("title");
                                String description = jsonLink.optString("description");

                                textpost = linktext + " " + description;

                                if (jsonLink.has("photo")) {
                                    jsonLink.getJSONObject("photo");

                                }


                            }





                        } else {
                            // A post without attachments gets "not" in all four fields and keeps
                            // the empty urlpost set above.
                            musdata ="not";
                            artist ="not";
                            titlename ="not";
                            videodata = "not";
                        }




                        // For a repost, the first shared post's text replaces textpost, even when
                        // that text is empty. Its first attachment is then parsed with the same
                        // rules, which override the flags and picture set above. If the shared
                        // post has no attachments, the outer post's flags and picture stay as they
                        // were.
                        if (onlyonePost.has("copy_history")){
                            JSONArray jsonCopyHistory = onlyonePost.getJSONArray("copy_history");
                            JSONObject copyHistoryObj = jsonCopyHistory.getJSONObject(0);
                            textpost = copyHistoryObj.getString("text");

                            if (copyHistoryObj.has("attachments")){
                                JSONArray copyHistoryObjAttachments = copyHistoryObj.getJSONArray("attachments");
                                JSONObject jsonattach = copyHistoryObjAttachments.getJSONObject(0);
                                String typepostcopy = jsonattach.getString("type");

                                if (typepostcopy.contains("photo")) {
                                    JSONObject jsonPhotos = jsonattach.getJSONObject("photo");
                                    urlpost = jsonPhotos.getString("photo_130");
                                }
                                if (typepostcopy.contains("video")) {
                                    JSONObject jsonVideo = jsonattach.getJSONObject("video");
                                    textpost = jsonVideo.getString("title");
                                    urlpost = jsonVideo.getString("photo_130");
                                    videodata = "yes";
                                } else {
                                    videodata = "not";
                                }


                                if (typepostcopy.contains("audio")) {
                                    JSONObject jsonAudio = jsonattach.getJSONObject("audio");
                                    artist = jsonAudio.getString("artist");
                                    titlename = jsonAudio.getString("title");

                                    musdata = "yes";
                                    urlpost = "";

                                } else {
                                    musdata = "not";
                                    artist = "not";
                                    titlename = "not";
                                }




                                if (typepostcopy.contains("link")) {
                                    JSONObject jsonLink = jsonattach.getJSONObject("link");
                                    String linktext = jsonLink.getString("title");
                                    String description = jsonLink.optString("description");

                                    textpost = linktext + " " + description;


                                    // The link's image_src is used first; a link "photo" object,
                                    // when present, then overrides it with its photo_130 URL.
                                    if (jsonLink.has("image_src")) {
                                        urlpost = jsonLink.getString("image_src");


                                    } else {

                                        wallList.getResources().getDrawable(R.drawable.no_photo);
                                        urlpost = "";

                                    }



                                    if (jsonLink.has("photo")) {
                                        JSONObject jsonPhoto = jsonLink.getJSONObject("photo");
                                        urlpost = jsonPhoto.getString("photo_130");

                                    }


                                }

                            }

                        }










                        // Rows are added in the order of the response, one WallList per item,
                        // copying the current scratch values.
                        mWallArrayList.add(new WallList()
                                .setWallText(textpost)
                                .setWallDate(datepost)
                                .setPosid(postid)
                                .setImageUrl(urlpost)
                                .setMusdata(musdata)
                                .setArtistname(artist)
                                .setMusicname(titlename)
                                .setVideodata(videodata));



                    }
                    // A null activity means the fragment is no longer attached; the parsed list is
                    // kept, but no adapter is set.
                    if (getActivity()!=null){


                        // The connection is checked again before showing the rows, so losing it
                        // during the request shows the error dialog instead of the list.
                        mConnectionTest = new ConnectionTest(getActivity());
                        mErrorConnectionDialog = new ErrorConnectionDialog(getActivity());

                        if (mConnectionTest.isConnected()) {
                            setListViewAdapter();

                        } else {
                            mErrorConnectionDialog.show();
                        }
                    }



                } catch (JSONException e) {
                    // A parse failure only prints the trace, and the posts parsed before it never
                    // reach the screen because the adapter is not set.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                // Matches the blocked-application case by the text of the error's string form. It
                // then stores "no" under "myNewUrl", logs out of VK and opens StartView; any other
                // error is ignored.
                if (String.valueOf(error).contains("Application is blocked")) {

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("myNewUrl","no");
                    editor.commit();

                    VKSdk.logout();

                    Intent intent = new Intent(getActivity(), StartView.class);
                    startActivity(intent);
                }
            }
        });



    }

    /**
     * Caches a row's child views and is stored as the row's tag, so recycled rows skip
     * findViewById.
     */
    static class ViewHolder {
        CircleImageView imageView;
        TextView tv1;
        TextView tv2;
        TextView tv3;
        ImageView postImage;

        TextView tvmus;
        TextView tvmusname;
        LinearLayout lincontent;
        LinearLayout muscontent;
        ProgressBar progressBar;
        ImageView videoImage;


    }

    /**
     * Builds rows from the static list. Apart from the post picture, every row field is filled
     * inside the image-loading callbacks, so text, name and date appear only once the picture has
     * loaded or failed.
     */
    private class WallAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private DisplayImageOptions options;

        WallAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            // Shows ic_avatar_dialog while loading or on failure, and no_photo for an empty or
            // null URL. Images are cached in memory and on disk, and RGB_565 stores 2 bytes per
            // pixel instead of the 4 of ARGB_8888.
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.ic_avatar_dialog)
                    .showImageForEmptyUri(R.drawable.no_photo)
                    .showImageOnFail(R.drawable.ic_avatar_dialog)
                    .resetViewBeforeLoading(true)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }

        @Override
        public int getCount() {
            return mWallArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return mWallArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position itself serves as the id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;

            // A newly inflated row starts with the music container and video icon hidden; a
            // recycled row reuses its holder, and the callbacks reset both views.
            if (convertView == null){
                convertView = inflater.inflate(R.layout.wall_item,parent,false);
                holder = new ViewHolder();
                holder.lincontent = convertView.findViewById(R.id.def_conteiner);
                holder.muscontent = convertView.findViewById(R.id.mus_conteiner);
                holder.muscontent.setVisibility(View.GONE);
                holder.tvmus = convertView.findViewById(R.id.textmus);
                holder.tvmusname = convertView.findViewById(R.id.textView5);
                holder.imageView = convertView.findViewById(R.id.iconwall);
                holder.postImage = convertView.findViewById(R.id.imageView3);
                holder.videoImage = convertView.findViewById(R.id.imageVideo);
                holder.videoImage.setVisibility(View.GONE);
                holder.tv1 = convertView.findViewById(R.id.textwall);
                holder.tv2 = convertView.findViewById(R.id.textwall2);
                holder.tv3 = convertView.findViewById(R.id.textwall3);
                holder.progressBar = convertView.findViewById(R.id.progresswall);

                convertView.setTag(holder);
            }else {
                holder = (ViewHolder)convertView.getTag();
            }


            // The holder and position captured here are the ones the callbacks below fill once
            // loading ends.
            ImageLoader.getInstance().displayImage(mWallArrayList.get(position).getImageUrl(), holder.postImage, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    holder.progressBar.setProgress(0);
                    holder.progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // On failure the row's text, date and layout are still set, as for a loaded
                    // picture.
                    holder.progressBar.setVisibility(View.GONE);
                    onLoadingComplete(imageUri, view, null);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    holder.progressBar.setVisibility(View.GONE);

                    // Both branches set the icon visibility and text colour, so a recycled row
                    // never keeps the previous post's video styling.
                    String vid = mWallArrayList.get(position).getVideodata();
                    if(vid.contains("yes")){
                        holder.videoImage.setVisibility(View.VISIBLE);

                        holder.tv1.setTextColor(holder.tv1.getResources().getColor(R.color.vk_color));

                    } else {
                        holder.videoImage.setVisibility(View.GONE);
                        holder.tv1.setTextColor(holder.tv1.getResources().getColor(R.color.black));

                    }


                    String mus = mWallArrayList.get(position).getMusdata();
                    // An audio post swaps the default container for the music one and shows
                    // "artist -" followed by the title.
                    if(mus.contains("yes")) {
                        holder.muscontent.setVisibility(View.VISIBLE);

                        holder.lincontent.setVisibility(View.GONE);

                        String artistname = mWallArrayList.get(position).getArtistname();
                        String audioname = mWallArrayList.get(position).getMusicname();

                        holder.tvmus.setText(artistname + " -");
                        holder.tvmusname.setText(audioname);

                    } else {
                        holder.muscontent.setVisibility(View.GONE);
                        holder.lincontent.setVisibility(View.VISIBLE);
                    }

                    // Every row shows the same avatar; a null URL falls back to the no_photo image
                    // set in the options.
                    ImageLoader.getInstance().displayImage(mavatarUrl, holder.imageView, options);

                    holder.tv1.setText(mWallArrayList.get(position).getWallText());

                    holder.tv2.setText(userName);

                    Long tsLong = mWallArrayList.get(position).getWallDate();
                    Date date = new Date(tsLong * 1000L); // *1000 is to convert seconds to milliseconds
                    // Formats as day-month-two-digit-year hour:minute, using the device's default
                    // time zone.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy HH:mm"); // the format of your date
                    String formattedDate = sdf.format(date);

                    holder.tv3.setText(formattedDate);

                }
            }, new ImageLoadingProgressListener() {
                @Override
                public void onProgressUpdate(String imageUri, View view, int current, int total) {
                    // The float division keeps the fraction; for example, 3000 of 12000 bytes
                    // gives 25, which would round down to 0 with int division.
                    holder.progressBar.setProgress(Math.round(100.0f * current / total));
                }
            });



            return convertView;
        }
    }


    /**
     * Plain record for one post, whose setters return this so that userWall can build it in one
     * chained expression.
     */
    public static class WallList {

        private String wallText;
        private String imageUrl;
        private int size;
        private Long walldate;
        private Long posid;
        private Long ownid;
        private long id;
        private String musdata;
        private String artistname;
        private String musicname;
        private String videodata;

        public long getId() {
            return id;
        }

        public WallList setId(long id) {
            this.id = id;
            return this;
        }

        public Long getPosid() {
            return posid;
        }

        public WallList setPosid(Long posid) {
            this.posid = posid;
            return this;
        }

        public Long getOwnid() {
            return ownid;
        }

        public WallList setOwnid(Long ownid) {
            this.ownid = ownid;
            return this;
        }






        public String getWallText() {
            return wallText;
        }

        public WallList setWallText(String wallText) {
            this.wallText = wallText;
            return this;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public WallList setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public String getMusicname() {
            return musicname;
        }

        public WallList setMusicname(String musicname) {
            this.musicname = musicname;
            return this;
        }

        public String getArtistname() {
            return artistname;
        }

        public WallList setArtistname(String artistname) {
            this.artistname = artistname;
            return this;
        }

        public int getSize() {
            return size;
        }

        public WallList setSize(int size) {
            this.size = size;
            return this;
        }

        /**
         * walldate is boxed, so calling this getter on a record that was never given a date throws
         * on unboxing.
         */
        public long getWallDate() {
            return walldate;
        }

        public WallList setWallDate(long date) {
            this.walldate = date;
            return this;
        }

        public String getMusdata() {
            return musdata;
        }

        public WallList setMusdata(String musdata) {
            this.musdata = musdata;
            return this;
        }


        public String getVideodata() {
            return videodata;
        }

        public WallList setVideodata(String videodata) {
            this.videodata = videodata;
            return this;
        }


    }


    /**
     * Delays the first wall load; onDestroyView cancels it so that a destroyed view never triggers
     * userDataWall.
     */
    public class MyCountDownTimer extends CountDownTimer {


        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Left empty, because only the finish of the countdown is used.
         */
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {

            // Starts the chain that reads the stored user data, checks the connection and requests
            // the wall.
            userDataWall();

        }

    }






}
