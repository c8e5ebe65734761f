/*
 * Drives member screens end to end. signUp registers members with one shared password and a unique
 * e-mail, and accept or decide approves them as the chairperson. The tests then log in, open
 * screens and check what those screens show. The helpers act as a user would: idle advances the
 * main looper, row scrolls a list to find a row by name, drag sends a touch sequence, shownAt
 * reads a drawn pixel and dialog returns the dialog that is open. Members get names keyed on
 * System.nanoTime, so repeated runs against the same server do not clash.
 */
package com.app.gdca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.gdca.model.ChatUser;
import com.app.gdca.model.UserData;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;

/** Member jobs: another member's profile, directory, gray list, my team, approvals. */
public class MemberTest extends AppTest {
    /**
     * Every member that signUp creates uses this password, so later logins for approvedMember's
     * e-mails use it too.
     */
    static final String PASSWORD = "secret123";

    /** Signs up a member (pending for the given products) as the sign-up screen would; returns the e-mail. */
    static String signUp(String name, String products) throws Exception {
        // nanoTime makes each address unique across calls and runs, so the server never sees the
        // same sign-up twice.
        String email = "m" + System.nanoTime() + "@example.com";
        // The name is URL-encoded because test names contain spaces, while products goes in as
        // given, for example "1" or "2,3".
        api("auth/signup?email=" + email + "&password=" + PASSWORD + "&name=" + URLEncoder.encode(name, "UTF-8")
                + "&company=Test+Co&product_info=" + products + "&country_id=1&region_id=101", null);
        return email;
    }

    /** A member whom the chairperson has accepted for product 1. */
    static String approvedMember(String name) throws Exception {
        String email = signUp(name, "1");
        accept(name);
        return email;
    }

