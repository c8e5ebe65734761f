/*
 * Drives the app's member sign-up, guest sign-up, profile edit, country picker and terms screens
 * under Robolectric the way a user would, by typing into views, clicking, idling the main looper
 * and handing activity results back by hand. It then checks toasts, snackbars, dialogs and the
 * user stored on the device. The helpers at the top are shared by every test: click always idles
 * after the click so posted work runs before the next assertion. Each picker helper answers a
 * start-for-result request with receiveResult on that same request's intent. Several tests first
 * create accounts on the server through api and give each one a fresh email, so runs do not
 * collide. Rows are picked by index, so the expected names such as Belgium or Brussels depend on
 * the row order of the country and region lists.
 */
package com.app.gdca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.app.gdca.model.UserData;
import com.app.hy.util.LibFile;
import com.google.firebase.auth.PhoneAuthProvider;
import com.yalantis.ucrop.UCrop;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Sign-up jobs: member over four pages, invited team member, guest, country picker, edit profile, terms. */
@Config(qualifiers = "w411dp-h891dp")
public class SignUpTest extends AppTest {
    /**
     * Runs every task queued on the main looper; without it, posted UI changes and delivered
     * results would not be visible to the next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The id must name a TextView (an EditText qualifies) or the cast fails; setText fills the
     * field without any click or focus change.
     */
    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /**
     * Idling after the click lets work the click posted, such as page changes or dialogs, happen
     * before the caller looks at the screen.
     */
    static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The dialog on screen shows the message; the user closes it. */
    static void closeDialog(String message) {
        // Reads the message before dismissing, so it always checks the most recent dialog, which
        // is also the one closed.
        assertEquals(message, dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
    }

    /**
     * Returns the root view of the fragment at index i of the pager's adapter, counted from 0, so
     * page(a, 1) is the second page.
     */
    static View page(ActivitySignUp a, int i) {
        return ((ActivitySignUp.PagerAdapter) a.getVpSignUp().getAdapter()).getItem(i).getView();
    }

    static String unique() {
        return "u" + System.nanoTime() + "@example.com";
    }

    /** A member with product 1 and one reference, created on the server; returns its session token. */
    static String member(String email) throws Exception {
        // Creates the account directly on the server with fixed details; the same password "pw123"
        // is what later login and editProfile calls use. The invited-member test reads this
        // company and country back as "Ed Co" and "Belgium" on the team member's page.
        api("auth/signup", null, "email", email, "password", "pw123", "name", "Ed Member", "company", "Ed Co", "phone", "+32-470111222",
                "otp_verifiy_id", "111111", "country_id", "2", "region_id", "201", "product_info", "1", "ref_name[]", "Ref", "ref_comp_name[]", "RefCo", "ref_phone[]", "1");
        // Logs in with the new account and returns the "token" field of the answer, which api then
        // takes as the session for calls such as teaminvitation.
        return api("auth/login", null, "email", email, "password", "pw123").get("token").getAsString();
    }

    /** Asks for the SMS code, types it as the user reads it and has it verified. */
    static void verifyPhone(View root, String phone) {
        type(root, R.id.etPhone, phone);
        click(root, R.id.tvGetOtp);
        // Order matters: the code is read only after tvGetOtp asked for one, so getLastIssuedCode
        // holds the code issued for this phone.
        type(root, R.id.etOtp, PhoneAuthProvider.getLastIssuedCode());
        click(root, R.id.tvVerifyOtp);
        assertEquals(app().getString(R.string.txt_successfully_verified_phone), ShadowToast.getTextOfLatestToast());
    }

    /** Page 1 of the member sign-up; the server's checkmember answer moves on to page 2. */
    static void accountPage(ActivitySignUp a, String email) {
        View p1 = page(a, 0);
        // Row 2 of the country list gives the dial code "+355", which is why the stored phone ends
        // up as "+355-470123456".
        pickDialCode(a, p1, 2);
        type(p1, R.id.etEmail, email);
        type(p1, R.id.etPassword, "pw123");
        verifyPhone(p1, "470123456");
        click(p1, R.id.btnSignUp);
        // The checkmember answer arrives asynchronously from the server, so the page change is
        // polled for rather than asserted right after the click.
        waitFor("page 2", () -> a.getVpSignUp().getCurrentItem() == 1);
    }

    /** Waits for the server's countries, opening and closing the country dialog as a user would retry. */
    static void awaitCountries(View root) {
        // Each attempt opens the dialog, dismisses it and counts the adapter's rows; the views
        // stay readable after dismiss, and the wait ends once at least one country is listed.
        waitFor("the countries", () -> {
            click(root, R.id.tvCountry);
            Dialog d = ShadowDialog.getLatestDialog();
            d.dismiss();
            return ((RecyclerView) d.findViewById(R.id.rvCountry)).getAdapter().getItemCount() > 0;
        });
    }

    /** Taps a row of the country or region dialog. */
    static void pickRow(View root, int id, int row) {
        click(root, id);
        // The region dialog reuses the rvCountry id, so the same lookup serves both lists;
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the row
        // must fit on screen.
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.rvCountry);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        idle();
    }

