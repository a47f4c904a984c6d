/*
 * Binds each post map in the list to a row inflated from shoot_single_public, caching child views
 * in a ViewHolder kept as the row's tag. getView fills texts, Glide images, hashtag links and a
 * relative date. It wires buttons that start other activities, or that hand this adapter, the
 * row's request parameters, item map and sometimes its holder to the like, dislike, favourite,
 * offensive and reshoot listeners. Those actions' Runnables read this adapter's shared response
 * and write into its count fields and the item map. User id and name come from the session once,
 * in the constructor.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.pelderio.activity.search.HomeSearchActivity;
import com.pelderio.fragment.UserProfileActivity;
import com.pelderio.fragment.VoicecommentsActivity;
import com.pelderio.main.ImageOnlyActivity;
import com.pelderio.main.R;
import com.pelderio.main.ShareUrlActivity;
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
 * Extends SimpleAdapter for its data list and getItem, but getView inflates and binds every row
 * itself instead of using the from/to mapping.
 */
public class ShootAdapter2 extends SimpleAdapter {

    /**
     * One dialog field for the whole adapter: each tap on a "P" image replaces it, and the page
     * callbacks show or cancel whatever dialog it holds at that moment.
     */
    private ProgressDialog progressDialog;
    public LayoutInflater inflater = null;
    /**
     * Static and public, so changing it affects every adapter; relative paths from the map
     * (content_url, non-"P" image_path_m, profile_pic_s) are appended to it.
     */
    public static String s3BaseUrl = "https://media.example/";
    com.pelderio.helper.SessionManager sessionStore;
    Context appContext;
    /**
     * Shared by all rows: the action Runnables read its "count" key, so it has to hold the reply
     * for the row whose Runnable runs.
     */
    JSONObject response;
    /**
     * These and the fields on the next line are adapter-wide, not per row: each count holds the
     * string from the most recent reply of its kind.
     */
    String likeCount = "0", dislikeCount = "0", offensiveCount = "0";
    /**
     * favCount and reshootCount start null until a reply arrives; userId, nameFilled and userName
     * are filled once from the session in the constructor.
     */
    String favCount, reshootCount, userId, nameFilled,userName;
    com.pelderio.helper.JsonHttpClient apiClient = new com.pelderio.helper.JsonHttpClient();

    /**
     * Link span for one hashtag: a tap starts HomeSearchActivity with the tag, every '#' removed,
     * as "search_params", while the toast shows the tag as given.
     */
    private class SearchSpan extends ClickableSpan {

        private final String searchText;

        private SearchSpan(final String value) {
            searchText = value;
        }

        @Override
        public void onClick(final View widget) {
            Intent hash_search = new Intent(
                    appContext.getApplicationContext(),
                    HomeSearchActivity.class);
            // Starting an activity from the application context rather than an Activity requires
            // the new-task flag.
            hash_search.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Pass the clicked tag as search parameter
            Bundle bundle = new Bundle();
            bundle.putString("search_params",
                    searchText.replaceAll("#", ""));
            Toast.makeText(appContext.getApplicationContext(),
                    "You searched for " + searchText, Toast.LENGTH_SHORT).show();
            hash_search.putExtras(bundle);
            appContext.getApplicationContext().startActivity(hash_search);

        }

        @Override
        public void updateDrawState(final TextPaint textPaint) {
            super.updateDrawState(textPaint);
            // Draws tags in the fixed colour below, with the default link underline turned off.
            textPaint.setColor(Color.parseColor("#EE5521"));
            textPaint.setUnderlineText(false);
        }
    }

    /**
     * Splits the message on " #" and wraps each piece in a SearchSpan, tracking its offset by
     * adding the piece length plus 2 for the removed separator. For the "#cat #dog " built in
     * getView, the pieces are "#cat" (span 0–4) and "dog " (span 6–10). So the first link includes
     * its '#', later ones start after it, and the last keeps the trailing space in its search
     * term. A null message or view leaves the view untouched.
     */
    private void linkHashTags(final String message,
                              final TextView textView) {

        if (message == null || textView == null) {
            return;
        }
        final SpannableString spannableContent = new SpannableString(message);
        int startPos = 0;

        for (final String word : Arrays.asList(message.split(" #"))) {
            final int endPos = startPos + word.length();
            // Skips empty pieces, such as the one before a leading " #", while still advancing
            // past them: " #x" gives "" and then "x" spanned at 2–3.
            if (startPos < endPos) {
                spannableContent.setSpan(new SearchSpan(word), startPos, endPos,
                        0);
            }
            // skip the " #" separator
            startPos += word.length() + 2;
        }

        // Without this movement method, taps on the spans would not reach their onClick.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(spannableContent, TextView.BufferType.SPANNABLE);
    }

