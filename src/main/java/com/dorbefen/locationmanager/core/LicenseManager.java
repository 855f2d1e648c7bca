/*
 * Decides whether the app may use the SDK by checking a signed license token. computeStatus reads
 * the token through LicenseSource, checks its shape and signature with tokenVerifier, and parses
 * its JSON claims. It then tests target, package, signing certificates, validity window, platform
 * list and a build-date cap in that order, stopping at the first failure, which yields
 * STATUS_INVALID or, on a debuggable app, STATUS_GRACE. validate runs that check, tells
 * LicenseSource whether the license is accepted, stores the result in the singleton's status and
 * notifies listeners. LicenseStatus wraps the outcome with the parsed LicenseClaims and offers
 * feature, expiry, package and upgrade helpers.
 */
package com.dorbefen.locationmanager.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Validates the SDK license token stored for this app.
 */
public final class LicenseManager {

    /**
     * Being a final false constant, this makes computeStatus always enforce the matchesPackage
     * step.
     */
    public static final boolean TEST_MODE = false;
    public static final boolean DEBUG = false;
    /**
     * Calendar days added to a license's maxBuildStamp to pick the release that decides whether a
     * build past the cap is still accepted; used by getGraceVersion and computeStatus.
     */
    public static final int GRACE_DAYS = 60;


    /** Claim keys, decoded from Base64. */
    public static final String CLAIM_APP_ID = decodeBase64("YXBwX2lk");
    /**
     * Each key is resolved once at class initialization and is the JSON property name parseClaims
     * looks up, so changing a string changes which token property fills the matching LicenseClaims
     * field.
     */
    public static final String CLAIM_REFERENCE = decodeBase64("b3JkZXJfbnVtYmVy");
    public static final String CLAIM_STORE_URL = decodeBase64("cmVuZXdhbF91cmw=");
    public static final String CLAIM_TARGET = decodeBase64("cHJvZHVjdA==");
    public static final String CLAIM_REVISION = decodeBase64("a2V5X3ZlcnNpb24=");
    public static final String CLAIM_FEATURES = decodeBase64("ZW50aXRsZW1lbnRz");
    public static final String CLAIM_NOT_BEFORE = decodeBase64("bmJm");
    public static final String CLAIM_EXPIRES = decodeBase64("ZXhw");
    public static final String CLAIM_MAX_BUILD = decodeBase64("bWF4X2J1aWxkX3N0YW1w");
    public static final String CLAIM_BUILD_MARGIN = decodeBase64("Z3JhY2VfYnVpbGRz");
    public static final String CLAIM_CERT_HASHES = decodeBase64("c2hhMjU2X2NlcnRz");
    public static final String CLAIM_SUFFIXES = decodeBase64("YWxsb3dlZF9zdWZmaXhlcw==");

    /** Public keys registered per key id. */
    public static final ConcurrentHashMap<String, String> publicKeys = new ConcurrentHashMap<>();

    /**
     * Created lazily by getInstance; volatile so the double-checked lock there publishes a fully
     * built instance to other threads.
     */
    public static volatile LicenseManager instance;

    // Feature keys.
    public static final String FEATURE_DEFAULT = decodeBase64Text("Y29yZQ==");
    /**
     * hasFeature trims and lower-cases the requested name before comparing it with claim entries,
     * so these keys match case-insensitively.
     */
    public static final String FEATURE_EXTRA_FIRST = decodeBase64Text("cG9seWdvbi1nZW9mZW5jaW5n");
    public static final String FEATURE_EXTRA_SECOND = decodeBase64Text("ZmlyZWJhc2U=");
    public static final String FEATURE_EXTRA_THIRD = decodeBase64Text("aG1z");

    public static volatile boolean verifierInitialized = false;
    public static volatile boolean validating = false;

    // Override hooks; they have no effect in this build.
    public static volatile String tokenOverride = null;
    public static volatile String packageOverride = null;
    public static volatile String platformOverride = null;
    public static volatile Integer buildDateOverride = null;
    public static volatile Set<String> signatureOverride = null;
    public static volatile Boolean debuggableOverride = null;
    public static volatile boolean overridesEnabled = false;

    /**
     * Stays in place until initVerifier swaps in the Ed25519 check; validate and computeStatus
     * both call initVerifier first so the swap happens before any token is checked.
     */
    public static volatile TokenVerifier tokenVerifier = new TokenVerifier() {
        @Override
        public boolean verify(String jws) {
            return false;
        }
    };

    // Last computed status; set by validate().
    public volatile LicenseStatus status;
    /**
     * A copy-on-write set lets validate iterate while listeners are added or removed from other
     * threads, and a listener added twice is stored once.
     */
    public final Set<LicenseListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Double-checked locking: the unsynchronized read skips the lock once the instance exists, and
     * the second check inside the lock stops two threads from each creating one.
     */
    public static LicenseManager getInstance() {
        if (instance == null) {
            synchronized (LicenseManager.class) {
                if (instance == null) {
                    instance = new LicenseManager();
                }
            }
        }
        return instance;
    }

