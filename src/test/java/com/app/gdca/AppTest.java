package com.app.gdca;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.app.gdca.network.APIClient;
import com.app.hy.util.LibFile;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Shared steps of the app's tests: permissions as a user grants them, waiting for the server, following intents. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE};

    /** Android creates the manifest's content providers before the app runs; Robolectric leaves that to the test. */
    @Before
    public void createProviders() throws Exception {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.app.gdca.firebaseinitprovider");
        // Each test is a fresh process: the sandbox keeps statics, so drop LibFile's instance over the last
        // test's application, the Retrofit client a test may have pointed elsewhere, and the listeners the last test's screens left on the shared socket.
        Field instance = LibFile.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        APIClient.Companion.setRetrofit(null);
        ((ChatApplication) app()).getSocket().disconnect().off();
        // Each step of a request (its call on the IO thread, its answer on the main thread) goes through a scheduler:
        // the steps not yet run are the answers that have not landed. A fresh count, so a last test's leftovers miss it.
        AtomicInteger count = unanswered = new AtomicInteger();
        RxJavaPlugins.setScheduleHandler(step -> {
            count.incrementAndGet();
            return () -> {
                try {
                    step.run();
                } finally {
                    count.decrementAndGet();
                }
            };
        });
    }

    static AtomicInteger unanswered;

    /** Idles until every request the app has sent (Retrofit on RxJava) has answered and its answer has run. */
    static void waitForAnswers() {
        waitFor("the answers to the app's requests", () -> unanswered.get() == 0);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grantPermissions() {
        shadowOf(app()).grantPermissions(PERMISSIONS);
    }

    /** Runs the main looper until the condition holds (the server answers on other threads). */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    interface Check {
        boolean get() throws Exception;
    }

    /** A check that may throw, for waitFor: false while it throws. */
    static boolean call(Check c) {
        try {
            return c.get();
        } catch (Exception e) {
            return false;
        }
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(app(), type));
    }

    /** Waits for the activity to start another one, and starts that one as Android would. */
    @SuppressWarnings("unchecked")
    static Activity follow(Activity from) {
        Intent[] next = new Intent[1];
        // Intents with no component (the system's permission dialog, choosers) are not app screens.
        waitFor("a screen started by " + from.getClass().getSimpleName(),
                () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null && next[0].getComponent() != null);
        try {
            return start((Class<Activity>) Class.forName(next[0].getComponent().getClassName()), next[0]);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Types into a view of the activity, as a user would. */
    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the dialog on screen, or null. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Answers a gallery pick with a picture whose media store row holds this file path (null: none, as cloud galleries answer). */
    static RoboCursor answerPick(Activity host, Intent pick, String path) {
        Uri picked = Uri.parse("content://com.example.gallery/images/" + System.nanoTime());
        RoboCursor row = new RoboCursor();
        row.setColumnNames(Collections.singletonList(MediaStore.Images.Media.DATA));
        row.setResults(new Object[][]{{path}});
        shadowOf(host.getContentResolver()).setCursor(picked, row);
        shadowOf(host).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        return row;
    }

    /** The text of the snackbar shown in the activity, or null. */
    static String snackbarText(Activity activity) {
        TextView text = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** Logs in through the login screen and returns the screen the app routes to. */
    static Activity login(String email, String password) {
        Activity login = start(ActivityLogin.class);
        type(login, R.id.etEmail, email);
        type(login, R.id.etPassword, password);
        click(login, R.id.btnLogin);
        return follow(login);
    }

    static final String MEMBER = "member@example.com", MEMBER_PASSWORD = "member123";
    static final String CHAIR = "chair@example.com", CHAIR_PASSWORD = "chair123";

    /** A request to the replacement server's REST API, as another device would make it (a test's set-up). */
    static JsonObject api(String path, String token, String... kv) throws Exception {
        StringBuilder q = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2)
            q.append(i == 0 && !path.contains("?") ? '?' : '&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("gdca.server") + "/api/" + path + q).openConnection();
        c.setRequestMethod("POST");
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new JsonParser().parse(new InputStreamReader(in, "UTF-8")).getAsJsonObject();
        }
    }

    /** Waits until the server refuses the app's session token (with stub.tokenTtl set). */
    static void sessionExpired() {
        String token = LibFile.Companion.getInstance(app()).getToken();
        waitFor("the session to expire", () -> call(() -> api("graylists", token).get("status_code").getAsInt() == 401));
    }

    static File savePng(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
