package com.quavania;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavania.layout.LoginActivity;
import com.quavania.layout.ResultActivity;
import com.quavania.utils.Constant;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: one stub server for the whole run, reached through the
 * quavania.url_host setting, and helpers that wait for the app's HTTP answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final StubServer server = startServer();

    private static StubServer startServer() {
        StubServer stub = new StubServer(0);
        System.setProperty("quavania.url_host", "http://localhost:" + stub.getPort());
        stub.start();
        return stub;
    }

    @Before
    public void resetServer() {
        server.reset();
        server.setMinimumVersion("1.0");
    }

    /** Runs the main looper until the condition holds; answers arrive from loopj's threads. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next activity the app starts, checks its class and creates it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Class<T> expected) {
        final Intent[] started = new Intent[1];
        waitFor(expected.getSimpleName(), () ->
                (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        if (!started[0].getComponent().getClassName().equals(expected.getName())) {
            fail("expected " + expected.getSimpleName() + " but " + started[0].getComponent().getClassName() + " started");
        }
        return (T) Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    /** Signs the user in through the log-in screen, as the app does. */
    protected static void signIn(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_text_email)).setText(email);
        ((EditText) login.findViewById(R.id.edit_text_password)).setText(password);
        ((Button) login.findViewById(R.id.button_login)).performClick();
        waitFor("stored user", () -> com.quavania.utils.Utils.getUserConnected(login) != null);
    }

    /** Signs in through the log-in screen and returns the main screen it opens. */
    protected static ResultActivity signedIn(String email, String password) {
        signIn(email, password);
        return next(ResultActivity.class);
    }

    /** Taps the drawer row with this title. */
    protected static void openSection(ResultActivity main, String title) {
        ((View) find(main.getWindow().getDecorView(), title).getParent()).performClick();
    }

    /** The first text view below root with this text, or null. */
    protected static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first view below root of this type, or null. */
    protected static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = first(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Registers a user on the stub server directly and returns its id. */
    protected static int register(String first, String last, String email, String password, int age, String gender) {
        String token = call("GET", Constant.oauth, "grant_type", "client_credentials",
                "client_id", Constant.client_id, "client_secret", Constant.client_secret).getAsJsonObject().get("access_token").getAsString();
        return call("POST", Constant.register + "?access_token=" + token, "first_name", first, "last_name", last,
                "email", email, "password", password, "age", "" + age, "gender", gender).getAsJsonObject().get("id").getAsInt();
    }

    /** A user token for these credentials, from the stub server directly. */
    protected static String token(String email, String password) {
        return call("GET", Constant.oauth, "grant_type", "password", "client_id", Constant.client_id,
                "client_secret", Constant.client_secret, "username", email, "password", password)
                .getAsJsonObject().get("access_token").getAsString();
    }

    /** Calls the stub server with form (POST) or query (GET) parameters; fails on an error status. */
    protected static JsonElement call(String method, String path, String... keyValues) {
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < keyValues.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(URLEncoder.encode(keyValues[i], "UTF-8"))
                        .append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
            }
            String url = Constant.url_host + path;
            if (method.equals("GET") && form.length() > 0) {
                url += (url.contains("?") ? "&" : "?") + form;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            if (method.equals("POST")) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes("UTF-8"));
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status < 300 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            if (status >= 300) {
                fail(method + " " + path + " answered " + status + ": " + body);
            }
            return JsonParser.parseString(body.toString("UTF-8"));
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** What the stub server holds for this user (see StubServer.snapshot). */
    protected static JsonObject held(String email) {
        return server.snapshot(email).getAsJsonObject("user");
    }
}
