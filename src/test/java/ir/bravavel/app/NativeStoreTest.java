/*
 * Tests NativeStore directly: the refusal message from validate for each kind of bad state, when
 * saveState takes a backup, and how many backups it keeps. The state and item helpers build JSON
 * strings, so each case changes one field of an otherwise valid state. A new store is opened for
 * each test instance and closed after the test. The backup tests read the list newest first and
 * fetch bodies by id.
 */
package ir.bravavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeStoreTest {
    final NativeStore store = new NativeStore(RuntimeEnvironment.getApplication());

    @After public void close() {
        store.close();
    }

    /**
     * Uses schemaVersion "3"; MainActivityTest uses "3.0", and both are accepted.
     */
    static String state(String items, String transactions) {
        return "{\"schemaVersion\":\"3\",\"items\":[" + items + "],\"transactions\":[" + transactions + "],\"locations\":[]}";
    }

    static String item(String id, String name, String quantity) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"quantity\":" + quantity + "}";
    }

    private static void refused(String value, String message) {
        try {
            NativeStore.validate(value);
            fail("accepted: " + value.substring(0, Math.min(200, value.length())));
        } catch (Exception error) {
            assertEquals(message, error.getMessage());
        }
    }

    @Test public void validateRefusals() throws Exception {
        String good = item("a", "x", "1");
        // A transaction linked to another one on the same item is accepted, and so is a zero
        // quantity on a transaction.
        NativeStore.validate(state(good, "{\"id\":\"t1\",\"itemId\":\"a\",\"quantity\":2,\"linkedTransactionId\":\"t2\"},"
                + "{\"id\":\"t2\",\"itemId\":\"a\",\"quantity\":0}"));
        refused("{\"items\":[],\"transactions\":[],\"locations\":[]}", "نسخه اطلاعات سازگار نیست.");
        // In turn: an id with a space, a duplicate id, a blank name, a negative quantity, a
        // quantity given as a string, a transaction on an unknown item, and a link to a missing
        // transaction.
        refused(state(item("a b", "x", "1"), ""), "شناسه یا نام کالا معتبر نیست.");
        refused(state(good + "," + good, ""), "شناسه یا نام کالا معتبر نیست.");
        refused(state(item("a", " ", "1"), ""), "شناسه یا نام کالا معتبر نیست.");
        refused(state(item("a", "x", "-1"), ""), "موجودی معتبر نیست.");
        refused(state(item("a", "x", "\"NaN\""), ""), "موجودی معتبر نیست.");
        refused(state(good, "{\"id\":\"t1\",\"itemId\":\"b\",\"quantity\":1}"), "پیوند سند معتبر نیست.");
        refused(state(good, "{\"id\":\"t1\",\"itemId\":\"a\",\"quantity\":1,\"linkedTransactionId\":\"t9\"}"), "پیوند بازگشت سند معتبر نیست.");
        // Padding with Wire.MAX_BYTES spaces keeps the JSON valid, so only the size check can
        // refuse it.
        refused(state(good, "") + " ".repeat(Wire.MAX_BYTES), "حجم اطلاعات بیش از ۸ مگابایت است.");
    }

    @Test public void backupsOnChangeOnlyOncePerTenMinutesUnlessForced() throws Exception {
        String one = state(item("a", "x", "1"), ""), two = state(item("a", "x", "2"), ""), three = state("", "");
        // The first save has nothing to back up, and saving the same state again does not count as
        // a change.
        store.saveState(one, false);
        assertEquals(0, store.backups().length());
        store.saveState(one, false);
        assertEquals(0, store.backups().length());
        // Changing to two backs up one; changing to three shortly after adds none, because of the
        // ten-minute limit.
        store.saveState(two, false);
        JSONArray backups = store.backups();
        assertEquals(1, backups.length());
        assertEquals(one, store.backupBody(backups.getJSONObject(0).getLong("id")));
        store.saveState(three, false);
        assertEquals(1, store.backups().length());
        // A forced save backs up the current state, three, even within ten minutes, and then
        // stores one.
        store.saveState(one, true);
        assertEquals(three, store.backupBody(store.backups().getJSONObject(0).getLong("id")));
        assertEquals(one, store.get("state"));
    }

    @Test public void keepsThirtyNewestBackups() throws Exception {
        // Makes 36 forced saves with quantities 0 to 35, so states 0 to 34 get backed up; the 30
        // newest are 34 down to 5, with the newest at index 0.
        for (int i = 0; i <= 35; i++) store.saveState(state(item("a", "x", String.valueOf(i)), ""), true);
        JSONArray backups = store.backups();
        assertEquals(30, backups.length());
        assertEquals(state(item("a", "x", "34"), ""), store.backupBody(backups.getJSONObject(0).getLong("id")));
        assertEquals(state(item("a", "x", "5"), ""), store.backupBody(backups.getJSONObject(29).getLong("id")));
    }
}
