package com.dorbefen.locationmanager.core;

/**
 * Checks a compact JWS's Ed25519 signature with the key {@link LicenseManager#getPublicKey} gives
 * for its kid.
 */
public final class Ed25519Verifier {

    private Ed25519Verifier() {}

    /** @return true only for a token whose signature verifies */
    public static boolean verifyJwsEd25519(String jws) {
        // TODO(GAPS J)
        return false;
    }
}
