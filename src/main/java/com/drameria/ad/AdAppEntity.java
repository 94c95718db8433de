/*
 * Holds one advertised app as a Serializable record so it can travel between components as an
 * Intent extra. It carries display fields, several URLs, a local file path and download
 * bookkeeping (status, progress, retry count). The only logic is getters and setters. The
 * ten-argument constructor fills just the fields the download service reports back. Everything
 * else keeps its default: weight, filePath, click_action and the detail, float, banner and
 * fullscreen URLs.
 */
package com.drameria.ad;

import java.io.Serializable;

class AdAppEntity implements Serializable {

	/**
	 * A fixed version id lets copies written into an Intent extra be read back by the same class.
	 */
	private static final long serialVersionUID = 1L;
	protected int weight = 0;

	 /**
	  * Local APK path; the download service writes to this path plus ".temp" and renames to it on
	  * success.
	  */
	 protected String filePath;
	protected String click_action;
	protected String detail_url;
	protected String float_url;
	protected String banner_url;
	protected String fullscreen_url;
	protected int click_count = 0;
	protected String ding_count = "0";
	/**
	 * Holds one of the service's DOWNLOADSTATUS_* codes; the default 0 matches
	 * DOWNLOADSTATUS_DEFAULT.
	 */
	protected int downloadStatus;
	/**
	 * Percentage 0 to 100, filled in by the service's progress handler.
	 */
	protected int downloadProgress;
	/**
	 * Compared against the service's MAX_RETRY_COUNT to decide whether a failed download is tried
	 * again.
	 */
	protected int retryCount;
	protected int adType = 0;
	protected String name;
	protected String jianjie;
	protected String icon_path;
	protected String url;
	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}
	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getClick_action() {
		return click_action;
	}

	public void setClick_action(String click_action) {
		this.click_action = click_action;
	}

	public String getDetail_url() {
		return detail_url;
	}

	public void setDetail_url(String detail_url) {
		this.detail_url = detail_url;
	}

	public String getFloat_url() {
		return float_url;
	}

	public void setFloat_url(String float_url) {
		this.float_url = float_url;
	}

	public String getBanner_url() {
		return banner_url;
	}

	public void setBanner_url(String banner_url) {
		this.banner_url = banner_url;
	}

	public String getFullscreen_url() {
		return fullscreen_url;
	}

	public void setFullscreen_url(String fullscreen_url) {
		this.fullscreen_url = fullscreen_url;
	}

	public int getClick_count() {
		return click_count;
	}

	public void setClick_count(int click_count) {
		this.click_count = click_count;
	}

	public String getDing_count() {
		return ding_count;
	}

	public void setDing_count(String ding_count) {
		this.ding_count = ding_count;
	}

	public int getDownloadStatus() {
		return downloadStatus;
	}

	public void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	public int getDownloadProgress() {
		return downloadProgress;
	}

	public void setDownloadProgress(int downloadProgress) {
		this.downloadProgress = downloadProgress;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public int getAdType() {
		return adType;
	}

	public void setAdType(int adType) {
		this.adType = adType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getJianjie() {
		return jianjie;
	}

	public void setJianjie(String jianjie) {
		this.jianjie = jianjie;
	}

	public String getIcon_path() {
		return icon_path;
	}

	public void setIcon_path(String icon_path) {
		this.icon_path = icon_path;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Used by the service to snapshot a running task; filePath and the image and detail URLs stay
	 * null and weight stays 0.
	 */
	public AdAppEntity(String name, String jianjie, String icon_path, String url, int adType, int click_count, String ding_count, int downloadStatus, int downloadProgress, int retryCount) {
		super();
		this.name = name;
		this.jianjie = jianjie;
		this.icon_path = icon_path;
		this.url = url;
		this.adType = adType;
		this.click_count = click_count;
		this.ding_count = ding_count;
		this.downloadStatus = downloadStatus;
		this.downloadProgress = downloadProgress;
		this.retryCount = retryCount;
	}

	/**
	 * Leaves every field at its declared default: weight, click_count and adType 0, ding_count
	 * "0", strings null.
	 */
	public AdAppEntity() {

	}

}