    /**
     * Decodes standard Base64 with NO_WRAP into a string in the platform default charset;
     * malformed input makes Base64.decode throw IllegalArgumentException, which during static
     * initialization fails class loading.
     */
    public static String decodeBase64Text(String s) {
        return new String(android.util.Base64.decode(s, android.util.Base64.NO_WRAP));
    }

    /**
     * Same decoding as decodeBase64Text; the claim-key constants use this one.
     */
    public static String decodeBase64(String s) {
        return new String(android.util.Base64.decode(s, android.util.Base64.NO_WRAP));
    }

    /**
     * This SDK's build stamp in YYYYMMDD form, compared as a plain integer against a license's
     * maxBuildStamp in computeStatus and isBuildExpired.
     */
    public static int getBuildDate() {
        return 20260727;
    }

    public static int getReleaseDate() {
        return 20260727;
    }

    /** Registers a public key for a key id; null arguments are ignored. */
    public static void putPublicKey(String kid, String key) {
        // An empty key can still be stored here, but getPublicKey treats it as absent.
        if (kid != null && key != null) {
            publicKeys.put(kid, key);
        }
    }

    /** Public key registered for the kid, or the built-in key when none is registered. */
    public static String getPublicKey(String kid) {
        // A null kid, an unknown kid or an empty registered key all fall through to the built-in
        // key.
        if (kid != null) {
            String key = publicKeys.get(kid);
            if (key != null && !key.isEmpty()) {
                return key;
            }
        }
        return "MCowBQYDK2VwAyEAJVzgU8eYwlY1GQeVyeOroGQpFwzkAMS81jqvakA3GHc=";
    }

    public static void clearOverrides() {}

    public static void setTokenOverride(String value) {}

    public static void setPackageOverride(String value) {}

    public static void setPlatformOverride(String value) {}

    public static void setKeyIdOverride(String value) {}

    public static void setBuildDateOverride(Integer value) {}

    public static void setSignatureOverride(Set<String> value) {}

    public static void setDebuggableOverride(Boolean value) {}

    public static void setOverridesEnabled(boolean enabled) {
        overridesEnabled = enabled;
    }

    // Has no effect in this build.
    public static void setTokenVerifier(TokenVerifier verifier) {}

    /**
     * Double-checked like getInstance; the flag is set even if the assignment throws, so the swap
     * is attempted once per process.
     */
    public static void initVerifier() {
        if (!verifierInitialized) {
            synchronized (LicenseManager.class) {
                if (verifierInitialized) {
                    return;
                }
                try {
                    // Method reference to Ed25519Verifier.verifyJwsEd25519, which has to fit
                    // TokenVerifier's boolean verify(String) shape.
                    tokenVerifier = Ed25519Verifier::verifyJwsEd25519;
                } catch (Throwable ignored) {}
                verifierInitialized = true;
            }
        }
    }

    /** True if the running SDK's major.minor equals the license grace cap's. */
    public static boolean sameMajorMinor(final String sdkVersion, final String maxVersion) {
        // Null inputs never match. Example: 4.4.1 vs 4.4.9 gives true, 4.4.1 vs 4.5.0 false, and 4
        // vs 4.0 false since each side needs two dot-separated parts; parts compare as strings, so
        // 4.04 and 4.4 differ.
        if (sdkVersion == null || maxVersion == null) return false;
        final String[] a = sdkVersion.split("\\.");
        final String[] b = maxVersion.split("\\.");
        return a.length >= 2 && b.length >= 2
                && a[0].equals(b[0]) && a[1].equals(b[1]);
    }

    // ── Listener ─────────────────────────────────────────────────
    public interface LicenseListener {
        /**
         * Called by validate on the validating thread, and by addListener with the current status
         * at registration.
         */
        void onStatusChanged(LicenseStatus status);
    }

    // ── Status ───────────────────────────────────────────────────

    /** License validation status codes. */
    @Retention(RetentionPolicy.SOURCE)
    public @interface StatusCode {
        /**
         * Zero, which hasFeature relies on when granting FEATURE_DEFAULT to a valid license.
         */
        int STATUS_VALID = 0;
        /** Not valid, but tolerated because the app is debuggable. */
        int STATUS_GRACE = 1;
        /** Missing/invalid signed token, or app id/package mismatch. */
        int STATUS_INVALID = 2;
    }

    /**
     * Snapshot of one computeStatus outcome; summary fields are copied from the claims at
     * construction and stay null when there are none, while claims itself is volatile and refers
     * to the parsed object.
     */
    public static final class LicenseStatus {
        @StatusCode
        public final int code;
        public final boolean tokenPresent;
        public final boolean debuggable;
        public final String packageName;
        public final String platform;
        public final String target;
        public final String reference;
        public final Long expiresAt;
        public final Integer maxBuildStamp;

