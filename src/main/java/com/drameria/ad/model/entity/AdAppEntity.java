/*
 * Serializable value object describing one promoted app: display text, icon and APK URLs,
 * per-format creative URLs, package name, action codes, weight, point reward and local download
 * state such as file path, status, progress and retries. Every field is protected and exposed
 * through a getter and setter pair with no validation, so any value, null included, is stored as
 * given. Two constructors fill different subsets, one for download tracking and one for the
 * catalogue fields; whatever a constructor leaves untouched keeps its declared default.
 */
package com.drameria.ad.model.entity;

import java.io.Serializable;

public class AdAppEntity implements Serializable {

	/**
	 * An explicit version stops Java serialization from deriving one from the class shape, so
	 * adding a field does not by itself make older serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1L;

	protected String name;
	protected String jianjie;
	protected String iconUrl;
	protected String apkUrl;
	protected String detail_url;
	protected String float_url;
	protected String banner_url;
	protected String fullscreen_url;
	protected String packageName;
	protected int bannerAction;
	protected int offerWallAction;
	/**
	 * Both counts are kept as text, so a display form such as "10万" fits; these two are the only
	 * fields with non-null string defaults.
	 */
	protected String download_count="10万";
	protected String fileSize="0";

	/**
	 * 广告类型
	 */
	protected int adType = 0;
	/**
	 * 广告权重
	 */
	protected int weight = 0;

	/**
	 * 积分数
	 */
	protected int jifen = 0;

	/** 文件保存路径 */
	protected String filePath;
	/**
	 * 下载状态
	 */
	protected int downloadStatus;
	// 下载进度
	protected int downloadProgress;
	// 重试次数
	protected int retryCount;

	public String getDownload_count() {
		return download_count;
	}

	public void setDownload_count(String download_count) {
		this.download_count = download_count;
	}

	public int getJifen() {
		return jifen;
	}

	public void setJifen(int jifen) {
		this.jifen = jifen;
	}

	public int getOfferWallAction() {
		return offerWallAction;
	}

	public void setOfferWallAction(int offerWallAction) {
		this.offerWallAction = offerWallAction;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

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

	public int getBannerAction() {
		return bannerAction;
	}

	public void setBannerAction(int bannerAction) {
		this.bannerAction = bannerAction;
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

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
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

	/**
	 * Leaves every field at its declared default: null strings except download_count and fileSize,
	 * and 0 for each int.
	 */
	public AdAppEntity() {

	}

	/**
	 * Download-tracking form: the detail, float, banner and fullscreen URLs, packageName and
	 * filePath stay null, bannerAction, offerWallAction, weight and jifen stay 0, and
	 * download_count keeps "10万".
	 */
	public AdAppEntity(String name, String jianjie, String iconUrl,
			String apkUrl, int adType, String fileSize, int downloadStatus,
			int downloadProgress, int retryCount) {
		this.name = name;
		this.jianjie = jianjie;
		this.iconUrl = iconUrl;
		this.apkUrl = apkUrl;
		this.adType = adType;
		this.fileSize = fileSize;
		this.downloadStatus = downloadStatus;
		this.downloadProgress = downloadProgress;
		this.retryCount = retryCount;
	}

	/**
	 * Catalogue form: adType, downloadStatus, downloadProgress and retryCount stay 0 and filePath
	 * stays null, so download state has to be set through its setters.
	 */
	public AdAppEntity(String name, String jianjie, String iconUrl,
			String apkUrl, String detail_url, String float_url,
			String banner_url, String fullscreen_url, String packageName,
			int bannerAction, int offerWallAction, String download_count,
			String fileSize, int weight, int jifen) {

		this.name = name;
		this.jianjie = jianjie;
		this.iconUrl = iconUrl;
		this.apkUrl = apkUrl;
		this.detail_url = detail_url;
		this.float_url = float_url;
		this.banner_url = banner_url;
		this.fullscreen_url = fullscreen_url;
		this.packageName = packageName;
		this.bannerAction = bannerAction;
		this.offerWallAction = offerWallAction;
		this.download_count = download_count;
		this.fileSize = fileSize;
		this.weight = weight;
		this.jifen = jifen;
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

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getApkUrl() {
		return apkUrl;
	}

	public void setApkUrl(String apkUrl) {
		this.apkUrl = apkUrl;
	}

}
