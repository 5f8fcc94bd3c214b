package ir.bravavel.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final String NOT_ACTIVE = "دوره آزمایشی یا مجوز فعال نیست.";
    private NativeStore store;
    private Licensing licensing;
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
        transfer = new LocalTransfer(store, (kind, message) -> runOnUiThread(() -> output.setText(message)));
        state.setText(store.get("state"));
        try {
            licensing = new Licensing(this);
        } catch (Exception error) {
            status.setText(error.getMessage());
        }
        showStatus();
        findViewById(R.id.save).setOnClickListener(view -> save());
    }

    @Override protected void onDestroy() {
        transfer.destroy();
        store.close();
        super.onDestroy();
    }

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

    private boolean canWrite() {
        if (licensing != null && licensing.canWrite()) return true;
        output.setText(NOT_ACTIVE);
        return false;
    }

    private void save() {
        if (!canWrite()) return;
        try {
            store.saveState(state.getText().toString(), false);
            output.setText("ذخیره شد.");
        } catch (Exception error) {
            output.setText(error.getMessage());
        }
    }
}
