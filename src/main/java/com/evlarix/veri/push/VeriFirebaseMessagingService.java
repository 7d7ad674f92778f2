/*
 * Handles Firebase Cloud Messaging for the app: new tokens go to PushRegistrar, and each message's
 * JSON under the "data" key is parsed into a PushPayload and handled by its type. Every type but
 * the wakeup one sends a "push_received" broadcast. Type 100 also caches a thumbnail, and each
 * type not listed shows a notification, but only while the app is in the background. For those,
 * NotificationImageTask downloads a round large icon on a thread pool, then builds the
 * notification on the main thread. Fields set in onCreate are read while handling messages, which
 * the service lifecycle delivers after onCreate.
 */
package com.evlarix.veri.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.evlarix.veri.AppUtils;
import com.evlarix.veri.R;
import com.evlarix.veri.StartActivity;
import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.account.AppSettings;
import com.evlarix.veri.guestlist.framework.GuestListActivity;
import com.evlarix.veri.misc.ProcessLifecycle;
import com.evlarix.veri.misc.SingleAssetViewActivity;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;

public class VeriFirebaseMessagingService extends FirebaseMessagingService {
	final String TAG = "VeriFMS";
	private AppSettings settings;
	NotificationManager notificationManager;

	/**
	 * Downloads the image off the main thread; onPostExecute then posts the notification on the
	 * main thread with the bitmap, or with null when loading failed.
	 */
	private class NotificationImageTask extends AsyncTask<Void, Void, Bitmap> {
		PushPayload payload;
		int notificationId;
		int type;
		int count;
		String imageUrl;

		public NotificationImageTask(PushPayload payload, int type, int notificationId, int count, String imageUrl) {
			this.payload = payload;
			this.type = type;
			this.notificationId = notificationId;
			this.count = count;
			this.imageUrl = imageUrl;
		}

		@Override
		protected Bitmap doInBackground(Void... voids) {
			Bitmap bitmap = null;

			// try-with-resources closes the stream even when decoding fails; any error is logged
			// and leaves the bitmap null.
			try (InputStream in = FirebasePerfUrlConnection.openStream(new URL(this.imageUrl))) {
				bitmap = AppUtils.cropToCircle(BitmapFactory.decodeStream(in));
			} catch (Exception e) {
				VeriLog.logError(TAG, e.getMessage());
			}

			return bitmap;
		}

		protected void showImage(Bitmap bitmap) {
			// The payload type serves as both notification id and pending intent request code, so
			// a new notification of the same type replaces the one shown.
			showNotification(payload.type, payload.type, count, payload, payload.alert, bitmap);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			showImage(bitmap);
		}
	}

	private void showNotification(int notificationId, int requestCode, int count, PushPayload payload, String message, Bitmap icon) {
		Intent notificationIntent;

		// Type 125 opens the guest list for the event, a payload without an asset opens the start
		// screen, and any other payload opens that single asset.
		if (payload.type == 125) {
			notificationIntent = new Intent(this, GuestListActivity.class);
			notificationIntent.putExtra("key_event_id", payload.eventId);
		} else if (payload.assetId == 0) {
			notificationIntent = new Intent(this, StartActivity.class);
		} else {
			notificationIntent = new Intent(this, SingleAssetViewActivity.class);
			// Reuses an existing asset screen at the top of the stack instead of stacking another
			// one.
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notificationIntent.putExtra("key_asset_id", payload.assetId);
			notificationIntent.putExtra("key_event_id", payload.eventId);
		}

		notificationIntent.putExtra("from_notification", true);
		// Starting an activity from a service context requires a new task.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
		// request code, so a tap opens the latest target.
		PendingIntent intent = PendingIntent.getActivity(this, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "misc_channel")
				.setSmallIcon(R.drawable.push_notification_icon)
				.setLargeIcon(icon)
				.setContentTitle("The Guest")
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setAutoCancel(true)
				.setContentText(message);

		// The number is shown only for two or more pushes of a counted kind.
		if (count > 1) {
			builder.setNumber(count);
		}

		builder.setContentIntent(intent);
		// Notification light color, lit for 1000 ms and off for 5000 ms.
		builder.setLights(-54561, 1000, 5000);

		notificationManager.notify(notificationId, builder.build());
	}

