/*
 * Starts the app from the launcher intent that the package manager reports and grants the splash
 * screen's permission request. It then follows the activity that the splash starts, saves a
 * picture of that screen and checks that it is the login screen.
 */
package com.app.gdca;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;

import java.io.File;

/** The app started as Android starts it: the manifest's launcher activity, which opens the login screen. */
public class LaunchTest extends AppTest {
    @Test
    public void launcherOpensLogin() throws Exception {
        // The intent comes from the manifest's launcher entry, so a change there fails the
        // class-name check below.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity splash = start(ActivitySplash.class, launch);
        assertEquals(ActivitySplash.class.getName(), launch.getComponent().getClassName());
        // The splash asks for its permissions; the user grants them.
        grantPermissions();
        // Calling the callback directly delivers the answer the permission dialog would give, with
        // four grants.
        splash.onRequestPermissionsResult(ActivitySplash.REQUEST_ID_MULTIPLE_PERMISSIONS, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                        PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Activity screen = follow(splash);
        // The gdca.png system property can override the picture path; otherwise it is
        // target/screen.png, relative to the working directory.
        File png = savePng(screen, new File(System.getProperty("gdca.png", "target/screen.png")));
        System.out.println("Reached screen: " + screen.getClass().getSimpleName() + " (picture: " + png + ")");
        assertEquals(ActivityLogin.class, screen.getClass());
    }
}
