/*
 * Drives the profile, report, full-screen image, comment list and comment form screens under
 * Robolectric against `server`, each after loginAs has set the session. Helpers open screens from
 * intents, read a comment row's data map and its freshly bound view from the list adapter, and
 * poll for replies that arrive off the UI thread. waitTicking also advances the main looper's
 * clock on every poll, for replies the screens apply after a delay. ShadowMediaPlayer is scripted
 * so each clip's length is known before a player opens it. speak writes chosen bytes into
 * AddVoiceComment's private recording file, so the upload sends known audio.
 */
package com.pelderio.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelderio.fragment.UserProfileActivity;
import com.pelderio.fragment.VoicecommentsActivity;
import com.pelderio.helper.SessionManager;

import app.adapter.VoiceCommentsAdapter;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Profiles (follow, voice intro, picture, report) and comment threads (list, text and voice posts, replies, row actions). */
public class ProfileCommentsTest extends AppTest {

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // The intent's extras become the screen's own intent, and setup runs it to the resumed
        // state.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A profile screen once its data, fetched off the UI thread, is shown. */
    static UserProfileActivity profile(String userId) {
        UserProfileActivity screen = open(UserProfileActivity.class, new Intent().putExtra("user_id", userId));
        // The profile is fetched off the UI thread and the name field starts empty, so a non-empty
        // name means the data has been shown.
        waitFor(() -> !text(screen, R.id.userProfilename).isEmpty());
        return screen;
    }

    static VoicecommentsActivity comments(String id, String type, int rows) {
        VoicecommentsActivity list = open(VoicecommentsActivity.class,
                new Intent().putExtra("article_id", id).putExtra("itemtype", type));
        // Waits for an exact row count, so rows must match the thread's size after loading or the
        // wait is never satisfied.
        waitFor(() -> list.getListView().getAdapter() != null && list.getListView().getAdapter().getCount() == rows);
        return list;
    }

    /** The comment shown in a row: its map and its view. */
    static Map<?, ?> item(VoicecommentsActivity list, int i) {
        // The adapter's items are maps of comment fields, such as comment_id, depth, text,
        // voiceortext and parentid, as the tests read them.
        return (Map<?, ?>) list.getListView().getAdapter().getItem(i);
    }

    static View row(VoicecommentsActivity list, int i) {
        ListView lv = list.getListView();
        // Passing a null convertView inflates and binds a new row each call, so earlier rows stay
        // separate views with their own listeners.
        return lv.getAdapter().getView(i, null, lv);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        // Reads through the decor view, so it finds views anywhere in the window.
        return text(a.getWindow().getDecorView(), id);
    }

