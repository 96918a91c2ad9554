/*
 * Builds storage API URLs by prefixing a path with the host chosen for the data-centre node given
 * at construction.
 */
package com.syvitia.sdk;

public class IGGStorage {
    private IGGSDKConstant.IGGIDC IDC;

    public IGGStorage(IGGSDKConstant.IGGIDC IDC) {
        this.IDC = IDC;
    }

    public String getAPIURL(String path) {
        String storageHost = "";
        // Switching on a null IDC throws NullPointerException.
        switch (this.IDC) {
            case SND: {
                storageHost = "http://snd-storage.vendor.example/";
                break;
            }
            case TW: {
                storageHost = "http://tw-storage.vendor.example/";
                break;
            }
            case SG: {
                storageHost = "http://sg-storage.vendor.example/";
                break;
            }
            case NL: {
                storageHost = "http://nl-storage.vendor.example/";
                break;
            }
        }

        return storageHost + path;
    }

    public IGGSDKConstant.IGGIDC getNode() {
        return this.IDC;
    }


}
