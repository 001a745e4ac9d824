package cn.zipper.framwork.core;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

/**
 * The framework's activity: it handles its own messages and its views' clicks.
 */
public abstract class ZActivity extends Activity implements Handler.Callback, View.OnClickListener {
}
