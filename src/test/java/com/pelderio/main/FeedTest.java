/*
 * Drives MainActivity's feed against the stub server. openMain logs a seeded user in and builds
 * the activity; tab switches the ViewPager and waits until that tab's list fragment has left its
 * loading text; row, click and text act on one adapter row. Most actions answer with a toast from
 * a background task, so click waits for a toast and then settle lets later posts arrive before
 * anything is compared. Paging is driven by calling the list's scroll listener directly, refresh
 * by calling the SwipeRefreshLayout's private listener, and started reads the next intent the
 * application launched to check which screen a tap opened.
 */
package com.pelderio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.pelderio.activity.search.HomeSearchActivity;
import com.pelderio.fragment.MainPagerFragment;
import com.pelderio.fragment.UserProfileActivity;
import com.pelderio.fragment.VoicecommentsActivity;
import com.pelderio.helper.SessionManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's feed: its five tabs, every row action, the media screens and the hashtag search. */
public class FeedTest extends AppTest {

    /**
     * Set by openMain and replaced whenever a test builds a new MainActivity; tab reads the pager
     * and fragments from this field.
     */
    MainActivity main;

    MainActivity openMain(String username) {
        loginAs(username);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return main;
    }

    /** Shows a tab and waits for its first page. */
    ListView tab(int position) {
        ViewPager pager = main.findViewById(R.id.viewPager);
        pager.setCurrentItem(position, false);
        Fragment host = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<position>",
        // so the tab's fragment is found by this tag; the wait covers the time before it is
        // attached after setCurrentItem.
        String tag = "android:switcher:" + R.id.viewPager + ":" + position;
        waitFor(() -> host.getChildFragmentManager().findFragmentByTag(tag) != null);
        ListView list = ((ListFragment) host.getChildFragmentManager().findFragmentByTag(tag)).getListView();
        // The empty view sits two levels up: the list's parent is the SwipeRefreshLayout, and that
        // layout's parent holds android.R.id.empty.
        TextView empty = ((View) list.getParent().getParent()).findViewById(android.R.id.empty);
        // The fragment shows "Loading..." in the empty view until its first reply is handled, so
        // any other text means the first page, even an empty one, has arrived.
        waitFor(() -> !"Loading...".contentEquals(empty.getText()));
        return list;
    }

