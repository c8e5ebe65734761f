/*
 * Robolectric tests that drive the account screens end to end against the test server, using
 * inherited helpers (start, click, type, follow, login, api, waitFor). Static helpers here sign
 * members up through the api call and have the chairperson accept or reject their products. Other
 * helpers log in from stored credentials on the splash screen and confirm alert dialogs. Some
 * tests point APIClient's Retrofit at an unreachable or silent port, or set the stub.fail system
 * property, to produce failures. waitForAnswers runs before such switches so that earlier screens'
 * pending calls do not land in the changed setup.
 */
package com.app.gdca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.app.gdca.network.APIClient;
import com.app.hy.util.LibFile;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

/** Account jobs: splash, log in, forgot password, pending approval, log out, change password, own profile. */
public class AccountTest extends AppTest {
    /**
     * PHONE is the number without a prefix. Sign-up sends it after +91-, the guest sign-up sends
     * it bare, and the forgot-password screen gets it typed in.
     */
    static final String PASSWORD = "pass123", PHONE = "9812345678";

    /** A new member (products awaiting approval, two references) signed up at the server; returns the e-mail. */
    static String signUp(String products) throws Exception {
        // nanoTime makes each address distinct, so repeated sign-ups in one run do not collide
        // with existing accounts.
        String email = "acct" + System.nanoTime() + "@example.com";
        // product_info is a comma-separated list of product ids such as "1,3". The keys ref_name,
        // ref_comp_name and ref_phone repeat once per reference, giving two references in that
        // order.
        api("auth/signup", null, "email", email, "password", PASSWORD, "name", "Nina New", "company", "New Gems",
                "address", "Main St", "phone", "+91-" + PHONE, "country_id", "1", "region_id", "101", "product_info", products,
                "ref_name", "Rita Ref", "ref_comp_name", "Ref Co", "ref_phone", "+91-1234567",
                "ref_name", "Raj Ref", "ref_comp_name", "Raj Co", "ref_phone", "+91-7654321");
        return email;
    }

