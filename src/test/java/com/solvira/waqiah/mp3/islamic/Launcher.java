package com.solvira.waqiah.mp3.islamic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app in its host, Robolectric: opens the launcher activity, lets the playlist arrive,
 * prints the rows of the list and saves the window as target/audio36253.png. Not part of the
 * default test run; README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws IOException {
        final Host host = new Host();
        final Audio36253 activity = host.launch().visible().get();
        host.until(() -> activity.getListAdapter() != null && activity.getListAdapter().getCount() > 0);
        final ListAdapter rows = activity.getListAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            final AudioItem item = (AudioItem)rows.getItem(i);
            System.out.println((i + 1) + ". " + item.getTitle() + " - " + item.getDescription());
        }
        final View window = activity.getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/audio36253.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved the screen as target/audio36253.png");
    }
}
