/*
 * Drives the login, registration and confirmation screens under Robolectric against a local test
 * server, `server`. The tests check the activities the screens start, the values SettingsService
 * keeps and the records the server holds. Each test starts screens with start or open, types into
 * fields and clicks buttons. Because requests run on other threads, results are polled with
 * waitFor, while settle gives time to requests that must not be sent. Reads and changes of the
 * server's accounts and signups are wrapped in synchronized (server), the lock autoLoginScreen
 * holds while the spinner opens.
 */
package com.Velrato.VkTalk;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.Velrato.VkTalk.Services.SettingsService;
import com.Velrato.VkTalk.UI.Authorization.AuthorizationActivity;
import com.Velrato.VkTalk.UI.ConfirmRegistration.ConfirmRegistrationActivity;
import com.Velrato.VkTalk.UI.Main.MainActivity;
import com.Velrato.VkTalk.UI.ParcelableDataStructures.UserProfileParcelable;
import com.Velrato.VkTalk.stub.Model.Signup;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in, automatic log-in, registration and its confirmation, against the API stand-in. */
public class AccountTest extends AppTestBase {

    /**
     * Sign-ups are looked up under this number without a plus sign, even when the form was given
     * "+" plus the number.
     */
    private static final String NEW_PHONE = "79990000042";

    // ---- 1. log in with phone and password

    @Test
    public void loginOpensMainAndKeepsOwnProfile() throws Exception {
        AuthorizationActivity login = loginScreen();
        ProgressBarActivity progress = logInWith(login, "+79990000001", "password1");
        // The assertions below read both the started intent and the profile, so the wait requires
        // both to be done.
        waitFor(() -> progress.isFinishing() && myProfile() != null);

        // nextStarted removes the intent it returns, so each started intent can be checked only
        // once.
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals(server.tokenOf(1), SettingsService.getAccessToken());
        assertEquals(server.secretOf(1), SettingsService.getSecret());
        assertEquals("1", SettingsService.getUserId());
        assertEquals(1, myProfile().uid);
        assertEquals("Ivan", myProfile().firstName);
    }