    /** The chairperson accepts or rejects the member's product. */
    static void decide(String email, int product, String type) throws Exception {
        // Logs in as the chairperson for the token that the approval request below is sent with.
        String chair = api("auth/login", null, "email", CHAIR, "password", CHAIR_PASSWORD).get("token").getAsString();
        // The member's login answer lists product_info entries, each with a product_id and its own
        // id. The matching entry's id is what approvalrequest takes as user_product_id; if nothing
        // matches, no request is sent.
        for (JsonElement e : api("auth/login", null, "email", email, "password", PASSWORD).getAsJsonObject("user").getAsJsonArray("product_info"))
            if (e.getAsJsonObject().get("product_id").getAsInt() == product)
                api("approvalrequest", chair, "user_product_id", e.getAsJsonObject().get("id").getAsString(), "approval_type", type);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks first and then reads the snackbar, so the message checked is the one that follows the
     * click.
     */
    static void expectSnackbar(Activity activity, int id, int message) {
        click(activity, id);
        assertEquals(activity.getString(message), snackbarText(activity));
    }

    /**
     * Robolectric's queue hands out each started intent once, so each call consumes one. With
     * nothing started it returns null and this line throws.
     */
    static String startedClass(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Stores the credentials with an empty token before the splash starts, so where the splash
     * leads depends on the stored e-mail and password; the activity it leads to is returned.
     */
    static Activity splash(String email, String password) {
        LibFile lib = LibFile.Companion.getInstance(app());
        lib.setEmail(email);
        lib.setPassword(password);
        lib.setToken("");
        // Granted before the splash starts; with them refused it shows a dialog instead, as the
        // splash test checks.
        grantPermissions();
        return follow(start(ActivitySplash.class));
    }

    /**
     * Presses the positive button of the latest dialog and then runs the main looper's queued
     * tasks, so the click's effects are in place before the caller checks them.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs out through the menu: with the server out of reach an alert shows and the session stays; then for real. */
    static void logOut(Activity screen) {
        LibFile lib = LibFile.Companion.getInstance(app());
        // Kept so the failed attempts below can be shown to leave the session's token unchanged.
        String token = lib.getToken();
        // The screens' loads land first: one refused later would show the same alert or refresh the next session's token.
        waitForAnswers();
        // Port 1 on loopback normally has no listener, so the logout call fails at the connection.
        APIClient.Companion.setRetrofit(APIClient.Companion.getClient().newBuilder().baseUrl("http://127.0.0.1:1/api/").build());
        shadowOf(screen).clickMenuItem(R.id.action_logout);
        confirm();
        waitFor("the network error", () -> screen.getString(R.string.txt_something_wrong).equals(dialogMessage()));
        assertEquals(token, lib.getToken());
        // Clears the override before the next attempt, which in the last step has to reach the
        // server.
        APIClient.Companion.setRetrofit(null);
        // The server keeps failing the logout: one token refresh and retry, then the alert.
        System.setProperty("stub.fail", "auth/logout");
        // finally clears the property even if waitFor times out, so logouts in later tests are not
        // failed.
        try {
            shadowOf(screen).clickMenuItem(R.id.action_logout);
            confirm();
            waitFor("the server error", () -> screen.getString(R.string.txt_something_wrong).equals(dialogMessage()));
        } finally {
            System.clearProperty("stub.fail");
        }
        // No override and no failure flag, so this attempt goes through and leads to the login
        // screen.
        shadowOf(screen).clickMenuItem(R.id.action_logout);
        confirm();
        assertEquals(ActivityLogin.class, follow(screen).getClass());
        // The three strings are joined, so the result is empty only if the token, e-mail and
        // password were all cleared.
        assertEquals("", lib.getToken() + lib.getEmail() + lib.getPassword());
    }

    static void enterCode(Activity activity, String code) {
        // The six one-digit boxes of the verification code, in order.
        int[] ids = {R.id.code1, R.id.code2, R.id.code3, R.id.code4, R.id.code5, R.id.code6};
        // Clears every box first, so digits from an earlier attempt do not remain.
        for (int id : ids) type(activity, id, "");
        for (int i = 0; i < 6; i++) {
            // Robolectric reports the focus it is told, not the view's: the user taps each box.
            shadowOf(activity).setCurrentFocus(activity.findViewById(ids[i]));
            // substring(i, i + 1) takes one digit per box, so code needs at least six characters
            // or this throws.
            type(activity, ids[i], code.substring(i, i + 1));
        }
        // Lets the screen act on the completed code before the caller checks the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void memberLogsInToMainWithPosts() {
        Activity main = login(MEMBER, MEMBER_PASSWORD);
        assertEquals(ActivityMain.class, main.getClass());
        android.support.v7.widget.RecyclerView list = main.findViewById(R.id.rvPosting);
        // Posts load asynchronously after login, so the test waits until the list's adapter has at
        // least one item.
        waitFor("the server's posts", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // The password goes in the request's body, not in its address, which servers and proxies log.
        assertFalse(AppTestRunner.server().lastQuery("/api/auth/login").contains("password"));
    }

    @Test
    public void loginChecksAndRefusals() {
        // The checks run in order (empty e-mail, malformed e-mail, missing password), each read
        // from a snackbar right after the click. Only then does a wrong password reach the server.
        Activity login = start(ActivityLogin.class);
        click(login, R.id.btnLogin);
        assertEquals(login.getString(R.string.txt_err_email), snackbarText(login));
        type(login, R.id.etEmail, "not-an-email");
        click(login, R.id.btnLogin);
        assertEquals(login.getString(R.string.txt_err_valid_email), snackbarText(login));
        type(login, R.id.etEmail, MEMBER);
        click(login, R.id.btnLogin);
        assertEquals(login.getString(R.string.txt_err_password), snackbarText(login));
        type(login, R.id.etPassword, "wrong");
        click(login, R.id.btnLogin);
        waitFor("the server's refusal", () -> "Invalid email or password".equals(dialogMessage()));
        // Clearing the active network info makes the next click stop at the no-internet alert
        // instead of calling the server.
        shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(login, R.id.btnLogin);
        assertEquals(login.getString(R.string.txt_no_internet_connection), dialogMessage());
    }

    @Test
    public void splashLogsInWithStoredCredentialsAndRoutes() throws Exception {
        // Permissions refused for good: the dialog leads to this app's settings page.
        Activity denied = start(ActivitySplash.class);
        int no = PackageManager.PERMISSION_DENIED;
        // Every result is a denial, which leads to the dialog that points to the app's settings.
        denied.onRequestPermissionsResult(ActivitySplash.REQUEST_ID_MULTIPLE_PERMISSIONS, PERMISSIONS, new int[]{no, no, no, no});
        confirm();
        // Skips other started intents until the settings one; if none comes, settings ends up null
        // and getAction throws.
        Intent settings;
        do settings = shadowOf(denied).getNextStartedActivity();
        while (!"android.settings.APPLICATION_DETAILS_SETTINGS".equals(settings.getAction()));
        // The package: URI names this app, so the settings page opens on its own details.
        assertEquals("package:" + app().getPackageName(), settings.getDataString());
        // One member whose only product is still pending, and one guest created through the guest
        // sign-up without products.
        String pending = signUp("1"), guest = "guest" + System.nanoTime() + "@example.com";
        api("auth/guestsignup", null, "email", guest, "password", PASSWORD, "name", "Gil Guest", "phone", PHONE);
        // The standing member and the guest reach the main screen, the pending member the pending
        // screen, and a wrong password the login screen.
        assertEquals(ActivityMain.class, splash(MEMBER, MEMBER_PASSWORD).getClass());
        assertEquals(ActivityMain.class, splash(guest, PASSWORD).getClass());
        assertEquals(ActivityPendingProfileApproval.class, splash(pending, PASSWORD).getClass());
        assertEquals(ActivityLogin.class, splash(MEMBER, "wrong").getClass());
    }

    @Test
    public void forgotPasswordResetsByPhoneCodeAndLogsIn() throws Exception {
        String email = signUp("2");
        Activity login = start(ActivityLogin.class);
        click(login, R.id.tvForgotPass);
        Activity forgot = follow(login);
        // The forgot-password checks run in order: e-mail present, e-mail well formed, phone
        // present. A phone that does not match the account then reaches the server and is refused.
        expectSnackbar(forgot, R.id.btnGetCode, R.string.txt_err_email);
        type(forgot, R.id.etEmail, "nope");
        expectSnackbar(forgot, R.id.btnGetCode, R.string.txt_err_valid_email);
        type(forgot, R.id.etEmail, email);
        expectSnackbar(forgot, R.id.btnGetCode, R.string.txt_err_phone);
        type(forgot, R.id.tvCountryCode, "+91");
        type(forgot, R.id.etPhone, "1111111");
        click(forgot, R.id.btnGetCode);
        waitFor("the server's refusal", () -> "No account with this email and phone".equals(dialogMessage()));
        type(forgot, R.id.etPhone, PHONE);
        click(forgot, R.id.btnGetCode);
        Activity verify = follow(forgot);
        String code = PhoneAuthProvider.getLastIssuedCode();
        // Builds a code that surely differs from the issued one: 111111 when that is 000000,
        // otherwise 000000.
        enterCode(verify, code.equals("000000") ? "111111" : "000000");
        assertEquals(verify.getString(R.string.txt_failed_verify_phone), ShadowToast.getTextOfLatestToast());
        enterCode(verify, code);
        Activity reset = follow(verify);
        // The reset screen asks for the password first, then the confirmation, then a match. Both
        // fields are typed as the same value before submitting.
        expectSnackbar(reset, R.id.btnSubmit, R.string.txt_err_password);
        type(reset, R.id.etCurrPassword, "newpass1");
        expectSnackbar(reset, R.id.btnSubmit, R.string.txt_err_confirm_pass);
        type(reset, R.id.etNewPassword, "other");
        expectSnackbar(reset, R.id.btnSubmit, R.string.txt_err_password_match);
        type(reset, R.id.etNewPassword, "newpass1");
        click(reset, R.id.btnSubmit);
        // After the reset the member is already logged in and routed by approval state. The stored
        // e-mail is theirs, and the new password works for a fresh login.
        assertEquals(ActivityPendingProfileApproval.class, follow(reset).getClass());
        assertEquals(email, LibFile.Companion.getInstance(app()).getEmail());
        assertEquals(ActivityPendingProfileApproval.class, login(email, "newpass1").getClass());
    }

    @Test
    public void pendingScreenListsPendingProductsAndItsMenu() throws Exception {
        // Two pending products give a banner with the pending text followed by both product names,
        // separated by a comma.
        Activity pending = login(signUp("1,3"), PASSWORD);
        assertEquals(ActivityPendingProfileApproval.class, pending.getClass());
        assertEquals("Nina New", text(pending, R.id.tvName));
        assertEquals(View.VISIBLE, pending.findViewById(R.id.llBottom).getVisibility());
        assertEquals(pending.getString(R.string.txt_approval_pending) + " Small Diamond, Large Diamond", text(pending, R.id.tvPendingMsg));
        // The pending screen hides the team entry of its toolbar menu.
        assertFalse(((Toolbar) pending.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_my_team).isVisible());
        shadowOf(pending).clickMenuItem(R.id.action_edit);
        // startedClass consumes the intent, so the next menu click is checked on its own.
        assertEquals(ActivitySignUp.class.getName(), startedClass(pending));
        shadowOf(pending).clickMenuItem(R.id.action_change_pass);
        assertEquals(ActivityChangePassword.class.getName(), startedClass(pending));
        // Every product refused: nothing is pending, so no banner.
        String refused = signUp("2");
        // With its only product rejected, this member has nothing pending.
        decide(refused, 2, "Reject");
        Activity none = login(refused, PASSWORD);
        assertEquals(ActivityPendingProfileApproval.class, none.getClass());
        assertEquals(View.GONE, none.findViewById(R.id.llBottom).getVisibility());
    }

    @Test
    public void logOutFromProfileAndPendingScreen() throws Exception {
        // Covers both screens that offer logout in their menu: the profile reached from main, and
        // the pending screen of a fresh member.
        Activity main = login(MEMBER, MEMBER_PASSWORD);
        click(main, R.id.llProfile);
        logOut(follow(main));
        logOut(login(signUp("4"), PASSWORD));
    }

    @Test
    public void changePasswordChecksThenChangesIt() throws Exception {
        String email = signUp("5");
        Activity pending = login(email, PASSWORD);
        shadowOf(pending).clickMenuItem(R.id.action_change_pass);
        Activity change = follow(pending);
        // Each click fills one more field and surfaces the next rule: current, new and confirm
        // passwords present, then the current password correct, then the confirmation matching.
        // All of these are read from a snackbar right after the click.
        expectSnackbar(change, R.id.btnSubmit, R.string.txt_err_curr_password);
        type(change, R.id.etCurrPassword, "wrong");
        expectSnackbar(change, R.id.btnSubmit, R.string.txt_err_new_password);
        type(change, R.id.etNewPassword, "newpass2");
        expectSnackbar(change, R.id.btnSubmit, R.string.txt_err_confirm_password);
        type(change, R.id.etConfirmPassword, "other");
        expectSnackbar(change, R.id.btnSubmit, R.string.txt_err_curr_password_match);
        type(change, R.id.etCurrPassword, PASSWORD);
        expectSnackbar(change, R.id.btnSubmit, R.string.txt_err_password_not_match);
        type(change, R.id.etConfirmPassword, "newpass2");
        click(change, R.id.btnSubmit);
        // The screen finishes itself once the change succeeds, so the test waits for that before
        // checking the toast.
        waitFor("the change", change::isFinishing);
        assertEquals(change.getString(R.string.txt_password_change_success), ShadowToast.getTextOfLatestToast());
        // The stored password is updated, so the old one no longer logs in from the splash while
        // the new one does.
        assertEquals("newpass2", LibFile.Companion.getInstance(app()).getPassword());
        assertEquals(ActivityLogin.class, splash(email, PASSWORD).getClass());
        assertEquals(ActivityPendingProfileApproval.class, login(email, "newpass2").getClass());
    }

    @Test
    public void ownProfileShowsProductsReferencesAndFlipsCard() throws Exception {
        String email = signUp("1,6");
        // Product 1 is accepted and product 6 stays pending, so only the pending product is named
        // in the banner.
        decide(email, 1, "Accept");
        Activity main = login(email, PASSWORD);
        click(main, R.id.llProfile);
        Activity profile = follow(main);
        assertEquals(ActivityProfile.class, profile.getClass());
        assertEquals("Nina New", text(profile, R.id.tvName));
        assertEquals("New Gems", text(profile, R.id.tvCompanyName));
        assertEquals(profile.getString(R.string.txt_approval_pending) + " Colour Stone", text(profile, R.id.tvPendingMsg));
        // Each reference shows its name and company on two lines.
        assertEquals("Rita Ref\nRef Co", text(profile, R.id.tvReference1Val));
        assertEquals("Raj Ref\nRaj Co", text(profile, R.id.tvReference2Val));
        // Only two references were sent, so the third row is hidden.
        assertEquals(View.GONE, profile.findViewById(R.id.tvReference3).getVisibility());
        click(profile, R.id.tvReference1Phone);
        // The dial intent is started through the application context, so it is read from the app's
        // shadow rather than the profile's.
        Intent dial = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number goes through Uri.encode, so its + appears percent-encoded in the tel: data.
        assertEquals("tel:" + Uri.encode("+91-1234567"), dial.getDataString());
        click(profile, R.id.flCompanyCard);
        // Advances the looper one second so the flip animation ends with the front turned 180
        // degrees and the back fully opaque.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(180f, profile.findViewById(R.id.cardFront).getRotationY(), 0.1f);
        assertEquals(1f, profile.findViewById(R.id.cardBack).getAlpha(), 0.01f);
    }

    @Test
    public void forgotPasswordLeftWhilePendingShowsNothingLater() throws Exception {
        // A loopback socket on a free port with a backlog of one. It accepts the request but never
        // answers, so the call hangs until the socket closes.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // accept gives up and throws if no request arrives within 20 seconds.
        server.setSoTimeout(20000);
        // Points the client at this silent socket, so the forgot-password request reaches it and
        // waits.
        APIClient.Companion.setRetrofit(APIClient.Companion.getClient().newBuilder().baseUrl("http://127.0.0.1:" + server.getLocalPort() + "/api/").build());
        ActivityController<ActivityForgotPassword> forgot = Robolectric.buildActivity(ActivityForgotPassword.class).setup();
        type(forgot.get(), R.id.etEmail, MEMBER);
        type(forgot.get(), R.id.etPhone, PHONE);
        click(forgot.get(), R.id.btnGetCode);
        // The request has reached the server; the user leaves before it answers, then it fails.
        try (ServerSocket s = server; Socket request = s.accept()) {
            // The screen is torn down while its request is still open; closing both sockets at the
            // end of the block then makes that request fail.
            forgot.pause().stop().destroy();
        }
        // Waits until the failed call has been handled before the dialogs are inspected.
        waitForAnswers();
        // A late answer to an earlier test's screen may also land here: only the left screen's dialogs count.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            while (!(context instanceof Activity)) context = ((ContextWrapper) context).getBaseContext();
            // No dialog may belong to the destroyed forgot-password screen.
            assertNotSame(forgot.get(), context);
        }
    }
}