    static List<String> ids(ListView list) {
        List<String> ids = new ArrayList<>();
        // A list with no adapter yet gives an empty result instead of failing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            ids.add(((Map<?, ?>) list.getAdapter().getItem(i)).get("content_id").toString());
        }
        return ids;
    }

    static View row(ListView list, String contentId) {
        // Passing null as convertView inflates a fresh row for that item; the id must be present
        // in the list.
        return list.getAdapter().getView(ids(list).indexOf(contentId), null, list);
    }

    /** Runs the looper a while: for replies posted with a delay, and to see that nothing more comes. */
    static void settle() {
        // 20 rounds of 50 ms looper time plus 20 ms real sleep: about 1 s of looper time and 0.4 s
        // of wall time.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static String click(View row, int id) {
        // Clearing first means a toast from an earlier action cannot be taken as this action's
        // reply.
        ShadowToast.reset();
        row.findViewById(id).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null); // replies arrive off the UI thread
        settle();
        return ShadowToast.getTextOfLatestToast();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void pull(ListView list) throws Exception {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) list.getParent();
        // The listener has no getter, so reflection reads SwipeRefreshLayout's private mListener
        // and calls onRefresh as a swipe would; this depends on the field keeping that name.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
    }

    static Intent started() {
        // Each call takes one intent off the application's queue, so calls return intents in the
        // order they were started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Like, favourite, dislike, flag and reshoot another user's shoot on one row, as its tab's listeners do. */
    void actOnOthersShoot(ListView list, String contentId, String ownerId) {
        // The counts asserted below need a shoot with 0 likes, favourites, flags and reshoots, and
        // each toggle (like, dislike) is pressed twice to return to where it started; ownerId must
        // be the poster's id, since the like and favourite pushes are looked for in that user's
        // queue.
        View row = row(list, contentId);
        assertEquals("Liked", click(row, R.id.likeShoot));
        assertEquals("1", text(row, R.id.likeCountShoot));
        // The server sends the push off the UI thread, so the test waits for it instead of
        // checking once.
        waitFor(() -> server.pushesFor(ownerId).toString().contains("\"LIKE\""));
        assertEquals("Unliked", click(row, R.id.likeShoot));
        assertEquals("0", text(row, R.id.likeCountShoot));
        assertEquals(" Added to Favourites", click(row, R.id.favoriteShoot));
        assertEquals("1", text(row, R.id.favCountShoot));
        waitFor(() -> server.pushesFor(ownerId).toString().contains("\"FAV\""));
        assertEquals(" Disliked", click(row, R.id.dislikeShoot));
        assertEquals(" Dislike removed!", click(row, R.id.dislikeShoot));
        ShadowToast.reset();
        // Instead of click, which returns the first toast, this waits for the saved text itself,
        // so any other toast shown first does not end the wait.
        row.findViewById(R.id.offensiveShoot).performClick();
        waitFor(() -> " Offensive Saved ".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", text(row, R.id.offensiveCountShoot));
        assertEquals(" Reshoot Successful", click(row, R.id.reshoot));
        assertEquals("1", text(row, R.id.reshootCount));
    }

    /**
     * The main screen opens on the pager fragment with five titled tabs, and its hint overlay
     * hides on the first touch and stays hidden for a later MainActivity.
     */
    @Test
    public void feedIsTheMainScreensFirstSectionWithItsOverlayShownOnce() {
        openMain("alice");
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MainPagerFragment);
        ViewPager pager = main.findViewById(R.id.viewPager);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(pager.getAdapter().getPageTitle(i).toString());
        }
        assertEquals(List.of("Public", "Following", "Favourites", "Sent", "Commented By You"), titles);

        View overlay = main.findViewById(R.id.overlayMain);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // A single ACTION_DOWN at (0, 0) is enough to dismiss the overlay.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertNotEquals(View.VISIBLE, overlay.getVisibility());
        // A new activity built without a new login still finds the overlay hidden, so the
        // dismissal is stored outside the activity.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotEquals(View.VISIBLE, again.findViewById(R.id.overlayMain).getVisibility());
    }

    @Test
    public void publicTabPagesThroughTheStoredLanguagesShoots() throws Exception {
        openMain("alice");
        ListView list = tab(0);
        // The first page holds 10 shoots, all in the stored language.
        assertEquals(10, list.getAdapter().getCount());
        assertFalse(ids(list).contains("103")); // Spanish
        // onScroll(list, first 5, visible 5, total 10) shows the last row, because 5 + 5 = 10
        // equals the total; that asks for the next page, which adds one shoot for 11.
        shadowOf(list).getOnScrollListener().onScroll(list, 5, 5, 10);
        waitFor(() -> list.getAdapter().getCount() == 11);
        // the server has no third page: "0" leaves the list as it is
        shadowOf(list).getOnScrollListener().onScroll(list, 6, 5, 11);
        settle();
        assertEquals(11, list.getAdapter().getCount());
        // A refresh reloads from the first page, so the list goes back to 10 rows.
        pull(list);
        waitFor(() -> list.getAdapter().getCount() == 10);
        View row = row(list, "101");
        assertEquals("alice", text(row, R.id.usernameShoot));
        assertEquals("Sunset over the river", text(row, R.id.textShoot));
        // The tags text ends with a space after the last tag, the way the row builds it.
        assertEquals("#sunset #lisbon ", text(row, R.id.hashTag));
        assertEquals("2", text(row, R.id.likeCountShoot));
        assertEquals("3", text(row, R.id.commentCountShoot));
    }

    /**
     * Actions on another user's shoot on the Public tab reach the server, and the favourites tab
     * then lists what was favourited.
     */
    @Test
    public void publicTabActionsReachTheServerAndFavouritesListsThem() {
        openMain("alice");
        ListView list = tab(0);
        actOnOthersShoot(list, "106", "4");
        // a like on one's own shoot tells no one
        assertEquals("Liked", click(row(list, "101"), R.id.likeShoot));
        settle();
        // User "1", the logged-in poster, got no push from the like on shoot 101.
        assertTrue(server.pushesFor("1").isEmpty());
        // The Favourites tab lists the seeded favourite 102 and shoot 106, favourited above.
        assertEquals(List.of("102", "106"), ids(tab(2)));
    }

    /**
     * The Following tab shows followed users' shoots and reshoots, takes the same actions, and a
     * reshoot reaches the reshooter's followers.
     */
    @Test
    public void followingTabActionsReachTheServerAndReshootsReachFollowers() {
        openMain("alice");
        ListView list = tab(1);
        assertEquals(9, list.getAdapter().getCount()); // bobby's and carla's shoots and carla's reshoot
        actOnOthersShoot(list, "108", "2");
        // dmitri follows alice only, and now sees the shoot she reshot
        openMain("dmitri");
        // Logging in as another user rebuilds MainActivity with the new session, and that user's
        // Following tab now holds 108.
        assertTrue(ids(tab(1)).contains("108"));
    }

    @Test
    public void reshootNeedsACompleteProfileOnBothTabs() {
        openMain("alice");
        // The details status is set to "n" after login and the activity is rebuilt so it reads the
        // incomplete state; row 108 on both the Public and Following tabs must refuse and keep its
        // count at 0.
        new SessionManager(RuntimeEnvironment.getApplication()).setDetailsStatus("n");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int position : new int[] {0, 1}) {
            View row = row(tab(position), "108");
            assertEquals("Please complete your profile to reshoot.", click(row, R.id.reshoot));
            assertEquals("0", text(row, R.id.reshootCount));
        }
    }

    @Test
    public void sentTabActsOnOwnShootsAndDeletesOne() throws Exception {
        openMain("alice");
        ListView list = tab(3);
        // Sent lists only the logged-in user's own shoots, in this order.
        assertEquals(List.of("101", "104", "107", "110", "113"), ids(list));
        View row = row(list, "107");
        // Sent tab replies differ from the other tabs' ("Like Saved" against "Liked"), so this
        // tab's row listeners are separate.
        assertEquals(" Like Saved ", click(row, R.id.likeShoot));
        assertEquals("1", text(row, R.id.likeCountShoot));
        assertEquals(" Added to Favourites", click(row, R.id.favoriteShoot));
        assertEquals(" Removed from Favourites", click(row, R.id.favoriteShoot));
        assertEquals(" Dislike Saved ", click(row, R.id.dislikeShoot));
        assertEquals(" Offensive Saved ", click(row, R.id.offensiveShoot));
        assertEquals(" Reshoot Successful", click(row, R.id.reshoot));
        assertEquals("1", text(row, R.id.reshootCount));

        row.findViewById(R.id.deleteShoot).performClick();
        // The waiting toast shows at once on the UI thread; the result toast follows when the
        // server answers.
        assertEquals("Please wait...", ShadowToast.getTextOfLatestToast());
        waitFor(() -> "Shoot deleted. Pull to refresh...".equals(ShadowToast.getTextOfLatestToast()));
        // The deleted row stays until a refresh, after which the list has 4 rows without 107.
        pull(list);
        waitFor(() -> ids(list).size() == 4);
        assertFalse(ids(list).contains("107"));
    }

    /**
     * On every tab, the first row's comment button opens the comments screen for that shoot, and
     * the poster's picture and name both open the poster's profile.
     */
    @Test
    public void commentedTabAndEveryRowOpenTheCommentsAndThePostersProfile() {
        openMain("alice");
        ListView commented = tab(4);
        assertEquals(List.of("101"), ids(commented));
        for (ListView list : new ListView[] {tab(0), tab(1), tab(3), commented}) {
            String id = ids(list).get(0);
            View row = row(list, id);
            // The poster's id is read from the row map's "userid" key and must come back as the
            // profile intent's user_id.
            String owner = ((Map<?, ?>) list.getAdapter().getItem(0)).get("userid").toString();
            row.findViewById(R.id.commentShoot).performClick();
            Intent comments = started();
            assertEquals(VoicecommentsActivity.class.getName(), comments.getComponent().getClassName());
            assertEquals(id, comments.getStringExtra("article_id"));
            // Comments on a shoot are opened with itemtype "S".
            assertEquals("S", comments.getStringExtra("itemtype"));
            for (int view : new int[] {R.id.profPicShoot, R.id.usernameShoot}) {
                row.findViewById(view).performClick();
                Intent profile = started();
                assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
                assertEquals(owner, profile.getStringExtra("user_id"));
            }
        }
    }

    /**
     * A tapped hashtag starts the search with that tag's text, and the search screen lists, acts
     * on and reports empty results.
     */
    @Test
    public void hashtagTapOpensTheSearchOfShootsWithThatTag() {
        openMain("alice");
        for (ListView list : new ListView[] {tab(0), tab(1), tab(3)}) {
            String id = ids(list).get(0);
            TextView tags = row(list, id).findViewById(R.id.hashTag);
            Spanned text = (Spanned) tags.getText();
            // The tags text carries one ClickableSpan per tag; the second span is tapped, and the
            // search must receive exactly the text that span covers.
            ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
            spans[1].onClick(tags);
            Intent search = started();
            assertEquals(HomeSearchActivity.class.getName(), search.getComponent().getClassName());
            assertEquals(text.subSequence(text.getSpanStart(spans[1]), text.getSpanEnd(spans[1])).toString(),
                    search.getStringExtra("search_params"));
        }
        assertEquals("You searched for lisbon ", ShadowToast.getTextOfLatestToast()); // Sent tab: alice's 101

        // The search is opened directly with the tag text including its trailing space, as the
        // span passes it, and lists the two shoots with that tag.
        HomeSearchActivity search = Robolectric.buildActivity(HomeSearchActivity.class,
                new Intent().putExtra("search_params", "lisbon ")).setup().get();
        ListView list = search.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(List.of("101", "113"), ids(list));
        assertEquals("Searched for lisbon ", search.getActionBar().getTitle().toString());
        // Rows in search results take the same actions as feed rows.
        assertEquals("Liked", click(row(list, "113"), R.id.likeShoot));

        HomeSearchActivity none = Robolectric.buildActivity(HomeSearchActivity.class,
                new Intent().putExtra("search_params", "nothing")).setup().get();
        TextView empty = none.findViewById(android.R.id.empty);
        // With no match, the empty view names the searched text.
        waitFor(() -> "No shoots tagged nothing".contentEquals(empty.getText()));
    }

    /**
     * Picture, video, voice, article and share taps each open the right screen with the shoot's
     * data.
     */
    @Test
    public void pictureVideoArticleAndShareScreensOpenWithTheShootsData() {
        openMain("alice");
        ListView list = tab(0);
        row(list, "101").findViewById(R.id.shootImg).performClick();
        Intent image = started();
        assertEquals(ImageOnlyActivity.class.getName(), image.getComponent().getClassName());
        assertEquals("101", image.getStringExtra("content_id"));
        // image_path is passed on as the shoot's relative path.
        assertEquals("shoots/s1.png", image.getStringExtra("image_path"));

        View video = row(list, "104");
        // On a video shoot, both the picture and the play icon start the same video path.
        for (int view : new int[] {R.id.shootImg, R.id.videoIcon}) {
            video.findViewById(view).performClick();
            assertEquals("https://media.example/video/clip.mp4", started().getStringExtra("video_path"));
        }
        // A voice shoot's play button also opens VideoPlayerActivity, which plays the audio
        // through its VideoView.
        row(list, "102").findViewById(R.id.ButtonTestPlayPause).performClick();
        Intent play = started();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("https://media.example/audio/voice.mp3", play.getStringExtra("video_path"));
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        assertEquals("https://media.example/audio/voice.mp3", shadowOf(player.videoView).getVideoURIString());

        View article = row(list, "105");
        assertEquals("shared from site.example", text(article, R.id.share_url));
        article.findViewById(R.id.shootImg).performClick();
        // An article row shows its source and opens a dialog rather than a new screen.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        row(list, "101").findViewById(R.id.share_shoot).performClick();
        Intent share = started();
        assertEquals(ShareUrlActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("101", share.getStringExtra("article_id"));
        ShareUrlActivity sharing = Robolectric.buildActivity(ShareUrlActivity.class, share).setup().get();
        // ShareUrlActivity starts the chooser from onCreate; the send intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(sharing).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://app.example/shoot/101", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(sharing.isFinishing());
    }

    /**
     * Tabs with nothing to show use their own empty texts and toasts, and a language without
     * shoots names itself on the Public tab.
     */
    @Test
    public void emptyRepliesShowTheTabsOwnTexts() throws Exception {
        openMain("dmitri");
        ListView favourites = tab(2);
        // The Favourites tab's empty text comes from the string resource.
        assertEquals(main.getString(R.string.favShoot_land),
                ((TextView) ((View) favourites.getParent().getParent()).findViewById(android.R.id.empty)).getText().toString());
        pull(favourites);
        // A refresh that returns nothing shows a toast and leaves the empty view as it was.
        assertEquals("Oh come on! No shoot is your favourite till now.", ShadowToast.getTextOfLatestToast());
        ListView commented = tab(4);
        pull(commented);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You have got to be kidding?"));

        // The stored language is changed and the activity rebuilt, so the Public tab asks for a
        // language that has no shoots.
        new SessionManager(RuntimeEnvironment.getApplication()).setLanguage("it", "Italian");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView pub = tab(0);
        TextView empty = ((View) pub.getParent().getParent()).findViewById(android.R.id.empty);
        assertEquals("Be the first to post in Italian!", empty.getText().toString());
        pull(pub);
        settle();
        assertEquals(0, ids(pub).size());
    }

    /**
     * A row view reused for another item must show that item's own like count and tags, not the
     * values left by the item it showed before.
     */
    @SuppressWarnings("unchecked")
    @Test
    public void aRecycledRowShowsItsOwnCountAndTags() {
        openMain("alice");
        for (int position : new int[] {0, 1}) {
            ListView list = tab(position);
            ((Map<String, String>) list.getAdapter().getItem(0)).put("tags", "");
            View row = list.getAdapter().getView(0, null, list);
            assertEquals(View.GONE, row.findViewById(R.id.hashTag).getVisibility());
            assertEquals("Liked", click(row, R.id.likeShoot));
            assertEquals("1", text(row, R.id.likeCountShoot));
            assertEquals("0", ((Map<?, ?>) list.getAdapter().getItem(1)).get("likes"));
            // Passing the old row as convertView for item 1 is what ListView does when it recycles
            // a row; it must then show item 1's "0" likes and a visible tag view.
            list.getAdapter().getView(1, row, list);
            assertEquals("0", text(row, R.id.likeCountShoot));
            assertEquals(View.VISIBLE, row.findViewById(R.id.hashTag).getVisibility());
        }
        // a Sent tab row drops the tags of the shoot it showed before
        ListView sent = tab(3);
        ((Map<String, String>) sent.getAdapter().getItem(1)).put("tags", "");
        // Item 1's tags were emptied just above, so a row first built for item 0 and then reused
        // for item 1 must end with empty tag text.
        View row = sent.getAdapter().getView(0, null, sent);
        assertFalse(text(row, R.id.hashTag).isEmpty());
        sent.getAdapter().getView(1, row, sent);
        assertEquals("", text(row, R.id.hashTag));
    }

    /**
     * The Public tab shows only the shoots in the logged-in user's stored language.
     */
    @Test
    public void publicTabFollowsTheStoredLanguage() {
        openMain("carla");
        assertEquals(List.of("103", "109"), ids(tab(0)));
    }

    /** Scrolls to the end, then touches the list once the next page is fetched but before its rows are shown. */
    static void touchWhileNextPageArrives(ListView list) throws InterruptedException {
        // AsyncTask.THREAD_POOL_EXECUTOR is a ThreadPoolExecutor, so its counters show when the
        // page fetch has finished in the background.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Taken before the scroll; the loop below waits until at least one more task has completed
        // and none is active.
        long done = pool.getCompletedTaskCount();
        int shown = list.getAdapter().getCount();
        // For 10 rows this is onScroll(first 5, visible 5, total 10): the last row is visible,
        // which asks for the next page.
        shadowOf(list).getOnScrollListener().onScroll(list, shown - 5, 5, shown);
        long end = System.currentTimeMillis() + 15000;
        // The main looper is not idled in this loop, so the fetched page's result stays queued
        // until the touch below has run; the loop gives up after 15 s.
        while ((pool.getCompletedTaskCount() == done || pool.getActiveCount() > 0) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        list.onTouchModeChanged(true); // a touch after key navigation lays the rows out again
        // Idling the looper now delivers the page to a list that has just laid its rows out again.
        waitFor(() -> list.getAdapter().getCount() > shown);
    }

    /**
     * A touch that lands between fetching the next page and showing it must not lose rows, on the
     * visitor screen and on the Public tab alike.
     */
    @Test
    public void aListTouchedWhileItsNextPageArrivesKeepsItsRows() throws Exception {
        ListView visitor = Robolectric.buildActivity(PublicHomeActivity.class).setup().get().findViewById(android.R.id.list);
        waitFor(() -> visitor.getAdapter() != null && visitor.getAdapter().getCount() == 10);
        touchWhileNextPageArrives(visitor);
        // The visitor's next page adds 5 rows (10 to 15); the Public tab's adds 1 (10 to 11), as
        // in the paging test.
        assertEquals(15, visitor.getAdapter().getCount());
        openMain("alice");
        ListView publicTab = tab(0);
        touchWhileNextPageArrives(publicTab);
        assertEquals(11, publicTab.getAdapter().getCount());
    }
}
