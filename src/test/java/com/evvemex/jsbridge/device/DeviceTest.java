/*
 * Robolectric tests that play the web page, the phone's user and the phone's other apps around the
 * device handlers of the bridge. Each test opens the home page through PageDriver, sends bridge
 * calls as the page script would, then answers what the handler asks for in the order the handler
 * asks: the InfoDialog explaining a permission, the Android permission prompt, and the camera,
 * album or contacts picker. It finally checks the reply the page receives. Store stands in for the
 * media and contacts providers with an in-memory table, Geo stands in for the geocoder, and
 * AppServer keeps uploaded files under the temporary folder.
 */
package com.evvemex.jsbridge.device;

import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvemex.jsbridge.PageDriver;
import com.evvemex.jsbridge.R;
import com.evvemex.jsbridge.page.AlbumActivity;
import com.evvemex.jsbridge.server.AppServer;
import com.evvemex.jsbridge.util.Sps;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * RecordingWebView is needed so PageDriver can read every message sent to the page, not just the
 * last one. Native graphics mode makes bitmaps compress to real image bytes and decode back, which
 * picture and width rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PageDriver.RecordingWebView.class, DeviceTest.Geo.class})
public class DeviceTest {

    // Its root is the directory AppServer is started on and the place kept looks for uploads.
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private AppServer server;
    private PageDriver page;
    // Last date_modified handed to a gallery row, so successive gallery calls get 1, 2, 3 and so
    // on, each row newer than the one before.
    private int modified;

    @Before
    public void setUp() {
        // Each test gets a fresh Store for the media authority, so gallery rows and pictures saved
        // by notice.album land in an empty table.
        Robolectric.setupContentProvider(Store.class, MediaStore.AUTHORITY);
    }

    @After
    public void stopServer() {
        // JUnit makes a new instance for each test, so server is null unless this test started
        // one.
        if (server != null) {
            server.stop();
        }
    }

    private void open() {
        // Loads home.html in WebPage; PageDriver's constructor runs the page-load callbacks so the
        // bridge script is injected before any send.
        page = PageDriver.open("http://127.0.0.1:8765/home.html");
    }

    private JSONObject call(String name, String data) throws Exception {
        // page.call idles the looper once, so this fits handlers that answer on the main thread;
        // if no reply came, the null reaches the JSONObject constructor.
        return new JSONObject(page.call(name, data));
    }

    private JSONObject await(int id) throws Exception {
        // For replies that come from other threads, such as uploads or camera results, this waits
        // up to 5000 ms of wall time.
        return new JSONObject(page.awaitReply(id, 5000));
    }