	private void handlePushPayload(final String payload) {
		if (TextUtils.isEmpty(payload)) {
			return;
		}

		// Set on each message because showNotification, which may run later from the image task,
		// reads this field.
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		PushPayload p = null;
		Gson gson = new Gson();
		// The payload is trimmed and read leniently so slightly malformed JSON can still parse; a
		// parse failure leaves p null.
		JsonReader parser = new JsonReader(new StringReader(payload.trim()));
		parser.setLenient(true); // lenient parsing

		try {
			p = gson.fromJson(parser, PushPayload.class);
		} catch (Exception jsonException) {
			VeriLog.logError(TAG, "execption parsing push json: " + jsonException.getLocalizedMessage());
		}

		if (p != null) {
			final long assetId = p.assetId;
			final String s3Path = p.s3Path;
			Intent intent = null;

			switch (p.type) {
				case 100:
					VeriLog.logInfo(TAG, "asset received");
					// Posted to the handler made in onCreate so the Picasso load starts on that
					// thread; the target is a field because Picasso holds targets only by weak
					// reference.
					handler.post(new Runnable() {
						@Override
						public void run() {
							VeriLog.logInfo(TAG, "caching thumbnail...");
							AppUtils.loadEventImage(VeriFirebaseMessagingService.this, assetId, s3Path, thumbnailTarget);
						}
					});
					intent = new Intent("push_received");
					sendBroadcast(intent);
					break;
				case 101: // asset deleted
					VeriLog.logInfo(TAG, "asset deleted");
					intent = new Intent("push_received");
					sendBroadcast(intent);
					break;
				case 999:
					VeriLog.logInfo(TAG, "received wakeup notification");
					// wakeup only, nothing to show
					break;
				default:
					intent = new Intent("push_received");
					intent.putExtra("refresh", true);
					sendBroadcast(intent);

					// The image URL requests an image the size of a notification large icon.
					int width = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
					int height = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);

					// In the foreground only the broadcast above is sent, with refresh set to
					// true.
					if (!ProcessLifecycle.getInstance().isInBackground()) { // only display notification when app in background
						Log.i(TAG, "app in foreground, skipping push notification");
					} else {
						String counterType = "none";
						VeriLog.logInfo(TAG, "app in background, showing push notification");

						// Types 1 and 2 each have their own counter; every other type uses the
						// "none" counter.
						switch (p.type) {
							case 1:
								counterType = "notification_count_replies";
								break;
							case 2:
								counterType = "notification_count_likes";
								break;
						}

						int pushCount = settings.incrementCounter(this, counterType);

						String imageUrl = AppUtils.getImageUrl(p.assetId, p.s3Path, width, height);
						// Type is passed as both notification id and type; the task shows the
						// notification when the download finishes.
						NotificationImageTask loadImageTask = new NotificationImageTask(p, p.type, p.type, pushCount, imageUrl);
						loadImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}

					break;
			}
		} else {
			VeriLog.logInfo(TAG, "received firebase message but contents null");
		}
	}

	private Handler handler;
	private Target thumbnailTarget;

	@Override
	public void onCreate() {
		super.onCreate();

		// A Handler made without arguments is bound to the looper of the thread running onCreate.
		handler = new Handler();
		thumbnailTarget = new Target() {
			@Override
			public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
				VeriLog.logInfo(TAG, "bitmap cached: " + bitmap + ", wh: " + bitmap.getWidth() + "," + bitmap.getHeight());
			}

			@Override
			public void onBitmapFailed(Drawable errorDrawable) {
				VeriLog.logInfo(TAG, "caching failed");
			}

			@Override
			public void onPrepareLoad(Drawable placeHolderDrawable) {
			}
		};
		// These account settings hold the push counters that handlePushPayload increments.
		settings = ((VeriApplication) getApplication()).getComponents().getUserRepo();
	}

	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);

		VeriLog.logInfo(TAG, "Refreshed token");

		PushRegistrar registrar = new PushRegistrar(this);
		registrar.register(token);
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		VeriLog.logInfo(TAG, "message received: " + remoteMessage.getMessageId() + ", from: " + remoteMessage.getFrom());

		StringBuilder extras = new StringBuilder();
		extras.append("Received push notification: ");
		// Only the "data" key is parsed; a missing key gives null, which handlePushPayload
		// ignores.
		String payload = remoteMessage.getData().get("data");

		// Every data key and value is logged, including the payload itself.
		for (String key : remoteMessage.getData().keySet()) {
			String value = remoteMessage.getData().get(key) + "";
			extras.append("key: " + key + ", value: " + value + "\n");
		}

		VeriLog.logInfo(TAG, "extras: " + extras.toString());
		handlePushPayload(payload);
	}

	@Override
	public void onDeletedMessages() {
		VeriLog.logInfo(TAG, "messages deleted");
	}

	@Override
	public void onMessageSent(String s) {
		VeriLog.logInfo(TAG, "message sent: " + s);
	}
}
