/*
 * Tests the post screens against a running server: helpers create members the chairperson approves
 * for every product, and add posts by sending multipart requests straight to the server, as
 * another device would. The app's lists are read by calling the adapter's getAlPostData through
 * reflection. Cards are found by a unique nanoTime tag in the description, so each test can find
 * its own posts among everything else on a shared server. Screens are then driven by taps, menu
 * clicks and results passed back by hand, with the main looper idled after each step. Several
 * tests wait for background answers before acting, because a late answer replaces the list it
 * loads, and system properties set around some tests change what the feed and the catalogue
 * return.
 */
package com.app.gdca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.gdca.model.ChatUser;
import com.app.gdca.model.PostData;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/** Post jobs: feed, favourites, my postings, filter, detail, contact, close, add, edit, full-screen image. */
public class PostTest extends AppTest {
    /**
     * Password shared by every member this class creates.
     */
    static final String PW = "pw12345";

    /** Calls the server as another device would (fields in the query, an optional image part). */
    static JsonObject multipart(String path, String token, byte[] image, String... kv) {
        // Sends the image, if given, under the image_one part name.
        return multipart(path, token, "image_one", image, kv);
    }

    static JsonObject multipart(String path, String token, String part, byte[] image, String... kv) {
        try {
            StringBuilder q = new StringBuilder();
            // kv holds key, value pairs in turn, placed in the query string with the values
            // URL-encoded; for example ("email", "a b") gives ?email=a+b. An odd count runs past
            // the array's end and throws.
            for (int i = 0; i < kv.length; i += 2) q.append(i == 0 ? "?" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
            // The base address comes from the gdca.server system property. When it is unset the
            // URL starts with null, and the exception is wrapped below.
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("gdca.server") + "/api/" + path + q).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            // The body uses boundary BB and holds at most one file part, with a fixed file name.
            // With no image it is only the closing delimiter.
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=BB");
            try (OutputStream o = c.getOutputStream()) {
                if (image != null) {
                    o.write(("--BB\r\nContent-Disposition: form-data; name=\"" + part + "\"; filename=\"a.png\"\r\n\r\n").getBytes());
                    o.write(image);
                    o.write("\r\n".getBytes());
                }
                o.write("--BB--\r\n".getBytes());
            }
            // A status of 400 or more is read from the error stream, so the server's JSON error is
            // returned instead of throwing. A body that is not a JSON object throws, and is
            // wrapped below.
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                return new JsonParser().parse(new InputStreamReader(in)).getAsJsonObject();
            }
        } catch (Exception e) {
            // Checked exceptions are wrapped so callers and wait lambdas need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /** A new member approved for all products: {email, token}. */
    static String[] member() {
        // The name carries its own nanoTime so the pending-approval list can be matched on it.
        String email = "post" + System.nanoTime() + "@example.com", name = "Poster " + System.nanoTime();
        multipart("auth/signup", null, null, "email", email, "password", PW, "name", name, "company", name + " Co",
                "phone", "+91-98765", "product_info", "1,2,3,4,5,6,7,8", "country_id", "1", "region_id", "101");
        String chair = multipart("auth/login", null, null, "email", CHAIR, "password", CHAIR_PASSWORD).get("token").getAsString();
        // Each pending entry whose name matches is accepted, one request per product. The member
        // logs in only after that, so the token returned in index 1 belongs to an approved member;
        // index 0 holds the e-mail.
        for (JsonElement e : multipart("userapproval", chair, null).getAsJsonArray("pendingApproval"))
            if (name.equals(e.getAsJsonObject().get("name").getAsString()))
                multipart("approvalrequest", chair, null, "user_product_id", e.getAsJsonObject().get("user_product_id").getAsString(), "approval_type", "Accept");
        return new String[]{email, multipart("auth/login", null, null, "email", email, "password", PW).get("token").getAsString()};
    }

    /** Adds a jewellery supply post with the given attributes; returns it as the server lists it. */
    static JsonObject addPost(String[] user, String description, byte[] image, String... attributeIds) {
        // Eight slots hold the four fixed fields, plus two per attribute, named attribute_id[0],
        // attribute_id[1] and so on; two attributes give twelve entries.
        String[] kv = new String[8 + 2 * attributeIds.length];
        String[] base = {"product_id", "7", "demand_or_supply", "Supply", "description", description, "status", "Active"};
        System.arraycopy(base, 0, kv, 0, 8);
        for (int i = 0; i < attributeIds.length; i++) {
            kv[8 + 2 * i] = "attribute_id[" + i + "]";
            kv[9 + 2 * i] = attributeIds[i];
        }
        multipart("addpost", user[1], image, kv);
        // The post is read back from the user's own postings by description, so the description
        // must be unique for that user. The result is null if the add failed.
        return mine(user, description);
    }

    static JsonObject mine(String[] user, String description) {
        for (JsonElement e : multipart("mypostings", user[1], null).getAsJsonArray("PostDetails"))
            if (description.equals(e.getAsJsonObject().get("description").getAsString())) return e.getAsJsonObject();
        return null;
    }

    static byte[] png() {
        // A 40 by 40 single-colour bitmap compressed to PNG gives a small valid image for uploads
        // and camera files.
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff8040c0);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, o);
        return o.toByteArray();
    }

    static String tag() {
        return "t" + System.nanoTime();
    }

    @SuppressWarnings("unchecked")
    static List<PostData> posts(RecyclerView rv) {
        try {
            // The adapter's getAlPostData is found by name at run time. Renaming it breaks these
            // tests only when they run, through the wrapped NoSuchMethodException.
            return (List<PostData>) rv.getAdapter().getClass().getMethod("getAlPostData").invoke(rv.getAdapter());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static PostData post(RecyclerView rv, String description) {
        // Matches the description exactly; null when no post in the list has it.
        for (PostData p : posts(rv)) if (description.equals(p.getDescription())) return p;
        return null;
    }

    /** The card of the post with this description, once the list shows it. */
    static View card(Activity a, int list, String description) {
        RecyclerView rv = a.findViewById(list);
        // A one-element array lets the wait lambda store the index. indexOf(null) gives -1 while
        // the post is absent. Each round scrolls to the post and waits until its view holder is
        // bound.
        int[] i = {0};
        waitFor("the card of " + description, () -> {
            i[0] = posts(rv).indexOf(post(rv, description));
            if (i[0] >= 0) rv.scrollToPosition(i[0]);
            return i[0] >= 0 && rv.findViewHolderForAdapterPosition(i[0]) != null;
        });
        // The holder was non-null in the wait's last round, so itemView can be read here.
        return rv.findViewHolderForAdapterPosition(i[0]).itemView;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void tap(View v, int id) {
        v.findViewById(id).performClick();
        // Idling the main looper runs the work the click posted before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void menu(Activity a, int id) {
        // Same as tap, for toolbar menu items.
        shadowOf(a).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pull(Activity a, int id) throws Exception {
        // A pull gesture is replaced by reading SwipeRefreshLayout's private mListener through
        // reflection and calling onRefresh, which depends on that field's name in the support
        // library.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(a.findViewById(id))).onRefresh();
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String noData(Activity a) {
        // Returns the no-data text only while its layout is visible, otherwise null.
        return shown(a, R.id.llNoData) ? text(a.getWindow().getDecorView(), R.id.tvNoData) : null;
    }

    static String dialogSubMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when there is no dialog or the latest one is no longer showing.
        return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(R.id.tvTitleSubMsg)).getText().toString();
    }

    /** Sends the finished screen's result back to the screen that started it. */
    static void result(Activity from, Activity to) {
        ShadowActivity s = shadowOf(from);
        // The finished screen's own start intent serves as the request intent of the result.
        shadowOf(to).receiveResult(from.getIntent(), s.getResultCode(), s.getResultIntent());
        // Coming back ends the exit transition, which held the screen's layout.
        ((ViewGroup) to.getWindow().getDecorView()).suppressLayout(false);
        // A layout request plus an idle pass lay out the returning screen so that its lists bind
        // rows again.
        to.getWindow().getDecorView().requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A view of page i of the add-post wizard. */
    static View page(Activity a, int i) {
        // The pager gives each page fragment the tag android:switcher, then the pager id, then the
        // index. A page that has not been created yet has no fragment, and this line throws.
        return ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vpAddPost + ":" + i).getView();
    }

    static Activity filter(Activity main, String keyword) {
        // The caller still has to apply the filter and pass the result back with result.
        menu(main, R.id.action_filter);
        Activity filter = follow(main);
        type(filter, R.id.etKeyword, keyword);
        return filter;
    }

    @Test
    public void feedListsServerPostsAndRefreshes() throws Exception {
        String[] poster = member();
        String d = tag();
        JsonObject p = addPost(poster, d, null, "7001");
        // A different new member logs in, so the post shows as someone else's, with the contact
        // actions.
        Activity main = login(member()[0], PW);
        View c = card(main, R.id.rvPosting, d);
        // The reference id is S followed by the post id zero-padded to four digits; id 42 shows as
        // S0042.
        assertEquals(String.format("S%04d", p.get("id").getAsInt()), text(c, R.id.tvReferenceId));
        assertEquals("Active", text(c, R.id.tvStatus));
        assertEquals("Supply", text(c, R.id.tvSupply));
        assertEquals("Type", text(c, R.id.tvShape));
        assertEquals("Ring", text(c, R.id.tvShapeVal));
        assertTrue(text(c, R.id.tvCompanyName).startsWith("Poster "));
        assertTrue(text(c, R.id.tvTime).length() > 0);
        String d2 = tag();
        // A post added while the feed is open shows up only after the pull refresh, and no-data
        // stays hidden.
        addPost(poster, d2, null);
        pull(main, R.id.swipeRefresh);
        card(main, R.id.rvPosting, d2);
        assertNull(noData(main));
    }

    @Test
    public void favouritesFromFeedAndDetail() {
        String d = tag();
        addPost(member(), d, null);
        Activity main = login(member()[0], PW);
        RecyclerView rv = main.findViewById(R.id.rvPosting);
        // The background load of favourites lands first: answered before the tap, it would empty the list.
        waitForAnswers();
        // The first tap stars the post: the post gets a favourite, and the favourites list gains
        // exactly that one entry.
        tap(card(main, R.id.rvPosting, d), R.id.ivLike);
        waitFor("the favourite", () -> post(rv, d).getFavPost() != null && posts(main.findViewById(R.id.rvFavPosting)).size() == 1);
        // Taking the only favourite back must not put "no favourites" over the feed.
        tap(card(main, R.id.rvPosting, d), R.id.ivLike);
        waitFor("the favourite removed", () -> post(rv, d).getFavPost() == null);
        waitFor("favourites reloaded", () -> posts(main.findViewById(R.id.rvFavPosting)).isEmpty());
        assertNull(noData(main));
        // Only on the favourites tab does its no-data message appear.
        menu(main, R.id.action_favourites);
        assertEquals(main.getString(R.string.txt_no_data_fav), noData(main));
        click(main, R.id.ivToolbarIcon);
        tap(card(main, R.id.rvPosting, d), R.id.llMain);
        Activity detail = follow(main);
        click(detail, R.id.ivLike);
        // The detail screen records the favourite on the post carried in its SELECTED_POST extra,
        // which it sends back as its result.
        waitFor("the favourite from the detail", () -> ((PostData) detail.getIntent().getSerializableExtra("SELECTED_POST")).getFavPost() != null);
        detail.onBackPressed();
        // After the result, the feed's copy of the post holds the favourite too, and the
        // favourites tab lists the card.
        result(detail, main);
        assertNotNull(post(rv, d).getFavPost());
        menu(main, R.id.action_favourites);
        card(main, R.id.rvFavPosting, d);
        assertNull(noData(main));
    }

    @Test
    public void myPostingsAndTheirNoDataView() throws Exception {
        String[] me = member();
        Activity main = login(me[0], PW);
        // The feed must load before the tab switch, so that later checks are not made on a screen
        // still opening.
        waitFor("the feed", () -> !posts(main.findViewById(R.id.rvPosting)).isEmpty());
        // The background load of my postings lands first: answered before the post is added, it would empty the list.
        waitForAnswers();
        menu(main, R.id.action_my_post);
        // A new member has no postings, so the my-post no-data message is shown.
        assertEquals(main.getString(R.string.txt_no_data_my_post), noData(main));
        String d = tag();
        // The post is added through the server, so it appears only after the my-post list's own
        // pull refresh.
        addPost(me, d, null);
        pull(main, R.id.swipeRefreshMyPost);
        card(main, R.id.rvMyPosting, d);
        assertNull(noData(main));
        // Switching away and back keeps exactly one posting and no no-data view.
        menu(main, R.id.action_favourites);
        assertEquals(main.getString(R.string.txt_no_data_fav), noData(main));
        menu(main, R.id.action_my_post);
        assertNull(noData(main));
        assertEquals(1, posts(main.findViewById(R.id.rvMyPosting)).size());
    }

    @Test
    public void filterSearchesEmailsOnceAndClears() {
        String d = tag();
        // The unique tag starts the description, so a keyword search for it matches only this
        // post.
        addPost(member(), d + " earrings", null, "7003");
        Activity main = login(member()[0], PW);
        // The filter's jewellery card and attribute list are built from the catalogue, so the
        // catalogue must be loaded first.
        waitFor("the catalogue", () -> !AppData().getAlProdAttribute().isEmpty());
        Activity filter = filter(main, d);
        assertTrue(shown(filter, R.id.cardJewelery));
        click(filter, R.id.cardJewelery);
        Activity attributes = follow(filter);
        ViewGroup list = attributes.findViewById(R.id.llAttributes);
        // The third row of the attribute list is expected to be Earrings.
        CheckBox earrings = list.getChildAt(2).findViewById(R.id.cbTitle);
        assertEquals("Earrings", earrings.getText().toString());
        earrings.performClick();
        attributes.onBackPressed();
        ((CheckBox) filter.findViewById(R.id.cbSupply)).setChecked(true);
        // Supply is ticked and the filter applied; its result is delivered to the main screen by
        // hand.
        click(filter, R.id.btnApply);
        result(filter, main);
        View c = card(main, R.id.rvFilter, d + " earrings");
        // The tag is unique, so exactly one post matches, and the filter list's refresher is the
        // one showing.
        assertEquals(1, posts(main.findViewById(R.id.rvFilter)).size());
        assertTrue(shown(main, R.id.swipeRefreshFilter));
        tap(c, R.id.ivEmail);
        // The e-mail icon starts one chooser and nothing more; the second read confirms a single
        // start.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertNull(shadowOf(main).getNextStartedActivity());
        // Ring is not what the post offers: nothing found, then "Clear all" finds it again.
        filter = filter(main, d);
        click(filter, R.id.cardJewelery);
        // The earrings row is still ticked from the first round, so clicking it unticks it, and
        // the first row is ticked instead.
        attributes = follow(filter);
        ((ViewGroup) attributes.findViewById(R.id.llAttributes)).getChildAt(2).findViewById(R.id.cbTitle).performClick();
        ((ViewGroup) attributes.findViewById(R.id.llAttributes)).getChildAt(0).findViewById(R.id.cbTitle).performClick();
        attributes.onBackPressed();
        click(filter, R.id.btnApply);
        result(filter, main);
        Activity m = main;
        waitFor("no data", () -> m.getString(R.string.txt_no_data_posting).equals(noData(m)));
        // Clear all empties the keyword and unticks Supply; the tag is then typed again, and the
        // post is found once more.
        filter = filter(main, "");
        click(filter, R.id.btnClearAll);
        assertEquals("", text(filter.getWindow().getDecorView(), R.id.etKeyword));
        assertTrue(!((CheckBox) filter.findViewById(R.id.cbSupply)).isChecked());
        type(filter, R.id.etKeyword, d);
        click(filter, R.id.btnApply);
        result(filter, main);
        card(main, R.id.rvFilter, d + " earrings");
        assertNull(noData(main));
    }

    @Test
    public void detailShowsImagesAttributesAndFullScreenImage() {
        String d = tag();
        // Four attribute ids and one image; the detail table below depends on how these are
        // grouped by category.
        JsonObject p = addPost(member(), d, png(), "7009", "7008", "7006", "7001");
        Activity main = login(member()[0], PW);
        tap(card(main, R.id.rvPosting, d), R.id.llMain);
        Activity detail = follow(main);
        assertEquals(String.format("S%04d", p.get("id").getAsInt()), text(detail.getWindow().getDecorView(), R.id.tvRefIdVal));
        ViewGroup rows = detail.findViewById(R.id.llAttributes);
        StringBuilder table = new StringBuilder();
        // Rows are joined as category, colon, value and a semicolon, so one string comparison
        // checks both order and content.
        for (int i = 0; i < rows.getChildCount(); i++)
            table.append(text(rows.getChildAt(i), R.id.tvCategory)).append(": ").append(text(rows.getChildAt(i), R.id.tvValue)).append(';');
        // A sub-attribute follows its parent.
        assertEquals("Type: Ring;Metal: Gold  |  14K  |  Platinum;", table.toString());
        // One image was uploaded, so the first image card shows and the second stays hidden.
        assertTrue(shown(detail, R.id.ivImg1));
        assertTrue(!shown(detail, R.id.card2));
        Toolbar bar = detail.findViewById(R.id.toolbar);
        // The toolbar menu is inflated later, so the test waits for it; the viewer does not own
        // the post, so edit and close are hidden.
        waitFor("the menu", () -> bar.getMenu().findItem(R.id.action_edit_post) != null);
        assertTrue(!bar.getMenu().findItem(R.id.action_edit_post).isVisible());
        assertTrue(!bar.getMenu().findItem(R.id.action_close_post).isVisible());
        click(detail, R.id.ivImg1);
        Activity large = follow(detail);
        // The full-screen screen gets the server's image_one path in its SELECTED_IMAGE extra and
        // loads it into the large view.
        assertEquals(p.get("image_one").getAsString(), large.getIntent().getStringExtra("SELECTED_IMAGE"));
        waitFor("the image", () -> ((ImageView) large.findViewById(R.id.ivLargeImg)).getDrawable() != null);
    }

    @Test
    public void contactPosterByPhoneEmailAndChat() {
        String[] me = member();
        String d = tag(), own = tag();
        addPost(member(), d, null);
        addPost(me, own, null);
        Activity main = login(me[0], PW);
        View c = card(main, R.id.rvPosting, d);
        // The post's own data gives the poster's e-mail and user id for the checks below.
        PostData p = post(main.findViewById(R.id.rvPosting), d);
        tap(c, R.id.ivCall);
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries the poster's phone number, URI-encoded, after tel:.
        assertEquals("tel:" + android.net.Uri.encode("+91-98765"), dial.getDataString());
        tap(c, R.id.ivEmail);
        // The mail is wrapped in a chooser, attaches a stream and puts the post's description in
        // its text.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:" + p.getUser().getEmail(), mail.getDataString());
        assertNotNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(d));
        tap(c, R.id.ivChat);
        Intent[] chat = {null};
        // Opening a chat needs a server answer first, so the test waits for the started activity
        // and keeps it.
        waitFor("the chat thread", () -> (chat[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(ActivityChatThread.class.getName(), chat[0].getComponent().getClassName());
        ChatUser u = (ChatUser) chat[0].getSerializableExtra("SELECTED_CHAT_USER");
        // The chat user carries a conversation id from the server and the poster's user id.
        assertTrue(u.getConversationId() > 0);
        assertEquals(p.getUserId(), u.getUserId());
        // One's own post offers no contact.
        View mineCard = card(main, R.id.rvPosting, own);
        tap(mineCard, R.id.ivCall);
        tap(mineCard, R.id.ivEmail);
        tap(mineCard, R.id.ivChat);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void closeAndReactivateOwnPostFromMyPostings() {
        String[] me = member();
        String d = tag();
        addPost(me, d, null);
        addPost(member(), tag(), null);
        Activity main = login(me[0], PW);
        RecyclerView all = main.findViewById(R.id.rvPosting);
        waitFor("the feed", () -> !posts(all).isEmpty());
        // The first post of the all-posts feed is noted, to check later that changing a status
        // does not move it.
        PostData firstOfAll = posts(all).get(0);
        // The first round closes the post and the second one activates it again, each opened from
        // my postings.
        for (String status : new String[]{"Closed", "Active"}) {
            menu(main, R.id.action_my_post);
            tap(card(main, R.id.rvMyPosting, d), R.id.llMain);
            Activity detail = follow(main);
            Toolbar bar = detail.findViewById(R.id.toolbar);
            int item = status.equals("Closed") ? R.id.action_close_post : R.id.action_active_post;
            // Close or reactivate appear in the menu only when they apply, so the wait requires
            // the item to be present and visible.
            waitFor("the menu", () -> bar.getMenu().findItem(item) != null && bar.getMenu().findItem(item).isVisible());
            menu(detail, item);
            waitFor("the status " + status, () -> status.equals(text(detail.getWindow().getDecorView(), R.id.tvStatus)));
            // The server's copy of the post has the new status as well as the detail screen.
            assertEquals(status, mine(me, d).get("status").getAsString());
            detail.onBackPressed();
            result(detail, main);
            assertEquals(status, text(card(main, R.id.rvMyPosting, d), R.id.tvStatus));
            // The all-posts list keeps its own post at that place.
            assertEquals(firstOfAll.getId(), posts(all).get(0).getId());
            // The result reloads my postings in the background: landing after the next round, it would put this copy back.
            waitForAnswers();
        }
    }

    /** A new member opens the add-post screen from the feed once the catalogue is in. */
    static ActivityAddPost openAddPost() {
        // A new approved member; the catalogue is awaited because the add-post pages are built
        // from it.
        Activity main = login(member()[0], PW);
        waitFor("the catalogue", () -> !AppData().getAlProdAttribute().isEmpty());
        click(main, R.id.fabAddPost);
        return (ActivityAddPost) follow(main);
    }

    @Test
    public void addPostInFourStepsWithImage() throws Exception {
        ActivityAddPost add = openAddPost();
        // Next with no product chosen shows a snackbar and stays on page 0.
        tap(page(add, 0), R.id.btnNext);
        assertEquals(add.getString(R.string.txt_err_select_product_add), snackbarText(add));
        tap(page(add, 0), R.id.llJewelery);
        tap(page(add, 0), R.id.btnSupply);
        tap(page(add, 0), R.id.btnNext);
        ViewGroup attributes = page(add, 1).findViewById(R.id.llAttributes);
        // The second attribute row is ticked, which the card later shows as its value.
        attributes.getChildAt(1).findViewById(R.id.cbTitle).performClick();
        ((TextView) page(add, 1).findViewById(R.id.etMin)).setText("100");
        tap(page(add, 1), R.id.btnNext);
        String d = tag();
        ((TextView) page(add, 2).findViewById(R.id.etDescription)).setText(d);
        // The image slot opens the camera chooser, and the test writes a PNG to the app's first
        // image file before answering RESULT_OK with no data.
        tap(page(add, 2), R.id.ivAddImage);
        // The camera writes the photo where it was asked to, and uCrop crops it in place.
        ShadowActivity.IntentForResult chooser = shadowOf(add).getNextStartedActivityForResult();
        try (FileOutputStream o = new FileOutputStream(add.getImageFile1())) {
            o.write(png());
        }
        shadowOf(add).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        // The crop screen's result is RESULT_OK with an empty intent; afterwards the first slot's
        // remove icon is visible.
        ShadowActivity.IntentForResult crop = shadowOf(add).getNextStartedActivityForResult();
        shadowOf(add).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        assertTrue(page(add, 2).findViewById(R.id.ivCross1).getVisibility() == View.VISIBLE);
        tap(page(add, 2), R.id.btnNext);
        while (shadowOf(add).getNextStartedActivity() != null) ;
        // Activities started earlier are drained first, so that the screen Done starts is the one
        // followed.
        tap(page(add, 3), R.id.btnDone);
        Activity home = follow(add);
        // The home screen greets the new post with the post-added dialog message.
        assertEquals(home.getString(R.string.txt_post_added), dialogSubMessage());
        View c = card(home, R.id.rvPosting, d);
        PostData p = post(home.findViewById(R.id.rvPosting), d);
        assertEquals("Supply", p.getDemandOrSupply());
        assertEquals(7, p.getProductId());
        assertEquals("100", p.getMinPrice());
        // The uploaded image is stored under the server's uploads path.
        assertTrue(p.getImageOne().startsWith("/uploads/"));
        assertEquals("Necklace", text(c, R.id.tvShapeVal));
    }

    static com.app.gdca.model.AppData AppData() {
        // Named like the model class, so the model class is written with its full name.
        return com.app.gdca.model.AppData.getInstance(app());
    }

    @Test
    public void editPostKeepsProductAndRemovesImage() {
        String[] me = member();
        String d = tag();
        // Two attribute ids and an image; the edit removes the second attribute and the image.
        addPost(me, d, png(), "7001", "7002");
        Activity main = login(me[0], PW);
        waitFor("the catalogue", () -> !AppData().getAlProdAttribute().isEmpty());
        menu(main, R.id.action_my_post);
        tap(card(main, R.id.rvMyPosting, d), R.id.llMain);
        Activity detail = follow(main);
        Toolbar bar = detail.findViewById(R.id.toolbar);
        waitFor("the menu", () -> bar.getMenu().findItem(R.id.action_edit_post) != null && bar.getMenu().findItem(R.id.action_edit_post).isVisible());
        menu(detail, R.id.action_edit_post);
        ActivityAddPost edit = (ActivityAddPost) follow(detail);
        // Another product cannot be picked while editing; the snackbar says so.
        tap(page(edit, 0), R.id.llSmallDiamond);
        assertEquals(edit.getString(R.string.txt_err_change_product), snackbarText(edit));
        tap(page(edit, 0), R.id.btnNext);
        // Necklace is unticked; leaving the page and coming back keeps it unticked.
        necklace(edit).performClick();
        // After Next moves to page 3, back returns to page 2 of the wizard, where Necklace must
        // still be unticked.
        tap(page(edit, 1), R.id.btnNext);
        edit.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!necklace(edit).isChecked());
        tap(page(edit, 1), R.id.btnNext);
        // The description field is prefilled with the post's current text.
        assertEquals(d, text(page(edit, 2), R.id.etDescription));
        ((TextView) page(edit, 2).findViewById(R.id.etDescription)).setText(d + " edited");
        // The remove icon clears the first image, and the server then stores an empty image_one.
        tap(page(edit, 2), R.id.ivCross1);
        tap(page(edit, 2), R.id.btnNext);
        tap(page(edit, 3), R.id.btnDone);
        follow(edit);
        JsonObject p = mine(me, d + " edited");
        assertEquals("", p.get("image_one").getAsString());
        // The product is kept, and only the first of the two attribute ids remains.
        assertEquals(7, p.get("product_id").getAsInt());
        JsonArray a = p.getAsJsonArray("post_attributes");
        assertEquals(7001, a.get(0).getAsJsonObject().get("attribute_id").getAsInt());
        assertEquals(1, a.size());
    }

    static CheckBox necklace(Activity edit) {
        // Necklace is the second row of the attribute list on page 2, at pager index 1.
        return ((ViewGroup) page(edit, 1).findViewById(R.id.llAttributes)).getChildAt(1).findViewById(R.id.cbTitle);
    }

    @Test
    public void guestSeesPostsBlurredAndIsAskedToSignUp() {
        String d = tag(), email = "guest" + System.nanoTime() + "@example.com";
        addPost(member(), d, null);
        // A guest signs up without products, and its login works without the chairperson's
        // approval.
        multipart("auth/guestsignup", null, null, "name", "Gus Guest", "email", email, "password", PW, "phone", "5550100", "country_id", "1", "region_id", "101");
        Activity main = login(email, PW);
        // A guest gets no add-post button.
        assertTrue(!shown(main, R.id.fabAddPost));
        View c = card(main, R.id.rvPosting, d);
        // A mask filter on the text paint marks the company name as blurred.
        assertNotNull(((TextView) c.findViewById(R.id.tvCompanyName)).getPaint().getMaskFilter());
        tap(c, R.id.ivCall);
        // Calling a poster as a guest shows the sign-up prompt and starts nothing.
        assertEquals(main.getString(R.string.txt_signup_see_detail), dialogSubMessage());
        assertNull(shadowOf(main).getNextStartedActivity());
        Activity filter = filter(main, d);
        click(filter, R.id.btnApply);
        result(filter, main);
        c = card(main, R.id.rvFilter, d);
        // On filter cards the name and company are blurred, but the time is not.
        assertNotNull(((TextView) c.findViewById(R.id.tvName)).getPaint().getMaskFilter());
        assertNotNull(((TextView) c.findViewById(R.id.tvCompanyName)).getPaint().getMaskFilter());
        assertNull(((TextView) c.findViewById(R.id.tvTime)).getPaint().getMaskFilter());
        tap(c, R.id.ivEmail);
        assertEquals(main.getString(R.string.txt_signup_see_detail), dialogSubMessage());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void feedFoundOnRefreshHidesNoPosts() throws Exception {
        // While the property is set, the first load finds no posts and shows the no-posts view.
        System.setProperty("stub.emptyFeed", "true");
        try {
            Activity main = login(MEMBER, MEMBER_PASSWORD);
            waitFor("no posts", () -> main.getString(R.string.txt_no_data_posting).equals(noData(main)));
            // Cleared before the pull, so the refresh finds posts. It is also cleared in finally
            // in case an earlier step fails.
            System.clearProperty("stub.emptyFeed");
            pull(main, R.id.swipeRefresh);
            waitFor("the feed", () -> !posts(main.findViewById(R.id.rvPosting)).isEmpty());
            // All answers must land before the check, so that no later one could show the no-data
            // view again.
            waitForAnswers();
            assertNull(noData(main));
        } finally {
            System.clearProperty("stub.emptyFeed");
        }
    }

    @Test
    public void filterAndAddPostAttributesOpenOnARangeCategory() {
        // With this property the attribute pages open on a range category. Both the filter's
        // attribute screen and add-post page 2 show llNoStones and hide the attribute list.
        System.setProperty("stub.reversedCategories", "true");
        try {
            Activity main = login(MEMBER, MEMBER_PASSWORD);
            waitForAnswers();
            Activity filter = filter(main, "");
            click(filter, R.id.cardJewelery);
            Activity attributes = follow(filter);
            assertTrue(shown(attributes, R.id.llNoStones));
            assertTrue(!shown(attributes, R.id.svAttribute));
            ActivityAddPost add = openAddPost();
            tap(page(add, 0), R.id.llJewelery);
            tap(page(add, 0), R.id.btnNext);
            assertEquals(View.VISIBLE, page(add, 1).findViewById(R.id.llNoStones).getVisibility());
            assertEquals(View.GONE, page(add, 1).findViewById(R.id.svAttribute).getVisibility());
        } finally {
            System.clearProperty("stub.reversedCategories");
        }
    }

    /** Taps the stars of two cards of the list, the second before the first one's answer lands. */
    static void starBoth(Activity a, int list, String d1, String d2) {
        // The first wait lets earlier loads land, so they cannot overwrite the stars. The two
        // stars are clicked with no idle in between, so the second tap goes out before the first
        // answer arrives, and the last wait lets both answers land.
        waitForAnswers();
        View c1 = card(a, list, d1), c2 = card(a, list, d2);
        c1.findViewById(R.id.ivLike).performClick();
        c2.findViewById(R.id.ivLike).performClick();
        waitForAnswers();
    }

    @Test
    public void starsOfTwoCardsTappedTogetherChangeTheirOwnPosts() {
        String[] me = member(), other = member();
        // d1 and d2 share the prefix k, so a filter for k finds exactly those two. e1 and e2 have
        // their own tags, and m1 and m2 are the member's own posts.
        String k = tag(), d1 = k + " one", d2 = k + " two", m1 = tag(), m2 = tag(), e1 = tag() + " e", e2 = tag() + " e";
        for (String d : new String[]{d1, d2, e1, e2}) addPost(other, d, null);
        addPost(me, m1, null);
        addPost(me, m2, null);
        Activity main = login(me[0], PW);
        waitFor("the catalogue", () -> !AppData().getAlProdAttribute().isEmpty());
        RecyclerView feed = main.findViewById(R.id.rvPosting), mine = main.findViewById(R.id.rvMyPosting);
        // Stars are tapped in pairs on the feed, my postings and the filter list. In each case
        // both posts must end up starred, not one post twice.
        starBoth(main, R.id.rvPosting, e1, e2);
        assertTrue(post(feed, e1).getFavPost() != null && post(feed, e2).getFavPost() != null);
        menu(main, R.id.action_my_post);
        starBoth(main, R.id.rvMyPosting, m1, m2);
        assertTrue(post(mine, m1).getFavPost() != null && post(mine, m2).getFavPost() != null);
        Activity filter = filter(main, k);
        click(filter, R.id.btnApply);
        result(filter, main);
        starBoth(main, R.id.rvFilter, d1, d2);
        RecyclerView found = main.findViewById(R.id.rvFilter);
        assertTrue(post(found, d1).getFavPost() != null && post(found, d2).getFavPost() != null);
        // Of the six favourites, the first two are taken back: neither is left on screen.
        menu(main, R.id.action_favourites);
        waitForAnswers();
        RecyclerView favs = main.findViewById(R.id.rvFavPosting);
        // The first two favourites by list position are the pair taken back.
        String f1 = posts(favs).get(0).getDescription(), f2 = posts(favs).get(1).getDescription();
        starBoth(main, R.id.rvFavPosting, f1, f2);
        // Only the attached child views are checked, and the shown text is the assertion message.
        for (int i = 0; i < favs.getChildCount(); i++) {
            String shown = text(favs.getChildAt(i), R.id.tvDescription);
            assertTrue(shown, !shown.equals(f1) && !shown.equals(f2));
        }
    }

    /** Adds a photo on page 3: the camera writes the file it was handed, answers with this intent, and uCrop crops it. */
    static void photo(ActivityAddPost add, Intent answer) throws Exception {
        // Which slot the app handed to the camera is not checked here. Every slot file that is set
        // and not yet written gets a PNG, then the camera answer and the crop result are
        // delivered.
        tap(page(add, 2), R.id.ivAddImage);
        ShadowActivity.IntentForResult chooser = shadowOf(add).getNextStartedActivityForResult();
        for (File f : new File[]{add.getImageFile1(), add.getImageFile2(), add.getImageFile3(), add.getImageFile4()})
            if (f != null && !f.exists()) try (FileOutputStream o = new FileOutputStream(f)) {
                o.write(png());
            }
        shadowOf(add).receiveResult(chooser.intent, Activity.RESULT_OK, answer);
        ShadowActivity.IntentForResult crop = shadowOf(add).getNextStartedActivityForResult();
        shadowOf(add).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void postImagesGoToFreeSlotsOnly() throws Exception {
        ActivityAddPost add = openAddPost();
        tap(page(add, 0), R.id.llJewelery);
        tap(page(add, 0), R.id.btnNext);
        tap(page(add, 1), R.id.btnNext);
        View p3 = page(add, 2);
        // A gallery entry with no file behind it is refused with a message.
        SignUpTest.pickPictureWithoutPath(add, p3.findViewById(R.id.ivAddImage));
        // The refusal is a toast with this exact text.
        assertEquals("Cannot upload Image", ShadowToast.getTextOfLatestToast());
        // A camera may answer with an empty intent rather than none.
        photo(add, new Intent());
        // With the photo above, these fill all four slots; removing the second and adding one
        // again refills it.
        for (int i = 0; i < 3; i++) photo(add, null);
        tap(p3, R.id.ivCross2);
        photo(add, null);
        // The third slot's file is kept, to check that it stays unchanged.
        File third = add.getImageFile3();
        // All four slots hold a picture again: another is not asked for, and the third stays.
        while (shadowOf(add).getNextStartedActivityForResult() != null) ;
        tap(p3, R.id.ivAddImage);
        // With four slots full, the add button starts nothing.
        assertNull(shadowOf(add).getNextStartedActivityForResult());
        assertEquals(third, add.getImageFile3());
        // Every slot shows its remove icon.
        for (int id : new int[]{R.id.ivCross1, R.id.ivCross2, R.id.ivCross3, R.id.ivCross4})
            assertEquals(View.VISIBLE, p3.findViewById(id).getVisibility());
    }
}
