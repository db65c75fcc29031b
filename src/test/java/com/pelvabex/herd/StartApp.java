package com.pelvabex.herd;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (README): starts the launcher activity as a user would and shows its screen.
 * Its name keeps it out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppRun.start();
        Intent launch = AppRun.app().getPackageManager().getLaunchIntentForPackage(AppRun.app().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        AppRun.settle(1500);
        System.out.println("On screen (" + launcher.getSimpleName() + "):");
        for (String text : AppRun.texts(activity.getWindow().getDecorView()))
            System.out.println("  " + text);
        File shot = new File("target/start.png");
        AppRun.screenshot(activity, shot);
        System.out.println("Screenshot: " + shot.getAbsolutePath());
    }
}
