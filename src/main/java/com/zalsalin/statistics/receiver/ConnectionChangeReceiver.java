/*
 * Keeps the last connectivity state in this receiver instance. Each broadcast becomes one type
 * callback, plus a recovery callback when it follows a period without network. The type callback
 * is picked by matching the network class string, and any unmatched class goes to onUnknown.
 */
package com.zalsalin.statistics.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalsalin.common.net.NetworkTypeUtility;

/**
 * Reports connectivity changes to its listener; onRecoverNet only when a network comes back
 * after there was none (the sticky broadcast replayed at each registration is no recovery).
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

	private static final int STATE_UNKNOWN = 0;
	private static final int STATE_NONE = 1;
	private static final int STATE_CONNECTED = 2;

	private OnNetWorkChangeListener mListener;
	private int mState = STATE_UNKNOWN;

	public ConnectionChangeReceiver() {
	}

	public boolean hasListener() {
		return mListener != null;
	}

	public void setListener(OnNetWorkChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		int last = mState;
		// Updated before the listener check, so state is tracked even while no listener is set and
		// the next transition is still judged correctly.
		mState = info != null && info.isConnected() ? STATE_CONNECTED : STATE_NONE;
		if (mListener == null) {
			return;
		}
		if (mState == STATE_NONE) {
			mListener.onNoAvailable();
			return;
		}
		String type = NetworkTypeUtility.getNetworkClass(null, context);
		if ("wifi".equals(type)) {
			mListener.onChangeWifi(type);
		} else if ("2G".equals(type)) {
			mListener.onChange2G(type);
		} else if ("3G".equals(type)) {
			mListener.onChange3G(type);
		} else if ("4G".equals(type)) {
			mListener.onChange4G(type);
		} else {
			mListener.onUnknown();
		}
		// last is STATE_UNKNOWN on the first broadcast, so that broadcast never counts as
		// recovery. Example: none then wifi calls onChangeWifi and then onRecoverNet; wifi then 4G
		// calls only onChange4G.
		if (last == STATE_NONE) {
			mListener.onRecoverNet(context, type);
		}
	}

	public interface OnNetWorkChangeListener {
		void onRecoverNet(Context ctx, String netType);

		void onChangeWifi(String curType);

		void onChange4G(String curType);

		void onChange2G(String curType);

		void onChange3G(String curType);

		void onUnknown();

		void onNoAvailable();
	}
}