    /**
     * Taken as a length in milliseconds when seek bar progress is mapped to a play position.
     */
    private int videoDuration;
    /**
     * Set true by row touches (down and up alike) and false when the play button is tapped; shared
     * by all rows.
     */
    boolean scrolling;

    /**
     * Checks the login, then reads "userid", "IsNameFilled" and "name" from the session details
     * once; every row and every action Runnable reuses these values.
     */
    public ShootAdapter2(final Context context, final List<? extends Map<String, ?>> data,
                         final int resource, final String[] from, final int[] to) {
        super(context, data, resource, from, to);
        this.appContext = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        sessionStore = new com.pelderio.helper.SessionManager(
                appContext.getApplicationContext());
        sessionStore.checkLogin();
        HashMap<String, String> hashMap = sessionStore.getUserDetails();
        userId = hashMap.get("userid");
        nameFilled = hashMap.get("IsNameFilled");
        userName = hashMap.get("name");
    }

    /**
     * Reuses the recycled view and its holder when given, and otherwise inflates the row and
     * caches each child view. It then rebinds everything from the item at position i, because a
     * recycled view still shows the last item bound to it. Each bind also replaces the row's
     * listeners and media player.
     */
    @Override
    public View getView(final int i, View view, final ViewGroup viewGroup) {
        final ViewHolder viewHolder;

        if (view == null) {
            view = inflater.inflate(R.layout.shoot_single_public, viewGroup, false);


            // configure view holder
            viewHolder = new ViewHolder();

            viewHolder.hashTagView = (TextView) view.findViewById(R.id.hashTag);

            viewHolder.textShootView = (TextView) view
                    .findViewById(R.id.textShoot);

            viewHolder.shootDateView = (TextView) view.findViewById(R.id.shootDate);

            viewHolder.usernameView = (TextView) view
                    .findViewById(R.id.usernameShoot);

            viewHolder.shareUrlView = (TextView) view
                    .findViewById(R.id.share_url);

            viewHolder.likeCountView = (TextView) view.findViewById(R.id.likeCountShoot);

            viewHolder.dislikeCountView = (TextView) view
                    .findViewById(R.id.dislikeCountShoot);

            viewHolder.favCountView = (TextView) view.findViewById(R.id.favCountShoot);

            viewHolder.offensiveCountView = (TextView) view
                    .findViewById(R.id.offensiveCountShoot);

            viewHolder.commentCountView = (TextView) view
                    .findViewById(R.id.commentCountShoot);

            viewHolder.reshootCountView = (TextView) view.findViewById(R.id.reshootCount);

            viewHolder.shootImage = (ImageView) view
                    .findViewById(R.id.shootImg);

            viewHolder.profilePicView = (ImageView) view
                    .findViewById(R.id.profPicShoot);

            viewHolder.favoriteButton = (ImageView) view
                    .findViewById(R.id.favoriteShoot);

            viewHolder.commentButton = (ImageView) view
                    .findViewById(R.id.commentShoot);

            viewHolder.offensiveButton = (ImageView) view
                    .findViewById(R.id.offensiveShoot);

            viewHolder.likeButton = (ImageView) view
                    .findViewById(R.id.likeShoot);

            viewHolder.dislikeButton = (ImageView) view
                    .findViewById(R.id.dislikeShoot);

            viewHolder.reshootButton = (ImageView) view
                    .findViewById(R.id.reshoot);

            viewHolder.playPauseButton = (ImageView) view
                    .findViewById(R.id.ButtonTestPlayPause);

            viewHolder.seekBar = (SeekBar) view
                    .findViewById(R.id.SeekBarTestPlay);

            viewHolder.mediaTimeView = (TextView) view.findViewById(R.id.mediaTime);

            viewHolder.videoIconView = (ImageView) view
                    .findViewById(R.id.videoIcon);

            viewHolder.shareButton = (ImageView) view
                    .findViewById(R.id.share_shoot);

            // set tag for view holder
            view.setTag(viewHolder);

        } else {
            // Relies on every view passed back having been created by the branch above, which
            // stores the holder as its plain tag.
            viewHolder = (ViewHolder) view.getTag();
        }

        // hashmap for item
        final HashMap<String, String> hashMap = (HashMap<String, String>) this
                .getItem(i);

        Log.d("data", hashMap + "");
        // start to fill view with hashmap data
        Log.i("HomeAdapterV1", "current user id  " + userId);

        // The string values captured here as finals are the ones the click listeners below use, so
        // a later change to these map keys does not reach those listeners.
        final String video_path = hashMap.get("video_path");
        final String media_type = hashMap.get("media_type");
        final String article_path = hashMap.get("article_path");
        final Uri uri = Uri.parse(article_path);
        final String contentUrl = s3BaseUrl + hashMap.get("content_url");
        final String shootType = hashMap.get("shoot_type");
        final String articleId = hashMap.get("content_id");
        // One list per bind, shared by the favourite, like, dislike, offensive and reshoot
        // listeners: submittedby is the current user, itemtype is "S" and itemid is the post's
        // content_id.
        List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
        requestParams.add(new BasicNameValuePair("submittedby", userId));
        requestParams.add(new BasicNameValuePair("itemtype", "S"));
        requestParams.add(new BasicNameValuePair("itemid", articleId));
        // Author of the post; the like and favourite Runnables compare it with userId to skip
        // logging activity on the user's own posts.
        final String postUserId = hashMap.get("userid");

        final String img_thumb = hashMap.get("image_path_m");
        Log.i("img_thumb", img_thumb);

        // for article image
        if ("".equals(hashMap.get("image_path_m"))) {

            viewHolder.shootImage.setVisibility(View.GONE);
        } else {
            viewHolder.shootImage.setVisibility(View.VISIBLE);
            // assumed image will be in mediumsize
            final RequestOptions myOptions = new RequestOptions()
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);

            String url;
            // "P" posts carry a complete image URL in image_path_m, while other posts hold a path
            // that is appended to s3BaseUrl.
            if("P".equals(shootType)) {
                url = hashMap.get("image_path_m");
            }else {
                url = s3BaseUrl + img_thumb;
            }
            // Glide shows the loading drawable until the image arrives and caches both the source
            // and the resized result on disk.
            Glide.with(appContext.getApplicationContext()).load(url).placeholder(R.drawable.loading)
                    .apply(myOptions).into(viewHolder.shootImage);


        }
        // for profile thumb
        final String imageurl = hashMap.get("profile_pic_s");
        Log.i("imageurl", imageurl);

