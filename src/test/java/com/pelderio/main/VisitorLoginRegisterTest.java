package com.pelderio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.pelderio.helper.SessionManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The visitor's path: public feed, login, register and the profile steps up to the main screen. */
public class VisitorLoginRegisterTest extends AppTest {

    static <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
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
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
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
        assertEquals(MainActivity.class.getName(), next(home).getComponent().getClassName());
        waitFor(() -> "Welcome back Alice Green".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loginChecksFieldsAndPassword() {
        Login login = open(Login.class);
        login.findViewById(R.id.login).performClick();
        assertEquals("Please enter Username", ((EditText) login.findViewById(R.id.username)).getError().toString());
        type(login, R.id.username, "alice");
        type(login, R.id.password, "wrong");
        shadowOf(login).setCurrentFocus(login.findViewById(R.id.password));
        login.findViewById(R.id.login).performClick();
        waitFor(() -> "Invalid username or password".equals(ShadowToast.getTextOfLatestToast()));
        type(login, R.id.password, "alice123");
        login.findViewById(R.id.login).performClick();
        waitFor(() -> login.isFinishing());
        assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
        assertEquals("1", new SessionManager(login).getUserDetails().get("userid"));
    }

    @Test
    public void registerCompleteProfileThenLogOutAndLogIn() throws Exception {
        Register register = open(Register.class);
        type(register, R.id.email, "erin@mail.example");
        type(register, R.id.username, "erin");
        clickLater(register, R.id.register);
        assertEquals("Username must be minimum 5 characters",
                ((EditText) register.findViewById(R.id.username)).getError().toString());
        type(register, R.id.username, "erin_w");
        type(register, R.id.password, "erin123");
        clickLater(register, R.id.register);
        waitFor(() -> register.isFinishing());
        assertEquals(ProfileNewMandatory.class.getName(), next(register).getComponent().getClassName());
        assertNotNull(server.userByName("erin_w"));

        ProfileNewMandatory mandatory = open(ProfileNewMandatory.class);
        mandatory.findViewById(R.id.pNewMandSave).performClick();
        assertEquals("Name should not be empty.", ((EditText) mandatory.findViewById(R.id.pNewName)).getError().toString());
        type(mandatory, R.id.pNewName, "Erin West");
        mandatory.findViewById(R.id.pNewMandSave).performClick();
        waitFor(() -> next(mandatory) != null);
        assertEquals("Erin West", server.userByName("erin_w").get("name"));

        ProfileNewActivity profile = open(ProfileNewActivity.class);
        profile.findViewById(R.id.pNewSave).performClick();
        assertEquals("Please enter any of one field.", ShadowToast.getTextOfLatestToast());
        type(profile, R.id.pNEwIntro, "Olá, I'm Erin");
        type(profile, R.id.pNewCity, "Porto");
        profile.findViewById(R.id.pNewSave).performClick();
        waitFor(() -> next(profile) != null);
        Map<String, String> erin = server.userByName("erin_w");
        assertEquals("Porto", erin.get("city"));
        assertEquals("Ol\\u00E1, I'm Erin", erin.get("intro"));

        ProfileImageVoiceActivity imageVoice = open(ProfileImageVoiceActivity.class);
        File chosen = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
        byte[] png = server.file("users/bobby_200.png");
        Files.write(chosen.toPath(), png);
        imageVoice.findViewById(R.id.pImage).performClick();
        Intent pick = shadowOf(imageVoice).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(imageVoice).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        imageVoice.findViewById(R.id.pImageVoiceSave).performClick();
        waitFor(() -> imageVoice.isFinishing());
        assertEquals(MainActivity.class.getName(), next(imageVoice).getComponent().getClassName());
        String picture = server.userByName("erin_w").get("profile_pic_s");
        assertEquals(png.length, server.file(picture).length);

        MainActivity main = open(MainActivity.class);
        ListView drawer = main.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, drawer.getCount() - 1, 0);
        assertEquals(PublicHomeActivity.class.getName(), next(main).getComponent().getClassName());
        assertEquals(null, new SessionManager(main).getUserDetails().get("userid"));

        Login login = open(Login.class);
        type(login, R.id.username, "erin_w");
        type(login, R.id.password, "erin123");
        shadowOf(login).setCurrentFocus(login.findViewById(R.id.password));
        login.findViewById(R.id.login).performClick();
        waitFor(() -> login.isFinishing());
        assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
    }
}
