package com.ixvoro.applock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drameria.filelocker.fileutils.FileInfo;
import com.ixvoro.applock.service.FileDecryptionService;
import com.ixvoro.applock.service.FileEncryptionService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The file locker as the user reaches it: login with the password, then the file-lock button. */
@RunWith(RobolectricTestRunner.class)
public class FileLockerTest {
	/**
	 * The locker opens on this directory; the folder test checks that the path label shows it
	 * first.
	 */
	private final File root = Environment.getExternalStorageDirectory();

	@Test
	public void encryptingThenDecryptingGivesTheOriginalBytesAndTheLogNamesTheFiles() throws Exception {
		File dir = new File(root, "docs");
		dir.mkdirs();
		// 37 UTF-8 bytes per line (twelve 3-byte characters and a newline) × 40 = 1480 bytes.
		byte[] text = "明天九点开会，带上合同。\n".repeat(40).getBytes(StandardCharsets.UTF_8);
		// 3001 random bytes with a fixed seed, so a failure repeats with the same content.
		byte[] binary = new byte[3001];
		new Random(7).nextBytes(binary);
		// 15 bytes per repeat: 341 × 15 + 2 = 5117 bytes, ending in two 1-byte characters instead
		// of a whole repeat.
		byte[] ledger = "收支平衡。".repeat(341).concat("ok").getBytes(StandardCharsets.UTF_8);
		Files.write(new File(dir, "note.txt").toPath(), text);
		Files.write(new File(dir, "ledger.txt").toPath(), ledger);
		Files.write(new File(dir, "photo.jpg").toPath(), binary);
		ListView list = fileList(openFileLocker());
		tap(list, "docs");

		// Each service is created once and then given each later intent, as a running service
		// receives repeated starts.
		ServiceController<FileEncryptionService> encryption = null;
		ServiceController<FileDecryptionService> decryption = null;
		for (String name : new String[] { "note.txt", "ledger.txt", "photo.jpg" }) {
			// Robolectric does not start the service itself, so the test builds it from the intent
			// the dialog sent.
			Intent intent = choose(list, name, 0);
			encryption = (encryption == null ? Robolectric.buildService(FileEncryptionService.class, intent).create()
					: encryption.withIntent(intent)).startCommand(0, 1);
			// Encryption writes "en_" + name beside the input; decrypting that gives "de_en_" +
			// name.
			awaitRow(list, "en_" + name);
			intent = choose(list, "en_" + name, 1);
			decryption = (decryption == null ? Robolectric.buildService(FileDecryptionService.class, intent).create()
					: decryption.withIntent(intent)).startCommand(0, 1);
			awaitRow(list, "de_en_" + name);
		}
		// Each decrypted copy must match its input byte for byte.
		assertArrayEquals(text, Files.readAllBytes(new File(dir, "de_en_note.txt").toPath()));
		assertArrayEquals(ledger, Files.readAllBytes(new File(dir, "de_en_ledger.txt").toPath()));
		assertArrayEquals(binary, Files.readAllBytes(new File(dir, "de_en_photo.jpg").toPath()));

		// The notification opens the log; it shows the encryption log, the button the decryption log.
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first notification posted; its pending intent opens the log screen.
		Intent open = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
		Activity log = Robolectric.buildActivity(ProgressActivity.class, open).setup().get();
		WebView web = (WebView) log.findViewById(R.id.webview);
		// The first log is shown on opening; the button replaces the page with the second log, so
		// both loads are joined here.
		String shown = shadowOf(web).getLastLoadDataWithBaseURL().data;
		log.findViewById(R.id.decryption_btn).performClick();
		shown += shadowOf(web).getLastLoadDataWithBaseURL().data;
		for (String name : new String[] { "note.txt", "en_note.txt", "de_en_note.txt", "photo.jpg", "en_photo.jpg",
				"de_en_photo.jpg" }) {
			// The log holds full paths, so the test matches the path and not just the name.
			assertTrue(name, shown.contains(new File(dir, name).getPath()));
		}
	}

