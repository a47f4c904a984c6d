/*
 * Works as a pass-through screen with no layout of its own: onCreate builds one ACTION_SEND
 * intent, starts the chooser and finishes in the same call.
 */
package com.pelderio.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shares the link of the shoot in the "article_id" extra through the system chooser, then closes.
 */
public class ShareUrlActivity extends Activity {
	/**
	 * The shared text is this base followed by the article_id extra, so id 101 ends the link with
	 * /shoot/101; the field is public and static, so a change to it applies to the whole process.
	 */
	public static String shootBaseUrl = "https://app.example/shoot/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Callers must send extras, because getExtras() returns null for an intent that carries
		// none.
		String articleId = getIntent().getExtras().getString("article_id");
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, shootBaseUrl + articleId);
		startActivity(Intent.createChooser(sendIntent, "Share shoot via"));
		finish();
	}
}
