/*
 * Runs the app's single screen, which ties the text fields and buttons to a NativeStore, a
 * Licensing object and a LocalTransfer. Each button click goes through attempt, so anything an
 * action throws ends up as the output text instead of crashing the activity. Saving and restoring
 * first pass canWrite, which needs a Licensing that was built and that reports it can write. If
 * Licensing cannot be built, its error message is kept and shown, and the license and support
 * actions fail with that same message. onDestroy shuts down the transfer before closing the store
 * it was built on.
 */
package ir.bravavel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final String NOT_ACTIVE = "دوره آزمایشی یا مجوز فعال نیست.";
    /**
     * These small interfaces let the click and dialog lambdas throw checked exceptions, which
     * attempt then catches.
     */
    private interface Action { void run() throws Exception; }
    private interface Row { String label(JSONObject row) throws Exception; }
    private interface Choice { void chosen(JSONObject row) throws Exception; }
    private NativeStore store;
    private Licensing licensing;
    /**
     * Holds the message from a failed Licensing constructor; it stays null when construction
     * succeeded.
     */
    private String noDevice;
    private LocalTransfer transfer;
    private TextView status;
    private TextView output;
    private EditText state;
    private EditText input;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        status = findViewById(R.id.status);
        output = findViewById(R.id.output);
        state = findViewById(R.id.state);
        input = findViewById(R.id.input);
        store = new NativeStore(this);
        // The transfer's callback goes through runOnUiThread, so the callback may run off the UI
        // thread and the TextView is still only touched on it; the kind argument is ignored.
        transfer = new LocalTransfer(store, (kind, message) -> runOnUiThread(() -> output.setText(message)));
        state.setText(store.get("state"));
        // On failure licensing stays null, so showStatus returns early and the status view keeps
        // this error text.
        try {
            licensing = new Licensing(this);
        } catch (Exception error) {
            noDevice = error.getMessage();
            status.setText(noDevice);
        }
        showStatus();
        on(R.id.save, this::save);
        // Whatever offer returns is shown as is; the tests show this is the connection code the
        // receiving side types in.
        on(R.id.send, () -> output.setText(transfer.offer(state.getText().toString())));
        on(R.id.stop, () -> {
            transfer.stop();
            output.setText("ارسال متوقف شد.");
        });
        on(R.id.receive, () -> {
            transfer.receive(input.getText().toString());
            output.setText("در حال دریافت…");
        });
        // Each report row is labelled as name, item count, transaction count and date; picking one
        // shows the stored body found by its hash.
        on(R.id.reports, () -> choose("گزارش‌های دریافتی", store.archives(),
                row -> row.getString("name") + " | " + row.getInt("items") + " کالا | " + row.getInt("transactions") + " سند | " + date(row),
                row -> output.setText(store.archiveBody(row.getString("hash")))));
        on(R.id.backups, () -> choose("پشتیبان‌ها", store.backups(),
                row -> date(row) + " | " + row.getInt("items") + " کالا",
                row -> restore(row.getLong("id"))));
        // licensing() throws the no-device message when licensing is null, and install throwing
        // skips the next two lines, so a refused license leaves the status unchanged.
        on(R.id.license, () -> {
            licensing().install(input.getText().toString());
            showStatus();
            output.setText("مجوز نصب شد.");
        });
        on(R.id.phone, () -> contact("phone"));
        on(R.id.whatsapp, () -> contact("whatsapp"));
        on(R.id.telegram, () -> contact("telegram"));
        on(R.id.email, () -> contact("email"));
    }

    /**
     * The transfer was given the store, so it is destroyed before the store is closed.
     */
    @Override protected void onDestroy() {
        transfer.destroy();
        store.close();
        super.onDestroy();
    }

    private void on(int id, Action action) {
        findViewById(id).setOnClickListener(view -> attempt(action));
    }

    /** Runs a user's action; what it throws shows as its message. */
    private void attempt(Action action) {
        try {
            action.run();
        } catch (Exception error) {
            output.setText(error.getMessage());
        }
    }

    /**
     * All labels are built before the dialog opens, so a row missing a field throws here, attempt
     * shows the error, and no dialog appears. The item handler runs later, outside the caller's
     * try, so it is wrapped in attempt again.
     */
    private void choose(String title, JSONArray rows, Row row, Choice choice) throws Exception {
        String[] labels = new String[rows.length()];
        for (int i = 0; i < labels.length; i++) labels[i] = row.label(rows.getJSONObject(i));
        new AlertDialog.Builder(this).setTitle(title)
                .setItems(labels, (dialog, which) -> attempt(() -> choice.chosen(rows.getJSONObject(which))))
                .show();
    }

    /**
     * "at" is read as epoch milliseconds and formatted with the device locale's default date and
     * time style.
     */
    private static String date(JSONObject row) throws Exception {
        return DateFormat.getDateTimeInstance().format(new Date(row.getLong("at")));
    }

    private Licensing licensing() throws Exception {
        if (licensing == null) throw new Exception(noDevice);
        return licensing;
    }

    /**
     * The message body carries the device id and the installed versionName, so this throws when
     * licensing is missing. If no app handles the link, only the telegram channel retries with its
     * web link; for any other channel the ActivityNotFoundException goes on to attempt.
     */
    private void contact(String channel) throws Exception {
        String body = SupportContacts.request(licensing().deviceId(),
                getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        try {
            view(SupportContacts.uri(channel, body));
        } catch (ActivityNotFoundException error) {
            if (!channel.equals("telegram")) throw error;
            view(SupportContacts.telegramWeb(body));
        }
    }

    private void view(String uri) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    /**
     * Builds "phase | days … | active flag" plus the device id on a second line; for a fresh trial
     * the tests expect it to start with "trial | 15".
     */
    private void showStatus() {
        if (licensing == null) return;
        try {
            JSONObject value = licensing.status();
            status.setText(value.getString("phase") + " | " + value.getLong("remainingDays") + " روز | "
                    + (value.getBoolean("active") ? "فعال" : "غیرفعال") + "\nشناسه دستگاه: " + value.getString("device"));
        } catch (Exception error) {
            status.setText(error.getMessage());
        }
    }

    /**
     * Shows NOT_ACTIVE itself, so callers just return when this is false.
     */
    private boolean canWrite() {
        if (licensing != null && licensing.canWrite()) return true;
        output.setText(NOT_ACTIVE);
        return false;
    }

    /**
     * Passes false, so this is not a forced backup; NativeStoreTest shows unforced saves back up
     * only a changed state, at most once per ten minutes.
     */
    private void save() throws Exception {
        if (!canWrite()) return;
        store.saveState(state.getText().toString(), false);
        output.setText("ذخیره شد.");
    }

    /** The forced backup keeps the state that the restored one replaces. */
    private void restore(long id) throws Exception {
        // The body is fetched and saved before the field is updated, so a failing fetch or save
        // leaves the field as it was.
        if (!canWrite()) return;
        String body = store.backupBody(id);
        store.saveState(body, true);
        state.setText(body);
        output.setText("پشتیبان بازگردانده شد.");
    }
}
