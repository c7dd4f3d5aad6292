package com.galribex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.jalnotra.util.AdUtil;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads the app of a download ad and offers it for install. Extras: adview_url (the APK),
 * package (opened instead when already installed), appname and appicon (shown in the notice).
 */
public class DownloadService extends Service {
	private static final String CHANNEL_ID = "ad_download";
	/**
	 * URLs whose download is still running. onStartCommand adds to it on the main thread and each
	 * task removes from its own thread, hence the synchronized set. A second start for a running
	 * URL is ignored.
	 */
	private final Set<String> running = Collections.synchronizedSet(new HashSet<String>());

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String url = intent == null ? null : intent.getStringExtra("adview_url");
		if (TextUtils.isEmpty(url)) {
			stopIfIdle();
			return START_NOT_STICKY;
		}
		String pkg = intent.getStringExtra("package");
		// When the package is already installed, it is opened instead and nothing is downloaded.
		Intent launch = TextUtils.isEmpty(pkg) ? null : getPackageManager().getLaunchIntentForPackage(pkg);
		if (launch != null) {
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(launch);
			stopIfIdle();
			return START_NOT_STICKY;
		}
		if (running.add(url)) {
			String name = intent.getStringExtra("appname");
			new Thread(new DownloadTask(url, TextUtils.isEmpty(name) ? url : name,
					intent.getStringExtra("appicon"), url.hashCode())).start();
		}
		return START_NOT_STICKY;
	}

	/**
	 * Stops the service only while no download is in progress.
	 */
	private void stopIfIdle() {
		if (running.isEmpty())
			stopSelf();
	}

	private void notify(int id, String title, String text, int icon, String iconPath, PendingIntent action) {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(icon).setContentTitle(title).setContentText(text).setAutoCancel(true);
		if (iconPath != null)
			builder.setLargeIcon(BitmapFactory.decodeFile(iconPath));
		if (action != null)
			builder.setContentIntent(action);
		nm.notify(id, builder.getNotification());
	}

	private Intent installIntent(File apk) {
		Intent install = new Intent(Intent.ACTION_VIEW);
		install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return install;
	}

	/** Downloads one APK, then opens the installer and leaves a notice that opens it again. */
	final class DownloadTask implements Runnable {
		private String url, name, iconUrl;
		private int id;

		DownloadTask(String url, String name, String iconUrl, int id) {
			this.url = url;
			this.name = name;
			this.iconUrl = iconUrl;
			this.id = id;
		}

		@Override
		public void run() {
			String iconPath = TextUtils.isEmpty(iconUrl) ? null : AdUtil.loadResource(DownloadService.this, iconUrl, 1);
			DownloadService.this.notify(id, name, "Downloading...", android.R.drawable.stat_sys_download, iconPath, null);
			String apk = AdUtil.loadResource(DownloadService.this, url, 1);
			if (apk != null) {
				Intent install = installIntent(new File(apk));
				// FLAG_IMMUTABLE exists from API 23, and newer platforms require a PendingIntent
				// to declare its mutability.
				int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
				DownloadService.this.notify(id, name, "Download complete, tap to install", android.R.drawable.stat_sys_download_done,
						iconPath, PendingIntent.getActivity(DownloadService.this, id, install, flags));
				startActivity(install);
			} else {
				AdUtil.logInfo("download failed: " + url);
				DownloadService.this.notify(id, name, "Download failed", android.R.drawable.stat_notify_error, iconPath, null);
			}
			// Removed only after the final notice, so stopIfIdle sees this URL gone.
			running.remove(url);
			stopIfIdle();
		}
	}
}
