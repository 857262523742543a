/*
 * Callback interface for activity lifecycle events. Each of the seven callbacks (create, start,
 * resume, pause, stop, destroy, restart) receives a string id along with the Activity concerned.
 */
package com.solmero.plugin;

import android.app.Activity;

/**
 * Receives activity event notifications from the plug-in framework.
 */
public interface ActivityEventListener {

    public void onActivityCreate(String id, Activity activity);

    public void onActivityStart(String id, Activity activity);

    public void onActivityResume(String id, Activity activity);

    public void onActivityPause(String id, Activity activity);

    public void onActivityStop(String id, Activity activity);

    public void onActivityDestroy(String id, Activity activity);

    void onActivityRestart(String id, Activity activity);
}
