/*
 * Drives DeviceInformationSettingsImpl through the DeviceInformationSettings entry under
 * Robolectric. All HTTP and HTTPS traffic is proxied to a local stub mask server, or to
 * AnswerServer instances that give fixed answers. Each test calls init with false for the default
 * process or true for the game process, then calls mask. The listener collects result maps, which
 * arrive on the main looper that await idles. The checks cover the result map, the mask status,
 * the cache, raw and error files in the files dir, how tries spread over hosts and IPs, and the
 * dialog the game process shows when it has nothing cached.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.privotix.unityplugin.device.DeviceUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.MaskServer;
import testsupport.AnswerServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceInformationSettingsImplTest {
    /**
     * The six keys that a full result map carries; each must appear with its value in the cache
     * file.
     */
    private static final String[] KEYS = {"mask_id_device_uniqueid", "mask_id_android_id", "mask_id_advertising_id",
            "mask_id_appset_id", "mask_id_drm_id", "mask_id_mac_address"};

    /**
     * Each listener call appends one result map; tests clear the list before a mask they want to
     * observe.
     */
    private final List<Map<String, String>> results = new CopyOnWriteArrayList<>();
    private final DeviceInformationSettings.MaskCompleteListener listener = results::add;
    private Activity activity;
    private HttpServer maskServer;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        // Clears any API left by an earlier test, since the registration is static.
        DeviceInformationSettings.setAPI(null);
        // The plug-in's requests to its named hosts and IPs go to this machine.
        maskServer = MaskServer.start(0);
        // Proxy system properties are process-wide, so a later useProxy call in a test overrides
        // this port.
        useProxy(maskServer.getAddress().getPort());
        // The host's part, as the README shows it.
        ActivityInstanceManager.SetCurrentActivity(activity);
        // A channel for which init turns masking on; masksOnlyForListedChannels shows that another
        // channel leaves it off.
        AppInfo.setChannel("and_mcggunitedstates");
        // The advertising ID that DeviceUtil reports. The app set ID stays empty, so its masked
        // value is the hash of an empty string.
        DeviceUtil.sPlayAdId = "ad-id-1";
    }

    @After
    public void tearDown() {
        maskServer.stop(0);
    }

    private static void useProxy(int port) {
        // Points both schemes at the same local port.
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(port));
        }
    }

    private String file(String name) {
        // A missing file reads as an empty string, the same as an empty file.
        return AppInfo.readFileCache(activity, name);
    }

    /** Runs the main looper, where the requests' results arrive, until done. */
    private static void await(BooleanSupplier done) throws Exception {
        // Polls every 10 ms for up to 20 seconds, idling the main looper between checks so posted
        // results get delivered.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The error file once it holds the given number of lines. */
    private String errorData(int lines) throws Exception {
        // Waits for more than the given count: errorData(2) returns once the text splits into at
        // least three lines. Empty text splits into one element.
        await(() -> file("mlsdk_deviceinformation_us_errordata").split("\n").length > lines);
        return file("mlsdk_deviceinformation_us_errordata");
    }

    private void startMaskInDefaultProcess() {
        // false marks the default process, which may call the server.
        DeviceInformationSettingsImpl.init(activity, false);
        // mask returns true only once init has registered an API.
        assertTrue(DeviceInformationSettings.mask(listener));
    }

    private Map<String, String> maskInDefaultProcess() throws Exception {
        // Cleared first, so results.get(0) is this mask's map and not an earlier one.
        results.clear();
        startMaskInDefaultProcess();
        await(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void masksOnlyForListedChannels() throws Exception {
        Field mask = DeviceInformationSettingsImpl.class.getDeclaredField("mMask");
        mask.setAccessible(true);
        // Resets the private static mMask to false, so state left by an earlier test in this
        // process doesn't carry into init.
        mask.set(null, false);
        AppInfo.setChannel("and_other");
        // The game process with an unlisted channel: mask must report that no API was registered.
        DeviceInformationSettingsImpl.init(activity, true);
        assertFalse(DeviceInformationSettings.mask(listener));

        AppInfo.setChannel("and_mcggunitedstates");
        // Seeds the cache with an empty JSON object, so the game process has something to complete
        // from without a server.
        AppInfo.writeFileCache(activity, "mlsdk_deviceinformation_us", "{}");
        DeviceInformationSettingsImpl.init(activity, true);
        assertTrue(DeviceInformationSettings.mask(listener));
        // The listener has already run within mask, with no looper idled.
        assertEquals(1, results.size());
    }

    @Test
    public void firstMaskGetsEncryptedIdsFromServerAndCachesThem() throws Exception {
        Map<String, String> result = maskInDefaultProcess();

        // One entry for each of the KEYS.
        assertEquals(6, result.size());
        assertEquals(MaskServer.sha256("android-id-1"), result.get("mask_id_android_id"));
        assertEquals(MaskServer.sha256("ad-id-1"), result.get("mask_id_advertising_id"));
        // The app set ID was never set, so the server hashed an empty string.
        assertEquals(MaskServer.sha256(""), result.get("mask_id_appset_id"));
        // getMaskStatus must read 3 after a completed mask.
        assertEquals(3, DeviceInformationSettings.getMaskStatus());
        String cache = file("mlsdk_deviceinformation_us");
        for (String key : KEYS) assertTrue(key, cache.contains("\"" + key + "\":\"" + result.get(key) + "\""));
        // The raw file keeps the unmasked IDs beside the masked cache.
        assertTrue(file("mlsdk_deviceinformation_us_raw").contains("\"mask_id_advertising_id\":\"ad-id-1\""));
    }

    @Test
    public void sameIdsCompleteFromCacheWithoutRequest() throws Exception {
        Map<String, String> first = maskInDefaultProcess();
        results.clear();
        // With the server stopped, any request would fail, so an equal result can only come from
        // the cache.
        maskServer.stop(0);

        DeviceInformationSettingsImpl.init(activity, false);
        assertTrue(DeviceInformationSettings.mask(listener));

        // The cached result comes within mask(), before any request could answer.
        assertEquals(List.of(first), results);
        assertEquals(3, DeviceInformationSettings.getMaskStatus());
    }

    @Test
    public void changedIdsAreMaskedAgain() throws Exception {
        maskInDefaultProcess();
        // Changing one ID is enough to make the cached result stale.
        DeviceUtil.sPlayAdId = "ad-id-2";
        results.clear();
        startMaskInDefaultProcess();
        // Till the server answers, no cached result stands for the changed IDs.
        assertFalse(new File(activity.getFilesDir(), "mlsdk_deviceinformation_us").exists());
        await(() -> !results.isEmpty());

        Map<String, String> second = results.get(0);

        // The new ID's hash replaces the old one in both the result and the cache.
        assertEquals(MaskServer.sha256("ad-id-2"), second.get("mask_id_advertising_id"));
        assertTrue(file("mlsdk_deviceinformation_us").contains(MaskServer.sha256("ad-id-2")));
    }

    @Test
    public void serverErrorCodeIsLoggedAfterRetriesThroughTheIps() throws Exception {
        // Every request gets HTTP 200 with code 5, so each try fails on the answer's code.
        try (AnswerServer server = new AnswerServer(200, "{\"code\":5,\"message\":\"denied\"}")) {
            useProxy(server.port());
            startMaskInDefaultProcess();

            String errors = errorData(2);

            // The error lines carry code 5 and the server's message, separated by a tab.
            assertEquals(2, errors.lines().filter(line -> line.endsWith(" ErrorCode:5\tErrorMsg:denied")).count());
            // No result reaches the listener while every try fails.
            assertTrue(results.isEmpty());
            // Four tries on the https host (which fail at the proxy), then two on the IP.
            assertEquals(4, server.requests.size());
            assertEquals(2, server.requests.stream().filter(r -> r.startsWith("203.0.113.10 ")).count());
        }
    }

    @Test
    public void requestViaIpStartsWhenNoAnswerCameIn3Seconds() throws Exception {
        try (AnswerServer server = new AnswerServer(200, "{\"code\":5,\"message\":\"denied\"}")) {
            useProxy(server.port());
            startMaskInDefaultProcess();
            // Advances the main looper's clock by 3 seconds, which fires the delayed start of
            // another request before any answer is handled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

            // Waits for more than three error lines, one more than in the single-request case.
            errorData(3);

            // Beside the two IP tries of each host request, the third request tries the primary IP
            // four times, then the backup IP twice.
            assertEquals(6, server.requests.stream().filter(r -> r.startsWith("203.0.113.10 ")).count());
            assertEquals(4, server.requests.stream().filter(r -> r.startsWith("203.0.113.11 ")).count());
        }
    }

    @Test
    public void connectionFailuresAreLoggedShortened() throws Exception {
        // With no server behind the proxy, every connection is refused.
        maskServer.stop(0);
        startMaskInDefaultProcess();

        String errors = errorData(2);

        // A connection failure is logged as code -1 with the exception's simple name and a suffix
        // _i0 or _i1, in place of its full message.
        assertTrue(errors, errors.contains("ErrorCode:-1\tErrorMsg:ConnectException_i0"));
        assertTrue(errors, errors.contains("ErrorCode:-1\tErrorMsg:ConnectException_i1"));
    }

    @Test
    public void answerWithOtherDatasCountFails() throws Exception {
        // Code 0 but a datas array of only one entry; this count is rejected and logged as -92.
        try (AnswerServer server = new AnswerServer(200, "{\"code\":0,\"data\":{\"datas\":[{\"enc\":\"x\",\"data_type\":0}]}}")) {
            useProxy(server.port());
            startMaskInDefaultProcess();

            assertTrue(errorData(2).contains("ErrorCode:-92"));
            assertTrue(results.isEmpty());
        }
    }

    @Test
    public void gameProcessCompletesFromDefaultProcessCache() throws Exception {
        Map<String, String> first = maskInDefaultProcess();
        results.clear();

        // The game process reads the cache that the default process wrote, and completes within
        // mask.
        DeviceInformationSettingsImpl.init(activity, true);
        assertTrue(DeviceInformationSettings.mask(listener));

        assertEquals(List.of(first), results);
    }

    @Test
    public void gameProcessWithEmptyCacheOffersEmailOrExit() throws Exception {
        // An empty cache file leaves the game process nothing to complete from.
        AppInfo.writeFileCache(activity, "mlsdk_deviceinformation_us", "");
        DeviceInformationSettingsImpl.init(activity, true);
        DeviceInformationSettings.mask(listener);

        assertTrue(results.isEmpty());
        // The failure is logged as code -56 instead of reaching the listener.
        assertTrue(file("mlsdk_deviceinformation_us_errordata").contains("ErrorCode:-56"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button opens a mail intent whose text includes the error data.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@studio.example", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("ErrorCode:-56"));

        // The negative button ends the game, which finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
