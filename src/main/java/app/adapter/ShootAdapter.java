/*
 * Binds each shoot row of a list by reading that position's HashMap of string fields, filling
 * text, counts, hashtags and Glide-loaded images, and wiring every tappable view. Like, favorite,
 * dislike, offensive, reshoot and delete taps each start a background thread that sends the row's
 * parameter list (current user id, item type "S", the shoot's content_id) and stores the JSON
 * reply in the adapter-wide response field. A Runnable posted to the main looper then reads that
 * field, usually its "count", and writes it into the row's map and count view. Other taps open
 * profile, comment, video, image or tag-search screens, or an article in a WebView dialog.
 */
package app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pelderio.activity.search.HomeSearchActivity;
import com.pelderio.fragment.UserProfileActivity;
import com.pelderio.fragment.VoicecommentsActivity;
import com.pelderio.helper.JsonHttpClient;
import com.pelderio.helper.SessionManager;
import com.pelderio.main.ImageOnlyActivity;
import com.pelderio.main.R;
import com.pelderio.main.VideoPlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Every row is inflated from R.layout.delete_shoot inside getView, so the resource and from/to
 * mapping given to the constructor only reach SimpleAdapter's own bookkeeping.
 */
public class ShootAdapter extends SimpleAdapter {
    public LayoutInflater inflater = null;
    Context context;
    SessionManager session;
    String userId;
    /**
     * Each holds the "count" from the most recent reply of its kind; they are shared by all rows,
     * so they reflect whichever row was tapped last.
     */
    String likeCount = "0", dislikeCount = "0", offensiveCount = "0", favCount,reshootCount;
    /**
     * Written by the background threads of every click listener and read by the posted result
     * tasks, so a task reads whatever reply was stored last when it runs.
     */
    JSONObject response;
    JsonHttpClient apiClient;
    /**
     * Only read by the seek handler and never assigned here, so it keeps Java's default of zero.
     */
    private int mediaDuration;
    public static String IMAGE_BASE_URL = "https://media.example/";
    /**
     * Set to true on every row touch down or up and to false when the play button is tapped;
     * nothing in this class reads it.
     */
    boolean isScrolling;
    String deleteResult;