	@Test
	public void foldersListFirstATapOpensOneAndBackGoesUp() throws Exception {
		// "live" sorts after "a.mp3" by name, so the expected order below holds only if folders
		// come before files.
		new File(root, "music/live").mkdirs();
		Files.write(new File(root, "music/a.mp3").toPath(), new byte[10]);
		FileLockerMainActivity screen = openFileLocker();
		TextView path = (TextView) screen.findViewById(R.id.file_path);
		assertEquals(root.getPath(), path.getText().toString());
		tap(fileList(screen), "music");
		assertEquals(new File(root, "music").getPath(), path.getText().toString());
		assertEquals(Arrays.asList("live", "a.mp3"), names(fileList(screen)));

		// The first back goes up one level; back at the root finishes the screen.
		pressBack(screen);
		assertEquals(root.getPath(), path.getText().toString());
		assertTrue(names(fileList(screen)).contains("music"));
		pressBack(screen);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aMissingInputFileIsReportedInTheLog() throws Exception {
		// No file is written here, so the input path does not exist.
		String missing = new File(root, "gone.txt").getPath();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileEncryptionService.class)
				.putExtra("fileInputPath", missing).putExtra("fileOutPath", missing + ".out");
		Robolectric.buildService(FileEncryptionService.class, intent).create().startCommand(0, 1);
		// Polls at most 200 × 50 ms, about 10 s, until the service writes anything to the log.
		for (int i = 0; i < 200 && FileEncryptionService.encryptionLog.length() == 0; i++) {
			idleAndWait();
		}
		// The message follows the path directly, with nothing in between.
		assertTrue(FileEncryptionService.encryptionLog.toString(), FileEncryptionService.encryptionLog.toString()
				.contains(missing + RuntimeEnvironment.getApplication().getString(R.string.mystr_1381326599663)));
	}

	private static FileLockerMainActivity openFileLocker() throws Exception {
		// "123456" is the initial password; the password tests check that it logs in.
		Activity login = StartAppTest.launch();
		((EditText) login.findViewById(R.id.login_password_edit)).setText("123456");
		login.findViewById(R.id.login_filelock_button).performClick();
		// The login screen only records the start; the test builds the locker screen from that
		// intent.
		Intent next = shadowOf(login).getNextStartedActivity();
		return (FileLockerMainActivity) Robolectric.buildActivity(FileLockerMainActivity.class, next).setup().get();
	}

	private static ListView fileList(Activity screen) {
		return (ListView) screen.findViewById(R.id.file_list);
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((FileInfo) list.getAdapter().getItem(i)).Name);
		}
		return names;
	}

	private static void tap(ListView list, String name) {
		int position = names(list).indexOf(name);
		assertTrue(name + " in " + names(list), position >= 0);
		// No row view is passed; the position doubles as the id.
		list.performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a file, picks encrypt (0) or decrypt (1), and returns the service intent it sent. */
	private static Intent choose(ListView list, String name, int which) {
		tap(list, name);
		// Item 0 is encrypt, item 1 decrypt.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		// This takes the intent off the queue, so each call gets the service started by this tap.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	/** Waits for the service's broadcast to refresh the list with the output file. */
	private static void awaitRow(ListView list, String name) throws InterruptedException {
		// At most 200 polls of 50 ms; nothing fails here, so a row that never appears fails at the
		// next tap or the byte comparison.
		for (int i = 0; i < 200 && !names(list).contains(name); i++) {
			idleAndWait();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idleAndWait() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		// Idling runs only main-looper work; the sleep gives other threads time to finish before
		// the next poll.
		Thread.sleep(50);
	}

	private static void pressBack(Activity screen) {
		// Both key events are sent because an activity acts on back when the key comes up after a
		// tracked press.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
