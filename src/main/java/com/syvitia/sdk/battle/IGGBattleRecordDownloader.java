/*
 * Requests a battle record from the "pull.php" API endpoint through IGGService and reports to the
 * listener. A request error gives code 101 with the original exception's message. A reply body
 * other than exactly "success" gives code 102 with that body. Otherwise the listener receives the
 * delivered file wrapped in an IGGBattleRecord.
 */
package com.syvitia.sdk.battle;

import android.util.Log;

import com.syvitia.sdk.IGGStorage;
import com.syvitia.sdk.error.IGGError;
import com.syvitia.sdk.service.IGGService;

import java.io.File;

public class IGGBattleRecordDownloader {

    private static String TAG = "IGGBattleRecordDownloader";
    private String httpUrl;
    private String gameId;

    public IGGBattleRecordDownloader(String gameId, IGGStorage storage) {
        this.httpUrl = storage.getAPIURL("pull.php");
        this.gameId = gameId;
    }

    public void download(String filename, String destPath, final IGGBattleRecordDownloaderListener listener) {
        // The query is appended to the stored URL field itself. The facade builds a new downloader
        // for every download, so each request starts from the bare endpoint.
        httpUrl += "?video=" + filename+"&g_id="+gameId;
        Log.i(TAG, httpUrl);
        final String uniqueName = filename;
        IGGService service = new IGGService();
        service.DownloadFileRequest(httpUrl,  filename,destPath, new IGGService.DownloadRequestListener() {

            @Override
            public void onDownloadRequestFinished(IGGError error, String data, File recordFile) {
                if (error.isOccurred()) {
                    listener.onDownloadFailed(uniqueName, 101, error.getOriginal().getMessage());
                } else {
                    // A null body also takes the 102 branch, and the listener then gets null as
                    // the error text.
                    if (data != null && data.equals("success")) {
                        IGGBattleRecord record = new IGGBattleRecord(recordFile);
                        listener.onDownloadFinished(record);
                    } else {
                        listener.onDownloadFailed(uniqueName, 102, data);
                    }
                }
            }

        });
    }

    public interface IGGBattleRecordDownloaderListener {
        public void onDownloadFinished(IGGBattleRecord record);
        public void onDownloadFailed(String uniqueName, int errorCode, String errString);
    }
}
