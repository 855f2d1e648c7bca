/*
 * Robolectric tests of LicenseManager: what validate reports for tokens that are absent, malformed
 * or signed by no known key, with and without the debuggable flag; how claims and the key id are
 * parsed from compact JWS text; how a package is matched against an app id and allowed suffixes;
 * and how date stamps set the build-expiry grace window against ReleaseHistory. validate reads the
 * token from the installed app's manifest meta-data, which the tests edit through the package
 * manager shadow.
 */
package com.dorbefen.locationmanager.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.dorbefen.locationmanager.core.LicenseManager.LicenseClaims;
import com.dorbefen.locationmanager.core.LicenseManager.LicenseStatus;
import com.dorbefen.locationmanager.core.LicenseManager.StatusCode;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void reset() {
        // The static licenseAccepted flag and the debuggable flag and token on the installed
        // ApplicationInfo outlive a test, so they are restored here to keep tests independent.
        LicenseManager.instance = null;
        LicenseSource.licenseAccepted = false;
        installedAppInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        shipToken(null);
    }

    private ApplicationInfo installedAppInfo() {
        // The mutable package info behind the package manager, so edits made here are what
        // validate later reads.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
    }

    /** Ships the token as the app's manifest meta-data would; null ships none. */
    private void shipToken(String token) {
        ApplicationInfo ai = installedAppInfo();
        // metaData is null when no meta-data is declared, so a Bundle is created before the token
        // is put.
        if (ai.metaData == null) ai.metaData = new Bundle();
        ai.metaData.putString(LicenseSource.META_DATA_LICENSE, token);
    }

    private static String b64url(String s) {
        // URL-safe base64 without padding, the encoding of each JWS segment.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Well-formed compact JWS for this package, with a signature no key made. */
    private String unverifiedToken() throws Exception {
        String header = b64url("{\"alg\":\"EdDSA\",\"kid\":\"k1\"}");
        String payload = b64url(new JSONObject().put(LicenseManager.CLAIM_APP_ID, app.getPackageName()).toString());
        // Constant bytes give a signature segment that decodes but that no key produced, so only
        // the signature check can reject the token.
        byte[] garbage = new byte[64];
        Arrays.fill(garbage, (byte) 7);
        return header + "." + payload + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(garbage);
    }

    @Test
    public void validateRejectsMissingMalformedAndUnverifiedTokensGraceWhenDebuggable() throws Exception {
        LicenseManager manager = LicenseManager.getInstance();
        List<LicenseStatus> told = new ArrayList<>();
        manager.addListener(told::add);
        // No token, text without dots, a single segment, and a well-formed token that fails
        // verification.
        String[] tokens = { null, "not-a-token", b64url("{\"one\":\"part\"}"), unverifiedToken() };

        // Every token is checked in both states: debuggable builds get STATUS_GRACE and set
        // licenseAccepted, others get STATUS_INVALID, and isLicensed stays false either way.
        for (boolean debuggable : new boolean[] { false, true }) {
            if (debuggable) installedAppInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
            else installedAppInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
            for (int i = 0; i < tokens.length; i++) {
                String token = tokens[i];
                shipToken(token);
                LicenseStatus s = manager.validate(app);
                String what = "token #" + i + " debuggable=" + debuggable;
                assertEquals(what, debuggable ? StatusCode.STATUS_GRACE : StatusCode.STATUS_INVALID, s.code);
                // tokenPresent follows whether any string was shipped, even one that cannot be
                // parsed.
                assertEquals(what, token != null, s.tokenPresent);
                assertEquals(what, debuggable, LicenseSource.licenseAccepted);
                // validate keeps the status it returns and passes that same object to the listener
                // as the latest notification.
                assertEquals(what, s, manager.getStatus());
                assertEquals(what, s, told.get(told.size() - 1));
                assertFalse(manager.isLicensed());
            }
        }
        assertEquals("capacitor", manager.getStatus().platform);
    }

    @Test
    public void claimsAndKeyIdParsing() throws Exception {
        JSONObject payload = new JSONObject()
                .put(LicenseManager.CLAIM_APP_ID, "com.a")
                .put(LicenseManager.CLAIM_SUFFIXES, new JSONArray().put("dev").put(JSONObject.NULL))
                .put(LicenseManager.CLAIM_EXPIRES, 1700000000L)
                .put(LicenseManager.CLAIM_MAX_BUILD, "not a number");
        // parseClaims also accepts a bare JSON payload; a JSON null in the suffix array comes back
        // as the string "null", a non-numeric max build as 0, and a missing not-before claim as
        // null.
        LicenseClaims raw = LicenseManager.parseClaims(payload.toString());
        assertEquals("com.a", raw.appId);
        assertEquals(Arrays.asList("dev", "null"), raw.allowedSuffixes);
        assertEquals(Long.valueOf(1700000000L), raw.expiresAt);
        assertEquals(Integer.valueOf(0), raw.maxBuildStamp);
        assertNull(raw.notBefore);

        // A dotted token is parsed from its middle segment.
        String dotted = b64url("{\"kid\":\"main\"}") + "." + b64url(payload.toString()) + ".sig";
        assertEquals("com.a", LicenseManager.parseClaims(dotted).appId);
        // Input that does not parse yields null rather than an exception.
        assertNull(LicenseManager.parseClaims("eyJonly"));
        assertNull(LicenseManager.parseClaims("a.!!!"));

        // getKeyId reads kid from the base64url-decoded first segment; an empty or missing kid, or
        // a header left as raw JSON, yields null.
        assertEquals("main", LicenseManager.getKeyId(dotted));
        assertNull(LicenseManager.getKeyId(b64url("{\"kid\":\"\"}") + ".x"));
        assertNull(LicenseManager.getKeyId(b64url("{\"alg\":\"EdDSA\"}") + ".x"));
        assertNull(LicenseManager.getKeyId("{\"kid\":\"main\"}.x"));
    }

    @Test
    public void packageAndSuffixMatching() throws Exception {
        // Null and empty entries are tolerated, and an entry with a leading dot matches like one
        // without.
        List<String> suffixes = Arrays.asList(null, "", "dev", ".qa");
        assertTrue(LicenseManager.matchesPackage("com.a", "com.a", null));
        assertTrue(LicenseManager.matchesPackage("com.a.dev", "com.a", suffixes));
        assertTrue(LicenseManager.matchesPackage("com.a.qa", "com.a", suffixes));
        assertFalse(LicenseManager.matchesPackage("com.a.prod", "com.a", suffixes));
        // A suffix matches only as a dot-separated tail after the app id, so "com.adev" fails
        // where "com.a.dev" passes.
        assertFalse(LicenseManager.matchesPackage("com.adev", "com.a", suffixes));
        assertFalse(LicenseManager.matchesPackage(null, "com.a", suffixes));

        LicenseClaims claims = LicenseManager.parseClaims(new JSONObject()
                .put(LicenseManager.CLAIM_APP_ID, "com.a")
                .put(LicenseManager.CLAIM_SUFFIXES, new JSONArray().put(" .DEV")).toString());
        assertFalse(status("com.a.dev", claims).isPackageMismatch());
        assertTrue(status("com.a.prod", claims).isPackageMismatch());
        // A mismatch is reported only for a package under the claimed app id with a suffix that is
        // not allowed; an unrelated package is not one.
        assertFalse("another app is no suffix mismatch", status("org.b.dev", claims).isPackageMismatch());
        assertTrue(status("com.a", claims).matchesAppIdOrSuffix());
        assertFalse(status("com.a.prod", claims).matchesAppIdOrSuffix());
    }

    @Test
    public void dateArithmeticAndTheReleaseHistory() throws Exception {
        // Stamps are year-month-day digits; the cases cover adding the grace period, a leap day, a
        // year roll-over, and a negative difference when the first stamp is earlier. Since
        // daysBetween returns 60 for the same pair addDays produced, GRACE_DAYS is 60.
        assertEquals(20250302, LicenseManager.addDays(20250101, LicenseManager.GRACE_DAYS));
        assertEquals(20240229, LicenseManager.addDays(20240228, 1));
        assertEquals(20250101, LicenseManager.addDays(20241231, 1));
        assertEquals(60, LicenseManager.daysBetween(20250302, 20250101));
        assertEquals(-1, LicenseManager.daysBetween(20241231, 20250101));

        // The first ReleaseHistory row's second column is this version's build date, and
        // getBuildDate returns the same stamp.
        int release = Integer.parseInt(ReleaseHistory.RELEASES[0][1]);
        assertEquals(LicenseManager.getBuildDate(), release);
        // A max build stamp equal to the release date requires this version and is not expired.
        LicenseStatus atRelease = status("com.a", maxBuild(release));
        assertEquals(BuildConfig.VERSION_NAME, atRelease.getRequiredVersion());
        assertFalse(atRelease.isBuildExpired());

        // A max build 30 days before the release is inside the 60-day grace, so this version is
        // only the grace version.
        LicenseStatus withinGrace = status("com.a", maxBuild(LicenseManager.addDays(release, -30)));
        assertNull(withinGrace.getRequiredVersion());
        assertEquals(BuildConfig.VERSION_NAME, withinGrace.getGraceVersion());
        assertFalse(withinGrace.isBuildExpired());

        // At 61 days before, the grace is over and the build counts as expired.
        LicenseStatus pastGrace = status("com.a", maxBuild(LicenseManager.addDays(release, -61)));
        assertNull(pastGrace.getGraceVersion());
        assertTrue(pastGrace.isBuildExpired());
    }

    private static LicenseClaims maxBuild(int stamp) throws Exception {
        return LicenseManager.parseClaims(new JSONObject().put(LicenseManager.CLAIM_MAX_BUILD, stamp).toString());
    }

    private static LicenseStatus status(String pkg, LicenseClaims claims) {
        // Status code and flags are fixed; the tests vary only the package and the claims.
        return new LicenseStatus(pkg, StatusCode.STATUS_INVALID, true, false, "capacitor", claims);
    }
}
