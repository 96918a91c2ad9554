/*
 * Wraps a local battle-record file and keeps its name. uniqueName prefixes that name with "br_",
 * and the uploader passes the result to postFileRequest.
 */
package com.syvitia.sdk.battle;

import java.io.File;

public class IGGBattleRecord {

    private String baseName;
    private File localFile;

    public IGGBattleRecord(File localFile) {
        this.baseName = localFile.getName();
        this.localFile = localFile;
    }

    public String getBaseName() {
        return baseName;
    }

    public File getLocalFile() {
        return localFile;
    }

    public String uniqueName() {
        return "br_" + this.baseName;
    }
}
