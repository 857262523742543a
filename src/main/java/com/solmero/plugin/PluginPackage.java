/*
 * Holds one plug-in package: its id, name and PackageInfo, plus runtime objects such as assets,
 * resources, application, host and class loader. Activity ResolveInfos are registered into a map
 * keyed by activity class name. The first registered filter that has both ACTION_MAIN and
 * CATEGORY_LAUNCHER becomes the launcher entry. Component lookups scan the PackageInfo arrays,
 * while action lookups scan the registered map. Identity depends on id alone. setPackageInfo must
 * be called before registerResolveInfo, because it replaces the map.
 */
package com.solmero.plugin;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Represents an installed android plug-in package.
 */
public class PluginPackage {

    PluginClassLoader loader;
    private String id;           //plugin id
    private String name;         //plugin name
    private PackageInfo packageInfo;
    private ResolveInfo launcherInfo;

    private transient AssetManager assets;
    private transient Resources resources;
    private transient Application application;

    /**
     * One entry per activity name; registering the same name again replaces the earlier
     * ResolveInfo.
     */
    private Map<String, ResolveInfo> resolveMap;
    private List<ResolveInfo> receivers;
    private List<ResolveInfo> services;
    private transient PluginHost host;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Throws NullPointerException until setPackageInfo has supplied a PackageInfo.
     */
    public String getPackageName() {
        return packageInfo.packageName;
    }

    public PackageInfo getPackageInfo() {
        return packageInfo;
    }

    public void setPackageInfo(PackageInfo pkgInfo) {
        packageInfo = pkgInfo;
        // Any resolve infos registered earlier are discarded, so call this before
        // registerResolveInfo.
        resolveMap = new HashMap<>(packageInfo.activities == null ? 0
                : packageInfo.activities.length);
    }

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application app) {
        application = app;
    }

    public AssetManager getAssets() {
        return assets;
    }

    public void setAssets(AssetManager assets) {
        this.assets = assets;
    }

    public Resources getResources() {
        return resources;
    }

    public void setResources(Resources resources) {
        this.resources = resources;
    }

    public PluginHost getHost() {
        return host;
    }

    public void setHost(PluginHost host) {
        this.host = host;
    }

    /**
     * Scans the declared activities by exact class name, so it also finds activities that were
     * never registered through registerResolveInfo.
     */
    ActivityInfo findActivity(String component) {
        if (packageInfo.activities == null)
            return null;
        for (ActivityInfo activity : packageInfo.activities) {
            if (activity.name.equals(component))
                return activity;
        }
        return null;
    }

    /**
     * Treats ActivityInfo.logo as bit flags, where bit 1 means enabled. For example, logo 3 is
     * enabled and visible, logo 1 is enabled but hidden, and logo 0 is disabled but visible.
     */
    public boolean isEnabled(ActivityInfo activity) {
        return activity == null ? false : hasFlag(getLogo(activity), 1);
    }

    /**
     * A null activity or a zero flag word counts as visible, so only a nonzero value without bit 2
     * hides the activity.
     */
    public boolean isVisible(ActivityInfo activity) {
        if (activity == null)
            return true;
        int f = getLogo(activity);
        if (f == 0)
            return true;
        return hasFlag(f, 2);
    }

    /**
     * Every bit in flag must be set, not just one of them.
     */
    private static boolean hasFlag(int f, int flag) {
        return ((f & flag) == flag);
    }

    /**
     * Static synchronized, so reads lock on the PluginPackage class and serialize across all
     * instances.
     */
    private static synchronized int getLogo(ActivityInfo activity) {
        return activity.logo;
    }

    public ResolveInfo getLauncherInfo() {
        return launcherInfo;
    }

    /**
     * Only registered activities are returned. If the package declares no activities at all, the
     * result is null even when the map has entries.
     */
    public ActivityInfo getActivityInfo(String component) {
        if (packageInfo.activities == null)
            return null;
        ResolveInfo info = resolveMap.get(component);
        return info == null ? null : info.activityInfo;
    }

    /**
     * HashMap order is unspecified, so when several activities declare the action, which one is
     * returned is not defined.
     */
    public ActivityInfo findActivityByAction(String action) {
        if (resolveMap == null || resolveMap.isEmpty())
            return null;
        for (Iterator<ResolveInfo> e = resolveMap.values().iterator(); e.hasNext(); ) {
            ResolveInfo info = e.next();
            if (info.filter == null)
                continue;
            if (info.filter.hasAction(action))
                return info.activityInfo;
        }
        return null;
    }

    /**
     * The list is created on first add. findService does not consult it and scans
     * packageInfo.services instead.
     */
    public void addService(ResolveInfo service) {
        if (services == null)
            services = new ArrayList<>();
        services.add(service);
    }

    public ServiceInfo findService(String component) {
        if (packageInfo.services == null)
            return null;
        for (ServiceInfo service : packageInfo.services) {
            if (service.name.equals(component))
                return service;
        }
        return null;
    }

    public void addReceiver(ResolveInfo receiver) {
        if (receivers == null) {
            receivers = new ArrayList<>();
        }
        receivers.add(receiver);
    }

    public ActivityInfo findReceiver(String component) {
        if (packageInfo.receivers == null)
            return null;
        for (ActivityInfo receiver : packageInfo.receivers) {
            if (receiver.name.equals(component))
                return receiver;
        }
        return null;
    }

    /**
     * Without a prior setPackageInfo, a 20-slot map is created here, but a later setPackageInfo
     * discards it. The launcher entry is set once and is never replaced by later matches.
     */
    public void registerResolveInfo(ResolveInfo info) {
        if (resolveMap == null)
            resolveMap = new HashMap<>(20);
        resolveMap.put(info.activityInfo.name, info);
        if (launcherInfo == null) {
            IntentFilter filter = info.filter;
            if ((filter != null)
                    && filter.hasAction(Intent.ACTION_MAIN)
                    && filter.hasCategory(Intent.CATEGORY_LAUNCHER))
                launcherInfo = info;
        }
    }

    public Collection<ResolveInfo> getResolveInfos() {
        // Returns a live view backed by the map, or null before any map exists.
        return resolveMap == null ? null : resolveMap.values();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PluginPackage other = (PluginPackage) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Derived from id alone to match equals: 31 + id.hashCode(), or 31 when id is null.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return super.toString() + "[ id=" + id + ", pkg="
                + getPackageName() + " ]";
    }

}
