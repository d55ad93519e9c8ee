/*
 * Collects geotagged photos, videos and audio clips into a point dataset, and moves the matching
 * files to and from a web server over HTTP. MDataCollector is a facade whose public methods
 * forward to two inner helpers: MediaCapture writes local files and dataset records, and
 * MediaNetWork logs in, then queries, downloads and uploads files by name. The helpers share the
 * outer fields: setMediaDataset sets mDataset, login sets the service URL and credentials, and the
 * listener list receives the batch summaries. A dataset must be set before capture, download or
 * upload. A record is written only once a position is known, from openGPS or setGPSData. Without a
 * service URL, batch download and upload hand each file name to the listeners instead of the
 * server.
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
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance builds its own capture and network helpers, and both read and write the fields
 * declared here, so state set through one public method (the dataset, the login) changes what the
 * others do.
 */
public class MDataCollector {
	/** 多媒体操作类. */
	private MediaCapture mMediaCapture;
	/** 多媒体网络操作类. */
	private MediaNetWork mMediaNetWork;
	/** sdcard Path. */
	private String mSdcard = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ "/";// 这个路径是指Android系统上sdcard的路径
	/** 用户名 用于网络操作. */
	private String mUserName;
	/** 密码 用于网络操作. */
	private String mPassword;
	/** 网络资源URL 用于网络操作. */
	private String mServiceURL;

	/** 专题图数据集 网络操作用. */
	private Dataset mDataset;
	/** 下载或上传多媒体监听事件. */
	private Vector<NetworkAccessMediaFileListener> mNetworkAccessMediaFileListener = null;

	/**
	 * 构造函数.
	 * 
	 * @param context
	 *            当前应用程序上下文
	 */
	public MDataCollector(Context context) {
		// MediaCapture uses the context both for the location service and to start camera
		// activities, so it must be an Activity when photo or video capture is used.
		mMediaCapture = new MediaCapture(context);
		mMediaNetWork = new MediaNetWork();
		// The listener list is created here and never replaced, so the null checks on it elsewhere
		// always pass.
		mNetworkAccessMediaFileListener = new Vector<NetworkAccessMediaFileListener>();
	}

	/**
	 * 添加监听事件. 监听下载或者上传多媒体完毕后的事件
	 * 
	 * @param NetworkAccessMediaFileListener
	 *            参数
	 */
	public void addNetworkAccessMediaFileListener(
			NetworkAccessMediaFileListener networkAccessMediaFileListener) {
		// Null listeners are dropped; adding the same listener twice registers it twice, and it
		// then gets each summary twice.
		if (networkAccessMediaFileListener != null) {
			mNetworkAccessMediaFileListener.add(networkAccessMediaFileListener);
		}
	}

	/**
	 * 移除监听事件. 监听下载或者上传多媒体完毕后的事件
	 * 
	 * @param NetworkAccessMediaFileListener
	 *            参数
	 */
	public void removeNetworkAccessMediaFileListener(
			NetworkAccessMediaFileListener networkAccessMediaFileListener) {
		// Vector.remove drops only the first occurrence, so a listener added twice must be removed
		// twice.
		if (mNetworkAccessMediaFileListener
				.contains(networkAccessMediaFileListener)) {
			mNetworkAccessMediaFileListener.remove(networkAccessMediaFileListener);
		}
	}

	/**
	 * 登陆网络.
	 * 
	 * @param URL
	 *            网络地址，如:http://server.example:8090/
	 * @param username
	 *            用户名，如：Admin
	 * @param password
	 *            用户密码
	 * @return true登陆成功 false登陆失败
	 */
	public boolean login(String url, String username, String password) {
		// The inner login throws IllegalStateException when the server answers succeed=false; it
		// is not caught here and reaches the caller.
		return mMediaNetWork.login(url, username, password);
	}

	/**
	 * 注销登陆. 结束当前多媒体数据集的操作
	 */
	public void logout(){
		// After logout the service URL is null, so a later download or upload takes the
		// listener-driven path instead of contacting the server.
		mMediaNetWork.logout();
	}

	/**
	 * 下载多媒体文件. 有监听事件，可获取当前多媒体下载状态
	 * 
	 * @param bounds
	 *            下载当前地理坐标范围内的多媒体文件
	 */
	public void downloadMediaFiles(Rectangle2D bounds) {
		try {
			// In network mode only the checks and the thread start run on the caller's thread; the
			// transfers and the summary come later from a background thread.
			mMediaNetWork.downloadMediaFiles(bounds);
		} catch (Exception e) {
			// Any exception from the checks, such as IllegalStateException for a missing dataset,
			// no login or three failed logins, reaches every listener as one message instead of
			// being thrown.
			e.printStackTrace();
			if (mNetworkAccessMediaFileListener != null) {
				for (NetworkAccessMediaFileListener networkAccessMediaFileListener : mNetworkAccessMediaFileListener) {
					networkAccessMediaFileListener
							.onDownloadMediaFiles("下载多媒体文件异常: "
									+ e.toString());
				}
			}
		}
	}

	/**
	 * 上传多媒体文件. 有监听事件，可获取当前多媒体上传状态
	 * 
	 * @param bounds
	 *            上传当前地理坐标范围内的多媒体文件
	 */
	public void uploadMediaFiles(Rectangle2D bounds) {
		try {
			mMediaNetWork.uploadMediaFiles(bounds);
		} catch (Exception e) {
			// Failures are reported as onUploadMediaFiles messages, the same way download reports
			// them.
			e.printStackTrace();
			if (mNetworkAccessMediaFileListener != null) {
				for (NetworkAccessMediaFileListener networkAccessMediaFileListener : mNetworkAccessMediaFileListener) {
					networkAccessMediaFileListener
							.onUploadMediaFiles("上传多媒体文件异常: "
									+ e.toString());
				}
			}
		}
	}

	/////////////////////以下为访问数据集中多媒体文件的方法/////////////////////////////

