package com.solmero.plugin;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The library's entry: installs plug-in packages into a host app, loads their classes and gives
 * their code a context.
 */
public class PluginHost {

    private final Context context;
    private final Map<String, PluginPackage> plugins = new HashMap<>();

    /**
     * @param context the host app's context
     */
    public PluginHost(Context context) {
        this.context = context;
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
        info.applicationInfo.sourceDir = apkPath;
        info.applicationInfo.publicSourceDir = apkPath;

        PluginPackage plugin = new PluginPackage();
        plugin.setId(id);
        plugin.setName(info.applicationInfo.loadLabel(pm).toString());
        plugin.setPackageInfo(info);
        ManifestReader.registerComponents(plugin, apkPath);
        plugin.setHost(this);
        plugin.loader = new PluginClassLoader(this, apkPath,
                context.getDir("plugins", Context.MODE_PRIVATE).getPath(), null,
                context.getClassLoader());
        Resources resources;
        try {
            resources = pm.getResourcesForApplication(info.applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException("No resources in " + apkPath, e);
        }
        plugin.setResources(resources);
        plugin.setAssets(resources.getAssets());
        plugin.setApplication(getApplication());
        plugins.put(id, plugin);
        return plugin;
    }

    public Class loadClass(PluginPackage plugin, String className) throws ClassNotFoundException {
        return plugin.loader.loadClass(className);
    }

    public Context createContext(PluginPackage plugin, Context base) {
        return new PluginContext(base, context, plugin);
    }
}