    /** The next screen the host started for a result (also taken off its list of started screens). */
    static IntentForResult next(Activity host) {
        // The start is also popped from the plain started list so that list does not keep a stale
        // entry; the for-result entry is the one returned.
        shadowOf(host).getNextStartedActivity();
        return shadowOf(host).getNextStartedActivityForResult();
    }

    /** Opens the country list from the screen's dial code, taps a row and hands the result back as Android does. */
    static String pickDialCode(Activity host, View root, int row) {
        click(root, R.id.tvCountryCode);
        IntentForResult request = next(host);
        // The list screen is launched with the very intent the host sent, so it sees any extras
        // the host put there.
        Activity list = start(ActivityCountryList.class, request.intent);
        RecyclerView rv = list.findViewById(R.id.rvCountryList);
        rv.findViewHolderForAdapterPosition(row).itemView.performClick();
        // Hands back the list's own result code and intent; passing the request's intent lets
        // Robolectric match it to the request code the host used.
        shadowOf(host).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        idle();
        return text(root, R.id.tvCountryCode);
    }

    /** Picks a picture from the gallery (the media store answers its file), then uCrop crops it, as Android would. */
    static void pickPicture(Activity host, View trigger) throws Exception {
        trigger.performClick();
        idle();
        // The first start for result is the gallery chooser; it is answered with a URI of a media
        // store row made here.
        IntentForResult chooser = next(host);
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "shot" + System.nanoTime() + ".jpg");
        Uri picked = host.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        Cursor c = host.getContentResolver().query(picked, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        c.moveToFirst();
        // The DATA column of the new row gives the file path the screen will read, so a real JPEG
        // is written there, making the picked file non-empty.
        File shot = new File(c.getString(0));
        shot.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(shot)) {
            // A 60 by 60 bitmap compressed at quality 90 is enough to yield a readable, non-empty
            // image.
            Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(host).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        // After the pick, the screen starts uCrop; the request carries the output URI the cropped
        // picture must end up at.
        IntentForResult crop = next(host);
        Uri output = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // The output file already holds bytes before the crop is answered, so answering with that
        // same URI stands in for a finished crop.
        assertTrue(new File(output.getPath()).length() > 0);
        shadowOf(host).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        idle();
    }

    /** Picks a picture from a gallery whose row for it has no file path (DATA is null), as cloud galleries answer. */
    static void pickPictureWithoutPath(Activity host, View trigger) {
        trigger.performClick();
        idle();
        // The chooser is answered through answerPick with null rather than a media store row,
        // which is how this case is produced.
        answerPick(host, next(host).intent, null);
        idle();
    }

