package net.garnetix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import net.garnetix.activity.GarnetixActivity;
import net.garnetix.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.StandInServer;

/**
 * The README's start command: opens the app from its launcher against the server named by the
 * garnetix.server property (a stand-in started here when it is unset), prints the texts of the screen
 * it reaches and saves a picture of it in target/screen.png. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // An already set garnetix.server is used as it is; otherwise a server is started in this
        // process.
        if (System.getProperty("garnetix.server") == null)
            System.setProperty("garnetix.server", StandInServer.start(0).url());
        Activity screen = Robolectric.buildActivity(StartActivity.class).setup().get();
        // StartActivity has finished after starting the main screen; that screen is then opened
        // and waited for until its splash hides.
        if (screen.isFinishing()) {
            GarnetixActivity main = AppTestBase.next(screen, GarnetixActivity.class);
            AppTestBase.waitFor("the main screen", () -> main.findViewById(R.id.container_splash).getVisibility() != View.VISIBLE);
            screen = main;
        }
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : AppTestBase.texts(root))
            System.out.println("  " + text);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; the target directory has to exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }
}
