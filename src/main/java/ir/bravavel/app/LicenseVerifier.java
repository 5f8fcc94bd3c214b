/*
 * Checks that a license token was signed by a root RSA public key and returns the token's payload
 * as JSON. verify takes either a compact token signed directly by the root key, or a JSON bundle
 * starting with "{" in which the root key signs an issuer authority and that authority's own key
 * signs the license. On both paths, key parses and size-checks each key, and signed checks the
 * signature before any payload is parsed. Once the signatures pass, verify checks the product,
 * package and device fields, then the validity window against a maximum length set by the license
 * type.
 */
package ir.bravavel.app;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;

import org.json.JSONObject;

public final class LicenseVerifier {
  private static final long DAY = 86_400_000L;
  private static final Base64.Decoder URL = Base64.getUrlDecoder();

  /**
   * Takes standard (not URL) Base64 of an X.509 encoded key; the length limit is applied before
   * decoding, and the modulus must be 2048 to 8192 bits.
   */
  private static PublicKey key(String encoded) throws Exception {
    if (encoded.length() > 2048) throw new Exception("اندازه کلید عمومی معتبر نیست.");
    PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(encoded)));
    int bits = ((RSAPublicKey) key).getModulus().bitLength();
    if (bits < 2048 || bits > 8192) throw new Exception("قدرت کلید عمومی معتبر نیست.");
    return key;
  }

  // Token format: base64url(payload JSON) "." base64url(SHA256withRSA signature)
  private static JSONObject signed(String token, PublicKey key) throws Exception {
    if (token.length() > 12_000) throw new Exception("اندازه مجوز معتبر نیست.");
    // The -1 limit keeps trailing empty parts, so "abc." splits into two parts, and the empty
    // second part then fails the one-or-more-characters pattern.
    String[] parts = token.split("\\.", -1);
    if (parts.length != 2 || !parts[0].matches("[A-Za-z0-9_-]+") || !parts[1].matches("[A-Za-z0-9_-]+"))
      throw new Exception("ساختار امضای مجوز معتبر نیست.");
    byte[] payload = URL.decode(parts[0]);
    byte[] signature = URL.decode(parts[1]);
    Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(key);
    verifier.update(payload);
    if (!verifier.verify(signature)) throw new Exception("امضای مجوز معتبر نیست.");
    // The payload is parsed only after the signature over its exact decoded bytes has been
    // verified.
    return new JSONObject(new String(payload, java.nio.charset.StandardCharsets.UTF_8));
  }

  private static String fingerprint(PublicKey key) throws Exception {
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getEncoded());
    StringBuilder out = new StringBuilder();
    // Masking with 255 turns negative bytes into 0 to 255, so the 32-byte digest always becomes 64
    // lowercase hex characters, which must match authorityId exactly.
    for (byte value : digest) out.append(String.format(Locale.US, "%02x", value & 255));
    return out.toString();
  }

  public static JSONObject verify(String license, String publicKey, String packageName, String deviceId) throws Exception {
    String token = license.trim();
    if (token.length() > 16_000) throw new Exception("مجوز بیش از حد طولانی است.");
    PublicKey issuerKey = key(publicKey);
    JSONObject license2;
    if (token.startsWith("{")) {
      // v2 bundle: the root key signs an issuer authority, whose key signs the license
      JSONObject bundle = new JSONObject(token);
      if (!"bravavel-license-v2".equals(bundle.getString("format"))) throw new Exception("نسخه فایل مجوز پشتیبانی نمی‌شود.");
      JSONObject authority = signed(bundle.getString("authority"), issuerKey);
      if (authority.getInt("v") != 1 || !"bravavel-issuer-authority".equals(authority.getString("kind")) || !"bravavel".equals(authority.getString("product")) || !packageName.equals(authority.getString("package")))
        throw new Exception("تأییدیه صادرکننده متعلق به این برنامه نیست.");
      PublicKey authorityKey = key(authority.getString("publicKey"));
      String authorityId = fingerprint(authorityKey);
      // This ties the authority's declared id to the fingerprint of its embedded key, so the
      // authorityId check on the license below binds the license to that specific key.
      if (!authorityId.equals(authority.getString("authorityId"))) throw new Exception("شناسه صادرکننده معتبر نیست.");
      license2 = signed(bundle.getString("license"), authorityKey);
      if (license2.getInt("v") != 2 || !authorityId.equals(license2.getString("authorityId")) || !"annual".equals(license2.getString("type")))
        throw new Exception("مجوز با صادرکننده مطابقت ندارد.");
      // The issuer name comes back in the returned JSON and is empty when the authority omits it.
      license2.put("issuerName", authority.optString("name", ""));
    } else {
      license2 = signed(token, issuerKey);
    }
    if (!"bravavel".equals(license2.getString("product")) || !packageName.equals(license2.getString("package")) || !deviceId.equals(license2.getString("device")))
      throw new Exception("این مجوز متعلق به این دستگاه نیست.");
    String type = license2.getString("type");
    long starts = license2.getLong("startsAt"), expires = license2.getLong("expiresAt"), issued = license2.getLong("issuedAt");
    // annual allows 366 days (31,622,400,000 ms) and trial allows 15 days. Any other type gets a
    // span of 0 and is rejected on the next line.
    long span = "annual".equals(type) ? 366 * DAY : "trial".equals(type) ? 15 * DAY : 0;
    // issuedAt may be any time before startsAt but no more than 5 minutes after it. For example, a
    // trial with startsAt 0 and expiresAt exactly 15 days passes, while one millisecond longer
    // fails.
    if (span == 0 || starts < 0 || issued < 0 || issued > starts + 5 * 60 * 1000L || expires <= starts || expires - starts > span)
      throw new Exception("بازه اعتبار مجوز معتبر نیست.");
    return license2;
  }

  private LicenseVerifier() {
  }
}