    /** Types the three references, scrolling to each as a user on a small screen does. */
    static void fillReferences(View p4, String first) {
        RecyclerView rv = p4.findViewById(R.id.rvReference);
        // Exactly three reference rows are filled; on a small screen a row is bound only after
        // scrolling to it, hence the wait before reading its holder.
        for (int i = 0; i < 3; i++) {
            // Copied into a separate local because the lambda below needs an effectively final
            // value.
            int at = i;
            rv.scrollToPosition(at);
            waitFor("reference " + (at + 1), () -> rv.findViewHolderForAdapterPosition(at) != null);
            View row = rv.findViewHolderForAdapterPosition(i).itemView;
            // With first "Ref 0" the names become "Ref 0", "Ref 1" and "Ref 2", and the phones
            // "555000" to "555002".
            type(row, R.id.etName, i == 0 ? first : "Ref " + i);
            type(row, R.id.etCompany, "Ref Co " + i);
            type(row, R.id.etPhone, "55500" + i);
        }
    }

    static ActivitySignUp openSignUp() {
        // Enters through the login screen's sign-up link, as a user does, and returns the activity
        // it started.
        Activity login = start(ActivityLogin.class);
        click(login, R.id.tvSignUp);
        return (ActivitySignUp) follow(login);
    }

    static UserData stored() {
        // Reads the user the app saved on the device, which the tests check after sign-up or edit
        // finishes.
        return LibFile.Companion.getInstance(app()).getCurrentUser(app());
    }

    @Test
    public void memberSignsUpOverFourPages() throws Exception {
        grantPermissions();
        String email = unique();
        ActivitySignUp a = openSignUp();
        // With a fresh email the server's checkmember answer lets page 1 move on; the stored phone
        // is checked against the dial code picked there.
        accountPage(a, email);
        View p2 = page(a, 1);
        pickPicture(a, p2.findViewById(R.id.ivProfile));
        pickPicture(a, p2.findViewById(R.id.llUploadCard));
        type(p2, R.id.etName, "Nia New");
        type(p2, R.id.etCompany, "New Gems");
        awaitCountries(p2);
        pickRow(p2, R.id.tvCountry, 1);
        pickRow(p2, R.id.tvRegion, 1);
        ((CheckBox) p2.findViewById(R.id.cbTerms)).setChecked(true);
        click(p2, R.id.btnSignUp);
        // Pages 2 to 3 and 3 to 4 change without waiting, since only the final submit on page 4 is
        // awaited from the server.
        assertEquals(2, a.getVpSignUp().getCurrentItem());
        View p3 = page(a, 2);
        click(p3, R.id.llSmallDiamond);
        click(p3, R.id.llCVD);
        click(p3, R.id.btnSignUp);
        assertEquals(3, a.getVpSignUp().getCurrentItem());
        fillReferences(page(a, 3), "Ref 0");
        click(page(a, 3), R.id.btnSubmit);
        // The screen finishes once the server has created the account; the success toast is then
        // checked.
        waitFor("the account", a::isFinishing);
        assertEquals("Your account created successfully!!!", ShadowToast.getTextOfLatestToast());

        // Logging in as the new member lands on the pending approval screen, and the stored user
        // reflects the picks from pages 2 to 4.
        assertEquals(ActivityPendingProfileApproval.class, login(email, "pw123").getClass());
        UserData u = stored();
        assertEquals("Belgium", u.getCountry());
        assertEquals("Brussels", u.getRegion());
        assertEquals("+355-470123456", u.getPhone());
        assertEquals(2, u.getAlProductInfo().size());
        assertEquals(4, u.getAlProductInfo().get(1).getProductId());
        assertEquals("Pending", u.getAlProductInfo().get(1).getApprovalStatus());
        assertEquals(3, u.getAluserReference().size());
        assertFalse(u.getProfilePicture().isEmpty());
        assertFalse(u.getBusinessCardPic().isEmpty());
    }

