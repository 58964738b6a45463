/*
 * Tests login to a restricted place through AuthActivity, and the LBClient authentication paths
 * behind it, against the backend replacement. submit opens AuthActivity for the place "p-staff",
 * fills in both fields and taps submit. snackbar waits for the message that shows the outcome. The
 * UI tests check the hand-off to QueueActivity, the per-field errors and the two refusal messages.
 * The client tests seed the "lanravex_prefs" preferences and re-initialize LBClient through
 * authenticateFresh to trace the order of the paths: stored refresh token, then stored password,
 * then a new anonymous user. They also cover token expiry and a server that answers 500 on every
 * path.
 */
package com.lanravex.auth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.lanravex.AppTest;
import com.lanravex.R;
import com.lanravex.activities.AuthActivity;
import com.lanravex.activities.QueueActivity;
import com.lanravex.backend.BackendServer;
import com.lanravex.lbsdk.LBClient;
import com.lanravex.lbsdk.cache.Utils;
import com.lanravex.lbsdk.models.LBAuth;
import com.lanravex.lbsdk.models.LBPlace;
import com.lanravex.lbsdk.network.RetryCallback;
import com.lanravex.queues.QueueActivityTest;

import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import retrofit2.Call;

/** Login for a restricted place (AuthActivity), and the client's auth paths it rests on. */
public class AuthActivityTest extends AppTest {

    /** AuthActivity as PlaceActivity starts it for a place the user is not authorized for. */
    static AuthActivity submit(String username, String password) throws Exception {
        // setClass retargets the place intent at AuthActivity and keeps the extras it carries for
        // "p-staff".
        Intent intent = QueueActivityTest.placeIntent("p-staff").setClass(RuntimeEnvironment.getApplication(), AuthActivity.class);
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        // The click only sends the request; the answer arrives later, so callers wait with await.
        activity.findViewById(R.id.submit).performClick();
        return activity;
    }

