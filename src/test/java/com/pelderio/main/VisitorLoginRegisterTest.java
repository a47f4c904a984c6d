/*
 * Follows a signed-out user through real activities: the public feed's paging, refresh and voice
 * playback, login checks, registration, the profile steps, and logout then login again. Helpers
 * open activities fully set up, read the next screen an activity started, and poll for it when a
 * background call decides it. Tests depend on the server's seeded users and shoots and on the
 * session SessionManager stores, so a login changes what later screens in the same test show.
 */
package com.pelderio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelderio.helper.SessionManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The visitor's path: public feed, login, register and the profile steps up to the main screen. */
public class VisitorLoginRegisterTest extends AppTest {

    /**
     * setup() runs create, start, postCreate, resume and visible, so the returned activity is on
     * screen with its views laid out.
     */
    static <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    static Intent next(Activity activity) {
        // Each call removes one intent from the shadow's queue of started activities and returns
        // null once the queue is empty, so repeated calls read successive screens.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The screen an activity starts once its background check has answered. */
    static Intent started(Activity activity) {
        // A one-element array lets the lambda keep the intent it consumed. A plain local could not
        // be assigned inside the lambda.
        Intent[] i = new Intent[1];
        // Because next consumes the intent, it has to be stored by the same call that found it
        // non-null.
        waitFor(() -> (i[0] = next(activity)) != null);
        return i[0];
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void clickLater(Activity activity, int id) {
        // Register ignores taps within 3 s of the device's start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        activity.findViewById(id).performClick();
    }

    @Test
    public void visitorFeedListsSeededShootsAndPages() {
        PublicHomeActivity home = open(PublicHomeActivity.class);
        ListView list = home.findViewById(android.R.id.list);
        // The first page of the seeded feed holds 10 shoots.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
        // Reports a scroll with first visible 5, 5 visible and 10 total, so the visible rows reach
        // the end of the list. That triggers loading the next page, which adds 5 seeded rows to
        // make 15.
        shadowOf(list).getOnScrollListener().onScroll(list, 5, 5, 10);
        waitFor(() -> list.getAdapter().getCount() == 15);
        // a visitor's row action asks to log in
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.likeShoot).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Please Login"));
    }

    @Test
    public void storedLoginSkipsTheVisitorFeed() {
        loginAs("alice");
        PublicHomeActivity home = open(PublicHomeActivity.class);
        // The stored session makes the visitor feed forward to MainActivity after the server
        // confirms the login. started polls because that answer arrives in the background.
        assertEquals(MainActivity.class.getName(), started(home).getComponent().getClassName());
        assertEquals("Welcome back Alice Green", ShadowToast.getTextOfLatestToast());
        // a stored login whose profile the server finds incomplete goes to the profile step
        loginAs("dmitri");
        assertEquals(ProfileNewMandatory.class.getName(), started(open(PublicHomeActivity.class)).getComponent().getClassName());
        assertEquals(ProfileNewMandatory.class.getName(), started(open(Login.class)).getComponent().getClassName());
    }

    @Test
    public void loginChecksFieldsAndPassword() {
        Login login = open(Login.class);
        login.findViewById(R.id.login).performClick();
        // An empty form is rejected locally with a field error, before any server call.
        assertEquals("Please enter Username", ((EditText) login.findViewById(R.id.username)).getError().toString());
        type(login, R.id.username, "alice");
        type(login, R.id.password, "wrong");
        shadowOf(login).setCurrentFocus(login.findViewById(R.id.password));
        login.findViewById(R.id.login).performClick();
        // A wrong password is rejected only after the server answers, so the toast is polled for.
        waitFor(() -> "Invalid username or password".equals(ShadowToast.getTextOfLatestToast()));
        type(login, R.id.password, "alice123");
        login.findViewById(R.id.login).performClick();
        waitFor(() -> login.isFinishing());
        assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
        // A successful login stores the server's user id, "1" for this seeded account, in the
        // session.
        assertEquals("1", new SessionManager(login).getUserDetails().get("userid"));
    }

    @Test
    public void registerCompleteProfileThenLogOutAndLogIn() throws Exception {
        Register register = open(Register.class);
        type(register, R.id.email, "erin@mail.example");
        type(register, R.id.username, "erin");
        clickLater(register, R.id.register);
        // A four-character username fails the five-character minimum. The 6-character name below
        // passes.
        assertEquals("Username must be minimum 5 characters",
                ((EditText) register.findViewById(R.id.username)).getError().toString());
        type(register, R.id.username, "erin_w");
        type(register, R.id.password, "erin123");
        clickLater(register, R.id.register);
        waitFor(() -> register.isFinishing());
        assertEquals(ProfileNewMandatory.class.getName(), next(register).getComponent().getClassName());
        // Registration must have created the user on the server, not just moved on to the profile
        // step.
        assertNotNull(server.userByName("erin_w"));

        // Each profile step is opened directly, using the session registration left, not from the
        // intent the previous step started.
        ProfileNewMandatory mandatory = open(ProfileNewMandatory.class);
        mandatory.findViewById(R.id.pNewMandSave).performClick();
        assertEquals("Name should not be empty.", ((EditText) mandatory.findViewById(R.id.pNewName)).getError().toString());
        type(mandatory, R.id.pNewName, "Erin West");
        mandatory.findViewById(R.id.pNewMandSave).performClick();
        waitFor(() -> next(mandatory) != null);
        assertEquals("Erin West", server.userByName("erin_w").get("name"));

        ProfileNewActivity profile = open(ProfileNewActivity.class);
        profile.findViewById(R.id.pNewSave).performClick();
        // Saving with every optional field empty is refused with a toast.
        assertEquals("Please enter any of one field.", ShadowToast.getTextOfLatestToast());
        type(profile, R.id.pNEwIntro, "Olá, I'm Erin");
        type(profile, R.id.pNewCity, "Porto");
        profile.findViewById(R.id.pNewSave).performClick();
        waitFor(() -> next(profile) != null);
        Map<String, String> erin = server.userByName("erin_w");
        assertEquals("Porto", erin.get("city"));
        assertEquals("Ol\\u00E1, I'm Erin", erin.get("intro"));

        ProfileImageVoiceActivity imageVoice = open(ProfileImageVoiceActivity.class);
        // A seeded server image is copied into the app's cache to act as the file the user picks.
        File chosen = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
        byte[] png = server.file("users/bobby_200.png");
        Files.write(chosen.toPath(), png);
        imageVoice.findViewById(R.id.pImage).performClick();
        // Tapping the image asks for content for a result. The test answers it below with the
        // file's URI, as a picker would.
        Intent pick = shadowOf(imageVoice).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(imageVoice).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        imageVoice.findViewById(R.id.pImageVoiceSave).performClick();
        waitFor(() -> imageVoice.isFinishing());
        assertEquals(MainActivity.class.getName(), next(imageVoice).getComponent().getClassName());
        String picture = server.userByName("erin_w").get("profile_pic_s");
        // The server's stored picture must have the same byte length as the picked file.
        assertEquals(png.length, server.file(picture).length);

        MainActivity main = open(MainActivity.class);
        ListView drawer = main.findViewById(R.id.left_drawer);
        // The drawer's last item logs out. It returns to the visitor feed and clears the stored
        // user id.
        drawer.performItemClick(null, drawer.getCount() - 1, 0);
        assertEquals(PublicHomeActivity.class.getName(), next(main).getComponent().getClassName());
        assertEquals(null, new SessionManager(main).getUserDetails().get("userid"));

        // Logging in again with the credentials just registered proves the account was saved on
        // the server.
        Login login = open(Login.class);
        type(login, R.id.username, "erin_w");
        type(login, R.id.password, "erin123");
        shadowOf(login).setCurrentFocus(login.findViewById(R.id.password));
        login.findViewById(R.id.login).performClick();
        waitFor(() -> login.isFinishing());
        assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
    }

    @Test
    public void visitorFeedRefreshesPlaysVoiceAndOpensLoginAndRegister() throws Exception {
        // Every clip reports a 4000 ms duration and no preparation delay, so play starts without
        // waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> // as a device does
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        ActivityController<PublicHomeActivity> shown = Robolectric.buildActivity(PublicHomeActivity.class).setup();
        PublicHomeActivity home = shown.get();
        ListView list = home.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
        shadowOf(list).getOnScrollListener().onScroll(list, 5, 5, 10);
        waitFor(() -> list.getAdapter().getCount() == 15);
        // Pulling to refresh replaces the 15 paged rows with a fresh first page of 10.
        FeedTest.pull(list);
        waitFor(() -> list.getAdapter().getCount() == 10);

        int voice = 0;
        // Finds the first row whose content is an mp3. If there is none, the search runs past the
        // end of the list and the test fails.
        while (!((Map<?, ?>) list.getAdapter().getItem(voice)).get("content_url").toString().contains(".mp3")) {
            voice++;
        }
        View row = list.getAdapter().getView(voice, null, list);
        row.findViewById(R.id.ButtonTestPlayPause).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.SeekBarTestPlay).getVisibility());
        // After play, the button's image must come from the pause drawable.
        assertEquals(R.drawable.pause_dark, shadowOf(((ImageView) row.findViewById(R.id.ButtonTestPlayPause)).getDrawable()).getCreatedFromResId());
        // leaving the app stops the clip; back on the feed, play plays it again
        MediaPlayer player = (MediaPlayer) row.getTag(R.id.ButtonTestPlayPause);
        // Pausing and stopping the activity must stop playback. After restart, a single tap must
        // play the same player again.
        shown.pause().stop();
        assertFalse(player.isPlaying());
        shown.restart().start().resume();
        row.findViewById(R.id.ButtonTestPlayPause).performClick();
        assertTrue(player.isPlaying());
        row.findViewById(R.id.ButtonTestPlayPause).performClick();
        // A second tap pauses playback and switches the icon back to play.
        assertEquals(R.drawable.play_dark, shadowOf(((ImageView) row.findViewById(R.id.ButtonTestPlayPause)).getDrawable()).getCreatedFromResId());

