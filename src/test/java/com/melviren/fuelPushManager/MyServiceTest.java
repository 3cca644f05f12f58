/*
 * These tests drive MyService under Robolectric and check the six timers it keeps in the
 * "TimeToNotify" preferences, the notifications it posts and when it stops itself. Each test seeds
 * the timers with Game.store and starts the service through start(). It then advances the paused
 * main looper one second at a time with tick(), reading the timers back through saved() or the
 * notification manager's shadow.
 */
package com.melviren.fuelPushManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import game.Game;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
	final Context context = RuntimeEnvironment.getApplication();

	ServiceController<MyService> start() {
		// The service is created and then started with flags 0 and start id 1, the same two steps
		// the system takes.
		return Robolectric.buildService(MyService.class).create().startCommand(0, 1);
	}

	void tick() {
		// Runs every main-looper task due within the next second, so one call counts as one tick
		// of the service's timers.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	int[] saved() {
		SharedPreferences settings = context.getSharedPreferences("TimeToNotify", 0);
		// Values are read in Game.KEYS order, the same order Game.store writes them, so array
		// positions match the store arguments; a missing key reads as 0.
		int[] values = new int[Game.KEYS.length];
		for (int i = 0; i < values.length; i++)
			values[i] = settings.getInt(Game.KEYS[i], 0);
		return values;
	}

	@Test
	public void countsDownSavesEachSecondAndResumesFromSavedValues() throws Exception {
		// These two lines check the package name and that the manifest declares the service;
		// getServiceInfo throws if it does not, hence the throws clause.
		assertEquals("com.melviren.fuelPushManager", context.getPackageName());
		context.getPackageManager().getServiceInfo(new ComponentName(context, MyService.class), 0);
		Game.store(context, 9000, 8, 7, 6, 5, 4);
		ServiceController<MyService> first = start();
		tick();
		// Energy is in milliseconds and drops 1000 per tick (9000 to 8000), while the other five
		// drop by 1.
		assertArrayEquals(new int[] {8000, 7, 6, 5, 4, 3}, saved());
		tick();
		assertArrayEquals(new int[] {7000, 6, 5, 4, 3, 2}, saved());
		// the system kills the first one; the one it recreates goes on from the stored values
		first.get().stopTimer();
		first.destroy();
		start();
		tick();
		assertArrayEquals(new int[] {6000, 5, 4, 3, 2, 1}, saved());
	}

	@Test
	public void eachTimerNotifiesOnceOnTheTickItRunsOut() {
		String[][] pushes = {
				{"Energy is Full", "Your Energy is full. Time to get escape from scary cave."},
				{"Come Back!", "Come on. You are very close to escape."},
				{"Your purchase is complete", "Your purchase is complete"},
				{"Your upgrade is complete", "Your upgrade is complete"},
				{"Weekly competition has ended", "Click to Claim Your Rewards"},
				{"Monthly competition has ended", "Click to Claim Your Rewards"}};
		String game = "com.gs.scarycave.stealthescape";
		Game.install(context, game);
		// energy is at 0 after tick 1 and at -1000 after tick 2; the others reach -1 on ticks 1, 3, 4, 5, 6
		Game.store(context, 1000, 0, 2, 3, 4, 5);
		start();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id n belongs to KEYS[n-1] and pushes[n-1]. Per the comment above, tick 1
		// posts id 2 and tick 2 posts id 1, while the final 0 expects no post on tick 7, so no
		// timer notifies twice.
		for (int id : new int[] {2, 1, 3, 4, 5, 6, 0}) {
			tick();
			List<Notification> posted = shadowOf(manager).getAllNotifications();
			assertEquals(id == 0 ? 0 : 1, posted.size());
			if (id == 0)
				continue;
			Notification notification = shadowOf(manager).getNotification(id);
			assertEquals(pushes[id - 1][0], notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			assertEquals(pushes[id - 1][1], notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			assertEquals(android.R.drawable.star_on, notification.icon);
			assertEquals(game, shadowOf(notification.contentIntent).getSavedIntent().getPackage());
			assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
			assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, notification.defaults);
			// Clearing after each check means the next size check sees only that tick's post.
			manager.cancelAll();
		}
	}

	@Test
	public void stopServiceZeroesTheTimersAndStops() {
		Game.store(context, 5000, 5, 5, 5, 5, 5);
		ServiceController<MyService> controller = start();
		tick();
		// The flag is static and is read on the following tick, which is expected to zero all six
		// timers, clear isServiceActive and call stopSelf.
		MyService.StopService = true;
		tick();
		assertArrayEquals(new int[6], saved());
		assertFalse(MyService.isServiceActive);
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		// Duration.ZERO means nothing is left queued on the main looper.
		assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void stopsOnlyOnTheTickAfterTheLastTimerLeavesItsWindow() {
		// The instance is built only to read PackageName, so the installed package is the one the
		// service targets.
		Game.install(context, new MyService().PackageName);
		for (int late = 0; late < 6; late++) {
			int[] timers = {-2000, -2, -2, -2, -2, -2};
			// For example, late = 3 gives {-2000, -2, -2, 0, -2, -2}: only that one timer crosses
			// below 0 on tick 1, and the service must stop on tick 2, not before.
			timers[late] = 0;
			Game.store(context, timers);
			ServiceController<MyService> controller = start();
			tick();
			assertFalse(shadowOf(controller.get()).isStoppedBySelf());
			tick();
			assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		}
	}
}
