package com.valretro.xfsn.BD;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The start: does Unity's and Android's part and no more. Android launches MainActivity, then the
 * game's scripts call login(), generateOrder(-Dorder) and push(-Dpush), logout() and finish().
 * Every UnitySendMessage and every notification posted is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();

		activity.login();
		idle();

		String order = System.getProperty("order", "");
		if (!order.isEmpty()) {
			activity.generateOrder(order);
			idle();
		}

		String push = System.getProperty("push", "");
		if (!push.isEmpty()) {
			// Android makes the app's folder at install.
			new File("/data/data/" + activity.getPackageName()).mkdirs();
			activity.push(push);
			Intent started = shadowOf(activity).getNextStartedService();
			Robolectric.buildService(PushService.class, started).create().startCommand(0, 1);
			waitForNotifications();
		}

		activity.logout();
		idle();
		activity.finish();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Prints the notifications the service's own minute poll posts, waiting at most about 70 s. */
	private static void waitForNotifications() throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		ShadowNotificationManager manager = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
		Set<Integer> printed = new HashSet<Integer>();
		System.out.println("UnityHost: waiting for the service's next minute poll");
		for (int s = 0; s < 70 && printed.isEmpty(); s++) {
			Thread.sleep(1000);
			for (StatusBarNotification sbn : manager.getActiveNotifications()) {
				if (printed.add(sbn.getId())) {
					Notification n = sbn.getNotification();
					System.out.println("notification id=" + sbn.getId() + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
							+ " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
				}
			}
		}
	}
}
