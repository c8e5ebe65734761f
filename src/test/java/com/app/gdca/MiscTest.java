/*
 * Drives app screens under Robolectric against a running server, using helpers inherited from
 * AppTest to log in, click, follow started screens and wait for answers. The helpers here create
 * approved members, force RecyclerView layout so rows exist, and deliver push messages straight to
 * the messaging service. The tests cover buying and cancelling a subscription through the drop-in
 * payment screen, the subscription screen's failure paths, notification settings saved on the
 * device and the server, tutorial search, the contact e-mail and the screens that push
 * notification taps open. Shared static state (the payment nonce, the Retrofit client, system
 * properties) is reset in finally blocks so one test cannot leak into the next.
 */
package com.app.gdca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.app.gdca.model.ChatMessage;
import com.app.gdca.network.APIClient;
import com.app.gdca.service.FirebaseMessageService;
import com.app.hy.util.LibFile;
import com.braintreepayments.api.dropin.DropInActivity;
import com.braintreepayments.api.dropin.DropInResult;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/** Subscription, notification settings, tutorials, contact us and push notifications. */
public class MiscTest extends AppTest {
    /** Signs up a member with product 1, which the chairperson accepts; returns the member's login answer. */
    static JsonObject newMember() throws Exception {
        // The nanoTime suffix gives each call a new address, so the two members made in one test,
        // or on repeated runs, never collide with an existing account.
        String email = "misc" + System.nanoTime() + "@example.com";
        api("auth/signup?name=Misc&product_info=1&password=pass123&email=" + email, null);
        JsonObject me = api("auth/login?password=pass123&email=" + email, null);
        // The chairperson's token is needed to accept the product request. The login answer in me
        // is taken before that acceptance, so its user block shows the member as it was then.
        String chair = api("auth/login?email=" + CHAIR + "&password=" + CHAIR_PASSWORD, null).get("token").getAsString();
        // The user_product_id is the id of the first product_info entry in the member's own login
        // answer, the product 1 asked for at signup.
        int up = me.getAsJsonObject("user").getAsJsonArray("product_info").get(0).getAsJsonObject().get("id").getAsInt();
        api("approvalrequest?approval_type=Accept&user_product_id=" + up, chair);
        return me;
    }

    static String email(JsonObject login) {
        return login.getAsJsonObject("user").get("email").getAsString();
    }

