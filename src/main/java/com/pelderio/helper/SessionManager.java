/*
 * Keeps the signed-in user's login in private shared preferences. The setters write fields with
 * apply, which saves asynchronously, and getUserDetails reads them back with defaults. checkLogin
 * redirects to Login when no user id is stored, and logoutUser wipes the file.
 */
package com.pelderio.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pelderio.main.Login;

import java.util.HashMap;

/**
 * Stored login of the signed-in user: id, name, language and whether the profile details are filled.
 */
public class SessionManager {
	private static final String PREF_NAME = "PelderioPref";
	public static final String KEY_ID = "userid";
	public static final String KEY_NAME = "name";
	public static final String KEY_NAME_FILLED = "IsNameFilled";
	public static final String KEY_LANG = "lang_choice";
	public static final String KEY_LANG_NAME = "lang_name";

	private final Context context;
	private final SharedPreferences pref;

	public SessionManager(Context context) {
		this.context = context;
		// MODE_PRIVATE makes the file readable only by this app.
		pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public void createLoginSession(String name, String userId, String langCode) {
		// Replaces id, name and language together, but leaves the details flag and the language
		// name as they were.
		pref.edit().putString(KEY_NAME, name).putString(KEY_ID, userId).putString(KEY_LANG, langCode).apply();
	}

	/** "y" when the server has the user's details, "n" when the profile still has to be filled. */
	public void setDetailsStatus(String status) {
		pref.edit().putString(KEY_NAME_FILLED, status).apply();
	}

	public void setLanguage(String code, String name) {
		pref.edit().putString(KEY_LANG, code).putString(KEY_LANG_NAME, name).apply();
	}

	/** Sends a visitor with no stored login to the Login screen. */
	public void checkLogin() {
		if (pref.getString(KEY_ID, null) == null) {
			Intent login = new Intent(context, Login.class);
			// NEW_TASK lets a non-activity context start the screen; CLEAR_TASK drops the existing
			// task, so Back cannot return to it.
			login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			// The calling screen is not finished here, so its code after checkLogin keeps running.
			context.startActivity(login);
		}
	}

	public HashMap<String, String> getUserDetails() {
		HashMap<String, String> user = new HashMap<>();
		user.put(KEY_ID, pref.getString(KEY_ID, null));
		user.put(KEY_NAME, pref.getString(KEY_NAME, null));
		// When nothing is stored, the details flag defaults to "n" and the language to "en"; id
		// and name stay null.
		user.put(KEY_NAME_FILLED, pref.getString(KEY_NAME_FILLED, "n"));
		user.put(KEY_LANG, pref.getString(KEY_LANG, "en"));
		// a login stores only the language's code; the name comes with a choice in LanguageSettings
		user.put(KEY_LANG_NAME, pref.getString(KEY_LANG_NAME, user.get(KEY_LANG)));
		return user;
	}

	public void logoutUser() {
		// clear removes every key, so the next checkLogin sends the visitor to Login.
		pref.edit().clear().apply();
	}
}
