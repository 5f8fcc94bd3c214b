/*
 * Tests LicenseVerifier, the trial clock in Licensing and SupportContacts links, using RSA keys
 * made at class load. sign builds tokens of the form base64url(JSON) "." base64url(signature). A
 * v1 token is signed directly by ROOT. A v2 bundle has ROOT sign an authority record that carries
 * AUTHORITY's public key, and AUTHORITY sign the license. Each refusal is checked by its exact
 * message. The Licensing tests seed a fixed ANDROID_ID and a timestamp in the "licensing"
 * preferences before constructing Licensing.
 */
package ir.bravavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicensingTest {
    /**
     * ROOT's public key stands in for the embedded key passed to verify; AUTHORITY only signs v2
     * licenses.
     */
    static final KeyPair ROOT = pair(2048), AUTHORITY = pair(2048);
    static final String PACKAGE = "ir.bravavel.app", DEVICE = "d1";
    /**
     * Taken once, so every license built in one run shares the same start and issue time.
     */
    static final long NOW = System.currentTimeMillis();

    static KeyPair pair(int bits) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(bits);
            return generator.generateKeyPair();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    static String key(KeyPair pair) {
        return Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
    }

    /**
     * The signature covers exactly the UTF-8 bytes that are encoded in the first part, so the
     * verifier has to check those bytes and not a re-serialised JSON.
     */
    static String sign(JSONObject payload, KeyPair pair) throws Exception {
        byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(body);
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        return url.encodeToString(body) + "." + url.encodeToString(signer.sign());
    }

    static JSONObject license(String type, long days) throws Exception {
        return new JSONObject().put("product", "bravavel").put("package", PACKAGE).put("device", DEVICE).put("type", type)
                .put("startsAt", NOW).put("issuedAt", NOW).put("expiresAt", NOW + days * Licensing.DAY);
    }

    /**
     * The passed license object is mutated: it gets v 2 and the authorityId before AUTHORITY signs
     * it, and the same id goes into the ROOT-signed authority record.
     */
    static String bundle(String authorityId, JSONObject license) throws Exception {
        JSONObject authority = new JSONObject().put("v", 1).put("kind", "bravavel-issuer-authority").put("product", "bravavel")
                .put("package", PACKAGE).put("publicKey", key(AUTHORITY)).put("authorityId", authorityId).put("name", "issuer");
        return new JSONObject().put("format", "bravavel-license-v2").put("authority", sign(authority, ROOT))
                .put("license", sign(license.put("v", 2).put("authorityId", authorityId), AUTHORITY)).toString();
    }

    /**
     * fail throws AssertionError, which is an Error and not an Exception, so an accepted token is
     * not swallowed by the catch.
     */
    static void refused(String token, String key, String message) {
        try {
            LicenseVerifier.verify(token, key, PACKAGE, DEVICE);
            fail("accepted " + token);
        } catch (Exception error) {
            assertEquals(message, error.getMessage());
        }
    }

    @Test public void verifierAcceptsV1AndV2AndRefusesTheRest() throws Exception {
        // The authority id is the hex of a hash of AUTHORITY's encoded public key, which ties the
        // id to that key.
        String root = key(ROOT), authorityId = Wire.hex(Wire.hash(AUTHORITY.getPublic().getEncoded()));
        assertEquals("trial", LicenseVerifier.verify(sign(license("trial", 15), ROOT), root, PACKAGE, DEVICE).getString("type"));
        assertEquals("issuer", LicenseVerifier.verify(bundle(authorityId, license("annual", 366)), root, PACKAGE, DEVICE).getString("issuerName"));

        // A v1 token signed by AUTHORITY instead of ROOT fails the signature check against the
        // root key.
        refused(sign(license("annual", 30), AUTHORITY), root, "امضای مجوز معتبر نیست.");
        refused(sign(license("annual", 30).put("device", "d2"), ROOT), root, "این مجوز متعلق به این دستگاه نیست.");
        refused(sign(license("annual", 30).put("package", "other.app"), ROOT), root, "این مجوز متعلق به این دستگاه نیست.");
        // A 16-day trial, the unknown type "monthly" and an issuedAt of 5 × 60 000 + 1 = 300 001
        // ms ahead (one millisecond past five minutes) all give the same validity-range message.
        refused(sign(license("trial", 16), ROOT), root, "بازه اعتبار مجوز معتبر نیست.");
        refused(sign(license("monthly", 30), ROOT), root, "بازه اعتبار مجوز معتبر نیست.");
        refused(sign(license("annual", 30).put("issuedAt", NOW + 5 * 60_000 + 1), ROOT), root, "بازه اعتبار مجوز معتبر نیست.");
        // Replaces every occurrence of the id's first character with a different hex digit, so the
        // id no longer matches the key hash.
        refused(bundle(authorityId.replace(authorityId.charAt(0), authorityId.charAt(0) == 'a' ? 'b' : 'a'), license("annual", 366)),
                root, "شناسه صادرکننده معتبر نیست.");
        // The weak key both signs the token and is given as the key, so the signature matches and
        // only key size can cause the refusal.
        KeyPair weak = pair(1024);
        refused(sign(license("annual", 30), weak), key(weak), "قدرت کلید عمومی معتبر نیست.");
    }

    /**
     * commit writes synchronously, so the seeded value is already there when the Licensing
     * constructor runs.
     */
    static Licensing licensing(String key, long value) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5d1e0c2a9b7f4e31");
        app.getSharedPreferences("licensing", Context.MODE_PRIVATE).edit().putLong(key, value).commit();
        return new Licensing(app);
    }

    /**
     * A trial started 14 days ago has 1 day left; at 15 days it is inactive and writes are denied.
     */
    @Test public void trialRunsFifteenDaysFromFirstLaunch() throws Exception {
        JSONObject status = licensing("previewStart", NOW - 14 * Licensing.DAY).status();
        assertEquals("trial", status.getString("phase"));
        assertTrue(status.getBoolean("active"));
        assertEquals(1, status.getLong("remainingDays"));

        Licensing over = licensing("previewStart", NOW - 15 * Licensing.DAY);
        assertFalse(over.status().getBoolean("active"));
        assertFalse(over.canWrite());
    }

    @Test public void clockSetBackIsAnErrorAndDeniesWrites() throws Exception {
        // A stored maxWall six minutes ahead of the current time makes the clock look set back,
        // which yields the clock_error phase.
        Licensing licensing = licensing("maxWall", System.currentTimeMillis() + 6 * 60_000);
        assertEquals("clock_error", licensing.status().getString("phase"));
        assertFalse(licensing.canWrite());
    }

    @Test public void supportLinksEncodeSpaceAndPlusAndRefuseUnknownChannels() throws Exception {
        // A space becomes %20 and a plus becomes %2B; a plus left as is could be read back as a
        // space.
        assertEquals("https://wa.me/989000000000?text=a%20b%2Bc", SupportContacts.uri("whatsapp", "a b+c"));
        try {
            SupportContacts.uri("fax", "a");
            fail("fax accepted");
        } catch (IllegalArgumentException expected) {
            assertEquals("راه ارتباطی معتبر نیست.", expected.getMessage());
        }
    }
}