        // Full claims (available after parse)
        public volatile LicenseClaims claims;

        /**
         * packageName must be non-null for isPackageMismatch and matchesAppIdOrSuffix, which call
         * methods on it once claims carry an app id.
         */
        public LicenseStatus(String packageName,
                      @StatusCode int code,
                      boolean tokenPresent,
                      boolean debuggable,
                      String platform,
                      LicenseClaims claims) {
            this.packageName = packageName;
            this.code = code;
            this.tokenPresent = tokenPresent;
            this.debuggable = debuggable;
            this.platform = platform;
            if (claims != null) {
                this.claims = claims;
                this.target = claims.target;
                this.reference = claims.reference;
                this.expiresAt = claims.expiresAt;
                this.maxBuildStamp = claims.maxBuildStamp;
            } else {
                this.target = null;
                this.reference = null;
                this.expiresAt = null;
                this.maxBuildStamp = null;
            }
        }

        /** Checks for the feature FEATURE_DEFAULT */
        public boolean hasDefaultFeature() {
            return hasFeature(FEATURE_DEFAULT);
        }

        /** Checks for the feature FEATURE_EXTRA_SECOND */
        public boolean hasSecondExtraFeature() {
            return hasFeature(FEATURE_EXTRA_SECOND);
        }

        /** Checks for the feature FEATURE_EXTRA_THIRD */
        public boolean hasThirdExtraFeature() {
            return hasFeature(FEATURE_EXTRA_THIRD);
        }
        /** Checks for the feature FEATURE_EXTRA_FIRST */
        public boolean hasFirstExtraFeature() {
            return hasFeature(FEATURE_EXTRA_FIRST);
        }

        /**
         * @return days until expiry, -1 if no expiry, 0 if expired
         */
        public int getDaysRemaining() {
            // Whole days left, truncated: 172800 s remaining gives 2, while 86399 s gives 0, the
            // same value as already expired.
            if (expiresAt == null) return -1;
            long now = System.currentTimeMillis() / 1000;
            long remaining = expiresAt - now;
            if (remaining <= 0) return 0;
            return (int) (remaining / 86400);
        }

        /**
         * The latest SDK release dated on or before maxBuildStamp + GRACE_DAYS.
         * Null if there is no cap or no release qualifies.
         */
        public String getGraceVersion() {
            Integer stamp = this.maxBuildStamp;
            if (stamp == null) {
                return null;
            }
            // Turns the cap into a real date and moves it GRACE_DAYS calendar days forward;
            // addDays returns an unparseable stamp unchanged.
            int graceDate = LicenseManager.addDays(stamp, GRACE_DAYS);
            try {
                // Each entry is {version, YYYYMMDD}; the first entry dated on or before the grace
                // date wins, so it is the latest only when RELEASES lists newest first, and a
                // non-numeric date aborts the scan with null.
                for (final String[] version : ReleaseHistory.RELEASES) {
                    if (Integer.parseInt(version[1]) <= graceDate) return version[0];
                }
            } catch (final Exception ignore) { }
            return null;
        }

        /** The latest SDK release dated on or before maxBuildStamp. Cf. {@link #getGraceVersion()} */
        public String getRequiredVersion() {
            if(maxBuildStamp == null) return null;
            try {
                // Same scan as getGraceVersion, but against the cap itself with no grace days
                // added.
                final String maxBuildStampy = String.format("%s", String.valueOf(maxBuildStamp));
                for (final String[] version : ReleaseHistory.RELEASES) {
                    int iS = Integer.parseInt(version[1]);
                    int iV = Integer.parseInt(maxBuildStampy);
                    if (iS <= iV) return version[0];
                }
            } catch (final Exception ignore) { }
            return null;
        }

        /** Human build date from maxBuildStamp YYYYMMDD (formatted YYYY-MM-DD). */
        public String getFormattedBuildDate() {
            if (maxBuildStamp == null) {
                return null;
            }
            final int stamp = maxBuildStamp;
            // Splits by integer arithmetic with no calendar check: the last two digits become the
            // day and the two before them the month.
            final int year = stamp / 10000;
            final int month = (stamp / 100) % 100;
            final int day = stamp % 100;
            return String.format("%04d-%02d-%02d", year, month, day);
        }

