/*
 * Installs plug-in APKs and runs their code inside the host app. install reads the archive's
 * package info, points its application info at the APK and builds a PluginPackage with its
 * components and intent filters, class loader, resources and application, keeping it in a map by
 * id. loadClass and createContext work on a package that install returned. A reporter, registered
 * on the application when the host is built, reads the same map and the listener set by
 * setActivityEventListener to report events for activities that an installed plug-in declares.
 */
package com.solmero.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The library's entry: installs plug-in packages into a host app, loads their classes, gives
 * their code a context and reports their activities' lifecycle.
 */
public class PluginHost {

    /**
     * The host app's context: it supplies the PackageManager, the private plugins directory, the
     * parent class loader and the Application.
     */
    private final Context context;
    /**
     * Installed plug-ins by id, written by install and searched by the lifecycle reporter on every
     * callback.
     */
    private final Map<String, PluginPackage> plugins = new HashMap<>();
    /**
     * Null until setActivityEventListener is called, and while it is null no events are reported.
     */
    private ActivityEventListener listener;

    /**
     * @param context the host app's context
     */
    public PluginHost(Context context) {
        this.context = context;
        // Each PluginHost registers its own reporter, so the callbacks start before any plug-in is
        // installed or any listener is set.
        getApplication().registerActivityLifecycleCallbacks(new LifecycleReporter());
    }

    private Application getApplication() {
        return (Application) context.getApplicationContext();
    }

    /**
     * Reads the plug-in APK at apkPath and keeps it under id, replacing any plug-in installed
     * under the same id.
     */
    public PluginPackage install(String id, String apkPath) throws IOException {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES
                | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS);
        if (info == null)
            throw new IOException("Not a package: " + apkPath);
        // loadLabel and getResourcesForApplication below open the archive through these two paths.
        info.applicationInfo.sourceDir = apkPath;
        info.applicationInfo.publicSourceDir = apkPath;

        PluginPackage plugin = new PluginPackage();
        plugin.setId(id);
        plugin.setName(info.applicationInfo.loadLabel(pm).toString());
        plugin.setPackageInfo(info);
        // This needs the PackageInfo set just above, because it looks up each component's info in
        // it, and it can throw an IOException for a bad manifest.
        ManifestReader.registerComponents(plugin, apkPath);
        plugin.setHost(this);
        plugin.loader = new PluginClassLoader(this, apkPath,
                context.getDir("plugins", Context.MODE_PRIVATE).getPath(), null,
                context.getClassLoader());
        // Resources are loaded from the plug-in's own APK through its application info.
        Resources resources;
        try {
            resources = pm.getResourcesForApplication(info.applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
            // The NameNotFoundException is wrapped so callers of install have one checked
            // exception to handle.
            throw new IOException("No resources in " + apkPath, e);
        }
        plugin.setResources(resources);
        plugin.setAssets(resources.getAssets());
        plugin.setApplication(getApplication());
        // The put comes last, so if any step above throws, a plug-in already installed under this
        // id stays in place.
        plugins.put(id, plugin);
        return plugin;
    }

    public Class<?> loadClass(PluginPackage plugin, String className) throws ClassNotFoundException {
        // plugin.loader is set only by install, so the plugin must come from install on a
        // PluginHost.
        return plugin.loader.loadClass(className);
    }

    public Context createContext(PluginPackage plugin, Context base) {
        return new PluginContext(base, context, plugin);
    }

    public void setActivityEventListener(ActivityEventListener listener) {
        this.listener = listener;
    }

    /**
     * Reports the lifecycle of activities that an installed plug-in declares to the listener.
     */
    private final class LifecycleReporter implements Application.ActivityLifecycleCallbacks {

        // Android has no restart callback: a start after a stop is a restart.
        private final Set<Activity> stopped = new HashSet<>();

        /**
         * Returns the id of the plug-in that declares the activity, or null when there is none
         * or no listener to report to.
         */
        private String pluginId(Activity activity) {
            // The search runs only when there is a listener. It matches the activity's runtime
            // class name against each plug-in's declared activities and returns the first plug-in
            // found, in HashMap order.
            if (listener == null)
                return null;
            for (PluginPackage plugin : plugins.values()) {
                if (plugin.findActivity(activity.getClass().getName()) != null)
                    return plugin.getId();
            }
            return null;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            String id = pluginId(activity);
            if (id != null)
                listener.onActivityCreate(id, activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // The activity leaves the stopped set before the plug-in check, so host activities are
            // tracked too. For a stop followed by a start, the listener gets onActivityRestart and
            // then onActivityStart.
            boolean restarted = stopped.remove(activity);
            String id = pluginId(activity);
            if (id == null)
                return;
            if (restarted)
                listener.onActivityRestart(id, activity);
            listener.onActivityStart(id, activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            String id = pluginId(activity);
            if (id != null)
                listener.onActivityResume(id, activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            String id = pluginId(activity);
            if (id != null)
                listener.onActivityPause(id, activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // The activity is added whether or not a plug-in declares it, so that its next start
            // is seen as a restart.
            stopped.add(activity);
            String id = pluginId(activity);
            if (id != null)
                listener.onActivityStop(id, activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // This drops an activity that was stopped and never started again, so the set does not
            // keep destroyed activities.
            stopped.remove(activity);
            String id = pluginId(activity);
            if (id != null)
                listener.onActivityDestroy(id, activity);
        }
    }
}
