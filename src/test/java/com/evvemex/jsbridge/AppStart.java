/*
 * Robolectric run of the app's start: starts AppServer in a temporary directory with a menu
 * config, builds LauncherActivity, captures and accepts the protocol dialog, waits for the
 * launcher to start the next activity and builds it from the started Intent. For each screen, show
 * lays the root view out if needed, prints its view tree through print and writes a PNG of it to
 * target/start-<name>.png; the server is stopped even when a step fails.
 */
package com.evvemex.jsbridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.evvemex.jsbridge.page.LauncherActivity;
import com.evvemex.jsbridge.server.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The start: runs the launcher with the server stand-in on this machine, goes through the protocol
 * dialog to the main page, prints each screen's views and saves a screenshot of each under target/.
 * Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        File dir = Files.createTempDirectory("app-server").toFile();
        AppServer server = AppServer.start(dir);
        // The system property config names a JSON file to serve instead; without it the built-in
        // reply holds a config string that is itself a JSON array of two tabs, hence the double
        // escaping.
        String config = System.getProperty("config");
        server.setConfig(config != null ? new String(Files.readAllBytes(new File(config).toPath()), "UTF-8")
                : "{\"config\":\"[{\\\"title\\\":\\\"首页\\\",\\\"url\\\":\\\"http://127.0.0.1:8765/home.html\\\"},"
                + "{\\\"title\\\":\\\"消息\\\",\\\"url\\\":\\\"http://127.0.0.1:8765/messages.html\\\"}]\"}");
        try {
            ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
            Dialog protocol = ShadowDialog.getLatestDialog();
            show("1-protocol", protocol.getWindow().getDecorView());
            // After this click the loop below waits for the launcher to start its next activity.
            protocol.findViewById(R.id.yes).performClick();
            Intent main = null;
            // Polls at most 250 times, 20 ms apart (about 5 seconds), calling PageDriver.idle each
            // round so the request's answer can reach openMain; if nothing starts, main stays null
            // and the next step fails with a NullPointerException.
            for (int i = 0; i < 250 && main == null; i++) {
                PageDriver.idle();
                Thread.sleep(20);
                main = shadowOf(launcher.get()).getNextStartedActivity();
            }
            // The Intent only names the class, so the page is built by reflection and given that
            // Intent, which carries the menu extra.
            Activity page = Robolectric.buildActivity(Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main).setup().get();
            show("2-main", page.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    private static void show(String name, View root) throws Exception {
        int width = root.getResources().getDisplayMetrics().widthPixels;
        int height = root.getResources().getDisplayMetrics().heightPixels;
        // A dialog's decor view may not be laid out yet; measuring it at most the screen size
        // gives it a size, because createBitmap needs a width and height above zero.
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        System.out.println("== " + name);
        print(root, "  ");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Painting white first makes transparent areas show white in the PNG.
        bitmap.eraseColor(Color.WHITE);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // Only positive ids whose top byte is 0x7f are looked up by resource name; any other view
        // prints without an id.
        String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : "";
        // TextViews show their text in quotes and WebViews their URL; other views show neither.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\""
                : view instanceof WebView ? " " + ((WebView) view).getUrl() : "";
        String visibility = view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " (gone)" : " (invisible)";
        // A view with no named id and no text is not printed, yet its children still are, one
        // indent level deeper.
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text + visibility);
        }
        // GONE subtrees are skipped entirely, while INVISIBLE ones are still walked.
        if (view instanceof ViewGroup && view.getVisibility() != View.GONE) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