        /** Upgrade instructions built around {@link #getRequiredVersion()}, or null. */
        public String getUpgradeInstructions() {
            final String required = this.getRequiredVersion();
            if (required == null) {
                return null;
            }
            // The text fragments are stored Base64-encoded and joined with the required version in
            // three places.
            return decodeBase64Text("CgpUbyBrZWVwIHVzaW5nIHRoaXMgU0RLLCBwaW4gdG8gVFNMb2NhdGlvbk1hbmFnZXIgPD0g")
                    + required
                    + decodeBase64Text("Lg==")
                    + decodeBase64Text("CiAgaU9TOiBzZXQgVFNMT0NBVElPTk1BTkFHRVJfVkVSU0lPTj0=")
                    + required
                    + decodeBase64Text("IGJlZm9yZSBwb2QgaW5zdGFsbC4=")
                    + decodeBase64Text("CiAgQW5kcm9pZDogc2V0IGV4dC50c2xvY2F0aW9ubWFuYWdlclZlcnNpb24gPSAn")
                    + required
                    + decodeBase64Text("JyBpbiBidWlsZC5ncmFkbGUu");
        }

        /**
         * True when this SDK build is past the license's build cap (plus margin) and no release
         * within the grace window shares this SDK's major.minor.
         */
        public boolean isBuildExpired() {
            if (maxBuildStamp == null) {
                return false;
            }
            int build = LicenseManager.getBuildDate();
            // The margin is added to the YYYYMMDD integer, not as calendar days: a margin of 3 on
            // a stamp ending in 28 gives a number ending in 31 even for a 30-day month.
            int grace = claims != null && claims.buildMargin != null ? claims.buildMargin : 0;
            if (build <= maxBuildStamp + grace) {
                return false;
            }
            final String graceVersion = getGraceVersion();
            // Same rule computeStatus applies at its build-cap step, with 4.4.1 as the compared
            // version; the two places must be changed together.
            return graceVersion == null || !sameMajorMinor("4.4.1", graceVersion);
        }

        /** True if the license has an expiry. */
        public boolean hasExpiry() { return expiresAt != null; }

        public boolean isExpired() {
            if (expiresAt == null) return false;
            long now = System.currentTimeMillis() / 1000;
            // expiresAt is in epoch seconds, and the instant itself already counts as expired, as
            // in computeStatus.
            return now >= expiresAt;
        }

        public List<String> getFeatures() {
            if (claims == null || claims.features == null) return Collections.emptyList();
            // A read-only view over the claims list, not a copy, so later changes to
            // claims.features show through.
            return Collections.unmodifiableList(claims.features);
        }

        /** True if the package is the app id plus a last component that isn't an allowed suffix. */
        @SuppressWarnings("BooleanMethodIsAlwaysInverted")
        public boolean isPackageMismatch() {
            // Reports a mismatch only when the package is the app id plus exactly one extra dot
            // component. Example with app com.a: package com.a.dev with no suffixes gives true,
            // with suffix .Dev gives false after trimming, lower-casing and dropping the leading
            // dot; package org.b gives false.
            if (claims == null || claims.appId == null) return false;
            String pkg = packageName;
            String app = claims.appId;
            if (pkg.equals(app)) return false;

            int dot = pkg.lastIndexOf('.');
            // A dot at position 0 or at the very end leaves no base or no suffix, so no mismatch
            // is reported.
            if (dot <= 0 || dot >= pkg.length() - 1) return false;

            String base = pkg.substring(0, dot);
            String suffix = pkg.substring(dot + 1);
            if (!base.equals(app)) return false;

            // Suffix allowlist (exact match on the full last component)
            if (claims.allowedSuffixes == null || claims.allowedSuffixes.isEmpty()) return true;
            String normalizedSuffix = suffix.trim().toLowerCase(Locale.US);
            for (String suf : claims.allowedSuffixes) {
                if (suf == null || suf.isEmpty()) continue;
                String normalized = suf.trim().toLowerCase(Locale.US).replaceFirst("^\\.", "");
                if (normalizedSuffix.equals(normalized)) return false;
            }
            return true;
        }

        // True if the package name is exactly appId, or appId + one of the signed suffixes.
        @SuppressWarnings("BooleanMethodIsAlwaysInverted")
        public boolean matchesAppIdOrSuffix() {
            // Unlike matchesPackage, each suffix is tried both appended directly and after a dot:
            // suffix dev with app com.a accepts com.adev and com.a.dev; case and spaces are not
            // normalized.
            if (claims == null || claims.appId == null) return false;
            String pkg = packageName;
            String app = claims.appId;
            if (pkg.equals(app)) return true;
            if (claims.allowedSuffixes != null) {
                for (String suf : claims.allowedSuffixes) {
                    if (suf == null || suf.isEmpty()) continue;
                    // Entries may or may not carry a leading '.'; accept either form.
                    if (pkg.equals(app + suf) || pkg.equals(app + "." + suf)) return true;
                }
            }
            return false;
        }

