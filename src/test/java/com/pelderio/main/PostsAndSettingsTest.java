/*
 * Drives MainActivity's drawer under Robolectric to reach the category, post browsing, post
 * search, language, username and password screens, and checks each one against the `server` object
 * inherited from AppTest. fromDrawer takes the intent MainActivity records as started and builds
 * the next screen from that same intent, so its extras arrive as on a device. settle advances the
 * main looper's clock for delayed posts, and waitFor polls for work done off the UI thread. Each
 * test calls loginAs before building MainActivity, so the session already holds a user. Tests that
 * change stored data rebuild a screen to see what the server now returns.
 */
package com.pelderio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelderio.activity.search.PostSearchActivity;
import com.pelderio.fragment.BrowsePostActivity;
import com.pelderio.fragment.CategorySelectionActivity;
import com.pelderio.fragment.VoicecommentsActivity;
import com.pelderio.helper.SessionManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Posts by category and post search, favourite categories, language, username and password, from MainActivity's drawer. */
public class PostsAndSettingsTest extends AppTest {

    /** Chooses the drawer entry of MainActivity and returns the screen it starts, built from that intent. */
    static <T extends Activity> T fromDrawer(MainActivity main, String title, Class<T> type) {
        // indexOf gives -1 for a title that is not in main.titles. The click passes a null view,
        // so the drawer's listener must work from the position alone.
        ListView drawer = main.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, Arrays.asList(main.titles).indexOf(title), 0);
        // getNextStartedActivity removes the intent from the shadow's queue and gives null if
        // nothing was started, which would fail on the next line with a NullPointerException.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so the returned screen has already begun any
        // loading it does on resume.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static MainActivity main() {
        // Builds a new MainActivity on every call, so it reads the session and the server afresh
        // each time.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Lets the main looper's clock run, so that delayed posts and layout passes happen. */
    static void settle() {
        // A fixed 200 ms step is enough for short delays only; the waits in this class that use
        // waitFor do not advance the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * setText runs text watchers but sends no key events, so the field's content changes without
     * an IME.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Logs out from MainActivity's drawer, then logs in on the Login screen. */
    static void logOutAndIn(String username, String password) {
        MainActivity main = main();
        ListView drawer = main.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, Arrays.asList(main.titles).indexOf("Log Out"), 0);
        // Login is built directly rather than from an intent, so it does not depend on what the
        // logout click started.
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.username, username);
        type(login, R.id.password, password);
        // Gives the screen a focused view, as typing would leave on a device, so code that reads
        // the current focus during the click does not get null.
        shadowOf(login).setCurrentFocus(login.findViewById(R.id.password));
        login.findViewById(R.id.login).performClick();
        // Waits for either outcome, so a refused login is not stuck in the wait and instead fails
        // at the assertion below.
        waitFor(() -> login.isFinishing() || "Invalid username or password".equals(ShadowToast.getTextOfLatestToast()));
        Intent next = shadowOf(login).getNextStartedActivity();
        // A null intent is mapped to null, so a refused login gives an assertion message instead
        // of a NullPointerException.
        assertEquals(MainActivity.class.getName(), next == null ? null : next.getComponent().getClassName());
    }

    static CategorySelectionActivity categories() {
        CategorySelectionActivity screen = fromDrawer(main(), "Categories", CategorySelectionActivity.class);
        ListView list = screen.findViewById(R.id.list);
        // The category list is loaded off the UI thread, so the adapter is null until the reply
        // arrives; callers rely on exactly three rows.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        return screen;
    }

    static boolean[] checked(CategorySelectionActivity screen) {
        ListView list = screen.findViewById(R.id.list);
        // Reads only positions 0 to 2, which matches the count the wait in categories() requires.
        return new boolean[] {list.isItemChecked(0), list.isItemChecked(1), list.isItemChecked(2)};
    }

    @Test
    public void savedCategoriesComeBackChecked() {
        loginAs("bobby");
        CategorySelectionActivity screen = categories();
        // nothing saved yet: every category starts checked
        assertTrue(Arrays.equals(new boolean[] {true, true, true}, checked(screen)));
        ListView list = screen.findViewById(R.id.list);
        for (int i = 0; i < 3; i++) {
            // With every row unchecked, the save button below must refuse and show its prompt
            // instead of saving an empty choice.
            list.setItemChecked(i, false);
        }
        screen.findViewById(R.id.testbutton).performClick();
        assertEquals("Plesae select your favourite Categories", ShadowToast.getTextOfLatestToast());

        list.setItemChecked(0, true);
        list.setItemChecked(2, true);
        screen.findViewById(R.id.testbutton).performClick();
        assertEquals("Categories Saved for Personalising Posts.", ShadowToast.getTextOfLatestToast());
        // categories() builds a new screen, so the checks shown here come from the saved choice,
        // not from this list's state.
        assertTrue(Arrays.equals(new boolean[] {true, false, true}, checked(categories())));
    }

    @Test
    public void postsSpinnerOpensTheChosenCategorysPostsAndTheirRowsAct() {
        loginAs("alice");
        MainActivity main = main();
        ListView drawer = main.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, Arrays.asList(main.titles).indexOf("Posts"), 0);
        ActionBar bar = main.getActionBar();
        // Posts switches the action bar to list navigation only after its entries load, so both
        // the mode and the count of 4 are awaited.
        waitFor(() -> bar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST && bar.getNavigationItemCount() == 4);
        bar.setSelectedNavigationItem(2);
        // The selection handler starts BrowsePostActivity; settle lets any delayed posting of that
        // start run first.
        settle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BrowsePostActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2", intent.getStringExtra("category_id"));
        settle();
        // After the launch, MainActivity has moved the selection back to entry 0.
        assertEquals(0, bar.getSelectedNavigationIndex());

        BrowsePostActivity posts = Robolectric.buildActivity(BrowsePostActivity.class, intent).setup().get();
        ListView list = posts.getListView();
        waitFor(() -> list.getAdapter() != null);
        // Category "2" holds two posts, and row 0 is the first one in the order the server
        // returns.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Festival season guide", text(row, R.id.art_head));
        assertEquals("bobby", text(row, R.id.usernameArt));
        assertEquals("Street musicians of Madrid", text(list.getAdapter().getView(1, null, list), R.id.art_head));

        row.findViewById(R.id.likeArt).performClick();
        // The like is sent off the UI thread, so the count is polled; the toast is checked only
        // once the count has changed.
        waitFor(() -> "1".equals(text(row, R.id.likeCountArt))); // sent off the UI thread
        assertEquals(" Like Saved ", ShadowToast.getTextOfLatestToast());
        row.findViewById(R.id.favoriteArt).performClick();
        waitFor(() -> "1".equals(text(row, R.id.favCountArt)));
        assertEquals(" Added to Favourites", ShadowToast.getTextOfLatestToast());
        // the counts come from the server: a new load shows them on the post
        BrowsePostActivity again = Robolectric.buildActivity(BrowsePostActivity.class, intent).setup().get();
        waitFor(() -> again.getListView().getAdapter() != null);
        View fresh = again.getListView().getAdapter().getView(0, null, again.getListView());
        assertEquals("1", text(fresh, R.id.likeCountArt));
        assertEquals("1", text(fresh, R.id.favCountArt));

        row.findViewById(R.id.commentArt).performClick();
        // The comment button starts its screen through the application context, so the intent is
        // read from the application's shadow, not the activity's.
        Intent comments = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VoicecommentsActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals("203", comments.getStringExtra("article_id"));
        // The "P" item type marks a post, as opposed to the "S" item type that the comment tests
        // use.
        assertEquals("P", comments.getStringExtra("itemtype"));
    }

    @Test
    public void favouriteTwiceRemovesItAgain() {
        loginAs("carla");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowsePostActivity.class).putExtra("category_id", "1");
        BrowsePostActivity posts = Robolectric.buildActivity(BrowsePostActivity.class, intent).setup().get();
        waitFor(() -> posts.getListView().getAdapter() != null);
        View row = posts.getListView().getAdapter().getView(0, null, posts.getListView());
        // The first click adds the favourite and the second removes it; each click waits for its
        // count, so the two requests do not overlap.
        row.findViewById(R.id.favoriteArt).performClick();
        waitFor(() -> "1".equals(text(row, R.id.favCountArt)));
        row.findViewById(R.id.favoriteArt).performClick();
        waitFor(() -> "0".equals(text(row, R.id.favCountArt)));
        assertEquals(" Removed from Favourites", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void postSearchListsMatchingPosts() {
        loginAs("alice");
        // as SearchResultsActivity hands a "fragment2" search on
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostSearchActivity.class).putExtra("search_params", "travel");
        PostSearchActivity search = Robolectric.buildActivity(PostSearchActivity.class, intent).setup().get();
        assertEquals("Searched for travel", search.getActionBar().getTitle().toString());
        ListView list = search.getListView();
        waitFor(() -> list.getAdapter() != null);
        // Two posts match "travel", in the order the server lists them.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Ten quiet corners of Lisbon", text(list.getAdapter().getView(0, null, list), R.id.art_head));
        assertEquals("Packing light for long trips", text(list.getAdapter().getView(1, null, list), R.id.art_head));
    }

    @Test
    public void chosenLanguageIsStoredAndSent() {
        loginAs("alice");
        LanguageSettings screen = fromDrawer(main(), "Language", LanguageSettings.class);
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        // RecyclerView binds its rows only after a layout pass; before that,
        // findViewHolderForAdapterPosition returns null.
        settle();
        // the stored language is highlighted
        assertEquals(Color.GRAY, ((ColorDrawable) list.findViewHolderForAdapterPosition(0).itemView.getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) list.findViewHolderForAdapterPosition(2).itemView.getBackground()).getColor());
        screen.findViewById(R.id.btnSave).performClick();
        // Saving before another language is tapped is refused locally, with no request sent.
        assertEquals("No Selection", ShadowToast.getTextOfLatestToast());

        View french = list.findViewHolderForAdapterPosition(2).itemView;
        french.performClick();
        // Tapping a row shows its tick image, which marks it as the pending choice.
        assertEquals(View.VISIBLE, french.findViewById(R.id.imageView).getVisibility());
        screen.findViewById(R.id.btnSave).performClick();
        // The save goes through the server, and the screen finishes only once the reply arrives.
        waitFor(() -> screen.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The choice is stored in two places: the session (code and name) and the user's record on
        // the server.
        Map<String, String> session = new SessionManager(screen).getUserDetails();
        assertEquals("fr", session.get("lang_choice"));
        assertEquals("French", session.get("lang_name"));
        assertEquals("fr", server.userByName("alice").get("lang"));
        // the Public tab now lists the French shoots
        FeedTest feed = new FeedTest();
        // FeedTest's helpers read its main field, so a fresh MainActivity is put there before
        // tab(0) is used.
        feed.main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(List.of("111", "114"), FeedTest.ids(feed.tab(0)));
    }

    @Test
    public void changedUsernameIsTheOneThatLogsIn() {
        loginAs("alice");
        UpdateUsernameActivity screen = fromDrawer(main(), "Change username", UpdateUsernameActivity.class);
        TextView display = screen.findViewById(R.id.display_user);
        View update = screen.findViewById(R.id.update_user);
        type(screen, R.id.new_username, "bobby");
        screen.findViewById(R.id.check_user).performClick();
        // Availability is checked by the server, so the message is polled; a taken name is shown
        // in opaque red and the update button stays hidden.
        waitFor(() -> "bobby is already taken".equals(display.getText().toString()));
        assertEquals(0xffff0000, display.getCurrentTextColor());
        assertEquals(View.GONE, update.getVisibility());

        type(screen, R.id.new_username, "alice_w");
        screen.findViewById(R.id.check_user).performClick();
        waitFor(() -> update.getVisibility() == View.VISIBLE);
        assertEquals("alice_w is available", display.getText().toString());
        // Checking a name only reports on it; no user is created or renamed until update is
        // pressed.
        assertNull(server.userByName("alice_w"));

        type(screen, R.id.new_username, "alice.w");
        update.performClick();
        // The dot is rejected on the field itself, before any request, so the server's users are
        // unchanged.
        assertEquals("Only special character _ is allowed in Username",
                ((EditText) screen.findViewById(R.id.new_username)).getError().toString());
        type(screen, R.id.new_username, "alice_w");
        update.performClick();
        waitFor(() -> "alice_w is your new username".equals(display.getText().toString()));
        // The rename moves the user record: the new name exists on the server and the old one does
        // not.
        assertNotNull(server.userByName("alice_w"));
        assertNull(server.userByName("alice"));
        UpdateUsernameActivity again = fromDrawer(main(), "Change username", UpdateUsernameActivity.class);
        // The new screen shows the new name as the current one, read after the rename.
        assertEquals("alice_w", text(again.getWindow().getDecorView(), R.id.old_username));

        logOutAndIn("alice_w", "alice123");
        // The session's name is the one used to log in, so it shows that the new name really works
        // for login.
        assertEquals("alice_w", new SessionManager(screen).getUserDetails().get("name"));
    }

    @Test
    public void changedPasswordIsTheOneThatLogsIn() {
        loginAs("alice");
        ResetPasswordActivity screen = fromDrawer(main(), "Change password", ResetPasswordActivity.class);
        type(screen, R.id.oldPass, "alice123");
        type(screen, R.id.newPass, "secret9");
        type(screen, R.id.confirmPass, "secret8");
        screen.findViewById(R.id.savePass).performClick();
        // A mismatch between the new password and its confirmation is caught locally, so the toast
        // is already there without waiting.
        assertEquals("Entered Password didn't match.", ShadowToast.getTextOfLatestToast());

        type(screen, R.id.oldPass, "wrong1");
        type(screen, R.id.confirmPass, "secret9");
        screen.findViewById(R.id.savePass).performClick();
        // The old password is checked by the server, so its refusal is awaited as a toast.
        waitFor(() -> "Old password is incorrect".equals(ShadowToast.getTextOfLatestToast())); // sent off the UI thread

        type(screen, R.id.oldPass, "alice123");
        screen.findViewById(R.id.savePass).performClick();
        waitFor(() -> "Password changed".equals(ShadowToast.getTextOfLatestToast()));
        // Logging in with the new password proves the change was stored; the helper asserts that
        // MainActivity is started.
        logOutAndIn("alice", "secret9");
    }
}
