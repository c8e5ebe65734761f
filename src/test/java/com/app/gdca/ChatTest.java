/*
 * Robolectric tests of the chat screens, run against the replacement server, where the test itself
 * plays the other side of each chat. The REST helpers (api, session, conversation, send, history,
 * last) let the test log in as the chair, open conversations and post messages. The app is then
 * driven as the member or a guest, and the test waits for rows on screen with row and find. State
 * carries from step to step through the LibFile singleton, the application's shared socket and the
 * server's rooms, read via AppTestRunner.server(). Order matters: the other side writes before the
 * app logs in so the lists load it, and waitForSocket runs before any message that must arrive
 * over the socket.
 */
package com.app.gdca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.gdca.model.ChatMessage;
import com.app.hy.util.LibFile;
import com.github.nkzawa.socketio.client.Socket;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Predicate;

/** Chat jobs: the conversation list, one-to-one thread, social chat with its unread dot, share into chat, guest main. */
public class ChatTest extends AppTest {
    /** The server's REST API, called by the test as the other side of a chat. */
    static JsonObject api(String method, String token, String path) throws Exception {
        // Unlike AppTest.api, this takes the HTTP method and a path that already holds its query,
        // so callers URL-encode values themselves, as send does for its text.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("gdca.server") + "/api/" + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        // A status of 400 or more is read from the error stream, because getInputStream throws for
        // it; callers then see the parsed error body instead of an exception.
        try (java.io.InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new JsonParser().parse(new String(in.readAllBytes(), "UTF-8")).getAsJsonObject();
        }
    }

    /** A session of an account: { token, user id, name }. */
    static String[] session(String email, String password) throws Exception {
        // The login answer carries the token and a user object; the array is ordered token, id,
        // name, which is why tests read chair[0], chair[1] and chair[2].
        JsonObject r = api("POST", null, "auth/login?email=" + email + "&password=" + password);
        JsonObject u = r.getAsJsonObject("user");
        return new String[]{r.get("token").getAsString(), u.get("id").getAsString(), u.get("name").getAsString()};
    }

    /**
     * The tests pass type 0 for a one-to-one conversation with another user and type 2 with the
     * caller's own id for the social chat; the server answers the conversation's id.
     */
    static int conversation(String token, String userId, int type) throws Exception {
        return api("POST", token, "conversation?user_id=" + userId + "&conversation_type=" + type).get("conversation_id").getAsInt();
    }

    static void send(String token, int conversation, String text) throws Exception {
        api("POST", token, "send-message?conversation_id=" + conversation + "&text=" + URLEncoder.encode(text, "UTF-8"));
    }

    static JsonArray history(String token, int conversation) throws Exception {
        return api("GET", token, "conversation/" + conversation).getAsJsonArray("messages");
    }

    /**
     * The last element of the history is taken as the newest message. On an empty history
     * a.get(-1) throws, which call() inside waitFor turns into false, so the wait goes on.
     */
    static JsonObject last(String token, int conversation) throws Exception {
        JsonArray a = history(token, conversation);
        return a.get(a.size() - 1).getAsJsonObject();
    }

    /**
     * The nanoTime suffix keeps each text distinct across tests that share one server, so a row
     * found by its text belongs to this test.
     */
    static String uniq(String what) {
        return what + " " + System.nanoTime();
    }

    /** The row of the list that shows the text, once it is on screen. */
    static View row(RecyclerView list, String text) {
        // A one-slot array lets the lambda hand back the row. Only the list's attached children
        // are scanned, and the last one that matches wins.
        View[] found = new View[1];
        waitFor("a row showing " + text, () -> {
            for (int i = 0; i < list.getChildCount(); i++) if (find(list.getChildAt(i), text) != null) found[0] = list.getChildAt(i);
            return found[0] != null;
        });
        return found[0];
    }

