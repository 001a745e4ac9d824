package com.zalsalin.looklook.dialog;

import android.app.Activity;

/**
 * A screen of the wider app that this code does not hold; declared so the diary screen can start it.
 */
public class ShareDialog extends Activity {
}
