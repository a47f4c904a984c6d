/*
 * Robolectric tests that drive the main screen's drawer sections (the two People tabs, Followers
 * and Following), the profile follow button, the per-row block and voice-intro buttons, and the
 * routing of a search query, all against the `server` and `loginAs`/`waitFor` helpers inherited
 * from AppTest. A test logs in, builds the screen with `openSection`, then reaches rows through
 * `section`, `list`, `row` and `text`. It reads started activities with `nextStarted` or the
 * activity shadow. Network work runs off the UI thread, so results are awaited with `waitFor`,
 * while `settle` only runs main-looper tasks. The static helpers are also reused by other test
 * classes.
 */
package com.pelderio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.pelderio.activity.search.HomeSearchActivity;
import com.pelderio.activity.search.PeopleSearchActivity;
import com.pelderio.activity.search.PostSearchActivity;
import com.pelderio.fragment.ReplyFutureActivity;
import com.pelderio.fragment.ReplyMessageActivity;
import com.pelderio.fragment.UserProfileActivity;
import com.pelderio.helper.JsonHttpClient;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** People, followers and following from MainActivity: follow, unfollow, block, and the people search. */
public class PeopleFollowTest extends AppTest {

    /** A new account on the server, as the Register screen makes one. */
    static void register(String username) {
        // The reply is not read, so a registration that fails shows up only in a later row count.
        new JsonHttpClient().makeHttpRequest("https://photoshare.example/webserviceAndroid/register", "POST", Arrays.asList(
                new BasicNameValuePair("username", username), new BasicNameValuePair("password", "secret1"),
                new BasicNameValuePair("email", username + "@mail.example"), new BasicNameValuePair("api_device", "14")));
    }

    static void settle() {
        // Advances the main looper's clock by 300 ms and runs the tasks that fall due; background
        // requests are not waited for here, which is why the tests poll with `waitFor`.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    static MainActivity openSection(String title) {
        // `setup()` carries the activity through create, start and resume, so the drawer and its
        // default section exist before the click.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = main.findViewById(R.id.left_drawer);
        // The position is the title's index in `main.titles`, so the title must match an entry
        // exactly; an unknown title gives index -1.
        drawer.performItemClick(null, Arrays.asList(main.titles).indexOf(title), 0);
        // Lets the fragment transaction posted by the drawer click run before `section` looks the
        // fragment up.
        settle();
        return main;
    }

