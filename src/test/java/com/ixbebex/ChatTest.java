/*
 * Robolectric tests of chatting between anna, who is signed in here, and bob, a second saved user,
 * through a chat server started for each test. The test plays bob by putting messages on the
 * server with the rest client, addressed to anna's id with text of the form "senderId!,!text". It
 * then checks UserChat's rows, notifications, the HSTORY_LIST preference and what the server holds
 * for bob. Further tests cover blocking, images, emoticons, the service's position, status and
 * polling, and the chat row adapter.
 */
package com.ixbebex;

import static com.ixbebex.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixbebex.listener.BootReceiverListener;
import com.ixbebex.util.Util;

import it.jalvitra.ewc.Utils;
import it.jalvitra.ewc.interfaces.IEWCRestClient;
import it.jalvitra.ewc.types.Messaggio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

/** Chatting with text, images and emoticons, blocking, the background service. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	private String me;
	private String bob;
	private User bobUser;
	private EWCService service;
	private IEWCRestClient client;

	@Before
	public void twoUsers() throws Exception {
		startServer();
		// me holds anna's id and bob holds the saved user's id; bobUser carries that id, so chats
		// opened with it reach bob.
		me = signIn("anna", 33.0, 33.0);
		bob = save(user("bob", "M", 33.0, 33.0));
		bobUser = new User("bob", 30, "M", "hello", bob, "italy", "ONLINE", 33.0, 33.0, "false");
		service = runService();
		// This is the same client the app uses; it is null if the server name does not resolve.
		client = Util.loadRestClient();
	}

	private ActivityController<UserChat> chat(User user) {
		// setup runs the chat through create, start and resume, with the user passed in as
		// SELECTED_USER.
		return Robolectric.buildActivity(UserChat.class, new Intent(app(), UserChat.class).putExtra("SELECTED_USER", user)).setup();
	}

	private static ListAdapter rows(Activity chat) {
		// Each row of the chat list is a string such as "Me: hello bob#" followed by the time.
		return ((ListView) chat.findViewById(R.id.in)).getAdapter();
	}

	private static void send(Activity chat, String text) {
		((EditText) chat.findViewById(R.id.edit_text_out)).setText(text);
		chat.findViewById(R.id.button_send).performClick();
	}

	/** Opens the popup that the button shows and clicks its item at pos. */
	private static void pick(Activity chat, int button, int pos) {
		chat.findViewById(button).performClick();
		// The popup's first LinearLayout holds the items in the order they were added, so pos is
		// the same index QuickAction passes to its listener.
		PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
		((ViewGroup) find(popup.getContentView(), LinearLayout.class)).getChildAt(pos).performClick();
	}

	/** A gallery picture of photo size, shaded as a photo is. */
	private static File picture() throws Exception {
		// The picture is 640 by 480 pixels: red grows along each row, green grows down the columns
		// and blue wraps every 256 steps. For example, pixel 641 (column 1, row 1) is rgb(0, 0,
		// 2).
		int[] pixels = new int[640 * 480];
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = Color.rgb(i % 640 * 255 / 640, i / 640 * 255 / 480, (i % 640 + i / 640) % 256);
		File file = new File(Environment.getExternalStorageDirectory(), "picture.png");
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(pixels, 640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	@Test
	public void textGoesBothWaysAndTheConversationIsKept() throws Exception {
		UserChat open = chat(bobUser).get();
		send(open, "hello bob");
		waitFor(() -> rows(open).getCount() == 1);
		// The sender shows as "Me", and the time follows the '#'.
		assertTrue(((String) rows(open).getItem(0)).startsWith("Me: hello bob#"));
		// The server keeps the message for bob, prefixed with anna's id.
		assertEquals(me + "!,!hello bob", client.GetMessageNew(bob).get(0).getMessaggio());
		// Chatting with bob puts his nickname in the history list.
		assertEquals("bob!,!", prefs().getString("HSTORY_LIST", ""));

		// The first argument is the recipient; the text carries the sender's id.
		client.PutMessage(me, bob + "!,!hi anna");
		pollUntil(() -> rows(open).getCount() == 2);
		assertTrue(((String) rows(open).getItem(1)).startsWith("bob: hi anna#"));
		// A new chat with bob shows both rows again, so the conversation is kept.
		assertEquals(2, rows(chat(bobUser).get()).getCount());

		// With the chat's service field cleared by reflection, sending must show the
		// service_not_found toast instead.
		Field service = UserChat.class.getDeclaredField("mService");
		service.setAccessible(true);
		service.set(open, null);
		send(open, "not yet");
		assertEquals(app().getString(R.string.service_not_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aMessageToAClosedChatIsNotifiedAndOpensTheChat() {
		// No chat is open, so this message should arrive as a notification.
		client.PutMessage(me, bob + "!,!ping");
		NotificationManager manager = (NotificationManager) app().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		pollUntil(() -> shadowOf(manager).getAllNotifications().size() == 1);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		// The notification's content intent opens UserChat for bob.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(UserChat.class.getName(), open.getComponent().getClassName());
		assertEquals(bob, ((User) open.getSerializableExtra("SELECTED_USER")).getId());
		// The service adds bob to the history just after it posts the notification.
		waitFor(() -> prefs().getString("HSTORY_LIST", "").equals("bob!,!"));
		// Opening the chat from that intent shows the received message as its first row.
		UserChat opened = Robolectric.buildActivity(UserChat.class, open).setup().get();
		assertTrue(((String) rows(opened).getItem(0)).startsWith("bob: ping#"));

		// For the same user with status AWAY, the chat shows the away alert.
		User away = new User("bob", 30, "M", "", bob, "italy", "AWAY", 33.0, 33.0, "false");
		assertEquals(app().getString(R.string.alert_user_away), ((TextView) chat(away).get().findViewById(R.id.notification_chat)).getText().toString());
	}

	@Test
	public void blockedUsersAreSilencedAndWritingToThemAsksToUnblock() {
		UserChat open = chat(bobUser).get();
		// Blocking from the menu marks bob as blocked and closes the chat.
		open.onOptionsItemSelected(new RoboMenuItem(R.id.block));
		assertTrue(app().isBlocked(bob));
		assertTrue(open.isFinishing());

		String carl = save(user("carl", "M", 33.0, 33.0));
		client.PutMessage(me, bob + "!,!spam");
		client.PutMessage(me, carl + "!,!hi");
		NotificationManager manager = (NotificationManager) app().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// Once a notification appears, there must be exactly one, carl's; bob's message adds no
		// history and no stored conversation.
		pollUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty());
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
		assertEquals("carl!,!", prefs().getString("HSTORY_LIST", ""));
		assertEquals("", app().getSharedPreferences(bob, Context.MODE_PRIVATE).getString("HISTORY", ""));

		UserChat again = chat(bobUser).get();
		// Writing to a blocked user asks first; the positive button unblocks him and sends the
		// message.
		send(again, "sorry");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> rows(again).getCount() == 1);
		assertFalse(app().isBlocked(bob));
		again.onOptionsItemSelected(new RoboMenuItem(R.id.block));
		// Unblocking from a second chat clears the block that was set from the first.
		chat(bobUser).get().onOptionsItemSelected(new RoboMenuItem(R.id.unblock));
		assertFalse(app().isBlocked(bob));

		// Ids are matched whole: blocking an id that only contains bob's does not block bob, and
		// unblocking bob leaves that other id blocked.
		app().blockUser("7" + bob);
		assertFalse(app().isBlocked(bob));
		app().blockUser(bob);
		app().unblockUser(bob);
		assertTrue(app().isBlocked("7" + bob));
	}

	@Test
	public void imagesGoBothWaysWithThirtySecondsBetweenSends() throws Exception {
		File picture = picture();
		ActivityController<UserChat> controller = chat(bobUser);
		UserChat open = controller.get();
		// GALLERY_IMAGE is the attach popup's position for the gallery choice.
		pick(open, R.id.attach, UserChat.GALLERY_IMAGE);
		Intent gallery = shadowOf(open).getNextStartedActivityForResult().intent;
		// The result arrives while the chat is stopped and is handled after restart and resume, as
		// happens when the user leaves for the gallery.
		controller.pause().stop();
		waitFor(() -> true);
		shadowOf(open).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		controller.restart().resume();
		waitFor(() -> rows(open).getCount() == 1);
		assertTrue(((String) rows(open).getItem(0)).startsWith("Me: <img src='IMG"));
		Messaggio sent = client.GetMessageNew(bob).get(0);
		assertTrue(sent.isAttachment());
		ByteArrayOutputStream full = new ByteArrayOutputStream();
		BitmapFactory.decodeFile(picture.getPath()).compress(Bitmap.CompressFormat.JPEG, 100, full);
		// The sent attachment is smaller than the same picture at JPEG quality 100, so the app
		// sends a reduced image.
		assertTrue(Base64.decode(sent.getAttachBase(), 0).length < full.size());

		// A second image within thirty seconds is refused with the image_timeout toast.
		open.findViewById(R.id.attach).performClick();
		assertEquals(app().getString(R.string.image_timeout), ShadowToast.getTextOfLatestToast());

		// Builds an image from bob to anna: the PNG file's bytes as Base64, flagged as an
		// attachment.
		Messaggio image = new Messaggio();
		image.setIdDestinatario(me);
		image.setMessaggioNormal(bob + "!,!picture");
		image.setIsAttachment(true);
		image.setAttachBase(Base64.encodeToString(Files.readAllBytes(picture.toPath()), Base64.NO_WRAP));
		client.PutMessage(image);
		pollUntil(() -> rows(open).getCount() == 2);
		String received = (String) rows(open).getItem(1);
		assertTrue(received.startsWith("bob: <img src='IMG"));
		// The row names the image IMG..., and the received picture is saved under that name in the
		// ixbebex folder on external storage.
		String name = received.substring(received.indexOf("IMG"), received.indexOf("'/>"));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "ixbebex/" + name + ".jpeg").exists());
	}

	@Test
	public void emoticonGoesIntoTheTextAndAttachOpensTheCamera() {
		UserChat open = chat(bobUser).get();
		// Item 2 of the emoticon popup puts "<img src=\"_2\">" into the text, and it is sent as it
		// is.
		pick(open, R.id.emoticons, 2);
		open.findViewById(R.id.button_send).performClick();
		waitFor(() -> rows(open).getCount() == 1);
		assertTrue(client.GetMessageNew(bob).get(0).getMessaggio().contains("<img src=\"_2\">"));

		// MediaProvider is registered under the media authority before the camera choice is
		// picked.
		Robolectric.setupContentProvider(MediaProvider.class, android.provider.MediaStore.AUTHORITY);
		pick(open, R.id.attach, UserChat.CAMERA_CAPTURE);
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(open).getNextStartedActivityForResult().intent.getAction());
	}

	/** The device's media provider, which the host lacks: a scanned file gets a content Uri. */
	public static class MediaProvider extends android.content.ContentProvider {
		/**
		 * Whatever the method, this returns one fixed content Uri under EXTRA_STREAM.
		 */
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		/**
		 * The other operations do nothing: they return no rows and no type, and nothing is
		 * inserted, deleted or updated.
		 */
		public boolean onCreate() { return true; }
		public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void serviceSendsFixesAndTellsAwayAndBack() throws Exception {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(33.5);
		fix.setLongitude(33.25);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		// A GPS fix of 33.5, 33.25 should reach the server's record of anna.
		shadowOf((LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
		waitFor(() -> client.GetUtenteById(me).getLat() == 33.5);
		assertEquals(33.25, client.GetUtenteById(me).getLon(), 0);

		Field awayTime = EWCService.class.getDeclaredField("awayTime");
		awayTime.setAccessible(true);
		// awayTime is static, so a short value makes a paused chat report AWAY quickly; it is set
		// back to 180000 at the end so later tests are unaffected.
		awayTime.set(null, 100);
		ActivityController<UserChat> controller = chat(bobUser);
		controller.pause();
		// Pausing the chat turns anna AWAY on the server, and resuming turns her ONLINE again.
		waitFor(() -> "AWAY".equals(client.GetUtenteById(me).getStato()));
		controller.resume();
		waitFor(() -> "ONLINE".equals(client.GetUtenteById(me).getStato()));
		awayTime.set(null, 180000);
	}

	@Test
	public void bootStartsTheServiceOnlyWithAProfile() {
		// With UNIQUE_ID stored, boot starts EWCService; without it, nothing is started.
		new BootReceiverListener().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(EWCService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		prefs().edit().remove("UNIQUE_ID").commit();
		new BootReceiverListener().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void pollingBacksOffWhileNothingArrivesAndHurriesAfterAMessage() {
		// While nothing arrives, the polling interval grows to at least 4000; a message must then
		// bring it below that value.
		pollUntil(() -> service.CURRENT_POLLING_TIME >= 4000);
		long backedOff = service.CURRENT_POLLING_TIME;
		client.PutMessage(me, bob + "!,!wake up");
		NotificationManager manager = (NotificationManager) app().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		pollUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty() && service.CURRENT_POLLING_TIME < backedOff);
	}

	@Test
	public void rowsOfOneMinuteMergeButImagesDoNot() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Five rows go in and four come out: bob's "one" and "two" from 10:00 merge with "<br>",
		// the image row stays apart, "three" from 10:01 starts a new row and anna's "four" starts
		// another.
		ChatArrayAdapter rows = new ChatArrayAdapter(activity, R.layout.message);
		rows.add("bob: one#10:00");
		rows.add("bob: two#10:00");
		rows.add("bob: <img src='IMG1'/>#10:00");
		rows.add("bob: three#10:01");
		rows.add("Me: four#10:01");
		assertEquals(4, rows.getCount());
		assertEquals("bob: one<br> two", rows.getItem(0).split("#")[0]);
		// Only the last '#' starts the time, so the "#5" in the text stays in the row and the
		// timestamp reads 10:02.
		rows.add("bob: room #5 <img src='nosuch'/>#10:02");
		android.view.View row = rows.getView(4, null, new android.widget.FrameLayout(activity));
		assertEquals("10:02", ((TextView) row.findViewById(R.id.timestamp)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.row)).getText().toString().startsWith("bob: room #5"));
		// Hex conversion must round-trip accented letters, the euro sign, newline and tab.
		assertEquals("hi è!\n\t1 €", Utils.convertHexToString(Utils.convertStringToHex("hi è!\n\t1 €")));
		List<Messaggio> none = client.GetMessageNew("nobody");
		// A recipient with no messages gets an empty list, not null.
		assertTrue(none.isEmpty());
	}
}
