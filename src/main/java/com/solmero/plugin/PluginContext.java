/*
 * A ContextThemeWrapper over a caller-supplied base context that answers application, asset,
 * resource, file-directory, package and package-manager queries from a separate host context
 * instead. Any call not overridden here falls through to the base context. No theme is ever
 * supplied.
 */
package com.solmero.plugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;

import java.io.File;

class PluginContext extends ContextThemeWrapper {

    private Context hostContext;
    private PluginPackage plugin;

    /**
     * attachBaseContext may run only once per wrapper, so the base is fixed here. Only the
     * overridden methods below reach hostContext.
     */
    public PluginContext(Context baseContext, Context hostContext, PluginPackage plugin) {
        attachBaseContext(baseContext);
        this.plugin = plugin;
        this.hostContext = hostContext;
    }

    @Override
    public Context getApplicationContext() {
        return hostContext.getApplicationContext();
    }

    @Override
    public ApplicationInfo getApplicationInfo() {
        return hostContext.getApplicationInfo();
    }

    @Override
    public AssetManager getAssets() {
        return hostContext.getAssets();
    }

    @Override
    public File getCacheDir() {
        return hostContext.getCacheDir();
    }

    @Override
    public File getFilesDir() {
        return hostContext.getFilesDir();
    }

    @Override
    public String getPackageCodePath() {
        return hostContext.getPackageCodePath();
    }

    @Override
    public PackageManager getPackageManager() {
        return hostContext.getPackageManager();
    }

    @Override
    public String getPackageName() {
        return hostContext.getPackageName();
    }

    @Override
    public String getPackageResourcePath() {
        return hostContext.getPackageResourcePath();
    }

    @Override
    public Resources getResources() {
        return hostContext.getResources();
    }

    @Override
    public Resources.Theme getTheme() {
        // Always null, so anything reading theme attributes through this context gets no theme
        // back.
        return null;
    }
}
