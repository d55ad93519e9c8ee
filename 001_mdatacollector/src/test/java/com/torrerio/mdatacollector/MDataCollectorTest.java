/*
 * Robolectric tests that drive MDataCollector through a real Activity the way a host app would.
 * They cover binding a point dataset, capturing a photo, video or audio at the current GPS
 * position, removing records together with their files, and moving files either through a
 * MediaServer after login or through the caller's listeners. Each test gets a fresh activity,
 * datasource and collector in setUp, and tearDown stops any server a test started. A camera
 * capture is simulated in three steps: the test reads the output path from the started intent,
 * writes bytes there, then calls onActivityResult. Transfers report from another thread, so tests
 * read results through a blocking queue with a time-out.
 */
package com.torrerio.mdatacollector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.torrerio.data.CursorType;
import com.torrerio.data.DatasetType;
import com.torrerio.data.DatasetVector;
import com.torrerio.data.DatasetVectorInfo;
import com.torrerio.data.Datasource;
import com.torrerio.data.FieldType;
import com.torrerio.data.PrjCoordSysType;
import com.torrerio.data.Recordset;
import com.torrerio.data.Rectangle2D;
import com.torrerio.plugin.LocationManagePlugin;
import com.torrerio.server.MediaServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaRecorder;

/** The jobs of the first version, through MDataCollector as an app uses it. */
@RunWith(RobolectricTestRunner.class)
public class MDataCollectorTest {
	/**
	 * Spans the whole longitude and latitude range, so a query with it returns every record in the
	 * media dataset.
	 */
	static final Rectangle2D WORLD = new Rectangle2D(-180, -90, 180, 90);

	/**
	 * Built fresh for each test in setUp, so no dataset, GPS position or listener carries over
	 * from one test to the next.
	 */
	Activity activity;
	Datasource datasource;
	MDataCollector collector;
	String mediaFolder;
	/**
	 * Set only by tests that start a media server; tearDown stops it when it is not null.
	 */
	MediaServer server;

	/** A caller's listener: answers true for all names but those given, and keeps what it hears. */
	static class Listener implements NetworkAccessMediaFileListener {
		/**
		 * Names for which both transfer methods answer false; the collector then lists that file
		 * as failed in its summary.
		 */
		final List<String> failing;
		/**
		 * The transfer thread adds names here while the test thread reads them, so the list must
		 * allow concurrent use.
		 */
		final List<String> asked = new CopyOnWriteArrayList<String>();
		/**
		 * Holds each summary or error text in arrival order; next() takes them out one at a time.
		 */
		final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();

		Listener(String... failing) {
			// List.of makes an unmodifiable list and throws if any given name is null.
			this.failing = List.of(failing);
		}

		public boolean downloadMediaFile(String name) {
			asked.add(name);
			// The name is recorded before answering, so tests can count every file offered,
			// including the ones that fail.
			return !failing.contains(name);
		}

		public boolean uploadMediaFile(String name) {
			asked.add(name);
			return !failing.contains(name);
		}

		public void onDownloadMediaFiles(String result) {
			heard.add(result);
		}

		public void onUploadMediaFiles(String result) {
			heard.add(result);
		}

		/** What it hears next; transfers report from their own thread. */
		String next() throws InterruptedException {
			// Returns null after 30 seconds with nothing heard, so a missing report fails the
			// following assertEquals instead of hanging the run.
			return heard.poll(30, TimeUnit.SECONDS);
		}
	}

