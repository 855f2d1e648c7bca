package com.dorbefen.locationmanager.core;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a compact JWS's Ed25519 signature with the key {@link LicenseManager#getPublicKey} gives
 * for its kid.
 */
public final class Ed25519Verifier {

    /** X.509 SubjectPublicKeyInfo header of an Ed25519 key; the raw 32 key bytes follow it. */
    public static final byte[] SPKI_PREFIX = {
            0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00
    };

    private Ed25519Verifier() {}

    /** @return true only for a token whose signature verifies */
    public static boolean verifyJwsEd25519(String jws) {
        try {
            // A limit of -1 keeps trailing empty strings, so "a.b." gives three parts with an
            // empty signature.
            String[] parts = jws.split("\\.", -1);
            if (parts.length != 3) return false;
            byte[] signature = Base64.decode(parts[2], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);

            byte[] key = Base64.decode(LicenseManager.getPublicKey(LicenseManager.getKeyId(jws)), Base64.NO_WRAP);
            // A raw 32-byte key is wrapped in the 12-byte header to make the 44-byte DER form that
            // X509EncodedKeySpec expects. Keys of any other length are used as given.
            if (key.length == 32) {
                byte[] spki = new byte[SPKI_PREFIX.length + 32];
                System.arraycopy(SPKI_PREFIX, 0, spki, 0, SPKI_PREFIX.length);
                System.arraycopy(key, 0, spki, SPKI_PREFIX.length, 32);
                key = spki;
            }
            PublicKey publicKey = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(key));

            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(publicKey);
            // The signed input is the header and payload as base64url text, joined by ".", not the
            // decoded bytes.
            verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            return verifier.verify(signature);
        } catch (Throwable t) {
            return false;
        }
    }
}