    @Test
    public void memberSignUpChecksAndRefusal() throws Exception {
        grantPermissions();
        ActivitySignUp a = openSignUp();
        View p1 = page(a, 0);
        String[] errors = {"txt_err_email", "txt_err_valid_email", "txt_err_password", "txt_err_phone", "txt_err_otp"};
        String[][] inputs = {{}, {"etEmail", "bad"}, {"etEmail", MEMBER}, {"etPassword", "pw"}, {"etPhone", "470123456"}};
        // Each round types one field and submits; the input at index i fixes the earlier error so
        // the submit shows errors[i]. For example, round 1 types "bad" as the email and expects
        // txt_err_valid_email; round 2 types MEMBER and moves on to txt_err_password.
        for (int i = 0; i < errors.length; i++) {
            // Field and string ids are looked up by name at run time, so the arrays can hold plain
            // names.
            if (inputs[i].length > 0) type(p1, a.getResources().getIdentifier(inputs[i][0], "id", a.getPackageName()), inputs[i][1]);
            click(p1, R.id.btnSignUp);
            assertEquals(a.getString(a.getResources().getIdentifier(errors[i], "string", a.getPackageName())), snackbarText(a));
        }
        // A wrong code is refused with a toast, and submitting with the phone still unverified
        // brings up the verification dialog.
        type(p1, R.id.etOtp, "000000");
        click(p1, R.id.tvVerifyOtp);
        assertEquals(a.getString(R.string.txt_failed_verify_phone), ShadowToast.getTextOfLatestToast());
        click(p1, R.id.btnSignUp);
        closeDialog(a.getString(R.string.txt_required_verification));
        // With the phone cleared, asking for a code is refused by snackbar and the rlAnimate view
        // is not shown.
        type(p1, R.id.etPhone, "");
        click(p1, R.id.tvGetOtp);
        assertEquals(a.getString(R.string.txt_err_phone), snackbarText(a));
        assertNotEquals(View.VISIBLE, p1.findViewById(R.id.rlAnimate).getVisibility());
        // The existing MEMBER address still passes page 1; the server refuses it only at the final
        // submit below.
        accountPage(a, MEMBER);

        View p2 = page(a, 1);
        click(p2, R.id.btnSignUp);
        assertEquals(a.getString(R.string.txt_err_name), snackbarText(a));
        type(p2, R.id.etName, "Dup");
        click(p2, R.id.btnSignUp);
        assertEquals(a.getString(R.string.txt_err_company_name), snackbarText(a));
        type(p2, R.id.etCompany, "Dup Co");
        click(p2, R.id.btnSignUp);
        assertEquals(a.getString(R.string.txt_err_country), snackbarText(a));
        awaitCountries(p2);
        pickRow(p2, R.id.tvCountry, 0);
        pickRow(p2, R.id.tvRegion, 0);
        // Picking a different country after a region clears the region, so submitting again asks
        // for it.
        pickRow(p2, R.id.tvCountry, 3);
        assertEquals("Israel", text(p2, R.id.tvCountry));
        assertEquals("", text(p2, R.id.tvRegion));
        click(p2, R.id.btnSignUp);
        assertEquals(a.getString(R.string.txt_err_state), snackbarText(a));
        pickRow(p2, R.id.tvRegion, 0);
        click(p2, R.id.btnSignUp);
        // With every field set but the terms box unchecked, submit shows a dialog instead of a
        // snackbar.
        closeDialog(a.getString(R.string.txt_err_check_terms));
        ((CheckBox) p2.findViewById(R.id.cbTerms)).setChecked(true);
        click(p2, R.id.btnSignUp);

        View p3 = page(a, 2);
        click(p3, R.id.btnSignUp);
        assertEquals(a.getString(R.string.txt_err_select_product_add), snackbarText(a));
        // Choosing any one product, here llOther, is enough to pass page 3.
        click(p3, R.id.llOther);
        click(p3, R.id.btnSignUp);

        View p4 = page(a, 3);
        click(p4, R.id.btnSubmit);
        assertEquals(a.getString(R.string.txt_err_ref1_name), snackbarText(a));
        fillReferences(p4, "Ref 0");
        click(p4, R.id.btnSubmit);
        waitFor("the server's refusal", () -> dialogMessage() != null);
        assertEquals("The email has already been taken", dialogMessage());
        // After the refusal dialog, the screen stays open so the user can correct the data.
        assertFalse(a.isFinishing());
    }

