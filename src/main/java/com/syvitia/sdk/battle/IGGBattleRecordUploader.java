/*
 * Validates a battle-record file and posts it to the "push.php" endpoint with the game ID as the
 * g_id field. Failed attempts are retried from inside the callback. Each network error or
 * unexpected body raises the times counter and reissues the request while times is below
 * retryTimes. After that, the listener gets 101 for a network error or 102 for a server reply, and
 * the counter resets. Success requires the body to equal the game ID followed by ":startupload
 * success".
 */
package com.syvitia.sdk.battle;

import android.util.Log;

import com.syvitia.sdk.IGGStorage;
import com.syvitia.sdk.error.IGGError;
import com.syvitia.sdk.service.IGGService;

import java.util.HashMap;

public class IGGBattleRecordUploader {

    private static final String TAG = "IGGBattleRecordUplader";
    private String httpUrl;
    private String gameId;
    /**
     * Extra attempts after the first: 0 means a single request, and 2 allows up to three.
     */
    private int retryTimes = 0;
    /**
     * Zero-based index of the current attempt, reset to 0 only when the final attempt fails.
     */
    private int times = 0;

    public IGGBattleRecordUploader(String gameId, IGGStorage storage) {
        this.httpUrl = storage.getAPIURL("push.php");
        this.gameId = gameId;
    }

    private void uploadFileRequest(final IGGBattleRecord recordFile, final IGGBattleRecordUpladerListener listener) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("g_id", gameId);

        IGGService service = new IGGService();
        service.postFileRequest(httpUrl, recordFile.getLocalFile().getPath(), recordFile.uniqueName(), "video", params, new IGGService.GeneralRequestListener() {
            public void onGeneralRequestFinished(IGGError error, Integer statusCode, String data) {
                if (error.isOccurred()) {
                    if (times < retryTimes) {
                        Log.i(TAG, "try times:" + times + " network error");
                        times++;
                        uploadFileRequest(recordFile, listener);
                    } else {
                        Log.i(TAG, "try times:" + times + " network error");
                        times = 0;
                        listener.onUplaoadFailed(recordFile, 101, error.getOriginal().getMessage());
                    }
                } else {
                    if (data != null && data.equals(gameId + ":startupload success")) {
                        Log.i(TAG, "try times:" + times + " startupload success");
                        // Reports attempts made: success on the first request gives 1, and success
                        // after two retries gives 3.
                        listener.onUploadFinished(recordFile, times+1);
                    } else {
                        if (times < retryTimes) {
                            Log.i(TAG, "try times:" + times + " server error");
                            times++;
                            uploadFileRequest(recordFile, listener);
                        } else {
                            Log.i(TAG, "try times:" + times + " server error");
                            times = 0;
                            listener.onUplaoadFailed(recordFile, 102, data);
                        }
                    }
                }
            }
        });
    }

    public String getGameId() {
        return gameId;
    }

    public String getHttpUrl() {
        return httpUrl;
    }

    /**
     * 设置重试次数
     */
    public void setRetryTimes(int times) {
        this.retryTimes = times;
    }

    /**
     * 上传对战记录
     */
    public void upload(IGGBattleRecord recordFile, IGGBattleRecordUpladerListener listener) throws Exception {
        // Rejects a null or empty game ID before any file check or network call.
        if (gameId == null || gameId.equals("")) {
            Log.e(TAG, "gameId is not null");
            throw new Exception("gameId is not null");
        }

        if (recordFile == null) {
            Log.e(TAG, "recordFile is not null");
            throw new Exception("recordFile is not null");
        }

        if (!recordFile.getLocalFile().exists()) {
            Log.e(TAG, "recordFile is not exists");
            throw new Exception("recordFile is not exists");
        }

        // Limiting the base name to 27 characters keeps uniqueName, with its 3-character "br_"
        // prefix, at most 30 characters.
        if (recordFile.getBaseName().length() > 27) {
            Log.e(TAG, "recordFile name length is greater than 30");
            throw new Exception("recordFile name length is greater than 30");
        }

        // Takes everything from the last dot, so "game.tar.gz" yields ".gz". A name with no dot
        // makes lastIndexOf return -1, and substring then throws.
        String suffix =recordFile.getBaseName().substring(recordFile.getBaseName().lastIndexOf("."), recordFile.getBaseName().length());
        Log.e(TAG, "Filename suffix required"+ suffix);
        // The comparison is case-sensitive, so "replay.GZ" is rejected.
        if (!suffix.equals(".gz")) {
            Log.e(TAG, "Filename suffix required .gz");
            throw new Exception("Filename suffix required .gz");
        }

        // 1024 * 1024 is 1,048,576 bytes. A file of exactly that size is still accepted.
        if (recordFile.getLocalFile().length() > (1024 * 1024)) {
            Log.e(TAG, "recordFile File size is greater than 1M");
            throw new Exception("recordFile File size is greater than 1M");
        }

        uploadFileRequest(recordFile, listener);
    }

    public interface IGGBattleRecordUpladerListener {
        /**
         * 上传成功
         *
         * @param currentRetry: 第几次上传成功
         */
        public void onUploadFinished(IGGBattleRecord recordFile, int currentRetry);

        /**
         * 上传失败
         */
        public void onUplaoadFailed(IGGBattleRecord recordFile, int errorCode, String errString);
    }

}
