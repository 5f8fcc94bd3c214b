/*
 * Drives the real MainActivity under Robolectric. Each test opens it from the launch intent, types
 * into its fields, clicks its buttons and reads back its TextViews. App storage and preferences
 * last across opens within one test, so a second open sees what the first one saved. Every
 * controller is kept and torn down after the test, which runs onDestroy and closes the store and
 * transfer. Transfer results come from another thread, so awaitOutput runs the main looper until
 * the expected message appears. The expected messages are the exact strings the app produces.
 */
package ir.bravavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Uses schemaVersion "3.0" with one item and no transactions; reportInfo.warehouse is what the
     * reports list later shows as the name.
     */
    static final String STATE = "{\"schemaVersion\":\"3.0\",\"items\":[{\"id\":\"i1\",\"name\":\"پیچ\",\"quantity\":5}],"
            + "\"transactions\":[],\"locations\":[],\"reportInfo\":{\"warehouse\":\"مرکزی\"}}";
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Gives Licensing the same fixed device id before every test.
     */
    @Before public void device() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5d1e0c2a9b7f4e31");
    }

    /**
     * Tests that reopen the activity add to this list, and close destroys every entry.
     */
    final List<ActivityController<MainActivity>> opened = new ArrayList<>();

    @After public void close() {
        for (ActivityController<MainActivity> controller : opened) controller.pause().stop().destroy();
    }

    /**
     * setup takes the activity through create, start and resume, so its views are laid out and the
     * listeners are set.
     */
    ActivityController<MainActivity> open() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        opened.add(Robolectric.buildActivity(MainActivity.class, launch).setup());
        return opened.get(opened.size() - 1);
    }

    /**
     * Reads the persisted state through a new store that is always closed, even when get throws.
     */
    String stored() {
        NativeStore store = new NativeStore(app);
        try {
            return store.get("state");
        } finally {
            store.close();
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        return text;
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Walks the view tree depth-first and prints each TextView's text in brackets.
     */
    private static void print(View view) {
        if (view instanceof TextView) System.out.println("[" + ((TextView) view).getText() + "]");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }

    /** Also the README's start command: prints the screen and saves it as target/start-screen.png. */
    @Test public void openingShowsSavedStateAndTrial() throws Exception {
        // The state is saved and its store closed before the activity opens, so onCreate loads it
        // into the state field.
        NativeStore store = new NativeStore(app);
        store.saveState(STATE, false);
        store.close();
        MainActivity activity = open().get();
        assertEquals(STATE, text(activity, R.id.state));
        assertTrue(text(activity, R.id.status), text(activity, R.id.status).startsWith("trial | 15 روز | فعال"));

        View root = activity.getWindow().getDecorView();
        print(root);
        // Drawing the decor view to a bitmap relies on the NATIVE graphics mode and on setup
        // having given the root a size. The PNG path is relative to the working directory, so the
        // target directory must exist.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream png = new FileOutputStream("target/start-screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    @Test public void saveStoresStateForNextOpening() {
        MainActivity first = open().get();
        type(first, R.id.state, STATE);
        click(first, R.id.save);
        assertEquals("ذخیره شد.", text(first, R.id.output));
        // close is called early and the list is cleared, so @After does not destroy these
        // controllers a second time.
        close();
        opened.clear();
        assertEquals(STATE, text(open().get(), R.id.state));
    }

    @Test public void saveRefusedAfterTrialAndOnInvalidInput() {
        MainActivity activity = open().get();
        // A state with schemaVersion "2" is refused by validation while the trial is still active,
        // so this message comes from the store and not from licensing.
        type(activity, R.id.state, "{\"schemaVersion\":\"2\",\"items\":[],\"transactions\":[],\"locations\":[]}");
        click(activity, R.id.save);
        assertEquals("نسخه اطلاعات سازگار نیست.", text(activity, R.id.output));

        // Backdating the trial start by 16 days takes effect only when Licensing is built again,
        // which is why a new activity is opened.
        app.getSharedPreferences("licensing", Context.MODE_PRIVATE).edit()
                .putLong("previewStart", System.currentTimeMillis() - 16 * Licensing.DAY).commit();
        activity = open().get();
        assertTrue(text(activity, R.id.status).startsWith("trial | 0 روز | غیرفعال"));
        type(activity, R.id.state, STATE);
        click(activity, R.id.save);
        assertEquals("دوره آزمایشی یا مجوز فعال نیست.", text(activity, R.id.output));
        // Nothing was ever stored, and the missing state reads back as an empty string.
        assertEquals("", stored());
    }

    /** Clicks a button, then runs the main looper until the output shows the event's message. */
    static void awaitOutput(MainActivity activity, int button, String message) throws Exception {
        // Every text set after the listener is added is recorded, and the listener goes on before
        // the click, so a message that shows up at once is not missed.
        List<String> seen = new ArrayList<>();
        TextView output = activity.findViewById(R.id.output);
        output.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable text) { seen.add(text.toString()); }
        });
        click(activity, button);
        // Polls at most 300 × 50 ms = 15 s. Each pass idles the main looper so the runOnUiThread
        // posts from the transfer thread run.
        for (int i = 0; i < 300 && !seen.contains(message); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(seen.toString(), seen.contains(message));
    }

    @Test public void sendReceiveAndFindUnderReports() throws Exception {
        MainActivity activity = open().get();
        type(activity, R.id.state, STATE);
        click(activity, R.id.send);
        String code = text(activity, R.id.output);
        assertTrue(code, code.matches("ABX1\\|10\\.77\\.0\\.1\\|[0-9]+\\|[0-9a-f]{32}"));
        type(activity, R.id.input, code);
        awaitOutput(activity, R.id.receive, "گزارش دریافت و ذخیره شد؛ موجودی جاری تغییری نکرد.");
        // A received report goes into the archives only, so the current state stays unsaved.
        assertEquals("", stored());

        click(activity, R.id.reports);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, dialog.getListView().getCount());
        // The row starts with the warehouse name, 1 item and 0 transactions, followed by the
        // formatted date.
        assertTrue(dialog.getListView().getItemAtPosition(0).toString().startsWith("مرکزی | 1 کالا | 0 سند | "));
        shadowOf(dialog).clickOnItem(0);
        assertEquals(STATE, text(activity, R.id.output));

        // Sending the same state again and receiving it gives the duplicate message instead of a
        // second archive.
        click(activity, R.id.send);
        type(activity, R.id.input, text(activity, R.id.output));
        awaitOutput(activity, R.id.receive, "این گزارش قبلاً دریافت شده است؛ نسخه تکراری ساخته نشد.");
    }

    @Test public void restoringBackupPutsEarlierStateBack() {
        MainActivity activity = open().get();
        type(activity, R.id.state, STATE);
        // The first save has no earlier state to back up. The second save changes the state and so
        // backs up STATE, even though both saves fall within ten minutes.
        click(activity, R.id.save);
        String later = type(activity, R.id.state, STATE.replace("\"quantity\":5", "\"quantity\":7"));
        click(activity, R.id.save);
        click(activity, R.id.backups);
        // Backups list newest first, so item 0 is STATE. Restoring it forces a backup of the later
        // state, which becomes the new item 0.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(STATE, text(activity, R.id.state));
        assertEquals(STATE, stored());
        click(activity, R.id.backups);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(later, stored());
    }

    @Test public void licenceRefusedWithItsMessage() throws Exception {
        MainActivity activity = open().get();
        String status = text(activity, R.id.status);
        // The token is signed with the test's ROOT key, and its payload has only a type.
        String token = type(activity, R.id.input, LicensingTest.sign(new JSONObject().put("type", "annual"), LicensingTest.ROOT));
        String refusal = "";
        try {
            // The expected refusal comes from the verifier itself, checked against the app's real
            // key and device id, so the test holds whichever check fails first.
            LicenseVerifier.verify(token, BuildConfig.LICENSE_PUBLIC_KEY, app.getPackageName(), new Licensing(app).deviceId());
        } catch (Exception error) {
            refusal = error.getMessage();
        }
        click(activity, R.id.license);
        assertEquals(refusal, text(activity, R.id.output));
        assertEquals(status, text(activity, R.id.status));
        // A refused install stores no token.
        assertEquals("", app.getSharedPreferences("licensing", Context.MODE_PRIVATE).getString("token", ""));
    }

    @Test public void supportButtonsOpenTheirLinksAndTelegramFallsBackToWeb() throws Exception {
        MainActivity activity = open().get();
        // The expected body assumes the test build's versionName is "1.0.0".
        String body = SupportContacts.request(new Licensing(app).deviceId(), "1.0.0");
        click(activity, R.id.whatsapp);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(SupportContacts.uri("whatsapp", body), intent.getDataString());

        // With activity checking on, startActivity throws ActivityNotFoundException for any intent
        // nothing resolves. Only the web link is registered, so the telegram app link fails and
        // the fallback starts the web link; the final assertNull shows nothing else was started.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(SupportContacts.telegramWeb(body)));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        click(activity, R.id.telegram);
        assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
