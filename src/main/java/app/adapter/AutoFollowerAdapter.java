/*
 * Fills each row of a follower list from that row's map of string fields, using the followers_auto
 * layout. getView inflates a new row only when none is passed in for reuse. It shows the name,
 * loads the profile picture with Glide from a fixed media prefix plus the stored path, and makes
 * the picture open UserProfileActivity for that user. Each item must be a HashMap<String, String>
 * holding name, user_id and profile_pic_s.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelderio.fragment.UserProfileActivity;
import com.pelderio.main.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AutoFollowerAdapter extends SimpleAdapter {
	private Context context;
	/**
	 * Set again on every getView call, so it only holds the row bound last; the click listener
	 * captures the final local userId so each row keeps its own id.
	 */
	HashMap<String, String> currentFollower;
	public LayoutInflater inflater = null;

	public AutoFollowerAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (convertView == null)
			{
				view = inflater.inflate(R.layout.followers_auto, null);
			}
			
			// The cast assumes the adapter was built with HashMap<String, String> items.
			currentFollower = (HashMap<String, String>) getItem(position); 
			
			
			TextView followerNameUsername = (TextView)view.findViewById(R.id.nameFollower);
			followerNameUsername.setText(currentFollower.get("name"));
			final String userId = currentFollower.get("user_id");
			ImageView profilePictureImg = (ImageView)view.findViewById(R.id.pPicFollower);
			
			
			String profilePicUrl = currentFollower.get("profile_pic_s");  

			Log.i("imageurl", profilePicUrl);

			com.bumptech.glide.request.BaseRequestOptions options = new com.bumptech.glide.request.RequestOptions();
			options.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);  
			// A picture path containing "users" is shown at its own size and centred; any other
			// path is scaled down to fit inside the view.
			if(profilePicUrl.contains("users")){
			profilePictureImg.setScaleType(ImageView.ScaleType.CENTER);
			}else{
				profilePictureImg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);	
			}
			com.bumptech.glide.Glide.with(context.getApplicationContext())
					.load("https://media.example/"+profilePicUrl)
					.placeholder(R.drawable.user)
					.apply(options)
					.into(profilePictureImg);
			
			
			profilePictureImg.setOnClickListener(new View.OnClickListener()
			{   
		         public void onClick(View v) {
		         // The intent starts from the application context rather than an Activity, so
		         // FLAG_ACTIVITY_NEW_TASK is required.
		         Intent intent = new Intent(context.getApplicationContext(), UserProfileActivity.class);
			     intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		            Bundle b = new Bundle();
		            b.putString("user_id", userId);
		            intent.putExtras(b); //Put your id to your next Intent
		            context.getApplicationContext().startActivity(intent);
		              
		            }
		});
			
			return view;
		}

	


}
