/*
 * Tests PluginPackage directly, with no APK: the logo bits for enabled and visible, the rules for
 * registering resolve infos against the declared activities, and equality by id.
 */
package com.solmero.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginPackageTest {

    private static ActivityInfo activity(String name, int logo) {
        ActivityInfo info = new ActivityInfo();
        info.name = name;
        info.logo = logo;
        return info;
    }

    /**
     * Builds a registrable activity with one intent filter that holds one action and one category.
     */
    private static ResolveInfo resolveInfo(String name, String action, String category) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = activity(name, 0);
        info.filter = new IntentFilter(action);
        info.filter.addCategory(category);
        return info;
    }

    /**
     * A null activity is expected to read as disabled and visible. A logo of 1 reads as enabled
     * and hidden, while 0 and 2 read as disabled and visible.
     */
    @Test
    public void readsEnabledAndVisibleBitsOfTheLogo() {
        PluginPackage plugin = new PluginPackage();
        assertFalse(plugin.isEnabled(null));
        assertTrue(plugin.isVisible(null));
        assertFalse(plugin.isEnabled(activity("A", 0)));
        assertTrue(plugin.isVisible(activity("A", 0)));
        assertTrue(plugin.isEnabled(activity("A", 1)));
        assertFalse(plugin.isVisible(activity("A", 1)));
        assertFalse(plugin.isEnabled(activity("A", 2)));
        assertTrue(plugin.isVisible(activity("A", 2)));
    }

    @Test
    public void keepsTheFirstLauncherAndReplacesBySameName() {
        PluginPackage plugin = new PluginPackage();
        PackageInfo info = new PackageInfo();
        info.activities = new ActivityInfo[] {activity("A", 0), activity("B", 0)};
        plugin.setPackageInfo(info);
        ResolveInfo first = resolveInfo("A", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        plugin.registerResolveInfo(first);
        // A second launcher does not replace the first one. C is not declared, yet it is still
        // counted among the resolve infos below.
        plugin.registerResolveInfo(resolveInfo("C", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER));
        assertSame(first, plugin.getLauncherInfo());

        ResolveInfo again = resolveInfo("A", "open", Intent.CATEGORY_DEFAULT);
        // Registering A again replaces its earlier entry and filter. The list then holds A and C,
        // size 2, so the old "main" action no longer resolves.
        plugin.registerResolveInfo(again);
        assertSame(again.activityInfo, plugin.getActivityInfo("A"));
        assertSame(again.activityInfo, plugin.findActivityByAction("open"));
        assertNull(plugin.findActivityByAction(Intent.ACTION_VIEW));
        assertEquals(2, plugin.getResolveInfos().size());

        assertSame(info.activities[1], plugin.findActivity("B"));
        // B is declared but was never registered, so findActivity finds it while getActivityInfo
        // returns null.
        assertNull(plugin.getActivityInfo("B"));
        assertNull(plugin.findActivity("C"));

        // Setting new package info clears the registered resolve infos and the declared
        // activities.
        plugin.setPackageInfo(new PackageInfo()); // a plug-in with no activities
        assertTrue(plugin.getResolveInfos().isEmpty());
        assertNull(plugin.findActivity("A"));
    }

    @Test
    public void isIdentifiedByIdAlone() {
        // Two packages with null ids are equal, and once the ids match, a different name changes
        // neither equality nor the hash code.
        PluginPackage a = new PluginPackage();
        PluginPackage b = new PluginPackage();
        assertEquals(a, b);
        a.setId("demo");
        assertNotEquals(a, b);
        b.setId("demo");
        b.setName("other");
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
    }
}