    static String snackbar(Activity activity) throws Exception {
        // The snackbar's text view exists only once the snackbar is shown, so the main looper is
        // run until it appears.
        await(() -> activity.findViewById(R.id.snackbar_text) != null);
        return ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void staffLogsInToRestrictedPlaceAndSeesItsQueues() throws Exception {
        AuthActivity login = submit("staff", "staff-pass");
        // peek leaves the intent in place; getNextStartedActivity below then consumes it.
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(QueueActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("com.lanravex.EXTRA_AUTH", false));
        // After starting QueueActivity, the login screen finishes itself.
        assertTrue(login.isFinishing());

        QueueActivity queues = Robolectric.buildActivity(QueueActivity.class, next).setup().get();
        // The confirmation appears on the QueueActivity opened with EXTRA_AUTH, not on the login
        // screen that has finished.
        assertEquals("You are logged in.", snackbar(queues));
        RecyclerView list = (RecyclerView) queues.findViewById(R.id.list);
        // For "p-staff" the backend lists exactly one queue, so the list settles at one row.
        await(() -> list.getChildCount() == 1);
        assertEquals("Staff canteen", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void emptyFieldsEachShowTheirError() throws Exception {
        // A password made only of spaces counts as empty, the same as "".
        AuthActivity login = submit("", "  ");
        EditText username = (EditText) login.findViewById(R.id.username);
        EditText password = (EditText) login.findViewById(R.id.password);
        assertEquals("Enter your username.", String.valueOf(username.getError()));
        assertEquals("Enter your password.", String.valueOf(password.getError()));

        // The error is cleared by hand, so the assertion below shows that a filled username gets
        // no new error on the next submit.
        username.setError(null);
        username.setText("staff");
        // An always-true condition idles the main looper once and returns.
        await(() -> true);
        login.findViewById(R.id.submit).performClick();
        assertNull(username.getError());
        await(() -> true);
        // The password is still blank, so no activity is started.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void refusedLoginsShowBadCredentialsOrAccessDenied() throws Exception {
        AuthActivity wrong = submit("staff", "wrong");
        assertEquals("Wrong username or password.", snackbar(wrong));
        // "plain" logs in, but none of its groups is allowed at "p-staff", so this refusal shows a
        // different message from the wrong-password one.
        AuthActivity outsider = submit("plain", "plain-pass");
        assertEquals("This account has no access to this place.", snackbar(outsider));
        assertNull(shadowOf(wrong).getNextStartedActivity());
        assertNull(shadowOf(outsider).getNextStartedActivity());
    }

    @Test
    public void isPlaceAuthorizedNeedsASharedGroupUnlessThePlaceIsOpen() {
        LBClient client = LBClient.getInstance();
        LBPlace place = new LBPlace();
        // An empty authorizedGroups array makes the place open, authorized whatever the user's
        // groups are.
        place.authorizedGroups = new String[0];
        assertTrue(client.isPlaceAuthorized(place));

        place.authorizedGroups = new String[]{"staff", "admins"};
        client.auth = new LBAuth();
        // The one shared group, admins, is enough for access.
        client.auth.groups = new String[]{"visitors", "admins"};
        assertTrue(client.isPlaceAuthorized(place));
        client.auth.groups = new String[]{"visitors"};
        assertFalse(client.isPlaceAuthorized(place));
    }

    static SharedPreferences prefs() {
        // These are the preferences the client stores credentials in and reads them back from.
        return RuntimeEnvironment.getApplication().getSharedPreferences("lanravex_prefs", Context.MODE_PRIVATE);
    }

    static LBAuth authenticate() throws Exception {
        // QueueActivityTest.call takes the callback-based authenticate and returns the LBAuth it
        // delivers.
        return QueueActivityTest.call(cb -> LBClient.getInstance().authenticate(cb));
    }

    /** A new client, as a new process starts with what the preferences hold. */
    static LBAuth authenticateFresh() throws Exception {
        LBClient.init(RuntimeEnvironment.getApplication());
        return authenticate();
    }

    @Test
    public void authUsesStoredRefreshTokenThenStoredPasswordThenNewAnonymousUser() throws Exception {
        // With nothing stored, authentication creates an anonymous user whose username starts with
        // "anon-" and stores its clientId.
        LBAuth anonymous = authenticateFresh();
        assertTrue(prefs().getString("username", "").startsWith("anon-"));
        assertEquals(anonymous.clientId, prefs().getString("clientId", null));

        // commit writes synchronously, so the re-initialized client below already sees the stored
        // password and nothing else.
        prefs().edit().clear().putString("username", "plain").putString("password", "plain-pass").commit();
        LBAuth plain = authenticateFresh();
        assertEquals("c-plain", plain.clientId);
        // A password login stores the refresh token it receives.
        assertEquals(plain.refreshToken, prefs().getString("refresh_token", null));

        // The refresh token login stores wins over the stored password
        LBAuth staff = QueueActivityTest.call(cb -> LBClient.getInstance().login(cb, "staff", "staff-pass"));
        // The new client holds the staff refresh token as well as the plain password; it
        // authenticates as c-staff with the same refresh token and a new access token, which shows
        // that the token was refreshed rather than reused.
        LBAuth refreshed = authenticateFresh();
        assertEquals("c-staff", refreshed.clientId);
        assertEquals(staff.refreshToken, refreshed.refreshToken);
        assertNotEquals(staff.accessToken, refreshed.accessToken);
    }

    @Test
    public void refusedStoredCredentialsFallBack() throws Exception {
        // A refused refresh token (401) is dropped for the stored password
        prefs().edit().putString("refresh_token", "r-stale").putString("username", "plain")
                .putString("password", "plain-pass").commit();
        // "r-stale" is refused, the stored plain password succeeds, and the stale token is
        // replaced by the new one.
        assertEquals("c-plain", authenticateFresh().clientId);
        assertNotEquals("r-stale", prefs().getString("refresh_token", null));

        // A refused stored password (401) is replaced by a new anonymous user
        prefs().edit().clear().putString("username", "ghost").putString("password", "nope").commit();
        // "ghost" with "nope" is refused, so the client falls back to creating and storing a new
        // anonymous user.
        LBAuth anonymous = authenticateFresh();
        assertTrue(prefs().getString("username", "").startsWith("anon-"));
        assertEquals(anonymous.clientId, prefs().getString("clientId", null));
    }

    @Test
    public void expiredTokenIsRefreshedAndFreshOneKept() throws Exception {
        LBAuth first = authenticateFresh();
        // 3000 * 1000 ms is 50 minutes, so a fresh token is valid for more than that on the
        // client's elapsed-time clock.
        assertTrue(first.accessTokenExpiryTs > Utils.elapsedMillis() + 3000 * 1000);
        // While the token is valid, authenticate returns the same object without a new login.
        assertSame(first, authenticate());

        // An expiry of now counts as expired, so the next authenticate refreshes with the same
        // refresh token.
        first.accessTokenExpiryTs = Utils.elapsedMillis();
        LBAuth second = authenticate();
        assertEquals(first.refreshToken, second.refreshToken);
        assertNotEquals(first.accessToken, second.accessToken);
        // The client keeps the refreshed auth as its current one.
        assertSame(second, LBClient.getInstance().auth);
    }

    @Test
    public void serverErrorsFailEachAuthPathAndFreeTheNext() throws Exception {
        // The backend replacement is stopped to free port 8089, where every request is then
        // answered with 500.
        server.shutdown();
        MockWebServer failing = new MockWebServer();
        failing.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(500);
            }
        });
        failing.start(8089);
        try {
            // A new anonymous user, then the stored password, then the stored refresh token (which wins)
            for (SharedPreferences.Editor stored : new SharedPreferences.Editor[]{prefs().edit().clear(),
                    prefs().edit().putString("username", "plain").putString("password", "plain-pass"),
                    prefs().edit().putString("refresh_token", "r-1")}) {
                stored.commit();
                AtomicReference<Throwable> failure = new AtomicReference<>();
                // Only the failure matters here, so onSuccess does nothing.
                LBClient.getInstance().authenticate(new RetryCallback<LBAuth>() {
                    @Override public void onSuccess(LBAuth auth) {
                    }

                    @Override public void onFailure(Call<LBAuth> call, Throwable t) {
                        failure.set(t);
                    }
                });
                await(() -> failure.get() != null);
                // Each path must fail with the 500. Because the loop then starts the next
                // authenticate on the same client, a failed path must not hold up the one after
                // it.
                assertEquals("HTTP 500 Server Error", failure.get().getMessage());
            }
        } finally {
            failing.shutdown();
            // The replacement is restarted on the same port so that later tests, and stopBackend,
            // find a running server.
            server = BackendServer.start(8089);
        }
    }
}
