/*
 * Drives the media collector through one session on a Robolectric activity. It binds an in-memory
 * dataset named Media, feeds GPS one simulated fix, answers the camera intent itself and records
 * sound. It then logs in to a local media server to upload, download and remove media, and prints
 * each step's result instead of asserting it. The transfer summaries arrive through the listener
 * and a blocking queue that the test polls with a timeout.
 */
package com.torrerio.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;

import com.torrerio.data.CursorType;
import com.torrerio.data.DatasetVector;
import com.torrerio.data.Datasource;
import com.torrerio.data.Rectangle2D;
import com.torrerio.mdatacollector.MDataCollector;
import com.torrerio.mdatacollector.NetworkAccessMediaFileListener;
import com.torrerio.server.MediaServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The second version in use, as an app would: Robolectric is the Android host, the data engine
 * and the media server are the stand-ins from stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaCollectorExample {
	/**
	 * Filled by the listener's summary callbacks and drained by the test's timed polls, which is
	 * how the test waits for transfers.
	 */
	private final BlockingQueue<String> summaries = new LinkedBlockingQueue<String>();

	/** Transfers report to the listener from their own thread. */
	private final NetworkAccessMediaFileListener listener = new NetworkAccessMediaFileListener() {
		public boolean downloadMediaFile(String mediaFileName) {
			return false;
		}

		public boolean uploadMediaFile(String mediaFileName) {
			return false;
		}

		// Both summaries share one queue, which keeps them apart only because the test waits for
		// the upload's summary before starting the download.
		public void onDownloadMediaFiles(String result) {
			summaries.add(result);
		}

		public void onUploadMediaFiles(String result) {
			summaries.add(result);
		}
	};

	@Test
	public void run() throws Exception {
		// setup() takes the activity through create, start and resume, so it can start the camera
		// activity for a result.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The app targets the SDK it runs on, so the camera gets its file: output as it is.
		activity.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.VANILLA_ICE_CREAM;
		Datasource datasource = new Datasource();
		// The stub server accepts only this user name and password, and reports 1000000 as its
		// maximum capacity.
		MediaServer server = new MediaServer("admin", "secret", 1000000);
		// Left, bottom, right, top covering every longitude and latitude; the stub's contains()
		// includes edges.
		Rectangle2D world = new Rectangle2D(-180, -90, 180, 90);

		MDataCollector collector = new MDataCollector(activity);
		System.out.println("setMediaDataset: " + collector.setMediaDataset(datasource, "Media"));
		System.out.println("openGPS: " + collector.openGPS());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(116.39);
		fix.setLatitude(39.91);
		fix.setTime(1765500000000L);
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(fix);
		// Idling the main looper runs whatever simulateLocation posted there, so a listener
		// registered on that looper gets the fix before the capture.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("captureImage: " + collector.captureImage());
		// Robolectric starts no camera, so the test takes the output path from the started intent
		// and writes the photo there itself.
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		File photo = new File(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class).getPath());
		Files.write(photo.toPath(), "a photo".getBytes());
		collector.onActivityResult(321, Activity.RESULT_OK, null);
		System.out.println("onActivityResult: " + count(collector, world) + " record(s)");

		collector.startCaptureAudio();
		// Robolectric's MediaRecorder writes no file, so the sound's record has none to send.
		System.out.println("stopCaptureAudio: " + collector.stopCaptureAudio());

		System.out.println("login: " + collector.login(server.getAddress(), "admin", "secret"));
		collector.addNetworkAccessMediaFileListener(listener);
		collector.uploadMediaFiles(world);
		// poll gives null when no summary arrives within 30 seconds.
		System.out.println("uploadMediaFiles: " + summaries.poll(30, TimeUnit.SECONDS));

		// Emptying the local folder first makes the later listing show what the download wrote.
		String folder = collector.getLocalFilePath();
		for (File file : new File(folder).listFiles()) {
			file.delete();
		}
		collector.downloadMediaFiles(world);
		System.out.println("downloadMediaFiles: " + summaries.poll(30, TimeUnit.SECONDS)
				+ "-> " + String.join(", ", new File(folder).list()));

		// SmIDs in the stub dataset count up from 1, so 1 is the first record stored there.
		System.out.println("removeMediaFilesWithID(1): " + collector.removeMediaFilesWithID(1)
				+ ", " + count(collector, world) + " record(s) left");
		collector.logout();
		System.out.println("logout: done");
		server.stop();
	}

	private static int count(MDataCollector collector, Rectangle2D bounds) {
		return ((DatasetVector) collector.getMediaDataset()).query(bounds, CursorType.DYNAMIC)
				.getRecordCount();
	}
}
