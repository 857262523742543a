package com.solmero.dla;

import android.app.Activity;

/** An activity that the test plug-in declares, also on the host's class path. */
public class AboutActivity extends Activity {
}