	/**
	 * 设置多媒体数据集. 若Datasource中不存在该数据集，将新建多媒体数据集
	 * 
	 * @param datasource   当前数据源
	 * @param datasetName  数据集名称
	 * @return  true 设定数据集成功  false 设定数据集失败或传入的数据源为null或者传入的多媒体名称数据集存在，但不是多媒体数据集
	 */
	public boolean setMediaDataset(Datasource datasource, String datasetName) {
		try {
			// The helper assigns the outer mDataset, so success is read from that field
			// afterwards.
			mMediaCapture.setMediaDataset(datasource, datasetName);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		// An existing dataset that fails the media checks makes the helper throw
		// IllegalStateException, which is not caught here and reaches the caller.
		if (mDataset == null) {
			return false;
		}
		return true;
	}

	/**
	 * 获取当前的多媒体数据集.
	 * 
	 * @return 返回多媒体数据集,若当前设备中不存在多媒体数据集,则返回null
	 */
	public Dataset getMediaDataset() {
		return mDataset;
	}

	/**
	 * 设置本地存取路径.
	 * 
	 * @param path 传入本地存取路径，如:SuperMap/MediaFiles/
	 */
	public void setLocalFilePath(String path) {
		// The path is relative to the SD card root, and it is also written into the dataset
		// description when a dataset is set.
		mMediaCapture.setLocalFilePath(path);
	}
	
	/**
	 * 获取本地存取路径.
	 * 
	 * @return 当前本地存取路径，如: SuperMap/MediaFiles/
	 */
	public String getLocalFilePath(){
		// With a dataset set, the answer comes from its description, not from the path last passed
		// in.
		return mMediaCapture.getLocalFilePath();
	}

	/**
	 * 调用系统拍照接口. 在Android系统上调用相机，进行拍照， 在OnActivityResult上设置回调函数
	 */
	public boolean captureImage() {
		try {
			// With no dataset set nothing is started and this still returns true; a context that
			// is not an Activity makes the cast throw, which becomes false here.
			mMediaCapture.captureImage();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 调用系统摄像接口. 在Android系统上调用相机，进行摄像， 在OnActivityResult上设置回调函数
	 */
	public boolean captureVideo() {
		try {
			// Follows the same rules as captureImage, but the temporary file is an mp4 and the
			// result is recorded as type 3.
			mMediaCapture.captureVideo();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 拍照摄像回调函数. 在拍照摄像回调中存取多媒体文件
	 * 
	 * @param requestCode  接口中传入的请求码值
	 * @param resultCode   接口返回的结果码
	 * @param data  返回的数据流数据，内含多媒体数据uri
	 */
	public void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		// Must be called from the Activity's own onActivityResult; only request code 321 is
		// handled, and any other code is ignored.
		mMediaCapture.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 *开始录制音频. 内置ACCEncoder系统音频格式编码，保存采集的音频
	 */
	public void startCaptureAudio() {
		// Must be followed by stopCaptureAudio, which writes the record and gives the file its
		// final name.
		mMediaCapture.startCaptureAudio();
	}

	/**
	 * 停止录制音频. 结束时调用
	 * 
	 * @return true 录制音频成功，并存入数据流中. false 录制音频失败
	 */
	public boolean stopCaptureAudio() {
		return mMediaCapture.stopCaptureAudio();
	}

	/**
	 * 临时设定GPS位置点信息.
	 * 有内置的位置点信息，但由于各种原因采集的位置点信息有失效或有误差，故提供该接口用于临时用其他方式获得的位置点
	 * 
	 * @param GPSData
	 *            注: dLongitude(经度)与dLatitude(纬度)为必填参数
	 */
	public void setGPSData(LocationManagePlugin.GPSData gpsdata) {
		if (gpsdata != null) {
			// The value holds only until the next GPS update, because the location listener
			// assigns mGPSData on every change.
			mMediaCapture.setGPSData(gpsdata);
		}
	}

	/**
	 * 打开GPS设备.采用的内置的位置点获取方式（暂只支持GPS一种定位方式）
	 * 
	 * @return  true 打开GPS设备成功 false 打开GPS设备失败
	 */
	public boolean openGPS() {
		// Positions then arrive through the location listener registered in the MediaCapture
		// constructor.
		return mMediaCapture.openGPS();
	}

	/**
	 * 关闭GPS设备. 不需要再获取GPS时关闭设备
	 */
	public void closeGPS() {
		mMediaCapture.closeGPS();
	}
	
	/**
	 * 删除制定范围内的多媒体文件及其记录.
	 * 
	 * @param bounds  参数 删除给定范围内的多媒体文件
	 * @return true 删除多媒体文件成功  false 删除多媒体文件失败
	 */
	public boolean removeMediaFilesWithBounds(Rectangle2D bounds) {
		// Files are looked up under the local path, and the matching records are deleted as well.
		return mMediaCapture.removeMediaFilesWithBounds(bounds);
	}
	
	/**
	 * 删除制定ID的多媒体文件及其记录.
	 * 
	 * @param mediaFileID  参数 删除给定ID对象的多媒体文件
	 * @return true 删除多媒体文件成功  false 删除多媒体文件失败
	 */
	public boolean removeMediaFilesWithID(int mediaFileID) {
		// Returns false for a negative ID, and also when the record's file was not on the card.
		return mMediaCapture.removeMediaFileWithID(mediaFileID);
	}
	
	/** 多媒体网络操作，利用HttpRequest方式，对Iserver数据和多媒体文件进行访问. */
	class MediaNetWork {
		/** HTTP请求变量. */
		private HttpClient mHttpClient;
		/** 当前是否已登录. */
		private boolean mlogin;

		public MediaNetWork() {
			super();
			// One client serves all requests, so cookies from the login reply are sent with later
			// queries and transfers.
			mHttpClient = new DefaultHttpClient();
		}

		/**
		 * 登录.
		 * 
		 * @param url
		 *            URL
		 * @param username
		 *            用户名
		 * @param password
		 *            密码
		 * @return true,登录成功 false登录失败
		 */
		public boolean login(String url, String username, String password)
				throws IllegalStateException {
			// The credentials are stored before the request so the batch methods can log in again
			// with them.
			mUserName = username;
			mPassword = password;
			mServiceURL = url;
			// A URL without a trailing slash gets one, so appending web/login.rjson yields exactly
			// one separator.
			if (!mServiceURL.endsWith("/")) {
				mServiceURL = mServiceURL + "/";
			}
			// Reset first, so every return path except the final success leaves the client marked
			// as logged out.
			mlogin = false;
			// Read and connect timeouts are both 30 seconds; they are set on the shared client's
			// params, so later requests keep them too.
			mHttpClient.getParams().setIntParameter(
					HttpConnectionParams.SO_TIMEOUT, 30000);
			mHttpClient.getParams().setIntParameter(
					HttpConnectionParams.CONNECTION_TIMEOUT, 30000);
			HttpPost post = new HttpPost();
			String strURI = mServiceURL + "web/login.rjson";
			HttpResponse httpResponse = null;
			String strResult = null;
			StatusLine status = null;
			JSONObject reslutJson = null;
			String strbTrue = null;
			try {
				// 使用Uri类的URI()方法定义查询网址
				URI uri = new URI(strURI);
				// 创建使用UTF-8编码的字符串对象
				JSONObject objt = new JSONObject();
				// The credentials are sent as a JSON text body encoded in UTF-8.
				objt.put("username", username);
				objt.put("password", password);
				StringEntity strEntity = new StringEntity(objt.toString(),
						HTTP.UTF_8);
				// 设置表头对象
				post.addHeader("Content-Type",
						"application/x-www-form-urlencoded");
				// 设置查询网址对象
				post.setURI(uri);
				// 设置查询参数对象，并使用UTF-8将查询字符编码为适当的格式
				post.setEntity(strEntity);
				// 使用HttpResponse对象调用HttpClient的execute()方法执行POST对象并且将回传值设置给HttpResponse对象
				httpResponse = mHttpClient.execute(post);
				// 使用HttpResponse对象调用EntityUtis的toString()方法处理回传值，指定字符编码为UTF-8
				strResult = EntityUtils.toString(httpResponse.getEntity(),
						HTTP.UTF_8);
				// Any failure up to here, including a reply that is not JSON or has no succeed
				// key, returns false before the status is looked at.
				status = httpResponse.getStatusLine();

				reslutJson = new JSONObject(strResult);
				strbTrue = reslutJson.getString("succeed");
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			// Reached only when parsing succeeded, so both strings are non-null here.
			if (strResult.equals("") || strbTrue.equals("")) {
				Exception exception = new Exception(
						"MDATACOLLECTOR: Login(), Network Connection Problem.");
				exception.printStackTrace();
				return false;
			}
			// Rejected credentials throw instead of returning false, which keeps them apart from
			// network trouble for the caller.
			if (strbTrue.equals("false")) {
				String message = InternalResource
						.loadString("login failed: UserName or Password is wrong",
								InternalResource.UsernameAndPasswordOfAProblem,
								InternalResource.BundleName);
				throw new IllegalStateException(message);
			}
			// Success needs both succeed=true and status 200 or 201; any other combination leaves
			// mlogin false.
			if (strbTrue.equals("true")) {
				if (status.getStatusCode() == HttpStatus.SC_OK
						|| status.getStatusCode() == HttpStatus.SC_CREATED) {
					mlogin = true;
				}
			}
			return mlogin;
		}

		/**
		 * 注销登录,清除登录信息
		 */
		public void logout(){
			// The HTTP client and its cookies are kept; only the stored login data is cleared.
			mUserName = null;
			mPassword = null;
			mServiceURL = null;
			mlogin = false;
		}

		/**
		 * 下载动态数据源Recordset范围内的所有多媒体文件，且回调NetWorkAccessMediaFileListener
		 * 
		 * @param bounds
		 *            地理坐标范围
		 * @throws ClientProtocolException
		 * @throws URISyntaxException
		 * @throws JSONException
		 * @throws IOException
		 */
		public void downloadMediaFiles(Rectangle2D bounds)
				throws ClientProtocolException, JSONException,
				URISyntaxException, IOException {
			// Checked first, so no folder or query is made without a dataset.
			if (mDataset == null) {
				String message = InternalResource.loadString(
						"downloadMediaFiles(Rectangle2D bounds)",
						InternalResource.MediaDatasetIsNull, InternalResource.BundleName);
				throw new IllegalStateException(message);
			}
			// Makes the folder named by the dataset description, which downloadMediaFile writes
			// into.
			createMediFileDirs();
			// The query runs once, and in network mode the cursor is handed to the worker thread,
			// which disposes it when done.
			final Recordset recordset = ((DatasetVector) mDataset).query(
					bounds, CursorType.DYNAMIC);
			recordset.moveFirst();
			// The listener list is never null, so this branch runs whenever no service URL is set,
			// that is, before any login or after logout.
			if (mNetworkAccessMediaFileListener != null && mServiceURL == null) {
				// 单机模式
				for (NetworkAccessMediaFileListener networkAccessMediaFileListener : mNetworkAccessMediaFileListener) {
					String strFailed = "";
					int nSucceed = 0;
					int nFailed = 0;
					recordset.moveFirst();
					while (!recordset.isEOF()) {
						// Records whose file name is null are skipped and counted neither way.
						Object ob = recordset.getFieldValue("MediaFileName");
						if (ob != null) {
							String strName = ob.toString();
							if (networkAccessMediaFileListener
									.downloadMediaFile(strName)) {
								nSucceed++;
							} else {
								strFailed += (strName + " ");
								nFailed++;
							}
						}
						recordset.moveNext();
					}

					networkAccessMediaFileListener.onDownloadMediaFiles(String
							.format("Succeed:%d, Failed:%d, FailedFilesName: %s",
									nSucceed, nFailed, strFailed));
				}
				recordset.dispose();
				return;
			}
			// With a URL but no successful login, the download is refused instead of trying the
			// stored credentials.
			if (!mlogin) {
				recordset.dispose();
				String message = InternalResource
						.loadString("downloadMediaFile(String mediaFileName)",
								InternalResource.NotLoggedIn,
								InternalResource.BundleName);
				throw new IllegalStateException(message);
			}
			// 重新登录，最多尝试三次
			if (!login(mServiceURL, mUserName, mPassword)
					&& !login(mServiceURL, mUserName, mPassword)
					&& !login(mServiceURL, mUserName, mPassword)) {
				// Reached only when three logins in a row failed, since the && chain stops at the
				// first success; a login that throws IllegalStateException leaves the method at
				// once.
				recordset.dispose();
				String message = InternalResource
						.loadString(
								"downloadMediaFile(String mediaFileName)",
								InternalResource.NetworkConnectionProblem,
								InternalResource.BundleName);
				throw new IllegalStateException(message);
			}
			// The transfers run on a new thread, so this method returns before any file is
			// fetched, and listeners get the summary on that thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					String strFailed = "";
					int nSucceed = 0;
					int nFailed = 0;
					boolean isDownloaded = false;

					// The cursor still sits on the first record from the moveFirst call above.
					while (!recordset.isEOF()) {
						Object ob = recordset.getFieldValue("MediaFileName");
						if (ob != null) {
							String strName = ob.toString();
							try {
								// An exception leaves isDownloaded false, so the file is counted
								// as failed.
								isDownloaded = downloadMediaFile(strName);
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (isDownloaded) {
								nSucceed++;
							} else {
								strFailed += (strName + " ");
								nFailed++;
							}
						}
						// Reset for each record so one success is not carried over to the next
						// name.
						isDownloaded = false;
						recordset.moveNext();
					}
					if (mNetworkAccessMediaFileListener != null) {
						for (NetworkAccessMediaFileListener networkAccessMediaFileListener : mNetworkAccessMediaFileListener) {
							networkAccessMediaFileListener
									.onDownloadMediaFiles(String.format(
											"Succeed:%d, Failed:%d, FailedFilesName: %s",
											nSucceed, nFailed, strFailed));
						}
					}
					// The thread that walked the cursor releases it once the summaries are sent.
					recordset.dispose();
				}
			}).start();
		}

		/**
		 * 下载多媒体文件.
		 * 
		 * @param mediaFileName
		 *            文件名称
		 * @return true 下载成功,false 下载失败
		 * @throws URISyntaxException
		 * @throws JSONException
		 * @throws ClientProtocolException
		 * @throws IOException
		 */
		public boolean downloadMediaFile(String mediaFileName)
				throws URISyntaxException, JSONException,
				ClientProtocolException, IOException {
			boolean bTrue = false;
			String strDirPath = "";
			// A file already under SD card root plus dataset description plus name counts as
			// downloaded with no request. Example: description Media/ and name imd_1500.jpeg give
			// <sdcard>/Media/imd_1500.jpeg.
			if (mDataset != null) {
				strDirPath = mDataset.getDescription();
				strDirPath = mSdcard + strDirPath + mediaFileName;
				File file = new File(strDirPath);
				if (file.exists()) {
					bTrue = true;
					return bTrue;
				}
			}

			mHttpClient.getParams().setIntParameter(
					HttpConnectionParams.SO_TIMEOUT, 30000);
			mHttpClient.getParams().setIntParameter(
					HttpConnectionParams.CONNECTION_TIMEOUT, 30000);
			HttpGet get = new HttpGet();
			// 查询文档名下是否存在mediaFileName
			String strURI = mServiceURL + "web/mycontent/datas.rjson?fileName="
					+ mediaFileName;
			// The name is appended to the query as given, and only the first entry of the match
			// list is used.
			URI uri = new URI(strURI);
			get.setURI(uri);
			HttpResponse httpResponse = mHttpClient.execute(get);
			// 使用HttpResponse对象调用EntityUtis的toString()方法处理回传值，指定字符编码为UTF-8
			String strResult = EntityUtils.toString(httpResponse.getEntity(),
					HTTP.UTF_8);

			JSONObject reslutAllJson = new JSONObject(strResult);
			// content holds the match list as a JSON array in string form, so it is parsed a
			// second time.
			String strReslut = reslutAllJson.getString("content");
			JSONArray reslutIdArray = new JSONArray(strReslut);
			String strid = "";
			long size = 0;
			String status = "";
			// An empty list leaves strid empty, so the download step is skipped and false is
			// returned.
			if (reslutIdArray.length() > 0) {
				JSONObject reslutIdJson = reslutIdArray.getJSONObject(0);
				strid = reslutIdJson.getString("id");
				size = reslutIdJson.getLong("size");
				status = reslutIdJson.getString("status");
				// An entry whose status is not OK, or whose size is 0 or less, is treated as not
				// downloadable.
				if (!status.equals("OK") || size <= 0) {
					return bTrue;
				}
			}
			// 查询到该id则下载其对应的文件
			if (!strid.equals("")) {
				// The same HttpGet is reused, now pointed at the download URL of the found id.
				strURI = mServiceURL + "web/mycontent/datas/" + strid
						+ "/download";
				uri = new URI(strURI);
				get.setURI(uri);
				httpResponse = mHttpClient.execute(get);
				// A non-2xx reply returns false before any local file is created.
				if (!checkHttpResponse(httpResponse)) {
					return bTrue;
				}
				// HttpEntity reports a negative length when the reply has no Content-Length.
				long length = httpResponse.getEntity().getContentLength();
				InputStream inputStream = httpResponse.getEntity().getContent();

				// The body is copied in 2048-byte blocks straight to the final path, replacing any
				// file that is there.
				byte[] temp = new byte[2048];
				int len = 0;
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(strDirPath);
					// 将内容写到本地文件中
					while ((len = inputStream.read(temp)) != -1) {
						out.write(temp, 0, len);
						out.flush();
					}
				} finally {
					// Closed on a read or write error too, so the file and the connection are let go.
					if (out != null) {
						out.close();
					}
					inputStream.close();
				}
				File file2 = new File(strDirPath);
				// The download counts only when the written size equals the announced length;
				// otherwise the partial file is deleted, so the next attempt does not find it and
				// skip the request. A negative length never matches.
				if (file2.length() == length) {
					bTrue = true;
				} else {
					Log.i("MDATACOLLECTOR", "FileSize : " + length
							+ ", DownLoadFileSize : " + file2.length());
					file2.delete();
				}

			}
			return bTrue;
		}

		/**
		 * 检查请求响应.
		 * 
		 * @param httpResponse
		 *            responce
		 * @return true如果响应正常，false如果请求异常
		 * @throws JSONException
		 */
		private boolean checkHttpResponse(HttpResponse httpResponse)
				throws JSONException {
			String strResult = null;
			StatusLine status = httpResponse.getStatusLine();
			// Only 200 and 201 count as success; other 2xx codes such as 204 are treated as
			// failures.
			if (status.getStatusCode() != HttpStatus.SC_OK
					&& status.getStatusCode() != HttpStatus.SC_CREATED) {
				try {
					// The error body is read only to log error.errorMsg; parse failures are logged
					// and the result stays false.
					strResult = EntityUtils.toString(httpResponse.getEntity(),
							HTTP.UTF_8);
					JSONObject reslutJson = new JSONObject(strResult);
					String errotMsg = reslutJson.getJSONObject("error")
							.getString("errorMsg");
					Log.i("MDATACOLLECTOR", errotMsg);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			} else {
				return true;
			}
		}

		/**
		 * 上传多媒体文件. 上传动态数据集中ROI中的所有多媒体文件，回调onUploadMediaFiles
		 * 
		 * @param bounds
		 *            地理坐标范围
		 */
		public void uploadMediaFiles(Rectangle2D bounds) {
			if (mDataset == null) {
				String message = InternalResource.loadString(
						"uploadMediaFiles(Rectangle2D bounds)",
						InternalResource.MediaDatasetIsNull, InternalResource.BundleName);
				throw new IllegalStateException(message);
			}
			// Unlike download, no folder is created here, because the files are only read from the
			// SD card.
			final Recordset recordset = ((DatasetVector) mDataset).query(
					bounds, CursorType.DYNAMIC);
			recordset.moveFirst();
			// The standalone rule from download applies: each listener's uploadMediaFile callback
			// gets every name and each listener gets its own summary.
			if (mNetworkAccessMediaFileListener != null && mServiceURL == null) {
				// 单机模式
				for (NetworkAccessMediaFileListener networkAccessMediaFileListener : mNetworkAccessMediaFileListener) {
					String strFailed = "";
					int nSucceed = 0;
					int nFailed = 0;
					recordset.moveFirst();
					while (!recordset.isEOF()) {
						Object ob = recordset.getFieldValue("MediaFileName");
						if (ob != null) {
							String strName = ob.toString();
							if (networkAccessMediaFileListener
									.uploadMediaFile(strName)) {
								nSucceed++;
							} else {
								strFailed += (strName + " ");
								nFailed++;
							}
						}
						recordset.moveNext();
					}

					networkAccessMediaFileListener
							.onUploadMediaFiles(String
									.format("Succeed:%d, Failed:%d, FailedFilesName: %s",
											nSucceed, nFailed, strFailed));
				}
				recordset.dispose();
				return;
			}
			// Same login and retry checks as download, with the upload method named in the
			// messages.
			if (!mlogin) {
				recordset.dispose();
				String message = InternalResource
						.loadString("uploadMediaFile(String mediaFileName)",
								InternalResource.NotLoggedIn,
								InternalResource.BundleName);
				throw new IllegalStateException(message);
			}
			// 重新登录，最多尝试三次
			if (!login(mServiceURL, mUserName, mPassword)
					&& !login(mServiceURL, mUserName, mPassword)
					&& !login(mServiceURL, mUserName, mPassword)) {
				recordset.dispose();
				String message = InternalResource
						.loadString(
								"uploadMediaFile(String mediaFileName)",
								InternalResource.NetworkConnectionProblem,
								InternalResource.BundleName);
				throw new IllegalStateException(message);
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					String strFailed = "";
					int nSucceed = 0;
					int nFailed = 0;
					boolean isUpload = false;
					while (!recordset.isEOF()) {
						Object ob = recordset.getFieldValue("MediaFileName");
						if (ob != null) {
							String strName = ob.toString();
							try {
								// An exception leaves isUpload false, so the file is counted as
								// failed.
								isUpload = uploadMediaFile(strName);
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (isUpload) {
								nSucceed++;
							} else {
								strFailed += (strName + " ");
								nFailed++;
							}
						}
						isUpload = false;
						recordset.moveNext();
					}
					if (mNetworkAccessMediaFileListener != null) {
						for (NetworkAccessMediaFileListener networkAccessMediaFileListener : mNetworkAccessMediaFileListener) {
							networkAccessMediaFileListener
									.onUploadMediaFiles(String.format(
											"Succeed:%d, Failed:%d, FailedFilesName: %s",
											nSucceed, nFailed, strFailed));
						}
					}
					recordset.dispose();
				}
			}).start();

		}

		/**
		 * 获取多媒体文件格式.
		 * 
		 * @param filename
		 *            文件名称
		 * @return 多媒体文件扩展名
		 */
		private String getExtensionName(String filename) {
			if ((filename != null) && (filename.length() > 0)) {
				// Example: imd_1500.jpeg gives jpeg; a name with no dot, or ending in a dot such
				// as a., is returned whole.
				int dot = filename.lastIndexOf('.');
				if ((dot > -1) && (dot < (filename.length() - 1))) {
					return filename.substring(dot + 1);
				}
			}
			return filename;
		}

		/**
		 * 屏蔽文件类型.
		 * 
		 * @param filename
		 *            文件名称
		 * @return 过滤了多媒体文件类型
		 */
		private String getName(String filename) {
			// Keeps the text before the first dot: imd_1500.jpeg gives imd_1500, and .jpeg gives
			// an empty string.
			String[] strlist = filename.split("\\.");
			return strlist[0];
		}

		/**
		 * 上传多媒体文件.
		 * 
		 * @param mediaFileName
		 *            文件名称
		 * @return true 上传成功,false 上传失败
		 * @throws URISyntaxException
		 * @throws JSONException
		 * @throws ClientProtocolException
		 * @throws IOException
		 */
		public boolean uploadMediaFile(String mediaFileName)
				throws URISyntaxException, JSONException,
				ClientProtocolException, IOException {
			boolean bTrue = false;
			// Timeouts are set again to 30 seconds on the shared client.
			mHttpClient.getParams().setIntParameter(
					HttpConnectionParams.SO_TIMEOUT, 30000);
			mHttpClient.getParams().setIntParameter(
					HttpConnectionParams.CONNECTION_TIMEOUT, 30000);
			HttpGet get = new HttpGet();
			// 查询网盘的存储容量是否足够
			String strURI = mServiceURL + "web/mycontent/datas/capacity.rjson";
			// The server quota is checked first; maxCapacity and usedCapacity arrive as strings
			// and are parsed as longs, so a non-numeric value throws NumberFormatException.
			URI uri = new URI(strURI);
			get.setURI(uri);
			HttpResponse httpResponse = mHttpClient.execute(get);
			// 使用HttpResponse对象调用EntityUtis的toString()方法处理回传值，指定字符编码为UTF-8
			String strResult = EntityUtils.toString(httpResponse.getEntity(),
					HTTP.UTF_8);
			JSONObject reslutJson = new JSONObject(strResult);
			String strMax = reslutJson.getString("maxCapacity");
			String strUsed = reslutJson.getString("usedCapacity");
			long longMax = Long.valueOf(strMax);
			long longUsed = Long.valueOf(strUsed);
			long longFile = 0;
			// 获取该多媒体文件属性，在指定的存储目录DataName中存取该多媒体文件
			String strDirPath = "";
			// The quota request is made even when no dataset is set; then false is returned
			// without uploading.
			if (mDataset != null) {
				strDirPath = mDataset.getDescription();
			} else {
				return bTrue;
			}
			// The file is read from SD card root plus the dataset description, the same place
			// downloads write to.
			strDirPath = mSdcard + strDirPath + mediaFileName;
			File file = new File(strDirPath);
			if (!file.exists()) {
				bTrue = false;
				return bTrue;
			}
			// Upload goes on only if more than 10000 would remain after the file. Example: max
			// 1000000, used 980000 and file 15000 leave 5000, so false is returned with no further
			// request.
			longFile = file.length();

			// 若空闲不足,则不进行后续操作,否则继续操作与上传
			if (longMax - longUsed - longFile > 10000) {
				// 查询文档名下是否存在mediaFileName
				strURI = mServiceURL + "web/mycontent/datas.rjson?fileName="
						+ mediaFileName;
				uri = new URI(strURI);
				get.setURI(uri);
				httpResponse = mHttpClient.execute(get);
				// 使用HttpResponse对象调用EntityUtis的toString()方法处理回传值，指定字符编码为UTF-8
				strResult = EntityUtils.toString(httpResponse.getEntity(),
						HTTP.UTF_8);
				reslutJson = new JSONObject(strResult);
				strResult = reslutJson.getString("content");
				// A content string longer than 2 characters is a non-empty array, since an empty
				// one is [].
				if (strResult.length() > 2) {
					JSONArray jsonArray = new JSONArray(strResult);
					JSONObject jsonContent = jsonArray.getJSONObject(0);
					String status = jsonContent.getString("status");
					// A file already stored with status OK counts as uploaded and is not sent
					// again.
					if (status.equals("OK")) {
						bTrue = true;
						return bTrue;
					} else {
						// An entry in any other status is deleted first; if that delete fails, the
						// file counts as failed.
						String strid = jsonContent.getString("id");
						if (!deleteDataById(strid)) {
							return bTrue;
						}
					}

				}
				// 新建数据文件夹，准备上传图片
				HttpPost post = new HttpPost();
				// 设置表头对象
				post.addHeader("Content-Type",
						"application/x-www-form-urlencoded");
				// Creates a new entry of type MBTILES named after the file; the childID in the
				// reply is the id the file is then uploaded to.
				strURI = mServiceURL + "web/mycontent/datas.rjson";
				// 使用Uri类的URI()方法定义查询网址
				uri = new URI(strURI);
				// 设置查询网址对象
				post.setURI(uri);
				// 创建使用UTF-8编码的字符串对象
				JSONObject objt = new JSONObject();
				objt.put("type", "MBTILES");
				objt.put("fileName", mediaFileName);
				StringEntity strEntity = new StringEntity(objt.toString(),
						HTTP.UTF_8);
				post.setEntity(strEntity);
				httpResponse = mHttpClient.execute(post);
				strResult = EntityUtils.toString(httpResponse.getEntity(),
						HTTP.UTF_8);
				reslutJson = new JSONObject(strResult);
				String strid = reslutJson.getString("childID");
				// An empty childID skips the upload and returns false.
				if (!strid.equals("")) {
					// 将多媒体文件上传到网盘
					HttpPost postUpload = new HttpPost();
					strURI = mServiceURL + "web/mycontent/datas/" + strid
							+ "/upload.rjson";
					uri = new URI(strURI);
					postUpload.setURI(uri);
					Charset charset = Charset.forName("UTF-8"); // 此处设置字符编码
					MultipartEntity entity = new MultipartEntity(
							HttpMultipartMode.BROWSER_COMPATIBLE, null, charset);
					// The file goes as one multipart part named file, in browser-compatible mode
					// with UTF-8 names.
					ContentBody contentBody = new FileBody(file);
					// 把文件加到HTTP的POST请求中
					entity.addPart("file", contentBody);
					postUpload.setEntity(entity);
					httpResponse = mHttpClient.execute(postUpload);
					strResult = EntityUtils.toString(httpResponse.getEntity(),
							HTTP.UTF_8);
					// A non-2xx reply returns false before the reply is parsed as JSON.
					if (!checkHttpResponse(httpResponse)) {
						return bTrue;
					}

					reslutJson = new JSONObject(strResult);
					// 返回结果{"childID": "994ea0f8-c4ec-6b58-a90d-a0684ad245de"}
					if (reslutJson == null
							|| reslutJson.getString("childID").equals("")) {
						System.out.println(strResult);
					} else {
						// Success needs the reply to name the same childID as the entry created
						// above.
						if (strid.equals(reslutJson.getString("childID"))) {
							bTrue = true;
						}
					}
				}
			}
			return bTrue;
		}

		/**
		 * 根据Id删除，网络客户端
		 * 
		 * @param strid
		 * @return false 服务器返回删除失败或请求异常，否则为true
		 */
		private boolean deleteDataById(String strid) {
			HttpPost postUpload = new HttpPost();
			try {
				// The delete is sent as a POST to the entry's .json URL with _method=DELETE in the
				// query.
				String strURI = mServiceURL + "web/mycontent/datas/" + strid
						+ ".json?_method=DELETE";
				URI uri = new URI(strURI);
				postUpload.setURI(uri);
				HttpResponse httpResponse = mHttpClient.execute(postUpload);
				// The reply body is consumed before the status is checked.
				EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
				// Returns false for a non-2xx reply, and for a thrown exception, so uploadMediaFile
				// then fails that file instead of creating the entry again.
				if (checkHttpResponse(httpResponse)) {
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		/**
		 * 创建dataset对应的文件夹目录.
		 */
		private void createMediFileDirs() {
			// Reads the dataset description, so it may run only while mDataset is set;
			// downloadMediaFiles checks that first.
			String strDirPath = mSdcard + mDataset.getDescription();
			File dir = new File(strDirPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
		}

	}

	/** 多媒体本地操作. */
	class MediaCapture {
		/** 当前系统的上下文环境. */
		private Context mContext;
		/** Android系统多媒体操作类. */
		private MediaRecorder mRecorder;
		/** 系统定位服务. */
		private LocationManager mLocationManager;
		/** GPS定位管理. */
		private LocationManagePlugin mGpsManager = null;
		/** 保存GPS位置触发变化，手动收集GPS位置信息，来固定多媒体存取类型的位置信息. */
		private LocationChangedListener mLocationChangedListener = null;
		/** 当前录制的信息是否是视频类型. */
		private boolean mBVideo;
		/** 保存录像的存取地址,支持用户自定义存取路径，默认为"SuperMap/MediaFiles/". */
		private String strMediaFilesPath = "SuperMap/MediaFiles/";
		/** 专题图多媒体部分数据集的的属性表，用于快速存取多媒体文件. */
		private Recordset mRecordset;
		/** 当前位置信息. */
		private LocationManagePlugin.GPSData mGPSData;
		/** 是否设定GPS. */
		private boolean isGPSOpen;

		/**
		 * Prefix of every saved file name; the rest is the fix time lTime and the extension, as in
		 * imd_1500.jpeg.
		 */
		private String preName = "imd_";

		/**
		 * 逻辑层构造函数.
		 * 
		 * @param context
		 *            当前应用程序上下文
		 */
		public MediaCapture(Context context) {
			// openGPS passes the location service to the plugin.
			mLocationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			mRecordset = null;
			mContext = context;
			// Starts with a fresh GPSData; records are written only once its longitude or latitude
			// is not 0.
			mGPSData = new LocationManagePlugin.GPSData();
			mBVideo = false;
			isGPSOpen = false;
			mGpsManager = new LocationManagePlugin();
			mLocationChangedListener = new LocationChangedListener() {
				// The callback that carries a validity flag ignores the update, so only the
				// two-argument callback changes the stored position.
				public void locationChanged(LocationManagePlugin.GPSData oldGps,
						LocationManagePlugin.GPSData newGps,
						boolean isGPSPointValid) {
				}

				public void locationChanged(LocationManagePlugin.GPSData oldGps,
						LocationManagePlugin.GPSData newGps) {
					// Stores the object the plugin delivers, replacing any position set through
					// setGPSData.
					mGPSData = newGps;
				}
			};
			// Registered once here; openGPS and closeGPS only start and stop the device.
			mGpsManager
					.addLocationChangedListener(mLocationChangedListener);
		}

		/**
		 * 调用系统拍照接口. 在Android系统上调用相机，进行拍照， 在OnActivityResult上设置回调函数
		 */
		public void captureImage() {
			// Set before the null check, so the next result in onActivityResult is treated as a
			// photo even if no camera was started.
			mBVideo = false;
			// Without a record cursor, that is before setMediaDataset succeeded, nothing starts
			// and no error is raised.
			if (mRecordset != null) {
				if (!createMediaFileDirs()) {
					String message = InternalResource.loadString(
							"captureImage()", InternalResource.CreateMediaFolderFailed,
							InternalResource.BundleName);
					throw new IllegalStateException(message);
				}

				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes to the fixed temporary SMPartMedia.jpeg, and onActivityResult
				// renames it; request code 321 links the result back.
				intent.putExtra(
						MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(mSdcard + strMediaFilesPath,
								"SMPartMedia.jpeg")));
				((Activity) mContext).startActivityForResult(intent,
						321);
			}
		}

		/**
		 * 调用系统摄像接口. 在Android系统上调用相机，进行摄像， 在OnActivityResult上设置回调函数
		 */
		public void captureVideo() {
			// Video results are recorded as type 3 with an mp4 extension.
			mBVideo = true;
			if (mRecordset != null) {
				if (!createMediaFileDirs()) {
					String message = InternalResource.loadString(
							"captureVideo()", InternalResource.CreateMediaFolderFailed,
							InternalResource.BundleName);
					throw new IllegalStateException(message);
				}
				Intent intent = new Intent(
						MediaStore.ACTION_VIDEO_CAPTURE);
				intent.putExtra(
						MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(mSdcard + strMediaFilesPath,
								"SMPartMedia.mp4")));
				((Activity) mContext).startActivityForResult(intent,
						321);
			}
		}

		/**
		 * 开始录制音频. 内置ACCEncoder系统音频格式编码，保存采集的音频
		 */
		public void startCaptureAudio() {
			if (mRecordset != null) {
				if (!createMediaFileDirs()) {
					String message = InternalResource.loadString(
							"startCaptureAudio()", InternalResource.CreateMediaFolderFailed,
							InternalResource.BundleName);
					throw new IllegalStateException(message);
				}
				// A new recorder is made for each recording: microphone input, MPEG-4 container,
				// AAC audio, written to the fixed temporary SMPartMedia.acc.
				mRecorder = new MediaRecorder();
				mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mRecorder
						.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				mRecorder
						.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				mRecorder
						.setOutputFile(mSdcard + strMediaFilesPath + "SMPartMedia.acc");
				// Failures in prepare and start are swallowed. A failed prepare makes start throw,
				// and a recorder that did not start is released and dropped, so stopCaptureAudio
				// then returns false and writes no record.
				try {
					mRecorder.prepare();
				} catch (IOException e) {
				}
				try {
					mRecorder.start();
				} catch (IllegalStateException e) {
					mRecorder.release();
					mRecorder = null;
				}
			}
		}

		/**
		 * 停止录制音频. 结束时调用
		 * 
		 * @return true 录制音频成功，并存入数据流中. false 录制音频失败
		 */
		public boolean stopCaptureAudio() {
			boolean bTrue = false;
			// The recorder is released and set to null, so a second stop without a new start
			// returns false.
			if (mRecorder != null) {
				try {
					mRecorder.stop();
				} catch (IllegalStateException e) {
				}
				mRecorder.release();
				mRecorder = null;
				// A record is written only with a position, that is, anything but the unset
				// (0, 0). Otherwise the temporary file is deleted.
				if (mRecordset != null && (mGPSData.dLongitude != 0.0
						|| mGPSData.dLatitude != 0.0)) {
					// The name comes from the fix time, so two recordings made under the same
					// lTime get the same file name.
					String strDataName = String.valueOf(mGPSData.lTime);
					GeoPoint geopoint = new GeoPoint(mGPSData.dLongitude,
							mGPSData.dLatitude);
					mRecordset.addNew(geopoint);
					mRecordset.setFieldValue("MediaFileName", preName
							+ strDataName + ".acc");
					// 多媒体类型: 1 图片, 2 音频, 3 视频
					mRecordset.setFieldValue("MediaFileType", 2);
					File file = new File(mSdcard + strMediaFilesPath + "SMPartMedia.acc");
					if (file.exists()) {
						file.renameTo(new File(mSdcard + strMediaFilesPath
								+ preName + strDataName + ".acc"));
					}
					// update saves the record started by addNew to the dataset.
					mRecordset.update();
					bTrue = true;
				} else {
					File file = new File(mSdcard + strMediaFilesPath
							+ "SMPartMedia.acc");
					if (file.exists()) {
						file.delete();
					}
				}
			}
			return bTrue;
		}

		/**
		 * 临时设定GPS位置点信息.
		 * 有内置的位置点信息，但由于各种原因采集的位置点信息有失效或有误差，故提供该接口用于临时用其他方式获得的位置点
		 * 
		 * @param GPSData
		 *            注: dLongitude(经度)与dLatitude(纬度)为必填参数
		 */
		public void setGPSData(LocationManagePlugin.GPSData gpsdata) {
			// A null argument leaves the current position unchanged.
			if (gpsdata != null) {
				mGPSData = gpsdata;
			}
		}

		/**
		 * 打开GPS设备. 采用的内置的位置点获取方式（暂只支持GPS一种定位方式）
		 * 
		 * @return true 打开GPS设备成功 false 打开GPS设备失败
		 */
		public boolean openGPS() {
			if (mGpsManager != null) {
				// The flag is set before the device opens, so it reads true even when
				// openGpsDevice fails.
				isGPSOpen = true;
				return mGpsManager.openGpsDevice(mLocationManager);
			} else {
				return false;
			}
		}

		/**
		 * 关闭GPS设备. 不需要再获取GPS时关闭设备
		 */
		public void closeGPS() {
			if (mGpsManager != null) {
				isGPSOpen = false;
				mGpsManager.closeGpsDevice();
			}
		}

		/**
		 * 拍照摄像回调函数. 在拍照摄像回调中存取多媒体文件
		 * 
		 * @param requestCode  接口中传入的请求码值
		 * @param resultCode   接口返回的结果码
		 * @param data  返回的数据流数据，内含多媒体数据uri
		 */
		public void onActivityResult(int requestCode, int resultCode,Intent data) {
			switch (requestCode) {
			case 321:
				// A cancel, or a missing position, deletes both temporary files.
				if (resultCode == Activity.RESULT_OK && mRecordset != null
						&& (mGPSData.dLongitude != 0.0 || mGPSData.dLatitude != 0.0)) {
					// Photo and video both use the fix time for the name; mBVideo, set by the last
					// captureImage or captureVideo, picks the extension, type and temporary file.
					// Example: lTime 1500 for a photo gives imd_1500.jpeg with type 1.
					String strDataName = String.valueOf(mGPSData.lTime);
					GeoPoint geopoint = new GeoPoint(mGPSData.dLongitude,
							mGPSData.dLatitude);
					mRecordset.addNew(geopoint);
					if (mBVideo) {
						mRecordset.setFieldValue("MediaFileName", preName
								+ strDataName + ".mp4");
						mRecordset.setFieldValue("MediaFileType", 3);
						File file = new File(mSdcard + strMediaFilesPath
								+ "SMPartMedia.mp4");
						if (file.exists()) {
							file.renameTo(new File(mSdcard + strMediaFilesPath
									+ preName + strDataName + ".mp4"));
						}
					} else {
						mRecordset.setFieldValue("MediaFileName", preName
								+ strDataName + ".jpeg");
						mRecordset.setFieldValue("MediaFileType", 1);
						File file = new File(mSdcard + strMediaFilesPath
								+ "SMPartMedia.jpeg");
						if (file.exists()) {
							file.renameTo(new File(mSdcard + strMediaFilesPath
									+ preName + strDataName + ".jpeg"));
						}
					}
					mRecordset.update();
				} else {
					File file = new File(mSdcard + strMediaFilesPath
							+ "SMPartMedia.jpeg");
					if (file.exists()) {
						file.delete();
					}
					file = new File(mSdcard + strMediaFilesPath
							+ "SMPartMedia.mp4");
					if (file.exists()) {
						file.delete();
					}
				}
				break;
			default:
				break;
			}
		}
		
		/**
		 * 设定当前多媒体数据集. 若Datasource中不存在该数据集，将新建多媒体数据集
		 * 
		 * @param datasource   当前数据源
		 * @param datasetName  数据集名称
		 */
		public void setMediaDataset(Datasource datasource, String datasetName)
				throws IOException {
			// Read before the dataset changes: the description of the dataset bound so far, or the
			// local path if none is bound.
			String path = getLocalFilePath();
			// 判断是否存在同名称数据集，若存在则需要判断其是否为多媒体数据集，否则抛出异常
			boolean bIllegal = true;
			// An existing dataset is reused only if it is a point dataset in longitude/latitude
			// with a TEXT MediaFileName and an INT16 MediaFileType.
			if (datasource.getDatasets().contains(datasetName)) {
				Dataset previousDataset = mDataset;
				mDataset = (DatasetVector) datasource.getDatasets().get(
						datasetName);
				if (mDataset != null && mDataset.getType() == DatasetType.POINT
						&& mDataset.getPrjCoordSys().getType() == PrjCoordSysType.PCS_EARTH_LONGITUDE_LATITUDE) {
					FieldInfos fieldInfos = ((DatasetVector) mDataset)
							.getFieldInfos();
					FieldInfo fieldInfo = fieldInfos.get("MediaFileName");
					FieldInfo fieldInfoType = fieldInfos.get("MediaFileType");
					if (fieldInfo != null
							&& fieldInfo.getType() == FieldType.TEXT
							&& fieldInfoType != null
							&& fieldInfoType.getType() == FieldType.INT16) {
						bIllegal = false;
						// The old cursor is disposed before a new dynamic one opens on the chosen
						// dataset, so only one cursor is held.
						if (mRecordset != null) {
							mRecordset.dispose();
							mRecordset = null;
						}
						mRecordset = ((DatasetVector) mDataset).getRecordset(
								false, CursorType.DYNAMIC);
					}
				}
				if (bIllegal) {
					// The previous dataset stays bound, matching mRecordset, which is unchanged.
					mDataset = previousDataset;
					String message = InternalResource.loadString(
							"setMediaDataset(Datasource datasource, String datasetName)",
							InternalResource.IllegalDatasetAlreadyExists,
							InternalResource.BundleName);
					throw new IllegalStateException(message);
				}
				// 修改存储路径
				if (path.equals("SuperMap/MediaFiles/")) {
					String strDirPath = mDataset.getDescription();
					if (strDirPath.endsWith("/")) {
						strMediaFilesPath = strDirPath;
					} else {
						mDataset.setDescription(path);
					}
				} else {
					mDataset.setDescription(path);
				}
			} else {
				// No dataset of that name: a new one is created with the media fields, and the
				// current path becomes its description.
				if (mRecordset != null) {
					mRecordset.dispose();
					mRecordset = null;
				}
				mDataset = null;
				mDataset = createDataset(datasource, datasetName);
				mRecordset = ((DatasetVector) mDataset).getRecordset(false,
						CursorType.DYNAMIC);
				mDataset.setDescription(path);
			}
		}

		/**
		 * 设定本地多媒体文件存取路径. 若不指定该路径，则系统默认采用存放在SD卡的SuperMap/MediaFiles/
		 * 
		 * @param path  相对SD卡根目录的存取路径，末尾无"/"时自动补上
		 */
		public void setLocalFilePath(String path) {
			// Example: Media becomes Media/, so SD card root plus path plus file name forms a
			// valid path.
			strMediaFilesPath = path;
			if (!path.endsWith("/")) {
				strMediaFilesPath += "/";
			}
			if (mDataset != null) {
				mDataset.setDescription(strMediaFilesPath);
			}
		}
		
		/**
		 * 查询本地多媒体文件存取路径. 若不指定该路径，则系统默认采用存放在SD卡的SuperMap/MediaFiles/，设备无SD卡存储器请用户自定义路径
		 * 
		 * @return 获取当前多媒体数据集存取路径，若多媒体数据集为空，则返回默认存取路径
		 */
		public String getLocalFilePath(){
			String strPath = "";
			if(mDataset != null){
				strPath = mDataset.getDescription();
			}else {
				strPath = strMediaFilesPath;
			}
			return strPath;
		}
		
		/**
		 * 创建多媒体文件存取所需文件夹目录. 默认在SD卡上的SuperMap/MediaFiles目录
		 * 
		 * @return true 文件夹创建成功或文件夹已存在  false 文件夹创建失败
		 */
		public boolean createMediaFileDirs() {
			boolean bSuccess = false;
			// Returns false with no dataset set; mkdirs also makes any missing parent folders.
			if (mDataset != null) {
				File file = new File(mSdcard + strMediaFilesPath);
				if (!file.exists()) {
					bSuccess = file.mkdirs();
				} else {
					bSuccess = true;
				}
			}
			return bSuccess;
		}

		/**
		 * 根据参数创建多媒体数据集. 数据集类型"DatasetType.POINT", 地理坐标系为"PrjCoordSysType.PCS_EARTH_LONGITUDE_LATITUDE"  字段"MediaFileName"(TEXT),"MediaFileType"(INT16)
		 * 
		 * @param datasource 数据集创建所在的数据源
		 * @param strDatasetName  创建数据集名称
		 * @return 创建的多媒体数据集
		 */
		public DatasetVector createDataset(Datasource datasource,
				String strDatasetName) throws IOException {
			DatasetVector datasetVecter = null;
			if (datasource != null) {
				DatasetVectorInfo datasetInfo = new DatasetVectorInfo();
				datasetInfo.setType(DatasetType.POINT);
				// The dataset gets the name returned by getAvailableDatasetName, which can differ
				// from the one passed in.
				strDatasetName = datasource.getDatasets()
						.getAvailableDatasetName(strDatasetName);
				datasetInfo.setName(strDatasetName);
				datasetVecter = datasource.getDatasets().create(datasetInfo);
				// The coordinate system and the two fields set here are what setMediaDataset
				// checks before it reuses a dataset.
				PrjCoordSys prj = new PrjCoordSys();
				prj.setType(PrjCoordSysType.PCS_EARTH_LONGITUDE_LATITUDE);
				datasetVecter.setPrjCoordSys(prj);
				datasetVecter.setDescription(strMediaFilesPath);
				FieldInfos fieldInfos = datasetVecter.getFieldInfos();
				FieldInfo fieldInfo = new FieldInfo();
				fieldInfo.setType(FieldType.TEXT);
				fieldInfo.setName("MediaFileName");
				fieldInfo.setCaption("MediaFileName");
				fieldInfos.add(fieldInfo);
				fieldInfo = new FieldInfo();
				fieldInfo.setType(FieldType.INT16);
				fieldInfo.setName("MediaFileType");
				fieldInfo.setCaption("MediaFileType");
				fieldInfos.add(fieldInfo);
			}
			return datasetVecter;
		}
		
		/**
		 * 按位置范围删除多媒体文件及其记录.
		 * 
		 * @param bounds  删除给定范围内的多媒体文件
		 * @return true 删除多媒体文件成功  false 删除多媒体文件失败
		 */
		public boolean removeMediaFilesWithBounds(Rectangle2D bounds) {
			// Null bounds or no dataset give false without a query.
			if (mDataset != null && bounds != null) {
				Recordset recordset = ((DatasetVector) mDataset).query(bounds,
						CursorType.DYNAMIC);

				if (recordset != null && recordset.getRecordCount() > 0) {
					boolean isSuccess = true;
					boolean isDeleted = false;
					String fileName = "";
					File mediaFile = null;
					recordset.moveFirst();
					while (!recordset.isEOF()) {
						fileName = recordset.getString("MediaFileName");
						mediaFile = new File(mSdcard + strMediaFilesPath
								+ fileName);
						// A missing file is not a failure; only a file that exists and cannot be
						// deleted sets isSuccess false.
						if (mediaFile.exists()) {
							isDeleted = mediaFile.delete();
							if (!isDeleted) {
								isSuccess = false;
								Log.i("MDATACOLLECTOR", "删除文件失败: "
										+ strMediaFilesPath + fileName);
							}
						}
						recordset.moveNext();
					}
					// All matching records are deleted even after a failed file delete; the result
					// is true only if every existing file and the records were removed.
					isDeleted = recordset.deleteAll();
					recordset.dispose();
					return isSuccess && isDeleted;
				} else {
					if (recordset != null) {
						recordset.dispose();
					}
					// An empty query result also returns false.
					return false;
				}
			} else {
				return false;
			}
		}

		/**
		 * 按ID删除多媒体文件及其记录.
		 * 
		 * @param mediaFileID  删除给定ID对象的多媒体文件
		 * @return true 删除多媒体文件成功  false 删除多媒体文件失败
		 */
		public boolean removeMediaFileWithID(int mediaFileID) {
			// Negative IDs are rejected without a query.
			if (mDataset != null && mediaFileID >= 0) {
				int[] id = { mediaFileID };
				Recordset recordset = ((DatasetVector) mDataset).query(id ,CursorType.DYNAMIC);

				if (recordset != null && recordset.getRecordCount() > 0) {
					boolean isSuccess = true;
					boolean isDeleted = false;
					File mediaFile = null;
					String fileName = recordset.getString("MediaFileName");
					mediaFile = new File(mSdcard + strMediaFilesPath
							+ fileName);
					if (mediaFile.exists()) {
						isDeleted = mediaFile.delete();
						if (!isDeleted) {
							Log.i("MDATACOLLECTOR", "删除文件失败: "
									+ strMediaFilesPath + fileName);
						}
					}
					// The record is deleted whether or not its file existed. The result is true
					// only when the file existed and was deleted and the record delete succeeded,
					// so a record whose file was already gone returns false.
					isSuccess = recordset.delete();
					recordset.dispose();
					return isSuccess && isDeleted;
				} else {
					if (recordset != null) {
						recordset.dispose();
					}
					return false;
				}
			} else {
				return false;
			}
		}
	}
}
