/*
 * Fills each article row of a list from a string map (headline, relative date, author, reaction
 * and comment counts, article image and avatar) and wires its taps. Tapping the image opens the
 * row's article_path with ACTION_VIEW. The avatar and username open UserProfileActivity for the
 * poster, and the comment icon opens VoicecommentsActivity. Each of the four reaction icons sends
 * a GET request on a new thread, then posts an updater to the main looper. The updater reads
 * "count" from the adapter's single shared response field and writes it into that row's count
 * view.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pelderio.fragment.UserProfileActivity;
import com.pelderio.fragment.VoicecommentsActivity;
import com.pelderio.helper.ImageLoader;
import com.pelderio.helper.JsonHttpClient;
import com.pelderio.helper.SessionManager;
import com.pelderio.main.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ArticleAdapter extends SimpleAdapter {

	public LayoutInflater inflater = null;
	Context context;
	public ImageLoader imageLoader;
	public ImageLoader avatarLoader;
	HashMap<String, String> currentItem;
	/**
	 * Holds the JSON from the latest reaction request of any row. It is written on the request
	 * thread and read by the updater that thread posts.
	 */
	JSONObject response;
	String favoriteCount;
	/**
	 * Each holds the last count its updater read. They are shared by all rows, so they do not
	 * track any one row.
	 */
	String likeCount = "0", dislikeCount = "0", offensiveCount = "0";
	/**
	 * One client serves every row's reaction requests.
	 */
	JsonHttpClient requester = new JsonHttpClient();
	SessionManager session;
	/**
	 * Bound to the main looper, so the like, dislike and offensive updaters it runs may touch
	 * views.
	 */
	Handler handler;
	/**
	 * Set once from the session's "userid" entry and sent as "submittedby" with every reaction
	 * request.
	 */
	String userId;

	public ArticleAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(context.getApplicationContext());
		avatarLoader = new ImageLoader(context.getApplicationContext());
		session = new SessionManager(context.getApplicationContext());
		session.checkLogin();
		handler=new Handler(Looper.getMainLooper());
		HashMap<String, String> user = session.getUserDetails();
		userId = user.get("userid");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;

		// A recycled row view is reused, and all its text and listeners are set again below, so
		// nothing from its earlier item survives.
		if (convertView == null)
			vi = inflater.inflate(R.layout.single_article, null);
		 // This field is overwritten on every bind. The click handlers capture the final locals
		 // below, so each handler keeps its own row's ids.
		 currentItem = (HashMap<String, String>) getItem(position);

		Log.i("PostAdapter", "current user id  " + userId);

		TextView tx = (TextView) vi.findViewById(R.id.art_head);
		TextView dt = (TextView) vi.findViewById(R.id.datesArt);
		TextView uname = (TextView) vi.findViewById(R.id.usernameArt);
		TextView likeCountText = (TextView) vi.findViewById(R.id.likeCountArt);
		TextView dislikeCountText = (TextView) vi
				.findViewById(R.id.dislikeCountArt);
		TextView favCountText = (TextView) vi.findViewById(R.id.favCountArt);
		TextView offensiveCountText = (TextView) vi
				.findViewById(R.id.offensiveCountArt);
		TextView commentCountText = (TextView) vi
				.findViewById(R.id.commentCountArt);

		tx.setText(currentItem.get("article_headline"));
		long currentTime = System.currentTimeMillis() ;
		// "dated" is in seconds and becomes milliseconds here. For example, a value 90 seconds
		// before now shows as "1 minute ago". A missing or non-numeric value makes parseLong
		// throw.
		dt.setText(DateUtils.getRelativeTimeSpanString(Long.parseLong(currentItem.get("dated")) * 1000,
				currentTime, DateUtils.SECOND_IN_MILLIS));
		uname.setText(currentItem.get("username"));
		likeCountText.setText(currentItem.get("likes"));
		dislikeCountText.setText(currentItem.get("dislikes"));
		favCountText.setText(currentItem.get("favcount"));
		offensiveCountText.setText(currentItem.get("offensive"));
		commentCountText.setText(currentItem.get("comments"));
		final String articleId = currentItem.get("article_id");
		final String posterId = currentItem.get("userid");
		// Built anew for each bind and shared by all four reaction listeners of this row, so each
		// request sends the same submitter, item type "P" and article id.
		final List params = new ArrayList();
		params.add(new BasicNameValuePair("submittedby", userId));
		params.add(new BasicNameValuePair("itemtype", "P"));
		params.add(new BasicNameValuePair("itemid", articleId));
		final Uri uri = Uri.parse(currentItem.get("article_path"));

		ImageView articleImage = (ImageView) vi.findViewById(R.id.imageArt);
		articleImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(intent);
			}
		});
		ImageView favourite = (ImageView) vi.findViewById(R.id.favoriteArt);
		ImageView like = (ImageView) vi.findViewById(R.id.likeArt);
		ImageView dislike = (ImageView) vi.findViewById(R.id.dislikeArt);
		ImageView comment = (ImageView) vi.findViewById(R.id.commentArt);
		ImageView offensive = (ImageView) vi.findViewById(R.id.offensiveArt);
		ImageView avatar = (ImageView) vi.findViewById(R.id.profPicArt);
		imageLoader.displayImage(currentItem.get("image_path"), articleImage);
		// The avatar path is appended to the media base address, while image_path is loaded as
		// given.
		avatarLoader.displayImage("https://media.example/" + currentItem.get("profile_pic_s"), avatar);

		avatar.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("SimpleDateFormat")
			@Override
			public void onClick(View v) {
				// Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK,
				// because there is no calling activity task.
				Intent intent = new Intent(context.getApplicationContext(), UserProfileActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Bundle b = new Bundle();
				b.putString("user_id", posterId);
				Log.i("homeadapter selected userid", posterId);
				intent.putExtras(b);
				context.getApplicationContext().startActivity(intent);

			}
		});
		// Opens the same profile screen as the avatar tap, for the same poster id.
		uname.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("SimpleDateFormat")
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context.getApplicationContext(), UserProfileActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Bundle b = new Bundle();
				b.putString("user_id", posterId);
				Log.i("homeadapter selected userid", posterId);
				intent.putExtras(b);
				context.getApplicationContext().startActivity(intent);

			}
		});
		// Each reaction listener gets this adapter, the row's parameters and the row's count view,
		// which its updater later overwrites.
		favourite.setOnClickListener(new FavoriteClickListener(this, params,
				favCountText));

		like.setOnClickListener(new LikeClickListener(this, params,
				likeCountText));

		dislike.setOnClickListener(new DislikeClickListener(this, params,
				dislikeCountText));

		offensive.setOnClickListener(new OffensiveClickListener(this, params,
				offensiveCountText));

		// Passes the article id with item type "P", the same type the reaction requests use.
		comment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context.getApplicationContext(),VoicecommentsActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Bundle b = new Bundle();
				b.putString("article_id", articleId);
				b.putString("itemtype", "P");
				intent.putExtras(b);
				context.getApplicationContext().startActivity(intent);
			}
		});

		return vi;
	}

	/**
	 * Sends the favourite toggle for one row and then shows the returned count with a toast.
	 */
	class FavoriteClickListener implements View.OnClickListener {

		final ArticleAdapter adapter;
		final List params;
		final TextView countView;

		FavoriteClickListener(ArticleAdapter adapter, List params,
				TextView countView) {
			this.adapter = adapter;
			this.params = params;
			this.countView = countView;

		}

		@Override
		public void onClick(View v) {
			// The request runs off the main thread, because Android forbids network calls there.
			new Thread(new Runnable() { public void run() {
			adapter.response = requester.makeHttpRequest(
					"https://app.example/webserviceAndroid/favoritecontent",
					"GET", params);
			// Bound to the main looper, like the adapter's handler, so the count is shown there.
			Handler handler=new Handler(Looper.getMainLooper());
			// Show the updated count

			handler.postDelayed(new FavoriteUpdater(FavoriteClickListener.this),100);
			}}).start();
		}

		/**
		 * Runs on the main looper after the request returns and copies the response's count into
		 * the row.
		 */
		class FavoriteUpdater implements Runnable {

			final FavoriteClickListener listener;

			FavoriteUpdater(FavoriteClickListener listener) {
				this.listener = listener;
			}

			@Override
			public void run() {
				try {
					// A null response or a missing "count" key is swallowed: the shown count stays
					// as it was and no toast appears.
					adapter.favoriteCount = adapter.response
							.getString("count");
					listener.countView.setText(adapter.favoriteCount);
					// "1" means added, any other count removed.
					Toast.makeText(adapter.context.getApplicationContext(), adapter.favoriteCount.equals("1")
							? " Added to Favourites" : " Removed from Favourites", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
				}
			}

		}
	}

	/**
	 * Same flow as the favourite listener, but it uses the adapter's handler with no delay.
	 */
	class LikeClickListener implements View.OnClickListener {

		final ArticleAdapter adapter;
		final List params;
		final TextView countView;

		LikeClickListener(ArticleAdapter adapter, List params,
				TextView countView) {
			this.adapter = adapter;
			this.params = params;
			this.countView = countView;

		}

		@Override
		public void onClick(View v) {
			new Thread(new Runnable() { public void run() {
			adapter.response = requester.makeHttpRequest(
					"https://app.example/webserviceAndroid/likeController",
					"GET", params);
			// Posted only after makeHttpRequest has returned, so the updater runs once the main
			// loop reaches it.
			adapter.handler.postDelayed(new LikeUpdater(LikeClickListener.this),0);
			}}).start();
			
		}

		class LikeUpdater implements Runnable {

			final LikeClickListener listener;

			LikeUpdater(LikeClickListener listener) {
				this.listener = listener;
			}

			@Override
			public void run() {
				try {
					// If the response is null or has no "count", the exception is swallowed and
					// the shown count stays unchanged.
					adapter.likeCount = adapter.response.getString("count");
					listener.countView.setText(adapter.likeCount);
				} catch (Exception e) {
				}
				// This sits outside the try, so "Like Saved" appears even when the count could not
				// be read.
				Toast.makeText(listener.adapter.context.getApplicationContext(), " Like Saved ",
						Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * Same flow as the like listener, against the dislike service.
	 */
	class DislikeClickListener implements View.OnClickListener {

		final ArticleAdapter adapter;
		final List params;
		final TextView countView;

		DislikeClickListener(ArticleAdapter adapter, List params,
				TextView countView) {
			this.adapter = adapter;
			this.params = params;
			this.countView = countView;

		}

		@Override
		public void onClick(View v) {
			new Thread(new Runnable() { public void run() {
			adapter.response = requester.makeHttpRequest(
					"https://app.example/webserviceAndroid/dislikeController",
					"GET", params);
			adapter.handler.postDelayed(new DislikeUpdater(DislikeClickListener.this),0);
			}}).start();
			
		}

		class DislikeUpdater implements Runnable {

			final DislikeClickListener listener;

			DislikeUpdater(DislikeClickListener listener) {
				this.listener = listener;
			}

			@Override
			public void run() {
				try {
					// Any read failure leaves the dislike count text unchanged.
					adapter.dislikeCount = adapter.response.getString("count");
					listener.countView.setText(adapter.dislikeCount);
				} catch (Exception e) {
				}
				// Shown whether or not the count was updated.
				Toast.makeText(listener.adapter.context.getApplicationContext(), " Dislike Saved ",
						Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * Same flow as the like listener, against the offensive-report service.
	 */
	class OffensiveClickListener implements View.OnClickListener {

		final ArticleAdapter adapter;
		final List params;
		final TextView countView;

		OffensiveClickListener(ArticleAdapter adapter, List params,
				TextView countView) {
			this.adapter = adapter;
			this.params = params;
			this.countView = countView;

		}

		@Override
		public void onClick(View v) {
			new Thread(new Runnable() { public void run() {
			adapter.response = requester.makeHttpRequest(
					"https://app.example/webserviceAndroid/offendController",
					"GET", params);
			adapter.handler.postDelayed(new OffensiveUpdater(OffensiveClickListener.this),0);
			}}).start();

		}

		class OffensiveUpdater implements Runnable {

			final OffensiveClickListener listener;

			OffensiveUpdater(OffensiveClickListener listener) {
				this.listener = listener;
			}

			@Override
			public void run() {
				try {
					// Any read failure leaves the offensive count text unchanged.
					adapter.offensiveCount = adapter.response
							.getString("count");
					listener.countView.setText(adapter.offensiveCount);
				} catch (Exception e) {
				}
				// Shown whether or not the count was updated.
				Toast.makeText(listener.adapter.context.getApplicationContext(), " Offensive Saved ",
						Toast.LENGTH_SHORT).show();
			}

		}
	}
}
