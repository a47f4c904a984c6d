/*
 * Exercises the messaging screens against the stub server. A test logs in, opens a screen from the
 * drawer or from a built intent, fills it with type, pickFollower, pickDate and pickTime, and
 * presses submit. It then checks the stored entry in server.messages() or server.outbox(), the
 * pushes queued for the recipient, and the thread or inbox rows the app shows. server.advanceClock
 * moves timed entries from pending "P" to delivered "D" and releases their pushes. PushTest's
 * helpers turn a stored push into a notification and its tap into an intent, and Contacts answers
 * contact picks with whatever row a test has set.
 */
package com.pelderio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.pelderio.fragment.FollowersAutoActivity;
import com.pelderio.fragment.FollowersFutureActivity;
import com.pelderio.fragment.MessageConversationActivity;
import com.pelderio.fragment.ReplyFutureActivity;
import com.pelderio.fragment.ReplyMessageActivity;

import app.adapter.MessageConversationAdapter;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Messages now and later: inbox, conversations, compose and reply by text and voice, scheduled messages, e-mails and SMS. */
public class MessagesTest extends AppTest {
    /**
     * One day in milliseconds: 24 × 3,600,000 = 86,400,000, used to move the server clock past a
     * schedule.
     */
    static final long DAY = 24 * 3600_000L;