    /** Waits while the clock runs, for replies applied after a delay. */
    static void waitTicking(BooleanSupplier condition) {
        waitFor(() -> {
            // Each poll moves the clock 100 ms; plain waitFor never runs posts that are delayed,
            // so their results would never appear.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    static Intent next(Activity a) {
        // Removes the intent from the queue, so a second call returns the next started screen or
        // null.
        return shadowOf(a).getNextStartedActivity();
    }

    static Intent nextFromApp() {
        // Rows in the comment adapter start screens through the application context, so their
        // intents are only in this queue.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void profileShowsServerDataAndFollowToggles() {
        loginAs("carla");
        UserProfileActivity p = profile("2");
        assertEquals("Bob Stone", text(p, R.id.userProfilename));
        assertEquals("Leeds", text(p, R.id.userProfileCity));
        assertEquals("United Kingdom", text(p, R.id.userProfileCountry));
        assertEquals("Guitar, code and long walks", text(p, R.id.userProfileIntro));
        assertEquals("1", text(p, R.id.userProfileFollowerCount));
        assertEquals("2", text(p, R.id.userProfileFollowingCount));
        assertEquals("5", text(p, R.id.userProfileShootCount));
        // This link is built from the profile's username; its click is tested in
        // publicLinkAndReportChecksEachFieldThenStoresIt.
        assertEquals("https://app.example/bobby", text(p, R.id.publicURL));
        assertEquals("Follow", text(p, R.id.userProfileButton));

        p.findViewById(R.id.userProfileButton).performClick();
        // The follow reply is applied after a delay, so the clock has to run before the button
        // label flips.
        waitTicking(() -> "Unfollow".equals(text(p, R.id.userProfileButton)));
        assertEquals("You have started following", toast());
        // User "3" is the signed-in account here and "2" is the profile being viewed.
        assertTrue(server.follows("3", "2"));
        waitFor(() -> server.pushesFor("2").size() == 1);
        String push = server.pushesFor("2").get(0);
        // The payload is passed as the failure message, so a wrong push shows its JSON.
        assertTrue(push, push.contains("\"notifyType\":\"Following\"") && push.contains("\"fmusername\":\"carla\""));

        UserProfileActivity again = profile("2");
        // A reloaded profile shows the follower count raised by one and the button already set to
        // Unfollow.
        assertEquals("2", text(again, R.id.userProfileFollowerCount));
        assertEquals("Unfollow", text(again, R.id.userProfileButton));
        again.findViewById(R.id.userProfileButton).performClick();
        waitTicking(() -> "Follow".equals(text(again, R.id.userProfileButton)));
        assertEquals("Unfollowed", toast());
        assertFalse(server.follows("3", "2"));
        // Unfollowing brings the count back to its starting value of 1.
        assertEquals("1", text(profile("2"), R.id.userProfileFollowerCount));
    }

    @Test
    public void ownProfileHidesFollowAndReportAndIncompleteProfileCannotFollow() {
        loginAs("alice");
        UserProfileActivity own = profile("1");
        assertEquals("Alice Green", text(own, R.id.userProfilename));
        assertEquals(View.GONE, own.findViewById(R.id.userProfileButton).getVisibility());
        // On your own profile, both the follow button and the report flag are hidden.
        assertEquals(View.GONE, own.findViewById(R.id.flag).getVisibility());

        loginAs("dmitri");
        // Marking the profile details as incomplete makes the follow click refuse with a toast,
        // and no follow is stored.
        new SessionManager(RuntimeEnvironment.getApplication()).setDetailsStatus("n");
        UserProfileActivity other = profile("2");
        assertEquals(View.VISIBLE, other.findViewById(R.id.flag).getVisibility());
        other.findViewById(R.id.userProfileButton).performClick();
        assertEquals("Please complete your profile to follow this user.", toast());
        assertFalse(server.follows("4", "2"));

        // a profile the server does not know still shows the screen, and its picture opens
        UserProfileActivity unknown = open(UserProfileActivity.class, new Intent().putExtra("user_id", "99"));
        // The server does not know user "99", so the public link falls back to its base address
        // with no username after it; this means the load has finished.
        waitFor(() -> "https://app.example/".equals(text(unknown, R.id.publicURL)));
        unknown.findViewById(R.id.userProfilePpic).performClick();
        assertEquals(ImageOnlyActivity.class.getName(), next(unknown).getComponent().getClassName());
    }

    @Test
    public void voiceIntroPlaysAndPauses() {
        // The duration of 65000 ms must be registered before the profile's player opens this
        // source; it later shows as 01:05.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://files.example/audio/voice.mp3"),
                new ShadowMediaPlayer.MediaInfo(65000, 0));
        loginAs("carla");
        UserProfileActivity p = profile("2");
        assertEquals(View.GONE, p.findViewById(R.id.mediaTime).getVisibility());
        // Calls made in the wrong player state now behave as on a device, instead of the shadow's
        // default.
        shadowOf(p.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a device does
        p.findViewById(R.id.userProfileVoiceIntro).performClick();
        assertTrue(p.mediaPlayer.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(View.VISIBLE, p.findViewById(R.id.mediaTime).getVisibility());
        // After 2500 ms of clock, the elapsed time of 2500 ms shows as 00:02, with the partial
        // second dropped, out of 65000 ms shown as 01:05.
        assertEquals("00:02 / 01:05", text(p, R.id.mediaTime));
        p.findViewById(R.id.userProfileVoiceIntro).performClick();
        // A second tap on the same button pauses the clip that the first tap started.
        assertFalse(p.mediaPlayer.isPlaying());
    }

    @Test
    public void profilePictureOpensFullScreen() throws Exception {
        loginAs("carla");
        UserProfileActivity p = profile("2");
        // The picture is loaded off the UI thread; it is awaited so that the click sees a loaded
        // image.
        waitFor(() -> ((ImageView) p.findViewById(R.id.userProfilePpic)).getDrawable() instanceof BitmapDrawable);
        p.findViewById(R.id.userProfilePpic).performClick();
        Intent full = next(p);
        assertEquals(ImageOnlyActivity.class.getName(), full.getComponent().getClassName());
        assertEquals("3", full.getStringExtra("content_id"));
        // The full-screen screen gets both the content id and the image path it should load.
        assertEquals("users/bobby.png", full.getStringExtra("image_path"));

        ImageOnlyActivity image = open(ImageOnlyActivity.class, full);
        ImageView view = image.findViewById(R.id.imageView);
        waitFor(() -> view.getDrawable() instanceof BitmapDrawable);
        image.findViewById(R.id.goBack).performClick();
        // goBack finishes the screen directly, with no new screen started.
        assertTrue(image.isFinishing());

        open(ImageOnlyActivity.class, new Intent().putExtra("content_id", "").putExtra("image_path", "shoots/s1.png"));
        // An empty content_id is refused when the screen opens, even though an image path is
        // given.
        assertEquals("No image", toast());
    }

    @Test
    public void publicLinkAndReportChecksEachFieldThenStoresIt() {
        loginAs("carla");
        UserProfileActivity p = profile("2");
        p.findViewById(R.id.publicURL).performClick();
        Intent browse = next(p);
        // The public link opens a plain ACTION_VIEW intent with the link as its data, which a
        // browser handles.
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://app.example/bobby", browse.getDataString());
        p.findViewById(R.id.flag).performClick();
        // The flag starts ReportUser with the profile's intent extras, which its checks and
        // message use.
        ReportUser report = open(ReportUser.class, next(p));

        View submit = report.findViewById(R.id.rp_submit);
        submit.performClick();
        // The check for the report type runs before any field is read.
        assertEquals("Please select either Abusive or Block user option.", toast());
        ((RadioButton) report.findViewById(R.id.radioAbusive)).setChecked(true);
        VisitorLoginRegisterTest.type(report, R.id.rp_fullname, "Carla");
        VisitorLoginRegisterTest.type(report, R.id.rp_mobile, "+34 600 000 000");
        submit.performClick();
        // Fields are checked one at a time, and email comes before the full name: here the name
        // "Carla" passes this step and the missing email is reported.
        assertEquals("Enter valid email!", error(report, R.id.rp_email));
        VisitorLoginRegisterTest.type(report, R.id.rp_email, "carla@mail.example");
        submit.performClick();
        // A single word does not pass as a full name.
        assertEquals("Please enter full name", error(report, R.id.rp_fullname));
        VisitorLoginRegisterTest.type(report, R.id.rp_fullname, "Carla Ruiz");
        VisitorLoginRegisterTest.type(report, R.id.rp_mobile, "");
        submit.performClick();
        assertEquals("Please provide valid mobile number!", error(report, R.id.rp_mobile));
        VisitorLoginRegisterTest.type(report, R.id.rp_mobile, "+34 600 000 000");
        submit.performClick();
        assertEquals("Enter details!", error(report, R.id.rp_details));
        // No request is sent until every field passes.
        assertTrue(server.reports().isEmpty());

        VisitorLoginRegisterTest.type(report, R.id.rp_details, "Insults in comments");
        submit.performClick();
        waitFor(report::isFinishing);
        assertEquals("Thank you for reporting.", toast());
        // The confirmation message names the reported username, taken from the intent.
        assertEquals("Thank you for reporting bobby. We will review it.", text(report, R.id.rp_msg));
        Map<String, String> stored = server.reports().get(0);
        assertEquals("2", stored.get("against_uid"));
        assertEquals("3", stored.get("current_userid"));
        // "A" is the type stored when the Abusive option is checked.
        assertEquals("A", stored.get("user_type"));
        assertEquals("Insults in comments", stored.get("details"));

        // a report the server refuses shows its message and keeps the form open
        ReportUser refused = open(ReportUser.class, new Intent().putExtra("userid", "99").putExtra("username", "nobody"));
        ((RadioButton) refused.findViewById(R.id.radioAbusive)).setChecked(true);
        VisitorLoginRegisterTest.type(refused, R.id.rp_fullname, "Carla Ruiz");
        VisitorLoginRegisterTest.type(refused, R.id.rp_email, "carla@mail.example");
        VisitorLoginRegisterTest.type(refused, R.id.rp_mobile, "+34 600 000 000");
        VisitorLoginRegisterTest.type(refused, R.id.rp_details, "Insults in comments");
        refused.findViewById(R.id.rp_submit).performClick();
        // The server's refusal text replaces the message area, and the form stays open so it can
        // be sent again.
        waitFor(() -> "Unknown user".equals(text(refused, R.id.rp_msg)));
        assertFalse(refused.isFinishing());
    }

    static String error(Activity a, int id) {
        // String.valueOf turns a missing error into "null", so the assertion message says so
        // instead of failing with a NullPointerException.
        return String.valueOf(((TextView) a.findViewById(id)).getError());
    }

    @Test
    public void commentThreadListsInOrderWithDepth() {
        loginAs("alice");
        VoicecommentsActivity list = comments("101", "S", 3);
        // The server gives the thread in display order: a reply comes right after its parent, with
        // depth 1.
        String[] ids = {"301", "302", "303"}, depths = {"0", "1", "0"};
        for (int i = 0; i < 3; i++) {
            assertEquals(ids[i], item(list, i).get("comment_id"));
            assertEquals(depths[i], item(list, i).get("depth"));
        }
        View first = row(list, 0), reply = row(list, 1), voice = row(list, 2);
        assertEquals("bobby", text(first, R.id.username));
        assertEquals("Beautiful colours", text(first, R.id.commentText));
        // Depth is shown as extra start padding, so a reply sits further in than its parent.
        assertTrue(reply.getPaddingStart() > first.getPaddingStart());
        // only the signed-in user's own comment offers delete; only the voice comment a player
        assertEquals(View.GONE, first.findViewById(R.id.deleteComment).getVisibility());
        // Row 1 is the signed-in user's own comment, so it is the only one with a delete button.
        assertEquals(View.VISIBLE, reply.findViewById(R.id.deleteComment).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.voiceMsg).getVisibility());
        assertEquals(View.VISIBLE, voice.findViewById(R.id.voiceMsg).getVisibility());
        // A voice comment shows its player in place of the text view.
        assertEquals(View.GONE, voice.findViewById(R.id.commentText).getVisibility());

        shadowOf(list).clickMenuItem(R.id.infomessage);
        assertEquals("Comments Info", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        VoicecommentsActivity empty = open(VoicecommentsActivity.class,
                new Intent().putExtra("article_id", "102").putExtra("itemtype", "S"));
        TextView emptyView = empty.findViewById(android.R.id.empty);
        // An empty thread shows the comment_land string in the list's empty view instead of rows.
        waitFor(() -> emptyView.getText().toString().equals(empty.getString(R.string.comment_land)));
        assertEquals(0, empty.getListView().getCount());
    }

    @Test
    public void postTextCommentAndNestedReply() {
        loginAs("alice");
        VoicecommentsActivity list = comments("101", "S", 3);
        ViewGroup screen = (ViewGroup) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        // The add button is the last child of the screen's root layout, and it opens a plain
        // comment.
        screen.getChildAt(screen.getChildCount() - 1).performClick();
        Intent add = next(list);
        assertEquals("defaultcomment", add.getStringExtra("buttonval"));
        AddVoiceComment form = open(AddVoiceComment.class, add);
        form.findViewById(R.id.submit).performClick();
        // Empty text is refused locally, with no request sent.
        assertEquals("Please enter Some Text.", toast());
        // Non-ASCII text and a backslash are used to show the text reaches the server and comes
        // back unchanged.
        VisitorLoginRegisterTest.type(form, R.id.message, "Olá \\o/ light");
        form.findViewById(R.id.submit).performClick();
        waitFor(form::isFinishing);
        assertEquals("Comment Posted Successfully", toast());
        list = comments("101", "S", 4);
        // A new top-level comment is listed last, after the existing ones.
        assertEquals("Olá \\o/ light", text(row(list, 3), R.id.commentText));
        assertEquals("alice", text(row(list, 3), R.id.username));

        // a reply to the reply (depth 1) comes right after it, one level deeper
        row(list, 1).findViewById(R.id.reply).performClick();
        Intent reply = nextFromApp();
        // The reply click shows the new depth and the parent's hierarchy string in a toast; the
        // same values are passed as extras below.
        assertEquals("2 reply00001.00001", toast());
        assertEquals("replytouseronly", reply.getStringExtra("buttonval"));
        assertEquals("2", reply.getStringExtra("depth"));
        // The extra is named "hierrarchy", and AddVoiceComment reads it under that name.
        assertEquals("00001.00001", reply.getStringExtra("hierrarchy"));
        form = open(AddVoiceComment.class, reply);
        VisitorLoginRegisterTest.type(form, R.id.message, "Deeper");
        form.findViewById(R.id.submit).performClick();
        waitFor(form::isFinishing);
        list = comments("101", "S", 5);
        // The reply sorts right after its parent, comment 302 at index 1, so it lands at index 2
        // and pushes the later top-level comment down.
        assertEquals("Deeper", item(list, 2).get("text"));
        assertEquals("2", item(list, 2).get("depth"));
        assertEquals("Y", item(list, 2).get("nested"));
        assertEquals("302", item(list, 2).get("parentid"));

        loginAs("dmitri");
        new SessionManager(RuntimeEnvironment.getApplication()).setDetailsStatus("n");
        VoicecommentsActivity refused = comments("101", "S", 5);
        // addVoiceComment is called directly with a null view; with incomplete details, it only
        // shows the comment_default prompt.
        refused.addVoiceComment(null);
        assertEquals(refused.getString(R.string.comment_default), toast());
    }

    @Test
    public void recordAndUploadVoiceComments() throws Exception {
        loginAs("alice");
        AddVoiceComment form = open(AddVoiceComment.class, new Intent().putExtra("article_id", "201")
                .putExtra("itemtype", "P").putExtra("buttonval", "defaultcomment"));
        shadowOf(form).clickMenuItem(R.id.infomessage);
        assertEquals("Voice Comment Info", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        View mic = form.findViewById(R.id.StartButton);
        mic.performClick();
        // The first tap without permission only requests RECORD_AUDIO and does not record.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(form).getLastRequestedPermission().requestedPermissions[0]);
        mic.performClick();
        // A tap while the permission is still denied shows the rationale dialog instead of asking
        // again.
        assertEquals("Need Microphone Permission", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        // Known bytes from the server are used, so the uploaded file can be compared byte for
        // byte.
        byte[] voice = server.file("audio/voice.mp3");
        mic.performClick();
        assertEquals("Recording...", text(form, R.id.StatusTextView));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // The timer counts down in whole seconds while recording.
        assertEquals("27", text(form, R.id.timer));
        // The recording file must hold the bytes before the stop tap, because that tap uploads the
        // file.
        speak(form, voice);
        mic.performClick();
        // The upload runs off the UI thread; only after its toast does the form finish.
        waitFor(() -> "Audio Uploaded successfully".equals(toast())); // sent off the UI thread
        assertTrue(form.isFinishing());
        // The form starts the comment list when it finishes, and this builds that list from its
        // intent.
        VoicecommentsActivity list = open(VoicecommentsActivity.class, next(form));
        waitFor(() -> list.getListView().getAdapter() != null && list.getListView().getCount() == 2);
        assertEquals("V", item(list, 1).get("voiceortext"));
        // The stored voice comment's URL points at a file equal to what was written by speak.
        assertArrayEquals(voice, server.file((String) item(list, 1).get("comment_url")));

        // a reply recorded until the time runs out is uploaded by itself, under its parent
        row(list, 0).findViewById(R.id.reply).performClick();
        AddVoiceComment reply = open(AddVoiceComment.class, nextFromApp());
        reply.findViewById(R.id.StartButton).performClick();
        speak(reply, voice);
        // After 31 seconds, the countdown has run out; that stops the recording and uploads it
        // with no second tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("Time's up!", text(reply, R.id.timer));
        waitFor(reply::isFinishing);
        VoicecommentsActivity after = comments("201", "P", 3);
        // The reply is listed at index 1, right under its parent at index 0, with depth 1.
        assertEquals("1", item(after, 1).get("depth"));
        assertEquals("V", item(after, 1).get("voiceortext"));
    }

    @Test
    public void failedUploadKeepsTheRecordingToPlayAndSeek() throws Exception {
        loginAs("alice");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The server refuses uploads for article "999", so the recording stays on the form.
        AddVoiceComment form = open(AddVoiceComment.class, new Intent().putExtra("article_id", "999")
                .putExtra("itemtype", "S").putExtra("buttonval", "defaultcomment"));
        View mic = form.findViewById(R.id.StartButton), play = form.findViewById(R.id.ButtonTestPlayPause);
        // The play button stays hidden until a recording exists.
        assertEquals(View.GONE, play.getVisibility());
        mic.performClick();
        speak(form, server.file("audio/voice.mp3"));
        mic.performClick();
        waitFor(() -> "Audio Uploading Failed".equals(toast()));
        assertFalse(form.isFinishing());
        // A failed upload leaves the recorder stopped and the form open, with the file still there
        // to play.
        assertEquals("Stopped.", text(form, R.id.StatusTextView));

        // Every source now reports a 5000 ms clip, so the recording file can be played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        play.performClick();
        SeekBar seek = form.findViewById(R.id.SeekBarTestPlay);
        assertEquals(View.VISIBLE, seek.getVisibility());
        seek.setProgress(40);
        // The touch-down on the bar makes the form act on the progress value set above, before the
        // clock runs.
        seek.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // After the seek and 1.5 s of playback, the label reads 00:03 of the 5000 ms clip.
        assertEquals("00:03 / 00:05", text(form, R.id.mediaTime));
    }

    /** Writes what the microphone would have recorded to the screen's recording file. */
    static void speak(AddVoiceComment form, byte[] sound) throws Exception {
        // Reads the private field by name, so renaming recordingPath in AddVoiceComment breaks
        // this helper.
        Field path = AddVoiceComment.class.getDeclaredField("recordingPath");
        path.setAccessible(true);
        File file = new File((String) path.get(form));
        // The recorder has not created the file or its folder under Robolectric, so the folders
        // are made first.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), sound);
    }

    @Test
    public void commentRowVotesPlaysAndDeletesOwnComment() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://media.example/audio/voice.mp3"),
                new ShadowMediaPlayer.MediaInfo(4000, 0));
        // Every player created from here on behaves as on a device in invalid states, including
        // the adapter's player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> // as a device does
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        loginAs("alice");
        ActivityController<VoicecommentsActivity> shown = Robolectric.buildActivity(VoicecommentsActivity.class,
                new Intent().putExtra("article_id", "101").putExtra("itemtype", "S")).setup();
        VoicecommentsActivity list = shown.get();
        waitFor(() -> list.getListView().getAdapter() != null && list.getListView().getAdapter().getCount() == 3);
        View first = row(list, 0);
        // The like toggles: with an existing like, the click removes it and the count drops to 0,
        // yet the toast still says the like was saved.
        first.findViewById(R.id.likeComment).performClick(); // alice had liked it: the like is taken back
        waitFor(() -> " Like Saved ".equals(toast()));
        assertEquals("0", text(first, R.id.likeCountComment));
        first.findViewById(R.id.likeComment).performClick();
        waitFor(() -> "1".equals(text(first, R.id.likeCountComment)));
        first.findViewById(R.id.dislikeComment).performClick();
        waitFor(() -> " Dislike Saved ".equals(toast()));
        // The dislike count is checked in the row's data map, which the adapter updates along with
        // the view.
        assertEquals("1", item(list, 0).get("dislikes"));
        first.findViewById(R.id.offensiveComment).performClick();
        waitFor(() -> "1".equals(text(first, R.id.offensiveCountComment)));
        assertEquals(" Offensive Saved ", toast());
        first.findViewById(R.id.username).performClick();
        // Tapping a username starts that user's profile through the application context.
        assertEquals("2", nextFromApp().getStringExtra("user_id"));

        View voice = row(list, 2);
        voice.findViewById(R.id.voiceMsg).performClick();
        // The adapter keeps one static player, shared by every voice row.
        assertTrue(VoiceCommentsAdapter.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, voice.findViewById(R.id.mediaTime).getVisibility());
        // leaving the app stops the clip; back on the comments, play plays it again
        shown.pause().stop();
        assertFalse(VoiceCommentsAdapter.mediaPlayer.isPlaying());
        // After the activity is brought back, the same row's play tap starts the clip again.
        shown.restart().start().resume();
        voice.findViewById(R.id.voiceMsg).performClick();
        assertTrue(VoiceCommentsAdapter.mediaPlayer.isPlaying());
        // closing the screen stops and frees that clip, though other rows were bound after it
        MediaPlayer playing = VoiceCommentsAdapter.mediaPlayer;
        // Binds another row after playback has started; releasePlayer must still end the player
        // that is playing.
        row(list, 0);
        ((VoiceCommentsAdapter) list.getListAdapter()).releasePlayer();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());

        View own = row(list, 1);
        own.findViewById(R.id.deleteComment).performClick();
        // The delete reply is applied after a delay, so the clock has to run.
        waitTicking(() -> "Comment Deleted".equals(toast()));
        own.findViewById(R.id.deleteComment).performClick();
        // Deleting the same comment again is refused by the server, since it no longer exists.
        waitTicking(() -> "Something Wrong".equals(toast()));
        SwipeRefreshLayout pull = list.findViewById(R.id.pullToRefreshVC);
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener
        // field is read and called.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        waitFor(() -> list.getListView().getCount() == 2);
        // After the refresh, comment 302 is gone and 303 moves up to index 1.
        assertEquals("303", item(list, 1).get("comment_id"));

        // the list still shows the deleted comment: a reply to it is refused and the form stays
        own.findViewById(R.id.reply).performClick();
        AddVoiceComment form = open(AddVoiceComment.class, nextFromApp());
        VisitorLoginRegisterTest.type(form, R.id.message, "Too late");
        View submit = form.findViewById(R.id.submit);
        submit.performClick();
        // The submit button is turned off while the request runs and turned on again after the
        // refusal.
        waitFor(submit::isEnabled);
        assertFalse(form.isFinishing());
        // The thread still has two comments, so the refused reply was not stored.
        assertEquals(2, comments("101", "S", 2).getListView().getCount());
    }
}