    /** The phone's user answers Android's permission prompt. */
    private void answer(boolean grant) {
        // The permission request is started as an activity for result, and this takes that intent
        // from the activity's queue.
        ShadowActivity.IntentForResult prompt = shadowOf(page.activity).getNextStartedActivityForResult();
        String[] asked = prompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // There is one result for each permission asked, all the same; asking two permissions with
        // grant false gives {DENIED, DENIED}.
        int[] results = new int[asked.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The application's permission state is changed as well, so later permission checks by the
        // handler agree with the answer, and a second call goes straight through without a prompt.
        if (grant) {
            shadowOf(app).grantPermissions(asked);
        } else {
            shadowOf(app).denyPermissions(asked);
        }
        // Hands the answer back in the extras the platform uses for permission results, so the
        // activity sees it as the result of its own request.
        shadowOf(page.activity).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        PageDriver.idle();
    }

    /** Taps 确定 in the InfoDialog explaining the permission. */
    private static void confirm(String reason) {
        // The dialog is shown from posted work, so the looper is idled before the latest dialog is
        // looked up.
        PageDriver.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.info_text)).getText().toString().contains(reason));
        // Confirming lets the handler go on to the permission prompt or the picker; the idle runs
        // that step.
        dialog.findViewById(R.id.info_confirm).performClick();
        PageDriver.idle();
    }

    private static byte[] picture(int width, Bitmap.CompressFormat format) {
        // The picture is width by 20 pixels; only the width is read back, and it is what tells
        // test pictures apart.
        Bitmap bitmap = Bitmap.createBitmap(width, 20, Bitmap.Config.ARGB_8888);
        // Opaque red plus the width in the low byte, so 80 gives 0xffff0050 and each width yields
        // different bytes.
        bitmap.eraseColor(0xffff0000 + width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 100, out);
        return out.toByteArray();
    }

    private static int width(String base64) {
        // Decodes the base64 text, then the image, and returns its pixel width; it fails if either
        // decode does.
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth();
    }

    private static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    /** The file the server keeps for an upload it answered with this URL. */
    private File kept(String url) {
        // Example: an upload URL whose last segment is abc.jpg maps to <root>/uploads/abc.jpg.
        return new File(dir.getRoot(), "uploads/" + Uri.parse(url).getLastPathSegment());
    }

    /** A picture file in the gallery (MIME type from its name), each newer than the last. */
    private Uri gallery(String name, int width) throws Exception {
        // A name ending in jpg gets JPEG bytes and image/jpeg; any other name gets PNG bytes and
        // its last three letters as subtype, so x.gif is stored as image/gif with PNG content.
        boolean jpeg = name.endsWith("jpg");
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), picture(width, jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG));
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("mime_type", "image/" + (jpeg ? "jpeg" : name.substring(name.length() - 3)));
        values.put("date_modified", ++modified);
        // Goes through Store, which returns the content URI with the new row id appended.
        return app.getContentResolver().insert(EXTERNAL_CONTENT_URI, values);
    }

    /** The camera app shoots a picture into the file the intent names and returns. */
    private File shoot(int width) throws Exception {
        // Idling first lets the handler start the capture intent.
        PageDriver.idle();
        ShadowActivity.IntentForResult camera = shadowOf(page.activity).getNextStartedActivityForResult();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Camera apps write to the EXTRA_OUTPUT location; the file here is resolved by the URI's
        // last segment inside the public DCIM directory, whose parent may not exist yet.
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), output.getLastPathSegment());
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), picture(width, Bitmap.CompressFormat.JPEG));
        // The result carries no data intent, so the handler has to read the file it named.
        shadowOf(page.activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        return photo;
    }

    @Test
    public void cameraPhotoAsDataUrlPathOrUpload() throws Exception {
        server = AppServer.start(dir.getRoot());
        // DCIM lies in external storage, as on a phone.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ComponentName camera = new ComponentName("camera", "camera.Shoot");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter shoot = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        shoot.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, shoot);
        open();
        int id = page.send("getImage", "{\"type\":0,\"imageType\":\"0\"}");
        PageDriver.idle();
        // The camera permission has not been granted yet, so nothing may start before the dialog
        // is confirmed and the prompt answered.
        assertNull(shadowOf(page.activity).peekNextStartedActivityForResult());
        confirm("摄像头");
        answer(true);
        shoot(64);
        // imageType "0" replies with a data URL; substring(23) removes the 23-character prefix
        // "data:image/jpeg;base64,".
        String url = await(id).getString("data");
        assertTrue(url.startsWith("data:image/jpeg;base64,"));
        assertEquals(64, width(url.substring(23)));
        // One picture means one camera launch; nothing more is queued after the reply.
        assertNull(shadowOf(page.activity).peekNextStartedActivityForResult());

        // The permission now stands, so no dialog or prompt comes; imageType "1" replies with the
        // photo's absolute path.
        id = page.send("getImage", "{\"type\":0,\"imageType\":\"1\"}");
        File photo = shoot(48);
        assertEquals(photo.getAbsolutePath(), await(id).getString("data"));

        // imageType "2" uploads the photo with the authorization; the reply data is JSON text
        // whose source URL names the file the server kept.
        id = page.send("getImage", "{\"type\":0,\"imageType\":\"2\",\"authorization\":\"t\"}");
        photo = shoot(32);
        JSONObject uploaded = new JSONObject(await(id).getString("data"));
        assertArrayEquals(bytes(photo), bytes(kept(uploaded.getString("source"))));
        // An empty authorization is answered with code 500 within one idle, before any camera
        // launch.
        assertEquals(500, call("getImage", "{\"type\":0,\"imageType\":\"2\",\"authorization\":\"\"}").getInt("code"));
    }

    private void pick(Uri photo) {
        // The storage dialog comes first, then ACTION_PICK, whose result carries the chosen row's
        // URI.
        confirm("存储空间");
        ShadowActivity.IntentForResult album = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        shadowOf(page.activity).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(photo));
    }

    @Test
    public void albumPickAsBase64OrPath() throws Exception {
        // Only WRITE_EXTERNAL_STORAGE is granted, and pick expects the storage dialog on each of
        // the two picks.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        Uri photo = gallery("a.png", 80);
        open();
        int id = page.send("getImage", "{\"type\":1}");
        pick(photo);
        // Without imageType the data is bare base64 with no prefix, so width decodes it directly.
        assertEquals(80, width(await(id).getString("data")));
        id = page.send("getImage", "{\"type\":1,\"imageType\":\"1\"}");
        pick(photo);
        // imageType "1" gives the _data path of the picked row, which is the cache file gallery
        // wrote.
        assertEquals(new File(app.getCacheDir(), "a.png").getPath(), await(id).getString("data"));
        assertEquals("参数错误", call("getImage", "{\"type\":5}").getString("message"));
    }

    private static String count(RecyclerView list, int position) {
        // A row's count label is empty when the picture is not chosen, and holds its place in the
        // choice order when it is.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.count)).getText().toString();
    }

    private static String tap(RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Advances the looper clock by 100 ms so delayed work such as rebinding rows and showing
        // toasts has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return count(list, position);
    }

    @Test
    public void multiPhotoPicksInOrderAndUploadsThem() throws Exception {
        server = AppServer.start(dir.getRoot());
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // Rows get date_modified 1 to 5 in this order; x.gif is the one the album is expected to
        // leave out.
        String[] names = {"p1.jpg", "p2.png", "p3.jpg", "p4.jpg", "x.gif"};
        for (String name : names) {
            gallery(name, 30);
        }
        open();
        // With an empty authorization the call is refused before any album opens.
        assertEquals("cookie不能为空", call("page.MultiPhoto", "{\"count\":3,\"authorization\":\"\"}").getString("message"));
        int id = page.send("page.MultiPhoto", "{\"count\":3,\"authorization\":\"t\"}");
        PageDriver.idle();
        ShadowActivity.IntentForResult opened = shadowOf(page.activity).getNextStartedActivityForResult();
        AlbumActivity album = album(opened);
        RecyclerView list = album.findViewById(R.id.list);
        // Newest first: p4, p3, p2, p1; no GIF.
        assertEquals(4, list.getAdapter().getItemCount());
        // Taps p4, p3 and p2, numbered 1, 2 and 3.
        for (int i = 0; i < 3; i++) {
            assertEquals(String.valueOf(i + 1), tap(list, i));
        }
        // With three already chosen, p1 stays unchosen and a toast reports the limit.
        assertEquals("", tap(list, 3));
        assertEquals("最多选择3张图片", ShadowToast.getTextOfLatestToast());
        // Unchoosing p3 renumbers p2 from 3 to 2, and p1 can then take 3, leaving the choice p4,
        // p2, p1.
        assertEquals("", tap(list, 1));
        assertEquals("2", count(list, 2));
        assertEquals("3", tap(list, 3));
        assertEquals("完成(3)", ((TextView) album.findViewById(R.id.finish)).getText().toString());
        finish(album, opened);
        // finish has waited for the album to close, so the reply is already there and no waiting
        // is needed.
        JSONArray sent = new JSONArray(new JSONObject(page.reply(id)).getString("data"));
        assertEquals(3, sent.length());
        for (int i = 0; i < 3; i++) {
            // The indexes 3, 1 and 0 select p4.jpg, p2.png and p1.jpg, the choice order, and each
            // upload must match those bytes in that order.
            File picked = new File(app.getCacheDir(), names[new int[]{3, 1, 0}[i]]);
            assertArrayEquals(bytes(picked), bytes(kept(sent.getJSONObject(i).getString("source"))));
        }

        // A type picks one picture and sends it to singleUpload.
        id = page.send("page.MultiPhoto", "{\"type\":1,\"authorization\":\"t\"}");
        PageDriver.idle();
        opened = shadowOf(page.activity).getNextStartedActivityForResult();
        album = album(opened);
        list = album.findViewById(R.id.list);
        // In this mode one picture is the limit: the first tap is numbered 1 and a second row
        // stays unchosen.
        assertEquals("1", tap(list, 0));
        assertEquals("", tap(list, 1));
        finish(album, opened);
        String single = new JSONObject(page.reply(id)).getString("data");
        // The reply text must hold a name field and mention p4.jpg, the newest picture.
        assertTrue(single, single.contains("\"name\":") && single.contains("p4.jpg"));
    }

    /** The AlbumActivity that page.MultiPhoto opened, once it lists the gallery. */
    private static AlbumActivity album(ShadowActivity.IntentForResult opened) throws Exception {
        // setup runs the activity to the resumed state; the gallery rows can arrive later from
        // other work.
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, opened.intent).setup().get();
        RecyclerView list = album.findViewById(R.id.list);
        // Up to 50 rounds of 20 ms real sleep plus 100 ms of looper time until rows appear; after
        // that the album is returned even if still empty.
        for (int i = 0; i < 50 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return album;
    }

    /** Taps 完成, waits for the uploads and hands the album's result to the page. */
    private void finish(AlbumActivity album, ShadowActivity.IntentForResult opened) throws Exception {
        ((TextView) album.findViewById(R.id.finish)).performClick();
        // Uploads run while the album is open; this waits up to 250 rounds of 20 ms for the album
        // to finish itself.
        for (int i = 0; i < 250 && !album.isFinishing(); i++) {
            Thread.sleep(20);
            PageDriver.idle();
        }
        // Forwards the album's result code and intent to the page's activity as the result of the
        // intent it started.
        shadowOf(page.activity).receiveResult(opened.intent, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
    }

    @Test
    public void noticeAlbumSavesOnlyPicturesThatDecode() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        open();
        // NO_WRAP keeps line breaks out of the base64, so it fits inside the JSON string.
        String png = Base64.encodeToString(picture(50, Bitmap.CompressFormat.PNG), Base64.NO_WRAP);
        assertEquals("成功保存到相册", call("notice.album", "{\"name\":\"n\",\"image\":\"" + png + "\"}").getString("message"));
        // A saved picture must appear under display name n with is_pending 0, that is, with its
        // pending state cleared.
        try (Cursor saved = app.getContentResolver().query(EXTERNAL_CONTENT_URI, new String[]{"_data"},
                "_display_name='n' and is_pending=0", null, null)) {
            assertTrue(saved.moveToFirst());
            assertEquals(50, BitmapFactory.decodeFile(saved.getString(0)).getWidth());
        }
        // The image field here is base64 that is not a picture; the test expects code 500 and
        // 图片保存失败.
        JSONObject bad = call("notice.album", "{\"name\":\"m\",\"image\":\"bm90IGEgcGljdHVyZQ==\"}");
        assertEquals(500, bad.getInt("code"));
        assertEquals("图片保存失败", bad.getString("message"));
    }

    private Uri contact(String name, String phone) {
        // Phone.DISPLAY_NAME and Phone.NUMBER are the display_name and data1 columns of Store's
        // table.
        ContentValues values = new ContentValues();
        values.put(Phone.DISPLAY_NAME, name);
        values.put(Phone.NUMBER, phone);
        return app.getContentResolver().insert(Phone.CONTENT_URI, values);
    }

    private static String contact(JSONObject contact) throws Exception {
        return contact.getString("name") + " " + contact.getString("phone");
    }

    @Test
    public void contactsPickedOrListedAfterPermission() throws Exception {
        // A second Store, with its own in-memory table, answers the contacts authority, so
        // contacts and media rows stay apart.
        Robolectric.setupContentProvider(Store.class, Phone.CONTENT_URI.getAuthority());
        contact("Li Lei", "13800000001");
        Uri han = contact("Han Meimei", "13900000002");
        open();
        // contacts.open asks for the contacts permission with no dialog first, so the prompt is
        // answered straight away.
        int id = page.send("contacts.open", "{}");
        PageDriver.idle();
        answer(true);
        ShadowActivity.IntentForResult picker = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals("vnd.android.cursor.dir/phone_v2", picker.intent.getType());
        // Returning Han's row URI makes Store select that row by its numeric id.
        shadowOf(page.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(han));
        assertEquals("Han Meimei 13900000002", contact(await(id).getJSONObject("data")));
        // The permission is already granted, so contacts.gets answers within one idle; the test
        // expects Li Lei at index 1.
        JSONArray all = call("contacts.gets", "{}").getJSONArray("data");
        assertEquals(2, all.length());
        assertEquals("Li Lei 13800000001", contact(all.getJSONObject(1)));

        // Once the permission is denied, the handler prompts again, and a denial is answered with
        // 403.
        shadowOf(app).denyPermissions(READ_CONTACTS);
        id = page.send("contacts.gets", "{}");
        PageDriver.idle();
        answer(false);
        assertEquals(403, await(id).getInt("code"));
    }

    @Test
    public void locationAfterPermissionWithAddressOrError() throws Exception {
        LocationManager manager = app.getSystemService(LocationManager.class);
        // The handler is expected to use the last known network fix at this position.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        Address address = new Address(java.util.Locale.CHINA);
        address.setAddressLine(0, "上海市黄浦区人民大道200号");
        address.setLocality("上海市");
        address.setPostalCode("200003");
        // Geo returns this one address for any position the handler looks up.
        Geo.addresses = Collections.singletonList(address);
        open();
        int id = page.send("location", "{}");
        confirm("位置信息");
        answer(true);
        // The data is JSON text carrying the coordinates and the geocoded address fields.
        JSONObject at = new JSONObject(await(id).getString("data"));
        assertEquals(121.4737, at.getDouble("longitude"), 1e-9);
        assertEquals("上海市黄浦区人民大道200号", at.getString("address"));
        assertEquals("上海市", at.getString("city"));
        assertEquals("200003", at.getString("adCode"));

        // With no last known fix and the permission already held, the reply comes without a dialog
        // as code 500, with error code 13 and error_info equal to the message.
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        JSONObject none = await(page.send("location", "{}"));
        assertEquals(500, none.getInt("code"));
        JSONObject error = new JSONObject(none.getString("data"));
        assertEquals(13, error.getInt("error_code"));
        assertEquals(none.getString("message"), error.getString("error_info"));
    }

    @Test
    public void nativeStorageSetGetRemove() throws Exception {
        open();
        call("nativeStorage.set", "{\"key\":\"k\",\"value\":\"v\"}");
        assertEquals("v", call("nativeStorage.get", "{\"key\":\"k\"}").getString("data"));
        assertEquals(200, call("nativeStorage.remove", "{\"key\":\"k\"}").getInt("code"));
        // After remove, get replies without a data key rather than with an empty value.
        assertFalse(call("nativeStorage.get", "{\"key\":\"k\"}").has("data"));
        // A set without key is refused with 参数错误.
        assertEquals("参数错误", call("nativeStorage.set", "{\"value\":\"v\"}").getString("message"));
    }

    @Test
    public void signIsTheSameInAnyOrderAndFollowsValues() throws Exception {
        open();
        // The same pairs in a different order must sign alike, and changing one value must change
        // the signature.
        String signed = call("sign.string", "{\"b\":\"2\",\"a\":\"1\"}").getString("data");
        assertEquals(signed, call("sign.string", "{\"a\":\"1\",\"b\":\"2\"}").getString("data"));
        assertNotEquals(signed, call("sign.string", "{\"a\":\"1\",\"b\":\"3\"}").getString("data"));
    }

    @Test
    public void deviceFactsPushTokenAndNetwork() throws Exception {
        // The push token is stored as JSON before the page opens; both system.info and push.token
        // are expected to read deviceToken from it.
        Sps.setString(app, Sps.KEY_PUSH_TOKEN, "{\"deviceToken\":\"token1\"}");
        open();
        JSONObject info = call("system.info", null).getJSONObject("data");
        assertEquals("android", info.getString("os"));
        assertEquals("token1", info.getString("deviceId"));
        assertEquals("token1", call("push.token", null).getJSONObject("data").getString("deviceToken"));
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // A connected Wi-Fi network gives 网络已连接, and no active network gives 网络未连接.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("网络已连接", call("net.status", null).getString("message"));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("网络未连接", call("net.status", null).getString("message"));
    }

    private int installed(int platform) throws Exception {
        // Sends installed for the platform type and returns data.installed, 1 or 0.
        return call("installed", "{\"platformType\":" + platform + "}").getJSONObject("data").getInt("installed");
    }

    @Test
    public void installedAndOpenedFollowThePhonesApps() throws Exception {
        open();
        assertEquals(0, installed(0));
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Installing this package changes platform 0 only; platform 1 still reports 0.
        shadowOf(app.getPackageManager()).installPackage(weChat);
        assertEquals(1, installed(0));
        assertEquals(0, installed(1));
        // opened needs a launcher activity; with none it answers 指定应用未安装.
        assertEquals("指定应用未安装", call("opened", "{\"platformType\":1}").getString("message"));
        ComponentName psy = new ComponentName("com.shscce.psy", "com.shscce.psy.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(psy);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // With a MAIN/LAUNCHER activity registered for the package, opened starts that exact
        // component.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(psy, launcher);
        assertEquals(200, call("opened", "{\"platformType\":1}").getInt("code"));
        assertEquals(psy, shadowOf(page.activity).getNextStartedActivity().getComponent());
    }

    /** The phone's media or contacts provider: rows in a table, files on disk. */
    public static class Store extends ContentProvider {
        /**
         * Each provider instance keeps its own table, created in onCreate.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // SQLiteDatabase.create(null) gives an in-memory database, so the rows disappear with
            // the provider.
            db = SQLiteDatabase.create(null);
            db.execSQL("create table t(_id integer primary key, _data, _size, mime_type, _display_name, date_added,"
                    + " date_modified, is_pending, display_name, data1)");
            return true;
        }

        private static String where(Uri uri, String selection) {
            // A numeric last segment selects that row and replaces the caller's selection: ".../7"
            // gives "_id=7". A collection URI such as the media one keeps the caller's selection.
            return uri.getLastPathSegment().matches("\\d+") ? "_id=" + uri.getLastPathSegment() : selection;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            return db.query("t", columns, where(uri, selection), args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the URI the caller used.
            return ContentUris.withAppendedId(uri, db.insert("t", null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update("t", values, where(uri, selection), args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete("t", where(uri, selection), args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The default file is the cache file "media" plus the last segment, unless the row
            // already has a _data path.
            File file = new File(getContext().getCacheDir(), "media" + uri.getLastPathSegment());
            try (Cursor row = query(uri, new String[]{"_data"}, null, null, null)) {
                if (row.moveToFirst() && row.getString(0) != null) {
                    file = new File(row.getString(0));
                }
            }
            // The path is written back to _data, so later queries find the file that was opened.
            ContentValues values = new ContentValues();
            values.put("_data", file.getPath());
            update(uri, values, null, null);
            // The mode string is parsed the platform way; "w", for example, opens the file
            // write-only, creating and truncating it.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
    }

    /** The phone's geocoding service: answers every position with the addresses a test sets. */
    @Implements(Geocoder.class)
    public static class Geo {
        /**
         * Static, so a test can set it before any geocoder exists; the default is an empty list.
         */
        static List<Address> addresses = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // Position and max are ignored, and the same list is returned every time.
            return addresses;
        }
    }
}