    @Test
    public void invitedTeamMemberSignsUpIntoMain() throws Exception {
        grantPermissions();
        String boss = unique(), email = unique();
        // The invitation from an existing member makes the new email a team member of that
        // member's company.
        api("teaminvitation", member(boss), "email", email);
        ActivitySignUp a = openSignUp();
        accountPage(a, email);
        View p2 = page(a, 1);
        // Page 2 comes prefilled with the inviter's company and country, the company field is
        // locked, and the button reads submit.
        assertEquals("Ed Co", text(p2, R.id.etCompany));
        assertEquals("Belgium", text(p2, R.id.tvCountry));
        assertFalse(p2.findViewById(R.id.etCompany).isEnabled());
        assertEquals(a.getString(R.string.txt_submit), text(p2, R.id.btnSignUp));
        type(p2, R.id.etName, "Tia Team");
        pickPicture(a, p2.findViewById(R.id.llUploadCard));
        ((CheckBox) p2.findViewById(R.id.cbTerms)).setChecked(true);
        // A team member's submit on page 2 leads straight to the main screen without pages 3 and
        // 4.
        click(p2, R.id.btnSignUp);
        assertEquals(ActivityMain.class, follow(a).getClass());
        UserData u = stored();
        assertFalse(u.getBusinessCardPic().isEmpty());
        assertEquals("Team", u.getSystemRole());
        assertEquals("Ed Co", u.getCompany());
        // The saved email is the invited one, not the inviter's.
        assertEquals(email, LibFile.Companion.getInstance(app()).getEmail());
    }

    @Test
    public void guestSignsUpIntoMainWithRestrictions() throws Exception {
        grantPermissions();
        Activity login = start(ActivityLogin.class);
        // The info icon opens the guest info screen; the guest sign-up then starts from the same
        // login screen.
        click(login, R.id.ivInfo);
        assertEquals(ActivityGuestSignupInfo.class, follow(login).getClass());
        click(login, R.id.tvSignUpGuest);
        Activity g = follow(login);
        View root = g.getWindow().getDecorView();
        String email = unique();
        type(root, R.id.etName, "Gus Guest");
        type(root, R.id.etEmail, email);
        type(root, R.id.etPassword, "pw123");
        // Row 3 gives "+213"; the dial code is kept for the forgot-password check at the end.
        String dial = pickDialCode(g, root, 3);
        verifyPhone(root, "470765432");
        click(root, R.id.btnSubmit);
        // A guest must upload a profile picture before the form is sent.
        assertEquals(g.getString(R.string.txt_err_upload_profile_image), snackbarText(g));
        pickPicture(g, root.findViewById(R.id.ivProfile));
        awaitCountries(root);
        // The country at row 5 has no region filled in, while row 2 fills the first region, "New
        // York"; row 1 of its regions is then "California".
        pickRow(root, R.id.tvCountry, 5);
        assertEquals("", text(root, R.id.tvRegion));
        pickRow(root, R.id.tvCountry, 2);
        assertEquals("New York", text(root, R.id.tvRegion));
        pickRow(root, R.id.tvRegion, 1);
        click(root, R.id.btnSubmit);
        Activity main = follow(g);
        assertEquals(ActivityMain.class, main.getClass());
        // The guest's main screen hides the add-post button.
        assertEquals(View.GONE, main.findViewById(R.id.fabAddPost).getVisibility());
        UserData u = stored();
        assertEquals("Guest", u.getSystemRole());
        assertEquals("California", u.getRegion());
        assertFalse(u.getProfilePicture().isEmpty());
        // Forgot password finds the guest by the same "<dial code>-<number>".
        assertEquals(200, api("auth/confirmuser", null, "email", email, "phone", dial + "-470765432").get("status_code").getAsInt());
    }