    /**
     * Measuring and laying out at a fixed 1080 by 1920 makes the RecyclerView bind its visible
     * view holders; without this pass findViewHolderForAdapterPosition returns null. A position
     * that does not fit on screen still gives null, and this line then throws
     * NullPointerException.
     */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static int count(Activity activity, int list) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(list)).getAdapter();
        // Returns -1 while no adapter is set, so a wait comparing the count with 2 keeps polling
        // instead of failing.
        return adapter == null ? -1 : adapter.getItemCount();
    }

    static void dismissDialog() {
        ShadowDialog.getLatestDialog().dismiss();
    }

    static Activity subscription() {
        // The subscription entry must be visible for this member; the assertion stops the test
        // early if the account lacks it.
        Activity main = login(MEMBER, MEMBER_PASSWORD);
        assertEquals(View.VISIBLE, main.findViewById(R.id.llSubscription).getVisibility());
        click(main, R.id.llSubscription);
        return follow(main);
    }

    /** Buys the first plan: Buy, then the payment screen as Android would run it, its result back. */
    static void buy(Activity sub) {
        // Clicking Buy starts the drop-in screen for a result. The test then builds that screen
        // from the same request intent, runs it through setup, and delivers its result code and
        // intent back to the subscription screen, as the framework would.
        row(sub.findViewById(R.id.rvPlans), 0).findViewById(R.id.btnBuy).performClick();
        Intent request = shadowOf(sub).getNextStartedActivityForResult().intent;
        Activity pay = Robolectric.buildActivity(DropInActivity.class, request).setup().get();
        shadowOf(sub).receiveResult(request, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
    }

    @Test
    public void subscriptionPlansUnpaidBuyAndCancel() {
        Activity sub = subscription();
        // Both conditions are needed: the two plans must be listed and the loading animation view
        // must be gone before Buy is clickable in a settled state.
        waitFor("the plans", () -> count(sub, R.id.rvPlans) == 2 && sub.findViewById(R.id.rlAnimate).getVisibility() == View.GONE);
        assertEquals(View.GONE, sub.findViewById(R.id.btnCancelSubscription).getVisibility());
        buy(sub);
        waitFor("idle", () -> true);
        // With no test nonce set, the payment screen's result raises no alert.
        assertNull(dialogMessage());
        // testNonce is a static field of the payment screen. It is cleared in finally so that no
        // other test buys with it.
        DropInActivity.testNonce = "fake-valid-nonce";
        try {
            buy(sub);
        } finally {
            DropInActivity.testNonce = null;
        }
        // With a nonce, the purchase reaches the server, and its refusal shows as an alert. That
        // alert is dismissed before the cancel button is used.
        waitFor("the server's refusal", () -> dialogMessage() != null);
        dismissDialog();
        click(sub, R.id.btnCancelSubscription);
        // Cancelling asks for confirmation first; the Yes button of that latest dialog sends the
        // request.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        waitFor("the cancel answer", () -> dialogMessage() != null);
    }

    @Test
    public void subscriptionFailurePaths() {
        Activity main = login(MEMBER, MEMBER_PASSWORD);
        // The main screen's loads land first: failing, they would show the same alert as the subscription screen.
        waitForAnswers();
        // Loopback port 1 refuses connections, so every call made through this client fails.
        // Setting null in finally keeps later tests from inheriting the failing client.
        APIClient.Companion.setRetrofit(new Retrofit.Builder().baseUrl("http://127.0.0.1:1/")
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).addConverterFactory(GsonConverterFactory.create()).build());
        ActivitySubscription sub;
        try {
            click(main, R.id.llSubscription);
            sub = (ActivitySubscription) follow(main);
            // The network failure surfaces as the generic something-wrong alert, compared by its
            // exact string resource.
            waitFor("the network failure", () -> sub.getString(R.string.txt_something_wrong).equals(dialogMessage()));
        } finally {
            APIClient.Companion.setRetrofit(null);
        }
        dismissDialog();
        // The payment callbacks are called directly: an error and a cancel each show the same
        // generic alert, and each alert is dismissed before the next check.
        sub.onError(new Exception("declined"));
        assertEquals(sub.getString(R.string.txt_something_wrong), dialogMessage());
        dismissDialog();
        sub.onCancel(0);
        assertEquals(sub.getString(R.string.txt_something_wrong), dialogMessage());
        dismissDialog();
        // A returning customer's stored payment method, found at opening, buys nothing by itself.
        Parcel stored = Parcel.obtain();
        // The values are written in the order DropInResult.CREATOR reads them, and
        // setDataPosition(0) rewinds the parcel so reading starts at the first value.
        stored.writeString("Visa");
        stored.writeString("stored-nonce");
        stored.writeString(null);
        stored.setDataPosition(0);
        sub.onResult(DropInResult.CREATOR.createFromParcel(stored));
        waitForAnswers();
        // After all answers land, no alert is showing, so the stored payment method started no
        // purchase.
        assertNull(dialogMessage());
    }

    static Activity settings(Activity main) {
        click(main, R.id.llSettings);
        return follow(main);
    }

    static void save(Activity settings) {
        // The save runs from the toolbar menu, and the test takes the screen finishing as the sign
        // that the save completed.
        shadowOf(settings).clickMenuItem(R.id.action_save);
        waitFor("the saved preferences", settings::isFinishing);
    }

    @Test
    public void notificationSettingsSaveAndRetryAfterExpiredToken() throws Exception {
        // A new member starts with both switches on, so the first assertion does not depend on
        // earlier runs.
        JsonObject me = newMember();
        Activity main = login(email(me), "pass123");
        Activity settings = settings(main);
        assertEquals("v1.0", ((TextView) settings.findViewById(R.id.tvVersion)).getText().toString());
        CompoundButton push = settings.findViewById(R.id.swNotification), mail = settings.findViewById(R.id.swEmail);
        assertTrue(push.isChecked() && mail.isChecked());
        mail.setChecked(false);
        save(settings);
        // The change is checked twice: once in the user stored on the device and once in a fresh
        // login answer from the server.
        assertEquals("OFF", LibFile.Companion.getInstance(app()).getCurrentUser(app()).getEmailNotification());
        assertEquals("OFF", api("auth/login?password=pass123&email=" + email(me), null).getAsJsonObject("user").get("email_notification").getAsString());
        settings = settings(main);
        assertFalse(((CompoundButton) settings.findViewById(R.id.swEmail)).isChecked());
        ((CompoundButton) settings.findViewById(R.id.swNotification)).setChecked(false);
        // The property is set only around sessionExpired and save, so this save runs against an
        // expired session. The final assertion shows the push switch still reached the stored
        // user.
        System.setProperty("stub.tokenTtl", "1000");
        try {
            sessionExpired();
            save(settings);
        } finally {
            System.clearProperty("stub.tokenTtl");
        }
        assertEquals("OFF", LibFile.Companion.getInstance(app()).getCurrentUser(app()).getPushNotification());
    }

    @Test
    public void tutorialListSearchAndOpen() {
        login(MEMBER, MEMBER_PASSWORD);
        Activity tutorial = start(ActivityTutorial.class);
        waitFor("the tutorials", () -> count(tutorial, R.id.rvTutorial) == 2);
        Toolbar toolbar = tutorial.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("ADDING", false);
        // setQuery with submit false filters as the text is typed; the two tutorials narrow to
        // one.
        assertEquals(1, count(tutorial, R.id.rvTutorial));
        row(tutorial.findViewById(R.id.rvTutorial), 0).performClick();
        // Tapping the row opens the tutorial video with an ACTION_VIEW intent carrying its address
        // as data.
        Intent video = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://example.com/tutorials/adding-a-post", video.getDataString());
    }

    @Test
    public void contactUsWritesAnEmail() {
        Activity main = login(MEMBER, MEMBER_PASSWORD);
        click(main, R.id.llContactUs);
        // The started activity is a chooser; the mail intent itself is wrapped in its
        // EXTRA_INTENT.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:info@support.example", mail.getDataString());
        String name = LibFile.Companion.getInstance(app()).getCurrentUser(app()).getUserDetail().getName();
        assertEquals(main.getString(R.string.txt_inquiry_idm), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The subject is the raw string resource, while the body is that same string used as a
        // format with the user's name filled in.
        assertEquals(String.format(main.getString(R.string.txt_inquiry_idm), name), mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Delivers a data message to the service; returns the tap intent of the notification it raised, or null. */
    static Intent push(String type, String extra) {
        // The notifications already posted are copied first, so that only one raised by this
        // message is returned.
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> before = new ArrayList<>(shadowOf(manager).getAllNotifications());
        // The fcm entry carries the alert title and body. The extraPayLoad JSON starts with
        // notificationType, and extra is pasted in after it, so it must begin with a comma; for
        // example chat(5) makes the conversation_id in the payload 5.
        Robolectric.buildService(FirebaseMessageService.class).create().get().onMessageReceived(new RemoteMessage.Builder("app@fcm")
                .addData("fcm", "{\"alert\":{\"title\":\"Sender\",\"body\":\"hello\"}}")
                .addData("extraPayLoad", "{\"notificationType\":\"" + type + "\"" + extra + "}").build());
        // The first notification not in the earlier copy is taken, and its pending intent's saved
        // intent is the tap intent. Null means the service posted nothing.
        for (Notification n : shadowOf(manager).getAllNotifications())
            if (!before.contains(n)) return shadowOf(n.contentIntent).getSavedIntent();
        return null;
    }

    static String chat(int conversation) {
        // Returns a JSON fragment that begins with a comma, as push expects for its extra.
        return ",\"message_id\":1,\"conversation_id\":" + conversation + ",\"sender\":1,\"text\":\"hello\",\"time\":\"2024-01-05 14:30:00\"";
    }

    static int conversationOf(Intent tap) {
        // The tap intent carries the chat message as a serialized ChatMessage under MESSAGE_DATA.
        return ((ChatMessage) tap.getSerializableExtra("MESSAGE_DATA")).getConversationId();
    }

    @Test
    public void pushNotificationsOpenTheirScreens() throws Exception {
        JsonObject me = newMember();
        String other = newMember().get("token").getAsString();
        // The second member opens a conversation with the first and sends a message into it.
        int conv = api("conversation?conversation_type=0&user_id=" + me.getAsJsonObject("user").get("id").getAsInt(), other).get("conversation_id").getAsInt();
        api("send-message?text=hello&conversation_id=" + conv, other);
        login(email(me), "pass123");
        // The first member's stored chat-users list must hold this conversation before the chat
        // pushes are sent.
        waitFor("the chat users", () -> LibFile.Companion.getInstance(app()).getChatUsersList().contains("\"conversation_id\":" + conv));

        // An executive-approval tap opens the main screen, which forwards to the approval screen.
        // Product-approved and post notifications instead tap through to the splash screen.
        Activity main = start(ActivityMain.class, push("Approval", ",\"typeForApproval\":\"ExecutiveApproval\""));
        assertEquals(ActivityApproval.class, follow(main).getClass());
        assertEquals(ActivitySplash.class.getName(), push("Approval", ",\"typeForApproval\":\"ProductApproved\"").getComponent().getClassName());
        assertEquals(ActivitySplash.class.getName(), push("postNotification", "").getComponent().getClassName());

        // Two chat notifications for different conversations keep separate tap intents, so the
        // newer one does not overwrite the older one's conversation.
        Intent older = push("chat", chat(conv)), newer = push("chat", chat(conv + 1000));
        assertEquals(conv, conversationOf(older));
        assertEquals(conv + 1000, conversationOf(newer));
        // The tap intent passes through two forwarded screens before the chat thread opens.
        Activity thread = follow(follow(start(ActivityMain.class, older)));
        assertEquals(ActivityChatThread.class, thread.getClass());
        // While that conversation's thread is open, another message for it raises no notification.
        assertNull(push("chat", chat(conv)));
    }
}