    /** The shown text view in v with the text, or null. */
    static TextView find(View v, String text) {
        // Depth-first search that matches only shown text views whose whole text equals the given
        // text, so hidden views and partial matches are skipped.
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    /** Waits until the server holds the logged-in user's socket in the room of the conversation. */
    static void waitForSocket(int conversation) {
        // The id comes from LibFile's cached current user, so this works only after a login has
        // stored it.
        int me = LibFile.Companion.getInstance(app()).getCurrentUser(app()).getId();
        waitFor("the socket in the room of " + conversation, () -> AppTestRunner.server().inRoom(me, conversation));
    }

    static File png(String name) throws Exception {
        // A small, solid red PNG in the cache dir; the full-size image check later reads pixel
        // (1,1) as red to prove this same picture made the round trip.
        Bitmap b = Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        File f = new File(app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** The chair writes to the member; the member opens Messages and the chair's row. */
    static Activity openThread(String[] chair, String text) throws Exception {
        // The chair writes first, so when the member opens Messages the list already holds the
        // chair's row showing this text.
        String member = session(MEMBER, MEMBER_PASSWORD)[1];
        send(chair[0], conversation(chair[0], member, 0), text);
        Activity main = login(MEMBER, MEMBER_PASSWORD);
        click(main, R.id.llMessage);
        Activity messages = follow(main);
        assertEquals(ActivityMessage.class, messages.getClass());
        row(messages.findViewById(R.id.rvMessage), text).performClick();
        return follow(messages);
    }

    @Test
    public void messagesListFromServerCachedRowOpensThread() throws Exception {
        String text = uniq("hello"), chair[] = session(CHAIR, CHAIR_PASSWORD);
        Activity thread = openThread(chair, text);
        // The cached conversation list is a string, so contains checks that the list loaded at
        // login recorded the latest message text.
        assertTrue(LibFile.Companion.getInstance(app()).getChatUsersList().contains(text));
        assertEquals(ActivityChatThread.class, thread.getClass());
        row(thread.findViewById(R.id.rvMessages), text);
    }

    @Test
    public void threadSendsTextAndImageReceivesOverSocketCopiesAndOpensImage() throws Exception {
        String[] chair = session(CHAIR, CHAIR_PASSWORD);
        String hi = uniq("hi"), mine = uniq("mine"), yours = uniq("yours");
        Activity thread = openThread(chair, hi);
        RecyclerView list = thread.findViewById(R.id.rvMessages);
        // The history answer replaces the list: a row sent before it lands would be dropped.
        row(list, hi);
        // The conversation id comes from the ChatUser that the Messages screen put in the thread's
        // intent.
        int conv = ((com.app.gdca.model.ChatUser) thread.getIntent().getSerializableExtra("SELECTED_CHAT_USER")).getConversationId();
        type(thread, R.id.etMessage, mine);
        click(thread, R.id.ivSend);
        row(list, mine);
        waitFor("the sent text on the server", () -> call(() -> last(chair[0], conv).get("text").getAsString().equals(mine)));

        // Picking leads the screen to start a crop activity for result; an OK answer with an empty
        // intent is enough for it to send the image, as the server check below confirms.
        pickFromGallery(thread, png("picked.png").getAbsolutePath());
        Intent crop = shadowOf(thread).getNextStartedActivityForResult().intent;
        shadowOf(thread).receiveResult(crop, Activity.RESULT_OK, new Intent());
        waitFor("the sent image on the server", () -> call(() -> last(chair[0], conv).getAsJsonArray("attachments").size() == 1));

        // The chair sends only once the app's socket is in the room, so the message reaches the
        // open screen over the socket and not through a reload.
        waitForSocket(conv);
        send(chair[0], conv, yours);
        // A long press on a row copies its text, which the clipboard check reads back.
        row(list, yours).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(yours, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A second screen started with the same intent loads the history from the server, this
        // time including the uploaded image row; rows without an image keep ivMsgImage hidden.
        Activity again = start(ActivityChatThread.class, thread.getIntent());
        RecyclerView reloaded = again.findViewById(R.id.rvMessages);
        View[] image = new View[1];
        waitFor("the image row", () -> {
            for (int i = 0; i < reloaded.getChildCount(); i++) {
                View v = reloaded.getChildAt(i).findViewById(R.id.ivMsgImage);
                if (v.isShown()) image[0] = v;
            }
            return image[0] != null;
        });
        image[0].performClick();
        Activity large = follow(again);
        assertEquals(ActivityDisplayLargeImage.class, large.getClass());
        ImageView view = large.findViewById(R.id.ivLargeImg);
        waitFor("the full-size image", () -> view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1) == Color.RED);
    }

    @Test
    public void socialChatShowsMembersByNameAndUnreadDot() throws Exception {
        String[] chair = session(CHAIR, CHAIR_PASSWORD);
        // Type 2 with the chair's own id gives the social conversation shared by every account.
        int social = conversation(chair[0], chair[1], 2);
        String first = uniq("group"), mine = uniq("mine"), later = uniq("later");
        send(chair[0], social, first);
        Activity main = login(MEMBER, MEMBER_PASSWORD);
        View dot = main.findViewById(R.id.ivUnread);
        // The chair's message is one the member has not read, so the main screen shows the dot.
        waitFor("the unread dot", () -> dot.getVisibility() == View.VISIBLE);
        // The shared socket is still connected (a chat screen left it so): the screen joins once its conversation id arrives.
        Socket socket = ((ChatApplication) app()).getSocket();
        socket.connect();
        waitFor("the connected socket", socket::connected);
        click(main, R.id.llSocialChat);
        // The dot is cleared on the click itself, before the social chat screen has opened.
        assertEquals(View.GONE, dot.getVisibility());
        Activity chat = follow(main);
        assertEquals(ActivitySocialChat.class, chat.getClass());
        RecyclerView list = chat.findViewById(R.id.rvMessages);
        String name = ((TextView) row(list, first).findViewById(R.id.tvUserName)).getText().toString();
        // The name shown on the row must equal the sender's user.user_detail.name as stored on the
        // server.
        assertEquals(last(chair[0], social).getAsJsonObject("user").getAsJsonObject("user_detail").get("name").getAsString(), name);

        type(chat, R.id.etMessage, mine);
        click(chat, R.id.ivSend);
        row(list, mine);
        waitFor("the sent text on the server", () -> call(() -> last(chair[0], social).get("text").getAsString().equals(mine)));
        // The send's answer sets the last seen id: it lands before the later message does.
        waitForAnswers();
        // The later message then arrives over the socket and must show the same sender name; after
        // it, the stored last seen id must equal that message's id.
        waitForSocket(social);
        send(chair[0], social, later);
        assertEquals(name, ((TextView) row(list, later).findViewById(R.id.tvUserName)).getText().toString());
        waitFor("the last seen id", () -> call(() -> LibFile.Companion.getInstance(app()).getSocialChatLastId()
                == last(chair[0], social).get("id").getAsInt()));
    }

    /** Opens the share screen as the share sheet would, picks the member named name, and returns the thread's list. */
    static RecyclerView shareTo(Intent share, String name) {
        // setClass sends the share intent straight to the share screen, taking the place of the
        // system share sheet.
        Activity chooser = start(ActivityChatShare.class, share.setClass(app(), ActivityChatShare.class));
        row(chooser.findViewById(R.id.rvMessage), name).performClick();
        Activity thread = follow(chooser);
        assertEquals(ActivityChatThread.class, thread.getClass());
        return thread.findViewById(R.id.rvMessages);
    }

    /** An image another app shares, readable once through the content resolver. */
    static Uri sharedImage(String name) throws Exception {
        Uri uri = Uri.parse("content://com.example.gallery/shared/" + name);
        shadowOf(app().getContentResolver()).registerInputStream(uri, new FileInputStream(png(name + ".png")));
        return uri;
    }

    /** Waits until the thread shows the history rows the server held and, below them, n rows that pass the check. */
    static void sharedBelowHistory(RecyclerView list, int history, int n, Predicate<View> shared) {
        // The adapter count must be exactly history plus n, so a shared item added twice keeps the
        // wait going. A null view holder means that row has not been laid out yet.
        waitFor(n + " shared rows below " + history, () -> {
            int count = list.getAdapter().getItemCount();
            if (count != history + n) return false;
            for (int i = history; i < count; i++) {
                RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
                if (row == null || !shared.test(row.itemView)) return false;
            }
            return true;
        });
    }

    @Test
    public void sharedImagesAndTextShowOnceBelowTheThreadsHistory() throws Exception {
        String[] chair = session(CHAIR, CHAIR_PASSWORD);
        // Writing "before" first makes sure the thread has history above the shared rows.
        int conv = conversation(chair[0], session(MEMBER, MEMBER_PASSWORD)[1], 0);
        send(chair[0], conv, uniq("before"));
        String text = uniq("shared");
        login(MEMBER, MEMBER_PASSWORD);
        // The share screen lists conversations from LibFile's cache, so it must hold this
        // conversation before sharing.
        waitFor("the cached conversations", () -> LibFile.Companion.getInstance(app()).getChatUsersList().contains("\"conversation_id\":" + conv));
        Predicate<View> image = v -> v.findViewById(R.id.ivMsgImage).isShown();
        // Counts build up: one image makes held+1, two more make held+3, and the text makes held+4
        // on the server.
        int held = history(chair[0], conv).size();

        RecyclerView list = shareTo(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, sharedImage("one")), chair[2]);
        sharedBelowHistory(list, held, 1, image);
        waitFor("the shared image on the server", () -> call(() -> history(chair[0], conv).size() == held + 1));
        list = shareTo(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png").putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new ArrayList<>(Arrays.asList(sharedImage("two"), sharedImage("three")))), chair[2]);
        sharedBelowHistory(list, held + 1, 2, image);
        waitFor("the two shared images on the server", () -> call(() -> history(chair[0], conv).size() == held + 3));
        list = shareTo(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), chair[2]);
        sharedBelowHistory(list, held + 3, 1, v -> find(v, text) != null);
        waitFor("the shared text on the server", () -> call(() -> last(chair[0], conv).get("text").getAsString().equals(text)));
        JsonArray all = history(chair[0], conv);
        assertEquals(held + 4, all.size());
        // Each of the three image messages must carry exactly one attachment.
        for (int i = held; i < held + 3; i++) assertEquals(1, all.get(i).getAsJsonObject().getAsJsonArray("attachments").size());
    }

    static String[] guest() throws Exception {
        // A fresh email for each call, so every guest signup creates a new account.
        String email = "guest" + System.nanoTime() + "@example.com";
        api("POST", null, "auth/guestsignup?email=" + email + "&password=guest123&name=Guest");
        return new String[]{email, "guest123"};
    }

    @Test
    public void guestMainShowsAndSendsSocialChat() throws Exception {
        String[] chair = session(CHAIR, CHAIR_PASSWORD), guest = guest();
        int social = conversation(chair[0], chair[1], 2);
        String first = uniq("welcome"), mine = uniq("guest says"), later = uniq("reply");
        send(chair[0], social, first);
        // The guest login stores the session; the guest main screen is then started directly and
        // shows the social chat.
        login(guest[0], guest[1]);
        Activity home = start(ActivityGuestMain.class);
        RecyclerView list = home.findViewById(R.id.rvMessages);
        row(list, first);
        type(home, R.id.etMessage, mine);
        click(home, R.id.ivSend);
        row(list, mine);
        waitFor("the sent text on the server", () -> call(() -> last(chair[0], social).get("text").getAsString().equals(mine)));
        waitForSocket(social);
        send(chair[0], social, later);
        // A socket message shows the sender's name, here the chair's, taken from session index 2.
        assertEquals(chair[2], ((TextView) row(list, later).findViewById(R.id.tvUserName)).getText().toString());
    }

    @Test
    public void refusedSessionEmptyListsAndBlankText() throws Exception {
        String[] guest = guest();
        Activity main = login(guest[0], guest[1]);
        // A fresh guest has no conversations, so the share screen shows its empty-list view.
        Activity chooser = start(ActivityChatShare.class, new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "x"));
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.llNoData).getVisibility());