    @Test
    public void guestSignUpChecksAndRefusal() throws Exception {
        grantPermissions();
        // Started directly rather than through the login screen, since only the form's own checks
        // are tested.
        Activity g = start(ActivityGuestSignUp.class);
        View root = g.getWindow().getDecorView();
        String[] errors = {"txt_err_name", "txt_err_email", "txt_err_valid_email", "txt_err_password", "txt_err_phone", "txt_err_otp"};
        String[][] inputs = {{}, {"etName", "Gus"}, {"etEmail", "bad"}, {"etEmail", MEMBER}, {"etPassword", "pw"}, {"etPhone", "470765432"}};
        // Same pairing as the member checks: each typed input fixes the earlier error and the
        // submit shows errors[i], starting with a missing name.
        for (int i = 0; i < errors.length; i++) {
            if (inputs[i].length > 0) type(root, g.getResources().getIdentifier(inputs[i][0], "id", g.getPackageName()), inputs[i][1]);
            click(root, R.id.btnSubmit);
            assertEquals(g.getString(g.getResources().getIdentifier(errors[i], "string", g.getPackageName())), snackbarText(g));
        }
        // Typing a code without verifying it still leaves the phone unverified, so submit shows
        // the verification dialog.
        type(root, R.id.etOtp, "000000");
        click(root, R.id.btnSubmit);
        closeDialog(g.getString(R.string.txt_required_verification));
        // Verify before any code was asked for: refused, as a wrong code is.
        click(root, R.id.tvVerifyOtp);
        assertEquals(g.getString(R.string.txt_failed_verify_phone), ShadowToast.getTextOfLatestToast());
        verifyPhone(root, "470765432");
        // A gallery pick whose provider gives no file path: the screen says it cannot upload it.
        pickPictureWithoutPath(g, root.findViewById(R.id.ivProfile));
        assertEquals("Cannot upload Image", ShadowToast.getTextOfLatestToast());
        pickPicture(g, root.findViewById(R.id.ivProfile));
        click(root, R.id.btnSubmit);
        waitFor("the server's refusal", () -> dialogMessage() != null);
        assertEquals("The email has already been taken", dialogMessage());
        assertFalse(g.isFinishing());
    }

    @Test
    public void countryPickerReturnsDialCodeToItsThreeScreens() {
        grantPermissions();
        ActivitySignUp a = openSignUp();
        // Rows 2, 3 and 4 give "+355", "+213" and "+1684" on the member, guest and forgot-password
        // screens.
        assertEquals("+355", pickDialCode(a, page(a, 0), 2));
        Activity g = start(ActivityGuestSignUp.class);
        assertEquals("+213", pickDialCode(g, g.getWindow().getDecorView(), 3));
        Activity f = start(ActivityForgotPassword.class);
        assertEquals("+1684", pickDialCode(f, f.getWindow().getDecorView(), 4));
    }

    @Test
    public void memberAndTeamEditTheirProfiles() throws Exception {
        grantPermissions();
        String email = unique(), team = unique();
        api("teaminvitation", member(email), "email", team);
        // Registers the team member directly on the server under the member, using the member's
        // user id from a fresh login as parent_user_id.
        api("auth/membersignup", null, "email", team, "password", "pw123", "parent_user_id", String.valueOf(
                api("auth/login", null, "email", email, "password", "pw123").getAsJsonObject("user").get("id").getAsInt()),
                "name", "Tom Team", "phone", "+32-470333444", "otp_verifiy_id", "222222");

        ActivitySignUp a = editProfile(email);
        View p1 = page(a, 0);
        // When editing, the email is locked, and the phone field shows the number without its dial
        // code, "470111222" from "+32-470111222".
        assertFalse(p1.findViewById(R.id.etEmail).isEnabled());
        assertEquals("470111222", text(p1, R.id.etPhone));
        click(p1, R.id.btnSignUp);
        View p2 = page(a, 1);
        assertEquals("Ed Member", text(p2, R.id.etName));
        type(p2, R.id.etName, "Ed Edited");
        click(p2, R.id.btnSignUp);
        View p3 = page(a, 2);
        // A click toggles the product tile's selected state; llJewelery is added too, and the
        // stored second product becomes id 7.
        click(p3, R.id.llSmallDiamond);
        assertTrue(p3.findViewById(R.id.llSmallDiamond).isSelected());
        click(p3, R.id.llJewelery);
        click(p3, R.id.btnSignUp);
        View p4 = page(a, 3);
        RecyclerView rv = p4.findViewById(R.id.rvReference);
        // The reference saved by member, "Ref", is loaded into the first row before it is
        // overwritten.
        assertEquals("Ref", text(rv.findViewHolderForAdapterPosition(0).itemView, R.id.etName));
        fillReferences(p4, "Ref New");
        click(p4, R.id.btnSubmit);
        waitFor("the saved profile", a::isFinishing);
        // A finished edit returns RESULT_OK to the screen that opened it.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        UserData u = stored();
        assertEquals("Ed Edited", u.getName());
        assertEquals(7, u.getAlProductInfo().get(1).getProductId());
        assertEquals("Ref New", u.getAluserReference().get(0).getName());
        assertEquals(3, u.getAluserReference().size());

        a = editProfile(team);
        // A team member's edit saves from page 2 with its company still locked.
        click(page(a, 0), R.id.btnSignUp);
        p2 = page(a, 1);
        assertFalse(p2.findViewById(R.id.etCompany).isEnabled());
        type(p2, R.id.etName, "Tom Edited");
        pickPicture(a, p2.findViewById(R.id.llUploadCard));
        click(p2, R.id.btnSignUp);
        waitFor("the saved team profile", a::isFinishing);
        assertEquals("Tom Edited", stored().getName());
        assertFalse(stored().getBusinessCardPic().isEmpty());
        assertEquals("Team", stored().getSystemRole());
    }

