/*
 * Tests, under Robolectric, the bridge calls that reach a local AppServer. It checks a download
 * that lands in the public Downloads folder, the checks that refuse bad names and missing files,
 * and the update flow that fetches an APK, verifies its MD5, then opens the installer or deletes
 * the file. setUp writes the served files into a temporary folder before starting the server on
 * it, and tearDown stops the server. Replies arrive from background threads, so the tests wait
 * with awaitReply or with until.
 */
package com.evvemex.jsbridge.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.evvemex.jsbridge.PageDriver;
import com.evvemex.jsbridge.R;
import com.evvemex.jsbridge.server.AppServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    /**
     * Every page and file URL is built on this loopback address. PageDriver opens index.html here,
     * and the served files resolve under files/.
     */
    private static final String HOST = "http://127.0.0.1:8765/";
    /** MD5 of APK below. */
    private static final String APK_MD5 = "7007d9ba10b9a5e64a9f92df87e94a06";
    /**
     * setUp fills this with the low byte of each index, so the values repeat every 256 bytes:
     * APK[200] is (byte) 200, which is -56, and APK[256] is 0 again. The MD5 above matches only
     * this exact fill.
     */
    private static final byte[] APK = new byte[100000];

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AppServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < APK.length; i++) {
            APK[i] = (byte) i;
        }
        File files = tmp.newFolder("files");
        Files.write(new File(files, "app.apk").toPath(), APK);
        Files.write(new File(files, "a.pdf").toPath(), "%PDF-1.4 a".getBytes());
        server = AppServer.start(tmp.getRoot());
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void downloadSavesTheServedFileUnderDownloads() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PageDriver page = PageDriver.open(HOST + "index.html");
        // send returns the call's id at once. The download runs off the main thread, so awaitReply
        // waits up to 10000 ms for the reply with that id.
        String reply = page.awaitReply(page.send("download", "{\"url\":\"" + HOST + "files/a.pdf\",\"name\":\"a.pdf\"}"), 10000);
        assertEquals(200, new JSONObject(reply).getInt("code"));
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "a.pdf");
        assertArrayEquals("%PDF-1.4 a".getBytes(), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void downloadRefusesBadNamesAndMissingFiles() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PageDriver page = PageDriver.open(HOST + "index.html");
        // The name checks reply at once through call: an empty name gives 500 "name不能为空", and a
        // path-like name such as "../x" gives 500 "name不合法".
        assertReply(500, "name不能为空", page.call("download", "{\"url\":\"" + HOST + "files/a.pdf\",\"name\":\"\"}"));
        assertReply(500, "name不合法", page.call("download", "{\"url\":\"" + HOST + "files/a.pdf\",\"name\":\"../x\"}"));
        // A file the server lacks still gives code 500, with the HTTP status at the start of the
        // message, as "404:".
        String reply = page.awaitReply(page.send("download", "{\"url\":\"" + HOST + "files/none.pdf\",\"name\":\"none.pdf\"}"), 10000);
        assertEquals(500, new JSONObject(reply).getInt("code"));
        assertTrue(reply, new JSONObject(reply).getString("message").startsWith("404:"));
    }

    @Test
    public void installDownloadsTheCheckedApkAndOpensTheInstaller() throws Exception {
        server.setConfig("{\"update\":{\"coerce\":false,\"desc\":\"修复问题\",\"url\":\"" + HOST + "files/app.apk\",\"md5\":\"" + APK_MD5 + "\"}}");
        PageDriver page = PageDriver.open(HOST + "index.html");
        assertReply(200, "success", page.call("page.install", "{}"));
        Dialog dialog = awaitDialog();
        assertEquals("修复问题", text(dialog, R.id.text));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.cancel).getVisibility());

        // The first click starts the download. Once the file is complete, the same button reads
        // "立即安装", and the second click launches the installer.
        dialog.findViewById(R.id.confirm).performClick();
        until(() -> "立即安装".equals(text(dialog, R.id.confirm)));
        assertEquals("100%", text(dialog, R.id.progress_text));
        dialog.findViewById(R.id.confirm).performClick();

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The APK is stored in the external cache directory under a fixed name. It reaches the
        // installer as a URI from this FileProvider authority, with read permission granted on it.
        File apk = new File(app.getExternalCacheDir(), "拼上邮.apk");
        assertEquals(FileProvider.getUriForFile(app, "com.evvemex.jsbridge.fileprovider", apk), intent.getData());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void coerceUpdateWithWrongMd5FailsAndDeletesTheApk() throws Exception {
        server.setConfig("{\"update\":{\"coerce\":true,\"desc\":\"\",\"url\":\"" + HOST + "files/app.apk\",\"md5\":\"0123\"}}");
        PageDriver page = PageDriver.open(HOST + "index.html");
        page.call("page.install", "{}");
        Dialog dialog = awaitDialog();
        // With an empty desc the dialog shows a default prompt, and with coerce true the cancel
        // button is gone.
        assertEquals("发现新版本，是否更新？", text(dialog, R.id.text));
        assertEquals(View.GONE, dialog.findViewById(R.id.cancel).getVisibility());

        dialog.findViewById(R.id.confirm).performClick();
        // The whole file arrives, so progress still reads 100%, but the md5 "0123" cannot match. A
        // toast reports the failure, the APK is deleted and the button goes back to its first
        // label.
        until(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("100%", text(dialog, R.id.progress_text));
        assertFalse(new File(app.getExternalCacheDir(), "拼上邮.apk").exists());
        assertEquals("立即更新", text(dialog, R.id.confirm));
    }

    private static void assertReply(int code, String message, String reply) throws Exception {
        JSONObject json = new JSONObject(reply);
        assertEquals(reply, code, json.getInt("code"));
        assertEquals(message, json.getString("message"));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static Dialog awaitDialog() {
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Idles the main looper while Volley's and OkHttp's threads work, for at most 10 s. */
    private static void until(BooleanSupplier done) {
        // The deadline is checked before each idle, so the loop fails with "timed out" once 10 s
        // pass without the condition holding.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