        home.findViewById(R.id.action_bar_button_login).performClick();
        assertEquals(Login.class.getName(), next(home).getComponent().getClassName());
        home.findViewById(R.id.action_bar_buton_register).performClick();
        assertEquals(Register.class.getName(), next(home).getComponent().getClassName());
    }

    @Test
    public void loginAndRegisterLinksAccountPickerAndPasswordToggle() {
        Login login = open(Login.class);
        login.findViewById(R.id.forgotPass).performClick();
        // Forgot-password opens the reset page as a view intent, so only its data string is
        // compared.
        assertEquals("https://app-service.example/forgetPassword", next(login).getDataString());
        login.findViewById(R.id.register).performClick();
        assertEquals(Register.class.getName(), next(login).getComponent().getClassName());

        Register register = open(Register.class);
        register.findViewById(R.id.tvTerms).performClick();
        assertEquals("https://photoshare.example/TOS", next(register).getDataString());
        // The email picker is tapped through clickLater because Register ignores early taps.
        clickLater(register, R.id.emailPicker);
        Intent picker = shadowOf(register).getNextStartedActivityForResult().intent;
        // The account name returned by the picker must be copied into the email field.
        shadowOf(register).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "erin@mail.example"));
        assertEquals("erin@mail.example", ((EditText) register.findViewById(R.id.email)).getText().toString());
        EditText password = register.findViewById(R.id.password);
        int hidden = password.getInputType();
        ((CheckBox) register.findViewById(R.id.show_password)).setChecked(true);
        // Checking show-password must change the field's input type from its hidden value.
        assertNotEquals(hidden, password.getInputType());
        clickLater(register, R.id.login);
        assertEquals(Login.class.getName(), next(register).getComponent().getClassName());
    }

    @Test
    public void profileDetailsNeedAnAdultBirthdayAndCanBeSkipped() {
        // Uses the seeded account with an incomplete profile, so the profile screen has a
        // signed-in user to edit.
        loginAs("dmitri");
        ProfileNewActivity profile = open(ProfileNewActivity.class);
        ((RadioButton) profile.findViewById(R.id.radioFemale)).setChecked(true);
        assertEquals("choice: Female", ShadowToast.getTextOfLatestToast());
        profile.findViewById(R.id.pNewDatePicker).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar young = Calendar.getInstance();
        // A birthday 17 years back is under 18, so it is rejected and the date field stays empty.
        young.add(Calendar.YEAR, -17);
        picker.updateDate(young.get(Calendar.YEAR), young.get(Calendar.MONTH), young.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Minimum age should be 18 years.", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) profile.findViewById(R.id.pNewBday)).getText().toString());
        profile.findViewById(R.id.pNewDatePicker).performClick();
        picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 0 is January and the field shows "1990/1/5".
        picker.updateDate(1990, 0, 5);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1990/1/5", ((TextView) profile.findViewById(R.id.pNewBday)).getText().toString());
        profile.findViewById(R.id.pNewSkip).performClick();
        assertEquals(ProfileImageVoiceActivity.class.getName(), next(profile).getComponent().getClassName());
        // Skip moves on to the image and voice step without saving, so the date picked above never
        // reaches the server's dob.
        assertEquals("", server.userByName("dmitri").get("dob"));

        ProfileNewMandatory mandatory = open(ProfileNewMandatory.class);
        // Back on the mandatory step leads to Login, not to the screen before it.
        mandatory.onBackPressed();
        assertEquals(Login.class.getName(), next(mandatory).getComponent().getClassName());
    }
}
