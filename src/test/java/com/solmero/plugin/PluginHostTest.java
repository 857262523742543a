/*
 * Robolectric tests that install the test APK. They check the package data and the component
 * registration, the refusal of a non-package file, class loading through the parent, the split of
 * identity in a plug-in context, and lifecycle reports for plug-in activities only.
 */
package com.solmero.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;

import com.solmero.dla.AboutActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginHostTest {

    /** Made from src/test/plugin/AndroidManifest.xml by aapt during the build. */
    static final String APK = "target/test-plugin.apk";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each test gets a new host, so a reporter is registered on the shared application for every
     * test.
     */
    private final PluginHost host = new PluginHost(app);

    @Test
    public void installReadsThePlugin() throws IOException {
        PluginPackage plugin = host.install("demo", APK);
        assertEquals("demo", plugin.getId());
        assertEquals("com.solmero.dla", plugin.getPackageName());
        assertEquals("Demo plug-in", plugin.getName());
        // The manifest declares three activities: MainActivity, AboutActivity and Settings.
        assertEquals(3, plugin.getPackageInfo().activities.length);
        assertNotNull(plugin.findActivity("com.solmero.dla.AboutActivity"));
        assertNotNull(plugin.findService("com.solmero.dla.SyncService"));
        assertNotNull(plugin.findReceiver("com.solmero.dla.BootReceiver"));
        assertSame(plugin.getResources().getAssets(), plugin.getAssets());
        assertSame(host, plugin.getHost());
        assertSame(app, plugin.getApplication());
    }

    @Test
    public void installRegistersComponentsWithTheirIntentFilters() throws IOException {
        PluginPackage plugin = host.install("demo", APK);
        // The launcher is the activity whose registered filter carries the main action and the
        // launcher category.
        assertEquals("com.solmero.dla.MainActivity", plugin.getLauncherInfo().activityInfo.name);
        ActivityInfo about = plugin.findActivity("com.solmero.dla.AboutActivity");
        // AboutActivity's actions all sit in one merged filter, so both ABOUT and HELP resolve to
        // the same ActivityInfo object.
        assertSame(about, plugin.findActivityByAction("com.solmero.dla.ABOUT"));
        assertSame(about, plugin.findActivityByAction("com.solmero.dla.HELP"));
        assertNull(plugin.findActivityByAction("com.solmero.dla.NOBODY"));
        assertSame(about, plugin.getActivityInfo("com.solmero.dla.AboutActivity"));
        // Settings has no intent filter but is still registered, with a null filter, so
        // getActivityInfo finds it.
        assertSame(plugin.findActivity("com.solmero.dla.Settings"),
                plugin.getActivityInfo("com.solmero.dla.Settings"));
        assertNotNull(plugin.getActivityInfo("com.solmero.dla.Settings"));
    }

    @Test
    public void installRefusesAFileThatIsNoPackage() throws IOException {
        // The text file is not an archive that PackageManager can read, so install must throw, and
        // the message must name the path.
        File file = File.createTempFile("plain", ".apk");
        Files.writeString(file.toPath(), "not a package");
        IOException e = assertThrows(IOException.class, () -> host.install("demo", file.getPath()));
        assertTrue(e.getMessage().contains(file.getPath()));
    }

    @Test
    public void loadClassAsksTheParentButNotForTheAboutActivity() throws Exception {
        PluginPackage plugin = host.install("demo", APK);
        // Host classes are expected to come from the parent loader, so they are the same Class
        // object.
        assertSame(PluginPackage.class, host.loadClass(plugin, PluginPackage.class.getName()));
        // AboutActivity is on the test class path, yet loading it through the plug-in is expected
        // to fail.
        assertThrows(ClassNotFoundException.class,
                () -> host.loadClass(plugin, AboutActivity.class.getName()));
    }

    @Test
    public void createContextTakesIdentityFromTheHostAndTheRestFromTheBase() throws IOException {
        PluginPackage plugin = host.install("demo", APK);
        File noBackup = new File("no-backup");
        // The base overrides two methods, so each assertion shows which context answered: the
        // host's or the base's.
        Context base = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "base.package";
            }

            @Override
            public File getNoBackupFilesDir() {
                return noBackup;
            }
        };
        Context context = host.createContext(plugin, base);
        // The package name, resources and application context come from the host app, and the
        // no-backup directory comes from the base.
        assertEquals(app.getPackageName(), context.getPackageName());
        assertSame(app.getResources(), context.getResources());
        assertSame(app, context.getApplicationContext());
        assertSame(noBackup, context.getNoBackupFilesDir());
    }

    @Test
    public void reportsTheLifecycleOfPluginActivitiesOnly() throws IOException {
        host.install("demo", APK);
        List<String> events = new ArrayList<>();
        // The proxy records each listener call as its method name plus its first argument, the
        // plug-in id, in the order the calls arrive.
        host.setActivityEventListener((ActivityEventListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[] {ActivityEventListener.class},
                (proxy, method, args) -> {
                    events.add(method.getName() + " " + args[0]);
                    return null;
                }));
        // The plug-in declares AboutActivity, so its whole life is reported, with a restart before
        // the second start. A plain Activity is not declared, so it adds no events.
        Robolectric.buildActivity(AboutActivity.class)
                .setup().pause().stop().restart().resume().pause().stop().destroy();
        Robolectric.buildActivity(Activity.class).setup().pause().stop().restart().destroy();
        assertEquals(Arrays.asList("onActivityCreate demo", "onActivityStart demo",
                "onActivityResume demo", "onActivityPause demo", "onActivityStop demo",
                "onActivityRestart demo", "onActivityStart demo", "onActivityResume demo",
                "onActivityPause demo", "onActivityStop demo", "onActivityDestroy demo"), events);
    }
}
