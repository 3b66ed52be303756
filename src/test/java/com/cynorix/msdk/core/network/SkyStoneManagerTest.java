/*
 * Runs SkyStoneManager's posts against local HTTP servers under Robolectric. Each test checks
 * which AWSLogCallback method fires, what lands in the SDK's preferences file and what XLogger
 * logs. setUp starts the stub mask server on a free port, points the primary URL at it with no
 * backup, and fills in the activity and device IDs the SDK reads. Tests that need other answers
 * swap the config to an AnswerServer. Results are awaited through Outcome's latch, except in the
 * config-off case, which must fail before skyStonePost returns.
 */
package com.cynorix.msdk.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.config.SPHelp;
import com.cynorix.msdk.core.platform.ShareDeviceUtils;
import com.cynorix.msdk.core.util.BaseUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.MaskServer;
import testsupport.AnswerServer;

@RunWith(RobolectricTestRunner.class)
public class SkyStoneManagerTest {
    /**
     * An answer the tests treat as success: code 0 and an empty datas array.
     */
    private static final String CODE_0 = "{\"code\":0,\"message\":\"\",\"data\":{\"datas\":[]}}";

    private Activity activity;
    private HttpServer maskServer;
    private String maskServerUrl;

    /** Records whether the call ended in onSuccess or onFailed. */
    private static class Outcome implements AWSLogCallback {
        /**
         * Opened by whichever callback comes first.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Volatile, so the test thread sees the value written by the callback's thread.
         */
        volatile String result;

        @Override
        public void onSuccess() {
            result = "success";
            done.countDown();
        }

        @Override
        public void onFailed() {
            result = "failed";
            done.countDown();
        }

        String await() throws InterruptedException {
            // Fails the test if neither callback comes within 20 seconds, instead of hanging.
            assertTrue("no callback", done.await(20, TimeUnit.SECONDS));
            return result;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which the next line reads back.
        maskServer = MaskServer.start(0);
        maskServerUrl = "http://127.0.0.1:" + maskServer.getAddress().getPort();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric's settings store answers the SDK's Android ID lookup with this value.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        // The SDK's caller, as the README shows it.
        BaseUtil.setDefaultActivity(activity);
        // With an empty backup, isBackupValid is false and retries stay on the primary URL.
        AppConfigManager.setUsSkyStoneConfig(new AppConfigManager.UsSkyStoneConfig(maskServerUrl, ""));
        // These are the IDs the SDK reads from ShareDeviceUtils; the posts below pass matching
        // values.
        ShareDeviceUtils.getInstance().SetGoogleAdId("ad-id-1");
        ShareDeviceUtils.getInstance().SetGoogleAsId("as-id-1");
    }

    @After
    public void tearDown() {
        maskServer.stop(0);
    }

    /** The XLogger event comes just after the callback, on the same thread. */
    private static void awaitXLog(String event) throws InterruptedException {
        // Polls every 10 ms for up to 5 seconds, because await returns as soon as the latch opens,
        // which can be before the log call.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            // Matches by prefix, so the detail after the event name may vary.
            if (ShadowLog.getLogsForTag("XLogger").stream().anyMatch(log -> log.msg.startsWith(event))) return;
        }
        throw new AssertionError("no XLogger event " + event);
    }

    private SharedPreferences stored() {
        // Reads the same file that SPHelp writes, found by its shared name.
        return activity.getSharedPreferences(SPHelp.SP_NAME, Context.MODE_PRIVATE);
    }

    private static String post(boolean isRetry) throws InterruptedException {
        Outcome outcome = new Outcome();
        // The app ID "1234" goes into the request body as "123400", as the retry test checks.
        SkyStoneManager.getInstance().skyStonePost("1234", "did-1", "android-id-1", "ad-id-1", outcome, isRetry);
        return outcome.await();
    }

