/*
 * Holds the game ID and storage and builds a fresh downloader or uploader for every call, so no
 * URL or retry counter state carries over between requests.
 */
package com.syvitia.sdk.battle;

import android.util.Log;

import com.syvitia.sdk.IGGStorage;

public class IGGBattleRecordFacade {

    private static String TAG = "IGGBattleRecordFacade";

    private String gameId;
    private IGGStorage storage;

    public IGGBattleRecordFacade(String gameId, IGGStorage storage) {
        this.gameId = gameId;
        this.storage = storage;
    }

    /**
     * 下载对战记录
     *
     * @param filename （不包含路径）
     */
    public void download(String filename, String destPath, IGGBattleRecordDownloader.IGGBattleRecordDownloaderListener listener) {
        IGGBattleRecordDownloader downloader = new IGGBattleRecordDownloader(gameId, storage);
        downloader.download(filename, destPath, listener);
    }

    /**
     * 上传对战记录
     *
     * @param recordFile :上传的对战记录
     */
    public void upload(IGGBattleRecord recordFile, int retryTimes, IGGBattleRecordUploader.IGGBattleRecordUpladerListener listener) {
        // Errors thrown by upload's checks reach the listener as code 103 instead of propagating.
        // These checks cover an empty game ID, a missing file, a name over 27 characters, a
        // non-.gz suffix and a size over 1 MiB.
        IGGBattleRecordUploader uploader = new IGGBattleRecordUploader(gameId, storage);

        try {
            uploader.setRetryTimes(retryTimes);
            uploader.upload(recordFile, listener);
        } catch (Exception e) {
            listener.onUplaoadFailed(recordFile, 103, e.getMessage());
            Log.i(TAG, e.getMessage());
        }
    }

}
