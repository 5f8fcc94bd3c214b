/*
 * Moves one byte snapshot between two peers that share a key, over an input/output stream pair.
 * The sender writes MAGIC and a random 32-byte challenge. The receiver answers with an HMAC over
 * it tagged "pull", proving it holds the key. The sender then sends an AES-GCM ciphertext under a
 * fresh 12-byte nonce. The receiver decrypts it, stores it through Sink and replies with an HMAC
 * tagged "saved" over the snapshot's SHA-256, which the sender checks. send and receive must run
 * on opposite ends, in this order.
 */
package ir.bravavel.app;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Wire {
    /**
     * receive calls save before writing the acknowledgement, so if save throws, no acknowledgement
     * is written and send cannot complete.
     */
    public interface Sink { void save(byte[] snapshot) throws Exception; }
    public static final int MAX_BYTES = 8 * 1024 * 1024;
    private static final int MAGIC = 0x41425831;
    private static final SecureRandom RNG = new SecureRandom();
    /**
     * Fed into every MAC and every GCM tag, so values made for another purpose do not verify here.
     */
    private static final byte[] AAD = "BRAVAVEL-SNAPSHOT-1".getBytes(StandardCharsets.UTF_8);

    public static byte[] random(int n) { byte[] b = new byte[n]; RNG.nextBytes(b); return b; }
    public static byte[] hash(byte[] b) throws Exception { return MessageDigest.getInstance("SHA-256").digest(b); }
    /**
     * x&255 maps a signed byte to 0..255, so -1 becomes "ff".
     */
    public static String hex(byte[] b) { StringBuilder s=new StringBuilder(); for(byte x:b) s.append(String.format(Locale.US,"%02x",x&255)); return s.toString(); }
    public static byte[] unhex(String s) {
        // Only exactly 32 hex digits are accepted, giving a 16-byte key.
        if (!s.matches("[0-9a-fA-F]{32}")) throw new IllegalArgumentException("Invalid pairing key");
        byte[] b=new byte[16]; for(int i=0;i<16;i++) b[i]=(byte)Integer.parseInt(s.substring(2*i,2*i+2),16); return b;
    }
    private static byte[] mac(byte[] key,byte[] nonce,String role,byte[] payload)throws Exception{
        // The role string separates the "pull" proof from the "saved" acknowledgement, so neither
        // can be replayed as the other.
        Mac m=Mac.getInstance("HmacSHA256"); m.init(new SecretKeySpec(key,"HmacSHA256")); m.update(AAD);m.update(nonce);m.update(role.getBytes(StandardCharsets.UTF_8));return m.doFinal(payload);
    }
    private static byte[] cipher(int mode,byte[] key,byte[] iv,byte[] data)throws Exception{
        // With a 128-bit tag, decryption throws if the ciphertext, nonce, key or AAD differ from
        // what was used to encrypt.
        Cipher c=Cipher.getInstance("AES/GCM/NoPadding"); c.init(mode,new SecretKeySpec(key,"AES"),new GCMParameterSpec(128,iv));c.updateAAD(AAD);return c.doFinal(data);
    }
    public static void send(InputStream in,OutputStream out,byte[] key,byte[] plaintext)throws Exception{
        if(plaintext.length>MAX_BYTES)throw new IOException("Snapshot too large");
        DataInputStream din=new DataInputStream(in);DataOutputStream dout=new DataOutputStream(out);
        // MessageDigest.isEqual compares in time that does not depend on where the bytes first
        // differ. Nothing is encrypted or sent until the peer proves it holds the key.
        byte[] challenge=random(32);dout.writeInt(MAGIC);dout.write(challenge);dout.flush();byte[] proof=new byte[32];din.readFully(proof);if(!MessageDigest.isEqual(proof,mac(key,challenge,"pull",new byte[0])))throw new SecurityException("Pairing rejected");
        // Each call picks a new nonce. The ciphertext is the plaintext length plus the 16-byte
        // tag.
        byte[] nonce=random(12);byte[] enc=cipher(Cipher.ENCRYPT_MODE,key,nonce,plaintext);dout.writeInt(enc.length);dout.write(nonce);dout.write(enc);dout.flush();
        // The acknowledgement binds this session's challenge to the exact plaintext, so it
        // confirms what was stored.
        byte[] ack=new byte[32];din.readFully(ack);if(!MessageDigest.isEqual(ack,mac(key,challenge,"saved",hash(plaintext))))throw new SecurityException("No storage acknowledgement");
    }
    public static void receive(InputStream in,OutputStream out,byte[] key,Sink sink)throws Exception{
        DataInputStream din=new DataInputStream(in);DataOutputStream dout=new DataOutputStream(out);if(din.readInt()!=MAGIC)throw new IOException("Unsupported protocol");
        byte[] challenge=new byte[32];din.readFully(challenge);dout.write(mac(key,challenge,"pull",new byte[0]));dout.flush();
        // ciphertext carries a 16-byte GCM tag on top of the snapshot
        int len=din.readInt();if(len<16||len>MAX_BYTES+16)throw new IOException("Invalid snapshot size");
        // A failed tag check throws inside cipher, before sink.save, so tampered data is never
        // stored.
        byte[] nonce=new byte[12];din.readFully(nonce);byte[] enc=new byte[len];din.readFully(enc);byte[] plain=cipher(Cipher.DECRYPT_MODE,key,nonce,enc);sink.save(plain);
        dout.write(mac(key,challenge,"saved",hash(plain)));dout.flush();
    }
    private Wire(){}
}
