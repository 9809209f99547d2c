/*
 * Drives the download part end to end under Robolectric. Each test clears the singletons, serves
 * files from a temporary folder through a local HTTP server set as the proxy, creates
 * DownloadService with a ServiceController and passes it the starts that DownloadManager queues.
 * Tests wait on the manager's in-memory records, then check the stored rows, the written bytes and
 * the threads. service() must run before start() or deliver(), because deliver needs the
 * controller.
 */
package com.solrebex.gamecenterdqdn.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.solrebex.gamecenterdqdn.R;
import com.solrebex.gamecenterdqdn.Wait;
import com.solrebex.gamecenterdqdn.module.GameCenterFragment;
import com.solrebex.gamecenterdqdn.module.HomeActivity;
import com.solrebex.gamecenterdqdn.utilities.FileUtilities;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.*;

import stubs.FileServer;

/** The download part through DownloadManager / GameCenterFragment, the real service and the FileServer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	@Rule public TemporaryFolder root = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private FileServer server;
	private ServiceController<DownloadService> controller;
	/**
	 * Goes up by one with each delivered start, as the system's start ids do.
	 */
	private int startId;

	@Before
	public void setUp() throws Exception {
		// Clears each static field by reflection so no state carries over from the last test; each
		// pair is a class and a field name, so renaming that field makes setUp fail.
		String[][] singletons = {{"DownloadManager", "manager"}, {"DataChanger", "observable"},
				{"DbOperater", "mOperater"}, {"DbHelper", "mHelper"}, {"DownloadService", "fileSavePath"}};
		for (String[] s : singletons) {
			Field f = Class.forName(getClass().getPackage().getName() + "." + s[0]).getDeclaredField(s[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
		// The start that MyApplication's onCreate made has no extras; taking it off the queue
		// keeps deliver() from passing it on again.
		assertNull(shadowOf(app).getNextStartedService().getExtras()); // MyApplication's initDownload
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // as on a phone
		server = new FileServer(0, root.getRoot());
		server.start();
		// With these properties HttpURLConnection sends every http URL, whatever its host, to the
		// local server, which serves from root, where game() and write() put the files.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	@After
	public void tearDown() throws Exception {
		if (controller != null) controller.destroy();
		// Up to five rounds of pausing the running tasks and joining every download thread for at
		// most 10 s each, since one round can leave threads alive.
		for (int i = 0; i < 5 && !threads().isEmpty(); i++) {
			for (DoingDefendTask t : doing()) t.pause();
			for (Thread t : threads()) t.join(10000);
		}
		server.close();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void clickInGameListDownloadsAndShowsInstall() throws Exception {
		byte[] bytes = game("g1", 300_000);
		write("z_/tools.html", "[{\"id\":\"g1\",\"S_Name\":\"Game+One\",\"S_Pic\":\"\",\"S_DownNum\":3,\"S_FileSize\":"
				+ "\"300KB\",\"S_Version\":\"1.0\",\"S_FilePath\":\"http%3A%2F%2Fwww.gamecenter.example%2Fgames%2Fg1.apk\"}]");
		// a stored download whose game has no row in the list comes first in the queue
		DbOperater.getInstance(app).insert(entry("old", FileUtilities.getCachedApkDir() + "/old.apk", StatusEnum.pause, 10, 10, 0, 0, 0, 0));
		service(1 << 20);
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		GameCenterFragment fragment = new GameCenterFragment();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		// The fragment loads its list in the background; a row's button is found by its game id as
		// the tag.
		Wait.until(() -> fragment.getView().findViewWithTag("g1") != null);
		TextView button = (TextView) fragment.getView().findViewWithTag("g1");
		// Clears preDownTime on the shared manager before the click runs through it.
		manager();
		button.performClick();
		// The click only queues a service start; deliver hands it to the service.
		deliver();
		Wait.until(() -> status("g1") == StatusEnum.success);
		assertDownloaded("g1", bytes);
		assertEquals(StatusEnum.success, stored("g1").status);
		Intent broadcast = null;
		// Keeps the last success broadcast, which has to carry g1.
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (DownloadManager.BROADCAST_SUCCESS.equals(i.getAction())) broadcast = i;
		assertEquals("g1", broadcast.getStringExtra("id"));
		// The row's button now shows the install label.
		assertEquals(app.getString(R.string.game_action_install),
				((TextView) fragment.getView().findViewWithTag("g1")).getText().toString());
	}

	@Test
	public void atMostThreeDoingAndAllFourSucceed() throws Exception {
		// a restored record whose file is gone (delete) must neither take a slot nor stall the queue
		String gone = FileUtilities.getCachedApkDir() + "/gone.apk";
		DbOperater.getInstance(app).insert(entry("gone", gone, StatusEnum.doing, 10, 10, 0, 0, 0, 0));
		service(1 << 20);
		// An array so the listener can update it; it keeps the largest doing count seen, from
		// either the records or the running tasks.
		int[] most = {0};
		DownloadManager.registerDownloadListener(new DataWatcher() {
			@Override public void dataListener(LinkedHashMap<String, DownloadEntry> data) {
				int n = 0;
				for (DownloadEntry e : data.values()) if (e.status == StatusEnum.doing) n++;
				most[0] = Math.max(most[0], Math.max(n, DataChanger.getInstance().getDoing().size()));
			}
		});
		Map<String, byte[]> games = new LinkedHashMap<>();
		for (String id : new String[] {"m1", "m2", "m3", "m4"}) games.put(id, game(id, 200_000));
		// All four start before any wait, so at least one has to wait for a slot.
		for (String id : games.keySet()) start(id);
		for (String id : games.keySet()) {
			Wait.until(() -> status(id) == StatusEnum.success);
			assertDownloaded(id, games.get(id));
		}
		// Some listener call saw exactly MAX_TASK_NUM downloads doing at once, and none saw more.
		assertEquals(DownloadService.MAX_TASK_NUM, most[0]);
	}

	@Test
	public void pauseThenRestartFinishes() throws Exception {
		// Four million bytes so the download is still running when the pause comes.
		byte[] bytes = game("p", 4_000_000);
		service(1 << 20);
		start("p");
		Wait.until(() -> status("p") == StatusEnum.doing && entry("p").progress > 0);
		DoingDefendTask task = doing().get(0);
		manager().pause(entry("p"));
		deliver();
		// The task thread has to end before the stored row is compared with the record.
		task.join(10000);
		assertEquals(StatusEnum.pause, status("p"));
		assertEquals(StatusEnum.pause, stored("p").status);
		assertEquals(entry("p").progress, stored("p").progress);
		manager().restart(entry("p"));
		deliver();
		Wait.until(() -> status("p") == StatusEnum.success);
		// The file written after the restart must match the source byte for byte, from whatever
		// offset it went on.
		assertDownloaded("p", bytes);
	}

	@Test
	public void deleteRemovesRunningAndPausedRecordsWithFiles() throws Exception {
		game("paused", 3_000_000);
		game("run", 3_000_000);
		service(1 << 20);
		start("paused");
		Wait.until(() -> entry("paused").progress > 0);
		manager().pause(entry("paused"));
		deliver();
		Wait.until(() -> status("paused") == StatusEnum.pause);
		start("run");
		Wait.until(() -> entry("run").progress > 0);
		assertEquals(StatusEnum.doing, status("run"));
		// Taken before delete, because the records are gone afterwards.
		String[] paths = {entry("run").path, entry("paused").path};
		manager().delete(entry("run"));
		deliver();
		manager().delete(entry("paused"));
		deliver();
		// Waits until both the records and every download thread are gone.
		Wait.until(() -> manager().queryRecord().isEmpty() && threads().isEmpty());
		assertTrue(DbOperater.getInstance(app).queryAllDownloadRecord().isEmpty());
		for (String p : paths) assertFalse(p, new File(p).exists());
	}

	@Test
	public void newServiceRestoresStoredRecordsAsPauseOrDelete() throws Exception {
		String dir = FileUtilities.getCachedApkDir();
		String[][] rows = {{"a", "doing"}, {"b", "wait"}, {"c", "interrupt"}, {"gone", "doing"}};
		for (String[] r : rows) {
			// Each row has progress 1000 of 300,000 and worker lengths 1, 2, 3, 4 and 990; every
			// row but gone gets a 5000-byte file.
			DownloadEntry e = entry(r[0], dir + "/" + r[0] + ".apk", StatusEnum.valueOf(r[1]), 1000, 1, 2, 3, 4, 990);
			if (!r[0].equals("gone")) Files.write(new File(e.path).toPath(), new byte[5000]);
			assertTrue(DbOperater.getInstance(app).insert(e) > 0);
		}
		service(1 << 20);
		// A null intent is what a sticky service gets when the system restarts it.
		controller.get().onStartCommand(null, 0, ++startId); // the system restarting the sticky service
		for (String[] r : rows) {
			// Rows stored as doing, wait or interrupt come back as pause when their file exists,
			// and as delete when it does not; none starts again on its own.
			StatusEnum expected = r[0].equals("gone") ? StatusEnum.delete : StatusEnum.pause;
			assertEquals(r[0], expected, status(r[0]));
			assertEquals(r[0], expected, stored(r[0]).status);
		}
		assertTrue(doing().isEmpty());
	}

	@Test
	public void networkLossInterruptsReturnResumesAndStopDownloadPauses() throws Exception {
		Map<String, byte[]> games = new LinkedHashMap<>();
		for (String id : new String[] {"n1", "n2", "n3", "n4"}) games.put(id, game(id, 3_000_000));
		service(1 << 20);
		start("n1");
		start("n2");
		Wait.until(() -> doing().size() == 2);
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		NetworkInfo network = cm.getActiveNetworkInfo();
		List<DoingDefendTask> tasks = doing();
		// With no active network, the broadcast reports the loss.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Runs the broadcast on the paused main looper before the threads are joined.
		shadowOf(Looper.getMainLooper()).idle();
		for (Thread t : tasks) t.join(10000);
		for (String id : new String[] {"n1", "n2"}) {
			assertEquals(StatusEnum.interrupt, status(id));
			assertEquals(StatusEnum.interrupt, stored(id).status);
		}
		shadowOf(cm).setActiveNetworkInfo(network);
		// With the network back, the interrupted downloads are expected to finish with no new
		// start.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		for (String id : new String[] {"n1", "n2"}) {
			Wait.until(() -> status(id) == StatusEnum.success);
			assertDownloaded(id, games.get(id));
		}
		start("n3");
		start("n4");
		Wait.until(() -> doing().size() == 2);
		tasks = doing();
		// stopDownload has to stop the service, and destroying it has to leave each running task
		// paused in memory and in the database.
		DownloadManager.stopDownload(app);
		assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		controller.destroy();
		controller = null;
		for (DoingDefendTask t : tasks) {
			t.join(10000);
			assertEquals(StatusEnum.pause, t.mEntry.status);
			assertEquals(StatusEnum.pause, stored(t.mEntry.id).status);
		}
		assertTrue(doing().isEmpty());
	}

	@Test
	public void tooLittleSpaceFailsWithToast() throws Exception {
		game("big", 300_000);
		// 10 KB gives 10 / 4 = 2 available blocks of 4096 bytes, 8192 bytes, less than the
		// 300,000-byte game.
		service(10);
		start("big");
		Wait.until(() -> status("big") == StatusEnum.fail);
		assertNotNull(ShadowToast.getTextOfLatestToast());
		assertTrue(doing().isEmpty());
	}

	@Test
	public void targetThatCannotBeOpenedFailsAndFreesItsSlot() throws Exception {
		game("bad", 300_000);
		// A folder where the target file belongs makes opening the file fail.
		assertTrue(new File(FileUtilities.getCachedApkDir(), "bad.apk").mkdirs());
		service(1 << 20);
		start("bad");
		Wait.until(() -> status("bad") == StatusEnum.fail);
		assertEquals(StatusEnum.fail, stored("bad").status);
		assertTrue(doing().isEmpty());
	}

	@Test
	public void dbOperaterRoundTrip() {
		DbOperater db = DbOperater.getInstance(app);
		// Worker lengths 100, 200, 300, 50 and 50 under keys 0 to 4 must come back unchanged.
		DownloadEntry e = entry("r", "/x/r.apk", StatusEnum.doing, 700, 100, 200, 300, 50, 50);
		e.title = "Round";
		e.url = "http://www.gamecenter.example/games/r.apk";
		assertTrue(db.insert(e) > 0);
		DownloadEntry back = db.queryAllDownloadRecord().get("r");
		assertEquals(Arrays.asList(e.id, e.title, e.url, e.path, e.progress, e.fileSize, e.status, e.data),
				Arrays.asList(back.id, back.title, back.url, back.path, back.progress, back.fileSize, back.status, back.data));
		e.status = StatusEnum.pause;
		e.progress = 900;
		e.data.put(4, 250);
		// toContentValues writes every column; the update changes just the one row r.
		assertEquals(1, db.update(Utils.toContentValues(e), "r"));
		back = db.queryAllDownloadRecord().get("r");
		assertEquals(Arrays.asList(StatusEnum.pause, 900, e.data), Arrays.asList(back.status, back.progress, back.data));
	}

	// ---- helpers ----

	private static DownloadEntry entry(String id, String path, StatusEnum status, int progress, int... data) {
		DownloadEntry e = new DownloadEntry();
		e.id = id;
		e.title = id;
		e.url = "http://www.gamecenter.example/games/" + id + ".apk";
		e.path = path;
		e.status = status;
		e.progress = progress;
		e.fileSize = 300_000;
		e.data = new HashMap<>();
		// Each value goes under its index as the key, 0, 1, 2 and on; the tests pass five.
		for (int i = 0; i < data.length; i++) e.data.put(i, data[i]);
		return e;
	}

	private byte[] game(String id, int size) throws Exception {
		byte[] bytes = new byte[size];
		// Seeded by size and id, so games get different bytes and each run gets the same ones.
		new Random(size + id.hashCode()).nextBytes(bytes);
		File f = new File(root.getRoot(), "games/" + id + ".apk");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), bytes);
		return bytes;
	}

	private void write(String name, String text) throws Exception {
		File f = new File(root.getRoot(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	/** Creates the service as the system would, waits for its stored records, gives it that many free KB. */
	private void service(int freeKb) throws Exception {
		controller = Robolectric.buildService(DownloadService.class).create();
		// create() starts a thread that loads the stored records; waiting for it to end keeps the
		// test from racing it.
		Wait.until(() -> threads().stream().noneMatch(t -> t instanceof ServiceAsyncThread));
		// Robolectric's StatFs uses 4096-byte blocks, so freeKb / 4 available blocks is freeKb KB:
		// 1 << 20 gives 1 GiB.
		ShadowStatFs.registerStats(DownloadService.fileSavePath, freeKb, freeKb / 4, freeKb / 4);
	}

	private DownloadManager manager() {
		DownloadManager m = DownloadManager.instance(app);
		// Set on every access, before any manager call.
		m.preDownTime = 0;
		return m;
	}

	private void start(String id) throws Exception {
		Request r = new Request();
		r.setId(id);
		r.setTitle("Game " + id);
		r.setUrl("http://www.gamecenter.example/games/" + id + ".apk");
		manager().start(r);
		deliver();
		// Returns once the manager holds an in-memory record for the id.
		Wait.until(() -> entry(id) != null);
	}

	private void deliver() {
		// Passes each queued service start to the service in order, each with a new start id.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
			controller.withIntent(i).startCommand(0, ++startId);
	}

	private DownloadEntry entry(String id) {
		return manager().queryRecord().get(id);
	}

	private StatusEnum status(String id) {
		DownloadEntry e = entry(id);
		return e == null ? null : e.status;
	}

	private DownloadEntry stored(String id) {
		return DbOperater.getInstance(app).queryAllDownloadRecord().get(id);
	}

	private void assertDownloaded(String id, byte[] bytes) throws Exception {
		DownloadEntry e = entry(id);
		// The file must be saved as id.apk in the download folder and be complete.
		assertEquals(FileUtilities.getCachedApkDir() + "/" + id + ".apk", e.path);
		assertEquals(bytes.length, e.progress);
		assertArrayEquals(bytes, Files.readAllBytes(new File(e.path).toPath()));
	}

	private static List<DoingDefendTask> doing() {
		// Copied while holding the DataChanger instance's lock.
		synchronized (DataChanger.getInstance()) {
			return new ArrayList<>(DataChanger.getInstance().getDoing().values());
		}
	}

	/** The download part's live threads. */
	private static List<Thread> threads() {
		List<Thread> list = new ArrayList<>();
		// Checks every live thread in the JVM and keeps those of the download part's three thread
		// types.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.isAlive() && (t instanceof DoingDefendTask || t instanceof DoingThread || t instanceof ServiceAsyncThread))
				list.add(t);
		return list;
	}
}
