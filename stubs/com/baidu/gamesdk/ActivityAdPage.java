// Stand-in for the Baidu game SDK's ad page: it shows no ad, logs the lifecycle calls it gets
// (tag "ActivityAdPage", with the page itself) and close() does what the user's tap on close does.
package com.baidu.gamesdk;

import android.app.Activity;
import android.util.Log;

public class ActivityAdPage {

	public interface Listener {
		void onClose();
	}

	private final Listener listener;

	public ActivityAdPage(Activity activity, Listener listener) {
		this.listener = listener;
		Log.d("ActivityAdPage", this + " created");
	}

	public void onResume() {
		Log.d("ActivityAdPage", this + " onResume");
	}

	public void onPause() {
		Log.d("ActivityAdPage", this + " onPause");
	}

	public void onStop() {
		Log.d("ActivityAdPage", this + " onStop");
	}

	public void onDestroy() {
		Log.d("ActivityAdPage", this + " onDestroy");
	}

	public void close() {
		listener.onClose();
	}
}
