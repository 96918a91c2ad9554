/*
 * Exercises battle-record upload and download through IGGBattleRecordFacade, built from the game
 * id and an IGGStorage for its IDC. Every listener writes its outcome, a message string or a
 * downloaded record, into the single slot of got, and the test reads it back through waitFor. The
 * first test round-trips a file under its br_-prefixed unique name and compares bytes. The second
 * covers the files rejected with code 103 and how retries get past refused or down storage hosts.
 */
package com.syvitia.galaxy2;

import com.syvitia.sdk.IGGStorage;
import com.syvitia.sdk.battle.IGGBattleRecord;
import com.syvitia.sdk.battle.IGGBattleRecordDownloader;
import com.syvitia.sdk.battle.IGGBattleRecordFacade;
import com.syvitia.sdk.battle.IGGBattleRecordUploader;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import standin.StandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class BattleRecordTest extends ServiceCase {
	private static final String HOST = "snd-storage.vendor.example";
	/**
	 * One slot shared by every listener in this class, holding either a result string or an
	 * IGGBattleRecord.
	 */
	private final Object[] got = new Object[1];
	private final IGGBattleRecordFacade records = new IGGBattleRecordFacade(GalaxyOnline2.GAME_ID, new IGGStorage(GalaxyOnline2.IDC));

	private String upload(File file, int retries) throws Exception {
		records.upload(new IGGBattleRecord(file), retries, new IGGBattleRecordUploader.IGGBattleRecordUpladerListener() {
			@Override
			public void onUploadFinished(IGGBattleRecord record, int currentRetry) {
				// Tries count from 1, so a first-try success with no retries reads "uploaded
				// br_fight.gz at try 1".
				got[0] = "uploaded " + record.uniqueName() + " at try " + currentRetry;
			}

			@Override
			public void onUplaoadFailed(IGGBattleRecord record, int errorCode, String errString) {
				got[0] = errorCode + " " + errString;
			}
		});
		return (String) waitFor(got)[0];
	}

	private File record(String name, int size) throws Exception {
		byte[] bytes = new byte[size];
		// Filling with the name's length gives files of different names different content;
		// fight.gz gives 3000 bytes of value 8.
		Arrays.fill(bytes, (byte) name.length());
		return Files.write(new File(device.app.getFilesDir(), name).toPath(), bytes).toFile();
	}

	@Test
	public void aRecordUploadedIsDownloadedAgainByItsUniqueName() throws Exception {
		File file = record("fight.gz", 3000);
		assertEquals("uploaded br_fight.gz at try 1", upload(file, 0));
		records.download("br_fight.gz", device.app.getCacheDir().getPath(), new IGGBattleRecordDownloader.IGGBattleRecordDownloaderListener() {
			@Override
			public void onDownloadFinished(IGGBattleRecord record) {
				got[0] = record;
			}

			@Override
			public void onDownloadFailed(String uniqueName, int errorCode, String errString) {
				got[0] = errorCode + " " + errString;
			}
		});
		IGGBattleRecord copy = (IGGBattleRecord) waitFor(got)[0];
		// The copy is stored in the given cache directory under the unique name, not the local
		// file name.
		assertEquals(new File(device.app.getCacheDir(), "br_fight.gz"), copy.getLocalFile());
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(copy.getLocalFile().toPath()));
	}

	@Test
	public void checksGive103AndARefusedUploadIsRetried() throws Exception {
		assertEquals("103 recordFile is not exists", upload(new File(device.app.getFilesDir(), "none.gz"), 0));
		assertEquals("103 recordFile name length is greater than 30", upload(record("fight-at-the-outer-rim-77.gz", 10), 0));
		assertEquals("103 Filename suffix required .gz", upload(record("fight.zip", 10), 0));
		// One byte past 1 MiB, 1048577 bytes, is already too big.
		assertEquals("103 recordFile File size is greater than 1M", upload(record("big.gz", 1024 * 1024 + 1), 0));
		// A null here shows the oversized record never reached the storage side.
		assertEquals(null, StandIn.battleRecord(GalaxyOnline2.GAME_ID, "br_big.gz"));

		StandIn.refuse(HOST, 1);
		StandIn.down(HOST, 1);
		// One refusal and one outage use up two tries, so with 2 retries the third try succeeds.
		assertEquals("uploaded br_fight.gz at try 3", upload(record("fight.gz", 10), 2));
		StandIn.refuse(HOST, 1);
		// With no retries a single refusal is final and reported as 102.
		assertEquals("102 refused", upload(record("fight.gz", 10), 0));
	}
}
