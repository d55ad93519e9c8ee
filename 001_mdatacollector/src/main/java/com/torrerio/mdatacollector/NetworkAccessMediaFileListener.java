package com.torrerio.mdatacollector;

/**
 * 网络访问多媒体文件监听器. 由调用者实现: 未登录时(单机模式)由它逐个传输多媒体文件,
 * 每批传输结束后收到结果摘要,如 "Succeed:2, Failed:1, FailedFilesName: imd_1.jpeg ".
 */
public interface NetworkAccessMediaFileListener {

	/**
	 * 下载一个多媒体文件(单机模式).
	 * 
	 * @param mediaFileName
	 *            文件名称
	 * @return true 下载成功, false 下载失败
	 */
	boolean downloadMediaFile(String mediaFileName);

	/**
	 * 上传一个多媒体文件(单机模式).
	 * 
	 * @param mediaFileName
	 *            文件名称
	 * @return true 上传成功, false 上传失败
	 */
	boolean uploadMediaFile(String mediaFileName);

	/**
	 * 下载完毕或出错时调用.
	 * 
	 * @param result
	 *            结果摘要或错误信息
	 */
	void onDownloadMediaFiles(String result);

	/**
	 * 上传完毕或出错时调用.
	 * 
	 * @param result
	 *            结果摘要或错误信息
	 */
	void onUploadMediaFiles(String result);
}