        /**
         * Both sides are trimmed and lower-cased. FEATURE_DEFAULT is also granted to any status
         * with code 0 even when the token does not list it, and without a features list it is the
         * only feature that can be true.
         */
        public boolean hasFeature(String feature) {
            if (feature == null) return false;
            if (claims == null || claims.features == null) {
                return FEATURE_DEFAULT.equalsIgnoreCase(feature) && code == 0;
            }
            String normalized = feature.trim().toLowerCase(Locale.US);
            for (String ent : claims.features) {
                if (ent != null && normalized.equals(ent.trim().toLowerCase(Locale.US))) return true;
            }
            return FEATURE_DEFAULT.equals(normalized) && code == 0;
        }

        public LicenseClaims getClaims() {
            return claims;
        }
    }

    // ── Parsed Claims ────────────────────────────────────────────

    public static final class LicenseClaims {
        /**
         * A mutable holder filled by parseClaims; each field stays null when the token has no
         * matching key.
         */
        public String label;
        public String appId;
        public String reference;
        public String storeUrl;
        public String target;
        public Integer revision;
        public List<String> features;
        public List<String> certHashes;
        public List<String> allowedSuffixes;
        public List<String> platforms;
        public Long notBefore;
        public Long expiresAt;
        public Integer maxBuildStamp;
        public Integer buildMargin;

        /**
         * The whole token string passed to parseClaims, either compact or raw JSON.
         */
        public String raw; // raw token
    }

    // ── Public API ───────────────────────────────────────────────

    public LicenseStatus getStatus() { return status; }

    /**
     * Validates the stored license token, publishes the result and notifies listeners.
     */
    public LicenseStatus validate(Context context) {
        // Flag that we are validating
        validating = true;
        // initVerifier is repeated here and in computeStatus so either entry point gets the real
        // verifier.
        initVerifier();
        LicenseStatus s = computeStatus(context);

        // Accepted for VALID, or for GRACE on a debuggable app; computeStatus returns GRACE only
        // when debuggable, so every GRACE result from it is accepted.
        LicenseSource.setLicenseAccepted((s.code == StatusCode.STATUS_VALID) ||
                (s.debuggable && s.code == StatusCode.STATUS_GRACE));

        // Published before listeners run, so a listener calling getStatus or isLicensed sees the
        // new value.
        this.status = s;
        for (LicenseListener l : listeners) {
            // A throwing listener is skipped so the rest still run and validate still returns.
            try { l.onStatusChanged(s); } catch (Throwable ignored) {}
        }
        return s;
    }

    public boolean isLicensed() {
        LicenseStatus s = status;
        // Only STATUS_VALID counts, so GRACE is not licensed here even though validate accepts it;
        // false until validate first runs.
        return s != null && s.code == StatusCode.STATUS_VALID;
    }

    public boolean hasFeature(String feature) {
        LicenseStatus s = status;
        return s != null && s.hasFeature(feature);
    }

    public void addListener(LicenseListener listener) {
        listeners.add(listener);
        LicenseStatus s = status;
        // The new listener gets the current status at once; unlike in validate, an exception it
        // throws reaches the caller, with the listener already registered.
        if (s != null) listener.onStatusChanged(s);
    }

    public void removeListener(LicenseListener listener) {
        listeners.remove(listener);
    }

    // ── Core ─────────────────────────────────────────────────────

