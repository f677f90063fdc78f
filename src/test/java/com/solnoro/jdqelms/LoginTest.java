package com.solnoro.jdqelms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppHost {
    /**
     * The flattened texts of the test user's list: two lessons, each with its Audio and Video
     * controls.
     */
    static final String AMIRAS_LESSONS = "[Lesson 1: Greetings][Audio][Video][Lesson 2: Numbers][Audio][Video]";

    /** From the start to the login screen, then the user's name and password and the Login button. */
    static LoginActivity logIn(String user, String password) throws Exception {
        launch(StartupActivity.class);
        next(LessonsActivity.class);
        return submit(next(LoginActivity.class), user, password);
    }

    static LoginActivity submit(LoginActivity login, String user, String password) throws Exception {
        login.usernameField.setText(user);
        login.passwordField.setText(password);
        login.loginButton.performClick();
        // The button is disabled as soon as the login starts; it ends either with the activity
        // finishing on success or with the form enabled again on failure.
        assertFalse(login.loginButton.isEnabled());
        waitUntil("the login answer", () -> login.isFinishing() || login.loginButton.isEnabled());
        return login;
    }

    /** Logs in as amira and lands on her lessons. */
    static LessonsActivity lessons() throws Exception {
        lms();
        assertTrue(logIn("amira", "sunrise-2026").isFinishing());
        LessonsActivity lessons = next(LessonsActivity.class);
        waitUntil("the lesson rows", () -> texts(lessons.lessonList).equals(AMIRAS_LESSONS));
        return lessons;
    }

    @Test
    public void rightCredentialsOpenTheUsersLessons() throws Exception {
        lessons();
    }

    @Test
    public void wrongOrMissingCredentialsGiveTheFormBack() throws Exception {
        lms();
        // An existing user with a wrong password and an empty user name must both fail the same
        // way.
        for (String user : new String[]{"amira", ""}) {
            LoginActivity login = logIn(user, "wrong");
            assertFalse(login.isFinishing());
            assertTrue(login.usernameField.isEnabled() && login.passwordField.isEnabled());
            // The fade is animated, so alpha reaches 0 only after the looper has run.
            waitUntil("the progress to fade", () -> login.progressBar.getAlpha() == 0f);
            assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void nextStartLogsInFromTheCache() throws Exception {
        lessons();
        // host() resets WorkManager and the shared session as a new process would; the stored
        // login is expected to fill the list with the progress bar gone.
        host();
        launch(StartupActivity.class);
        LessonsActivity lessons = next(LessonsActivity.class);
        waitUntil("the lesson rows", () -> texts(lessons.lessonList).equals(AMIRAS_LESSONS));
        assertEquals(View.GONE, lessons.progressBar.getVisibility());
        assertEquals(View.VISIBLE, lessons.swipeRefresh.getVisibility());
    }

    @Test
    public void unreachableLmsFallsBackToTheLastAnswerOfTheSameUserFor10Hours() throws Exception {
        lessons();
        lms.stop();
        lms = null;
        host();
        assertFalse(submit(launch(LoginActivity.class), "jonas", "wordsmith").isFinishing());
        assertTrue(submit(launch(LoginActivity.class), "amira", "sunrise-2026").isFinishing());
        LessonsActivity lessons = next(LessonsActivity.class);
        waitUntil("the cached lessons", () -> texts(lessons.lessonList).equals(AMIRAS_LESSONS));

        // Eleven hours later the cached answer is too old: the start ends on the login screen
        lessons.prefs.edit().putLong("lastDate", System.currentTimeMillis() - 11 * 3600000L).commit();
        host();
        launch(StartupActivity.class);
        LessonsActivity again = next(LessonsActivity.class);
        // The lessons screen redirects asynchronously, so the test waits until an activity start
        // is queued before checking that it is LoginActivity.
        waitUntil("the login screen", () -> shadowOf(again.getApplication()).peekNextStartedActivity() != null);
        next(LoginActivity.class);
    }

    @Test
    public void startWithoutSessionEndsOnTheLoginScreen() throws Exception {
        // StartupActivity finishes itself right after starting the lessons screen.
        assertTrue(launch(StartupActivity.class).isFinishing());
        next(LessonsActivity.class);
        LoginActivity login = next(LoginActivity.class);
        login.findViewById(R.id.login_apply).performClick();
        // The apply control opens the sign-up page through an ACTION_VIEW intent.
        Intent web = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://portal.example/index.php?ctg=signup", web.getDataString());
        login.onBackPressed();
        assertTrue(login.isFinishing());
    }
}
