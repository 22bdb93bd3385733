/*
 * The start command (see README): launches the launcher Activity under Robolectric, the host here,
 * against the panel stand-in, first as a TV shows it, then in the phone layout; prints each screen's
 * visible text and saves a PNG of it under target/screens/.
 */
package com.rennozo.five;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.rennozo.five.stubs.Host;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test @Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
    public void tv() throws Exception {
        Host.prepare(true);
        show("tv", Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @Test @Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
    public void phone() throws Exception {
        Host.prepare(false);
        show("phone", Robolectric.buildActivity(PhoneActivity.class).setup().get());
    }

    static void show(String name, Activity activity) throws Exception {
        Host.settle(3000);
        View root = activity.getWindow().getDecorView();
        System.out.println("==== " + name + " (" + activity.getClass().getSimpleName() + ") ====\n" + Host.text(root));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("saved " + file.getAbsolutePath());
    }
}