    static ActivitySignUp editProfile(String email) {
        // The member is still pending, so login lands on the pending screen, whose edit menu item
        // opens ActivitySignUp in edit mode.
        Activity pending = login(email, "pw123");
        shadowOf(pending).clickMenuItem(R.id.action_edit);
        return (ActivitySignUp) follow(pending);
    }

    @Test
    public void termsOpenFromTheDetailsPage() {
        ActivitySignUp a = openSignUp();
        // The terms link on page 2 can be clicked without filling page 1 first, because the
        // adapter's fragment is already built.
        click(page(a, 1), R.id.tvTermsCondtn);
        Activity terms = follow(a);
        assertEquals(ActivityTermsCondition.class, terms.getClass());
        assertEquals("file:///android_asset/Terms_Condition.html", shadowOf((android.webkit.WebView) terms.findViewById(R.id.wvTerms)).getLastLoadedUrl());
    }

    @Test
    public void changedPhoneMustBeVerifiedAgain() {
        grantPermissions();
        ActivitySignUp a = openSignUp();
        View p1 = page(a, 0);
        type(p1, R.id.etEmail, unique());
        type(p1, R.id.etPassword, "pw123");
        verifyPhone(p1, "470123456");
        // Changing the number after verifying drops the verification, so submit asks for it again.
        type(p1, R.id.etPhone, "470999999");
        click(p1, R.id.btnSignUp);
        closeDialog(a.getString(R.string.txt_required_verification));
        verifyPhone(p1, "470999999");
        // Changing the dial code after a fresh verification also drops it, and the pager stays on
        // page 0.
        pickDialCode(a, p1, 3);
        click(p1, R.id.btnSignUp);
        closeDialog(a.getString(R.string.txt_required_verification));
        assertEquals(0, a.getVpSignUp().getCurrentItem());
    }

    @Test
    public void leavingDuringTheTeamCheckBreaksNothing() throws Exception {
        grantPermissions();
        List<Throwable> errors = new ArrayList<>();
        // Collects every error RxJava cannot deliver, so a late answer reaching a destroyed screen
        // would show up in the list.
        RxJavaPlugins.setErrorHandler(errors::add);
        try {
            // Built directly with setup rather than through login, and waitForAnswers runs before
            // any typing.
            ActivityController<ActivitySignUp> c = Robolectric.buildActivity(ActivitySignUp.class).setup();
            waitForAnswers();
            View p1 = page(c.get(), 0);
            type(p1, R.id.etEmail, unique());
            type(p1, R.id.etPassword, "pw123");
            verifyPhone(p1, "470123456");
            // Clicked without idling, so the server's answer is left queued on the main looper.
            p1.findViewById(R.id.btnSignUp).performClick();
            // The server's answer waits on the main thread (nothing runs it until the looper idles); the user leaves first.
            for (long end = System.currentTimeMillis() + 20000; shadowOf(Looper.getMainLooper()).isIdle(); Thread.sleep(10))
                assertTrue("the server's answer", System.currentTimeMillis() < end);
            // The screen is torn down before the queued answer runs; idling then delivers it to a
            // destroyed screen, and no errors may result.
            c.pause().stop().destroy();
            idle();
            assertEquals(new ArrayList<Throwable>(), errors);
        } finally {
            // Resets the handler so later tests use RxJava's default error handling.
            RxJavaPlugins.setErrorHandler(null);
        }
    }

