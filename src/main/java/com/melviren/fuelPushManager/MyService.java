/*
 * Runs a once-per-second countdown in a background service and posts a notification as each of six
 * persisted timers runs out. On its first tick, updateTime loads the timers from the
 * "TimeToNotify" preferences, then decrements each one and writes it back every tick. showPush
 * builds each notification so that tapping it launches the package named by PackageName. Setting
 * StopService zeroes all six stored timers and ends the service. Otherwise ticks reschedule
 * themselves through mHandler until every timer is past its firing window.
 */
package com.melviren.fuelPushManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service{
	
	/**
	 * Public statics, so other code can read them or set StopService to halt the loop.
	 */
	public static String EnergyText,ReminderText;
	public static boolean isServiceActive=false;
	public static boolean StopService=false;
	public final String PackageName = "com.gs.scarycave.stealthescape";
	
	/**
	 * Created while the service is constructed on the main thread, so every tick runs on that
	 * thread.
	 */
	private final Handler mHandler = new Handler();
	
	/**
	 * In-memory copies of the six stored timers. Energy counts milliseconds; the rest count ticks.
	 */
	int energyPushTimeLeft,reminderTimeLeft,healthTimeLeft,dailyTimeLeft,weeklyTimeLeft,monthlyTimeLeft;
	@Override
	public void onCreate() 
	{
	     super.onCreate();

	     isServiceActive=false;
	     StopService=false;
	     
	     // Drops any pending tick before the first one is posted, so only one tick chain runs.
	     stopTimer();
		
	     Log.e("", " Service Start");
	     mHandler.postDelayed(mUpdateTime, 1000);
	}
	
	@Override	 
	public int onStartCommand(Intent intent, int flags, int startId) 
	{

	     // If the system kills the service, it recreates it and onCreate runs again. The timers
	     // resume from the values saved on the last tick.
	     return START_STICKY;

	}
	
	@Override
	public IBinder onBind(Intent intent) {

	        return null;

	}

   /**
    * Any exception during a tick stops the service, and no further tick is posted.
    */
   Runnable mUpdateTime = new Runnable() 
	{	    
	    public void run() 
	    {
	    	try
	    	{
	    		updateTime();
	    	}
	    	catch(Exception ex)
	    	{
	    		stopSelf();
	    	}
	    }
    };
     
    void updateTime()
    {
    	Log.e("", " timer started ");
	    if(StopService)
	    {
	    	mHandler.removeCallbacks(mUpdateTime);
	    	
	    	Log.e("", " pause service called");
	    	
	    	// Writes zeros so a later start reads finished timers, not stale counts.
	    	SharedPreferences settings= getApplicationContext().getSharedPreferences("TimeToNotify",MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putInt("TimeInMilis",0);
			prefEditor.commit();
			prefEditor.putInt("ReminderCallDuration",0);
			prefEditor.commit();
			prefEditor.putInt("healthTimer",0);
			prefEditor.commit();
			prefEditor.putInt("dailyLeaderBoardTimer",0);
			prefEditor.commit();
			prefEditor.putInt("weaklyLeaderBoardTimer",0);
			prefEditor.commit();
			prefEditor.putInt("MonthlyLeaderBoardTimer",0);
			prefEditor.commit();
			
			isServiceActive=false;
	    	stopSelf();
	    }
	    else
	    {
		    // Preferences are read only once per service instance; later ticks use the fields. A
		    // missing key reads as 0, so that timer reaches -1 and fires on the first tick.
		    if(isServiceActive==false)
		    {
		    	isServiceActive=true;
				SharedPreferences settings= getSharedPreferences("TimeToNotify",MODE_PRIVATE);
				int TimeInMilis = settings.getInt("TimeInMilis",0);
				Log.e("", " energyPushTime = "+TimeInMilis);
				
				int ReminderCallDuration = settings.getInt("ReminderCallDuration",0);
				Log.e("", " timeReminder = "+ReminderCallDuration);
				
				energyPushTimeLeft=TimeInMilis;
				reminderTimeLeft=ReminderCallDuration;
				healthTimeLeft=settings.getInt("healthTimer",0);
				dailyTimeLeft=settings.getInt("dailyLeaderBoardTimer",0);
				weeklyTimeLeft=settings.getInt("weaklyLeaderBoardTimer",0);
				monthlyTimeLeft=settings.getInt("MonthlyLeaderBoardTimer",0);
			}
			
			
			// energy timer counts milliseconds, the other timers count one per tick
			energyPushTimeLeft -= 1000;
			Log.e("", ""+energyPushTimeLeft);
			SharedPreferences settings= getApplicationContext().getSharedPreferences("TimeToNotify",MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putInt("TimeInMilis",energyPushTimeLeft);
			prefEditor.commit();
			
			reminderTimeLeft -= 1;
			Log.e("", ""+reminderTimeLeft);
			prefEditor.putInt("ReminderCallDuration",reminderTimeLeft);
			prefEditor.commit();
			
			healthTimeLeft -= 1;
			Log.e("Health Time Left", ""+healthTimeLeft);
			prefEditor.putInt("healthTimer",healthTimeLeft);
			prefEditor.commit();
			
			dailyTimeLeft -= 1;
			Log.e("Daily Time Left", ""+dailyTimeLeft);
			prefEditor.putInt("dailyLeaderBoardTimer",dailyTimeLeft);
			prefEditor.commit();
			
			weeklyTimeLeft -= 1;
			Log.e("Weekly Time Left", ""+weeklyTimeLeft);
			prefEditor.putInt("weaklyLeaderBoardTimer",weeklyTimeLeft);
			prefEditor.commit();
			
			monthlyTimeLeft -= 1;
			Log.e("Monthly Time Left", ""+monthlyTimeLeft);
			prefEditor.putInt("MonthlyLeaderBoardTimer",monthlyTimeLeft);
			prefEditor.commit();
			
			// Fires exactly once per timer: energy lands in [-1000, 0) on one tick only. For
			// example, a stored 3000 gives 2000, 1000, 0, then -1000, which posts the notification
			// on the fourth tick.
			if(energyPushTimeLeft<0 && energyPushTimeLeft >= -1000)
				showPush("Energy is Full", "Your Energy is full. Time to get escape from scary cave.", 1);
			
			// Tick-counted timers fire only when they reach exactly -1. A stored 2 gives 1, 0,
			// then -1, so it fires on the third tick.
			if(reminderTimeLeft<0 && reminderTimeLeft >= -1)
				 showPush("Come Back!", "Come on. You are very close to escape.", 2);
			
			if(healthTimeLeft<0 && healthTimeLeft >= -1)
				 showPush("Your purchase is complete", "Your purchase is complete", 3);
			
			if(dailyTimeLeft<0 && dailyTimeLeft >= -1)
				 showPush("Your upgrade is complete", "Your upgrade is complete", 4);
			
			if(weeklyTimeLeft<0 && weeklyTimeLeft >= -1)
				 showPush("Weekly competition has ended", "Click to Claim Your Rewards", 5);
			
			if(monthlyTimeLeft<0 && monthlyTimeLeft >= -1)
				 showPush("Monthly competition has ended", "Click to Claim Your Rewards", 6);
			
			// Stops only once every timer is below its firing window, so each notification has had
			// its chance to post.
			if(monthlyTimeLeft< -1 && weeklyTimeLeft< -1 && dailyTimeLeft< -1 && healthTimeLeft< -1 && reminderTimeLeft< -1 && energyPushTimeLeft< -1000)
			{
				Log.e("", " Stopping Service ");
				stopSelf();
			}
			else
			{
				mHandler.postDelayed(mUpdateTime, 1000);
			}
		}
     }
	 
     /**
      * The id both keys the PendingIntent and is the notification id. Each timer therefore gets
      * its own intent, and a repeat post with the same id replaces the earlier one.
      */
     void showPush(CharSequence title,CharSequence disc, int id)
     {
    	 Log.e("showPush", title.toString());
     	 NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
     	
         int  icon;
       
         try {
			// Uses the icon of the package named by PackageName. If that package is not installed,
			// it falls back to a drawable named "app_icon" looked up under that package name.
			ApplicationInfo  appInfo = getPackageManager().getApplicationInfo(PackageName, 0);
			 icon = appInfo.icon;
		} catch (PackageManager.NameNotFoundException e) {
			icon=getResources().getIdentifier("app_icon", "drawable",PackageName);
			e.printStackTrace();
		}
      
         
     	 Notification notification = new Notification(icon, title, System.currentTimeMillis());
         
     	Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(PackageName);
     	PendingIntent contentIntent = PendingIntent.getActivity(this, id,notificationIntent, 0);
     	
     	notification.setLatestEventInfo(this,title,disc,contentIntent);
     	// The notification clears itself when tapped, and plays the default sound and vibration.
     	notification.flags |= Notification.FLAG_AUTO_CANCEL;
     	notification.defaults |= Notification.DEFAULT_SOUND;
     	notification.defaults |= Notification.DEFAULT_VIBRATE;
     	
     	// pass an unique id here 
     	if(mNotificationManager!=null)
     		mNotificationManager.notify(id, notification);
     }
     
     public void stopTimer() 
     {
		try
		{
			mHandler.removeCallbacks(mUpdateTime);
		}
		catch(Exception e){}
     }
}