    public final LicenseStatus computeStatus(Context context) {
        initVerifier();
        // Token, package, debug flag and platform are gathered once and reused in every status
        // returned below.
        String jws = LicenseSource.readLicenseKey(context);
        String pkg = context.getPackageName();
        boolean debuggable = isDebuggable(context);
        String platform = getPlatform();

        if (jws == null || jws.isEmpty()) {
            // No stored token gives tokenPresent false and no claims; every later failure reports
            // tokenPresent true.
            return new LicenseStatus(pkg, debuggable ? StatusCode.STATUS_GRACE : StatusCode.STATUS_INVALID, false, debuggable, platform, null);
        }

        // Tokens starting eyJ are handled as dot-separated compact tokens and those starting { as
        // raw JSON claims; any other shape is rejected below without calling the verifier.
        boolean jwsLooking = jws.startsWith("eyJ");
        boolean selectorLooking = jws.startsWith("{");
        String kid = getKeyId(jws);
        if (kid != null) {
            getPublicKey(kid);
        }

        // && binds tighter than ||, so this rejects a token of neither shape, a null verifier or a
        // failed verification; claims are parsed only after the signature passes.
        if (!jwsLooking && !selectorLooking || tokenVerifier == null || !tokenVerifier.verify(jws)) {
            return new LicenseStatus(pkg, debuggable ? StatusCode.STATUS_GRACE : StatusCode.STATUS_INVALID, true, debuggable, platform, null);
        }

        LicenseClaims c = parseClaims(jws);

        // When the claims have no platforms list, the target text must contain the platform name
        // ignoring case; a null platform or target skips this check.
        if (c != null && c.target != null && platform != null) {
            List<String> allowed = c.platforms;
            if (allowed == null || allowed.isEmpty()) {
                if (!c.target.trim().toLowerCase(Locale.US).contains(platform.trim().toLowerCase(Locale.US))) {
                    return new LicenseStatus(pkg, debuggable ? StatusCode.STATUS_GRACE : StatusCode.STATUS_INVALID, true, debuggable, platform, c);
                }
            }
        }

        // Claims that fail to parse still fail even after a good signature.
        if (c == null) {
            return new LicenseStatus(pkg, debuggable ? StatusCode.STATUS_GRACE : StatusCode.STATUS_INVALID, true, debuggable, platform, null);
        }

        // The token's app id (plus any allowed suffix) must match this package.
        if (!TEST_MODE && !matchesPackage(pkg, c.appId, c.allowedSuffixes)) {
            return new LicenseStatus(pkg, debuggable ? StatusCode.STATUS_GRACE : StatusCode.STATUS_INVALID, true, debuggable, platform, c);
        }

        // Passes when any of the app's signing-certificate SHA-256 hashes equals any listed hash
        // once both are upper-cased and stripped of colons; an empty actual set fails.
        if (c.certHashes != null && !c.certHashes.isEmpty()) {
            Set<String> actual = getSignatureHashes(context);
            Set<String> allowedSet = new HashSet<>();
            for (String h : c.certHashes) {
                if (h != null) allowedSet.add(normalizeHash(h));
            }
            boolean matched = false;
            for (String a : actual) {
                if (allowedSet.contains(normalizeHash(a))) {
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                return new LicenseStatus(pkg, debuggable ? StatusCode.STATUS_GRACE : StatusCode.STATUS_INVALID, true, debuggable, platform, c);
            }
        }

        long nowSec = System.currentTimeMillis() / 1000;
        // Both bounds are epoch seconds; nowSec equal to expiresAt already fails.
        if (c.notBefore != null && nowSec < c.notBefore) {
            return new LicenseStatus(pkg, debuggable ? StatusCode.STATUS_GRACE : StatusCode.STATUS_INVALID, true, debuggable, platform, c);
        }
        if (c.expiresAt != null && nowSec >= c.expiresAt) {
            return new LicenseStatus(pkg, debuggable ? StatusCode.STATUS_GRACE : StatusCode.STATUS_INVALID, true, debuggable, platform, c);
        }

        List<String> platforms = c.platforms;
        // A non-empty platforms list needs an exact case-insensitive match; a null platform
        // matches nothing and fails.
        if (platforms != null && !platforms.isEmpty()) {
            boolean platformAllowed = false;
            for (String p : platforms) {
                if (p != null && p.equalsIgnoreCase(platform)) {
                    platformAllowed = true;
                    break;
                }
            }
            if (!platformAllowed) {
                return new LicenseStatus(pkg, debuggable ? StatusCode.STATUS_GRACE : StatusCode.STATUS_INVALID, true, debuggable, platform, c);
            }
        }

        // Build-date cap: a build past the cap (plus margin) is only accepted when the release
        // within GRACE_DAYS of the cap shares this SDK's major.minor; a warning is logged then.
        final Integer mb = c.maxBuildStamp;
        if (mb != null) {
            int gbClaim = c.buildMargin != null ? c.buildMargin : 0;
            int build = LicenseManager.getBuildDate();
            // The margin is added to the YYYYMMDD integer, as in isBuildExpired.
            if (build > (mb + gbClaim)) {
                int graceDate = addDays(mb, GRACE_DAYS);
                String graceVersion = null;
                try {
                    // Picks the first release dated on or before the cap plus GRACE_DAYS; a parse
                    // error leaves graceVersion null, which fails just below.
                    for (final String[] version : ReleaseHistory.RELEASES) {
                        if (Integer.parseInt(version[1]) <= graceDate) {
                            graceVersion = version[0];
                            break;
                        }
                    }
                } catch (final Exception ignore) {
                }
                if (graceVersion == null) {
                    return new LicenseStatus(pkg, debuggable ? StatusCode.STATUS_GRACE : StatusCode.STATUS_INVALID, true, debuggable, platform, c);
                }
                // Past the cap, only a grace release sharing major.minor with 4.4.1 keeps the
                // license valid.
                if (!sameMajorMinor("4.4.1", graceVersion)) {
                    return new LicenseStatus(pkg, debuggable ? StatusCode.STATUS_GRACE : StatusCode.STATUS_INVALID, true, debuggable, platform, c);
                }
                String[] parts = graceVersion.split("\\.");
                if (parts.length >= 2) {
                    // Example: grace version 4.4.0 logs a warning naming 4.4 as covered and 4.5 as
                    // the next minor, with the token's storeUrl or a built-in fallback.
                    int nextMinor = Integer.parseInt(parts[1]) + 1;
                    String url = c.storeUrl == null ? "https://shop.example" : c.storeUrl;
                    Log.w("TSLocationManager",
                            new String(Base64.decode("4pqg77iPIA==", 2))
                            + new String(Base64.decode("TGljZW5zZSBjb3ZlcnMg", 2)) + parts[0] + "." + parts[1]
                            + new String(Base64.decode("LnguIFZlcnNpb24g", 2)) + parts[0] + "." + nextMinor
                            + new String(Base64.decode("LjArIHdpbGwgcmVxdWlyZSBhIHJlbmV3ZWQgbGljZW5zZS4gUmVuZXcgYXQg",
                            2)) + url);
                }
            }
        }

        // Reached only after every check passed; a logged build-cap warning leaves the code VALID.
        return new LicenseStatus(pkg, StatusCode.STATUS_VALID, true, debuggable, platform, c);
    }

    // ── Helpers ──────────────────────────────────────────────────

    public static String getInstallId(Context context) {
        // Returns the stored license token itself, read the same way computeStatus reads it.
        return LicenseSource.readLicenseKey(context);
    }

    public static boolean isDebuggable(Context context) {
        try {
            android.content.pm.ApplicationInfo ai =
                    context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            // Tests the FLAG_DEBUGGABLE bit of this app's flags; a failed package lookup counts as
            // not debuggable.
            return (ai.flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) ==
                    android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE;
        } catch (PackageManager.NameNotFoundException ignored) {}
        return false;
    }

    public final String getPlatform() {
        try {
            // Any throwable becomes null, which makes computeStatus skip the target check and fail
            // a non-empty platforms list.
            return LicenseSource.getPlatform();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Invokes a no-argument static method of LicenseSource by name; returns its result if it is a String. */
    public static String invokeStringMethod(String name) {
        try {
            // Looks only at methods declared on LicenseSource itself, of any visibility and with
            // no parameters; a missing method, an instance method, a thrown exception or a
            // non-String result all give null.
            Method method = LicenseSource.class.getDeclaredMethod(name);
            method.setAccessible(true);
            Object result = method.invoke(null);
            if (result instanceof String) {
                return (String) result;
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Upper-case hex without colons; "" for null. */
    public static String normalizeHash(String hash) {
        if (hash == null) {
            return "";
        }
        // Example: ab:cd:ef becomes ABCDEF, the form toHex produces.
        return hash.toUpperCase().replace(":", "");
    }

    public static LicenseClaims parseClaims(String jws) {
        try {
            String json;
            // Raw JSON is used as is; otherwise the second dot-separated segment is decoded as
            // unpadded URL-safe Base64 into UTF-8 JSON.
            if (jws.startsWith("{")) {
                json = jws;
            } else {
                String[] parts = jws.split("\\.");
                if (parts.length < 2) return null;
                byte[] payloadBytes = android.util.Base64.decode(
                        parts[1], android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP
                );
                json = new String(payloadBytes, java.nio.charset.StandardCharsets.UTF_8);
            }
            JSONObject p = new JSONObject(json);
            LicenseClaims c = new LicenseClaims();
            c.raw = jws;
            // has is checked first so an absent key leaves the field null; a present but
            // wrong-typed value gets the opt default, 0 from optInt and optLong and null from
            // optJSONArray.
            if (p.has(CLAIM_APP_ID)) c.appId = p.optString(CLAIM_APP_ID);
            if (p.has(CLAIM_REFERENCE)) c.reference = p.optString(CLAIM_REFERENCE);
            if (p.has(CLAIM_STORE_URL)) c.storeUrl = p.optString(CLAIM_STORE_URL);
            if (p.has(CLAIM_TARGET)) c.target = p.optString(CLAIM_TARGET);
            if (p.has(CLAIM_REVISION)) c.revision = p.optInt(CLAIM_REVISION);
            if (p.has(CLAIM_FEATURES)) c.features = toStringList(p.optJSONArray(CLAIM_FEATURES));
            if (p.has(CLAIM_NOT_BEFORE)) c.notBefore = p.optLong(CLAIM_NOT_BEFORE);
            if (p.has(CLAIM_EXPIRES)) c.expiresAt = p.optLong(CLAIM_EXPIRES);
            if (p.has(CLAIM_MAX_BUILD)) c.maxBuildStamp = p.optInt(CLAIM_MAX_BUILD);
            if (p.has(CLAIM_BUILD_MARGIN)) c.buildMargin = p.optInt(CLAIM_BUILD_MARGIN);
            if (p.has(CLAIM_CERT_HASHES)) c.certHashes = toStringList(p.optJSONArray(CLAIM_CERT_HASHES));
            if (p.has(CLAIM_SUFFIXES)) c.allowedSuffixes = toStringList(p.optJSONArray(CLAIM_SUFFIXES));
            return c;
        } catch (Throwable ignored) {}
        // Reached on any decode or JSON error; computeStatus treats null as unparseable claims.
        return null;
    }

    public static String getKeyId(String jws) {
        try {
            // Only compact tokens carry a header; kid is read from the first segment's JSON, and a
            // missing or empty kid gives null.
            if (!jws.startsWith("eyJ")) return null;
            String[] parts = jws.split("\\.");
            if (parts.length < 2) return null;
            byte[] headerBytes = android.util.Base64.decode(
                    parts[0], android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP
            );
            JSONObject header = new JSONObject(new String(headerBytes, java.nio.charset.StandardCharsets.UTF_8));
            String kid = header.optString("kid", null);
            return (kid != null && kid.length() > 0) ? kid : null;
        } catch (Throwable ignored) {}
        return null;
    }

    public static List<String> toStringList(JSONArray arr) {
        if (arr == null) return null;
        ArrayList<String> result = new ArrayList<>();
        // Every element is turned into text, so a number 5 becomes 5 and a JSON null becomes the
        // text null.
        for (int i = 0; i < arr.length(); i++) result.add(String.valueOf(arr.opt(i)));
        return result;
    }

    public static boolean matchesPackage(String pkg, String appId, List<String> suffixes) {
        if (pkg == null || appId == null) return false;
        // Exact match, or app id plus one suffix with a dot added when missing: dev and .dev both
        // accept com.a.dev for app com.a; null or empty entries are skipped and case is not
        // folded.
        if (pkg.equals(appId)) return true;
        if (suffixes == null || suffixes.isEmpty()) return false;
        for (String s : suffixes) {
            if (s == null || s.isEmpty()) continue;
            String suffix = s.startsWith(".") ? s : "." + s;
            if (pkg.equals(appId + suffix)) return true;
        }
        return false;
    }

    public static int daysBetween(int dateNow, int dateThen) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Both stamps parse to UTC midnight, so the millisecond difference divides evenly into
            // days; positive when dateNow is later, e.g. consecutive days give 1, and
            // Integer.MAX_VALUE when either is unparseable.
            Date dateFrom = sdf.parse(String.valueOf(dateNow));
            Date dateTo = sdf.parse(String.valueOf(dateThen));
            if (dateFrom == null || dateTo == null) return Integer.MAX_VALUE;
                return (int) ((dateFrom.getTime() - dateTo.getTime()) / 86400000L);
        } catch (Exception e) {
        }
        return Integer.MAX_VALUE; // unparseable input
    }

    public static int addDays(int yyyymmdd, int days) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = sdf.parse(String.valueOf(yyyymmdd));
            if (d != null) {
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                cal.setTime(d);
                // Calendar rolls across month and year ends, unlike adding to the YYYYMMDD
                // integer; a negative count moves backward.
                cal.add(Calendar.DAY_OF_YEAR, days);
                return Integer.parseInt(sdf.format(cal.getTime()));
            }
        } catch (Exception ignored) {}
        return yyyymmdd;
    }

    public static <T> T firstNonNull(T value, T fallback) {
        if (value != null) {
            return value;
        }
        return fallback;
    }

    // ── Signature Verification ───────────────────────────────────

    public static Set<String> getSignatureHashes(Context context) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // From API 28 on, several signers hash the current signer set, otherwise the whole
            // signing certificate history is hashed, so a key-rotated app also matches a listed
            // older certificate hash.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                android.content.pm.PackageInfo pi = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES
                );
                android.content.pm.SigningInfo si = pi.signingInfo;
                Signature[] sigs = null;
                if (si != null) {
                    if (si.hasMultipleSigners()) {
                        sigs = si.getApkContentsSigners();
                    } else {
                        sigs = si.getSigningCertificateHistory();
                    }
                }
                if (sigs != null) {
                    Set<String> result = new HashSet<>();
                    for (Signature sig : sigs) {
                        // digest resets the MessageDigest after each call, so one instance serves
                        // every signature.
                        result.add(toHex(md.digest(sig.toByteArray())));
                    }
                    return result;
                }
            } else {
                android.content.pm.PackageInfo pi = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), android.content.pm.PackageManager.GET_SIGNATURES
                );
                Signature[] sigs = pi.signatures;
                if (sigs != null) {
                    Set<String> result = new HashSet<>();
                    for (Signature sig : sigs) result.add(toHex(md.digest(sig.toByteArray())));
                    return result;
                }
            }
        } catch (Throwable ignored) {}
        // Any failure or missing signature data yields an empty set, which fails a non-empty
        // certHashes check in computeStatus.
        return Collections.emptySet();
    }

    /** Upper-case hex encoding. */
    public static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // %02X treats the byte as unsigned, e.g. -1 becomes FF and 10 becomes 0A.
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }

    // ── Crypto ───────────────────────────────────────────────────

    /** Verifies a license token's signature. The default instance rejects every token. */
    public interface TokenVerifier { boolean verify(String jws); }

}