    static Fragment section(MainActivity main) {
        // Whatever fragment is currently committed in the content frame; for People it is the
        // pager's host, whose tabs are its child fragments.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The list of a section's fragment, or of the pager's tab. */
    static ListView list(Fragment f) {
        // Throws ClassCastException if the fragment is not a ListFragment.
        return ((ListFragment) f).getListView();
    }

    static int count(ListView list) {
        // Zero while no adapter is set yet, so `waitFor` conditions can poll before the first
        // response arrives.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    static View row(ListView list, int position) {
        // No view is passed for reuse, so each call builds a fresh row whose click handlers act on
        // that row alone.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static Intent nextStarted() {
        // Takes the next started intent off the application's queue, so each call consumes one; a
        // second call returns the following start or null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void peopleShowsNewlyJoinedFirstPagesToTheEndAndMostFollowedByCount() {
        // Six fillers plus the four fixture accounts and one new account give 11 users: one full
        // page of ten and one extra.
        for (int i = 0; i < 6; i++) {
            register("filler" + i);
        }
        // Moving the server clock on makes the next account the newest, so it must lead the Newly
        // Joined tab.
        server.advanceClock(60_000);
        register("bea_new");
        loginAs("alice");
        MainActivity main = openSection("People");
        ViewPager pager = main.findViewById(R.id.viewPager);
        assertEquals("Newly Joined", pager.getAdapter().getPageTitle(0));
        assertEquals("Most Followed", pager.getAdapter().getPageTitle(1));
        List<Fragment> tabs = section(main).getChildFragmentManager().getFragments();
        ListView people = list(tabs.get(0));
        waitFor(() -> count(people) >= 10);
        assertEquals("@bea_new", text(row(people, 0), R.id.usernamePeople));
        // page 2 holds the eleventh user (the list may ask for it itself once laid out); the empty
        // page 3 ends paging
        shadowOf(people).getOnScrollListener().onScroll(people, 5, 5, count(people));
        // Five visible rows starting at row 5 reach the end of the ten, which asks for page 2; the
        // oldest account then sits last at position 10.
        waitFor(() -> count(people) == 11);
        assertEquals("@alice", text(row(people, 10), R.id.usernamePeople));
        assertEquals("3", text(row(people, 10), R.id.peopleFollowersCount));
        assertEquals("2", text(row(people, 10), R.id.peopleFollowingCount));
        // Two more scrolls to the end (6 + 5 = 11) ask for page 3 and beyond; the count staying at
        // 11 shows the empty page stops paging without adding or repeating rows.
        shadowOf(people).getOnScrollListener().onScroll(people, 6, 5, 11);
        settle();
        shadowOf(people).getOnScrollListener().onScroll(people, 6, 5, 11);
        settle();
        assertEquals(11, count(people));

        // The second tab orders people by follower count, highest first.
        ListView most = list(tabs.get(1));
        waitFor(() -> count(most) >= 10);
        String[][] expected = {{"@alice", "3"}, {"@carla", "2"}, {"@bobby", "1"}, {"@bea_new", "0"}};
        // Only the top three rows are checked, each against its username and follower count.
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i][0], text(row(most, i), R.id.usernamePeople));
            assertEquals(expected[i][1], text(row(most, i), R.id.mostFollowersCount));
        }
    }

    @Test
    public void pullingPeopleBeforeTheFirstPageArrivesDoesNotCrash() {
        loginAs("alice");
        // The section is opened and pulled while the monitor is held, so the refresh starts while
        // the first page request is still pending.
        synchronized (server) { // the server answers only after the pull
            Fragment tab = section(openSection("People")).getChildFragmentManager().getFragments().get(0);
            SwipeRefreshLayout.OnRefreshListener pull =
                    ReflectionHelpers.getField(tab.getView().findViewById(R.id.pullToRefreshPeople), "mListener");
            pull.onRefresh();
        }
        // The test passes if applying both late responses throws nothing.
        settle();
    }

    @Test
    public void voiceIntroPlaysAndPausesInARow() {
        // Gives the shadow player a 5000 ms clip with no preparation delay for the voice-intro
        // URL, so preparing it succeeds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://media.example/audio/voice.mp3"),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        // a player answers calls in the wrong state as a device does
        List<MediaPlayer> players = new java.util.ArrayList<>();
        // Records every player in creation order so the test can reach the one a row builds.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(player);
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        });
        register("bea_new");
        loginAs("alice");
        ListView people = list(section(openSection("People")).getChildFragmentManager().getFragments().get(0));
        // Four fixture accounts plus the one just registered.
        waitFor(() -> count(people) == 5);
        // a user without a voice intro has no play button
        assertEquals(View.GONE, row(people, 0).findViewById(R.id.ButtonTestPlayPause).getVisibility());
        View dmitri = row(people, 1);
        // The latest player belongs to row 1, the last row built that has an intro.
        MediaPlayer dmitris = players.get(players.size() - 1);
        ImageView play = dmitri.findViewById(R.id.ButtonTestPlayPause);
        assertEquals(View.GONE, dmitri.findViewById(R.id.SeekBarTestPlay).getVisibility());
        // The first tap shows the seek bar and swaps the icon to pause; the second tap swaps it
        // back to play.
        play.performClick();
        assertEquals(View.VISIBLE, dmitri.findViewById(R.id.SeekBarTestPlay).getVisibility());
        assertEquals(R.drawable.pause_dark, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertEquals(R.drawable.play_dark, shadowOf(play.getDrawable()).getCreatedFromResId());
        // the row's view, shown again for another person, stops the clip it played
        play.performClick();
        // A third tap starts the clip again, so there is something to stop on reuse.
        assertTrue(dmitris.isPlaying());
        // Passing the row's view back for position 2 reuses it, and the adapter must stop that
        // row's player.
        people.getAdapter().getView(2, dmitri, people);
        assertFalse(dmitris.isPlaying());
    }

    @Test
    public void followFromARowsProfileThenTheFollowedBlocksAndMessages() {
        loginAs("carla");
        ListView people = list(section(openSection("People")).getChildFragmentManager().getFragments().get(0));
        // The logged-in account is not listed, leaving four of the fixture users.
        waitFor(() -> count(people) == 4);
        View bobby = row(people, 2);
        assertEquals("@bobby", text(bobby, R.id.usernamePeople));
        bobby.findViewById(R.id.namePeople).performClick();
        Intent open = nextStarted();
        assertEquals(UserProfileActivity.class.getName(), open.getComponent().getClassName());
        UserProfileActivity profile = ProfileCommentsTest.profile(open.getStringExtra("user_id"));
        Button follow = profile.findViewById(R.id.userProfileButton);
        assertEquals("Follow", follow.getText().toString());
        follow.performClick();
        waitFor(() -> "Unfollow".equals(follow.getText().toString())); // sent off the UI thread
        // Read as account 3 now follows account 2; later intents show the logged-in account is 3
        // and the followed one is 2.
        assertTrue(server.follows("3", "2"));
        // The profile is rebuilt so the follower count is reloaded from the server: one follower
        // before, two after.
        profile = ProfileCommentsTest.profile(open.getStringExtra("user_id"));
        assertEquals("2", ((TextView) profile.findViewById(R.id.userProfileFollowerCount)).getText().toString());

        loginAs("bobby");
        ListView followers = list(section(openSection("Followers")));
        waitFor(() -> count(followers) == 2);
        View carla = row(followers, 0);
        assertEquals("@carla", text(carla, R.id.usernameFollower));
        carla.findViewById(R.id.msgFollower).performClick();
        Intent compose = nextStarted();
        assertEquals(ReplyMessageActivity.class.getName(), compose.getComponent().getClassName());
        // From is the logged-in account and to is the row's user, so a reply goes to that
        // follower.
        assertEquals("2", compose.getStringExtra("from_userid"));
        assertEquals("3", compose.getStringExtra("to_userid"));
        carla.findViewById(R.id.msgscheduler).performClick();
        Intent schedule = nextStarted();
        assertEquals(ReplyFutureActivity.class.getName(), schedule.getComponent().getClassName());
        assertEquals("3", schedule.getStringExtra("to_userid"));
        Button block = carla.findViewById(R.id.blockUser);
        assertEquals("Block User", block.getText().toString());
        block.performClick();
        // The toast is built from the row user's full name.
        waitFor(() -> "Carla Ruiz is Blocked".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Unblock", block.getText().toString());
        // Read as account 2 blocking account 3.
        assertTrue(server.blocked("2", "3"));

        // each row shows its own block state when the list is opened again; its label decides the next tap
        ListView again = list(section(openSection("Followers")));
        waitFor(() -> count(again) == 2);
        // Block state is per row; the other follower stays unblocked.
        assertEquals("Block User", text(row(again, 1), R.id.blockUser));
        Button unblock = row(again, 0).findViewById(R.id.blockUser);
        assertEquals("Unblock", unblock.getText().toString());
        unblock.performClick();
        waitFor(() -> "Carla Ruiz is Unblocked".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(server.blocked("2", "3"));
        // After unblocking, the label reads Block User again, so the next tap blocks once more.
        unblock.performClick();
        waitFor(() -> server.blocked("2", "3"));

        // the blocked follower can unfollow, and no longer follow
        loginAs("carla");
        // The profile screen is reopened from the same intent; being blocked leaves the existing
        // follow in place.
        profile = ProfileCommentsTest.profile(open.getStringExtra("user_id"));
        Button unfollow = profile.findViewById(R.id.userProfileButton);
        assertEquals("Unfollow", unfollow.getText().toString());
        unfollow.performClick();
        waitFor(() -> "Follow".equals(unfollow.getText().toString()));
        assertFalse(server.follows("3", "2"));
        ShadowToast.reset();
        // With the label at Follow, the tap tries to follow again; the server refuses because of
        // the block, so the label stays Follow and no follow is recorded.
        unfollow.performClick();
        waitFor(() -> "Unfollowed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Follow", unfollow.getText().toString());
        assertFalse(server.follows("3", "2"));
        // nor message him: the refused reply is not reported as sent
        int sent = server.messages().size();
        ReplyMessageActivity reply = Robolectric.buildActivity(ReplyMessageActivity.class,
                new Intent().putExtra("from_userid", "3").putExtra("to_userid", "2")).setup().get();
        ((TextView) reply.findViewById(R.id.message)).setText("Hi Bob");
        ShadowToast.reset();
        reply.findViewById(R.id.submit).performClick();
        // The screen finishes after submit, yet neither a toast nor a new server message may
        // appear.
        waitFor(reply::isFinishing);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertEquals(sent, server.messages().size());
    }

    @Test
    public void unfollowFromFollowingChangesEachRowsButtonAndTheList() {
        loginAs("alice");
        ListView following = list(section(openSection("Following")));
        // The logged-in account follows two people.
        waitFor(() -> count(following) == 2);
        View carla = row(following, 0), bobby = row(following, 1);
        assertEquals("@carla", text(carla, R.id.usernameFollowing));
        Button unfollowCarla = carla.findViewById(R.id.unfollow), unfollowBobby = bobby.findViewById(R.id.unfollow);
        assertEquals("UnFollow", unfollowCarla.getText().toString());
        unfollowCarla.performClick();
        waitFor(() -> "UnFollowed".equals(ShadowToast.getTextOfLatestToast())); // sent off the UI thread
        assertEquals("Follow", unfollowCarla.getText().toString());
        assertFalse(server.follows("1", "3"));
        // the other row still unfollows
        unfollowBobby.performClick();
        waitFor(() -> "Follow".equals(unfollowBobby.getText().toString()));
        assertFalse(server.follows("1", "2"));
        // The same button, now labelled Follow, follows again; its label, not its row, decides the
        // request.
        unfollowCarla.performClick();
        waitFor(() -> "You have started following".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("UnFollow", unfollowCarla.getText().toString());
        assertTrue(server.follows("1", "3"));

        ListView again = list(section(openSection("Following")));
        // On reopening, only accounts still followed are listed, so the second unfollow leaves one
        // row.
        waitFor(() -> count(again) == 1);
        assertEquals("@carla", text(row(again, 0), R.id.usernameFollowing));
    }

    @Test
    public void emptyFollowerAndFollowingListsSaySo() {
        // A fresh account has neither followers nor followings, so both lists fall back to their
        // empty views.
        register("bea_new");
        loginAs("bea_new");
        MainActivity main = openSection("Followers");
        TextView empty = section(main).getView().findViewById(android.R.id.empty);
        waitFor(() -> "You have no followers yet...!".equals(empty.getText().toString()));
        assertEquals(View.VISIBLE, empty.getVisibility());
        main = openSection("Following");
        TextView none = section(main).getView().findViewById(android.R.id.empty);
        waitFor(() -> "You have not followed anyone yet. Start following and have fun...!".equals(none.getText().toString()));
    }

    @Test
    public void followersScreenOfAPushListsTheFollowers() {
        loginAs("alice");
        // The followers screen is built on its own, as a push notification opens it, and loads the
        // logged-in user's followers.
        FollowersActivity followers = Robolectric.buildActivity(FollowersActivity.class).setup().get();
        ListView list = followers.getListView();
        waitFor(() -> count(list) == 3);
        assertEquals("@dmitri", text(row(list, 0), R.id.usernameFollower));
        assertEquals("@bobby", text(row(list, 2), R.id.usernameFollower));
        // the action bar's title opens the main screen
        followers.findViewById(followers.getResources().getIdentifier("action_bar_title", "id", "android")).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(followers).getNextStartedActivity().getComponent().getClassName());
    }

    static Intent search(MainActivity main, String query) {
        // Submitting with `true` runs the query through the search action view, which starts the
        // searchable activity.
        SearchView view = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.action_search).getActionView();
        view.setQuery(query, true);
        return shadowOf(main).getNextStartedActivity();
    }

    /** The search intent handed to SearchResultsActivity, and the results screen it starts. */
    static Intent throughResults(Intent search) {
        // The results activity forwards the query to the search screen for the section that was
        // shown.
        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, search).setup().get();
        return shadowOf(results).getNextStartedActivity();
    }

    static ListView searchPeople(Intent results) {
        PeopleSearchActivity screen = Robolectric.buildActivity(PeopleSearchActivity.class, results).setup().get();
        // Lets the looper post the screen's first work before the list is returned.
        settle();
        return screen.getListView();
    }

    @Test
    public void searchFromTheSectionShownAndPeopleSearchFindsByNameOrUsername() {
        loginAs("alice");
        // The default section is the feed, so the query routes to the home search and travels as
        // `search_params`.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        Intent feed = throughResults(search(main, "sunset"));
        assertEquals(HomeSearchActivity.class.getName(), feed.getComponent().getClassName());
        assertEquals("sunset", feed.getStringExtra("search_params"));
        main = openSection("Posts");
        assertEquals(PostSearchActivity.class.getName(), throughResults(search(main, "travel")).getComponent().getClassName());
        main = openSection("People");
        Intent intent = search(main, "ruiz");
        // The intent leaving the main screen is a standard search: ACTION_SEARCH with the text
        // under `SearchManager.QUERY`.
        assertEquals(Intent.ACTION_SEARCH, intent.getAction());
        assertEquals("ruiz", intent.getStringExtra(SearchManager.QUERY));

        ListView byName = searchPeople(throughResults(intent));
        waitFor(() -> count(byName) == 1);
        assertEquals("Carla Ruiz", text(row(byName, 0), R.id.namePeople));
        // An upper-case fragment of a username still matches, so the people search ignores case.
        ListView byUsername = searchPeople(throughResults(search(main, "BOB")));
        waitFor(() -> count(byUsername) == 1);
        assertEquals("@bobby", text(row(byUsername, 0), R.id.usernamePeople));
        // Starting the people search directly with `search_params` skips the menu; the empty view
        // quotes the query in its message.
        PeopleSearchActivity none = Robolectric.buildActivity(PeopleSearchActivity.class,
                new Intent().putExtra("search_params", "zzz")).setup().get();
        TextView empty = none.findViewById(android.R.id.empty);
        waitFor(() -> "No people found for zzz".equals(empty.getText().toString()));
    }
}
