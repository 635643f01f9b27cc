/*
 * Tests the push schedule. MainActivity.push writes a JSON array to notify.txt in the app's data
 * folder and starts PushService. On create, the service reads that file into PushItems, each with
 * an id, a nextTime and, for repeats, a delta. runTask posts every item that is due, moves each
 * repeat on by its delta and drops each one-shot. The file is deleted before and after each test,
 * so every test starts with no schedule.
 */
package com.valretro.xfsn.BD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

	/**
	 * One day in milliseconds: 86,400,000.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	/**
	 * The app's data folder, under its package name.
	 */
	private final File notify = new File("/data/data/com.valretro.xfsn.BD/notify.txt");

	@Before
	public void setUp() {
		// Android makes the app's folder at install; a schedule left by an earlier run goes.
		notify.getParentFile().mkdirs();
		notify.delete();
	}

	@After
	public void tearDown() {
		notify.delete();
	}

	/** Creates and starts the service once its own minute poll has gone to sleep. */
	private static PushService startService() throws Exception {
		// Threads are listed before create, so the wait below covers only the "getPushMessage"
		// thread this service starts. Once that thread is in TIMED_WAITING it is asleep between
		// polls, so it cannot run alongside the test's own runTask.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		PushService service = Robolectric.buildService(PushService.class).create().get();
		for (Thread t : Thread.getAllStackTraces().keySet())
			while (!before.contains(t) && t.getName().equals("getPushMessage") && t.getState() != Thread.State.TIMED_WAITING)
				Thread.sleep(10);
		// Called directly with an empty intent, flags 0 and start id 1.
		service.onStartCommand(new Intent(), 0, 1);
		return service;
	}

	private static String at(String pattern, long time) {
		// Uses the default time zone, the same one Calendar uses in the checks below.
		return new SimpleDateFormat(pattern).format(new Date(time));
	}

	private static ShadowNotificationManager notifications() {
		Context context = RuntimeEnvironment.getApplication();
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void pushWritesScheduleAndStartsService() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.push("[{\"id\":1}]");
		// The second push replaces the first, so the file ends up holding only the second array on
		// a single line.
		activity.push("[{\"id\":2,\"type\":\"1\",\"title\":\"t\",\"text\":\"x\",\"time\":\"120000\"}]");

		assertEquals(List.of("[{\"id\":2,\"type\":\"1\",\"title\":\"t\",\"text\":\"x\",\"time\":\"120000\"}]"),
				Files.readAllLines(notify.toPath(), StandardCharsets.UTF_8));
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(PushService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void dueDailyItemPostsNotificationAndMovesOnADay() throws Exception {
		Files.write(notify.toPath(), ("[{\"id\":7,\"type\":\"1\",\"title\":\"Daily\",\"text\":\"Come back\",\"time\":\""
				+ at("HHmmss", System.currentTimeMillis() + 3600 * 1000L) + "\"}]\n").getBytes(StandardCharsets.UTF_8));
		PushService service = startService();
		PushService.PushItem item = service.PushItems.get(0);
		long due = System.currentTimeMillis() - 1;
		item.nextTime = due;

		service.runTask();

		// The item's JSON id is 7, but it is posted as notification 1: loaded items are numbered
		// from 1 in load order.
		Notification n = notifications().getNotification(1);
		assertEquals("Daily", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Come back", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("您有一条新消息", n.tickerText.toString());
		assertEquals(R.drawable.ic_launcher, n.getSmallIcon().getResId());
		assertEquals(MainActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// The next time is the old nextTime plus one delta, not the current time plus one.
		assertEquals(due + DAY, item.nextTime);
	}

	@Test
	public void scheduleRulesForDailyWeeklyAndOneShot() throws Exception {
		long now = System.currentTimeMillis();
		String daily = at("HHmmss", now - 3600 * 1000L);
		String once = at("yyyyMMddHHmmss", now + DAY);
		// Five entries load as four items. The daily one, set an hour ago, moves to tomorrow.
		// Weekly days 1 and 3 become separate Monday and Wednesday items, and day 9 is dropped.
		// The one-shot in 2020 is past, and the last entry has no id, so both are dropped.
		Files.write(notify.toPath(), ("[{\"id\":9,\"type\":\"1\",\"title\":\"d\",\"text\":\"daily\",\"time\":\"" + daily + "\"},"
				+ "{\"id\":9,\"type\":\"1\",\"title\":\"w\",\"text\":\"weekly\",\"time\":\"120000\",\"days\":[1,3,9]},"
				+ "{\"id\":9,\"type\":\"2\",\"title\":\"p\",\"text\":\"past\",\"time\":\"20200101120000\"},"
				+ "{\"id\":9,\"type\":\"2\",\"title\":\"o\",\"text\":\"once\",\"time\":\"" + once + "\"},"
				+ "{\"type\":\"2\",\"title\":\"n\",\"text\":\"no id\",\"time\":\"" + once + "\"}]\n")
				.getBytes(StandardCharsets.UTF_8));
		PushService service = startService();
		List<PushService.PushItem> items = service.PushItems;

		assertEquals(4, items.size());
		// Index 0 is unused. Day 1 maps to Calendar.MONDAY and day 3 to WEDNESDAY.
		int[] weekdays = { 0, Calendar.MONDAY, Calendar.WEDNESDAY };
		String[] texts = { "daily", "weekly", "weekly", "once" };
		for (int i = 0; i < 4; i++) {
			PushService.PushItem item = items.get(i);
			assertEquals(i + 1, item.id);
			assertEquals(texts[i], item.text);
			assertTrue(item.nextTime > now);
			if (i < 3) {
				assertEquals(i == 0 ? DAY : 7 * DAY, item.delta);
				// Each repeat's first time falls within one delta of now: the next occurrence,
				// never one further out.
				assertTrue(item.nextTime <= now + item.delta);
			}
		}
		assertEquals(daily, at("HHmmss", items.get(0).nextTime));
		for (int i = 1; i < 3; i++) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(items.get(i).nextTime);
			assertEquals(weekdays[i], c.get(Calendar.DAY_OF_WEEK));
			assertEquals("120000", at("HHmmss", items.get(i).nextTime));
		}
		assertEquals(once, at("yyyyMMddHHmmss", items.get(3).nextTime));

		// All due: each posts under its id, repeats move on, the one-shot is gone.
		long due = System.currentTimeMillis() - 1;
		for (PushService.PushItem item : items)
			item.nextTime = due;
		service.runTask();
		// Four notifications are posted under ids 1 to 4. The one-shot (id 4) is removed, leaving
		// three items.
		assertEquals(4, notifications().size());
		assertEquals("once", notifications().getNotification(4).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(3, items.size());
		assertEquals(due + DAY, items.get(0).nextTime);
		assertEquals(due + 7 * DAY, items.get(1).nextTime);
		assertEquals(due + 7 * DAY, items.get(2).nextTime);
	}

	@Test
	public void withoutScheduleHoldsNothingAndRestartsWhenDestroyed() throws Exception {
		PushService service = startService();
		// With no schedule file the list is never created.
		assertNull(service.PushItems);

		service.onDestroy();
		Application app = RuntimeEnvironment.getApplication();
		// Destroying the service starts it again.
		assertEquals(PushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
