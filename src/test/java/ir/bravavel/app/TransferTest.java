/*
 * Tests Wire's send and receive over in-memory pipes, plus LocalTransfer's parsing of connection
 * codes. transfer runs the receiver on its own thread, copies every byte the sender writes into
 * sent, and returns the sender's exception or null. The bytes it captures are then replayed with
 * one bit flipped to check that tampered data is refused. Each test gets new saved and sent
 * buffers because JUnit builds a new instance per test.
 */
package ir.bravavel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TransferTest {
    static final byte[] PLAIN = "{\"items\":[]}".getBytes(StandardCharsets.UTF_8);
    /**
     * saved collects each payload the receiver delivers; sent records the sender's side of the
     * exchange.
     */
    final List<byte[]> saved = new ArrayList<>();
    final ByteArrayOutputStream sent = new ByteArrayOutputStream();

    /** Wire.send against Wire.receive over pipes, recording what the sender writes; returns the sender's error. */
    Exception transfer(byte[] senderKey, byte[] receiverKey) throws Exception {
        // Two 64 KiB pipes, one per direction. Each side blocks on the other, so they cannot share
        // a thread.
        PipedInputStream toReceiver = new PipedInputStream(1 << 16), toSender = new PipedInputStream(1 << 16);
        OutputStream senderOut = new PipedOutputStream(toReceiver), receiverOut = new PipedOutputStream(toSender);
        Thread receiver = new Thread(() -> {
            try (OutputStream out = receiverOut) {
                Wire.receive(toReceiver, out, receiverKey, saved::add);
            } catch (Exception ignored) {
                // the sender's side is what the tests check
            }
        });
        receiver.start();
        // FilterOutputStream's array writes go through write(int) one byte at a time, so this
        // override records every byte sent.
        try (OutputStream out = new FilterOutputStream(senderOut) {
            @Override public void write(int b) throws IOException {
                sent.write(b);
                super.write(b);
            }
        }) {
            Wire.send(toSender, out, senderKey, PLAIN);
            return null;
        } catch (Exception error) {
            return error;
        } finally {
            // The wait is capped at 10 s, so a receiver that never finishes cannot hang the test.
            receiver.join(10_000);
        }
    }

    @Test public void wrongKeyRefusedBeforeAnyDataIsSent() throws Exception {
        Exception error = transfer(Wire.random(16), Wire.random(16));
        assertEquals("Pairing rejected", error.getMessage());
        // With mismatched keys the sender stops after exactly 36 bytes, so none of the payload
        // goes out.
        assertEquals(4 + 32, sent.size());
        assertTrue(saved.isEmpty());
    }

    @Test public void tamperedCiphertextRefusedWithoutAcknowledgement() throws Exception {
        byte[] key = Wire.random(16);
        assertNull(transfer(key, key));
        assertArrayEquals(PLAIN, saved.get(0));
        byte[] replay = sent.toByteArray();
        // Flips one bit at offset 4 + 32 + 4 + 12 = 52, past the 36 bytes sent before any data.
        replay[4 + 32 + 4 + 12] ^= 1;
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try {
            Wire.receive(new ByteArrayInputStream(replay), answer, key, saved::add);
            fail("tampered ciphertext accepted");
        } catch (GeneralSecurityException expected) {
            // The receiver still writes its 32-byte reply, but it delivers nothing new: saved
            // keeps only the first payload.
            assertEquals(32, answer.size());
            assertEquals(1, saved.size());
        }
    }

    @Test public void malformedCodesRefused() {
        // A null store and listener are enough here, because each case below is refused while its
        // code is parsed.
        LocalTransfer transfer = new LocalTransfer(null, null);
        String key = "0123456789abcdef0123456789abcdef";
        String[][] cases = {
            {"ABX2|10.77.0.1|4000|" + key, "کد اتصال معتبر نیست."},
            {"ABX1|203.0.113.5|4000|" + key, "کد اتصال معتبر نیست."},
            {"ABX1|10.77.0.1|1023|" + key, "درگاه اتصال معتبر نیست."},
            {"ABX1|10.77.0.1|4000|" + key.substring(1), "Invalid pairing key"},
            {"ABX1|10.77.0.1|4000|" + key.replace('a', 'g'), "Invalid pairing key"},
        };
        for (String[] bad : cases) {
            try {
                transfer.receive(bad[0]);
                fail("accepted " + bad[0]);
            } catch (Exception error) {
                assertEquals(bad[0], bad[1], error.getMessage());
            }
        }
    }
}