    /** The chairperson accepts the pending products of the members whose names start with the text. */
    static void accept(String name) throws Exception {
        // Logs in as the chairperson on every call. Matching by prefix lets one call accept many
        // members: accept("Pat123") accepts "Pat123 0" through "Pat123 69", along with any other
        // pending name that starts with the same text.
        String token = api("auth/login?email=" + CHAIR + "&password=" + CHAIR_PASSWORD, null).get("token").getAsString();
        // Each entry carries its own user_product_id, and each matching entry is accepted
        // separately.
        for (JsonElement e : api("userapproval", token).getAsJsonArray("pendingApproval")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("name").getAsString().startsWith(name))
                api("approvalrequest?approval_type=Accept&user_product_id=" + a.get("user_product_id").getAsInt(), token);
        }
    }

    static void idle() {
        // Runs the main-looper tasks due within the next 500 ms of virtual time, so posted UI
        // work, scroll layout and network callbacks get to land.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The row whose tvName shows the text, scrolling the list as a user would; null when none does. */
    static View row(RecyclerView list, String text) {
        // The item count is read again on every pass, because reaching the end may load another
        // page and grow the list during the loop; the directory test relies on this to find the
        // newest member.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle();
            // The holder is null when the row is not laid out; such a row is skipped rather than
            // failing.
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            if (h != null && text.equals(((TextView) h.itemView.findViewById(R.id.tvName)).getText().toString())) return h.itemView;
        }
        return null;
    }

    static int count(RecyclerView list) {
        // Returns -1 when no adapter is set, so "not loaded yet" differs from an empty list and
        // waits such as count > 0 stay false until data arrives.
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    static SearchView search(Activity activity) {
        idle();
        // The idle call first lets the toolbar menu inflate before the search item is looked up.
        return (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
    }

    /** A finger drag across the view, in its own coordinates. */
    static void drag(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        // Ten evenly spaced moves follow 10 ms apart: a drag from y 10 to 700 advances 69 px per
        // step, and the up event comes 10 ms after the last move.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x1, y1, 0));
        idle();
    }

    /** The colour the row shows on screen at the middle of its view with the id. */
    static int shownAt(View row, int id) {
        // Draws the whole row, so the pixel reflects whatever is on top; a button covered by the
        // row's foreground reads as the foreground colour.
        Bitmap shot = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(shot));
        Rect r = new Rect();
        View v = row.findViewById(id);
        v.getDrawingRect(r);
        ((ViewGroup) row).offsetDescendantRectToMyCoords(v, r);
        return shot.getPixel(r.centerX(), r.centerY());
    }

    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed; returning null then lets assertNull confirm
        // that a cancel closed it.
        return d != null && d.isShowing() ? d : null;
    }

    @Test
    public void otherMembersProfileFromDirectory() {
        login(MEMBER, MEMBER_PASSWORD);
        Activity directory = start(ActivityDirectory.class);
        RecyclerView list = directory.findViewById(R.id.rvDirectory);
        waitFor("the directory", () -> count(list) > 0);
        // row returns null when no row shows the name, and the click then fails the test with a
        // NullPointerException.
        row(list, "Carl Chair").performClick();
        Activity profile = follow(directory);
        TextView company = profile.findViewById(R.id.tvCompanyName);
        waitFor("the member's details", () -> "Demo Diamonds BVBA".equals(company.getText().toString()));
        assertEquals("Antwerp, Belgium", ((TextView) profile.findViewById(R.id.tvCity)).getText().toString());
        click(profile, R.id.ivCall);
        Intent call = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The scheme-specific part of the dial URI is the bare phone number.
        assertEquals("+32-470123456", call.getData().getSchemeSpecificPart());
        click(profile, R.id.ivEmail);
        // The e-mail button starts an intent that wraps the mailto intent in EXTRA_INTENT, so the
        // test reads the inner one.
        Intent mail = shadowOf(profile).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:" + CHAIR, mail.getDataString());
        click(profile, R.id.ivChat);
        Intent[] chat = new Intent[1];
        // The one-element array lets the lambda keep the intent it found, since a captured local
        // must be effectively final.
        waitFor("the chat", () -> (chat[0] = shadowOf(profile).getNextStartedActivity()) != null);
        assertEquals(ActivityChatThread.class.getName(), chat[0].getComponent().getClassName());
        assertTrue(((ChatUser) chat[0].getSerializableExtra("SELECTED_CHAT_USER")).getConversationId() > 0);
    }

    @Test
    public void profileOfUnknownMemberIsRefused() {
        login(MEMBER, MEMBER_PASSWORD);
        UserData nobody = new UserData();
        // No member is expected to have this id, so the screen should show the server's refusal
        // instead of details.
        nobody.setId(999999);
        start(ActivityOtherUserprofile.class, new Intent(app(), ActivityOtherUserprofile.class).putExtra("SELECTED_USER", nobody));
        waitFor("the refusal", () -> "User not found".equals(dialogMessage()));
    }

    @Test
    public void directorySearchRefreshAndBack() throws Exception {
        String key = "Dir" + System.nanoTime();
        // The unique key means the search below matches exactly this one member.
        approvedMember("Ann " + key);
        login(MEMBER, MEMBER_PASSWORD);
        Activity directory = start(ActivityDirectory.class);
        RecyclerView list = directory.findViewById(R.id.rvDirectory), found = directory.findViewById(R.id.rvDirectorySearch);
        waitFor("the directory", () -> count(list) > 1);
        // Scrolling to the end asks for the next page; the newest member may be on it.
        waitFor("the newest member's row", () -> row(list, "Ann " + key) != null);
        SearchView search = search(directory);
        search.setQuery(key, true);
        waitFor("the search", () -> count(found) == 1);
        // While a search is shown, the main list's refresh layout is hidden.
        assertEquals(View.GONE, directory.findViewById(R.id.swipeRefresh).getVisibility());
        // This member is added after the search ran, so a count of 2 proves the pull reran the
        // query.
        approvedMember("Bob " + key);
        View refresh = directory.findViewById(R.id.swipeRefreshSearch);
        // Dragging from near the top, 690 px down the middle, starts the pull-to-refresh gesture.
        drag(refresh, refresh.getWidth() / 2f, 10, refresh.getWidth() / 2f, 700);
        assertTrue(((SwipeRefreshLayout) refresh).isRefreshing());
        // The spinner calls the listener at the end of its animation, which Robolectric never draws.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        waitFor("the refreshed search", () -> count(found) == 2);
        assertNotNull(row(found, "Bob " + key));
        // Clearing the query without submitting swaps the main list back in and hides the search
        // list.
        search.setQuery("", false);
        assertEquals(View.VISIBLE, directory.findViewById(R.id.swipeRefresh).getVisibility());
        assertEquals(View.GONE, refresh.getVisibility());
    }

    @Test
    public void grayListSortedAndSearched() {
        login(MEMBER, MEMBER_PASSWORD);
        Activity gray = start(ActivityGrayList.class);
        RecyclerView list = gray.findViewById(R.id.rvGrayList);
        // The gray list is expected to hold exactly two entries, with John Doe first after
        // sorting.
        waitFor("the gray list", () -> count(list) == 2);
        list.scrollToPosition(0);
        idle();
        assertEquals("John Doe", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvName)).getText().toString());
        SearchView search = search(gray);
        // An upper-case query must match "Shady Stones Trading", so the filter ignores case; the
        // result is checked after one idle with no wait.
        search.setQuery("SHADY", false);
        idle();
        assertEquals(1, count(list));
        assertNotNull(row(list, "Shady Stones Trading"));
        search.setQuery("", false);
        assertEquals(2, count(list));
    }

    @Test
    public void myTeamInviteChecksAndSwipeDelete() throws Exception {
        // login returns the screen it reached; a newly approved member lands on the main screen.
        Activity main = login(approvedMember("Tess " + System.nanoTime()), PASSWORD);
        assertEquals(ActivityMain.class, main.getClass());
        click(main, R.id.llProfile);
        Activity profile = follow(main);
        shadowOf(profile).clickMenuItem(R.id.action_my_team);
        Activity team = follow(profile);
        waitFor("the empty team", () -> team.findViewById(R.id.llNoData).getVisibility() == View.VISIBLE);
        click(team, R.id.fabAddMember);
        // An empty address comes first, then a malformed one, and each gives its own snackbar
        // message before a valid address is sent.
        Dialog invite = dialog();
        invite.findViewById(R.id.btnSend).performClick();
        idle();
        assertEquals(team.getString(R.string.txt_err_email), snackbarText(team));
        ((TextView) invite.findViewById(R.id.etEmail)).setText("not-an-email");
        invite.findViewById(R.id.btnSend).performClick();
        idle();
        assertEquals(team.getString(R.string.txt_err_valid_email), snackbarText(team));
        String email = "inv" + System.nanoTime() + "@example.com";
        ((TextView) invite.findViewById(R.id.etEmail)).setText(email);
        invite.findViewById(R.id.btnSend).performClick();
        RecyclerView list = team.findViewById(R.id.rvMyTeam);
        waitFor("the invitation", () -> count(list) == 1);
        assertEquals(team.getString(R.string.txt_invitation_sent_success), ShadowToast.getTextOfLatestToast());
        View row = row(list, email);
        assertEquals("Pending", ((TextView) row.findViewById(R.id.tvStatus)).getText().toString());
        // The server refuses a second invitation to the same address.
        click(team, R.id.fabAddMember);
        ((TextView) dialog().findViewById(R.id.etEmail)).setText(email);
        dialog().findViewById(R.id.btnSend).performClick();
        waitFor("the refusal", () -> "This email is already registered or invited".equals(dialogMessage()));
        // Dismissing the refusal leaves no dialog showing before the swipe steps below.
        dialog().dismiss();
        // The delete button stays under the row until a swipe opens it; ask to delete, cancel; then confirm.
        int red = Color.parseColor("#A90002");
        // Before any swipe, the centre of the delete button does not show its colour, because the
        // row covers it.
        assertNotEquals(red, shownAt(row, R.id.btnDelete));
        // Drags from the right edge to the left, which slides the row open.
        drag(row, row.getWidth() - 5f, row.getHeight() / 2f, 5, row.getHeight() / 2f);
        // waitFor is used because the row opens over several frames.
        waitFor("the delete button", () -> shownAt(row, R.id.btnDelete) == red);
        row.findViewById(R.id.btnDelete).performClick();
        idle();
        assertEquals(team.getString(R.string.txt_member_Delete_confirmation), ((TextView) dialog().findViewById(R.id.tvTitleSubMsg)).getText().toString());
        // Cancelling first shows that the confirmation dialog closes and the row stays, with the
        // count still 1.
        dialog().findViewById(R.id.btnCancel).performClick();
        idle();
        assertNull(dialog());
        assertEquals(1, count(list));
        // The same row view is swiped open again, because the cancel left the member in place.
        drag(row, row.getWidth() - 5f, row.getHeight() / 2f, 5, row.getHeight() / 2f);
        row.findViewById(R.id.btnDelete).performClick();
        idle();
        dialog().findViewById(R.id.btnYes).performClick();
        waitFor("the removal", () -> team.getString(R.string.txt_member_delete_success).equals(ShadowToast.getTextOfLatestToast()));
        waitFor("the empty team", () -> team.findViewById(R.id.llNoData).getVisibility() == View.VISIBLE);
        assertEquals(0, count(list));
    }

    /** Opens the approvals of the chairperson from the drawer, the row of the named member, and decides. */
    static void decide(String name, int button) {
        // Logs in afresh on every call, so one test can call decide several times in a row.
        Activity main = login(CHAIR, CHAIR_PASSWORD);
        click(main, R.id.llApproval);
        Activity approvals = follow(main);
        RecyclerView list = approvals.findViewById(R.id.rvApproval);
        waitFor("the pending members", () -> count(list) > 0);
        // The count before the decision lets the last assertion check that the list shrank by
        // exactly one.
        int before = count(list);
        row(list, name).performClick();
        Activity detail = follow(approvals);
        assertEquals(name, ((TextView) detail.findViewById(R.id.tvName)).getText().toString());
        click(detail, button);
        dialog().findViewById(R.id.btnCancel).performClick(); // changed mind: nothing is sent
        click(detail, button);
        dialog().findViewById(R.id.btnYes).performClick();
        // The detail screen finishing is the sign that the decision was sent and answered.
        waitFor("the decision", detail::isFinishing);
        // Robolectric does not hand the finished activity's result back on its own, so it is
        // delivered here to let the approvals list update.
        shadowOf(approvals).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), null);
        assertEquals(before - 1, count(list));
    }

    @Test
    public void approvedMemberReachesMain() throws Exception {
        String name = "Nia " + System.nanoTime(), email = signUp(name, "1");
        // Until approval, logging in lands on the pending-approval screen.
        assertEquals(ActivityPendingProfileApproval.class, login(email, PASSWORD).getClass());
        decide(name, R.id.btnApprove);
        Activity main = login(email, PASSWORD);
        assertEquals(ActivityMain.class, main.getClass());
        assertEquals(View.GONE, main.findViewById(R.id.llApproval).getVisibility()); // a plain member approves nobody
    }

    @Test
    public void rejectedAndUnsureMembersStayPending() throws Exception {
        // Signing up for products "2,3" yields two pending entries, so after one is rejected the
        // member can still appear for the not-sure decision, and each decide removes one row.
        String name = "Rex " + System.nanoTime(), email = signUp(name, "2,3");
        decide(name, R.id.btnReject);
        decide(name, R.id.btnNotSure);
        assertEquals(ActivityPendingProfileApproval.class, login(email, PASSWORD).getClass());
    }

    @Test
    public void searchAndProfileLoadAfterTheSessionExpires() throws Exception {
        String name = "Eve Exp" + System.nanoTime();
        approvedMember(name);
        login(MEMBER, MEMBER_PASSWORD);
        // Earlier requests are allowed to finish before the token lifetime is shortened.
        waitForAnswers();
        // The property holds only for this block; the finally clears it so other tests are
        // unaffected.
        System.setProperty("stub.tokenTtl", "2000");
        try {
            Activity directory = start(ActivityDirectory.class);
            RecyclerView found = directory.findViewById(R.id.rvDirectorySearch);
            waitFor("the directory", () -> count(directory.findViewById(R.id.rvDirectory)) > 0);
            sessionExpired();
            search(directory).setQuery(name, true);
            waitFor("the search", () -> count(found) == 1);
            // After the search succeeds on an expired session, the search spinner must not still
            // be running.
            assertTrue(!((SwipeRefreshLayout) directory.findViewById(R.id.swipeRefreshSearch)).isRefreshing());
            sessionExpired();
            row(found, name).performClick();
            Activity profile = follow(directory);
            waitFor("the member's details", () -> "Test Co".equals(((TextView) profile.findViewById(R.id.tvCompanyName)).getText().toString()));
        } finally {
            System.clearProperty("stub.tokenTtl");
        }
    }

    /** Shows row 48, which asks for the second page, then pulls the list: it lists each member once. */
    @SuppressWarnings("unchecked")
    static void pullAfterTheSecondPage(Activity directory, int list, int refresh, String rows) throws Exception {
        RecyclerView rv = directory.findViewById(list);
        // Position 48 lies within the first page of 50 rows and asks for the next page.
        rv.scrollToPosition(48);
        waitFor("the second page", () -> count(rv) > 50);
        waitForAnswers();
        PostTest.pull(directory, refresh);
        waitForAnswers();
        // Reflection reads the activity's backing list, named by rows, straight from the field.
        Field f = ActivityDirectory.class.getDeclaredField(rows);
        f.setAccessible(true);
        List<UserData> members = (List<UserData>) f.get(directory);
        // If the pull had appended the first page again, for example 70 entries holding 50 ids,
        // the distinct count would fall below the size.
        assertEquals(members.size(), members.stream().map(UserData::getUserId).distinct().count());
    }

    @Test
    public void directoryAndSearchPullsReloadTheFirstPage() throws Exception {
        String key = "Pat" + System.nanoTime();
        // 70 members: the second page holds 20 or more, so its end (which asks for a third) stays off screen.
        for (int i = 0; i < 70; i++) signUp(key + " " + i, "1");
        // A single prefix accept approves all 70 members.
        accept(key);
        login(MEMBER, MEMBER_PASSWORD);
        Activity directory = start(ActivityDirectory.class);
        // The first page holds 50 rows.
        waitFor("the directory", () -> count(directory.findViewById(R.id.rvDirectory)) == 50);
        pullAfterTheSecondPage(directory, R.id.rvDirectory, R.id.swipeRefresh, "alUsersList");
        search(directory).setQuery(key, true);
        // The search for the key also returns a first page of 50 of the 70 matches.
        waitFor("the search", () -> count(directory.findViewById(R.id.rvDirectorySearch)) == 50);
        pullAfterTheSecondPage(directory, R.id.rvDirectorySearch, R.id.swipeRefreshSearch, "alSearchUsersList");
    }

    @Test
    public void teamRowOfAnInviteeShowsNoFormerMembersPicture() throws Exception {
        // leader owns the team; joined is the address that signs up into it through the
        // invitation.
        String leader = approvedMember("Lee " + System.nanoTime()), joined = "j" + System.nanoTime() + "@example.com";
        JsonObject session = api("auth/login?email=" + leader + "&password=" + PASSWORD, null);
        String token = session.get("token").getAsString(), invited = "i" + System.nanoTime() + "@example.com";
        api("teaminvitation?email=" + joined, token);
        // parent_user_id, the leader's id from the login answer, attaches the new member to the
        // leader's team.
        PostTest.multipart("auth/membersignup", null, "profile_picture", PostTest.png(), "email", joined, "password", PASSWORD,
                "name", "Jo Joined", "parent_user_id", session.getAsJsonObject("user").get("id").getAsString());
        Activity main = login(leader, PASSWORD);
        click(main, R.id.llProfile);
        Activity profile = follow(main);
        shadowOf(profile).clickMenuItem(R.id.action_my_team);
        Activity team = follow(profile);
        RecyclerView list = team.findViewById(R.id.rvMyTeam);
        // The colour the test expects at the centre of the joined member's picture.
        int purple = 0xff8040c0;
        waitFor("the member's picture", () -> row(list, "Jo Joined") != null && shownAt(row(list, "Jo Joined"), R.id.ivUserImg) == purple);
        // Another device removes the member and invites someone else; pulled again, the row shows the invitee.
        api("teamdelete?email=" + joined, token);
        api("teaminvitation?email=" + invited, token);
        PostTest.pull(team, R.id.swipeRefresh);
        waitFor("the invitee's row", () -> row(list, invited) != null);
        // The row now shown for the invitee must not keep the former member's picture.
        assertNotEquals(purple, shownAt(row(list, invited), R.id.ivUserImg));
    }
}
