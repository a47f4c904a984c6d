/*
 * Checks that push payloads the server records for a user reach the device as notifications. A
 * user action makes the server queue a JSON payload for a target user id. The test hands that
 * payload either to the FCM messaging service directly or, by the legacy route, as a broadcast
 * whose receiver starts the GCM intent service. `posted` isolates the notification a delivery
 * adds, and `tap` recovers the intent behind it so the test can open the screen a tap would show.
 * Before each test WorkManager is replaced by an inline instance, so `workerRuns` can read the
 * state of FcmWorker jobs as soon as delivery returns.
 */
package com.pelderio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.firebase.messaging.RemoteMessage;
import com.pelderio.fragment.UserProfileActivity;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Pushes the server stores reach the device through the app's messaging services. */
public class PushTest extends AppTest {

    /** The phone starts WorkManager from the manifest's provider; here it runs its work inline. */
    @Before
    public void startWorkManager() {
        workInline();
    }

    /**
     * Registers a WorkManagerImpl as the process-wide delegate, so every later
     * WorkManager.getInstance call in the test gets this instance instead of one started from the
     * manifest.
     */
    static void workInline() {
        Context context = RuntimeEnvironment.getApplication();
        // Both executors are Runnable::run, so enqueued work and WorkManager's own bookkeeping run
        // on the calling thread instead of on background pools.
        Configuration config = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, config,
                new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
    }

