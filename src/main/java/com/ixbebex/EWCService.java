/*
 * Runs a background chat service that polls a REST client for new messages, saves each one into
 * per-user preference history, and hands it to the open chat screen's handler or posts a
 * status-bar notification. One polling thread loops while it is still the current mAcceptThread.
 * After each poll it schedules an alarm broadcast for an action that this service registers a
 * receiver for, then blocks on the shared lock until checkMessage or stop notifies it. The poll
 * interval starts at one second and grows by half a second after each idle or failed round, up to
 * twenty seconds; a round that delivers messages or any send resets it. Outgoing text and image
 * messages each run on their own thread with up to five attempts, while location updates, position
 * upload and an away timer run beside the polling.
 */
package com.ixbebex;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;

import com.ixbebex.listener.AlarmReceiverListener;
import com.ixbebex.util.Util;

import it.jalvitra.ewc.interfaces.IEWCRestClient;
import it.jalvitra.ewc.types.Messaggio;
import it.jalvitra.ewc.types.TipoEsito;
import it.jalvitra.ewc.types.Utente;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class EWCService extends Service {

	private static final String TAG = "EWCService";
	private SharedPreferences prefs;
	private Editor editor;
	private EWCNetworkAdapter networkAdapter;
	private Handler mListHandler;
	/**
	 * Read once in onCreate and used only by updatePosition; polling and sending read UNIQUE_ID
	 * from prefs again each time.
	 */
	private String userID;
	protected static final int CONNECT_TIMEOUT = 10000;
	private static final int MAX_SIZE = 512;
	private String ewcPath;
	private NotificationCompat.Builder mBuilder;
	private NotificationManager mNotificationManager;
	private UserChat.EWCHandler currentChatHandler;
	private static final boolean D = false;
	/**
	 * Monitor the polling thread waits on after scheduling its alarm; checkMessage and stop call
	 * notify on it.
	 */
	private Object lock;
	/**
	 * A message whose server time is at least 300000 ms (five minutes) before now is treated as
	 * received late.
	 */
	private static final long DELAY_OFFLINE = 300000;
	private Method mStartForeground;
	private Method mStopForeground;
	/**
	 * Delay in ms between a poll and its alarm, kept from 1000 up to 20000 in steps of 500; the
	 * polling thread changes it, and write and sendImage reset it from their own threads.
	 */
	protected long CURRENT_POLLING_TIME;
	/**
	 * Replaced in onCreate with the application's value and used by findUserbyID to turn a birth
	 * year into an age.
	 */
	private int currentYear = 1970;

	/**
	 * onBind returns this, so clients in the same package can call getService and work with this
	 * instance directly.
	 */
	public class EWCBinder extends Binder {
		EWCService getService() {
			return EWCService.this;
		}
	}

	private static final Class[] mStartForegroundSignature = new Class[] {
			int.class, Notification.class };

	private static final Class[] mStopForegroundSignature = new Class[] { boolean.class };

	private static final int NOTIFICATION = 0;
	// The polling thread adds to it while the UI clears from it.
	private Map<String, Integer> activeNotifications;
	private static final int NOT_ID = 1;

	private Criteria criteria;
	private LocationManager lm;
	private EWCLocationListener ll;
	private Timer timer;
	/**
	 * Delay of 180000 ms (three minutes) before the task from startAwayTimer marks the user away.
	 */
	private static int awayTime = 180000;
	protected boolean away = false;

	/**
	 * Counter behind getNotificationID; because it is pre-incremented, the first id handed out is
	 * 1.
	 */
	private int notificationID = 0;
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];
	/**
	 * Volatile because the polling loop rereads it on every pass; once stop clears it or
	 * checkMessage replaces it, the old loop ends.
	 */
	private volatile AcceptThread mAcceptThread;
	private AlarmReceiverListener arl;

	@Override
	public void onCreate() {
		super.onCreate();

		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(
				getApplicationContext());
		CURRENT_POLLING_TIME = 1000;
		// saveImage writes received and sent pictures into this folder on external storage, which
		// is created here if it is missing.
		ewcPath = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/" + "ixbebex" + "/";
		File ewcDirectory = new File(ewcPath);
		if (!ewcDirectory.exists())
			ewcDirectory.mkdirs();
		lock = new Object();
		activeNotifications = Collections.synchronizedMap(new HashMap<String, Integer>());

		prefs = getSharedPreferences("EWCPreferences", Context.MODE_PRIVATE);
		editor = prefs.edit();
		currentYear = ((IxbeBexApp)getApplicationContext()).getCurrentYear();

		// Left empty when no id has been stored yet.
		userID = prefs.getString("UNIQUE_ID", "");

		networkAdapter = EWCNetworkAdapter.getIstance(getApplicationContext());

		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		criteria = new Criteria();
		String provider;

		// Tries a fine provider first, then a coarse one, then falls back to the network provider
		// name even when it is disabled; the chosen provider only seeds the listener with a last
		// known fix, which may be null.
		criteria.setAccuracy(Criteria.ACCURACY_FINE);

		provider = lm.getBestProvider(criteria, true);
		if (provider == null) {
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			provider = lm.getBestProvider(criteria, true);
		}

		if (provider == null) {
			provider = LocationManager.NETWORK_PROVIDER;
		}

		Location mostRecentLocation = lm.getLastKnownLocation(provider);
		ll = new EWCLocationListener(mostRecentLocation, this);

		// The listener is registered with each of the network and GPS providers that is enabled,
		// at 1000 ms and 0.05 m; with neither enabled it keeps only the seed location.
		if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000,
					0.05f, ll);

		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000,
					0.05f, ll);
		

		if (mAcceptThread == null) {
			mAcceptThread = new AcceptThread((IxbeBexApp) getApplicationContext());
		}
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ixbebex.ACTION_REFRESH_SCHEDULE_ALARM");
		arl = new AlarmReceiverListener(this);
		// The receiver is registered before the thread starts, so the alarm scheduled by the first
		// poll already has a receiver.
		registerReceiver(arl, filter);

		if (!mAcceptThread.isAlive()) {
			mAcceptThread.start();
		}
	}

	/**
	 * Loop that fetches new messages and routes each one to history, the chat screen or a
	 * notification.
	 */
	@SuppressWarnings("unchecked")
	private class AcceptThread extends Thread {

		IxbeBexApp ewc;

		public AcceptThread(IxbeBexApp ewc) {
			this.ewc = ewc;
		}

		public void run() {

			setName("AcceptThread");
			// Polls until stop() or a newer thread takes its place.
			while (mAcceptThread == this) {

				try {

					if (EWCNetworkAdapter
							.isNetworkAvailable(getApplicationContext())) {

						// With no client the loop breaks and the thread ends; a later checkMessage
						// sees it is no longer alive and starts a new one.
						IEWCRestClient rc = Util.loadRestClient();

						if (rc == null) {
							break;
						}

						List<Messaggio> messages = rc.GetMessageNew(prefs
								.getString("UNIQUE_ID", ""));
						boolean fromBlockedUser = false;

						if (!messages.isEmpty()) {

							// A single result whose outcome is ERROR means the fetch failed:
							// nothing is delivered and the interval is left as it is before the
							// alarm is set.
							if (messages.size() != 1
									|| messages.get(0).getTipoEsito() != TipoEsito.ERROR) {
								Iterator<Messaggio> i = messages.iterator();
								while (i.hasNext()) {
									
									// The event is recorded for every message, blocked senders
									// included, because it runs before the block check.
									IxbeBexApp.tracker
											.trackEvent("Button Clicks", "Message Received", "", 0);
									
									Messaggio messaggio = i.next();
									Bitmap imageBitmap = null;
									String buffer = messaggio.getMessaggio();
									// The payload is "senderId!,!text". If the separator is
									// missing, msg[1] throws, and the catch block ends the round
									// with a backoff.
									String[] msg = buffer.split("!,!");
									String id = msg[0];
									String message = msg[1];
									// Looks in the application's cached user lists first and may
									// call the server if the sender is not found there.
									User user = findUserbyID(id);

									if (ewc.isBlocked(user.getId())) {
										fromBlockedUser = true;
										continue;
									}

									String timestamp = Util.getTimestamp(messaggio
											.getData());

									// The attachment is decoded from Base64 and saved as a JPEG
									// under a new IMG name, and its text becomes an img tag
									// pointing at that name. If saving fails, the message is
									// skipped entirely.
									if (messaggio.isAttachment()) {
										System.gc();
										System.gc();
										byte[] image = Base64.decode(
												messaggio.getAttachBase(), Base64.DEFAULT);
										imageBitmap = BitmapFactory.decodeByteArray(
												image, 0, image.length);
										image = null;
										System.gc();
										System.gc();
										String src = getImageName();
										boolean result = saveImage(src, imageBitmap);
										if (result) {
											imageBitmap.recycle();

											System.gc();
											System.gc();
											// The tag holds the name without an extension, because
											// saveImage adds ".jpeg" itself.
											message = "<img src='" + src + "'/>";
										} else
											continue;
									}

									// History stores "nickname: text#timestamp", whether or not a
									// chat screen is showing this sender.
									appendMessage(user, user.getNickname() + ": "
											+ message + "#" + timestamp);

									// When the chat screen is open for this sender, the message
									// goes straight to its handler. Example: a message dated
									// 360000 ms ago meets 300000, so arg1 is 1.
									if (currentChatHandler != null
											&& currentChatHandler.getID().equals(
													user.getId())) {

										message = message + "#" + timestamp;
										int arg1 = 0;

										if (Calendar.getInstance()
												.getTimeInMillis()
												- messaggio.getData().getTime() >= DELAY_OFFLINE)
											arg1 = 1;

										currentChatHandler.obtainMessage(
												UserChat.MESSAGE_READ, arg1, -1, message)
												.sendToTarget();
									} else {
										// Otherwise the message becomes a notification, flagged
										// offline when it is at least five minutes old.
										boolean offline = false;
										if (Calendar.getInstance()
												.getTimeInMillis()
												- messaggio.getData().getTime() >= DELAY_OFFLINE)
											offline = true;

										notifyMessage(user, message, offline);
									}
								}
								// A round that delivers messages resets the interval to one
								// second, unless any of them came from a blocked sender; then it
								// backs off instead. Example: 3000 becomes 3500.
								if (!fromBlockedUser)
									CURRENT_POLLING_TIME = 1000;
								else if (CURRENT_POLLING_TIME < 20000)
									CURRENT_POLLING_TIME += 500;
							}
						} else {
							if (CURRENT_POLLING_TIME < 20000)
								CURRENT_POLLING_TIME += 500;
						}
					} else {
						if (CURRENT_POLLING_TIME < 20000)
							CURRENT_POLLING_TIME += 500;
					}

					// STARTS ALARM ---------------------------------------->
					Intent intent = new Intent(
							"com.ixbebex.ACTION_REFRESH_SCHEDULE_ALARM");
					// The action, request code and flags are the same every round, so the same
					// PendingIntent is reused and AlarmManager replaces the previously set alarm.
					// Example: an interval of 1500 fires 1500 ms from now.
					PendingIntent pendingIntent = PendingIntent.getBroadcast(
							getApplicationContext(), 234324243, intent, 0);
					AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
					alarmManager.set(AlarmManager.RTC_WAKEUP, System
							.currentTimeMillis()
							+ CURRENT_POLLING_TIME, pendingIntent);
					// ENDS ALARM ----------------------------------------->

					synchronized (lock) {
						// Blocks until checkMessage or stop notifies; the while condition then
						// decides whether this thread is still the current one.
						lock.wait();
					}

				} catch (Exception e) {
					// A failed poll waits as an empty one does before polling again.
					if (CURRENT_POLLING_TIME < 20000)
						CURRENT_POLLING_TIME += 500;
					try {
						sleep(CURRENT_POLLING_TIME);
					} catch (InterruptedException e1) {

					}
					continue;
				} catch (OutOfMemoryError e) {
					continue;
				}
			}
		}

	}

	/**
	 * Writes the bitmap as imageName.jpeg in ewcPath at quality 100. The result is false when the
	 * file cannot be opened or an IOException occurs.
	 */
	protected boolean saveImage(String imageName, Bitmap image) {

		boolean saved = false;

		File f = new File(ewcPath, imageName + ".jpeg");

		// The stream is closed whether or not the writing fails.
		try (FileOutputStream out = new FileOutputStream(f)) {
			image.compress(Bitmap.CompressFormat.JPEG, 100, out);

			out.flush();

			saved = true;

		} catch (FileNotFoundException e) {
			saved = false;
		} catch (IOException e) {
			e.printStackTrace();
			saved = false;
		}

		return saved;
	}

	/**
	 * Clearing the field makes the loop condition false, and notify wakes a thread waiting on the
	 * lock so it can exit. A thread sleeping in the catch block exits after its sleep ends.
	 */
	public void stop() {
		if (mAcceptThread != null)
			mAcceptThread = null;
		synchronized (lock) {
			lock.notify();
		}
	}

	/**
	 * Cancels by the stored id but keeps the map entry, so a later message from the same nickname
	 * reuses that id.
	 */
	public void clearNotification(String nickname) {
		if (activeNotifications.containsKey(nickname))
			mNotificationManager.cancel(activeNotifications.get(nickname));
	}

	/**
	 * Prefers the list handler over the chat handler, sends message code 3 with a
	 * connection-problem toast, and does nothing when neither handler is set.
	 */
	private void connectionError() {
		Handler mHandler = null;
		if (mListHandler != null) {
			mHandler = mListHandler;
		} else if (currentChatHandler != null) {
			mHandler = currentChatHandler;
		} else {
			return;
		}

		Message msg = mHandler.obtainMessage(3);
		Bundle bundle = new Bundle();
		bundle.putInt("toast", R.string.connenction_problem);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * The text part is the same italic compatibility notice in the "id!,!text" form, and the
	 * picture travels separately as a Base64 JPEG attachment.
	 */
	public void sendImage(final Uri u, final User user) {
		new Thread() {
			public void run() {
				final String message = "<i>"+ getString(R.string.image_compatibility_message) + "</i>";
				String uniqueID = prefs.getString("UNIQUE_ID", "");
				String content = uniqueID + "!,!" + message;
				
				
				System.gc();
				System.gc();
				// Decode options with a 16 KB temporary buffer. An OutOfMemoryError during
				// decoding leaves image null, which leads to the toast path.
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inDither = false;
				options.inPurgeable = true;
				options.inInputShareable = true;
				options.inTempStorage = new byte[16 * 1024];
				
				Bitmap image = null;
				
				try {
					image = BitmapFactory.decodeFile(getAbsoluteImagePath(u), options);
				}
				catch (OutOfMemoryError e)
				{
					
				}
				
				if(image == null)
				{
					if (currentChatHandler != null) {
						Message msg = currentChatHandler
								.obtainMessage(UserChat.MESSAGE_TOAST);
						Bundle bundle = new Bundle();
						bundle.putInt("toast", R.string.alert_send_message);
						msg.setData(bundle);
						currentChatHandler.sendMessage(msg);
					}
				}
				else
				{
					// The original bitmap is recycled right after re-encoding; a null result from
					// resizeImage also shows the send-failure toast.
					Bitmap image2 = resizeImage(image);
					image.recycle();
					image = null;
					
					if (image2 == null) {
						if (currentChatHandler != null) {
							Message msg = currentChatHandler
									.obtainMessage(UserChat.MESSAGE_TOAST);
							Bundle bundle = new Bundle();
							bundle.putInt("toast", R.string.alert_send_message);
							msg.setData(bundle);
							currentChatHandler.sendMessage(msg);
						}
					} else {
						System.gc();
						System.gc();
						String imageName = getImageName();
						// save compressed image
						saveImage(imageName, image2);
	
						System.gc();
						System.gc();
						// image loaded into ByteArrayBuffer
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						// The already-reduced bitmap is encoded again at quality 100 for upload.
						image2.compress(CompressFormat.JPEG, 100, bos);
						byte[] bArray = bos.toByteArray();
	
						try {
							image2.recycle();
							image2 = null;
							bos.close();
							bos = null;
						} catch (IOException e1) {
							e1.printStackTrace();
						}
	
						String timestamp = Util.getTimestamp();

						String tagImage = "<img src='" + imageName + "'/>";
						// Bytes of "tag#timestamp" handed to the chat screen, in the same form as
						// received messages.
						byte[] out = (tagImage + "#" + timestamp).getBytes();

						IEWCRestClient rc = Util.loadRestClient();
						Messaggio result2 = null;

						Messaggio am = new Messaggio();
						am.setMessaggioNormal(content);
						am.setIdDestinatario(user.getId());
						am.setIsAttachment(true);
						am.setAttachBase(Base64.encodeToString(bArray, Base64.DEFAULT));

						boolean ok = false;
						if (rc != null) {
							// Up to five PutMessage attempts, one second apart. An
							// OutOfMemoryError leaves result2 unchanged, either null or an earlier
							// ERROR, so that attempt counts as failed.
							for (int i = 0; i < 5; i++) {
								ok = true;
								try
								{
									System.gc();
									System.gc();
									result2 = rc.PutMessage(am);
								}
								catch(OutOfMemoryError e)
								{
									
								}
								if (result2 == null
										|| result2.getTipoEsito() == TipoEsito.ERROR) {
									ok = false;
									try {
										sleep(1000);
									} catch (InterruptedException e) {

									}
								} else {
									appendMessage(user, getString(R.string.me)
											+ " " + tagImage + "#" + timestamp);
									// The time of the last successful image send, in ms, is stored
									// under LTSI.
									editor.putLong("LTSI", Calendar.getInstance().getTimeInMillis());
									editor.commit();
									
									if (currentChatHandler != null
											&& currentChatHandler.getID()
													.equals(user.getId())) {

										currentChatHandler.obtainMessage(
												UserChat.MESSAGE_WRITE, -1, -1, out)
												.sendToTarget();
									}
									break;
								}
							}
						}

						// Reached when every attempt failed or no client could be loaded.
						if (!ok) {
							if (currentChatHandler != null) {
								Message msg = currentChatHandler
										.obtainMessage(UserChat.MESSAGE_TOAST);
								Bundle bundle = new Bundle();
								bundle.putInt("toast",
										R.string.alert_send_message);
								msg.setData(bundle);
								currentChatHandler.sendMessage(msg);
							}
						}
	
					}
				}
			}
		}.start();

		
		// Runs as soon as the thread is started, without waiting for the send to finish.
		CURRENT_POLLING_TIME = 1000;
	}
	
	/**
	 * Keeps the dimensions but re-encodes as JPEG at a quality that falls as the raw ARGB size
	 * passes 64 KiB. Example: 320x240 gives area 307200 and ratio 65536/307200*100 ≈ 21.3, so
	 * quality 21. A 128x128 image, at exactly 65536, keeps quality 100. Any caught error returns
	 * null.
	 */
	private Bitmap resizeImage(Bitmap image)
	{
		Bitmap scaledImage = null;
		
		try
		{
			int w, h, area;
			byte[] array;
			float ratio = 100;
			
			w = image.getWidth();
			h = image.getHeight();
			
			area = w * h * 4;
			
			if ( area > 64 * 1024)
				ratio = ( 64f * 1024 / area ) * 100;
			
			// JPEG, as PNG ignores the quality.
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			image.compress(CompressFormat.JPEG, (int)ratio, os);
			array = os.toByteArray();
			os.flush();
			os.close();
			
			// Decodes back to a bitmap so the caller gets one that carries the compression loss.
			scaledImage = BitmapFactory.decodeByteArray(array, 0, array.length);
		}
		catch(IOException e)
		{
			
		} catch (OutOfMemoryError e) {
		} catch (NullPointerException e) {
		}
		
		return scaledImage;
	}
	
	/**
	 * Synchronized so the polling thread and send threads never get the same number; the counter
	 * is committed to prefs. Example: LAST_IMAGE 7 gives "IMG8".
	 */
	private synchronized String getImageName()
	{
		int id = prefs.getInt("LAST_IMAGE", 0);
		id += 1;
		String name = "IMG" + id;
		
		editor.putInt("LAST_IMAGE", id);
		editor.commit();
		
		return name;
	}
	
	/**
	 * On a new thread, uploads the listener's latest fix with the stored nationality (longitude
	 * before latitude), then asks the list screen to search neighbors with arg1 0.
	 */
	public void updatePosition() {

		Thread thread = new Thread() {

			public void run() {

				Double latUser = ll.getCurrentLat();
				Double lonUser = ll.getCurrentLong();

				IEWCRestClient rc = Util.loadRestClient();

				if (rc != null) {
					String natCode = prefs.getString("NATIONALITY", "");
					rc.UpdatePosition(userID, natCode, lonUser,
							latUser);

					if (mListHandler != null) {
						Message msg = mListHandler.obtainMessage(EWCChatTabs.SEARCH_NEIGHBORS);
						msg.arg1 = 0;
						mListHandler.sendMessage(msg);
					}
				}
			}
		};

		thread.start();
	}

	@Override
	public IBinder onBind(Intent intent) {

		return chatServiceBinder;
	}

	/**
	 * Synchronized so concurrent notifications never share an id.
	 */
	private synchronized int getNotificationID() {

		return ++notificationID;
	}

	public void setListHandler(Handler handler) {
		mListHandler = handler;
	}

	/**
	 * Messages for this handler's user go to it instead of becoming notifications; passing null
	 * sends everything to notifications.
	 */
	public void setChatHandler(UserChat.EWCHandler handler) {
		currentChatHandler = handler;
	}

	/**
	 * Searches the cached list named by content[1] first, then the one named by content[0],
	 * comparing ids. If neither has the user, it fetches them from the server without caching
	 * them. The age is currentYear minus the parsed birth year, and a non-numeric year makes
	 * parseInt throw.
	 */
	public User findUserbyID(String ID) {

		String[] content = ((IxbeBexApp) getApplicationContext())
				.getContent();

		Vector<User> list = ((IxbeBexApp) getApplicationContext())
				.getVector(content[1]);

		if (list != null && !list.isEmpty()) {
			for (int i = 0; i < list.size(); i++) {

				User u = list.elementAt(i);
				if (u.getId().equals(ID))
					return u;
			}
		}

		list = ((IxbeBexApp) getApplicationContext())
				.getVector(content[0]);

		if (list != null && !list.isEmpty()) {
			for (int i = 0; i < list.size(); i++) {

				User u = list.elementAt(i);
				if (u.getId().equals(ID))
					return u;
			}
		}

		IEWCRestClient rc = Util.loadRestClient();
		int birthyear;

		Utente utente = rc.GetUtenteById(ID);

		birthyear = Integer.parseInt(utente.getAnnonascita());

		User newUser = new User(utente.getNickname(), currentYear - birthyear,
				utente.getSesso(), utente.getMessaggiopers(), utente.getId(),
				utente.getIndirizzoip(), utente.getStato(), utente.getLat(),
				utente.getLon(), utente.getMipiace());

		return newUser;
	}

	/**
	 * On a new thread, sends "id!,!text" up to five times, one second apart. On success it appends
	 * "me text#timestamp" to history and, if the chat screen is showing this user, passes it
	 * "text#timestamp". Otherwise it shows a toast.
	 */
	public void write(final String message, final User user) {

		Thread writeThread = new Thread() {

			public void run() {

				boolean ok = false;

				String timestamp = Util.getTimestamp();

				byte[] out = (message + "#" + timestamp).getBytes();

				String uniqueID = prefs.getString("UNIQUE_ID", "");
				String content = uniqueID + "!,!" + message;

				IEWCRestClient rc = Util.loadRestClient();

				if (rc != null) {
					for (int i = 0; i < 5; i++) {

						ok = true;

						Messaggio result = rc.PutMessage(user.getId(), content);

						if (result.getTipoEsito() == TipoEsito.ERROR) {
							ok = false;
							try {
								sleep(1000);
							} catch (InterruptedException e) {

							}
						} else {

							appendMessage(user, getString(R.string.me) + " "
									+ message + "#" + timestamp);

							if (currentChatHandler != null
									&& currentChatHandler.getID().equals(
											user.getId())) {
								currentChatHandler.obtainMessage(UserChat.MESSAGE_WRITE,
										-1, -1, out).sendToTarget();
							}
							break;
						}
					}
				}

				if (!ok) {
					if (currentChatHandler != null) {
						Message msg = currentChatHandler
								.obtainMessage(UserChat.MESSAGE_TOAST);
						Bundle bundle = new Bundle();
						bundle.putInt("toast", R.string.alert_send_message);
						msg.setData(bundle);
						currentChatHandler.sendMessage(msg);
					}
				}
			}
		};
		writeThread.start();

		CURRENT_POLLING_TIME = 1000;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		// Releases the location listener, the alarm receiver and the away timer, then ends polling
		// through stop.
		lm.removeUpdates(ll);
		unregisterReceiver(arl);
		if (timer != null)
			timer.cancel();
		stop();

	}

	/**
	 * Keeps one notification id per nickname, so a new message from the same sender replaces its
	 * earlier notification. The builder is shared, so each setting is applied again on every call.
	 */
	public void notifyMessage(User user, String contentTextString,
			boolean offline) {

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		int id = 0;
		if (activeNotifications.containsKey(user.getNickname()))
			id = activeNotifications.get(user.getNickname());
		else {
			id = getNotificationID();
			activeNotifications.put(user.getNickname(), id);
		}

		CharSequence tickerText = getString(R.string.new_message_from) + " "
				+ user.getNickname();
		CharSequence contentTitle = user.getNickname() + " "
				+ getString(R.string.says);

		mBuilder.setSmallIcon(R.drawable.chat).setContentTitle(contentTitle)
				.setContentText(tickerText).setAutoCancel(true);

		boolean vibration = sp.getBoolean("vibration", true);
		long[] pattern = { 0, 300, 0 };

		if (vibration)
			mBuilder.setVibrate(pattern);
		else
			mBuilder.setVibrate(new long[3]);

		boolean sound = sp.getBoolean("sound", true);
		String ringtone = sp.getString("ringtone",
				"content://settings/system/notification_sound");
		if (sound)
			mBuilder.setSound(Uri.parse(ringtone));
		else
			mBuilder.setSound(Uri.parse(""));

		// Removes any tag from '<' to '>' that has at least one character inside. Example: "<img
		// src='IMG3'/>" becomes empty, and "hi <b>x</b>" becomes "hi x".
		String pat = "(?i)(<.*?)(.+?)(>)";

		contentTextString = contentTextString.replaceAll(pat, "");

		Intent notificationIntent = new Intent(this, UserChat.class);
		notificationIntent.putExtra("SELECTED_USER", user);
		notificationIntent.putExtra("NOTIFICATION", offline);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The request code is the notification id, so each sender gets its own PendingIntent, and
		// FLAG_CANCEL_CURRENT makes it carry the newest extras.
		PendingIntent contentIntent = PendingIntent.getActivity(this, id,
				notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		mBuilder.setContentIntent(contentIntent).setContentText(
				contentTextString);

		mNotificationManager.notify(id, mBuilder.build());

		Util.addChat2History(user.getNickname(), prefs);

	}

	/**
	 * EWCPreferences HISTORY holds a comma-joined list of ids. A prefs file named by each id holds
	 * NICKNAME and a HISTORY of entries ending in "!,!". A new id is added to the list and its
	 * history starts with this message. A known id whose stored nickname differs also has its
	 * history restarted.
	 */
	private void appendMessage(User mConnectedUser, String message) {

		SharedPreferences prefs = getSharedPreferences("EWCPreferences",
				Context.MODE_PRIVATE);

		String historyList = prefs.getString("HISTORY", "");

		SharedPreferences prefsHistory = getSharedPreferences(
				mConnectedUser.getId(), Context.MODE_PRIVATE);
		Editor editorHistory = prefsHistory.edit();

		String nickname = prefsHistory.getString("NICKNAME", "");

		String messageString = message + "!,!";

		// contains is a substring test on the joined string, so id "12" counts as present when
		// "123" is listed.
		if (!historyList.contains(mConnectedUser.getId())) {
			if (!historyList.equals(""))
				historyList = historyList + "," + mConnectedUser.getId();
			else
				historyList = mConnectedUser.getId();

			Editor editorHistoryList = prefs.edit();

			editorHistoryList.putString("HISTORY", historyList);
			editorHistoryList.commit();

		} else {
			if (nickname.equals(mConnectedUser.getNickname())) {

				messageString = prefsHistory.getString("HISTORY", "");
				messageString = messageString + message + "!,!";
			}
		}

		editorHistory.putString("NICKNAME", mConnectedUser.getNickname());
		editorHistory.putString("HISTORY", messageString);
		editorHistory.commit();
	}

	private final IBinder chatServiceBinder = new EWCBinder();

	public void addProvider(String provider) {

	}

	public void removeProvider() {

	}

	/**
	 * Wakes the live polling thread for an immediate poll, or starts a new one if the thread has
	 * ended.
	 */
	public void checkMessage() {

		if (mAcceptThread != null && mAcceptThread.isAlive()) {
			synchronized (lock) {
				lock.notify();
			}
		} else {
			mAcceptThread = new AcceptThread(
					(IxbeBexApp) getApplicationContext());
			mAcceptThread.start();
		}

	}

	/**
	 * Replaces any running timer; after 180000 ms it saves the AWAY status and sets away.
	 */
	public void startAwayTimer() {

		if (timer != null)
			timer.cancel();

		timer = new Timer();
		timer.schedule(new TimerTask() {

			public void run() {

				((IxbeBexApp) getApplication()).saveUser(null, "AWAY");

				away = true;
			}
		}, awayTime);
	}

	/**
	 * Cancels the pending away task and, if away was already set, saves a null status.
	 */
	public void stopAwayTimer() {

		if (timer != null)
			timer.cancel();

		if (away) {
			((IxbeBexApp) getApplication()).saveUser(null, null);
		}
	}
	
	private String getAbsoluteImagePath(Uri url)
	{
		String path = "";
		String prefix = "file://";
		
		if (url.toString().startsWith(prefix)) 
			path = url.toString().substring(prefix.length());
		else
		{
			Cursor cursor = getApplicationContext().getContentResolver().query(url, new String[] {MediaStore.Images.ImageColumns.DATA }, null, null, null);
			if(cursor.moveToFirst()){
			     path = Uri.parse(cursor.getString(0)).getPath();
			}
			cursor.close();
		}
		
		return path;
	}

}