    /** The phone's contacts app: rows of the data table, answered for the picked Uri. */
    public static class Contacts extends ContentProvider {
        /**
         * Default row; every column the app asks for must be a key here, because query looks each
         * projection column up in the map. data1 holds the number or address, data2 a type code
         * and display_name the name.
         */
        static final Map<String, String> ROW = Map.of("data1", "", "data2", "2", "display_name", "");
        /**
         * Tests assign a row just before they deliver a pick result, and query reads it at that
         * moment.
         */
        static Map<String, String> row = ROW;

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the Uri and selection and answers one row built from the projection, e.g.
         * projection [data1, display_name] gives one row holding the number and the name from row.
         */
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(Arrays.stream(projection).map(row::get).toArray());
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Unlike FeedTest's version, this one waits up to 15 s, because several screens start the next
     * one only after a background reply; the one-element array lets the lambda pass the intent
     * out.
     */
    static Intent started() {
        Intent[] i = new Intent[1];
        waitFor(() -> (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return i[0];
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) throws Exception {
        // Loads the activity class the intent names, so a test can follow an intent without
        // knowing its target; the unchecked cast relies on the caller's T.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static MainActivity main(String title) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Clicks the drawer entry at the title's position in main.titles, then idles the looper so
        // the click's posted work runs.
        drawer.performItemClick(null, Arrays.asList(main.titles).indexOf(title), 0);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * For drawer entries that start a separate activity: opens the activity that the entry
     * started.
     */
    static <T extends Activity> T fromDrawer(String title) throws Exception {
        main(title);
        return open(started());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Rows of a list once it shows at least n. */
    static ListAdapter rows(ListView list, int n) {
        // Waits until the list shows at least n rows.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= n);
        return list.getAdapter();
    }

    static View row(ListView list, int i) {
        // Inflates a fresh view for row i, without a convertView.
        return list.getAdapter().getView(i, null, list);
    }

    /** Taps the follower field, then taps the follower's name in the dropdown as a finger would. */
    static void pickFollower(Activity a, String name) {
        AutoCompleteTextView field = a.findViewById(R.id.autocomplete);
        // The click opens the dropdown; the wait covers the popup showing and its adapter filling.
        field.performClick();
        waitFor(() -> field.isPopupShowing() && field.getAdapter().getCount() > 0);
        // The popup is the private mPopup field of AutoCompleteTextView.
        ListView list = ((ListPopupWindow) ReflectionHelpers.getField(field, "mPopup")).getListView();
        // Idling lays out the popup's rows, so their positions can be read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(R.id.nameFollower);
            if (!tv.getText().toString().equals(name)) continue;
            int[] at = new int[2], base = new int[2];
            tv.getLocationInWindow(at);
            list.getLocationInWindow(base);
            // The tap point is the name's centre relative to the list, e.g. text at (40, 130) in
            // the window, list at (0, 100), width 200 and height 40 give (140, 50).
            float x = at[0] - base[0] + tv.getWidth() / 2f, y = at[1] - base[1] + tv.getHeight() / 2f;
            long t = SystemClock.uptimeMillis();
            // A DOWN and an UP 50 ms later at the same point form a tap, which the list turns into
            // an item click.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
            // One second of looper time lets the click's handling run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return;
        }
        // Reached only when no visible row carries the name.
        fail("no follower " + name);
    }

    static void pickDate(Activity a, Calendar c) {
        click(a, R.id.eReminderDate);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are zero-based, as updateDate expects, so they pass through unchanged.
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // Pressing OK runs the screen's date listener, which shows its refusal toasts or fills the
        // date field.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pickTime(Activity a, Calendar c) {
        click(a, R.id.eReminderTime);
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Today plus the given days at 10:30, e.g. inDays(-2) is two days ago and inDays(400) is more
     * than a year ahead.
     */
    static Calendar inDays(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, 10);
        c.set(Calendar.MINUTE, 30);
        return c;
    }

    /** Records on the screen as the microphone would (Robolectric's recorder writes no file); the clip's bytes. */
    static byte[] record(Activity a, String pathField) throws Exception {
        // With the permission granted, the tap starts recording instead of asking for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(a, R.id.StartButton);
        assertEquals("Recording...", text(a.getWindow().getDecorView(), R.id.StatusTextView));
        // Each screen keeps its output path in its own field ("outputPath", "outputFilePath"), so
        // the caller names the field.
        String path = ReflectionHelpers.getField(a, pathField);
        File f = new File(path);
        // Writes a real clip where the screen expects its recording, creating the directory first.
        f.getParentFile().mkdirs();
        byte[] clip = Files.readAllBytes(new File("stubs/media/audio/voice.mp3").toPath());
        Files.write(f.toPath(), clip);
        // Registers the path with ShadowMediaPlayer as a 3000 ms clip, so playing the recorded
        // file works.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The bytes are returned so the test can compare them with the server's copy.
        return clip;
    }

    static Map<String, String> last(List<Map<String, String>> rows) {
        return rows.get(rows.size() - 1);
    }

    /**
     * Composing a text to a follower stores it escaped, pushes a DM, and shows it decoded in the
     * thread and on top of both users' inboxes.
     */
    @Test
    public void composeSendsATextBothInboxesAndTheThreadShowDecoded() throws Exception {
        loginAs("alice");
        FollowersAutoActivity compose = fromDrawer("Compose Message");
        click(compose, R.id.submit);
        assertEquals("Please enter Text Message or Record Voice and Select a Follower", toast());
        pickFollower(compose, "Bob Stone");
        assertEquals("follower : 2", text(compose.getWindow().getDecorView(), R.id.tv_followers_sel));
        // An accented letter, quotes and a newline check that the server stores the text escaped
        // and the app shows it decoded.
        String words = "Olá Bob, \"5 pm\"\non Friday?";
        type(compose, R.id.message, words);
        click(compose, R.id.submit);
        MessageConversationActivity thread = open(started());
        assertEquals("Message Sent Successfully", toast());
        Map<String, String> sent = last(server.messages());
        // escapeJava gives the escaped form of the text, with the quotes and the newline as escape
        // sequences, and the stored field must equal it.
        assertEquals(StringEscapeUtils.escapeJava(words), sent.get("text_message"));
        assertEquals("2", sent.get("to_userid"));
        waitFor(() -> server.pushesFor("2").stream().anyMatch(p -> p.contains("\"DM\"")));
        ListView list = thread.getListView();
        // The thread must show at least 3 rows, the new message being the last.
        int n = rows(list, 3).getCount();
        View mine = row(list, n - 1);
        assertEquals(words, text(mine, R.id.textMsg));
        assertTrue(text(mine, R.id.messageDate).endsWith(", Delivered"));

        // both inboxes list the conversation with the new message on top; the hint shows on the first visit only
        for (String user : new String[] {"alice", "bobby"}) {
            loginAs(user);
            MainActivity home = main("Messages");
            assertEquals(user.equals("alice"), home.findViewById(R.id.overlay_msg).getVisibility() == View.VISIBLE);
            ListView box = home.findViewById(android.R.id.list);
            rows(box, 1);
            View top = row(box, 0);
            assertEquals(words, text(top, R.id.textMsg));
            assertEquals(user.equals("alice") ? "bobby" : "alice", text(top, R.id.usernameMsg));
        }
    }

    /**
     * A tapped inbox row opens the thread, a reply from it reaches the other user, and the reply's
     * notification opens the thread even while another one is showing.
     */
    @Test
    public void inboxRowOpensTheThreadAndAReplyReachesTheSender() throws Exception {
        loginAs("bobby");
        ListView box = main("Messages").findViewById(android.R.id.list);
        rows(box, 1);
        row(box, 0).performClick();
        Intent opened = started();
        // The row's intent carries the other party as to_userid ("1") and the viewer as
        // from_userid ("2").
        assertEquals("1", opened.getStringExtra("to_userid"));
        assertEquals("2", opened.getStringExtra("from_userid"));
        MessageConversationActivity thread = open(opened);
        rows(thread.getListView(), 2);
        assertEquals("Thanks Bob! Coffee next week?", text(row(thread.getListView(), 1), R.id.textMsg));
        ((ViewGroup) thread.findViewById(R.id.submit_layover)).getChildAt(0).performClick();
        ReplyMessageActivity reply = open(started());
        click(reply, R.id.submit);
        assertEquals("Please enter Text Message or Record Voice", toast());
        type(reply, R.id.message, "Sure, Tuesday ☕");
        click(reply, R.id.submit);
        MessageConversationActivity back = open(started());
        assertEquals("Message Sent Successfully", toast());
        Map<String, String> sent = last(server.messages());
        assertEquals("2", sent.get("from_userid"));
        assertEquals("1", sent.get("to_userid"));
        waitFor(() -> server.pushesFor("1").stream().anyMatch(p -> p.contains("\"DM\"")));
        // the push's notification opens the thread for the recipient, on both push paths
        PushTest.workInline();
        Notification note = PushTest.deliver(server.pushesFor("1").get(0));
        assertEquals("bobby has sent you a message", note.extras.getString(Notification.EXTRA_TEXT));
        // The second delivery path builds its text with two spaces before "has".
        assertEquals("bobby  has sent you a message", PushTest.deliverGcm(server.pushesFor("1").get(0)).extras.getString(Notification.EXTRA_TEXT));
        // the thread with carla is open when the push is tapped
        Intent carla = new Intent(RuntimeEnvironment.getApplication(), MessageConversationActivity.class)
                .putExtra("from_userid", "1").putExtra("to_userid", "3");
        ActivityController<MessageConversationActivity> shown = Robolectric.buildActivity(MessageConversationActivity.class, carla).setup();
        assertEquals(1, rows(shown.get().getListView(), 1).getCount());
        long later = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > later); // its paging settles
        // Pausing, delivering the tap's intent with newIntent and resuming is how an open thread
        // receives the push; it must switch from the conversation with user 3 to the one in the
        // push, which ends with the new reply.
        shown.pause().newIntent(PushTest.tap(note)).resume();
        MessageConversationActivity seen = shown.get();
        int n = rows(seen.getListView(), 3).getCount();
        assertEquals("Sure, Tuesday ☕", text(row(seen.getListView(), n - 1), R.id.textMsg));
    }

    /**
     * Composing records a voice clip, refuses to send while recording, plays it back, uploads the
     * same bytes, and the thread plays it from the media host.
     */
    @Test
    public void composeRecordsPlaysAndSendsAVoiceMessageThatPlaysInTheThread() throws Exception {
        loginAs("alice");
        FollowersAutoActivity compose = fromDrawer("Compose Message");
        click(compose, R.id.StartButton);
        // The first tap has no RECORD_AUDIO permission yet, so it only requests it.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(compose).getLastRequestedPermission().requestedPermissions[0]);
        byte[] clip = record(compose, "outputPath");
        pickFollower(compose, "Carla Ruiz");
        click(compose, R.id.submit);
        assertEquals("Please stop recording first.", toast());
        click(compose, R.id.StartButton);
        View root = compose.getWindow().getDecorView();
        assertEquals("Stopped.", text(root, R.id.StatusTextView));
        click(compose, R.id.ButtonTestPlayPause);
        assertEquals(View.VISIBLE, compose.findViewById(R.id.SeekBarTestPlay).getVisibility());
        // While playing, the button shows the pause icon.
        assertEquals(R.drawable.pause_dark, shadowOf(((android.widget.ImageView) compose.findViewById(R.id.ButtonTestPlayPause)).getDrawable()).getCreatedFromResId());
        click(compose, R.id.submit);
        waitFor(() -> ShadowToast.showedToast("Audio Uploaded successfully")); // sent off the UI thread
        ActivityController<MessageConversationActivity> shown = Robolectric.buildActivity(MessageConversationActivity.class, started()).setup();
        MessageConversationActivity thread = shown.get();
        Map<String, String> sent = last(server.messages());
        assertEquals("3", sent.get("to_userid"));
        // The stored file must be byte-for-byte the clip that record wrote.
        assertTrue(Arrays.equals(clip, server.file(sent.get("message_url"))));
        waitFor(() -> server.pushesFor("3").size() > 0);
        // the thread's voice row plays from the media host
        ShadowMediaPlayer.setCreateListener((player, shadow) -> // as a device does
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        View voice = row(thread.getListView(), rows(thread.getListView(), 1).getCount() - 1);
        assertEquals(View.VISIBLE, voice.findViewById(R.id.voiceMsg).getVisibility());
        // The thread plays from the media host followed by message_url, which is registered as a
        // 3000 ms clip.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://media.example/" + sent.get("message_url")),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        voice.findViewById(R.id.voiceMsg).performClick();
        assertEquals(View.VISIBLE, voice.findViewById(R.id.seekBar1).getVisibility());
        // leaving the app stops the clip; back on the thread, play plays it again
        shown.pause().stop();
        // MessageConversationAdapter.mediaPlayer is static, so the test reads the player's state
        // from it directly.
        assertFalse(MessageConversationAdapter.mediaPlayer.isPlaying());
        shown.restart().start().resume();
        voice.findViewById(R.id.voiceMsg).performClick();
        assertTrue(MessageConversationAdapter.mediaPlayer.isPlaying());
    }

    /**
     * A scheduled message must have a valid date, is refused when the server finds its time past,
     * stays pending with no push, and is delivered once the clock passes it.
     */
    @Test
    public void scheduledMessageIsPendingThenDeliveredWhenItsTimeComes() throws Exception {
        loginAs("alice");
        FollowersFutureActivity later = fromDrawer("Future Message");
        pickDate(later, inDays(-2));
        assertEquals("Past Dates are not allowed", toast());
        pickDate(later, inDays(400));
        assertEquals("Max 1 year is allowed", toast());
        // Both refused dates leave the date field empty.
        assertEquals("", text(later.getWindow().getDecorView(), R.id.eReminderDate));
        pickFollower(later, "Bob Stone");
        assertEquals("follower : 2", text(later.getWindow().getDecorView(), R.id.tv_followers_sel));
        type(later, R.id.message, "Happy birthday!");
        click(later, R.id.submit);
        assertEquals("Future Date should not be empty.", toast());
        // the time picked before the date still counts (slip S13)
        Calendar at = inDays(2);
        pickTime(later, at);
        pickDate(later, at);
        // a time the server finds past is refused: its message shows and the screen stays to send again
        server.advanceClock(3 * DAY);
        click(later, R.id.submit);
        waitFor(() -> "Please pick a time in the future".equals(toast()));
        assertFalse(later.isFinishing());
        // A refused submit leaves the screen open and its submit button enabled.
        assertTrue(later.findViewById(R.id.submit).isEnabled());
        server.advanceClock(-3 * DAY);
        click(later, R.id.submit);
        MessageConversationActivity thread = open(started());
        waitFor(() -> "Message scheduled".equals(toast()));
        Map<String, String> m = last(server.messages());
        assertEquals("P", m.get("statusflag"));
        // Compared to the minute: both times are divided by 60,000 ms, so seconds and milliseconds
        // do not matter.
        assertEquals(at.getTimeInMillis() / 60000, Long.parseLong(m.get("trigger")) / 60000);
        View mine = row(thread.getListView(), rows(thread.getListView(), 3).getCount() - 1);
        assertTrue(text(mine, R.id.messageDate).startsWith("Pending, "));
        assertTrue(server.pushesFor("2").isEmpty());

        // 3 days passes the 2-day schedule, so the message turns "D" and the DM push is sent.
        server.advanceClock(3 * DAY);
        assertEquals("D", last(server.messages()).get("statusflag"));
        assertEquals("DM", new JSONObject(server.pushesFor("2").get(0)).getString("notifyType"));
        loginAs("bobby");
        ListView box = main("Messages").findViewById(android.R.id.list);
        rows(box, 1);
        assertEquals("Happy birthday!", text(row(box, 0), R.id.textMsg));
    }

    /** Picks Dana Plumb's mobile number in the phone's contacts. */
    static void pickDana(FutureSMS sms) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        click(sms, R.id.pickcontact);
        // The contact pick is taken from the screen's started-for-result queue, and its type must
        // select phone entries.
        Intent pick = shadowOf(sms).getNextStartedActivityForResult().intent;
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, pick.getType());
        // Registers Contacts under the contacts authority, so the app's query of the returned data
        // Uri reaches it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Contacts.row = Map.of("data1", "+44 7700 900123", "data2", "2", "display_name", "Dana Plumb");
        // Delivers RESULT_OK with a data Uri, as the contacts app would.
        shadowOf(sms).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/7")));
    }

    /** The text of the SMS that the notification's tap opens. */
    static String smsOpenedBy(Notification note) {
        SMSConfirmationActivity ready = Robolectric.buildActivity(SMSConfirmationActivity.class, PushTest.tap(note)).setup().get();
        return text(ready.getWindow().getDecorView(), R.id.sms_msg);
    }

    /**
     * Two SMS reminders due at the same time each get a notification that opens its own text, on
     * both push paths.
     */
    @Test
    public void eachSmsNotificationOpensItsOwnSms() throws Exception {
        loginAs("alice");
        for (String text : List.of("Call the plumber", "Buy milk")) {
            FutureSMS sms = fromDrawer("Future SMS");
            type(sms, R.id.message, text);
            pickDate(sms, inDays(1));
            pickTime(sms, inDays(1));
            pickDana(sms);
            // Cleared so the previous round's toast cannot end this round's wait.
            ShadowToast.reset();
            click(sms, R.id.submit);
            waitFor(() -> "SMS reminder scheduled".equals(toast()));
        }
        // 2 days passes both next-day schedules, giving the sender two pushes.
        server.advanceClock(2 * DAY);
        List<String> pushes = server.pushesFor("1");
        PushTest.workInline();
        Notification first = PushTest.deliver(pushes.get(0)), second = PushTest.deliver(pushes.get(1));
        assertEquals("Call the plumber", smsOpenedBy(first));
        assertEquals("Buy milk", smsOpenedBy(second));
        first = PushTest.deliverGcm(pushes.get(0));
        second = PushTest.deliverGcm(pushes.get(1));
        assertEquals("Call the plumber", smsOpenedBy(first));
        assertEquals("Buy milk", smsOpenedBy(second));
    }

    /**
     * A future SMS needs a contact; at its time a push opens a confirmation screen with the
     * number, name and editable text, and that screen starts the phone's SMS app.
     */
    @Test
    public void futureSmsNeedsAContactThenPushesTheConfirmationAtItsTime() throws Exception {
        loginAs("alice");
        FutureSMS sms = fromDrawer("Future SMS");
        assertEquals(View.VISIBLE, sms.findViewById(R.id.overlay_future_sms).getVisibility());
        type(sms, R.id.message, "Call the plumber");
        Calendar at = inDays(1);
        pickDate(sms, at);
        pickTime(sms, at);
        click(sms, R.id.submit);
        assertEquals("Please select a contact.", toast());

        pickDana(sms);
        assertEquals("Dana Plumb", text(sms.getWindow().getDecorView(), R.id.contactname));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // the picker's intent
        click(sms, R.id.submit);
        // After scheduling, the screen opens the user's own thread, with to_userid "1".
        Intent own = started();
        assertEquals("1", own.getStringExtra("to_userid"));
        waitFor(() -> "SMS reminder scheduled".equals(toast()));
        Map<String, String> m = last(server.messages());
        assertEquals("+44 7700 900123", m.get("contact_no"));
        assertEquals(at.getTimeInMillis() / 60000, Long.parseLong(m.get("trigger")) / 60000);
        assertTrue(server.pushesFor("1").isEmpty());

        // 2 days passes the 1-day schedule, which releases the SMS push.
        server.advanceClock(2 * DAY);
        String push = server.pushesFor("1").get(0);
        assertEquals("SMS", new JSONObject(push).getString("notifyType"));
        PushTest.workInline();
        Notification note = PushTest.deliver(push);
        assertEquals("SMS confirmation for Dana Plumb", note.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("SMS confirmation for Dana Plumb", PushTest.deliverGcm(push).extras.getString(Notification.EXTRA_TEXT));
        Intent confirm = PushTest.tap(note);
        SMSConfirmationActivity ready = Robolectric.buildActivity(SMSConfirmationActivity.class, confirm).setup().get();
        View root = ready.getWindow().getDecorView();
        assertEquals("+44 7700 900123", text(root, R.id.sms_mob));
        assertEquals("Dana Plumb", text(root, R.id.sms_name));
        assertEquals("Call the plumber", text(root, R.id.sms_msg));
        type(ready, R.id.sms_msg, "Call the plumber now");
        // For the 20-character text the counter shows 120.
        assertEquals("120", text(root, R.id.sms_count));
        click(ready, R.id.sms_send);
        Intent send = started();
        // The send intent is an sms: Uri of the number, with the text in sms_body.
        assertEquals("sms:+44 7700 900123", send.getDataString());
        assertEquals("Call the plumber now", send.getStringExtra("sms_body"));
        assertEquals("Future SMS is ready. Please send.", toast());
    }

    /**
     * A future e-mail refuses an address without a dotted domain, takes one from the contacts
     * picker, and moves from pending to delivered once the clock passes its time.
     */
    @Test
    public void futureEmailRefusesABadAddressAndReachesTheOutboxAtItsTime() throws Exception {
        loginAs("alice");
        FutureEmail mail = fromDrawer("Future E-mail");
        type(mail, R.id.message, "Your invoice is due");
        Calendar at = inDays(5);
        pickDate(mail, at);
        pickTime(mail, at);
        type(mail, R.id.contactEmail, "dana@plumbing");
        click(mail, R.id.submit);
        assertEquals("Please enter a valid email address", toast());
        // The refused address puts nothing in the outbox.
        assertTrue(server.outbox().isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        click(mail, R.id.contactbook);
        Intent pick = shadowOf(mail).getNextStartedActivityForResult().intent;
        assertEquals(ContactsContract.CommonDataKinds.Email.CONTENT_URI, pick.getData());
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Contacts.row = Map.of("data1", "dana@mail.plumbing.example", "data2", "1", "display_name", "Dana Plumb");
        shadowOf(mail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/8")));
        assertEquals("dana@mail.plumbing.example", text(mail.getWindow().getDecorView(), R.id.contactEmail)); // a domain of three parts
        click(mail, R.id.submit);
        // The screen finishes once the e-mail is scheduled.
        waitFor(mail::isFinishing);
        assertEquals("E-mail to dana@mail.plumbing.example scheduled", toast());
        Map<String, String> e = server.outbox().get(0);
        assertEquals("P", e.get("status"));
        assertEquals(at.getTimeInMillis() / 60000, Long.parseLong(e.get("trigger")) / 60000);
        // 6 days passes the 5-day schedule, so the entry turns "D".
        server.advanceClock(6 * DAY);
        assertEquals("D", server.outbox().get(0).get("status"));
    }

    /**
     * Replying later with a voice clip refuses while recording, goes on after the screen is left
     * and reopened, and stores the same bytes as a pending message.
     */
    @Test
    public void replyLaterWaitsForTheRecordingThenSchedulesTheVoiceMessage() throws Exception {
        loginAs("bobby");
        Intent fromFollowers = new Intent(RuntimeEnvironment.getApplication(), ReplyFutureActivity.class)
                .putExtra("from_userid", "2").putExtra("to_userid", "1");
        ActivityController<ReplyFutureActivity> screen = Robolectric.buildActivity(ReplyFutureActivity.class, fromFollowers).setup();
        ReplyFutureActivity later = screen.get();
        // This screen keeps its path in outputFilePath.
        byte[] clip = record(later, "outputFilePath");
        click(later, R.id.submit);
        assertEquals("Please stop recording first.", toast());
        // leaving the screen ends the recording, so submit goes on when it is back
        screen.pause().stop().restart().start().resume();
        Calendar at = inDays(3);
        // The time is picked before the date, as in the scheduled message test.
        pickTime(later, at);
        pickDate(later, at);
        click(later, R.id.submit);
        waitFor(() -> ShadowToast.showedToast("Audio Uploaded successfully")); // sent off the UI thread
        open(started());
        Map<String, String> m = last(server.messages());
        assertEquals("P", m.get("statusflag"));
        assertEquals("1", m.get("to_userid"));
        assertTrue(Arrays.equals(clip, server.file(m.get("message_url"))));
        assertEquals(at.getTimeInMillis() / 60000, Long.parseLong(m.get("trigger")) / 60000);
    }

    /**
     * Each messaging screen's info menu opens a dialog with a non-empty message at 14 sp.
     */
    @Test
    public void infoMenusExplainEachScreen() {
        loginAs("alice");
        for (Class<? extends Activity> type : List.of(FollowersAutoActivity.class, FollowersFutureActivity.class,
                FutureEmail.class, FutureSMS.class)) {
            Activity a = Robolectric.buildActivity(type).setup().get();
            shadowOf(a).clickMenuItem(R.id.infomessage);
            android.app.AlertDialog info = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(info.isShowing());
            TextView message = info.findViewById(android.R.id.message);
            assertNotEquals("", message.getText().toString());
            // 14 sp in pixels is 14 × scaledDensity, compared within 0.01.
            assertEquals(14f * a.getResources().getDisplayMetrics().scaledDensity, message.getTextSize(), 0.01f);
        }
    }
}
