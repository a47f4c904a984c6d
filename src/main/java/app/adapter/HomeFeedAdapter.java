/*
 * SimpleAdapter for a feed list whose rows are HashMaps of strings; getView fills a shoot_single
 * row from one map and wires up its buttons. Like, favourite, dislike, offensive and reshoot taps
 * go to separate listener classes. Those classes share this adapter's apiClient, response field
 * and count fields, and write updated counts back into the same map so a later rebind shows them.
 * Other taps start activities through the application context, which is why each of those Intents
 * carries FLAG_ACTIVITY_NEW_TASK. The user id, name and profile flag are read from SessionManager
 * once, in the constructor.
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

import com.pelderio.activity.search.HomeSearchActivity;
import com.pelderio.fragment.UserProfileActivity;
import com.pelderio.fragment.VoicecommentsActivity;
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

public class HomeFeedAdapter extends SimpleAdapter {

    /**
     * Used for inflating, Glide, toasts, dialogs and intents; the listener classes reach it as
     * adapter.context.
     */
    Context context;
    private ProgressDialog progressDialog;
    /**
     * Last counts parsed by the result runnables. They are shared by every row, so each holds
     * whichever reply was handled last.
     */
    String likeCount = "0";
    String dislikeCount = "0";
    String offensiveCount = "0";
    String favoriteCount;
    String reshootCount;
    /**
     * Written by background threads in the listener classes, then read on the main thread by the
     * matching result runnable.
     */
    JSONObject response;
    /**
     * Media length in milliseconds as the seek bar handler uses it: progress 0 to 99 maps to
     * (videoDuration / 100) * progress.
     */
    private int videoDuration;
    /**
     * Copied from the session. ReshootClickListener refuses to reshoot while isNameFilled is "n".
     */
    String userId, isNameFilled;
    /**
     * Set true by the row touch listener on down and up, and false when the play button is tapped.
     */
    boolean scrolling;
    /**
     * Passed to ActivityLogTask when a like or favourite is logged.
     */
    String userName;
    /**
     * Clickable span for one hashtag piece. A tap opens HomeSearchActivity, and the span is drawn
     * in colour #EE5521 with no underline.
     */
    private class HashtagSpan extends ClickableSpan {
        private final String text;

        private HashtagSpan(final String text) {
            super();
            this.text = text;
        }


        @Override
        public void onClick(final View widget) {
            Intent i=new Intent(context.getApplicationContext(), HomeSearchActivity.class);
            // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle b = new Bundle();
            // Every '#' is removed from the search parameter, so "#cats" searches for "cats",
            // while the toast shows the raw span text.
            b.putString("search_params", text.replaceAll("#", ""));
            Toast.makeText(context.getApplicationContext(), "You searched for " + text, Toast.LENGTH_SHORT).show();
            i.putExtras(b);
            context.getApplicationContext().startActivity(i);


        }




        @Override
        public void updateDrawState(final TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(Color.parseColor("#EE5521"));
            ds.setUnderlineText(false);
        }
    }

    /**
     * Prefix for stored media paths. content_url, profile_pic_s and, unless the shoot type is "P",
     * image_path_m are appended to it.
     */
    public static String S3_BASE_URL = "https://media.example/";

    /**
     * Reads the session's "userid", "IsNameFilled" and "name" once; every row and listener then
     * uses these copies.
     */
    public HomeFeedAdapter(Context context, List<? extends Map<String, ?>> data,
                           int resource, String [] from, int [] to) {
        super(context, data, resource, from, to);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        sessionManager = new SessionManager(this.context.getApplicationContext());
        sessionManager.checkLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        userId = user.get("userid");
        isNameFilled = user.get("IsNameFilled");
        userName = user.get("name");
    }


    public LayoutInflater inflater = null;
    /**
     * One client shared by the listeners of all rows for their GET requests.
     */
    com.pelderio.helper.JsonHttpClient apiClient = new com.pelderio.helper.JsonHttpClient();
    SessionManager sessionManager;

    /**
     * True only for the http or https scheme, in any letter case. Null, relative URLs and any
     * other scheme give false, so the WebView below loads nothing for them.
     */
    private static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Splits on " #" and lays a span over each piece, tracking each piece's offset in the original
     * text. For "#a #b " the pieces are "#a" at 0 to 2 and "b " at 4 to 6, so every piece after
     * the first lacks its '#'. An empty piece (start == end) gets no span.
     */
    private void linkHashtags(String text, TextView textView) {
        if (text != null && textView != null) {
            SpannableString spannableString = new SpannableString(text);
            int offset = 0;
            String[] hashtagArray = text.split(" #");
            for (String hashTag : Arrays.asList(hashtagArray)) {
                int start = offset;
                int end = start + hashTag.length();
                if (start < end) {
                    ClickableSpan span = new HashtagSpan(hashTag);
                    spannableString.setSpan(span, start, end, 0);
                }
                // The +2 skips the " #" separator that split removed.
                offset += hashTag.length() + 2;
            }
            // Without LinkMovementMethod the TextView would not pass taps to the spans.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(spannableString, TextView.BufferType.SPANNABLE);
        }
    }





    /**
     * Caches a row's views in the row's tag so that recycled rows skip findViewById; position is
     * stored at the end of getView.
     */
    static class ViewHolder {
        TextView hashTagView;
        int position;
        ImageView playButton;
        SeekBar seekBar;
        TextView mediaTime;
        TextView likeCount;
        TextView dislikeCount;
        TextView favCount;
        TextView offensiveCount;
        TextView commentCount;
        TextView reshootCount;
        TextView shootText;
        TextView shootDate;
        TextView username;
        TextView shareUrl;
        ImageView shootImage;
        ImageView profilePic;
        ImageView favoriteButton;
        ImageView commentButton;
        ImageView offensiveButton;
        ImageView likeButton;
        ImageView dislikeButton;
        ImageView reshootButton;
        ImageView videoIcon;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;

        // A new row is inflated and its holder stored as the tag. A recycled row brings back its
        // holder, whose views still show the previous item until overwritten, so the branches
        // below set visibility both ways.
        if(convertView == null) {
            vi = inflater.inflate(R.layout.shoot_single, parent, false);

            holder = new ViewHolder();
            holder.hashTagView = (TextView) vi.findViewById(R.id.hashTag);
            holder.shootText = (TextView) vi.findViewById(R.id.textShoot);
            holder.shootDate = (TextView) vi.findViewById(R.id.shootDate);
            holder.username = (TextView) vi.findViewById(R.id.usernameShoot);
            holder.shareUrl = (TextView) vi.findViewById(R.id.share_url);
            holder.likeCount = (TextView) vi.findViewById(R.id.likeCountShoot);
            holder.dislikeCount = (TextView) vi.findViewById(R.id.dislikeCountShoot);
            holder.favCount = (TextView) vi.findViewById(R.id.favCountShoot);
            holder.offensiveCount = (TextView) vi.findViewById(R.id.offensiveCountShoot);
            holder.commentCount = (TextView) vi.findViewById(R.id.commentCountShoot);
            holder.reshootCount = (TextView) vi.findViewById(R.id.reshootCount);
            holder.shootImage = (ImageView) vi.findViewById(R.id.shootImg);
            holder.profilePic = (ImageView) vi.findViewById(R.id.profPicShoot);
            holder.favoriteButton = (ImageView) vi.findViewById(R.id.favoriteShoot);
            holder.commentButton = (ImageView) vi.findViewById(R.id.commentShoot);
            holder.offensiveButton = (ImageView) vi.findViewById(R.id.offensiveShoot);
            holder.likeButton = (ImageView) vi.findViewById(R.id.likeShoot);
            holder.dislikeButton = (ImageView) vi.findViewById(R.id.dislikeShoot);
            holder.reshootButton = (ImageView) vi.findViewById(R.id.reshoot);
            holder.playButton = (ImageView) vi.findViewById(R.id.ButtonTestPlayPause);
            holder.seekBar = (SeekBar) vi.findViewById(R.id.SeekBarTestPlay);
            holder.mediaTime = (TextView) vi.findViewById(R.id.mediaTime);
            holder.videoIcon = (ImageView) vi.findViewById(R.id.videoIcon);
            vi.setTag(holder);

        } else {
            holder = (ViewHolder)convertView.getTag();

        }

        final HashMap item = (HashMap) getItem(position);
        Log.d("data", item + "");
        Log.i("HomeAdapter", "current user id  " + userId);
        final String videoPath = (String) item.get("video_path");
        final String mediaType = (String) item.get("media_type");
        final String articlePath = (String) item.get("article_path");
        final Uri articleUri = Uri.parse(articlePath);
        final String contentUrl =  S3_BASE_URL + (String) item.get("content_url");
        final String shootType = (String) item.get("shoot_type");
        final String articleId = (String) item.get("content_id");
        final String postUserId = (String) item.get("userid");
        final String imagePath = (String) item.get("image_path");

        // Shared by this row's like, favourite, dislike, offensive and reshoot listeners. The
        // submitter is the session user, the item type is "S" and the item id is content_id.
        final List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
        requestParams.add(new BasicNameValuePair("submittedby", userId));
        requestParams.add(new BasicNameValuePair("itemtype", "S"));
        requestParams.add(new BasicNameValuePair("itemid", articleId));

        String img_thumb = (String) item.get("image_path_m");
        Log.i("img_thumb", ""+img_thumb);
        com.bumptech.glide.request.RequestOptions reqOptions = new com.bumptech.glide.request.RequestOptions();
        // DiskCacheStrategy.ALL keeps both the fetched data and the decoded result on disk; the
        // same options serve the profile picture below.
        reqOptions.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);


        // Only an exactly empty image_path_m hides the image.
        if("".equals(img_thumb)){
            holder.shootImage.setVisibility(View.GONE);
        } else {
            holder.shootImage.setVisibility(View.VISIBLE);
            // For shoot type "P" the path is already a full URL; otherwise it is relative to
            // S3_BASE_URL.
            String imageUrl = "P".equals(shootType) ? (String) item.get("image_path_m") : S3_BASE_URL + (String) item.get("image_path_m");


            com.bumptech.glide.Glide.with(context.getApplicationContext())
                    .load(imageUrl)
                    .placeholder(R.drawable.loading)
                    .apply(reqOptions)
                    .into(holder.shootImage);



        }


        // A null profile_pic_s would throw at the contains check, so each item needs this key.
        String imageUrl = (String) item.get("profile_pic_s");

        Log.i("imageurl", imageUrl);

        // Paths containing "users" are centred without scaling; other paths are shrunk to fit.
        if (imageUrl.contains("users")){
            holder.profilePic.setScaleType(ImageView.ScaleType.CENTER);
        }else {
            holder.profilePic.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }

        com.bumptech.glide.Glide.with(context.getApplicationContext())
                .load(S3_BASE_URL + imageUrl)
                .placeholder(R.drawable.user)
                .apply(reqOptions)
                .into(holder.profilePic);

        if("P".equals(shootType)){
            String domain = articlePath.split("//")[1].split("/")[0];
            holder.shareUrl.setText("shared from " + domain);
        } else {
            holder.shareUrl.setText("");
        }

        // Hide play button if there is no video content
        if(((String) item.get("content_url")).contains("teqwert") || "".equals(item.get("content_url"))){
            holder.playButton.setVisibility(View.GONE);
        }  else {
            holder.playButton.setVisibility(View.VISIBLE);
        }

        // Media type "V" forces the image visible, even after an empty thumbnail hid it, and shows
        // the video icon.
        if("V".equals(mediaType)){

            try {
                holder.shootImage.setVisibility(View.VISIBLE);
                holder.videoIcon.setVisibility(View.VISIBLE);

            } catch (Throwable t) {
                t.printStackTrace();
            }

        } else {
            holder.videoIcon.setVisibility(View.GONE);
        }

        // The seek bar and time label are hidden on every bind, although their listeners below are
        // still attached.
        holder.seekBar.setVisibility(View.GONE);
        holder.mediaTime.setVisibility(View.GONE);

        // A recycled row's earlier player is released before the row gets its own.
        MediaPlayer recycled = (MediaPlayer) vi.getTag(R.id.ButtonTestPlayPause);
        if (recycled != null) recycled.release();
        // Stored under the play button's id as a keyed tag, so the ViewHolder kept by
        // setTag(holder) stays intact.
        final MediaPlayer mediaPlayer = new MediaPlayer();
        vi.setTag(R.id.ButtonTestPlayPause, mediaPlayer);

        // Returning true consumes touches that reach the row view itself, so its own click
        // handling is skipped. Child views such as the buttons get their touches first.
        vi.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                final int action = androidx.core.view.MotionEventCompat.getActionMasked(motionEvent);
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






        // Puts the play_dark icon back when playback ends.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {

            @Override
            public void onCompletion(MediaPlayer mp) {
                holder.playButton.setImageResource(R.drawable.play_dark);
            }
        });
        holder.playButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if(v.getId() == R.id.ButtonTestPlayPause){

                    scrolling = false;


                    // The play button does not play inside the row; it opens VideoPlayerActivity
                    // with the full content URL and the media type.
                    Intent i=new Intent(context.getApplicationContext(), VideoPlayerActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Bundle b = new Bundle();
                    b.putString("video_path", contentUrl);
                    b.putString("media_type", mediaType);
                    Log.i("homeadapter video_path", contentUrl);

                    i.putExtras(b);
                    context.getApplicationContext().startActivity(i);
                }
            }});

        // A max of 99 gives progress values 0 to 99. With videoDuration 60000, progress 50 seeks
        // to (60000 / 100) * 50 = 30000 ms.
        holder.seekBar.setMax(99);
        holder.seekBar.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(v.getId() == R.id.SeekBarTestPlay){
                    /** Seekbar onTouch event handler. Method which seeks MediaPlayer to seekBar position */
                    if(mediaPlayer.isPlaying()){
                        SeekBar sb = (SeekBar)v;
                        int playPositionInMillisecconds = (videoDuration / 100) * sb.getProgress();
                        mediaPlayer.seekTo(playPositionInMillisecconds);
                    }
                }
                // Returning false lets the SeekBar still handle the touch and move its thumb.
                return false;
            }
        });

        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {

                // The buffering percent, 0 to 100, drives the secondary progress on the 0 to 99
                // bar.
                holder.seekBar.setSecondaryProgress(percent);
            }});

        // tags is a space-separated list; "cats dogs" becomes "#cats #dogs " before linking.
        if(item.get("tags") != null && !((String) item.get("tags")).isEmpty()){
            String tags = (String) item.get("tags");
            String[] tagArray = tags.split(" ");


            String hashTag = "";

            for(int i = 0; i < tagArray.length; i++){
                hashTag = hashTag + "#" + tagArray[i]+ " ";
            }
            linkHashtags(hashTag, holder.hashTagView);
            holder.hashTagView.setVisibility(View.VISIBLE);

        }else{
            holder.hashTagView.setVisibility(View.GONE);
        }


        try{
            // The description is Java-unescaped, which turns sequences such as \n into characters,
            // and then stripped of '#'. Any failure, such as a null description, leaves shootText
            // as it was.
            String description = org.apache.commons.text.StringEscapeUtils.unescapeJava((String) item.get("content_description")).replace("#", "");

            holder.shootText.setText(description);
        }catch (Exception e){
        }

        long now = System.currentTimeMillis();
        // "dated" is in seconds and is turned into milliseconds for comparison with now; it must
        // be a decimal string or parseLong throws.
        long then =  Long.parseLong((String) item.get("dated"))*1000;
        CharSequence relTime = DateUtils.getRelativeTimeSpanString(then, now, DateUtils.SECOND_IN_MILLIS);
        holder.shootDate.setText(relTime);
        holder.username.setText((String) item.get("username"));
        holder.likeCount.setText((String) item.get("likes"));
        // Dislike and offensive counts stay hidden. The other counts show the item's strings,
        // which the result runnables update after a tap.
        holder.dislikeCount.setVisibility(View.INVISIBLE);
        holder.favCount.setText((String) item.get("favcount"));
        holder.offensiveCount.setVisibility(View.INVISIBLE);
        holder.commentCount.setText((String) item.get("comments"));
        holder.reshootCount.setText((String) item.get("reshoot"));


        holder.profilePic.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                Intent i=new Intent(context.getApplicationContext(), UserProfileActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle b = new Bundle();
                b.putString("user_id", postUserId);
                Log.i("homeadapter userid", postUserId);

                i.putExtras(b);
                context.getApplicationContext().startActivity(i);

            }});

        holder.username.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent i=new Intent(context.getApplicationContext(), UserProfileActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle b = new Bundle();
                b.putString("user_id", postUserId);
                Log.i("homeadapter userid", postUserId);

                i.putExtras(b);
                context.getApplicationContext().startActivity(i);

            }
        });

        // Each bind attaches new listeners that capture this row's holder, item and params. This
        // replaces the listeners left from the item the recycled row showed before.
        holder.favoriteButton.setOnClickListener(new FavoriteClickListener(this, requestParams, holder, item, postUserId));

        holder.likeButton.setOnClickListener(new LikeClickListener(this, requestParams, holder, item, postUserId));

        holder.dislikeButton.setOnClickListener(new DislikeClickListener(this, requestParams, item));


        holder.commentButton.setOnClickListener(new View.OnClickListener() {

                                                    @Override
                                                    public void onClick(View v) {

                                                        Intent i=new Intent(context.getApplicationContext(), VoicecommentsActivity.class);
                                                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        Bundle b = new Bundle();
                                                        b.putString("article_id", articleId);
                                                        b.putString("itemtype", "S");


                                                        i.putExtras(b);
                                                        context.getApplicationContext().startActivity(i);
                                                    }
                                                }

        );



        holder.offensiveButton.setOnClickListener(new OffensiveClickListener(this, requestParams, item, holder));

        holder.reshootButton.setOnClickListener(new ReshootClickListener(this, requestParams, item, holder));


        holder.shootImage.setOnClickListener(new View.OnClickListener() {

            @SuppressLint("SetJavaScriptEnabled")
            @Override
            public void onClick(View v) {


                // Shoot type "P" shows articlePath in a WebView dialog. Other shots open the video
                // player for media type "V" and ImageOnlyActivity for anything else.
                if("P".equals(shootType)){

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    WebView webView = new WebView(context);
                    // JavaScript is on but file and content access are off, and only http or https
                    // URLs are loaded, both at first and on link taps.
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setAllowFileAccess(false);
                    webView.getSettings().setAllowContentAccess(false);
                    if (isWebUrl(articlePath)) {
                        webView.loadUrl(articlePath);
                    }
                    // A new ProgressDialog replaces the field on each tap. onPageStarted shows it
                    // and onPageFinished cancels it.
                    progressDialog = new ProgressDialog(context, R.style.ThemeArticle);
                    progressDialog.setMessage("Loading...");

                    webView.setWebViewClient(new WebViewClient (){

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {

                            if (isWebUrl(url)) {
                                view.loadUrl(url);
                            }
                            // Returning true stops the WebView from loading on its own; allowed
                            // URLs are loaded explicitly and all others are dropped.
                            return true;
                        }


                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            progressDialog.cancel();
                        }

                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            super.onPageStarted(view, url, favicon);
                            progressDialog.show();
                        }




                    });

                    builder.setView(webView);
                    builder.setPositiveButton("Open In Browser", new DialogInterface.OnClickListener(){

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog and these two intents use context itself rather than the
                            // application context, so context has to be an Activity for the dialog
                            // to show.
                            Intent intent = new Intent(Intent.ACTION_VIEW, articleUri);
                            context.startActivity(intent);
                        }
                    });
                    builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.setNeutralButton("Share", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, articlePath);
                            context.startActivity(sendIntent);

                        }
                    });


                    builder.show();


                } else {

                    if(((String) item.get("media_type")).equals("V") ) {

                    Intent i = new Intent(context.getApplicationContext(), VideoPlayerActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Bundle b = new Bundle();
                    b.putString("video_path", videoPath);

                    Log.i("homeadapter video_path", videoPath);

                    i.putExtras(b);
                    context.getApplicationContext().startActivity(i);
                } else {
                    Intent i = new Intent(context.getApplicationContext(), ImageOnlyActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Bundle b = new Bundle();
                    b.putString("content_id", articleId );
                    b.putString("image_path", imagePath);
                    Log.i("homeadpt sel content_id", articleId);
                    i.putExtras(b);
                    context.getApplicationContext().startActivity(i);

                }
            }
            }
        });

        // The video icon opens video_path, while the play button opens content_url; both go to
        // VideoPlayerActivity.
        holder.videoIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent i=new Intent(context.getApplicationContext(), VideoPlayerActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle b = new Bundle();
                b.putString("video_path", videoPath);
                Log.i("homeadapter video_path", videoPath);

                i.putExtras(b);
                context.getApplicationContext().startActivity(i);
            }
        });



        holder.position = position;
        return vi;
    }


}