	@Before
	public void setUp() {
		// setup() takes the activity through creation and resume, giving the collector a running
		// activity to start camera intents from.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The host app targets the SDK the tests run on. Robolectric's default of 24 would have
		// Android hand the camera's file: output to a MediaStore that Robolectric lacks.
		activity.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.VANILLA_ICE_CREAM;
		datasource = new Datasource();
		collector = new MDataCollector(activity);
		// The folder where the default relative path puts files, under external storage; tests
		// compare file paths against it.
		mediaFolder = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/SuperMap/MediaFiles/";
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Builds the position that setGPSData takes; lTime becomes the file name, so time 77 gives
	 * imd_77.acc.
	 */
	static LocationManagePlugin.GPSData gps(double longitude, double latitude, long time) {
		LocationManagePlugin.GPSData gps = new LocationManagePlugin.GPSData();
		gps.dLongitude = longitude;
		gps.dLatitude = latitude;
		gps.lTime = time;
		return gps;
	}

	Recordset records(Rectangle2D bounds) {
		// A zero-size rectangle such as (30, 40, 30, 40) still matches a point lying exactly on
		// it.
		return ((DatasetVector) collector.getMediaDataset()).query(bounds,
				CursorType.DYNAMIC);
	}

	/** Takes a photo as the camera would: the app starts it, the camera writes bytes, the result comes back. */
	File capturePhoto(byte[] bytes) throws Exception {
		// captureImage only starts the camera activity; no record exists until onActivityResult
		// runs.
		assertTrue(collector.captureImage());
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
		assertEquals(321, started.requestCode);
		File output = new File(started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class)
				.getPath());
		// The bytes must already be at the EXTRA_OUTPUT path when onActivityResult runs, because
		// the collector moves that file to its final name then.
		Files.write(output.toPath(), bytes);
		// The request code must be the 321 the intent carried; RESULT_OK with a null data intent
		// is enough for the collector to record the photo.
		collector.onActivityResult(321, Activity.RESULT_OK, null);
		return output;
	}

