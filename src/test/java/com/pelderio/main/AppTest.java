/*
 * Gives every app test a freshly reset stub server and two helpers: waitFor pumps the main looper
 * until background work has posted its results, and loginAs writes the session the app reads.
 * Subclasses call loginAs before building an activity, because activities read the session when
 * they are created.
 */
package com.pelderio.main;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelderio.helper.SessionManager;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.ServerState;
import stubs.StubServer;

/** Base of the app's tests: the stubs server runs with its seed data, and helpers wait for the app's background work. */
@RunWith(AppTestRunner.class)
public abstract class AppTest {
    protected ServerState server;

    @Before
    public void startServer() {
        // Reset before each test, so every test starts from the seed data whatever the test before
        // it changed.
        server = StubServer.state();
        server.reset();
    }

    /**
     * Runs the main looper until the condition holds (background tasks post their results to it);
     * the device's clock moves on with the real one, so delayed posts run too.
     */
    public static void waitFor(BooleanSupplier condition) {
        // Allows 15 s in all. Each round runs 20 ms of looper time and then sleeps 20 ms of real
        // time so background threads can progress, and the condition is checked after every idle.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // fail throws AssertionError, so the test ends here.
        fail("timed out waiting");
    }

    /** Stores a login as the Login screen does after a successful sign-in. */
    protected Map<String, String> loginAs(String username) {
        Map<String, String> user = server.userByName(username);
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        session.createLoginSession(user.get("username"), user.get("user_id"), user.get("lang"));
        // "y" marks the profile details as complete; FeedTest shows that reshoot is refused when
        // this is "n".
        session.setDetailsStatus("y");
        return user;
    }
}
