package com.syvitia.sdk;

public class IGGSDKConstant {
    /**
     * Both strings are compile-time constants, so the concatenation is folded.
     */
    public static final String GCM_REGISTERED_SUCCESS_INFO = "From GCM Server: " + "successfully added device!";
    public static final String GCM_REGISTERED_FAIL_INFO = "From GCM Server: " + "unsuccessfully added device!";

    public static enum CDNType {
        STATIC_ADDRESS,
        DYNAMIC_ADDRESS;

        private CDNType() {
        }
    }

    public static enum IGGMobileDeviceMessageState {
        OFFLINE_ARRIVAL,
        OFFLINE_READ,
        ONLINE_ARRIVAL;

        private IGGMobileDeviceMessageState() {
        }
    }

    public static enum IGGLoginType {
        NONE,
        GUEST,
        GOOGLE_PLAY,
        IGG,
        FACEBOOK;

        private IGGLoginType() {
        }
    }

    public static enum IGGAppConfigContentFormat {
        DEFAULT,
        JSON,
        XML;

        private IGGAppConfigContentFormat() {
        }
    }

    /**
     * Each value selects a storage host in IGGStorage.getAPIURL.
     */
    public static enum IGGIDC {
        SND,
        TW,
        SG,
        NL;

        private IGGIDC() {
        }
    }

    public static enum IGGAppSource {
        REMOTE,
        LOCAL,
        RESCUE;

        private IGGAppSource() {
        }
    }

    public static enum IGGPlatform {
        IGG,
        M176;

        private IGGPlatform() {
        }
    }

    /**
     * While no family is set, IGGSDK.getFamily reports IGG.
     */
    public static enum IGGFamily {
        IGG,
        FP;
    }

}
