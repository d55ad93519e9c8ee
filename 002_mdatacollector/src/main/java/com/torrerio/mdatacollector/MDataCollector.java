/*
 * Captures photos, videos and audio recordings tagged with the current GPS fix as points in a
 * dataset, and moves the matching media files between local storage and a remote server over HTTP.
 * The outer object holds the bound dataset, the server credentials and the listener list, and both
 * inner helpers read and write these shared fields: MediaCapture handles the camera, recorder,
 * GPS, dataset binding and local deletion, while NetworkClient handles login and transfers. A
 * dataset must be bound through setMediaDataset before capture or transfer does anything, and
 * camera results must be passed back through onActivityResult to be saved. Transfers go to the
 * registered listeners when no server URL is set; after a login, they instead run on a background
 * thread that reports its tallies to every listener.
 */
package com.torrerio.mdatacollector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.torrerio.data.CursorType;
import com.torrerio.data.Dataset;
import com.torrerio.data.DatasetType;
import com.torrerio.data.DatasetVector;
import com.torrerio.data.DatasetVectorInfo;
import com.torrerio.data.Datasource;
import com.torrerio.data.FieldInfo;
import com.torrerio.data.FieldInfos;
import com.torrerio.data.FieldType;
import com.torrerio.data.GeoPoint;
import com.torrerio.data.PrjCoordSys;
import com.torrerio.data.PrjCoordSysType;
import com.torrerio.data.Recordset;
import com.torrerio.data.Rectangle2D;
import com.torrerio.plugin.LocationChangedListener;
import com.torrerio.plugin.LocationManagePlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 多源数据采集类
 * <p>
 * 主要负责管理多媒体的采集和显示，以及从 iServer 下载或上传多媒体文件<br>
 * <p>
 * 对于下载，包含两种模式： <li>使用 {@link NetworkAccessMediaFileListener} 实现下载，或 <li>使用
 * {@link #login(String, String, String)} 先进行登录，然后使用
 * {@link #downloadMediaFiles(Rectangle2D)} 直接下载
 * <p>
 * 上传同样包含两种模式： <li>使用 {@link NetworkAccessMediaFileListener} 实现上传，或 <li>使用
 * {@link #login(String, String, String)} 先进行登录，然后使用
 * {@link #uploadMediaFiles(Rectangle2D)} 直接上传
 * <p>
 * 主要方法有： <li>{@link #setMediaDataset(Datasource, String)} 设置多媒体文件将要保存到的多媒体数据集<br>
 * <li>{@link #getLocalFilePath()} 获取多媒体文件在本地的存储路径<br>
 * <li>{@link #setLocalFilePath(String)} 设置本地文件的存储路径<br>
 * <li>{@link #captureImage()} 拍摄图片<br>
 * <li>{@link #captureVideo()} 拍摄视频<br>
 * <li>{@link #startCaptureAudio()} 开始录制声音<br>
 * <li>{@link #stopCaptureAudio()} 停止录制声音<br>
 * <li>{@link #openGPS()} 打开 GPS<br>
 * <li>{@link #closeGPS()} 关闭 GPS<br>
 * <li>{@link #login(String, String, String)} iServer 登录<br>
 * <li>{@link #logout()} iServer 注销<br>
 * <li>{@link #downloadMediaFiles(Rectangle2D)} 下载多媒体文件<br>
 * <li>{@link #uploadMediaFiles(Rectangle2D)} 上传多媒体文件<br>
 * <li>{@link #onActivityResult(int, int, Intent)} 在使用完相机后，重载并调用此方法<br>
 * <li>{@link #removeMediaFilesWithBounds(Rectangle2D)} 以范围为条件删除多媒体文件<br>
 * <li>{@link #removeMediaFilesWithID(int)} 以 SmID 为条件删除多媒体文件<br>
 * 更详细的请参考 {@link com.torrerio.mdatacollector}
 * <p>
 * 示例：使用 iServer 提供的多媒体文件下载服务 <span style="color:red">必须</span>在其他操作之前，先调用
 * {@link #login(String, String, String)} 进行登录<br>
 * ...<br>
 * {String} <b>user</b>, <b>pass</b>, <b>serverURL</b>, <b>mediaDatasetName</b>;<br>
 * {MDataCollector} <b>dataCollector</b>;<br>
 * ...<br>
 * <li>创建客户端：<br>
 * <b>dataCollector</b> = new MDataCollector(this);<br>
 * ...<br>
 * <li>登录 iServer：<br>
 * boolean <b>bLogin</b> = <b>dataCollector</b>.login(<b>serverURL</b>, <b>user</b>, <b>pass</b>);<br>
 * ...<br>
 * <li>设定多媒体数据集：<br>
 * <b>dataCollector</b>.setMediaDataset(<b>mediaDatasource</b>, <b>mediaDatasetName</b>);<br>
 * ...<br>
 * <li>下载多媒体文件：<br>
 * if(<b>bLogin</b>)<br>
 * <b>dataCollector</b>.downloadMediaFiles(<b>bounds</b>);<br>
 * ...<br>
 * <p>
 * 示例：以范围为条件删除多媒体文件<br>
 * ...<br>
 * {Rectangle2D} <b>bounds</b> -- 已检索到要删除的范围 <br>
 * {MDataCollector} <b>dataCollector</b>; <br>
 * ... <br>
 * <li>设定多媒体数据集：<br>
 * <b>dataCollector</b>.setMediaDataset(<b>mediaDatasource</b>, <b>mediaDatasetName</b>);<br>
 * ...<br>
 * <li>删除多媒体文件：<br>
 * <b>dataCollector</b>.removeMediaFilesWithBounds(<b>bounds</b>);<br>
 * ...<br>
 */

public class MDataCollector {

	/**
	 * Bound point dataset shared by capture, deletion and transfer code; null until
	 * setMediaDataset binds one. Its description string holds the media directory path, which
	 * getMediaDirectory and the download and upload code read back.
	 */
	private Dataset mediaDataset = null;

	private MediaCapture mediaCapture = null;

	private NetworkClient networkClient = null;

	/**
	 * Created in the constructor and never reassigned, so the null checks on it in the transfer
	 * paths always pass.
	 */
	private Vector<NetworkAccessMediaFileListener> mediaFileListeners = null;

	/**
	 * Kept by authenticate so a transfer can log in again with the same values; clearSession sets
	 * all three back to null.
	 */
	private String userName = null;

	private String password = null;

	/**
	 * Normalised to end with "/" so request paths can be appended directly. While it is null,
	 * transfers use the listener path instead of the server.
	 */
	private String serverUrl = null;

	/**
	 * Owns the capture state: the open recordset used to add points, the latest GPS fix, and the
	 * local directory the media files are written to and renamed in.
	 */
	class MediaCapture {

		private LocationManager locationManager = null;

		/**
		 * Dynamic recordset of the bound dataset, used to append a point per saved capture. While
		 * it is null, every capture start and save step does nothing.
		 */
		private Recordset recordset = null;

		private Context context = null;

		/**
		 * Latest fix, replaced by the location listener or setCurrentGps. The save paths treat
		 * longitude and latitude both equal to 0 as having no fix.
		 */
		private LocationManagePlugin.GPSData currentGps = null;

		// 外部存储的根目录
		private String storageRoot = Environment
				.getExternalStorageDirectory().getAbsolutePath()
				+ "/";

		/**
		 * Default directory under external storage. bindMediaDataset compares the current path
		 * against this exact string to decide whether the user has chosen another one.
		 */
		private String mediaDirectory = storageRoot
				+ "SuperMap/MediaFiles/";

		// 录音机
		private MediaRecorder audioRecorder = null;

		// 当前是否处于视频模式
		private boolean isVideoMode = false;

		// 是否已打开 GPS
		private boolean gpsOpened = false;

		/**
		 * Reports position changes to the listener registered in the constructor, which keeps
		 * currentGps up to date.
		 */
		private LocationManagePlugin locationPlugin = null;

		// GPS 位置更新监听
		private LocationChangedListener locationListener = null;

		/**
		 * Request code passed to startActivityForResult. handleCaptureResult acts only on this
		 * code and ignores all others.
		 */
		private static final int REQUEST_MEDIACAPTURE = 321;

		public MediaCapture(Context context) {
			// Takes the system location service so the GPS device can be opened on it later. The
			// same context is later cast to Activity to start the camera.
			this.locationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);

			// 当前无多媒体图层
			this.recordset = null;

			// 用于弹出摄像头窗口
			this.context = context;

			// 当前GPS数据，初始化
			this.currentGps = new LocationManagePlugin.GPSData();

			// 当前模式
			this.isVideoMode = false;

			// 当前 GPS 状态
			this.gpsOpened = false;

			// 初始化 GPS 插件
			locationPlugin = new LocationManagePlugin();

			// 初始化GPS位置改变监听器
			locationListener = new LocationChangedListener() {

				// Two-fix callback: stores the new fix as currentGps, so the next save uses the
				// latest position and its time.
				public void locationChanged(LocationManagePlugin.GPSData gpsOld,
						LocationManagePlugin.GPSData gpsNew) {
					currentGps = gpsNew;
				}

				// The three-argument variant leaves currentGps unchanged.
				@Override
				public void locationChanged(LocationManagePlugin.GPSData gpsOld,
						LocationManagePlugin.GPSData gpsNew, boolean isDiffPace) {
				}
			};

			// Registered once per MediaCapture. Fixes reach currentGps only after the device has
			// been opened through openGpsDevice.
			locationPlugin.addLocationChangedListener(locationListener);
		}

		/**
		 * 开始使用相机拍摄图片，具体使用请参考 {@link com.torrerio.mdatacollector}：<br>
		 * <li>重写Activity的onActivityResult()方法;<br>
		 * <li>在onActivityResult()方法中调用 MDataCollector 的
		 * onActivityResult方法;
		 * <p>
		 * 建议：采用新 Activity 来实现相机调用
		 * 
		 * @see #handleCaptureResult(int, int, Intent)
		 */
		public void startImageCapture() {
			// The mode is set before the recordset check, so handleCaptureResult chooses the
			// ".jpeg" names for the result of this call.
			isVideoMode = false;

			// With no bound recordset the call returns silently, and captureImage still reports
			// true.
			if (null != recordset) {
				// 打开GPS定位服务
				if (!gpsOpened) {
					// gpsOpened is set only by openGps and closeGps, so the device is opened again
					// on every capture while that flag is false.
					locationPlugin.openGpsDevice(locationManager);
				}

				// Creates the media directory only when a dataset is bound, so the camera has a
				// folder to write into.
				ensureDirectory();

				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes to a fixed temporary name. A later successful result renames
				// it to the GPS time; otherwise it is deleted. Each new capture overwrites the
				// previous temporary file.
				Uri uri = Uri.fromFile(new File(mediaDirectory,
						"SMPartMedia.jpeg"));
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

				// The context must be an Activity. Any other type throws ClassCastException, which
				// captureImage turns into false.
				Activity activity = (Activity) context;

				// The result comes back asynchronously in the host Activity's onActivityResult,
				// which must forward it to MDataCollector.onActivityResult.
				activity.startActivityForResult(intent, REQUEST_MEDIACAPTURE);
			}
		}

		/**
		 * 开始使用相机拍摄视频，具体使用请参考 {@link com.torrerio.mdatacollector}：<br>
		 * <li>重写Activity的onActivityResult()方法;<br>
		 * <li>在onActivityResult()方法中调用 MDataCollector 的
		 * onActivityResult方法;
		 * <p>
		 * 建议：采用新 Activity 来实现相机调用
		 * 
		 * @see #handleCaptureResult(int, int, Intent)
		 */
		public void startVideoCapture() {
			// Setting video mode before the recordset check makes handleCaptureResult use the
			// ".mp4" names for this capture.
			isVideoMode = true;

			if (null != recordset) {
				// 打开GPS定位服务
				if (!gpsOpened) {
					locationPlugin.openGpsDevice(locationManager);
				}

				ensureDirectory();

				Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				// Same scheme as images: a fixed temporary ".mp4" name that is renamed or deleted
				// once the result arrives.
				Uri uri = Uri.fromFile(new File(mediaDirectory,
						"SMPartMedia.mp4"));
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

				Activity activity = (Activity) context;

				activity.startActivityForResult(intent, REQUEST_MEDIACAPTURE);
			}
		}

		/**
		 * 开始录制声音。
		 * <p>
		 * 录制的声音，用户只需调用 {@link #stopAudioCapture()} 方法停止录制并保存到数据集后，声音文件会以
		 * GPS 时间命名，存储到多媒体目录下，扩展名为 .acc
		 */
		public void startAudioCapture() {
			// Without a bound recordset no recorder is created, so a later stopAudioCapture finds
			// none and returns false.
			if (null != recordset) {
				// 打开GPS定位服务
				if (!gpsOpened) {
					locationPlugin.openGpsDevice(locationManager);
				}

				ensureDirectory();

				// A new recorder is made for each recording. Source, format, encoder and output
				// file are set in the order MediaRecorder requires before prepare.
				audioRecorder = new MediaRecorder();
				audioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				// AAC in an ADTS stream. The file names use the ".acc" extension, and the rename
				// and delete steps below must match that name.
				audioRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
				audioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				audioRecorder.setOutputFile(mediaDirectory
						+ "SMPartMedia.acc");

				try {
					// A failed prepare releases the recorder and is thrown to the caller with its
					// cause, so start is not called.
					audioRecorder.prepare();
				} catch (IOException e) {
					audioRecorder.release();
					audioRecorder = null;
					throw new IllegalStateException(e);
				}

				// Recording runs until stopAudioCapture stops and releases this recorder.
				audioRecorder.start();
			}
		}

		/**
		 * 停止录制声音，并保存到多媒体数据集中
		 * <p>
		 * 录制声音与之前设置的多媒体保存目录和数据集有关。录制开始后，将会按照多媒体数据集和多媒体保存目录进行存储
		 * 
		 * @return 停止录制声音成功返回 true
		 * @see #startAudioCapture()
		 */
		public boolean stopAudioCapture() {
			// Stays false when no recording is active or when no fix is available.
			boolean result = false;
			if (null != audioRecorder) {
				// Stopped and released before the save checks, so the recorder is let go even when
				// the recording is then discarded.
				audioRecorder.stop();
				audioRecorder.release();
				audioRecorder = null;

				// A recording is saved only with a position, that is, anything but the unset
				// (0, 0). Otherwise the temporary file is deleted, and no record is added.
				if (recordset != null && (currentGps.dLongitude != 0
						|| currentGps.dLatitude != 0)) {
					// The new file name is the fix time as decimal text; for example, lTime 1500
					// gives "1500.acc".
					String fileName = String.valueOf(currentGps.lTime);

					GeoPoint geoPoint = new GeoPoint(currentGps.dLongitude,
							currentGps.dLatitude);

					// addNew starts a new record at the fix position. The field is set next and
					// update commits it, so this order must be kept.
					recordset.addNew(geoPoint);
					recordset.setFieldValue("MediaFileName", fileName + ".acc");

					File sourceFile = new File(mediaDirectory
							+ "SMPartMedia.acc");
					// The record is added even when the temporary file is missing; only the rename
					// depends on the file existing.
					if (sourceFile.exists()) {
						File destinFile = new File(mediaDirectory + fileName
								+ ".acc");
						sourceFile.renameTo(destinFile);
					}
					// Commits the new point with its MediaFileName value to the dataset.
					recordset.update();
					result = true;
				} else {
					// No recordset or no fix: the recording is thrown away and no record is added.
					File sourceFile = new File(mediaDirectory
							+ "SMPartMedia.acc");
					if (sourceFile.exists()) {
						sourceFile.delete();
					}
				}
			}
			return result;
		}

		/**
		 * A null argument is ignored. The next location callback replaces whatever is set here.
		 */
		public void setCurrentGps(LocationManagePlugin.GPSData currentGps) {
			if (null != currentGps) {
				this.currentGps = currentGps;
			}
		}

		/**
		 * 打开 GPS
		 * 
		 * @return GPS 打开成功返回 true
		 * @see #closeGps()
		 */
		public boolean openGps() {
			boolean result = false;

			if (null != locationPlugin) {
				// The flag is set before the open call and regardless of its result, so later
				// capture calls skip reopening even if opening failed.
				gpsOpened = true;
				result = locationPlugin.openGpsDevice(locationManager);
			}

			return result;
		}

		/**
		 * 关闭 GPS
		 * 
		 * @see #openGps()
		 */
		public void closeGps() {
			if (null != locationPlugin) {
				// Clearing the flag makes the next capture call reopen the device.
				gpsOpened = false;
				locationPlugin.closeGpsDevice();
			}
		}

		// 由 MDataCollector.onActivityResult 调用，处理相机返回结果
		public void handleCaptureResult(int requestCode, int resultCode,
				Intent data) {
			// Only REQUEST_MEDIACAPTURE is handled, so results from the host Activity's other
			// requests pass through unchanged.
			switch (requestCode) {
			case MediaCapture.REQUEST_MEDIACAPTURE:
				// Camera results are saved only on RESULT_OK with a bound recordset and a position
				// other than the unset (0, 0). In every other case the temporary file is discarded.
				if (resultCode == Activity.RESULT_OK && null != recordset
						&& (currentGps.dLongitude != 0 || currentGps.dLatitude != 0)) {
					// The record uses the fix time as its base name; for example, lTime 1500 with
					// video mode gives "1500.mp4".
					String fileName = String.valueOf(currentGps.lTime);

					GeoPoint geoPoint = new GeoPoint(currentGps.dLongitude,
							currentGps.dLatitude);
					recordset.addNew(geoPoint);

					// isVideoMode comes from the most recent start call, which picks both the
					// stored extension and the temporary file to rename.
					if (isVideoMode) {
						recordset.setFieldValue("MediaFileName", fileName
								+ ".mp4");

						File sourceFile = new File(mediaDirectory
								+ "SMPartMedia.mp4");
						if (sourceFile.exists()) {
							File destinFile = new File(mediaDirectory
									+ fileName + ".mp4");
							sourceFile.renameTo(destinFile);
						}
					} else {
						recordset.setFieldValue("MediaFileName", fileName
								+ ".jpeg");

						File sourceFile = new File(mediaDirectory
								+ "SMPartMedia.jpeg");
						if (sourceFile.exists()) {
							File destinFile = new File(mediaDirectory
									+ fileName + ".jpeg");
							sourceFile.renameTo(destinFile);
						}
					}
					// Commits the new point in both branches, after the field value has been set.
					recordset.update();

				} else {
					// Both temporary names are deleted because a discarded result carries no mode;
					// this also clears a leftover file from the other mode.
					File sourceFile = new File(mediaDirectory
							+ "SMPartMedia.jpeg");
					if (sourceFile.exists()) {
						sourceFile.delete();
					}

					sourceFile = new File(mediaDirectory + "SMPartMedia.mp4");
					if (sourceFile.exists()) {
						sourceFile.delete();
					}
				}
				break;
			default:
				;
			}
		}

		/**
		 * Binds a dataset by name. An existing one must be a point dataset in longitude/latitude
		 * with a TEXT field "MediaFileName", or the previous binding is kept and
		 * IllegalStateException is thrown. A missing one is created with that schema. On success
		 * the recordset is reopened, and the directory path is kept in step with the dataset
		 * description.
		 */
		public void bindMediaDataset(final Datasource datasource,
				final String mediaDatasetName) throws IOException {
			boolean bInvalid = false;

			// Read before mediaDataset changes, so this is the previous dataset's description or,
			// with none bound, the current mediaDirectory.
			final String strPath = getMediaDirectory();

			if (datasource.getDatasets().contains(mediaDatasetName)) {
				final Dataset previousDataset = mediaDataset;
				// The cast assumes any dataset found with this name is a DatasetVector.
				mediaDataset = (DatasetVector) datasource.getDatasets().get(
						mediaDatasetName);

				// 非点图层，不支持
				if (null == mediaDataset
						|| mediaDataset.getType() != DatasetType.POINT) {
					// Only point datasets can hold one location per media file.
					bInvalid = true;
				} else if (mediaDataset.getPrjCoordSys().getType() != PrjCoordSysType.PCS_EARTH_LONGITUDE_LATITUDE) {
					bInvalid = true;
				}

				// 不包含 MediaFileName 字段，不支持
				if (!bInvalid) {
					// The field name must match the "MediaFileName" used by the save, delete and
					// transfer code.
					FieldInfo fieldInfo = ((DatasetVector) mediaDataset)
							.getFieldInfos().get("MediaFileName");
					if (null == fieldInfo
							|| fieldInfo.getType() != FieldType.TEXT) {
						bInvalid = true;
					}
				}

				// 待打开的图层有效
				if (!bInvalid) {
					// The old recordset is disposed before the new dataset's recordset replaces
					// it.
					if (null != recordset) {
						recordset.dispose();
						recordset = null;
					}
					recordset = ((DatasetVector) mediaDataset).getRecordset(
							false, CursorType.DYNAMIC);
				}

				// 数据集无效
				if (bInvalid) {
					// The previous dataset stays bound, matching the recordset, which is unchanged.
					mediaDataset = previousDataset;
					final String info = InternalResource
							.loadString("setMediaDataset(Datasource datasource, String datasetName)",
									InternalResource.IllegalDatasetAlreadyExists, InternalResource.BundleName);
					throw new IllegalStateException(info);
				} else {
					// 如果默认地址，转移到新位置
					if (strPath.equals(storageRoot
							+ "SuperMap/MediaFiles/")) {
						// With the default path still in use, a stored description that starts and
						// ends with "/" is adopted as the directory; for example, "/sdcard/Media/"
						// becomes mediaDirectory. Any other description is overwritten with the
						// default path.
						String newPath = mediaDataset.getDescription();
						if (newPath.startsWith("/") && newPath.endsWith("/")) {
							mediaDirectory = newPath;
						} else {
							mediaDataset.setDescription(strPath);
						}
					} else {
						// A path chosen by the user takes priority and is written into the dataset
						// description.
						mediaDataset.setDescription(strPath);
					}
				}
			} else {
				if (null != recordset) {
					recordset.dispose();
					recordset = null;
				}
				// Cleared before creation, so if createMediaDataset throws, nothing stays bound
				// and setMediaDataset reports false.
				mediaDataset = null;

				// The created dataset's name comes from getAvailableDatasetName given the
				// requested name.
				mediaDataset = createMediaDataset(datasource, mediaDatasetName);
				recordset = ((DatasetVector) mediaDataset).getRecordset(false,
						CursorType.DYNAMIC);
				// Overwrites the description set in createMediaDataset with the path read at the
				// start.
				mediaDataset.setDescription(strPath);
			}
		}

		/**
		 * 设置多媒体保存的文件路径<br>
		 * 如果已设置多媒体数据集，路径同时保存到数据集的描述中；
		 * 如果不设置，则使用默认目录 外部存储目录下的 "SuperMap/MediaFiles/"。
		 * 
		 * @param path
		 *            多媒体文件路径的名称。
		 * @see #getMediaDirectory()
		 */
		public void setMediaDirectory(String path) {
			// A trailing "/" is added when missing; for example, "/sdcard/LocalFiles" becomes
			// "/sdcard/LocalFiles/", so file names can be appended directly.
			mediaDirectory = path;
			if (!path.endsWith("/")) {
				mediaDirectory += "/";
			}
			// Keeps the dataset description equal to the directory, because getMediaDirectory and
			// the network code read the description.
			if (null != mediaDataset) {
				mediaDataset.setDescription(mediaDirectory);
			}
		}

		/**
		 * 获取当前使用的多媒体保存的文件路径。
		 * 
		 * @return 多媒体文件目录名称
		 * @see #setMediaDirectory(String)
		 */
		public String getMediaDirectory() {
			// Whenever a dataset is bound, its description is returned instead of the field.
			return null != mediaDataset ? mediaDataset.getDescription()
					: mediaDirectory;
		}

		/**
		 * Does nothing without a bound dataset; mkdirs also creates any missing parent
		 * directories.
		 */
		protected void ensureDirectory() {
			if (null != mediaDataset) {
				File dir = new File(mediaDirectory);
				if (!dir.exists()) {
					dir.mkdirs();
				}
			}
		}

		protected DatasetVector createMediaDataset(final Datasource datasource,
				final String mediaDatasetName) throws IOException {
			DatasetVector dstMediaDataset = null;

			if (null != datasource) {
				DatasetVectorInfo datasetVectorInfo = new DatasetVectorInfo();
				datasetVectorInfo.setType(DatasetType.POINT);
				// The requested name is passed through getAvailableDatasetName before the dataset
				// is created.
				datasetVectorInfo.setName(datasource.getDatasets()
						.getAvailableDatasetName(mediaDatasetName));

				dstMediaDataset = datasource.getDatasets().create(
						datasetVectorInfo);

				PrjCoordSys projCoord = new PrjCoordSys();
				// Longitude/latitude system, matching the check bindMediaDataset applies to
				// existing datasets.
				projCoord.setType(PrjCoordSysType.PCS_EARTH_LONGITUDE_LATITUDE);
				dstMediaDataset.setPrjCoordSys(projCoord);
				dstMediaDataset.setDescription(mediaDirectory);

				FieldInfos fieldInfos = dstMediaDataset.getFieldInfos();
				FieldInfo fieldInfo = new FieldInfo();
				fieldInfo.setType(FieldType.TEXT);
				fieldInfo.setName("MediaFileName");
				fieldInfo.setCaption("MediaFileName");
				// Adds the TEXT field "MediaFileName" that each capture fills in, so a later bind
				// of this dataset passes validation.
				fieldInfos.add(fieldInfo);
			}

			return dstMediaDataset;
		}

		/**
		 * 删除指定范围内的多媒体文件
		 * 
		 * @param bounds
		 *            范围
		 * @return 删除成功返回 true
		 */
		public boolean removeMediaFilesInBounds(Rectangle2D bounds) {
			// Starts true. A null dataset or bounds, an empty query, any failed file delete, or a
			// failed record delete sets it false.
			boolean result = true;

			if (null == mediaDataset || null == bounds) {
				result = false;
			} else {
				// Selects every point whose location falls inside the bounds.
				Recordset queryRecordset = ((DatasetVector) mediaDataset).query(
						bounds, CursorType.DYNAMIC);

				if (null != queryRecordset && queryRecordset.getRecordCount() > 0) {
					queryRecordset.moveFirst();
					// Deletes each record's file first; a missing file is not counted as a
					// failure.
					while (!queryRecordset.isEOF()) {
						String fileName = queryRecordset
								.getString("MediaFileName");

						// 删除文件
						File deleteFile = new File(mediaDirectory + fileName);
						if (deleteFile.exists()) {
							if (!deleteFile.delete()) {
								result = false;
								Log.i("MDATACOLLECTOR", "删除文件失败: "
										+ mediaDirectory + fileName);
							}
						}

						queryRecordset.moveNext();
					}

					// 删除查询到的所有记录
					if (!queryRecordset.deleteAll()) {
						// The records are removed even if some file deletions failed, so those
						// files stay on disk with no record pointing to them.
						result = false;
					}

					queryRecordset.dispose();
				} else {
					if (null != queryRecordset) {
						queryRecordset.dispose();
					}
					// An empty or null query result counts as failure, even though nothing needed
					// deleting.
					result = false;
				}
			}

			return result;
		}

		/**
		 * 删除指定 ID 的一个多媒体文件
		 * 
		 * @param smID
		 *            待删除多媒体文件的 smID
		 * @return 删除成功返回 true
		 */
		public boolean removeMediaFileById(int smID) {
			// True only when both the file and the record are deleted.
			boolean result = true;

			// Stays false when the file does not exist, so the result is false even if the record
			// is removed.
			boolean deleteFile = false;

			// 默认 SMID 小于 0 是无效的
			if (null == mediaDataset || smID < 0) {
				// A negative ID is rejected before any query runs.
				result = false;
			} else {
				// Queries with a one-element ID array; a match yields at most one record.
				int[] queryIds = { smID };
				Recordset queryRecordset = ((DatasetVector) mediaDataset).query(
						queryIds, CursorType.DYNAMIC);

				if (null != queryRecordset && queryRecordset.getRecordCount() > 0) {
					String fileName = queryRecordset
							.getString("MediaFileName");

					// 删除文件
					File deleteMediaFile = new File(mediaDirectory + fileName);
					if (deleteMediaFile.exists()) {
						deleteFile = deleteMediaFile.delete();
						if (!deleteFile) {
							Log.i("MDATACOLLECTOR", "删除文件失败: "
									+ mediaDirectory + fileName);
						}
					}

					// The record is deleted whether or not the file deletion succeeded.
					boolean deleteRecord = queryRecordset.delete();

					result = deleteRecord && deleteFile;

					queryRecordset.dispose();
				} else {
					if (null != queryRecordset) {
						queryRecordset.dispose();
					}
					result = false;
				}
			}

			return result;
		}
	}

	/**
	 * Talks to the server through one shared HttpClient. authenticate stores the credentials on
	 * the outer object and sets loggedIn; downloadFiles and uploadFiles choose between the
	 * listener path and a background thread, which calls downloadMediaFile or uploadMediaFile once
	 * per record.
	 */
	class NetworkClient {

		/**
		 * Set true only by a successful authenticate; it selects the server path in downloadFiles
		 * and uploadFiles.
		 */
		private boolean loggedIn = false;

		/**
		 * One client serves every request. DefaultHttpClient keeps a cookie store, so the login
		 * session is reused by later requests.
		 */
		private HttpClient httpClient = null;

		public NetworkClient() {
			httpClient = new DefaultHttpClient();
		}

		public boolean authenticate(String serverUrl, String userName,
				String password) throws IllegalStateException {
			// 初始化数据
			MDataCollector.this.userName = userName;
			// Stored on the outer object so the transfer methods can log in again without being
			// passed the values.
			MDataCollector.this.password = password;
			MDataCollector.this.serverUrl = serverUrl;
			// A URL without a trailing slash gets one, so "web/login.rjson" can be appended
			// directly.
			if (!MDataCollector.this.serverUrl.endsWith("/")) {
				MDataCollector.this.serverUrl += "/";
			}

			// Cleared before the attempt, so any failure below leaves the client logged out.
			loggedIn = false;

			// 设置服务器超时时间
			httpClient.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT,
					30000);
			// Both the socket and connection timeouts are 30000 ms and stay on the client for all
			// later requests.
			httpClient.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT,
					30000);

			// 加入登录信息并发送到服务器
			HttpPost httpPost = new HttpPost();
			String destUri = MDataCollector.this.serverUrl
					+ "web/login.rjson";
			HttpResponse response = null;
			StringEntity stringEntity;
			String strResponse = null;
			JSONObject jsonResponse = null;
			StatusLine status = null;
			String isSucceed = null;
			try {
				URI uri = new URI(destUri);
				
				// The credentials are sent as a JSON body under the keys "username" and
				// "password".
				JSONObject jsonRequest = new JSONObject();
				jsonRequest.put("username", userName);
				jsonRequest.put("password", password);	
				stringEntity = new StringEntity(jsonRequest.toString(), "UTF-8");
				httpPost.addHeader("Content-Type",
						"application/x-www-form-urlencoded");  
				
				httpPost.setURI(uri);
				httpPost.setEntity(stringEntity);
				
				// Any failure in the URI, the request, reading the body or parsing JSON, including
				// a missing "succeed" key, is caught below and returns false.
				response = httpClient.execute(httpPost);
				strResponse = EntityUtils.toString(response.getEntity(),
						HTTP.UTF_8);
				status = response.getStatusLine();
				jsonResponse = new JSONObject(strResponse);
				isSucceed = jsonResponse.getString("succeed");
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			// An empty body or an empty "succeed" value is treated as a network problem and
			// returns false.
			if (!strResponse.equals("") && !isSucceed.equals(""))
			{
				if(isSucceed.equals("false"))
				{
					// A "succeed" value of "false" throws IllegalStateException, which login
					// passes straight to its caller.
					final String info = InternalResource.loadString("login failed: UserName or Password is wrong", InternalResource.UsernameAndPasswordOfAProblem, InternalResource.BundleName);
					throw new IllegalStateException(info);
				}
				else if(isSucceed.equals("true"))
				{
					// "true" counts only with status 200 or 201. Any other "succeed" text leaves
					// loggedIn false.
					if(status.getStatusCode() == HttpStatus.SC_OK ||
							status.getStatusCode() == HttpStatus.SC_CREATED)
					{
						loggedIn = true;
					}
				}
			}				
			else
			{
				 Exception ex = new Exception("MDATACOLLECTOR: Login(), Network Connection Problem.");
				 ex.printStackTrace();
				 return false;
			}
			return loggedIn;
		}

		public void clearSession() {
			// Clearing serverUrl also sends later transfers back to the listener path whenever
			// listeners are registered.
			MDataCollector.this.userName = null;
			MDataCollector.this.password = null;
			MDataCollector.this.serverUrl = null;
			loggedIn = false;
		}

		/**
		 * 下载某个范围内的多媒体文件
		 * 
		 * @param bounds
		 *            矩形范围
		 * @throws ClientProtocolException 
		 * @throws JSONException 
		 * @throws URISyntaxException 
		 * @throws IOException 
		 */
		public void downloadFiles(final Rectangle2D bounds) throws ClientProtocolException, JSONException, URISyntaxException, IOException {
			// Checked first because ensureLocalDirectory reads the dataset description.
			if (null == mediaDataset) {
				final String info = InternalResource.loadString(
						"downloadMediaFiles(Rectangle2D bounds)",
						InternalResource.MediaDatasetIsNull, InternalResource.BundleName);
				throw new IllegalStateException(info);
			}

			// 确保文件夹有效
			ensureLocalDirectory();

			// In the server path this recordset is handed to the background thread, which disposes
			// of it when done.
			final Recordset records = ((DatasetVector) mediaDataset).query(
					bounds, CursorType.DYNAMIC);

			records.moveFirst();
			// Listener path: each listener walks all records from the start with its own tallies;
			// for example, 2 listeners and 3 records give 6 downloadMediaFile calls and 2 reports.
			if (null != mediaFileListeners && null == serverUrl) {
				for (NetworkAccessMediaFileListener listener : mediaFileListeners) {
					String failedFileNames = "";
					int nFailedFileCount = 0;
					int nSucceedFileCount = 0;

					records.moveFirst();
					while (!records.isEOF()) {
						final String fileName = records.getFieldValue(
								"MediaFileName").toString();
						// A false return counts as a failure, and the name is added to the
						// space-separated list.
						if (listener.downloadMediaFile(fileName)) {
							nSucceedFileCount++;
						} else {
							failedFileNames += fileName + " ";
							nFailedFileCount++;
						}
						records.moveNext();
					}
					listener.onDownloadMediaFiles(String.format(
							"Succeed:%d, Failed:%d, FailedFilesName: %s",
							nSucceedFileCount, nFailedFileCount,
							failedFileNames));
				}
				records.dispose();
			} else if (loggedIn) {
				// Logs in again up to three times; the && chain stops at the first success.
				if (!authenticate(serverUrl, userName, password)
						&& !authenticate(serverUrl, userName, password)
						&& !authenticate(serverUrl, userName, password)) {
					records.dispose();
					final String info = InternalResource.loadString(
							"downloadMediaFile(String mediaFileName)",
							InternalResource.NetworkConnectionProblem, InternalResource.BundleName);
					throw new IllegalStateException(info);
				}

				// The method returns before any file is fetched, and results arrive only through
				// onDownloadMediaFiles. The thread continues from the cursor placed on the first
				// record above.
				new Thread(new Runnable() {
					@Override
					public void run() {
						String failedFileNames = "";
						int nFailedFileCount = 0;
						int nSucceedFileCount = 0;
						boolean bSucceed = false;
						while (!records.isEOF()) {
							final String fileName = records.getFieldValue(
									"MediaFileName").toString();
							try {
								// An exception leaves bSucceed false, so that file is counted as
								// failed. The reset after each record stops one success from
								// carrying over to the next.
								bSucceed = downloadMediaFile(fileName);
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (bSucceed) {
								nSucceedFileCount++;
							} else {
								failedFileNames += fileName + " ";
								nFailedFileCount++;
							}
							bSucceed = false;
							records.moveNext();
						}

						// 调用监听器 onDownloadMediaFiles 返回下载结果
						if (null != mediaFileListeners) {
							// Every listener receives the same summary string, built from the
							// totals over all records.
							for (NetworkAccessMediaFileListener listener : mediaFileListeners) {
								listener.onDownloadMediaFiles(String.format(
										"Succeed:%d, Failed:%d, FailedFilesName: %s",
										nSucceedFileCount, nFailedFileCount,
										failedFileNames));
							}
						}
						records.dispose();
					}
				}).start();
			} else {
				// Neither the listener path nor a login applies, so the query is disposed before
				// the exception is thrown.
				records.dispose();
				final String info = InternalResource.loadString(
						"downloadMediaFile(String mediaFileName)", InternalResource.NotLoggedIn,
						InternalResource.BundleName);
				throw new IllegalStateException(info);
			}			
		}

		public boolean downloadMediaFile(String fileName)
				throws URISyntaxException, JSONException,
				ClientProtocolException, IOException {
			// Returns true early when the file is already present locally, so a repeated download
			// skips existing files.
			boolean success = false;
			String destFile = "";
			if (null != mediaDataset) {
				destFile = mediaDataset.getDescription()
						+ fileName;
				File fFile = new File(destFile);
				if (fFile.exists()) {
					// 本地已存在，跳过
					return true;
				}
			}
			// Sets the same 30000 ms timeouts again before this call's requests.
			httpClient.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT,
					30000);
			httpClient.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT,
					30000);
			HttpGet httpGet = new HttpGet();
			//检索是否有这个文件
			String result = "";
			// Looks the file up by name. The response's "content" is parsed as a JSON array of
			// matches, and only the first match is used.
			String destUrl = serverUrl
					+ "web/mycontent/datas.rjson?"
					+ "fileName="
					+ fileName;
			URI uri = new URI(destUrl);
			httpGet.setURI(uri);
			HttpResponse listResponse = httpClient.execute(httpGet);
			String listResult = EntityUtils.toString(listResponse.getEntity(), "UTF-8");
			JSONObject json = new JSONObject(listResult);
			result = json.getString("content");
			JSONArray ja = new JSONArray(result);
			String id = "";
			long size = 0;
			// 判断这个文件存不存在
			if (ja.length() > 0) {
				// The first match supplies the server ID and size. A status other than "OK" or a
				// size of 0 or less returns false.
				json = ja.getJSONObject(0);
				id = json.getString("id");
				size = json.getLong("size");
				// 判断文件是否有效，文件有效才接下来的操作，如果文件无效，则不做处理。
				String fileStatus = json.getString("status");
				if (!fileStatus.equals("OK") || size <= 0)
					return success;
			}
			// With no match the ID stays empty and the method returns false without downloading.
			if (!id.equals("")) {
				//下载
				destUrl = serverUrl + "web/mycontent/datas/"
						+ id + "/download";
				URI downloadUri = new URI(destUrl);
				httpGet.setURI(downloadUri);
				HttpResponse download = httpClient.execute(httpGet);
				// A status other than 200 or 201 returns false, after checkResponse has logged the
				// server's error message.
				if (!checkResponse(download))
					return success;
				InputStream is = download.getEntity().getContent();
				// Streams the body in 2048-byte chunks into the path built from the dataset
				// description and the file name.
				byte[] buf = new byte[1024 * 2];
				int length = 0;
				FileOutputStream fs = null;
				try {
					fs = new FileOutputStream(destFile);
					while ((length = is.read(buf)) != -1) {
						fs.write(buf, 0, length);
						fs.flush();
					}
				} finally {
					// Closed on a read or write error too, so the file and the connection are let go.
					if (null != fs) {
						fs.close();
					}
					is.close();
				}
				// Reached only after the whole body has been written without an exception.
				success = true;
			}
			return success;
		}

		private boolean checkResponse(HttpResponse response)
				throws JSONException {
			// Statuses 200 and 201 pass without reading the body. For other statuses the body's
			// "error.errorMsg" is logged, and parse errors are only printed.
			String result = "";
			boolean complete = true;
			StatusLine status = response.getStatusLine();
			if (status.getStatusCode() != HttpStatus.SC_OK
					&& status.getStatusCode() != HttpStatus.SC_CREATED) {
				// 如果发现任何错误，返回false
				complete = false;
				try {
					result = EntityUtils
							.toString(response.getEntity(), "UTF-8");
					JSONObject error = new JSONObject(result);
					error = error.getJSONObject("error");
					String errorMsg = error.getString("errorMsg");
					Log.i("MDATACOLLECTOR", errorMsg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return complete;
		}

		/**
		 * 上传某个范围内的多媒体文件
		 * 
		 * @param bounds
		 *            矩形范围
		 */
		public void uploadFiles(final Rectangle2D bounds) {
			// Checked first; the query below needs a bound dataset.
			if (null == mediaDataset) {
				final String info = InternalResource.loadString("uploadMediaFiles(Rectangle2D bounds)",
						InternalResource.MediaDatasetIsNull, InternalResource.BundleName);
				throw new IllegalStateException(info);
			}

			// In the server path this recordset is handed to the background thread, which disposes
			// of it when done.
			final Recordset queryRecordset = ((DatasetVector) mediaDataset)
					.query(bounds, CursorType.DYNAMIC);

			queryRecordset.moveFirst();
			// Mirrors the download flow: each listener uploads every record in the bounds and
			// receives its own summary through onUploadMediaFiles.
			if (null != mediaFileListeners && null == serverUrl) {
				for (NetworkAccessMediaFileListener listener : mediaFileListeners) {
					String failedFileNames = "";
					int nFailedFileCount = 0;
					int nSucceedFileCount = 0;
					queryRecordset.moveFirst();
					while (!queryRecordset.isEOF()) {
						final String fileName = queryRecordset.getFieldValue(
								"MediaFileName").toString();
						if (listener.uploadMediaFile(fileName)) {
							nSucceedFileCount++;
						} else {
							failedFileNames += fileName + " ";
							nFailedFileCount++;
						}
						queryRecordset.moveNext();
					}

					listener.onUploadMediaFiles(String.format(
							"Succeed:%d, Failed:%d, FailedFilesName: %s",
							nSucceedFileCount, nFailedFileCount,
							failedFileNames));
				}
				queryRecordset.dispose();
			} else if (loggedIn) {
				// Up to three login attempts before the upload thread starts, stopping at the
				// first success.
				if (!authenticate(serverUrl, userName, password) 
						&& !authenticate(serverUrl, userName, password)
						&& !authenticate(serverUrl, userName, password)) {
					queryRecordset.dispose();
					final String info = InternalResource.loadString(
							"uploadMediaFile(String mediaFileName)",
							InternalResource.NetworkConnectionProblem, InternalResource.BundleName);
					throw new IllegalStateException(info);
				}
				new Thread(new Runnable() {
					@Override
					public void run() {
						String failedFileNames = "";
						int nFailedFileCount = 0;
						int nSucceedFileCount = 0;
						boolean bSucceed = false;
						// Walks from the first record. Exceptions from uploadMediaFile count as
						// failures, because bSucceed is false before each call.
						while (!queryRecordset.isEOF()) {
							final String fileName = queryRecordset.getFieldValue(
									"MediaFileName").toString();
							try {
								bSucceed = uploadMediaFile(fileName);
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (bSucceed) {
								nSucceedFileCount++;
							} else {
								failedFileNames += fileName + " ";
								nFailedFileCount++;
							}
							bSucceed = false;
							queryRecordset.moveNext();
						}
	
						// 调用监听器 onUploadMediaFiles 返回上传结果
						if (null != mediaFileListeners) {
							for (NetworkAccessMediaFileListener listener : mediaFileListeners) {
								listener.onUploadMediaFiles(String.format(
										"Succeed:%d, Failed:%d, FailedFilesName: %s",
										nSucceedFileCount, nFailedFileCount,
										failedFileNames));
							}
						}
	
						queryRecordset.dispose();
					}
				}).start();
			} else {
				// Neither the listener path nor a login applies, so the query is disposed before
				// the exception is thrown.
				queryRecordset.dispose();
				final String info = InternalResource.loadString(
						"uploadMediaFile(String mediaFileName)", InternalResource.NotLoggedIn,
						InternalResource.BundleName);
				throw new IllegalStateException(info);
			}
		}

		public boolean uploadMediaFile(String fileName)
				throws URISyntaxException, JSONException,
				ClientProtocolException, IOException {
			boolean success = false;
			httpClient.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT,
					30000);
			httpClient.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT,
					30000);
			HttpGet httpGet = new HttpGet();
			String result = "";
			// Reads the server's maximum and used capacity first, so a file that would not fit is
			// not sent.
			String capacityUrl = MDataCollector.this.serverUrl
					+ "web/mycontent/datas/capacity.rjson";
			URI capacityUri = new URI(capacityUrl);
			httpGet.setURI(capacityUri);
			HttpResponse response = httpClient.execute(httpGet);
			result = EntityUtils.toString(response.getEntity(), "UTF-8");
			JSONObject json = new JSONObject(result);
			String maxCapacity = json.getString("maxCapacity");
			String usedCapacity = json.getString("usedCapacity");
			// Non-numeric capacity values throw NumberFormatException, which the upload thread
			// records as a failed file.
			long maxLong = Long.valueOf(maxCapacity);
			long usedLong = Long.valueOf(usedCapacity);
			long availableLong = 0;
			String destFile = "";
			if (null != mediaDataset) {
				destFile = mediaDataset.getDescription()
						+ fileName;
				File fFile = new File(destFile);
				if (fFile.exists()) {
					// availableLong holds the local file size first. A missing local file returns
					// false before any further request.
					availableLong = fFile.length();				
				}
				else 
					return success;
				// Remaining space after this file. The upload continues only if more than 10000 is
				// left; for example, max 50000, used 30000 and a file of 5000 leave 15000, so it
				// proceeds.
				availableLong = maxLong - usedLong - availableLong;
				if (availableLong > 10000) {
					result = "";
					String destUrl = serverUrl
							+ "web/mycontent/datas.rjson?"
							+ "fileName="
							+ fileName;
					URI uri = new URI(destUrl);
					httpGet.setURI(uri);
					HttpResponse listResponse = httpClient.execute(httpGet);
					String listResult = EntityUtils.toString(listResponse.getEntity(), "UTF-8");
					json = new JSONObject(listResult);
					result = json.getString("content");
					// Content text longer than 2 characters, i.e. more than an empty array "[]",
					// means the server already has an entry with this name.
					if (result.length() > 2) {
						JSONArray ja = new JSONArray(result);
						json = ja.getJSONObject(0);
						// An existing entry with status "OK" counts as uploaded. Any other status
						// has its entry deleted first, and if that delete fails the method returns
						// false.
						String fileStatus = json.getString("status");
						// 判断文件是否已经上传成功，若上传成功则返回true
						if (fileStatus.equals("OK")) {
							success = true;
							return success;
						}
						else {
							//删除已有文件
							if (!deleteRemoteFile(json.getString("id")))
								return success;
						}
					}
						
					//创建文件
					HttpPost httpPost = new HttpPost();
					// Creates a new entry named after the file; its "childID" is the ID the file
					// body is then uploaded to.
					httpPost.addHeader("Content-Type",
							"application/x-www-form-urlencoded");
					String destUri = serverUrl + "web/mycontent/datas.rjson";
					URI postUri = new URI(destUri);
					httpPost.setURI(postUri);
					JSONObject jsonRequest = new JSONObject();
					jsonRequest.put("type", "MBTILES");
					jsonRequest.put("fileName", fileName);
					StringEntity stringEntity = new StringEntity(
							jsonRequest.toString(), "UTF-8");
					httpPost.setEntity(stringEntity);
					response = httpClient.execute(httpPost);
					result = EntityUtils.toString(response.getEntity(), "UTF-8");
					// A response without "childID" throws JSONException, which the upload thread
					// records as a failed file.
					String childId = new JSONObject(result).getString("childID");
					if (!childId.equals("")) {
						//上传文件
						HttpPost poster = new HttpPost();
						// The file goes to the new entry's upload URL as a multipart "file" part
						// encoded in UTF-8.
						destUri = serverUrl + "web/mycontent/datas/"
								+ childId + "/upload.rjson";
						URI uri2 = new URI(destUri);
						poster.setURI(uri2);
						// 指定编码方式
						Charset charset = Charset.forName("UTF-8");
						MultipartEntity multiEntity = new MultipartEntity(
								HttpMultipartMode.BROWSER_COMPATIBLE, null, charset);
						File file = new File(destFile);
						// The part is added after setEntity on the same object, so it is still
						// sent with the request.
						poster.setEntity(multiEntity);
						FileBody fileContent = new FileBody(file);
						multiEntity.addPart("file", fileContent);
						response = httpClient.execute(poster);
						String resultStr = EntityUtils.toString(response.getEntity(), "UTF-8");
						// A status other than 200 or 201 returns false.
						if (!checkResponse(response))
							return success;
						JSONObject uresult = new JSONObject(resultStr);
						// Success requires the response to name the same childID that was created.
						if (uresult != null && !uresult.getString("childID").equals(""))
						{
							if (childId.equals(uresult.getString("childID")))
								success = true;
						}
						else 
							System.out.println(resultStr);
					}
				}
			}
			return success;
		}

		/**
		 * Deletes a server entry through a POST with "_method=DELETE" in the query string; returns
		 * false on a bad status or any exception.
		 */
		private boolean deleteRemoteFile(String id) {
			// Starts as true. A non-200/201 status, or an exception thrown while sending, makes it
			// false.
			boolean success = true;
			HttpPost poster = new HttpPost();
			try {
				String destUri = serverUrl + "web/mycontent/datas/"
						+ id + ".json?_method=DELETE";
				URI uri = new URI(destUri);
				poster.setURI(uri);
				HttpResponse response = httpClient.execute(poster);
				// The body is read in full whatever the status, so the shared client's connection
				// is freed for the next request.
				EntityUtils.toString(response.getEntity(), "UTF-8");
				if (!checkResponse(response))
					success = false;
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
			}
			return success;
		}

		private void ensureLocalDirectory() {
			// 确保下载的存储目录存在
			String saveMediaFolder = mediaDataset.getDescription();
			// Uses the dataset description, so callers must check mediaDataset before calling
			// this.
			File dir = new File(saveMediaFolder);

			if (!dir.exists()) {
				dir.mkdirs();
			}
		}
	}

	/**
	 * 构造一个多源数据客户端<br>
	 * 参数： <li>context:由 Activity Class 构造的窗口
	 * 
	 * @param context
	 *            窗口 Context
	 */
	public MDataCollector(Context context) {
		// Builds both helpers against this instance, since they read and write its shared fields.
		mediaCapture = new MediaCapture(context);
		networkClient = new NetworkClient();
		mediaFileListeners = new Vector<NetworkAccessMediaFileListener>();
	}

	/**
	 * 添加一个监听器对网络访问多媒体文件进行控制
	 * 
	 * @param listener
	 *            网络访问控制监听器
	 * @see #removeNetworkAccessMediaFileListener(NetworkAccessMediaFileListener)
	 * @see NetworkAccessMediaFileListener
	 */
	public void addNetworkAccessMediaFileListener(
			NetworkAccessMediaFileListener listener) {
		// Null listeners are dropped. Adding the same listener twice makes it receive every call
		// twice.
		if (null != listener) {
			mediaFileListeners.add(listener);
		}
	}

	/**
	 * 移除一个网络访问控制监听器
	 * 
	 * @param listener
	 *            网络访问控制监听器
	 * @see #addNetworkAccessMediaFileListener(NetworkAccessMediaFileListener)
	 * @see NetworkAccessMediaFileListener
	 */
	public void removeNetworkAccessMediaFileListener(
			NetworkAccessMediaFileListener listener) {
		// remove deletes only the first matching entry, so a listener added twice stays registered
		// once.
		if (mediaFileListeners.contains(listener)) {
			mediaFileListeners.remove(listener);
		}
	}

	/**
	 * 登录 iServer，进行鉴权。<br>
	 * 使用 iServer 通过 {@link #downloadMediaFiles(Rectangle2D)} 或
	 * {@link #uploadMediaFiles(Rectangle2D)} 传输文件前，此方法必须成功完成。
	 * 
	 * @return 登录成功返回 true
	 * @param serverUrl iServer 地址
	 * @param userName 用户名
	 * @param password 密码
	 */
	public boolean login(String serverUrl, String userName, String password) {
		// Returns false on network or parse errors. Wrong credentials throw IllegalStateException
		// instead of returning false.
		return networkClient.authenticate(serverUrl, userName, password);
	}

	/**
	 * 注销 iServer，清除已登录的用户名、密码、地址、鉴权等。
	 */
	public void logout() {
		// Afterwards transfers fail with a not-logged-in error unless listeners take over, since
		// serverUrl is null again.
		networkClient.clearSession();
	}
	
	/**
	 * 下载多媒体文件。使用此方法将下载指定范围内的所有多媒体文件到设定的目录中
	 * 下载需要使用到线程，实际的下载并不马上进行，请通过 通过调用{@link NetworkAccessMediaFileListener#onDownloadMediaFiles(String)}
	 * 回调函数获得调用这个方法的结果。
	 * @param bounds 指定下载的文件的范围
	 */
	public void downloadMediaFiles(Rectangle2D bounds) {
		// Errors raised before the background thread starts are sent to every listener as text;
		// with no listener registered they are only printed.
		try {
			networkClient.downloadFiles(bounds);
		} catch (Exception e) {
			e.printStackTrace();
			if (null != mediaFileListeners) {
				for (NetworkAccessMediaFileListener listener : mediaFileListeners) {
					listener.onDownloadMediaFiles("下载多媒体文件异常: " + e.toString());
				}
			}
		}
	}
	
	/**
	 * 上传多媒体文件。使用此方法将上传指定范围内的所有多媒体文件
	 * 上传需要使用到线程，实际的上传并不马上进行，请通过 通过调用{@link NetworkAccessMediaFileListener#onUploadMediaFiles(String)}
	 * 回调函数获得调用这个方法的结果。
	 * @param bounds 指定上传的文件的范围
	 */
	public void uploadMediaFiles(Rectangle2D bounds) {
		// Errors raised before the background thread starts are sent to every listener as text;
		// with no listener registered they are only printed.
		try {
			networkClient.uploadFiles(bounds);
		} catch (Exception e) {
			e.printStackTrace();
			if (null != mediaFileListeners) {
				for (NetworkAccessMediaFileListener listener : mediaFileListeners) {
					listener.onUploadMediaFiles("上传多媒体文件异常: " + e.toString());
				}
			}
		}
	}
	
	/**
	 * 设置多媒体数据集，如果指定的数据集名称不存在，则会自动创建一个新的多媒体数据集并将其绑定。<br>
	 * 使用 MDataCollector 之后，在setLocalFilePath()之前应设置多媒体数据集。
	 * @param dataSource 多媒体数据集所在的数据源
	 * @param datasetName 多媒体数据集名称
	 * @return 设置成功返回true
	 */
	public boolean setMediaDataset(Datasource dataSource, String datasetName) {
		// Only IOException is caught. An invalid existing dataset throws IllegalStateException out
		// of this method.
		try {
			mediaCapture.bindMediaDataset(dataSource, datasetName);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// Reports false when no dataset ended up bound.
		if (mediaDataset == null)
			return false;
		return true;
	}
	
	/**
	 * 获取多媒体数据集
	 * @return 返回已经设置的多媒体数据集
	 */
	public Dataset getMediaDataset() {
		return this.mediaDataset;
	}
	
	/**
	 * 手动设置本机的存储路径,设置多媒体保存的文件路径。<br>
	 * 路径不以 "/" 结尾时会自动补上；如果已设置多媒体数据集，路径同时保存到数据集的描述中。
	 *  <p>
	 *  示例： 设置一个目录<br>
	 *  {MDataCollector} dataCollector<br>
	 *  dataCollector.setLocalFilePath("/sdcard/LocalFiles");<br>
	 *  存储路径将会是  /sdcard/LocalFiles/
	 * @param filePath 多媒体文件路径的名称。
	 */
	public void setLocalFilePath(String filePath) {
		// The path is stored with a trailing "/" and, when a dataset is bound, also written into
		// its description.
		mediaCapture.setMediaDirectory(filePath);
	}
	
	/**
	 * 获取本机存储多媒体的路径名称。
	 * @return 多媒体文件目录名称
	 */
	public String getLocalFilePath() {
		// Returns the bound dataset's description when one exists, otherwise the stored directory.
		return mediaCapture.getMediaDirectory();
	}
	
	/**
	 * 启动图片采集activity(具体参见)
	 * @remark 使用完activity,需要在调用这个函数的activity里面重写onActivityResult函数
	 */
	public boolean captureImage() {
		// Exceptions, such as a context that is not an Activity, become false. The call returns
		// true even when no dataset is bound and nothing starts.
		try {
			mediaCapture.startImageCapture();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * 启动视频采集activity(具体参见)
	 * @remark 使用完activity,需要在调用这个函数的activity里面重写onActivityResult函数
	 */
	public boolean captureVideo() {
		// Same handling as captureImage, but the result is saved with the ".mp4" names.
		try {
			mediaCapture.startVideoCapture();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * 重写Activity的onActivityResult函数后，调用此函数处理返回值
	 * @param requestCode 来源标记
	 * @param resultCode	处理结果标记
	 * @param data 数据返回对象
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Must be called from the host Activity's onActivityResult, or the temporary capture file
		// is never renamed or recorded.
		mediaCapture.handleCaptureResult(requestCode, resultCode, data);
	}
	
	/**
	 * 开始采集语音文件。通过stopCaptureAudio()停止采集
	 */
	public void startCaptureAudio() {
		// A failed recorder prepare throws IllegalStateException out of this call; nothing starts
		// without a bound dataset.
		mediaCapture.startAudioCapture();
	}
	
	/**
	 * 结束语音采集，数据保存到本地
	 * @return 是否成功
	 */
	public boolean stopCaptureAudio() {
		// Returns true only when a recording was active, a dataset was bound and a fix other than
		// (0, 0) was available.
		return mediaCapture.stopAudioCapture();
	}	

	/**
	 * Lets the caller supply a fix directly; the next location callback can replace it.
	 */
	public void setGPSData(LocationManagePlugin.GPSData location) {
		if (null != location) {
			mediaCapture.setCurrentGps(location);
		}
	}
	
	/**
	 * 打开adnroid的gps service
	 * @return 是否成功
	 */
	public boolean openGPS() {
		// Returns the plugin's open result, but the opened flag is set even when opening fails.
		return mediaCapture.openGps();
	}
	
	/**
	 * 关闭adnroid的gps service
	 */
	public void closeGPS() {
		// Clears the opened flag so the next capture reopens the device.
		mediaCapture.closeGps();
	}
	
	/**
	 * 以范围为条件删除数据集中的多媒体文件
	 * @param bound 需要进行删除的范围
	 * @return 是否删除成功
	 */
	public boolean removeMediaFilesWithBounds(Rectangle2D bound) {
		// False for a null bounds, an empty selection or any failed deletion.
		return mediaCapture.removeMediaFilesInBounds(bound);
	}
	
	/**
	 * 以 SMID 为条件删除数据集中的多媒体文件
	 * @param smID 待删除多媒体文件的 SMID
	 * @return 是否删除成功
	 */
	public boolean removeMediaFilesWithID(int smID) {
		// True only when both the file and the record with this SmID were deleted.
		return mediaCapture.removeMediaFileById(smID);
	}
}
