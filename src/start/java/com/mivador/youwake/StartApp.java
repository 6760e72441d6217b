/*
 * Builds the scene in a fixed order. First the replacement server starts and its root URL is set
 * as a system property, then the package signature is set, then two rows are inserted. Only after
 * that is the list built, so its first load finds the rows. Once the main looper has drained
 * pending work, each row's time, title, days and switch state are printed, and the decor view is
 * drawn into a bitmap.
 */
package com.mivador.youwake;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Files;

import youtubereplacement.YouTubeReplacement;

/**
 * The app's start in Robolectric, its host here: two alarms stored by an earlier use, then the
 * launcher activity listAlarms created from the real manifest and resources, with the YouTube
 * replacement running. Prints what the list shows and saves it to target/listAlarms.png.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        YouTubeReplacement replacement = new YouTubeReplacement(0);
        // The property is set before the list is created, so any lookup made during setup uses the
        // replacement's address.
        System.setProperty(youtubeConnector.ROOT_URL_SETTING, replacement.rootUrl());
        Application app = RuntimeEnvironment.getApplication();
        // A device signs every app; the API-key searches hash that certificate.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { new Signature("0123456789abcdef") };
        // One image file serves as the stored thumbnail bytes for both rows, while each row's
        // thumbURL points at its own path on the replacement.
        byte[] thumb = Files.readAllBytes(YouTubeReplacement.FOLDER.resolve("thumbnail.png"));
        DBAlarmAssistant db = new DBAlarmAssistant(app);
        // This row rings Monday to Friday at 07:00 and is enabled. The boolean flags run Monday to
        // Sunday, then enable, then repeat.
        db.insertAlarm("Morning birds 1", "morning0001", replacement.rootUrl() + "thumbnail/morning0001.png", thumb,
                7, 0, true, true, true, true, true, false, false, true, false);
        // This row rings Saturday and Sunday at 09:30 and is disabled.
        db.insertAlarm("Sunrise drums", "sunrise0001", replacement.rootUrl() + "thumbnail/sunrise0001.png", thumb,
                9, 30, false, false, false, false, false, true, true, false, false);

        listAlarms list = Robolectric.buildActivity(listAlarms.class).setup().get();
        // Running the looper's queued work here ensures that anything posted during setup has run
        // before the rows are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View screen = list.getWindow().getDecorView();
        System.out.println("Screen: " + list.getTitle() + ", button '" + ((TextView) list.findViewById(R.id.add)).getText() + "'");
        ViewGroup rows = (ViewGroup) list.findViewById(R.id.list_alarms);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            System.out.println("  " + text(row, R.id.time) + "  " + text(row, R.id.title) + " |" + text(row, R.id.textdays)
                    + " | " + (((Switch) row.findViewById(R.id.switchEnable)).isChecked() ? "on" : "off"));
        }
        // setup has already laid out the decor view, so its width and height size the bitmap. The
        // NATIVE graphics mode makes draw produce real pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/listAlarms.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: target/listAlarms.png");
        replacement.stop();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
