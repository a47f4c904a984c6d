/*
 * Builds the screen from a single VideoView created in code and starts playing the path from the
 * intent right away; the feed also opens it for voice clips, so the path may point to audio.
 */
package com.pelderio.main;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the media at the "video_path" extra full screen, with the platform's playback controls.
 */
public class VideoPlayerActivity extends Activity {
	/**
	 * Package-visible, so code in the same package, such as the feed tests, can read the Uri it
	 * was given.
	 */
	VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		videoView = new VideoView(this);
		setContentView(videoView);
		String videoPath = getIntent().getExtras().getString("video_path");
		Log.i("video_path", videoPath);
		videoView.setMediaController(new MediaController(this));
		// setVideoURI takes any Uri the player can open. start() may run before preparation
		// finishes, in which case VideoView begins playback once it is ready.
		videoView.setVideoURI(Uri.parse(videoPath));
		videoView.start();
	}
}