    @Test
    public void teamPicturesEachGoWithoutTheOther() throws Exception {
        grantPermissions();
        String email = unique();
        api("teaminvitation", member(unique()), "email", email);
        ActivitySignUp a = openSignUp();
        accountPage(a, email);
        View p2 = page(a, 1);
        type(p2, R.id.etName, "Pia Team");
        // Only a profile picture is sent on sign-up, so the business card stays empty.
        pickPicture(a, p2.findViewById(R.id.ivProfile));
        ((CheckBox) p2.findViewById(R.id.cbTerms)).setChecked(true);
        click(p2, R.id.btnSignUp);
        follow(a);
        String profile = stored().getProfilePicture();
        assertFalse(profile.isEmpty());
        assertTrue(stored().getBusinessCardPic().isEmpty());

        // The card picker is opened and left without a picture; a new profile picture still goes.
        a = editProfile(email);
        click(page(a, 0), R.id.btnSignUp);
        p2 = page(a, 1);
        p2.findViewById(R.id.llUploadCard).performClick();
        idle();
        // The card picker is answered with RESULT_CANCELED and no data, as when a user backs out
        // of the gallery.
        shadowOf(a).receiveResult(next(a).intent, Activity.RESULT_CANCELED, null);
        pickPicture(a, p2.findViewById(R.id.ivProfile));
        click(p2, R.id.btnSignUp);
        waitFor("the saved team profile", a::isFinishing);
        // The saved profile picture changes even though the card was left unset.
        assertNotEquals(profile, stored().getProfilePicture());
    }

    @Test
    public void picturesWithoutAPathAreRefusedAndCameraAnswersCropped() throws Exception {
        grantPermissions();
        ActivitySignUp a = openSignUp();
        accountPage(a, unique());
        View p2 = page(a, 1);
        for (int id : new int[]{R.id.ivProfile, R.id.llUploadCard}) {
            while (shadowOf(a).getNextStartedActivityForResult() != null) ;
            pickPictureWithoutPath(a, p2.findViewById(id));
            assertEquals("Cannot upload Image", ShadowToast.getTextOfLatestToast());
            // A refused pick starts no crop.
            assertNull(shadowOf(a).getNextStartedActivityForResult());
            // A camera that answers with an empty intent rather than none: its photo goes to the crop.
            p2.findViewById(id).performClick();
            idle();
            // The camera's empty intent carries no data URI, yet a crop request with an output URI
            // still follows.
            shadowOf(a).receiveResult(next(a).intent, Activity.RESULT_OK, new Intent());
            idle();
            assertNotNull(next(a).intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI));
        }
    }

    @Test
    @Config(qualifiers = "w480dp-h320dp-land")
    public void referencesTypedOnASmallScreenKeepTheirPlaces() throws Exception {
        grantPermissions();
        String email = unique();
        member(email);
        ActivitySignUp a = editProfile(email);
        // Each page is passed unchanged; only the references are retyped.
        click(page(a, 0), R.id.btnSignUp);
        click(page(a, 1), R.id.btnSignUp);
        click(page(a, 2), R.id.btnSignUp);
        // Only one reference fits on the screen at a time.
        fillReferences(page(a, 3), "Ref 0");
        click(page(a, 3), R.id.btnSubmit);
        waitFor("the saved profile", a::isFinishing);
        // Each of the three names stays at the index it was typed in, even though rows were bound
        // one at a time by scrolling.
        for (int i = 0; i < 3; i++) assertEquals("Ref " + i, stored().getAluserReference().get(i).getName());
    }
}