    @Test
    public void wrongPasswordShowsLoginFailedAndClearsSavedLogin() throws Exception {
        // The saved login and password are set first, so that the failed attempt can be seen to
        // clear them to empty strings.
        SettingsService.setLastLogin("79990000001");
        SettingsService.setLastPassword("password1");
        AuthorizationActivity login = loginScreen();
        ProgressBarActivity progress = logInWith(login, "79990000001", "password2");
        waitFor(progress::isFinishing);

        assertEquals(login.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("", SettingsService.getLastLogin());
        assertEquals("", SettingsService.getLastPassword());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void loginWithoutAnswerShowsNoInternetAndAWrongPasswordAfterItLoginFailed() throws Exception {
        AuthorizationActivity login = loginScreen();
        // The server is unreachable only for the first attempt. The second attempt shows that the
        // no-internet outcome does not carry over to a later wrong password.
        server.setReachable(false);
        ProgressBarActivity progress = logInWith(login, "79990000001", "password1");
        waitFor(progress::isFinishing);
        assertEquals(login.getString(R.string.login_failed_nointernet), ShadowToast.getTextOfLatestToast());

        server.setReachable(true);
        ProgressBarActivity again = logInWith(login, "79990000001", "password2");
        waitFor(again::isFinishing);
        assertEquals(login.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void passwordWithSpecialCharactersIsRefilledAsTypedAndLogsInAgain() throws Exception {
        // The account map is changed under the server's lock because server threads read it while
        // answering.
        synchronized (server) {
            server.accounts.get(1).password = "p@ss word&1";
        }
        ProgressBarActivity progress = logInWith(loginScreen(), "79990000001", "p@ss word&1");
        waitFor(() -> progress.isFinishing() && myProfile() != null);

        // Clearing the token keeps the next login screen on its form instead of logging in
        // automatically. The saved password must refill the field with its spaces, @ and &
        // unchanged.
        SettingsService.setAccessToken("");
        AuthorizationActivity again = loginScreen();
        assertEquals("p@ss word&1", text(again, R.id.passwordEditText));
        again.findViewById(R.id.loginButton).performClick();
        waitFor(() -> !SettingsService.getAccessToken().isEmpty());
        assertEquals(server.tokenOf(1), SettingsService.getAccessToken());
    }

    // ---- 2. automatic log-in

    @Test
    public void savedTokenLogsInAutomatically() throws Exception {
        // With account 2's session saved by logIn, the screen logs in without any typing.
        logIn(2);
        AuthorizationActivity login = autoLoginScreen();

        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals(2, myProfile().uid);
    }

    @Test
    public void refusedTokenIsClearedAndFormStays() throws Exception {
        // A token the server rejects must be cleared, the screen must stay open, and the saved
        // login must still fill the login field.
        SettingsService.setAccessToken("refused");
        SettingsService.setUserId("1");
        SettingsService.setLastLogin("79990000001");
        AuthorizationActivity login = autoLoginScreen();

        assertEquals("", SettingsService.getAccessToken());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        assertEquals("79990000001", text(login, R.id.loginEditText));
    }

    // ---- 3. register

    @Test
    public void registerChecksPhoneAndNamesThenOpensConfirm() throws Exception {
        AuthorizationActivity login = loginScreen();
        login.findViewById(R.id.registrationBox).performClick();
        RegistrationActivity form = open(login, RegistrationActivity.class);

        type(form, R.id.phoneNumberEditText, "+" + NEW_PHONE);
        // The phone check waits on the server, so its icon is polled. The name icons are asserted
        // right after typing, so their check runs synchronously.
        waitFor(() -> icon(form, R.id.phoneIcon) == R.drawable.auth_ok);
        // A one-letter first name gets the error icon. The register click after it must send
        // nothing and keep the form open.
        type(form, R.id.nameEditText, "A");
        type(form, R.id.surnameEditText, "Smirnova");
        assertEquals(R.drawable.auth_error, icon(form, R.id.firstNameIcon));
        assertEquals(R.drawable.auth_ok, icon(form, R.id.lastNameIcon));
        form.findViewById(R.id.registerButton).performClick();
        settle();
        assertNull(signup(NEW_PHONE));
        assertFalse(form.isFinishing());

        // With a valid name, the same click now creates the sign-up and closes the form.
        type(form, R.id.nameEditText, "Anna");
        form.findViewById(R.id.registerButton).performClick();
        waitFor(form::isFinishing);

        Intent confirm = nextStarted(form);
        assertEquals(ConfirmRegistrationActivity.class.getName(), confirm.getComponent().getClassName());
        // The confirm screen receives the sid the server stored for this phone, and the phone with
        // its plus sign.
        assertEquals(signup(NEW_PHONE).sid, confirm.getStringExtra("sid"));
        assertEquals("+" + NEW_PHONE, confirm.getStringExtra("phone"));
        assertEquals("Anna", confirm.getStringExtra("firstName"));
        assertEquals("Smirnova", confirm.getStringExtra("lastName"));
    }

    @Test
    public void phoneInUseOrShortenedBelowEightCharsIsNotAccepted() throws Exception {
        // The form is started directly rather than through the login screen.
        RegistrationActivity form = start(RegistrationActivity.class, new Intent(app, RegistrationActivity.class));
        type(form, R.id.nameEditText, "Anna");
        type(form, R.id.surnameEditText, "Smirnova");

        // A phone that already has an account gets the error icon.
        type(form, R.id.phoneNumberEditText, "79990000002");
        waitFor(() -> icon(form, R.id.phoneIcon) == R.drawable.auth_error);

        type(form, R.id.phoneNumberEditText, NEW_PHONE);
        waitFor(() -> icon(form, R.id.phoneIcon) == R.drawable.auth_ok);
        // Seven characters hide the icon, so icon returns 0 rather than the error drawable, and
        // register then sends nothing.
        type(form, R.id.phoneNumberEditText, NEW_PHONE.substring(0, 7));
        assertEquals(0, icon(form, R.id.phoneIcon));
        form.findViewById(R.id.registerButton).performClick();
        settle();
        assertNull(signup(NEW_PHONE));
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    // ---- 4. confirm

    @Test
    public void codeAgainKeepsNewSidAndConfirmCreatesAccountThatLogsIn() throws Exception {
        // confirmScreen has already made one sign-up; first keeps that record for comparison.
        ConfirmRegistrationActivity confirm = confirmScreen();
        Signup first = signup(NEW_PHONE);

        confirm.findViewById(R.id.requestButton).performClick();
        // Asking for the code again replaces the server's record. The wait also needs the
        // activity's private sid field to hold the new sid before the call button uses it.
        waitFor(() -> signup(NEW_PHONE) != first && signup(NEW_PHONE).sid.equals(ReflectionHelpers.getField(confirm, "sid")));
        Signup bySms = signup(NEW_PHONE);
        // The SMS resend carried the sid it replaced; the voice call then carries the SMS
        // sign-up's sid.
        assertEquals(first.sid, bySms.sentSid);
        assertFalse(bySms.voice);

        confirm.findViewById(R.id.callButton).performClick();
        waitFor(() -> signup(NEW_PHONE) != bySms);
        assertEquals(bySms.sid, signup(NEW_PHONE).sentSid);
        assertTrue(signup(NEW_PHONE).voice);

        // The code the server would have sent, so the confirmation succeeds.
        type(confirm, R.id.codeEditText, server.smsCode(NEW_PHONE));
        type(confirm, R.id.passwordEditText, "secret");
        confirm.findViewById(R.id.confirmButton).performClick();
        waitFor(confirm::isFinishing);

        // Logging in with the confirmed phone and password proves the account now exists.
        AuthorizationActivity login = loginScreen();
        ProgressBarActivity progress = logInWith(login, NEW_PHONE, "secret");
        waitFor(() -> progress.isFinishing() && myProfile() != null);
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals("Anna", myProfile().firstName);
        // The saved user id is the new profile's uid written as a decimal string.
        assertEquals(String.valueOf(myProfile().uid), SettingsService.getUserId());
    }

    @Test
    public void confirmNeedsSixCharPasswordAndRightCode() throws Exception {
        ConfirmRegistrationActivity confirm = confirmScreen();
        String code = server.smsCode(NEW_PHONE);

        // With the fields empty, clicking confirm only marks the password icon.
        confirm.findViewById(R.id.confirmButton).performClick();
        assertEquals(R.drawable.auth_error, icon(confirm, R.id.passwordIcon));

        type(confirm, R.id.codeEditText, code);
        // Five characters are still refused even with the right code, and no account is created.
        type(confirm, R.id.passwordEditText, "12345");
        assertEquals(R.drawable.auth_error, icon(confirm, R.id.passwordIcon));
        confirm.findViewById(R.id.confirmButton).performClick();
        settle();
        assertNull(server.accountByPhone(NEW_PHONE));

        // The wrong code is 22222 when the real one is 11111 and 11111 otherwise, so it never
        // matches.
        type(confirm, R.id.codeEditText, code.equals("11111") ? "22222" : "11111");
        type(confirm, R.id.passwordEditText, "123456");
        assertEquals(R.drawable.auth_ok, icon(confirm, R.id.passwordIcon));
        confirm.findViewById(R.id.confirmButton).performClick();
        settle();
        assertFalse(confirm.isFinishing());
        assertNull(server.accountByPhone(NEW_PHONE));
    }

    // ---- helpers

    private AuthorizationActivity loginScreen() {
        return start(AuthorizationActivity.class, new Intent(app, AuthorizationActivity.class));
    }

    /** The login screen with a saved token: the stand-in holds its answer until the spinner is up. */
    private AuthorizationActivity autoLoginScreen() throws Exception {
        // Locals are declared outside the lock so that both screens can be returned after it is
        // released.
        AuthorizationActivity login;
        ProgressBarActivity progress;
        synchronized (server) {
            login = loginScreen();
            progress = open(login, ProgressBarActivity.class);
        }
        // Once the spinner ends, settle lets the login screen act on the result before the caller
        // inspects it.
        waitFor(progress::isFinishing);
        settle();
        return login;
    }

    /** Types into the login form, presses the login button; the spinner it starts, opened. */
    private ProgressBarActivity logInWith(AuthorizationActivity login, String phone, String password) {
        type(login, R.id.loginEditText, phone);
        type(login, R.id.passwordEditText, password);
        login.findViewById(R.id.loginButton).performClick();
        return open(login, ProgressBarActivity.class);
    }

    /** A pending sign-up of NEW_PHONE (Anna Smirnova) and its confirmation screen as the form opens it. */
    private ConfirmRegistrationActivity confirmScreen() throws Exception {
        // Calls auth.signup directly as account 1, skipping the form. It passes the four extras
        // the form sends, except that the phone has no plus sign.
        Map<String, String> params = new HashMap<>();
        params.put("phone", NEW_PHONE);
        params.put("first_name", "Anna");
        params.put("last_name", "Smirnova");
        String sid = server.call(1, "auth.signup", params).getJSONObject("response").getString("sid");
        return start(ConfirmRegistrationActivity.class, new Intent(app, ConfirmRegistrationActivity.class)
                .putExtra("sid", sid).putExtra("phone", NEW_PHONE).putExtra("firstName", "Anna").putExtra("lastName", "Smirnova"));
    }

    /**
     * Starts the activity that `from` asked for, using its own intent. It fails when a different
     * class was started, and throws NullPointerException when nothing was started.
     */
    private <T extends Activity> T open(Activity from, Class<T> activity) {
        Intent intent = nextStarted(from);
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return start(activity, intent);
    }

    /**
     * Pops the intent from the shadow's queue, so the next call returns the following one, or
     * null.
     */
    private static Intent nextStarted(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * Read under the server's lock, since server threads replace entries in signups.
     */
    private Signup signup(String phone) {
        synchronized (server) {
            return server.signups.get(phone);
        }
    }

    /**
     * Null until a login has stored the profile; several tests wait on that.
     */
    private static UserProfileParcelable myProfile() {
        return ApplicationData.getInstance().getMyUserInfo();
    }

    /**
     * setText runs the field's text watchers at once, so icons set by local checks can be read on
     * the next line.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /** The drawable resource an icon shows, 0 while hidden. */
    private static int icon(Activity activity, int id) {
        ImageView view = (ImageView) activity.findViewById(id);
        // When the icon is visible, this returns the resource id its drawable was created from.
        return view.getVisibility() != View.VISIBLE ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Gives a request that should not have been sent the time to reach the stand-in and come back. */
    private static void settle() throws InterruptedException {
        // Six rounds each advance the main looper by 50 ms and sleep 50 ms, about 300 ms in all.
        // This lets both background threads and main-thread callbacks run.
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