        // Paths containing "users" are drawn unscaled and centred; others are scaled down to fit
        // inside the view.
        if (imageurl.contains("users")) {
            viewHolder.profilePicView.setScaleType(ImageView.ScaleType.CENTER);
        } else {
            viewHolder.profilePicView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        final RequestOptions myOptions = new RequestOptions()
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);
        Glide.with(appContext.getApplicationContext()).load(s3BaseUrl + imageurl).placeholder(R.drawable.user)
                .apply(myOptions).into(viewHolder.profilePicView);
        if("P".equals(shootType)) {
            String url_domain = article_path.split("//")[1].split("/")[0];
            viewHolder.shareUrlView.setText("shared from " + url_domain);
        } else {
            viewHolder.shareUrlView.setText("");
        }
        // Empty content URLs and those containing "teqwert" get no play button; others show it.
        if (hashMap.get("content_url").contains("teqwert")
                || "".equals(hashMap.get("content_url"))) {

            viewHolder.playPauseButton.setVisibility(View.GONE);
        } else {

            viewHolder.playPauseButton.setVisibility(View.VISIBLE);
        }
        // Video posts show the image view and the video icon, even when the image branch above hid
        // an empty thumbnail.
        if ("V".equals(media_type)) {

            try {
                viewHolder.shootImage.setVisibility(View.VISIBLE);
                viewHolder.videoIconView.setVisibility(View.VISIBLE);

            } catch (final Throwable t) {

                t.printStackTrace();
            }
        } else {
            viewHolder.videoIconView.setVisibility(View.GONE);
        }

        // The seek bar and time label are hidden on every bind.
        viewHolder.seekBar.setVisibility(View.GONE);
        viewHolder.mediaTimeView.setVisibility(View.GONE);

        // A recycled row's earlier player is released before the row gets its own.
        MediaPlayer recycled = (MediaPlayer) view.getTag(R.id.ButtonTestPlayPause);
        if (recycled != null) recycled.release();
        final MediaPlayer mp = new MediaPlayer();
        // Kept as a keyed tag under the play button's id, apart from the ViewHolder tag, so the
        // next bind of this view finds and releases it.
        view.setTag(R.id.ButtonTestPlayPause, mp);