    /** The notification that the push posts. */
    static Notification posted(Runnable push) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Snapshot of the notifications already shown, taken before the push runs, so earlier
        // notifications in the same test are not mistaken for the new one.
        List<Notification> before = shadowOf(manager).getAllNotifications();
        push.run();
        // A fresh ArrayList is made because removeAll below changes the list it is called on.
        List<Notification> all = new java.util.ArrayList<>(shadowOf(manager).getAllNotifications());
        all.removeAll(before);
        // If the push posted nothing, the list is empty and get(0) throws
        // IndexOutOfBoundsException, which fails the calling test.
        return all.get(0);
    }

    /**
     * Builds a new FcmFirebaseMessagingService through Robolectric's service lifecycle. It passes
     * the JSON in the RemoteMessage data map under "message", the same key the GCM route puts in
     * its extra.
     */
    static Notification deliver(String json) {
        return posted(() -> Robolectric.setupService(FcmFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("device").addData("message", json).build()));
    }

    /** The legacy path: a GCM push broadcast with the "message" extra; the service its receiver starts runs as on a phone. */
    static Notification deliverGcm(String json) {
        Application app = RuntimeEnvironment.getApplication();
        return posted(() -> {
            // setPackage limits the broadcast to the app's own receivers.
            app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("message", json));
            // Idling the main looper runs the receiver's onReceive, which is where the service
            // start recorded below must happen.
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric records started services without running them, so the intent is taken
            // from the shadow. If no service was started, push is null.
            Intent push = shadowOf(app).getNextStartedService();
            // The intent service is created with that intent and onHandleIntent is called
            // directly, so the work runs synchronously on the test thread.
            Robolectric.buildIntentService(GcmIntentService.class, push).create().get().onHandleIntent(push);
        });
    }

    static Intent tap(Notification notification) {
        // contentIntent is a PendingIntent. Its shadow exposes the wrapped Intent, which names the
        // activity a tap opens and carries its extras.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    static List<WorkInfo.State> workerRuns() {
        try {
            List<WorkInfo.State> states = new java.util.ArrayList<>();
            // Jobs are found by the FcmWorker class name used as a tag, and get() blocks on the
            // future for the list.
            for (WorkInfo info : WorkManager.getInstance(RuntimeEnvironment.getApplication())
                    .getWorkInfosByTag(FcmWorker.class.getName()).get()) {
                states.add(info.getState());
            }
            return states;
        } catch (Exception e) {
            // Any failure becomes an AssertionError, so callers, including the lambdas passed to
            // waitFor, need no checked exceptions and the test fails.
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the follow flow end to end: a user follows user "4", the resulting payload is delivered
     * by both routes, and the notification's tap opens that user's followers list.
     */
    @Test
    public void followShowsNotificationThatOpensFollowers() throws Exception {
        // a first push without data shows nothing
        Robolectric.setupService(FcmFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("device").build());
        // Checked before any login: a message with no data must not post a notification.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        loginAs("carla");
        Intent profile = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class).putExtra("user_id", "4");
        UserProfileActivity screen = Robolectric.buildActivity(UserProfileActivity.class, profile).setup().get();
        // Waits until the profile of user "4" has loaded and offers "Follow", meaning the
        // signed-in user does not follow them yet.
        waitFor(() -> ((android.widget.Button) screen.findViewById(R.id.userProfileButton)).getText().toString().equals("Follow"));
        screen.findViewById(R.id.userProfileButton).performClick();
        // The follow click makes the server queue exactly one payload for user "4". The poll is
        // needed because the request is asynchronous.
        waitFor(() -> server.pushesFor("4").size() == 1);
        Notification n = deliver(server.pushesFor("4").get(0));
        // The exact comparison keeps the two spaces after the name.
        assertEquals("carla  has started following you", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(FollowersActivity.class.getName(), tap(n).getComponent().getClassName());
        // Switches the stored session to another seeded account before launching FollowersActivity
        // with the saved tap intent.
        loginAs("dmitri");
        FollowersActivity followers = Robolectric.buildActivity(FollowersActivity.class, tap(n)).setup().get();
        waitFor(() -> followers.getListView().getCount() == 1);
        assertEquals("carla", ((Map<?, ?>) followers.getListView().getAdapter().getItem(0)).get("username"));
        // The FCM delivery above must have left exactly one FcmWorker job, and it must have
        // succeeded.
        waitFor(() -> workerRuns().equals(List.of(WorkInfo.State.SUCCEEDED)));

        // The same stored payload sent by the legacy broadcast route must give an equal
        // notification, posted on the "Follow" channel.
        Notification legacy = deliverGcm(server.pushesFor("4").get(0));
        assertEquals("Follow", legacy.getChannelId());
        assertEquals("carla  has started following you", legacy.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(FollowersActivity.class.getName(), tap(legacy).getComponent().getClassName());
    }

    @Test
    public void aNewTokenReachesTheServerForTheSignedInUser() {
        loginAs("alice");
        Robolectric.setupService(FcmFirebaseMessagingService.class).onNewToken("token-1");
        // The token passed to onNewToken must end up on the signed-in user's server record. The
        // upload is asynchronous, hence the poll.
        waitFor(() -> "token-1".equals(server.userByName("alice").get("token")));
    }

    @Test
    public void likeAndFavouriteShowNotificationsThatOpenMain() {
        // A FeedTest instance is pointed at this test's server, so its helpers and this test read
        // and write the same stub data.
        FeedTest feed = new FeedTest();
        feed.server = server;
        feed.openMain("bobby");
        ListView list = feed.tab(0);
        FeedTest.click(FeedTest.row(list, "104"), R.id.likeShoot);
        FeedTest.click(FeedTest.row(list, "104"), R.id.favoriteShoot);
        // Liking and favouriting row "104" queue two payloads for user "1", read below in that
        // order: like first, then favourite.
        waitFor(() -> server.pushesFor("1").size() == 2);
        Notification like = deliver(server.pushesFor("1").get(0));
        assertEquals("bobby has liked a shoot by you.", like.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), tap(like).getComponent().getClassName());
        Notification favourite = deliver(server.pushesFor("1").get(1));
        assertEquals("bobby added a shoot to favourites.", favourite.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), tap(favourite).getComponent().getClassName());
        // Each FCM delivery adds one FcmWorker job, so two deliveries must leave two succeeded
        // runs.
        waitFor(() -> workerRuns().equals(List.of(WorkInfo.State.SUCCEEDED, WorkInfo.State.SUCCEEDED)));
    }
}
