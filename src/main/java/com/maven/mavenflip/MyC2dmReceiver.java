/*
 * Handles C2DM broadcasts. Registration results are only logged. Each received message becomes a
 * notification, built on a worker thread while the broadcast is kept open with goAsync. On API 21
 * and later, a non-empty "media" extra is downloaded, and the top half of the image is shown as a
 * big picture. Tapping the notification opens SplashActivity with the ed, cd and url extras, and
 * the application's openFromPush flag is set to "yes" as the message arrives. A static helper
 * holds a shared partial wake lock, and isAppRunning checks the task list for SplashActivity.
 */
package com.maven.mavenflip;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class MyC2dmReceiver extends BroadcastReceiver {
	private static final String WAKELOCK_KEY = "C2DM_FAX";
	/**
	 * Each acquire of the wake lock lasts at most 10000 ms, that is, 10 seconds.
	 */
	private static final long WAKELOCK_TIMEOUT = 10000;
	/**
	 * Static, so one lock is shared by every receiver instance. It is created lazily by
	 * runIntentInService.
	 */
	private static PowerManager.WakeLock mWakeLock;
	private Context context;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Log.d("maven c2d", "onReceive " + intent);
		this.context = context;
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			handleRegistration(context, intent);
			setResultCode(Activity.RESULT_OK);
		} else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			setResultCode(Activity.RESULT_OK);
			// The message (and the picture it names) is handled off the main thread; the broadcast
			// stays open until then.
			final PendingResult pending = goAsync();
			// handleMessage catches every Exception itself, so pending.finish() is reached whether
			// or not the notification was posted.
			new Thread(new Runnable() {
				public void run() {
					handleMessage(context, intent);
					pending.finish();
				}
			}).start();
		} else {
			Log.d("maven c2d", "Recebeu action indevido " + intent.getAction());
		}
	}

	private void handleRegistration(Context context, Intent intent) {
		intent.getStringExtra("registration_id");
		// Each known error code is only logged, and unknown codes get only the generic line. No
		// state changes on failure or on unregistration.
		if (intent.getStringExtra("error") != null) {
			// Registration failed
			Log.d("c2d maven", "maven registration failed");
			String error = intent.getStringExtra("error");
			if ("SERVICE_NOT_AVAILABLE".equals(error)) {
				Log.d("c2dm maven", "SERVICE_NOT_AVAILABLE");
			} else if ("ACCOUNT_MISSING".equals(error)) {
				Log.d("c2dm maven", "ACCOUNT_MISSING");
			} else if ("AUTHENTICATION_FAILED".equals(error)) {
				Log.d("c2dm maven", "AUTHENTICATION_FAILED");
			} else if ("TOO_MANY_REGISTRATIONS".equals(error)) {
				Log.d("c2dm maven", "TOO_MANY_REGISTRATIONS");
			} else if ("INVALID_SENDER".equals(error)) {
				Log.d("c2dm maven", "INVALID_SENDER");
			} else if ("PHONE_REGISTRATION_ERROR".equals(error)) {
				Log.d("c2dm maven", "PHONE_REGISTRATION_ERROR");
			}
			

		} else if (intent.getStringExtra("unregistered") != null) {
			// Unregistration done
			Log.d("c2dm maven", "unregistered");
		}
	}

	private void handleMessage(Context context, Intent intent) {
		try {
			Log.d("c2d maven","handle message "+intent);
			
			// getExtras() must be non-null. Any exception in this method, including one here, is
			// caught by the outer catch, and no notification is posted.
			String title = intent.getExtras().getString("title");
			// A missing or empty title falls back to the app name.
			if (title==null || title.isEmpty()) {
				title = context.getResources().getString(R.string.app_name);
			}
			String message = intent.getExtras().getString("message");
			intent.getExtras().getString("json_info");
			String ed = intent.getExtras().getString("ed");
			String cd = intent.getExtras().getString("cd");
			String media = intent.getExtras().getString("media");
			String url = intent.getExtras().getString("url");
			Log.e("MAVEN", "abrir edição : " + ed+" - "+cd+" - "+media+" - "+message+ " - " +url);
			NotificationCompat.BigPictureStyle notiStyle = null;
			// The picture path runs only on API 21 and later, and only when the message names a
			// media URL.
			if (Build.VERSION.SDK_INT >= 21) {
				if (media!=null && !media.isEmpty()) {
					notiStyle = new NotificationCompat.BigPictureStyle();
					notiStyle.setSummaryText(message);
					try {
						Bitmap remote_picture = null;
						// Create the remote picture object:
						AsyncTask<String, Void, Bitmap> tsk = new AsyncTask<String, Void, Bitmap>() {

							protected Bitmap doInBackground(String... uri) {
								if (uri.length>0) {
									try {
										Bitmap originalBm = BitmapFactory.decodeStream((InputStream) new URL(uri[0]).getContent());
										// The bitmap keeps the full width and the top half of the
										// height. For example, an 800x600 image becomes 800x300
										// taken from y 0. A download or decode failure is logged
										// and yields null.
										return Bitmap.createBitmap(originalBm, 0, 0, originalBm.getWidth(), originalBm.getHeight()/2);
									} catch (Exception e) {
										Log.e("erro", e.getMessage(), e);
									}
								}
								return null;
							}
						}.execute(media);
						// get() blocks this thread until the download finishes or fails. Any exception drops
						// the picture style entirely, and a plain notification follows.
						remote_picture = tsk.get();
						// A null picture leaves the style in place with its summary text but no
						// bitmap.
						if (remote_picture!=null) {
							notiStyle.bigPicture(remote_picture);
						}
					} catch(Exception ex) {
						notiStyle = null;
						ex.printStackTrace();
					}
				}
			}
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
					.setContentTitle(title).setContentText(message).setAutoCancel(true);
			mBuilder.setSmallIcon(getNotificationIcon(mBuilder));
			if (notiStyle!=null) {
				NotificationCompat.BigTextStyle tstyle = new NotificationCompat.BigTextStyle();
				tstyle.bigText(message);
				mBuilder.setStyle(tstyle);
				// The builder keeps only the last style set, so the picture style replaces the
				// big-text style just set. High priority is used only when there is a picture.
				mBuilder.setStyle(notiStyle);
				mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
			}
			Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			mBuilder.setSound(alarmSound);
			// The first value is the delay before vibrating, so the pattern waits 1000 ms and then
			// vibrates for 1000 ms.
			mBuilder.setVibrate(new long[] { 1000, 1000 });
			// The LED blinks yellow, on for 3000 ms and off for 3000 ms.
			mBuilder.setLights(Color.YELLOW, 3000, 3000);
			// The cast keeps the low 32 bits of the clock. This gives each message a distinct
			// request code, so FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier
			// notification's intent.
			int requestID = (int) System.currentTimeMillis();
			NotificationManager mNotificationManager = (NotificationManager) context.getApplicationContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent notificationIntent = new Intent(context.getApplicationContext(), SplashActivity.class);
			// CLEAR_TOP with SINGLE_TOP reuses an existing SplashActivity on top of the stack
			// instead of stacking a new one.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// ed is passed only when non-empty, and cd only together with ed.
			if (ed != null && !ed.isEmpty()) {
				try {
					notificationIntent.putExtra("ed", ed);
					if (cd != null)
						notificationIntent.putExtra("cd", cd);
				} catch (Exception ex) {
					Log.d("maven", ex.getMessage(), ex);
					ex.printStackTrace(System.out);
				}
			}
			if (url != null && !url.isEmpty()) {
				try {
					notificationIntent.putExtra("url", url);
				} catch (Exception ex) {
					Log.d("maven", "PUSH TESTE3" + ex.getMessage());
					Log.d("maven", ex.getMessage(), ex);
					ex.printStackTrace(System.out);
				}
			}
			((MavenFlipApp)context.getApplicationContext()).openFromPush = "yes";
			PendingIntent i = PendingIntent.getActivity(context.getApplicationContext(), requestID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(i);
			// The notification id is fixed, so each new push replaces the previous notification.
			mNotificationManager.notify(23456, mBuilder.build());

		} catch (Exception ex) {
			Log.e("maven c2d","erro no push",ex);
			ex.printStackTrace(System.out);
		}

	}

	private int getNotificationIcon(NotificationCompat.Builder notificationBuilder) {
		// Both branches return the same icon. Only on Lollipop and later is the accent color also
		// set, to 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			notificationBuilder.setColor(0);
			return R.drawable.ic_notification;
		}
		return R.drawable.ic_notification;
	}

	/**
	 * Acquires the shared wake lock, creating it on first use; each hold is released by itself
	 * after WAKELOCK_TIMEOUT ms.
	 */
	static void runIntentInService(Context context, Intent intent) {
		if (mWakeLock == null) {
			// This is called from BroadcastReceiver, there is no init.
			Log.d("maven c2d","wake lock null");
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running while the screen may turn off.
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
		}
		mWakeLock.acquire(WAKELOCK_TIMEOUT);
	}

	protected boolean isAppRunning(Context context) {

		String activityName = SplashActivity.class.getName();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// The result is true if any returned task has SplashActivity as its base activity. From
		// API 21, getRunningTasks returns only the caller's own tasks.
		List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
		for (ActivityManager.RunningTaskInfo task : tasks) {
			if (activityName.equals(task.baseActivity.getClassName()))
				return true;
		}
		return false;
	}

}
