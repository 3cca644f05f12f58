// Stand-in for the game that bundles MyService (a host program, not rebuilt here). It installs the
// game's package, stores the timers, starts MyService under Robolectric and prints what it shows.
// Run: mvn -q test -Dtest=Game -Dtimers=2500,3,4,5,6,7 -Dseconds=10 [-DstopAt=5]
package game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import com.melviren.fuelPushManager.MyService;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class Game {
	public static final String[] KEYS = {"TimeInMilis", "ReminderCallDuration", "healthTimer",
			"dailyLeaderBoardTimer", "weaklyLeaderBoardTimer", "MonthlyLeaderBoardTimer"};

	/** Installs the game's package with an icon and a launcher activity. */
	public static void install(Context context, String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.icon = android.R.drawable.star_on;
		shadowOf(context.getPackageManager()).installPackage(info);
		ComponentName launcher = new ComponentName(packageName, packageName + ".MainActivity");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
	}

	/** Stores the six timers where MyService reads them. */
	public static void store(Context context, int... timers) {
		SharedPreferences.Editor editor = context.getSharedPreferences("TimeToNotify", 0).edit();
		for (int i = 0; i < KEYS.length; i++)
			editor.putInt(KEYS[i], timers[i]);
		editor.commit();
	}

	@Test
	public void run() {
		Context context = RuntimeEnvironment.getApplication();
		String timers = System.getProperty("timers", "2500,3,4,5,6,7");
		int seconds = Integer.getInteger("seconds", 10), stopAt = Integer.getInteger("stopAt", -1);
		ServiceController<MyService> controller = Robolectric.buildService(MyService.class);
		install(context, controller.get().PackageName);
		store(context, java.util.Arrays.stream(timers.split(",")).mapToInt(t -> Integer.parseInt(t.trim())).toArray());
		controller.create().startCommand(0, 1);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification[] shown = new Notification[7];
		for (int second = 1; second <= seconds; second++) {
			if (second == stopAt)
				MyService.StopService = true;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			SharedPreferences settings = context.getSharedPreferences("TimeToNotify", 0);
			StringBuilder line = new StringBuilder("second " + second + ":");
			for (String key : KEYS)
				line.append(' ').append(key).append('=').append(settings.getInt(key, 0));
			System.out.println(line + (shadowOf(controller.get()).isStoppedBySelf() ? " (service stopped)" : ""));
			for (int id = 1; id <= 6; id++) {
				Notification n = shadowOf(manager).getNotification(id);
				if (n != null && n != shown[id]) {
					shown[id] = n;
					System.out.println("  notification " + id + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
							+ " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " -> opens "
							+ shadowOf(n.contentIntent).getSavedIntent().getPackage());
				}
			}
		}
	}
}
