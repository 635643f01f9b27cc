/*
 * Drives MainActivity under Robolectric against the stubbed Baidu SDK and Unity player, and checks
 * what it sends to each by reading their log lines back from ShadowLog. Each test gets a fresh
 * activity with the stub's sign-in and pay answers reset. After every activity call the test
 * drains the main looper, so queued work has run before the logs are read. Restart paths end in
 * System.exit, which restartOn turns into an exception so the JVM keeps running and the started
 * intent can be checked.
 */
package com.valretro.xfsn.BD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.baidu.gamesdk.ActivityAdPage;
import com.baidu.gamesdk.BDGameSDK;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		// The stub keeps these answers in static fields, so they are set again here rather than
		// carried over from an earlier test.
		BDGameSDK.setLoginAnswer(0);
		BDGameSDK.setPayAnswer(-30);
		// setup() takes the activity through create, start and resume, so the ad page has already
		// had onResume by the time a test starts.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Gives the message text of every entry logged under the tag, in logging order.
	 */
	static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			messages.add(item.msg);
		return messages;
	}

	/** What reached Unity, as "object\tmethod\tmessage". */
	static List<String> unity() {
		List<String> sent = new ArrayList<String>();
		// Other lines under the tag are skipped. The prefix is cut off, so an empty message still
		// leaves its trailing tab, as in "UI Root\tloginFailed\t".
		for (String msg : logs("Unity"))
			if (msg.startsWith("UnitySendMessage\t"))
				sent.add(msg.substring("UnitySendMessage\t".length()));
		return sent;
	}

	private ActivityAdPage adPage() throws Exception {
		// The stub logs each page with its own toString, so a test needs the exact instance to
		// match log lines to one page.
		Field field = MainActivity.class.getDeclaredField("mActivityAdPage");
		field.setAccessible(true);
		return (ActivityAdPage) field.get(activity);
	}

	/** Fires an SDK listener; gives the activity restart() started if it exited, else null. */
	private Intent restartOn(Runnable fire) {
		SecurityManager old = System.getSecurityManager();
		// checkExit turns System.exit(n) into a SecurityException "exit n". The empty
		// checkPermission allows every other action, including restoring the old manager in
		// finally.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			fire.run();
			// The listener returned without exiting, so no restart took place.
			return null;
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
			// The activity started just before the exit, which is the restart.
			return shadowOf(activity).getNextStartedActivity();
		} finally {
			System.setSecurityManager(old);
		}
	}

	private static void assertRestart(Intent started) {
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void startSetsUpSdkAndLifecycleReachesAdPage() throws Exception {
		// The expected text is the stub setting's toString with app ID 0 and the placeholder key.
		assertTrue(logs("BDGameSDK").contains("init appID=0 appKey=YOUR_BAIDU_APP_KEY domain=RELEASE orientation=LANDSCAPE"));
		ActivityAdPage page = adPage();
		assertTrue(logs("ActivityAdPage").contains(page + " onResume"));

		controller.pause().stop().destroy();
		assertTrue(logs("ActivityAdPage").containsAll(List.of(page + " onPause", page + " onStop", page + " onDestroy")));
		assertTrue(logs("BDGameSDK").contains("destroy"));

		activity.finish();
		assertTrue(logs("BDGameSDK").contains("closeFloatView"));
	}

	@Test
	public void loginSendsAccountAndShowsFloatView() throws Exception {
		activity.login();
		idle();

		// The split limit of 3 keeps any tabs inside the JSON message in the third part.
		String[] sent = unity().get(0).split("\t", 3);
		assertEquals("UI Root", sent[0]);
		assertEquals("loginSuccess", sent[1]);
		JSONObject obj = new JSONObject(sent[2]);
		assertEquals(BDGameSDK.getLoginUid(), obj.getString("uid"));
		assertEquals(BDGameSDK.getLoginAccessToken(), obj.getString("token"));
		// phoneinfo is brand, model and Android release joined by "|".
		assertEquals(Build.BRAND + "|" + Build.MODEL + "|" + Build.VERSION.RELEASE, obj.getString("phoneinfo"));
		assertTrue(logs("BDGameSDK").contains("showFloatView"));
	}

	@Test
	public void loginFailsOnEveryOtherAnswer() {
		// Each non-zero sign-in answer sends loginFailed with an empty message, and the float view
		// never appears.
		for (int code : new int[] { -20, -21, -1 }) {
			BDGameSDK.setLoginAnswer(code);
			activity.login();
			idle();
		}
		assertEquals(List.of("UI Root\tloginFailed\t", "UI Root\tloginFailed\t", "UI Root\tloginFailed\t"), unity());
		assertTrue(!logs("BDGameSDK").contains("showFloatView"));
	}

	@Test
	public void logoutSignsOut() {
		activity.login();
		activity.logout();
		idle();
		assertNull(BDGameSDK.getLoginUid());
	}

	@Test
	public void generateOrderPaysInCentsAndReportsUnpaid() {
		activity.generateOrder("{\"order\":\"A1\",\"extra\":\"e\",\"productName\":\"Gem\",\"productPrice\":\"12.5\"}");
		idle();
		// A price of "12.5" becomes 1250 cents at ratio 1. The stub's default answer of -30 is
		// reported to Unity as orderFailed with the order id.
		assertTrue(logs("BDGameSDK").contains("pay serial=A1 name=Gem cents=1250 ratio=1 ext=e -> -30"));
		assertEquals(List.of("UI Root\torderFailed\tA1"), unity());
	}

	@Test
	public void missingKeyStopsTheReads() {
		activity.generateOrder("{\"order\":\"A3\",\"productName\":\"Gem\",\"productPrice\":\"5\"}");
		idle();
		// With "extra" missing, only the serial A3 arrives: the name and ext are empty and cents
		// stays 0, even though a name and a price were given.
		assertTrue(logs("BDGameSDK").contains("pay serial=A3 name= cents=0 ratio=1 ext= -> -30"));
	}

	@Test
	public void payAnswersReachUnityOnlyForPaidAndFailed() {
		// Answer 0 sends orderSuccess and -31 sends orderFailed. Answer -1 sends nothing, so B-1
		// is absent from the expected list.
		for (int code : new int[] { 0, -31, -1 }) {
			BDGameSDK.setPayAnswer(code);
			activity.generateOrder("{\"order\":\"B" + code + "\",\"extra\":\"\",\"productName\":\"Gem\",\"productPrice\":\"1\"}");
			idle();
		}
		assertEquals(List.of("UI Root\torderSuccess\tB0", "UI Root\torderFailed\tB-31"), unity());
	}

	@Test
	public void accountSwitchDestroysSdkAndRestarts() {
		assertRestart(restartOn(() -> BDGameSDK.fireChangeAccount(3)));
		assertTrue(logs("BDGameSDK").contains("destroy"));
	}

	@Test
	public void sessionInvalidRestartsOnlyForItsCodes() {
		for (int code : new int[] { 0, -20, -21 })
			assertRestart(restartOn(() -> BDGameSDK.fireSessionInvalid(code)));

		// The log is cleared so the check below shows that code -1 still destroys the SDK but does
		// not restart.
		ShadowLog.reset();
		assertNull(restartOn(() -> BDGameSDK.fireSessionInvalid(-1)));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(List.of("destroy"), logs("BDGameSDK"));
	}

	@Test
	public void adPageCloseToastsAndOnReturnMakesNewPage() throws Exception {
		ActivityAdPage old = adPage();
		// close() acts like a tap on the ad's close button.
		old.close();
		assertEquals("继续游戏", ShadowToast.getTextOfLatestToast());

		activity.onReturn();
		ActivityAdPage page = adPage();
		assertNotSame(old, page);
		controller.pause().resume().pause().stop().destroy();
		List<String> calls = logs("ActivityAdPage");
		assertTrue(calls.containsAll(List.of(page + " onPause", page + " onResume", page + " onStop", page + " onDestroy")));
		// Once onReturn has replaced the page, lifecycle calls reach only the new page.
		assertTrue(!calls.contains(old + " onPause"));
	}
}
