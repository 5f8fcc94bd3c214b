/*
 * Builds the text and links a user needs to ask support for activation or renewal. request writes
 * a message containing the device identifier and app version. uri turns a channel name and that
 * message into a tel, WhatsApp, Telegram or mailto link with the message percent-encoded.
 * telegramWeb gives a t.me web link carrying the same text.
 */
package ir.bravavel.app;

import java.net.URLEncoder;

public final class SupportContacts {
    public static final String PHONE = "09000000000";
    public static final String INTERNATIONAL_PHONE = "989000000000";
    public static final String EMAIL = "support@helpdesk.example";

    private SupportContacts() {}

    public static String request(String deviceId, String version) {
        return "سلام، برای فعال‌سازی یا تمدید برنامه BravaVel درخواست دارم.\n\n" +
                "شناسه دستگاه:\n" + deviceId + "\n\n" +
                "نسخه برنامه: " + version;
    }

    private static String enc(String text) throws Exception {
        // URLEncoder uses form encoding, where a space becomes "+"; swapping it for %20 keeps
        // spaces in URI query text, so "a b" becomes "a%20b". A literal "+" was already encoded as
        // %2B, so it is untouched.
        return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
    }

    public static String uri(String channel, String body) throws Exception {
        // A null channel throws NullPointerException here, since Java switches on strings call
        // hashCode.
        switch (channel) {
            case "phone":
                // The dial link ignores body.
                return "tel:" + PHONE;
            case "whatsapp":
                return "https://wa.me/" + INTERNATIONAL_PHONE + "?text=" + enc(body);
            case "telegram":
                return "tg://resolve?phone=" + INTERNATIONAL_PHONE + "&text=" + enc(body);
            case "email":
                return "mailto:" + EMAIL + "?subject=" + enc("درخواست فعال‌سازی BravaVel") + "&body=" + enc(body);
            default:
                throw new IllegalArgumentException("راه ارتباطی معتبر نیست.");
        }
    }

    public static String telegramWeb(String body) throws Exception {
        return "https://t.me/+" + INTERNATIONAL_PHONE + "?text=" + enc(body);
    }
}