    /**
     * Requires a logged-in session: checkLogin runs before the user id is read, and that id
     * becomes the "submittedby" value of every request this adapter sends.
     */
    public ShootAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to)

    {
        super(context, data, resource, from, to);
        apiClient = new JsonHttpClient();
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        session = new SessionManager(this.context.getApplicationContext());
        session.checkLogin();
        userId = session.getUserDetails().get("userid");

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Reuses the recycled row when the list offers one, so every view state set below must be
        // reset for each binding or the old shoot's values would show through.
        View v = convertView;
        if (convertView == null)
            v = inflater.inflate(R.layout.delete_shoot, null);

        // The cast assumes every element of the data list is a HashMap; any other Map type fails
        // here with a ClassCastException.
        HashMap<String, Object> shoots = (HashMap<String, Object>) getItem(position);
        Log.i("DeleteShootAdapter", "current user id  " + userId);

        TextView watchFromShare = (TextView) v.findViewById(R.id.share_url);

        // Fixed at "S", the same item type the comment screen receives for shoots.
        String itemType = "S";
        String fileName = (String) shoots.get("video_path");
        String mediaType = (String) shoots.get("media_type");


        // The play button's video uses the URL built from content_url, not video_path.
        String videoUrl = IMAGE_BASE_URL + (String) shoots.get("content_url");

        // A value of "P" marks a shared article: it switches the share label, the image URL and
        // the image tap to their article variants.
        final String shootType = (String) shoots.get("shoot_type");

        String articleUrl=(String) shoots.get("article_path");
        // Parsed once per bind, so the dialog's "Open In Browser" button reuses this Uri instead
        // of reparsing the string.
        final Uri articleUriRef = Uri.parse(articleUrl);


        TextView hashTagView = (TextView) v.findViewById(R.id.hashTag);
        TextView textShoot = (TextView) v.findViewById(R.id.textShoot);
        TextView date = (TextView) v.findViewById(R.id.shootDate);
        TextView username = (TextView) v.findViewById(R.id.usernameShoot);
        TextView likeC = (TextView) v.findViewById(R.id.likeCountShoot);
        TextView dislikeC = (TextView) v.findViewById(R.id.dislikeCountShoot);
        TextView favC = (TextView) v.findViewById(R.id.favCountShoot);
        TextView offC = (TextView) v.findViewById(R.id.offensiveCountShoot);
        TextView comC = (TextView) v.findViewById(R.id.commentCountShoot);
        TextView reshoot = (TextView) v.findViewById(R.id.reshootCount);
        // Escapes in content_description are turned back into real characters; if unescaping
        // throws, the text view keeps whatever the recycled row showed.
        try {

            textShoot.setText(org.apache.commons.text.StringEscapeUtils.unescapeJava((String) shoots.get("content_description")));

        } catch (Exception e) {

        }
        // "dated" holds seconds, so it is multiplied by 1000 to get milliseconds; a value 120
        // seconds before now reads like "2 minutes ago", with SECOND_IN_MILLIS as the smallest
        // unit.
        Long now = System.currentTimeMillis();
        date.setText(DateUtils.getRelativeTimeSpanString(Long.parseLong((String) shoots.get("dated")) * 1000, now, DateUtils.SECOND_IN_MILLIS));

        username.setText((String) shoots.get("username"));
        likeC.setText((String) shoots.get("likes"));
        // Dislike and offensive counts are hidden for every row, even though their listeners still
        // update data and text.
        dislikeC.setVisibility(View.INVISIBLE);
        favC.setText((String) shoots.get("favcount"));
        offC.setVisibility(View.INVISIBLE);
        comC.setText((String) shoots.get("comments"));
        reshoot.setText((String) shoots.get("reshoot"));
        ImageView img = (ImageView) v.findViewById(R.id.shootImg);
        ImageView profilePic = (ImageView) v.findViewById(R.id.profPicShoot);
        ImageView fav = (ImageView) v.findViewById(R.id.favoriteShoot);
        ImageView comment = (ImageView) v.findViewById(R.id.commentShoot);
        ImageView offensive = (ImageView) v.findViewById(R.id.offensiveShoot);
        ImageView like = (ImageView) v.findViewById(R.id.likeShoot);
        ImageView dislike = (ImageView) v.findViewById(R.id.dislikeShoot);
        ImageView reshootButton = (ImageView) v.findViewById(R.id.reshoot);
        ImageView deleteShoot = (ImageView) v.findViewById(R.id.deleteShoot);

        final String shootId = (String)shoots.get("content_id");
        final String uploaderId = (String)shoots.get("userid");

        // One list per row, shared by the like, dislike, favorite, offensive, reshoot and delete
        // requests.
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("submittedby", userId));
        params.add(new BasicNameValuePair("itemtype", itemType));
        params.add(new BasicNameValuePair("itemid", shootId));

        String imgUrl="";
        final String imageThumb = (String)shoots.get("image_path_m");
        final String imageUrl = (String)shoots.get("image_path");
        Log.i("img_thumb", ""+imageThumb);
        Log.i("img_large", ""+imageUrl);


        if ("P".equals(shootType))
                watchFromShare.setText("shared from " + articleUrl.split("//")[1].split("/")[0]);
            else
                watchFromShare.setText("");

        ImageView playPause = (ImageView) v.findViewById(R.id.ButtonTestPlayPause);

        // A content_url that is empty or contains the literal "teqwert" has no playable video, so
        // the play button is removed from the layout.
        if (((String) shoots.get("content_url")).contains("teqwert") || "".equals(shoots.get("content_url"))) {
            playPause.setVisibility(View.GONE);
        } else {
            playPause.setVisibility(View.VISIBLE);

        }


        ImageView videoIcon=(ImageView) v.findViewById(R.id.videoIcon);
        // Only "V" rows show the video overlay; for them the image is forced visible here, though
        // the empty-thumbnail check below can still hide it.
        if (mediaType.equals("V")){

                try {
                    img.setVisibility(View.VISIBLE);
                    videoIcon.setVisibility(View.VISIBLE);
                } catch (Throwable e){
                    e.printStackTrace();
                }
        }else {
            videoIcon.setVisibility(View.GONE);
        }

        final SeekBar seek = (SeekBar) v.findViewById(R.id.SeekBarTestPlay);
        seek.setVisibility(View.GONE);
        final TextView mediaTime = (TextView) v.findViewById(R.id.mediaTime);
        mediaTime.setVisibility(View.GONE);
        // A new player is created for every bound row.
        // A recycled row's earlier player is released before the row gets its own.
        MediaPlayer recycled = (MediaPlayer) v.getTag(R.id.ButtonTestPlayPause);
        if (recycled != null) recycled.release();
        final MediaPlayer mp = new MediaPlayer();
        v.setTag(R.id.ButtonTestPlayPause, mp);
        // Returning true makes the row itself consume every touch it receives; both down and up
        // only set isScrolling.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = androidx.core.view.MotionEventCompat.getActionMasked(event);
                if (MotionEvent.ACTION_DOWN == action) {
                    Log.i("ACTION_DOWN", "ACTION_SCROLL");
                    isScrolling = true;
                }
                if (MotionEvent.ACTION_UP == action) {
                    Log.i("ACTION_UP", "ACTION_SCROLL");
                    isScrolling = true;
                }
                return true;
            }
        });

        // When this row's player finishes, the play button goes back to its play icon.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playPause.setImageResource(R.drawable.play_dark);

            }
        });


        // Playback does not use the row's MediaPlayer: the video opens in VideoPlayerActivity with
        // the URL built from content_url.
        playPause.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                if (view.getId() == R.id.ButtonTestPlayPause) {
                    isScrolling = false;
                    Intent intent = new Intent(context.getApplicationContext(), VideoPlayerActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Bundle bundle = new Bundle();
                    bundle.putString("video_path", videoUrl);
                    Log.i("homeadapter video_path", videoUrl);
                    intent.putExtras(bundle);
                    context.getApplicationContext().startActivity(intent);
                }
            }
        });

        // With a maximum of 99 the progress runs 0 to 99, matching the percentage scale used for
        // seeking and for buffering.
        seek.setMax(99);
        seek.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {

                if (view.getId() == R.id.SeekBarTestPlay) {
                    /** Seekbar onTouch event handler. Method which seeks MediaPlayer to seekBar primary progress position*/
                    if (mp.isPlaying()) {
                        SeekBar sb = (SeekBar) view;
                        // The duration is divided by 100 before multiplying, with integer
                        // arithmetic: a 12345 ms duration gives 123 ms per step, so progress 50
                        // seeks to 6150 ms.
                        int playPositionInMillisecconds = (mediaDuration / 100) * sb.getProgress();
                        mp.seekTo(playPositionInMillisecconds);
                    }
                }
                return false;
            }
        });

        // The buffering percentage goes straight into the secondary progress, which shares the 0
        // to 99 scale.
        mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                /** Method which updates the SeekBar secondary progress by the buffered percentage*/
                seek.setSecondaryProgress(percent);
            }
        });



        // A shoot without tags clears the tags a recycled row showed.
        if (shoots.get("tags") != null && !((String) shoots.get("tags")).isEmpty()) {
            // Tags arrive as one space-separated string; "cat dog" becomes "#cat #dog " with a
            // trailing space before the spans are applied.
            String tag = (String) shoots.get("tags");
            String[] tags = tag.split(" ");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < tags.length; i++) {
                sb.append("#").append(tags[i]).append(" ");
            }
            applyHashtagSpans(sb.toString(),hashTagView);

        } else {
            hashTagView.setText("");
        }

        // One options object, caching both original and transformed images on disk, serves both
        // Glide loads in this bind.
        final com.bumptech.glide.request.BaseRequestOptions options = new com.bumptech.glide.request.RequestOptions()
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);


        // Only the exact empty string hides the image; a missing image_path_m key leaves the image
        // visible and loads a null or prefixed URL.
        if("".equals(imageThumb)){
            img.setVisibility(View.GONE);
        }else {
            img.setVisibility(View.VISIBLE);

            // Article images are already full URLs, while uploaded ones are relative paths that
            // need the media base prepared in front.
            if ("P".equals(shootType))
                imgUrl = (String) shoots.get("image_path_m");
            else
                imgUrl = IMAGE_BASE_URL + (String) shoots.get("image_path_m");

            com.bumptech.glide.Glide.with(context.getApplicationContext())
                    .load(imgUrl)
                    .placeholder(R.drawable.loading)
                    .apply(options)
                    .into(img);

        }

        // Read without a null check, so a missing profile_pic_s key throws at the contains call
        // below.
        String profilePicUrl = (String) shoots.get("profile_pic_s");

        Log.i("imageurl",profilePicUrl);
        // Paths containing "users" are shown centered without scaling; all others are scaled down
        // to fit inside the view.
        if(profilePicUrl.contains("users")){
            profilePic.setScaleType(ImageView.ScaleType.CENTER);
        }else {
            profilePic.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        com.bumptech.glide.Glide.with(context.getApplicationContext())
                .load(IMAGE_BASE_URL+profilePicUrl)
                .placeholder(R.drawable.user)
                .apply(options)
                .into(profilePic);
        // The profile picture and the username open the same profile screen for the shoot's
        // uploader, not the current user.
        profilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context.getApplicationContext(), UserProfileActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle bundle = new Bundle();
                bundle.putString("user_id", uploaderId);
                Log.i("DelShootAdpt select uid", uploaderId);
                intent.putExtras(bundle);
                context.getApplicationContext().startActivity(intent);
            }
        });

        username.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context.getApplicationContext(), UserProfileActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle bundle = new Bundle();
                bundle.putString("user_id", uploaderId);
                Log.i("DelShootAdpt select uid", uploaderId);
                intent.putExtras(bundle);
                context.getApplicationContext().startActivity(intent);
            }
        });


        // Like, favorite, offensive and reshoot get the row's count view so their result tasks can
        // show the new count at once.
        fav.setOnClickListener(new FavoriteClickListener(params, shoots, favC));

        like.setOnClickListener(new LikeClickListener(params, shoots, likeC));
        dislike.setOnClickListener(new DislikeClickListener(params, shoots));
        comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            Intent intent = new Intent(context.getApplicationContext(), VoicecommentsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle bundle = new Bundle();
            bundle.putString("article_id", shootId);
            bundle.putString("itemtype", "S");
            intent.putExtras(bundle);
            context.getApplicationContext().startActivity(intent);
            }
        });
        // The offensive count view passed here is the one made invisible above, so its updated
        // text stays hidden.
        offensive.setOnClickListener(new OffensiveClickListener(params, shoots, offC));
        // Each of these listeners also keeps the row's map and writes the new count into it, so a
        // later rebind shows the server's value.
        reshootButton.setOnClickListener(new ReshootClickListener(params, shoots, reshoot));


        // Delete sends the row's parameters by POST to undoAudio; the data list is not changed
        // here, so the row stays until the list is refreshed.
        deleteShoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() { public void run() {
                response = apiClient.makeHttpRequest("https://api.example/webserviceAndroid/undoAudio", "POST", params);

                // The reply is read on the main thread 100 ms after the request returns; a missing
                // reply or "success" field throws, is caught and shows nothing.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    public void run() {

                        try {

                            deleteResult=response.getString("success");


                            if(deleteResult.equals("1")){
                                // You have successfully deleted your shoot
                                Toast.makeText(context.getApplicationContext(), "Shoot deleted. Pull to refresh...", Toast.LENGTH_SHORT).show();
                            }

                        } catch (Exception e) {

                        }
                    }
                }, 100);
                }}).start();

                // Shown at once on the main thread, before the background request has finished.
                Toast.makeText(context.getApplicationContext(), "Please wait...", Toast.LENGTH_SHORT).show();
            }
        });



        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Article shoots preview the page in a dialog instead of opening a media screen.
                if ("P".equals(shootType)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    WebView wv = new WebView(context);
                    // The WebView loads articleUrl with JavaScript on; links followed inside it
                    // load in the same view because shouldOverrideUrlLoading reloads them there
                    // and returns true.
                    wv.getSettings().setJavaScriptEnabled(true);
                    wv.loadUrl(articleUrl);
                    wv.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            view.loadUrl(url);
                            return true;
                        }
                    });

                    builder.setView(wv);

                    // This starts the activity from the adapter's context without
                    // FLAG_ACTIVITY_NEW_TASK, unlike the other launches here that use the
                    // application context.
                    builder.setPositiveButton("Open In Browser", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(Intent.ACTION_VIEW, articleUriRef);
                            context.startActivity(i);
                        }
                    });
                    builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.show();
                } else {
                    Intent intent = null;
                    Bundle bundle = null;
                    String logTag = "";
                    String logValue = "";
                    // Video shoots open the player with video_path; every other media type opens
                    // the image screen with the content id and the full image_path, not the
                    // thumbnail.
                    if (((String) shoots.get("media_type")).equals("V")) {
                        intent = new Intent(context.getApplicationContext(), VideoPlayerActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        bundle = new Bundle();
                        bundle.putString("video_path", fileName);
                        logTag = "del_adpt video_path";
                        logValue = fileName;
                    } else {
                        intent = new Intent(context.getApplicationContext(), ImageOnlyActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        bundle = new Bundle();
                        bundle.putString("content_id", shootId);
                        bundle.putString("image_path", imageUrl);
                        logTag = "del_adpt sel content_id";
                        logValue = shootId;
                    }
                    Log.i(logTag, logValue);
                    intent.putExtras(bundle);
                    context.getApplicationContext().startActivity(intent);
                }
            }
        });


        // The overlay icon opens the same player and video_path as tapping a video's image.
        videoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context.getApplicationContext(), VideoPlayerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle bundle = new Bundle();
                bundle.putString("video_path", fileName);
                Log.i("del_adpt video_path", fileName);
                intent.putExtras(bundle);
                context.getApplicationContext().startActivity(intent);

            }
        });




        return v;
    }

    /**
     * Each "#tag" run becomes a clickable span that starts a search; input or view being null
     * leaves the text unchanged.
     */
    private void applyHashtagSpans(String input, TextView textView) {

        if (input != null && textView != null) {
            SpannableString ss = new SpannableString(input);
            // Splitting "#cat #dog " on " #" gives "#cat" and "dog ", so only the first piece
            // keeps its "#" and the last keeps the trailing space.
            List<String> strings = Arrays.asList(input.split(" #"));
            int start = 0;

            for (String string : strings) {
                // Empty pieces give start equal to end and are skipped, since a zero-length span
                // is not applied.
                int end = start + string.length();
                if (start < end) {
                    ss.setSpan(new SearchSpan(string), start, end, 0);
                }
                // The 2 steps over the removed " #" separator: after "#cat" at 0..4, start moves
                // to 6, so "dog " spans 6..10 and the "#" at 5 stays plain.
                start += string.length() + 2;
            }

            // Without LinkMovementMethod the view would not pass taps to the clickable spans.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(ss, TextView.BufferType.SPANNABLE);
        }
    }


    /**
     * A tap on a tag span opens the search screen for that tag; each span is drawn in a fixed
     * color without an underline.
     */
    private class SearchSpan extends ClickableSpan {

        private final String mSearchText;

        private SearchSpan(String searchText) {
            mSearchText = searchText;
        }

        @Override
        public void onClick(View textView) {
            Intent intent = new Intent(context.getApplicationContext(), HomeSearchActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle bundle = new Bundle();
            // Every "#" is stripped for the query, so "#cat" searches "cat", while the toast shows
            // the span text unchanged.
            bundle.putString("search_params",mSearchText.replaceAll("#",""));
            Toast.makeText(context.getApplicationContext(), "You searched for " + mSearchText, Toast.LENGTH_SHORT).show();
            intent.putExtras(bundle);
            context.getApplicationContext().startActivity(intent);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(Color.parseColor("#EE5521"));
            ds.setUnderlineText(false);
        }
    }

    /**
     * Sends the favorite request on a background thread and hands the reply to FavoriteResultTask
     * on the main looper 100 ms after it returns.
     */
    class FavoriteClickListener implements View.OnClickListener {
        final HashMap<String, Object> item;
        final List<NameValuePair> params;
        final TextView countView;

        FavoriteClickListener(List<NameValuePair> params, HashMap<String, Object> item, TextView countView) {
            this.params = params;
            this.item = item;
            this.countView = countView;
        }

        /**
         * The request runs off the main thread because the HTTP call blocks; the result task is
         * posted to the main looper because it touches views.
         */
        public void onClick(View v) {
            final String URL = "https://api.example/webserviceAndroid/favoritecontent";
            new Thread(new Runnable() { public void run() {
            response = apiClient.makeHttpRequest(URL, "GET", params);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new FavoriteResultTask(FavoriteClickListener.this), 100);
            }}).start();
        }


    }


    /**
     * Runs 100 ms after the favorite request and shows the returned count and the outcome. Any
     * failure while reading it is ignored, and the old count stays.
     */
    class FavoriteResultTask implements Runnable {
        final FavoriteClickListener listener;

        FavoriteResultTask(FavoriteClickListener listener) {
            this.listener = listener;
        }

        public void run() {
            try {
                favCount = response.getString("count");
                listener.item.put("favcount", favCount);
                listener.countView.setText(favCount);
                // A count of "1" means added, any other value removed.
                Toast.makeText(context.getApplicationContext(), favCount.equals("1") ? " Added to Favourites" : " Removed from Favourites", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Like follows the favorite flow: background GET to likeController, then LikeResultTask on the
     * main looper 100 ms later.
     */
    class LikeClickListener implements View.OnClickListener {
        final HashMap<String, Object> item;
        final List<NameValuePair> params;
        final TextView countView;

        LikeClickListener(List<NameValuePair> params, HashMap<String, Object> item, TextView countView) {
            this.params = params;
            this.item = item;
            this.countView = countView;
        }

        public void onClick(View v) {
            final String URL = "https://api.example/webserviceAndroid/likeController";
            new Thread(new Runnable() { public void run() {
            response = apiClient.makeHttpRequest(URL, "GET", params);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new LikeResultTask(LikeClickListener.this), 100);
            }}).start();
        }
    }

    /**
     * Stores the returned count under "likes" and shows it; a failure while reading leaves the old
     * count, yet the "Like Saved" toast still appears.
     */
    class LikeResultTask implements Runnable {
        final LikeClickListener listener;

        LikeResultTask(LikeClickListener listener) {
            this.listener = listener;
        }

        public void run() {
            try {
                likeCount = response.getString("count");
                listener.item.put("likes", likeCount);
                listener.countView.setText(likeCount);
            } catch (Exception e) {

            }
            Toast.makeText(context.getApplicationContext(), " Like Saved ", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Gets no count view, since the dislike count is hidden in every row.
     */
    class DislikeClickListener implements View.OnClickListener {
        final HashMap<String, Object> item;
        final List<NameValuePair> params;

        DislikeClickListener(List<NameValuePair> params, HashMap<String, Object> item) {
            this.params = params;
            this.item = item;
        }

        public void onClick(View v) {
            final String URL = "https://api.example/webserviceAndroid/dislikeController";
            new Thread(new Runnable() { public void run() {
            response = apiClient.makeHttpRequest(URL, "GET", params);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new DislikeResultTask(DislikeClickListener.this), 100);
            }}).start();

        }
    }

    /**
     * Stores the count under "dislikes", a key that getView never reads, and shows "Dislike Saved"
     * even when reading the reply fails.
     */
    class DislikeResultTask implements Runnable {
        final DislikeClickListener listener;

        DislikeResultTask(DislikeClickListener listener) {
            this.listener = listener;
        }

        public void run() {
            try {
                dislikeCount = response.getString("count");
                this.listener.item.put("dislikes", dislikeCount);
            } catch (Exception e) {

            }
            Toast.makeText(context.getApplicationContext(), " Dislike Saved ", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Offensive follows the same background-then-main-looper flow as like, posting to
     * offendController.
     */
    class OffensiveClickListener implements View.OnClickListener {
        final HashMap<String, Object> item;
        final List<NameValuePair> params;
        final TextView countView;

        OffensiveClickListener(List<NameValuePair> params, HashMap<String, Object> item, TextView countView) {
            this.params = params;
            this.item = item;
            this.countView = countView;
        }

        public void onClick(View v) {
            final String URL = "https://api.example/webserviceAndroid/offendController";
            new Thread(new Runnable() { public void run() {
            response = apiClient.makeHttpRequest(URL, "GET", params);
            Handler handler = new Handler(Looper.getMainLooper());
            // Posted with no delay, unlike the 100 ms used by the other listeners.
            handler.postDelayed(new OffensiveResultTask(OffensiveClickListener.this), 0);
            }}).start();
        }
    }

    /**
     * Stores the count under "offensive" and shows "Offensive Saved" whether or not the reply
     * could be read.
     */
    class OffensiveResultTask implements Runnable {
        final OffensiveClickListener listener;

        OffensiveResultTask(OffensiveClickListener listener) {
            this.listener = listener;
        }

        public void run() {
            try {
                offensiveCount = response.getString("count");
                listener.item.put("offensive", offensiveCount);
                listener.countView.setText(offensiveCount);
            } catch (Exception e) {
            }
            Toast.makeText(context.getApplicationContext(), " Offensive Saved ", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reshoot follows the same background-then-main-looper flow, posting to reshootController and
     * updating the "reshoot" count.
     */
    class ReshootClickListener implements View.OnClickListener {
        final HashMap<String, Object> item;
        final List<NameValuePair> params;
        final TextView countView;

        ReshootClickListener(List<NameValuePair> params, HashMap<String, Object> item, TextView countView) {
            this.params = params;
            this.item = item;
            this.countView = countView;
        }

        public void onClick(View v) {
            final String URL = "https://api.example/webserviceAndroid/reshootController";
            new Thread(new Runnable() { public void run() {
            response = apiClient.makeHttpRequest(URL, "GET", params);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new ReshootResultTask(ReshootClickListener.this), 100);
            }}).start();
            // This toast appears right after the thread starts, before any reply arrives, so it
            // shows even when the request fails.
            Toast.makeText(context.getApplicationContext(), " Reshoot Successful", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stores the returned count under "reshoot" and shows it; on any failure the old count stays
     * and no message is shown.
     */
    class ReshootResultTask implements Runnable {
        final ReshootClickListener listener;

        ReshootResultTask(ReshootClickListener listener) {
            this.listener = listener;
        }

        public void run() {
            try {
                reshootCount = response.getString("count");
                listener.item.put("reshoot", reshootCount);
                listener.countView.setText(reshootCount);
            } catch (Exception e) {

            }
        }
    }


}
