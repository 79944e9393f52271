package com.norvera.videocall.okhttp;

/**
 * @Description: 文件下载监听
 */
public interface IDownloadListener {

    /**
     * 文件下载成功
     *
     * @param path 文件路径
     */
    void onSuccess(String path);

    /**
     * @param totalLength   文件总大小
     * @param currentLength 文件当前大小
     * @param percent       下载进度
     */
    void onDownloading(long totalLength, long currentLength, int percent);

    /**
     * 文件下载中
     *
     * @param totalLength   文件总大小
     * @param currentLength 文件当前大小
     * @param percent       下载进度
     * @param speed         下载速度，单位 kb/s
     * @param lastTime      剩余下载时间，单位 s
     * @param totalSizeText 文件总大小，单位 M
     * @param speedText     下载速度，单位 M/S
     * @param lastTimeText  剩余下载时间
     */
    void onDownloading(long totalLength, long currentLength, int percent, int speed, int lastTime,
                       String totalSizeText,String speedText,String lastTimeText);

    /**
     * 网络异常
     */
    void onNetworkError();

    /**
     * 文件下载失败
     *
     * @param error 错误信息
     */
    void onFailure(String error);

}
