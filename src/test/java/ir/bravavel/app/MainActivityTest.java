package ir.bravavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    static final String STATE = "{\"schemaVersion\":\"3.0\",\"items\":[{\"id\":\"i1\",\"name\":\"پیچ\",\"quantity\":5}],"
            + "\"transactions\":[],\"locations\":[],\"reportInfo\":{\"warehouse\":\"مرکزی\"}}";
    final Application app = RuntimeEnvironment.getApplication();

    @Before public void device() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5d1e0c2a9b7f4e31");
    }

    ActivityController<MainActivity> open() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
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

    private static void print(View view) {
        if (view instanceof TextView) System.out.println("[" + ((TextView) view).getText() + "]");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }

    /** Also the README's start command: prints the screen and saves it as target/start-screen.png. */
    @Test public void openingShowsSavedStateAndTrial() throws Exception {
        NativeStore store = new NativeStore(app);
        store.saveState(STATE, false);
        store.close();
        MainActivity activity = open().get();
        assertEquals(STATE, text(activity, R.id.state));
        assertTrue(text(activity, R.id.status), text(activity, R.id.status).startsWith("trial | 15 روز | فعال"));

        View root = activity.getWindow().getDecorView();
        print(root);
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream png = new FileOutputStream("target/start-screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    @Test public void saveStoresStateForNextOpening() {
        ActivityController<MainActivity> first = open();
        type(first.get(), R.id.state, STATE);
        click(first.get(), R.id.save);
        assertEquals("ذخیره شد.", text(first.get(), R.id.output));
        first.pause().stop().destroy();
        assertEquals(STATE, text(open().get(), R.id.state));
    }

    @Test public void saveRefusedAfterTrialAndOnInvalidInput() {
        MainActivity activity = open().get();
        type(activity, R.id.state, "{\"schemaVersion\":\"2\",\"items\":[],\"transactions\":[],\"locations\":[]}");
        click(activity, R.id.save);
        assertEquals("نسخه اطلاعات سازگار نیست.", text(activity, R.id.output));

        app.getSharedPreferences("licensing", Context.MODE_PRIVATE).edit()
                .putLong("previewStart", System.currentTimeMillis() - 16 * Licensing.DAY).commit();
        activity = open().get();
        assertTrue(text(activity, R.id.status).startsWith("trial | 0 روز | غیرفعال"));
        type(activity, R.id.state, STATE);
        click(activity, R.id.save);
        assertEquals("دوره آزمایشی یا مجوز فعال نیست.", text(activity, R.id.output));
        assertEquals("", new NativeStore(app).get("state"));
    }
}
