// Stands in for the cloud SDK's CloudCoder: AES (CBC, random IV ahead of the cipher text) with a
// key taken from the SHA-256 of the security or key text, HMAC-SHA1 signatures, SHA-1 digests.
package com.xiaomi.micloudsdk.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CloudCoder {
    private static final int IV_LENGTH = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Base64 of the value's bytes in the charset, encrypted with the security. */
    public static String encodeString(String security, String value, String charset)
            throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException {
        return Base64.getEncoder().encodeToString(
                aes(Cipher.ENCRYPT_MODE, streamKey(security), value.getBytes(charset)));
    }

    /** The reverse of encodeString; text that is not Base64 throws IllegalArgumentException. */
    public static String decodeString(String security, String encoded, String charset)
            throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException {
        return new String(aes(Cipher.DECRYPT_MODE, streamKey(security),
                Base64.getDecoder().decode(encoded)), charset);
    }

    /** HMAC-SHA1 (Base64) over "METHOD&url&name=value&..." with the names in the map's order. */
    public static String generateSignature(String method, String url, Map<String, String> params,
            String security) {
        StringBuilder sb = new StringBuilder(method.toUpperCase()).append('&').append(url);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            sb.append('&').append(entry.getKey()).append('=').append(entry.getValue());
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(security.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(
                    mac.doFinal(sb.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Encrypts data with the key text; decodeStream takes the resulting key bytes. */
    public static byte[] encodeStream(String key, byte[] data)
            throws IllegalBlockSizeException, BadPaddingException {
        return aes(Cipher.ENCRYPT_MODE, streamKey(key), data);
    }

    public static byte[] decodeStream(byte[] key, byte[] data)
            throws IllegalBlockSizeException, BadPaddingException {
        return aes(Cipher.DECRYPT_MODE, key, data);
    }

    /** The 16-byte AES key of a key text: the start of its SHA-256. */
    private static byte[] streamKey(String key) {
        return Arrays.copyOf(digest("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
    }

    public static String getDataSha1Digest(byte[] data) {
        return toHex(digest("SHA-1").digest(data));
    }

    /** Null when the file cannot be read. */
    public static String getFileSha1Digest(String path) {
        MessageDigest md = digest("SHA-1");
        try (InputStream in = new FileInputStream(path)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                md.update(buf, 0, n);
            }
        } catch (IOException e) {
            return null;
        }
        return toHex(md.digest());
    }

    private static byte[] aes(int mode, byte[] key, byte[] data)
            throws IllegalBlockSizeException, BadPaddingException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            if (mode == Cipher.ENCRYPT_MODE) {
                byte[] iv = new byte[IV_LENGTH];
                RANDOM.nextBytes(iv);
                cipher.init(mode, keySpec, new IvParameterSpec(iv));
                byte[] body = cipher.doFinal(data);
                byte[] out = Arrays.copyOf(iv, IV_LENGTH + body.length);
                System.arraycopy(body, 0, out, IV_LENGTH, body.length);
                return out;
            }
            if (data.length < IV_LENGTH) {
                throw new IllegalBlockSizeException("Data shorter than its IV");
            }
            cipher.init(mode, keySpec, new IvParameterSpec(data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MessageDigest digest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