        LibFile lib = LibFile.Companion.getInstance(app());
        String token = lib.getToken();
        // The main screen's loads land first: refused, they would show the same alert over the refused screen's.
        waitForAnswers();
        // Once the token is replaced, the server refuses the social chat screen's load and the
        // screen shows the something-wrong alert; button3 is the alert's neutral button, and
        // pressing it closes the screen.
        lib.setToken("expired");
        click(main, R.id.llSocialChat);
        Activity refused = follow(main);
        waitFor("the refusal", () -> refused.getString(R.string.txt_something_wrong).equals(dialogMessage()));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(refused.isFinishing());

        // With the real token back, the screen first learns the conversation id, then loads the
        // history. The null guard covers a server answer that holds no messages array.
        lib.setToken(token);
        click(main, R.id.llSocialChat);
        Activity chat = follow(main);
        waitFor("the conversation id", () -> lib.getSocialChatConversationId() > 0);
        RecyclerView list = chat.findViewById(R.id.rvMessages);
        JsonArray shown = history(token, lib.getSocialChatConversationId());
        waitFor("the history", () -> list.getAdapter().getItemCount() >= (shown == null ? 0 : shown.size()));
        int rows = list.getAdapter().getItemCount();
        // A text of spaces only is not sent: the row count stays the same and the field keeps its
        // text.
        type(chat, R.id.etMessage, "   ");
        click(chat, R.id.ivSend);
        assertEquals(rows, list.getAdapter().getItemCount());
        assertEquals("   ", ((TextView) chat.findViewById(R.id.etMessage)).getText().toString());
    }

    /** Picks a picture in the gallery, as a user would, whose media store row holds path; returns that row. */
    static RoboCursor pickFromGallery(Activity chat, String path) {
        // Opening the attachment menu and choosing the gallery makes the screen start an
        // ACTION_PICK for result, which is answered here.
        click(chat, R.id.ivAttachment);
        click(chat, R.id.llGallery);
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        return answerPick(chat, pick, path);
    }

    /** A gallery pick whose media store row holds no file path: the screen says it cannot upload and closes the row. */
    static void pickWithoutPath(Activity chat) {
        // Counting toasts beforehand proves exactly one new toast; the returned cursor must have
        // been closed by the screen.
        int toasts = ShadowToast.shownToastCount();
        assertTrue(pickFromGallery(chat, null).isClosed());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Cannot upload Image", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void galleryPickWithoutFilePathSaysSoOnEachChatScreen() throws Exception {
        // The same pick runs on the one-to-one thread, the social chat and the guest main screen.
        pickWithoutPath(openThread(session(CHAIR, CHAIR_PASSWORD), uniq("hi")));
        pickWithoutPath(start(ActivitySocialChat.class));
        String[] guest = guest();
        login(guest[0], guest[1]);
        pickWithoutPath(start(ActivityGuestMain.class));
        // Lets the requests the screens sent finish before the test ends.
        waitForAnswers();
    }

    @Test
    public void threadSendRepeatedAfterExpiredTokenKeepsItsText() throws Exception {
        String[] chair = session(CHAIR, CHAIR_PASSWORD);
        String hi = uniq("hi"), mine = uniq("after refresh");
        Activity thread = openThread(chair, hi);
        row(thread.findViewById(R.id.rvMessages), hi);
        // The history load finishes with a valid token before the token lifetime is shortened.
        waitForAnswers();
        int conv = ((com.app.gdca.model.ChatUser) thread.getIntent().getSerializableExtra("SELECTED_CHAT_USER")).getConversationId();
        // stub.tokenTtl is what sessionExpired relies on; the finally clears it so later tests run
        // without it.
        System.setProperty("stub.tokenTtl", "3000");
        try {
            sessionExpired();
            type(thread, R.id.etMessage, mine);
            click(thread, R.id.ivSend);
            // The refused send, the refresh and the send repeated with the new token.
            waitForAnswers();
        } finally {
            System.clearProperty("stub.tokenTtl");
        }
        // The last message on the server must be this text, sent again after the refresh.
        assertEquals(mine, last(chair[0], conv).get("text").getAsString());
    }

    @Test
    public void messageNotificationOpensItsThreadOnceThoughRecreated() throws Exception {
        String[] chair = session(CHAIR, CHAIR_PASSWORD);
        int conv = conversation(chair[0], session(MEMBER, MEMBER_PASSWORD)[1], 0);
        send(chair[0], conv, uniq("note"));
        login(MEMBER, MEMBER_PASSWORD);
        waitFor("the cached conversations", () -> LibFile.Companion.getInstance(app()).getChatUsersList().contains("\"conversation_id\":" + conv));
        // A ChatMessage holding only a conversation id, passed as MESSAGE_DATA, is all the
        // Messages screen needs to open that thread on creation.
        ChatMessage message = new ChatMessage();
        message.setConversationId(conv);
        ActivityController<ActivityMessage> messages = Robolectric.buildActivity(ActivityMessage.class,
                new Intent(app(), ActivityMessage.class).putExtra("MESSAGE_DATA", message)).setup();
        assertEquals(ActivityChatThread.class.getName(), shadowOf(messages.get()).getNextStartedActivity().getComponent().getClassName());
        // After a recreate the screen must not start the thread a second time.
        messages.recreate();
        assertNull(shadowOf(messages.get()).getNextStartedActivity());
        waitForAnswers();
    }

    @Test
    public void guestMainRecreatedLeavesNoListenerBehind() throws Exception {
        String[] guest = guest();
        login(guest[0], guest[1]);
        ActivityController<ActivityGuestMain> home = Robolectric.buildActivity(ActivityGuestMain.class).setup();
        waitForAnswers();
        Socket socket = ((ChatApplication) app()).getSocket();
        // The count of "message" listeners must be the same after a recreate, so the old screen's
        // listener is removed as the new one is added.
        int listeners = socket.listeners("message").size();
        home.recreate();
        waitForAnswers();
        assertEquals(listeners, socket.listeners("message").size());
    }
}
