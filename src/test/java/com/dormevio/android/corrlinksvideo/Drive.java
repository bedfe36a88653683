package com.dormevio.android.corrlinksvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import com.dormevio.android.corrlinksvideo.activities.LoginActivity;
import com.dormevio.android.corrlinksvideo.activities.MainActivity;
import com.dormevio.android.corrlinksvideo.client.UtilityService;
import com.dormevio.android.corrlinksvideo.common.SpinnerService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import broker.BrokerServer;

/**
 * Drives the app's screens as a person does (typing, clicks, menus) against the broker stand-in,
 * waiting for the app's background requests by idling the main looper.
 */
public final class Drive {

    private Drive() {
    }

    /** The broker stand-in with the start's data; the app's singletons start afresh. */
    public static BrokerServer broker() throws Exception {
        for (Class<?> c : new Class<?>[]{UtilityService.class, SpinnerService.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        return BrokerServer.start(0, "stubs/broker-data.json", "10.77.0.2", 5004);
    }

    /** The broker stand-in with the start's data as edit leaves it (the app's singletons kept). */
    public static BrokerServer broker(Consumer<JsonObject> edit) throws Exception {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/broker-data.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        edit.accept(data);
        File file = File.createTempFile("broker-data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        return BrokerServer.start(0, file.getPath(), "10.77.0.2", 5004);
    }

    public static String login(BrokerServer broker, String email) {
        return email + "*dev*127.0.0.1:" + broker.port();
    }

    /** Idles the main looper until done holds (at most 20 s). */
    public static void until(BooleanSupplier done) {
        await("the app", 20, done);
    }

    /** Idles the main looper, as the device would, until the condition holds (at most seconds). */
    public static void await(String what, int seconds, BooleanSupplier condition) {
        waitFor(what, seconds, () -> condition.getAsBoolean() ? true : null);
    }

    /** Idles the main looper until value gives one (at most seconds), and gives it. */
    public static <T> T waitFor(String what, int seconds, Supplier<T> value) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) {
                return result;
            }
            if (System.currentTimeMillis() > end) {
                fail("waited " + seconds + " s for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the next activity the app starts and gives its intent. */
    public static Intent started() {
        return waitFor("a started activity", 20, () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Waits for the next activity the app starts and builds it from the app's own intent. */
    public static <T extends Activity> T next(Class<T> type) {
        Intent intent = started();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Types into the login form of a fresh start and signs in. */
    public static LoginActivity signIn(String email, String password, boolean remember) {
        if (remember) device.Keystore.install();   // the saved password is sealed with its key
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.emailAddressEditText)).setText(email);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
        ((SwitchCompat) login.findViewById(R.id.rememberMe)).setChecked(remember);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    /** Signs in (remember-me on) and waits for the dashboard's first refresh. */
    public static MainActivity dashboard(BrokerServer broker, String email, String password) {
        signIn(login(broker, email), password, true);
        MainActivity main = next(MainActivity.class);
        until(() -> !refreshing(main));
        return main;
    }

    public static boolean refreshing(MainActivity main) {
        return field(main, "authTask") != null;
    }

    /** The value of a private field the owner's class declares. */
    public static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static void click(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static String texts(Activity activity) {
        return String.join("\n", Screen.texts(activity.getWindow().getDecorView()));
    }

    public static String texts(Dialog dialog) {
        return String.join("\n", Screen.texts(dialog.getWindow().getDecorView()));
    }
}