    @Test
    public void skyStonePostStoresEncryptedAndroidIdAndAdvertisingId() throws Exception {
        assertEquals("success", post(false));

        // Each stored value must equal MaskServer.sha256 of the ID, kept under the plain ID as its
        // key.
        assertEquals(MaskServer.sha256("android-id-1"), stored().getString("android-id-1", null));
        assertEquals(MaskServer.sha256("ad-id-1"), stored().getString("ad-id-1", null));
        awaitXLog("us_encrypt=success:");
    }

    @Test
    public void skyStonePostASIDStoresEncryptedAppSetId() throws Exception {
        Outcome outcome = new Outcome();
        SkyStoneManager.getInstance().skyStonePostASID("1234", "did-1", "android-id-1", "as-id-1", outcome);

        assertEquals("success", outcome.await());
        // The app set ID is stored under itself, like the other IDs.
        assertEquals(MaskServer.sha256("as-id-1"), stored().getString("as-id-1", null));

        // A 200 answer whose body is not JSON must still fail, so the HTTP status alone doesn't
        // decide success.
        try (AnswerServer notJson = new AnswerServer(200, "busy")) {
            AppConfigManager.setUsSkyStoneConfig(new AppConfigManager.UsSkyStoneConfig("http://127.0.0.1:" + notJson.port(), ""));
            Outcome unreadable = new Outcome();
            SkyStoneManager.getInstance().skyStonePostASID("1234", "did-1", "android-id-1", "as-id-1", unreadable);
            assertEquals("failed", unreadable.await());
        }
    }

    @Test
    public void configOffFailsWithoutRequest() {
        // A null config makes isUsSkyStoneEnable false.
        AppConfigManager.setUsSkyStoneConfig(null);
        Outcome outcome = new Outcome();

        SkyStoneManager.getInstance().skyStonePost("1234", "did-1", "android-id-1", "ad-id-1", outcome, false);

        // Read without await: with the config off, onFailed must already have run when
        // skyStonePost returns, with no server contacted.
        assertEquals("failed", outcome.result);
    }

    @Test
    public void retryGoesToBackupOnlyWhenItIsValid() throws Exception {
        // Both servers answer with success, so only their request counts show which URL was used.
        try (AnswerServer primary = new AnswerServer(200, CODE_0); AnswerServer backup = new AnswerServer(200, CODE_0)) {
            String primaryUrl = "http://127.0.0.1:" + primary.port();
            AppConfigManager.setUsSkyStoneConfig(new AppConfigManager.UsSkyStoneConfig(primaryUrl, "http://127.0.0.1:" + backup.port()));
            // With isRetry true and a valid backup, the request goes only to the backup, and the
            // primary sees none.
            assertEquals("success", post(true));
            assertEquals(0, primary.requests.size());
            assertEquals(1, backup.requests.size());
            assertTrue(backup.requests.get(0).contains("\"app_id\":\"123400\""));

            // An empty backup makes isBackupValid false, so the retry goes to the primary URL.
            AppConfigManager.setUsSkyStoneConfig(new AppConfigManager.UsSkyStoneConfig(primaryUrl, ""));
            assertEquals("success", post(true));
            assertEquals(1, primary.requests.size());
        }
    }

    @Test
    public void httpErrorOrNonZeroCodeFails() throws Exception {
        // One server fails at the HTTP level; the other answers 200 but with a non-zero code.
        try (AnswerServer httpError = new AnswerServer(500, CODE_0); AnswerServer codeError = new AnswerServer(200, "{\"code\":7}")) {
            AppConfigManager.setUsSkyStoneConfig(new AppConfigManager.UsSkyStoneConfig("http://127.0.0.1:" + httpError.port(), ""));
            // A 500 status fails even though its body is the success JSON.
            assertEquals("failed", post(false));

            AppConfigManager.setUsSkyStoneConfig(new AppConfigManager.UsSkyStoneConfig("http://127.0.0.1:" + codeError.port(), ""));
            assertEquals("failed", post(false));
            // The non-zero code shows up in the error event as responseCode=7.
            awaitXLog("us_encrypt_error=responseCode=7");
        }
    }
}