	@Test
	public void setMediaDatasetCreatesBindsAgainAndRejectsWrongShape() {
		// A name not yet in the datasource makes the collector create the dataset and return true.
		assertTrue(collector.setMediaDataset(datasource, "Media"));
		DatasetVector dataset = (DatasetVector) collector.getMediaDataset();
		assertSame(dataset, datasource.getDatasets().get("Media"));
		assertEquals(DatasetType.POINT, dataset.getType());
		assertEquals(PrjCoordSysType.PCS_EARTH_LONGITUDE_LATITUDE, dataset.getPrjCoordSys().getType());
		assertEquals(FieldType.TEXT, dataset.getFieldInfos().get("MediaFileName").getType());
		assertEquals(FieldType.INT16, dataset.getFieldInfos().get("MediaFileType").getType());
		// The local file path is stored as the dataset description, so a collector bound later can
		// read it back.
		assertEquals("SuperMap/MediaFiles/", dataset.getDescription());

		// A second collector asking for the same name binds to the existing dataset rather than
		// creating a renamed one such as Media_1.
		MDataCollector again = new MDataCollector(activity);
		assertTrue(again.setMediaDataset(datasource, "Media"));
		assertSame(dataset, again.getMediaDataset());
		assertFalse(datasource.getDatasets().contains("Media_1"));

		// Roads is a point dataset made with only a type and a name; binding to it throws instead
		// of returning false.
		DatasetVectorInfo info = new DatasetVectorInfo();
		info.setType(DatasetType.POINT);
		info.setName("Roads");
		datasource.getDatasets().create(info);
		try {
			again.setMediaDataset(datasource, "Roads");
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage().endsWith(
					"\nA dataset of that name exists and is not a media dataset."));
		}
	}

	@Test
	public void localFilePathEndsWithSlashAndIsKeptInTheDataset() {
		// Before any dataset is bound, the default path is relative and already ends in a slash.
		assertEquals("SuperMap/MediaFiles/", collector.getLocalFilePath());
		// A path without a trailing slash gets one appended, so file names can be joined onto it
		// directly.
		collector.setLocalFilePath("Media/Photos");
		assertEquals("Media/Photos/", collector.getLocalFilePath());
		collector.setMediaDataset(datasource, "Media");
		// Once a dataset is bound, setting the path also rewrites its description; a path that
		// already ends in a slash is kept unchanged.
		collector.setLocalFilePath("Media/Video/");
		assertEquals("Media/Video/", collector.getLocalFilePath());
		assertEquals("Media/Video/", collector.getMediaDataset().getDescription());

		// The new collector takes its path from the description of the dataset it binds, not from
		// its own default.
		MDataCollector again = new MDataCollector(activity);
		assertTrue(again.setMediaDataset(datasource, "Media"));
		assertEquals("Media/Video/", again.getLocalFilePath());
	}

	@Test
	public void capturedImageIsRecordedAtTheGpsPointUnderItsTimeName() throws Exception {
		collector.setMediaDataset(datasource, "Media");
		// Time 1700000000000 becomes the name imd_1700000000000.jpeg, and (116.5, 39.5) becomes
		// the record's point.
		collector.setGPSData(gps(116.5, 39.5, 1700000000000L));
		File output = capturePhoto(new byte[] { 1, 2, 3 });

		// The camera writes to the fixed name SMPartMedia.jpeg; that file is gone afterwards
		// because the collector moved it under the time name.
		assertEquals(mediaFolder + "SMPartMedia.jpeg", output.getPath());
		assertFalse(output.exists());
		assertEquals(1, records(WORLD).getRecordCount());
		Recordset record = records(new Rectangle2D(116.5, 39.5, 116.5, 39.5));
		assertEquals("imd_1700000000000.jpeg", record.getString("MediaFileName"));
		// MediaFileType 1 marks a photo; the tests below expect 3 for video and 2 for audio.
		assertEquals(1, record.getFieldValue("MediaFileType"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(
				new File(mediaFolder + "imd_1700000000000.jpeg").toPath()));

		// Negative coordinates and a one-digit time also work; the name is the bare time with no
		// padding, giving imd_6.jpeg.
		collector.setGPSData(gps(-70.5, -33.5, 6));
		capturePhoto(new byte[] { 4 });
		assertEquals("imd_6.jpeg", records(new Rectangle2D(-70.5, -33.5, -70.5, -33.5))
				.getString("MediaFileName"));
	}

	@Test
	public void capturedVideoIsRecordedAndACancelAddsNothing() throws Exception {
		collector.setMediaDataset(datasource, "Media");
		collector.setGPSData(gps(10, 20, 5));
		ShadowActivity shadow = shadowOf(activity);

		assertTrue(collector.captureVideo());
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, started.intent.getAction());
		assertEquals(321, started.requestCode);
		// The test builds the video part-file path itself, so it must match the name the collector
		// gives the camera: SMPartMedia.mp4 in the media folder.
		File output = new File(mediaFolder + "SMPartMedia.mp4");
		Files.write(output.toPath(), new byte[] { 9 });
		collector.onActivityResult(321, Activity.RESULT_OK, null);
		assertEquals("imd_5.mp4", records(WORLD).getString("MediaFileName"));
		assertEquals(3, records(WORLD).getFieldValue("MediaFileType"));
		assertTrue(new File(mediaFolder + "imd_5.mp4").exists());

		// The second capture reuses the same part-file name, so a cancelled result must delete
		// that file and leave the dataset at one record.
		assertTrue(collector.captureVideo());
		Files.write(output.toPath(), new byte[] { 8 });
		collector.onActivityResult(321, Activity.RESULT_CANCELED, null);
		assertFalse(output.exists());
		assertEquals(1, records(WORLD).getRecordCount());
	}

	@Test
	public void audioIsRecordedOnlyWithAPosition() {
		collector.setMediaDataset(datasource, "Media");
		// No GPS position has been set yet, so stop returns false and no record is added even
		// though recording ran.
		collector.startCaptureAudio();
		assertFalse(collector.stopCaptureAudio());
		assertEquals(0, records(WORLD).getRecordCount());

		collector.setGPSData(gps(30, 40, 77));
		collector.startCaptureAudio();
		assertTrue(collector.stopCaptureAudio());
		Recordset record = records(new Rectangle2D(30, 40, 30, 40));
		// Audio files take the extension .acc, spelt exactly as the collector writes it.
		assertEquals("imd_77.acc", record.getString("MediaFileName"));
		assertEquals(2, record.getFieldValue("MediaFileType"));

		collector.setGPSData(gps(-70.5, -33.5, 78));
		collector.startCaptureAudio();
		assertTrue(collector.stopCaptureAudio());
		// The box (-71, -34, -70, -33) holds only the third point, which shows that a later
		// position moves the next recording.
		assertEquals(1, records(new Rectangle2D(-71, -34, -70, -33)).getRecordCount());
	}

	/** A recorder that can't start: start throws, as Android's does after a failed prepare. */
	@Implements(MediaRecorder.class)
	public static class RecorderThatCannotStart extends ShadowMediaRecorder {
		@Implementation
		@Override
		protected void start() {
			throw new IllegalStateException();
		}
	}

	@Test
	@Config(shadows = RecorderThatCannotStart.class)
	public void audioThatNeverStartedAddsNoRecord() {
		collector.setMediaDataset(datasource, "Media");
		collector.setGPSData(gps(30, 40, 77));
		collector.startCaptureAudio();
		// start threw inside startCaptureAudio without the exception reaching the test; stop then
		// reports false and adds no record, although a GPS position is set.
		assertFalse(collector.stopCaptureAudio());
		assertEquals(0, records(WORLD).getRecordCount());
	}

	@Test
	public void gpsFixesReachTheCaptureUntilClosed() throws Exception {
		LocationManager manager = (LocationManager) activity
				.getSystemService(Context.LOCATION_SERVICE);
		collector.setMediaDataset(datasource, "Media");
		// After openGPS, locations from the GPS provider set the position and time that the next
		// capture uses.
		assertTrue(collector.openGPS());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(100.25);
		fix.setLatitude(30.75);
		fix.setTime(1234);
		shadowOf(manager).simulateLocation(fix);
		// simulateLocation posts the location to the collector's listener; idling the main looper
		// delivers it before the photo is taken.
		shadowOf(Looper.getMainLooper()).idle();
		capturePhoto(new byte[] { 1 });
		assertEquals("imd_1234.jpeg", records(new Rectangle2D(100.25, 30.75, 100.25, 30.75))
				.getString("MediaFileName"));

		// After closeGPS the new location at longitude 50 is not delivered, so the next photo is
		// recorded at the old point: two records there and none near longitude 50.
		collector.closeGPS();
		fix.setLongitude(50);
		fix.setTime(5678);
		shadowOf(manager).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		capturePhoto(new byte[] { 2 });
		assertEquals(0, records(new Rectangle2D(49, 0, 51, 90)).getRecordCount());
		assertEquals(2, records(new Rectangle2D(100.25, 30.75, 100.25, 30.75)).getRecordCount());
	}

	@Test
	public void removeMediaFilesDeletesRecordsAndFiles() throws Exception {
		collector.setMediaDataset(datasource, "Media");
		collector.setGPSData(gps(10, 10, 1));
		capturePhoto(new byte[] { 1 });
		collector.setGPSData(gps(20, 20, 2));
		capturePhoto(new byte[] { 2 });
		collector.setGPSData(gps(30, 30, 3));
		capturePhoto(new byte[] { 3 });

		// A box that holds no records returns false; the box (5, 5, 15, 15) holds only the first
		// photo, whose file is deleted along with its record.
		assertFalse(collector.removeMediaFilesWithBounds(new Rectangle2D(50, 50, 60, 60)));
		assertTrue(collector.removeMediaFilesWithBounds(new Rectangle2D(5, 5, 15, 15)));
		assertFalse(new File(mediaFolder + "imd_1.jpeg").exists());
		assertEquals(2, records(WORLD).getRecordCount());

		// ID -1 matches nothing and returns false; ID 2 belongs to the second photo taken,
		// imd_2.jpeg, and the third photo is left untouched.
		assertFalse(collector.removeMediaFilesWithID(-1));
		assertTrue(collector.removeMediaFilesWithID(2));
		assertFalse(new File(mediaFolder + "imd_2.jpeg").exists());
		assertTrue(new File(mediaFolder + "imd_3.jpeg").exists());
		assertEquals("imd_3.jpeg", records(WORLD).getString("MediaFileName"));
		assertEquals(1, records(WORLD).getRecordCount());
		// Removing an ID that is already gone returns false.
		assertFalse(collector.removeMediaFilesWithID(2));
	}

	/** Three photos, at (10,10), (20,20) and (30,30), named imd_1.jpeg to imd_3.jpeg. */
	void captureThreePhotos() throws Exception {
		collector.setMediaDataset(datasource, "Media");
		for (int i = 1; i <= 3; i++) {
			collector.setGPSData(gps(10 * i, 10 * i, i));
			// Each photo is two bytes, its index followed by 7, so the test can tell the copies on
			// the server and on disk apart.
			capturePhoto(new byte[] { (byte) i, 7 });
		}
	}

	@Test
	public void loginChecksThePasswordAndLogoutGoesBackToTheListeners() throws Exception {
		// The server accepts admin with password secret and holds up to 1000000 bytes.
		server = new MediaServer("admin", "secret", 1000000);
		try {
			// A reachable server that rejects the password makes login throw, with the reason at
			// the end of the message.
			collector.login(server.getAddress(), "admin", "wrong");
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage().endsWith("\nThe user name or password is wrong."));
		}
		// Port 0 picks a free port, and closing the socket at once leaves an address with nothing
		// listening; login then returns false instead of throwing.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		assertFalse(collector.login("http://127.0.0.1:" + socket.getLocalPort(), "admin", "secret"));
		assertTrue(collector.login(server.getAddress(), "admin", "secret"));

		captureThreePhotos();
		// After logout, transfers go back to the listeners: all three files are offered to the
		// listener and none reaches the server.
		collector.logout();
		Listener listener = new Listener();
		collector.addNetworkAccessMediaFileListener(listener);
		collector.uploadMediaFiles(WORLD);
		assertEquals("Succeed:3, Failed:0, FailedFilesName: ", listener.next());
		assertEquals(3, listener.asked.size());
		assertNull(server.getFile("imd_1.jpeg"));
	}

	/** Logs in to a new server of that capacity and uploads the first two of three photos. */
	Listener uploadTwoOfThreePhotos(long capacity) throws Exception {
		server = new MediaServer("admin", "secret", capacity);
		captureThreePhotos();
		Listener listener = new Listener();
		collector.addNetworkAccessMediaFileListener(listener);
		assertTrue(collector.login(server.getAddress(), "admin", "secret"));
		// The box (5, 5, 25, 25) holds only the photos at (10, 10) and (20, 20), so imd_3.jpeg
		// stays local.
		collector.uploadMediaFiles(new Rectangle2D(5, 5, 25, 25));
		assertEquals("Succeed:2, Failed:0, FailedFilesName: ", listener.next());
		return listener;
	}

	@Test
	public void uploadSendsTheFilesOnceAndStopsAtTheCapacity() throws Exception {
		Listener listener = uploadTwoOfThreePhotos(10007);
		assertArrayEquals(new byte[] { 1, 7 }, server.getFile("imd_1.jpeg"));
		assertArrayEquals(new byte[] { 2, 7 }, server.getFile("imd_2.jpeg"));
		// imd_1 is there with status OK, so it is not sent again; imd_3 would leave 10000 or less free.
		Files.write(new File(mediaFolder + "imd_1.jpeg").toPath(), new byte[] { 9, 9 });
		// With capacity 10007, the two uploaded 2-byte files leave 10003 bytes free; the 5-byte
		// imd_3.jpeg would leave 9998, so it fails, while its 2-byte form would have left 10001.
		Files.write(new File(mediaFolder + "imd_3.jpeg").toPath(), new byte[] { 1, 2, 3, 4, 5 });
		collector.uploadMediaFiles(WORLD);
		// The two files already on the server count as succeeded, and while logged in no listener
		// is asked to transfer anything.
		assertEquals("Succeed:2, Failed:1, FailedFilesName: imd_3.jpeg ", listener.next());
		// The server still holds the old bytes 1, 7 and not the rewritten 9, 9, so the file was
		// not sent a second time.
		assertArrayEquals(new byte[] { 1, 7 }, server.getFile("imd_1.jpeg"));
		assertNull(server.getFile("imd_3.jpeg"));
		assertTrue(listener.asked.isEmpty());
	}

	@Test
	public void downloadBringsBackTheServersFilesIntoANewFolder() throws Exception {
		Listener listener = uploadTwoOfThreePhotos(1000000);
		// The test deletes every local file and the folder itself, so download must recreate the
		// folder.
		for (File file : new File(mediaFolder).listFiles()) {
			assertTrue(file.delete());
		}
		assertTrue(new File(mediaFolder).delete());
		collector.downloadMediaFiles(WORLD);
		// imd_3.jpeg was never uploaded, so its download fails while the other two files come
		// back.
		assertEquals("Succeed:2, Failed:1, FailedFilesName: imd_3.jpeg ", listener.next());
		assertArrayEquals(new byte[] { 2, 7 }, Files.readAllBytes(
				new File(mediaFolder + "imd_2.jpeg").toPath()));
		assertEquals(2, new File(mediaFolder).list().length);
		// Download only writes files; the three records stay as they were.
		assertEquals(3, records(WORLD).getRecordCount());
	}

	@Test
	public void withoutLoginEachListenerMovesEachFileInTheBounds() throws Exception {
		captureThreePhotos();
		Listener first = new Listener();
		// The second listener fails imd_1.jpeg, so the two listeners send different summaries for
		// the same batch.
		Listener second = new Listener("imd_1.jpeg");
		collector.addNetworkAccessMediaFileListener(first);
		collector.addNetworkAccessMediaFileListener(second);
		Rectangle2D bounds = new Rectangle2D(5, 5, 25, 25);

		// Without a login, each listener is asked for each file in the bounds and receives its own
		// summary.
		collector.uploadMediaFiles(bounds);
		assertEquals("Succeed:2, Failed:0, FailedFilesName: ", first.next());
		assertEquals("Succeed:1, Failed:1, FailedFilesName: imd_1.jpeg ", second.next());
		collector.downloadMediaFiles(bounds);
		assertEquals("Succeed:2, Failed:0, FailedFilesName: ", first.next());
		assertEquals("Succeed:1, Failed:1, FailedFilesName: imd_1.jpeg ", second.next());
		// The second listener was asked for the same two names in each batch, upload first and
		// then download.
		assertEquals(List.of("imd_1.jpeg", "imd_2.jpeg", "imd_1.jpeg", "imd_2.jpeg"), second.asked);

		// A removed listener gets neither asks nor a summary; its count stays at the four from the
		// two earlier batches.
		collector.removeNetworkAccessMediaFileListener(first);
		collector.uploadMediaFiles(bounds);
		assertEquals("Succeed:1, Failed:1, FailedFilesName: imd_1.jpeg ", second.next());
		assertTrue(first.heard.isEmpty());
		assertEquals(4, first.asked.size());
	}

	@Test
	public void transferErrorsReachTheListenersAsText() throws Exception {
		server = new MediaServer("admin", "secret", 1000000);
		Listener listener = new Listener();
		collector.addNetworkAccessMediaFileListener(listener);
		// With no dataset bound, the transfer cannot start, and the reason reaches the listeners
		// as text rather than as an exception.
		collector.uploadMediaFiles(WORLD);
		assertTrue(listener.next().endsWith("\nNo media dataset is set."));
		collector.downloadMediaFiles(WORLD);
		assertTrue(listener.next().endsWith("\nNo media dataset is set."));

		captureThreePhotos();
		try {
			// This failed login leaves the collector expecting the server: the next transfers
			// report that it is not logged in, and no listener is asked, unlike after logout.
			collector.login(server.getAddress(), "admin", "wrong");
			fail();
		} catch (IllegalStateException expected) {
		}
		collector.uploadMediaFiles(WORLD);
		assertTrue(listener.next().endsWith("\nNot logged in to the media server."));
		collector.downloadMediaFiles(WORLD);
		assertTrue(listener.next().endsWith("\nNot logged in to the media server."));
		assertTrue(listener.asked.isEmpty());
	}
}