        // Returning true consumes every touch that reaches the row view itself; both down and up
        // mark scrolling true.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // The masked action has the pointer index bits removed, so it can be compared
                // directly with the action constants.
                final int action = androidx.core.view.MotionEventCompat.getActionMasked(event);
                if (MotionEvent.ACTION_DOWN == action) {
                    Log.i("ACTION_DOWN", "ACTION_SCROLL");
                    scrolling = true;
                }
                if (MotionEvent.ACTION_UP == action) {
                    Log.i("ACTION_UP", "ACTION_SCROLL");
                    scrolling = true;
                }
                return true;

            }
        });

        // Resets the button to the play icon when this row's player finishes.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(final MediaPlayer mp) {
                viewHolder.playPauseButton.setImageResource(R.drawable.play_dark);
            }
        });

        // Opens VideoPlayerActivity with the full contentUrl (base URL plus content_url) and
        // media_type, unlike the video icon and image taps, which pass the raw video_path.
        viewHolder.playPauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (v.getId() == R.id.ButtonTestPlayPause) {

                    scrolling = false;

                    Intent moveToVideoPage = new Intent(
                            appContext.getApplicationContext(),
                            VideoPlayerActivity.class);
                    moveToVideoPage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Bundle bundle = new Bundle();
                    bundle.putString("video_path", contentUrl);
                    bundle.putString("media_type", media_type);
                    Log.i("HAdapterV1 video_path", contentUrl);
                    moveToVideoPage.putExtras(bundle);
                    appContext.getApplicationContext().startActivity(
                            moveToVideoPage);
                }
            }
        });

        // Progress runs 0–99, while buffering updates set the secondary progress directly from a
        // 0–100 percent.
        viewHolder.seekBar.setMax(99);
        viewHolder.seekBar.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(final View v, final MotionEvent event) {
                if (v.getId() == R.id.SeekBarTestPlay) {
                    /** Seekbar onTouch event handler. Method which seeks MediaPlayer to seekBar progress position */
                    if (mp.isPlaying()) {
                        final SeekBar sb = (SeekBar) v;
                        // Integer division happens first: with videoDuration 250000 and progress
                        // 40, the target is 2500 × 40 = 100000 ms; any duration under 100 yields
                        // 0.
                        final int playPositionInMillisecconds = (videoDuration / 100)
                                * sb.getProgress();
                        mp.seekTo(playPositionInMillisecconds);
                    }
                }
                // Returning false lets the SeekBar still handle the touch and move its thumb.
                return false;
            }
        });

        mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            public void onBufferingUpdate(final MediaPlayer mp, final int percent) {
                viewHolder.seekBar.setSecondaryProgress(percent);
            }
        });

        // Space-separated tags each get a '#', so "cat dog" becomes "#cat #dog " before linking; a
        // missing or empty value hides the view.
        if (hashMap.get("tags") == null || hashMap.get("tags").isEmpty()) {
            viewHolder.hashTagView.setVisibility(View.GONE);
        } else {
            final String[] tags = hashMap.get("tags").split(" ");
            String hashTagString = "";
            for (int count = 0; count < tags.length; count++) {
                hashTagString = hashTagString + "#" + tags[count] + " ";
            }
            linkHashTags(hashTagString, viewHolder.hashTagView);
            viewHolder.hashTagView.setVisibility(View.VISIBLE);

        }
        // Turns Java escape sequences such as \t or \n into characters and strips every '#'. If
        // anything throws, such as on a missing description, the view keeps its previous text,
        // which on a recycled row belongs to another item.
        try {
            String content = org.apache.commons.text.StringEscapeUtils.unescapeJava(hashMap
                    .get("content_description"));

            content = content.replace("#", "");
            viewHolder.textShootView.setText(content);
        } catch (final Exception e) {
        }

        // "dated" must be a decimal count of seconds since the epoch; it is turned into
        // milliseconds and shown as a phrase relative to now, at second resolution. A non-numeric
        // or missing value throws from parseLong.
        final long curtime = System.currentTimeMillis();
        final long posttime = Long.parseLong(hashMap
                .get("dated"));
        final String displaytime = (String) DateUtils.getRelativeTimeSpanString(
                posttime * 1000, curtime, DateUtils.SECOND_IN_MILLIS);

        viewHolder.shootDateView.setText(displaytime);

        viewHolder.usernameView.setText(hashMap.get("username"));

        // Count texts come from the map keys "likes", "favcount", "comments" and "reshoot"; the
        // like, favourite and reshoot Runnables overwrite their own keys after each reply.
        viewHolder.likeCountView.setText(hashMap.get("likes"));

        // Dislike and offensive counts stay INVISIBLE, which keeps their layout space, rather than
        // GONE.
        viewHolder.dislikeCountView.setVisibility(View.INVISIBLE);

        viewHolder.favCountView.setText(hashMap.get("favcount"));

        viewHolder.offensiveCountView.setVisibility(View.INVISIBLE);

        viewHolder.commentCountView.setText(hashMap.get("comments"));

        viewHolder.reshootCountView.setText(hashMap.get("reshoot"));

        // The profile picture and the username both open the author's profile, with postUserId as
        // "user_id".
        viewHolder.profilePicView.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                final Intent moveToUserPage = new Intent(

                        appContext.getApplicationContext(),
                        UserProfileActivity.class);
                moveToUserPage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                final Bundle bundle = new Bundle();
                bundle.putString("user_id", postUserId);
                Log.i("HomeAdapterV1 userid", postUserId);
                moveToUserPage.putExtras(bundle);
                appContext.getApplicationContext().startActivity(
                        moveToUserPage);

            }
        });

        viewHolder.usernameView.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                final Intent moveToUserPage = new Intent(

                        appContext.getApplicationContext(),
                        UserProfileActivity.class);
                moveToUserPage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                final Bundle bundle = new Bundle();
                bundle.putString("user_id", postUserId);
                Log.i("HomeAdapterV1 userid", postUserId);
                moveToUserPage.putExtras(bundle);
                appContext.getApplicationContext().startActivity(
                        moveToUserPage);

            }
        });

        // The favourite and like listeners get the holder, so their Runnables can update the count
        // text; the dislike listener gets only the map.
        viewHolder.favoriteButton.setOnClickListener(new FavoriteClickListener2(this, requestParams, viewHolder,
                hashMap, postUserId));

        viewHolder.likeButton.setOnClickListener(new LikeClickListener2(this, requestParams, viewHolder,
                hashMap, postUserId));

        viewHolder.dislikeButton.setOnClickListener(new DislikeClickListener2(this, requestParams, hashMap));
        // Opens VoicecommentsActivity for this post, passing content_id as "article_id" and the
        // same itemtype "S" as the request parameters.
        viewHolder.commentButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                final Intent moveToCommentPage = new Intent(

                        appContext.getApplicationContext(),
                        VoicecommentsActivity.class);
                moveToCommentPage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                final Bundle bundle = new Bundle();
                bundle.putString("article_id", articleId);
                bundle.putString(
                        "itemtype", "S");
                moveToCommentPage.putExtras(bundle);
                appContext.getApplicationContext().startActivity(
                        moveToCommentPage);

            }
        });

        viewHolder.offensiveButton.setOnClickListener(new OffensiveClickListener2(this, requestParams, hashMap,
                viewHolder));

        // The reshoot listener's Runnable writes the new count into both the map and this holder's
        // reshoot count view.
        viewHolder.reshootButton.setOnClickListener(new ReshootClickListener2(this, requestParams, hashMap,
                viewHolder));

        // "P" posts open the article inside a dialog WebView; other posts go to the video player
        // or the image screen, chosen by media_type.
        viewHolder.shootImage.setOnClickListener(new View.OnClickListener() {

            @SuppressLint("SetJavaScriptEnabled")
            public void onClick(final View v) {

                if("P".equals(shootType)) {

                    // The dialog is built on appContext itself, not the application context,
                    // because showing a dialog needs an Activity context.
                    final AlertDialog.Builder myDialog = new AlertDialog.Builder(
                            appContext);
                    final WebView webview = new WebView(appContext);

                    webview.getSettings().setJavaScriptEnabled(true);
                    webview.loadUrl(article_path);
                    // A new progress dialog replaces the field on each tap; the WebView callbacks
                    // show it when a page starts and cancel it when one finishes, including for
                    // links followed inside the view.
                    progressDialog = new ProgressDialog(appContext,
                            R.style.ThemeArticle);
                    progressDialog.setMessage("Loading...");
                    webview.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(final WebView view, final String url) {
                            super.onPageFinished(view, url);
                            progressDialog.cancel();
                        }

                        @Override
                        public void onPageStarted(final WebView view, final String url,
                                                  final Bitmap favicon) {
                            super.onPageStarted(view, url, favicon);
                            progressDialog.show();
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(final WebView view,
                                                                final String url) {
                            // makes sure that clicked links open in same webview
                            view.loadUrl(url);
                            // Returning true tells the WebView the load was handled here.
                            return true;
                        }
                    });
                    myDialog.setView(webview);

                    // Opens article_path externally with ACTION_VIEW, started from appContext
                    // without a new-task flag.
                    myDialog.setPositiveButton("Open In Browser",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        final DialogInterface dialog, final int which) {

                                    final Intent intent = new Intent(
                                            Intent.ACTION_VIEW, uri);
                                    appContext.startActivity(intent);

                                }
                            });
                    myDialog.setNegativeButton("Close",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        final DialogInterface dialog, final int which) {
                                    dialog.dismiss();

                                }
                            });
                    // Sends article_path as plain text to an ACTION_SEND handler.
                    myDialog.setNeutralButton("Share",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        final DialogInterface dialog, final int which) {
                                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                    sharingIntent.setType("text/plain");
                                    sharingIntent
                                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                    sharingIntent.putExtra(
                                            android.content.Intent.EXTRA_TEXT,
                                            article_path);
                                    appContext.startActivity(sharingIntent);

                                }
                            });

                    myDialog.show();

                } else {
                    Intent zoomImageIntent;
                    Bundle bundle;
                    String zoomUrl, zoomText;
        
                    // Unlike the null-tolerant checks above, this call throws if media_type is
                    // missing from the map.
                    if (hashMap.get("media_type").equals("V")) {
        
                        zoomImageIntent = new Intent(
                                appContext.getApplicationContext(),
                                VideoPlayerActivity.class);
                        zoomImageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        bundle = new Bundle();
                        bundle.putString("video_path", video_path);
                        zoomUrl = video_path;
                        zoomText = "HAdapterV1 video_path";
        
                    } else {
        
                        // Other posts pass content_id and image_path, not the image_path_m shown
                        // in the row.
                        zoomImageIntent = new Intent(
                                appContext.getApplicationContext(),
                                ImageOnlyActivity.class);
                        zoomImageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Pass content id clicked to next activity
                        bundle = new Bundle();
                        bundle.putString("content_id", articleId);
                        bundle.putString("image_path", hashMap.get("image_path"));
                        zoomUrl = articleId;
                        zoomText = "homeadpt sel content_id";
        
                    }
                    Log.i(zoomText, zoomUrl);
                    zoomImageIntent.putExtras(bundle);
                    appContext.getApplicationContext().startActivity(
                            zoomImageIntent);
        
                }

            }

        });

        // The video icon opens the player with the raw video_path from the map.
        viewHolder.videoIconView.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                final Intent moveToVideoPage = new Intent(
                        appContext.getApplicationContext(),
                        VideoPlayerActivity.class);
                moveToVideoPage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                final Bundle bundle = new Bundle();
                bundle.putString("video_path", video_path);
                Log.i("HAdapterV1 video_path", video_path);
                moveToVideoPage.putExtras(bundle);
                appContext.getApplicationContext().startActivity(
                        moveToVideoPage);
            }
        });

        // Opens ShareUrlActivity with the post's content_id as "article_id".
        viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                final Intent share_url = new Intent(
                        appContext.getApplicationContext(),
                        ShareUrlActivity.class);
                share_url.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                final Bundle bundle = new Bundle();
                bundle.putString("article_id", articleId);
                share_url.putExtras(bundle);
                appContext.getApplicationContext().startActivity(
                        share_url);
            }
        });

        // return item view for list
        viewHolder.position = i;
        // The holder's position, set just above, records which index this view was last bound to.
        return view;

    }

    /**
     * Caches a row's child views so that a recycled row needs no findViewById calls; the action
     * Runnables reach the count views through it.
     */
    static class ViewHolder {
        int position;
        TextView hashTagView;
        TextView textShootView;
        TextView shootDateView;
        TextView usernameView;
        TextView shareUrlView;
        TextView likeCountView;
        TextView dislikeCountView;
        TextView favCountView;
        TextView offensiveCountView;
        TextView commentCountView;
        TextView reshootCountView;
        ImageView shootImage;
        ImageView profilePicView;
        ImageView favoriteButton;
        ImageView commentButton;
        ImageView offensiveButton;
        ImageView likeButton;
        ImageView dislikeButton;
        ImageView reshootButton;
        ImageView playPauseButton;
        SeekBar seekBar;
        TextView mediaTimeView;
        ImageView videoIconView;
        ImageView shareButton;

    }

}
