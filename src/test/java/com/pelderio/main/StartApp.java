/*
 * Opens the public home screen in Robolectric's native graphics mode and waits until its feed list
 * has rows, then two more seconds. It then draws the window's decor view into a bitmap and saves
 * it as a PNG under target, printing the path.
 */
package com.pelderio.main;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** The start: launches the app's launcher screen against the stubs server and writes a PNG of what it shows. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        PublicHomeActivity home = Robolectric.buildActivity(PublicHomeActivity.class).setup().get();
        ListView list = home.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        long end = System.currentTimeMillis() + 2000;
        // waitFor polls until the deadline passes, giving image loads two seconds of wall-clock
        // time.
        waitFor(() -> System.currentTimeMillis() > end); // lets the pictures load
        System.out.println("Screen: " + screenshot(home, "PublicHomeActivity"));
    }

    static String screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size. A zero width or height makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Resolved against the working directory. If the target directory is missing,
        // FileOutputStream throws FileNotFoundException.
        File file = new File("target", name + ".png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
