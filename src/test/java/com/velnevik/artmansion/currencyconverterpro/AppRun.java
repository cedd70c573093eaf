/*
 * Drives the app under Robolectric the way a user would and gives the tests small helpers for
 * reading it back. launch opens the manifest's launcher, openConverter clicks Continue there, and
 * next opens the following activity of this package that Robolectric recorded as started. The
 * standIn rule starts a local HTTP server for each test, and each saved-email post reaches the
 * temporary file held by received, which receivedText reads back. Work posted to the main looper
 * runs only when idle or idleUntil drives it, so the tests call one of them before asserting on
 * results.
 */
package com.velnevik.artmansion.currencyconverterpro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** What the tests share: the app opened from its launcher, the stand-in server and the currency dialog. */
final class AppRun {
    /**
     * Each test's before() sets this to a new, empty temp file, and the server appends one line
     * per post, so the file stays empty until a post arrives.
     */
    static Path received;

    /** Around each test: the stand-in on a free port of 127.0.0.1, with the app's settings pointed at it. */
    static ExternalResource standIn() {
        return new ExternalResource() {
            private HttpServer server;

            @Override
            protected void before() throws IOException {
                received = Files.createTempFile("saveemail", ".txt");
                // Port 0 lets the server take any free port, so tests never clash on a fixed one;
                // the real port is read back to build the URLs.
                server = StandInServer.start(0, received);
                String base = "http://127.0.0.1:" + server.getAddress().getPort();
                // insertUrl is the full save-email address, but ratesUrl is only the server root;
                // the server answers rates under /api/v6/convert.
                System.setProperty("insertUrl", base + "/saveemail.php");
                System.setProperty("ratesUrl", base);
            }

            @Override
            protected void after() {
                // A delay of 0 stops the server at once, without waiting for exchanges in
                // progress; the temp file is left in place.
                server.stop(0);
            }
        };
    }

    /**
     * An I/O failure becomes an AssertionError, so callers such as idleUntil lambdas, which cannot
     * throw checked exceptions, need no try.
     */
    static String receivedText() {
        try {
            return new String(Files.readAllBytes(received), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the manifest's launcher activity, as the system does. */
    static LoginActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the manifest's MAIN/LAUNCHER activity; if that
        // activity is not LoginActivity, the cast throws ClassCastException.
        return (LoginActivity) open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /** Opens the app's converter the way a user reaches it: Continue on the onboarding screen. */
    static MainActivity openConverter() {
        LoginActivity login = launch();
        login.findViewById(R.id.btnCont).performClick();
        return (MainActivity) next(login);
    }

    /** Opens the next of this app's activities that from started. */
    static Activity next(Activity from) {
        Intent intent;
        // Each call removes the intent from Robolectric's record, so skipped intents are gone.
        // Once nothing of this package is left, the call returns null and getComponent throws
        // NullPointerException.
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (!intent.getComponent().getPackageName().equals(from.getPackageName()));
        return open(intent);
    }

    @SuppressWarnings("unchecked")
    static Activity open(Intent intent) {
        try {
            // The class is loaded by its component name, so one helper opens any activity; setup()
            // takes it through create, start, resume and visible before get returns it.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static String text(Activity activity, String idName) {
        // The id is resolved by name so that callers can build names such as "currencyDesc" plus a
        // row number. A name with no id gives 0, the lookup finds no view, and getText throws
        // NullPointerException.
        TextView view = activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
        return view.getText().toString();
    }

    /** Types the search into the open currency dialog, sees one item left and taps it. */
    static void pick(String search) {
        // This takes the dialog Robolectric showed last, so pick must follow the click that opened
        // the currency dialog, with no other dialog shown in between.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View root = dialog.getWindow().getDecorView();
        find(root, EditText.class).setText(search);
        ListView list = find(root, ListView.class);
        // Typing has refilled the adapter through the dialog's text watcher; idling runs the
        // list's posted work before the count is read.
        idle();
        // Exactly one match is required, so a search that matches none or several items fails
        // here.
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        // The item click may post UI updates, and idling runs them so that the caller can read the
        // changed row at once.
        idle();
    }

    static <T extends View> T find(View view, Class<T> type) {
        // The search is depth-first and checks the root first, then the children in order, and
        // returns the first match; null means there is no view of that type.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, or for at most the given time. */
    static void idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
        // done is tested before each idle, and each pass ends with a 20 ms sleep so that other
        // threads can answer. A timeout returns without failing and leaves failure to the caller's
        // assertions; with () -> false the loop just runs for the whole time.
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
        }
    }

    private AppRun() {
    }
}
