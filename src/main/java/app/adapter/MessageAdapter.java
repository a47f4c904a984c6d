/*
 * Binds each row of the message list: the message text, a relative date, the sender name and a
 * profile picture loaded through Glide, with the voice icon shown only when the row has a
 * message_url. The signed-in user's id decides which way each row's from/to pair faces. A tap on
 * the row opens MessageConversationActivity with that pair. A tap on the picture or name opens
 * UserProfileActivity for the other party, unless that id is "0".
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;
import com.pelderio.fragment.MessageConversationActivity;
import com.pelderio.fragment.UserProfileActivity;
import com.pelderio.helper.SessionManager;
import com.pelderio.main.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class MessageAdapter extends SimpleAdapter {

	public LayoutInflater inflater = null;
	/**
	 * Holds the map of the row bound last, and getView overwrites it for every row, so the
	 * listeners read values copied into final locals instead.
	 */
	HashMap<String, String> currentItem;
	private Context context;
	SessionManager session;
	/**
	 * Id of the signed-in user, read once when the adapter is built; every row is compared against
	 * this value.
	 */
	String userId;

	public MessageAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to)
	{
		super(context, data, resource, from, to);
		this.context = context;
		inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		
		session = new SessionManager(this.context.getApplicationContext());
		// checkLogin runs before getUserDetails, so userId is read only after the session check.
		session.checkLogin();
		userId = session.getUserDetails().get("userid");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled view is reused as it is, so every view and listener below is set again;
		// otherwise the view would keep the last row's values.
		if(convertView==null)
			convertView= inflater.inflate(R.layout.message_single, null);

		String from_userid,to_userid;

		currentItem = (HashMap<String,String>) getItem(position);  
		
		Log.i("MessageAdapter", "current user id  "+this.userId);
		
		ImageView voiceButton = (ImageView) convertView
				.findViewById(R.id.voiceMsg);
		
		if("".equals(currentItem.get("message_url")))
			voiceButton.setVisibility(View.GONE);
		else
			voiceButton.setVisibility(View.VISIBLE);
		
		TextView textView = (TextView) convertView.findViewById(R.id.textMsg);

		TextView messageDate = (TextView)  convertView.findViewById(R.id.messageDate);
		TextView usernameMsg = (TextView)  convertView.findViewById(R.id.usernameMsg);
		// unescapeJava turns escape sequences stored in the text, such as a backslash followed by
		// n, back into the characters they stand for.
		String textMsg = org.apache.commons.text.StringEscapeUtils.unescapeJava(currentItem.get("text_message"));

		textView.setText(textMsg);
		long timestamp =  System.currentTimeMillis();
		
		// dated holds seconds, so it is scaled to milliseconds (600 becomes 600,000) and shown
		// relative to now at one-second granularity.
		messageDate.setText(DateUtils.getRelativeTimeSpanString(Long.parseLong(currentItem.get("dated"))*1000, 
				timestamp, DateUtils.SECOND_IN_MILLIS));

		usernameMsg.setText(currentItem.get("username"));
		ImageView profPic = (ImageView) convertView.findViewById(R.id.messagePpic);

		String imageurl = currentItem.get("profile_pic_s");
		
		
		Log.i("imageurl", imageurl);
		BaseRequestOptions options = new RequestOptions();
		options.diskCacheStrategy(DiskCacheStrategy.ALL);
		
		// Picture paths that contain users get CENTER scaling and all others get CENTER_INSIDE.
		// Glide shows the user drawable until the image loads.
		if(imageurl.contains("users"))
		profPic.setScaleType(ScaleType.CENTER);
		else
			profPic.setScaleType(ScaleType.CENTER_INSIDE);
		
		
		Glide.with(this.context.getApplicationContext()).load("https://media.example/"+imageurl)
		.placeholder(R.drawable.user)
		.apply(options)
	
		.into(profPic);
        
		final String username = currentItem.get("username");
		final String messageID = currentItem.get("message_id");
		
		
		// Turns the pair toward the signed-in user: it stays as stored when they sent the message,
		// and is swapped otherwise. For a message from 7 to 9 seen by user 9, from becomes 9 and
		// to becomes 7, so to is the other party whenever the user is one of the two.
		if(userId.equals(currentItem.get("from_userid")))
		{
			from_userid = currentItem.get("from_userid");
			to_userid = currentItem.get("to_userid");
			
		}
		else
		{
			from_userid = currentItem.get("to_userid");
			to_userid = currentItem.get("from_userid");
			
		}
		
		
		// Final copies, so the click listeners keep this row's ids and not whatever currentItem
		// holds later.
		final String fromUserId = from_userid;
		final String toUserId = to_userid;
		
		
		List<BasicNameValuePair> votelist  =  new ArrayList<BasicNameValuePair>();
		
		
		votelist.add(new BasicNameValuePair("submittedby",userId));
		votelist.add(new BasicNameValuePair("messageid",messageID));
		votelist.add(new BasicNameValuePair("fromuserid",from_userid));
		votelist.add(new BasicNameValuePair("touserid",to_userid));
		votelist.add(new BasicNameValuePair("emailid",username));
				
		Log.i("emailid", username);
		Log.i("messageid", messageID);
		Log.i("fromuserid", from_userid);
		Log.i("touserid", to_userid);
		
		convertView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {


				Intent intent = new Intent(context.getApplicationContext(), MessageConversationActivity.class);

				// The activity is started from the application context, which is not an Activity,
				// and Android requires FLAG_ACTIVITY_NEW_TASK in that case.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// To pass any data to next activity
				Bundle extras = new Bundle();
				extras.putString("to_userid", toUserId);
				extras.putString("from_userid", fromUserId);
				extras.putString("username", username);
                Log.i("MessageAdapter selected userid", toUserId);
				Log.i("email_id", username);
				// add data to intent
				intent.putExtras(extras);

				// start next activity
				context.getApplicationContext().startActivity(intent);

			}
		});
		
		
		profPic.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				
				// An id of "0" makes the tap do nothing; any other id opens that user's profile.
				if(!toUserId.equals("0"))
				{

					Intent intent = new Intent(context.getApplicationContext(), UserProfileActivity.class);

					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					// To pass any data to next activity
					Bundle extras = new Bundle();
					extras.putString("user_id", toUserId);
				    Log.i("MessageAdapter selected userid", toUserId);
					// add data to intent
					intent.putExtras(extras);

					// start next activity
					context.getApplicationContext().startActivity(intent);
					
				}

			}
		});
		usernameMsg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Same rule as the picture tap: the name opens the other party's profile unless
				// that id is "0".
				if(!toUserId.equals("0"))
				{

					Intent intent = new Intent(context.getApplicationContext(), UserProfileActivity.class);

					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					// To pass any data to next activity
					Bundle extras = new Bundle();
					extras.putString("user_id", toUserId);
                    Log.i("MessageAdapter selected userid", toUserId);
					// add data to intent
					intent.putExtras(extras);

					// start next activity
					context.getApplicationContext().startActivity(intent);

				}

			}
		});

		return convertView;
	}
}
