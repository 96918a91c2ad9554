/*
 * Shared constants for the SDK: GCM registration messages and enums for login type, CDN kind,
 * message state, config format, data-centre node, app source, platform and family.
 */
package com.syvitia.sdk;

public class IGGSDKConstant {
    public static final String GCM_REGISTERED_SUCCESS_INFO = "From GCM Server: successfully added device!";
    public static final String GCM_REGISTERED_FAIL_INFO = "From GCM Server: unsuccessfully added device!";

    public static enum CDNType {
        STATIC_ADDRESS,
        DYNAMIC_ADDRESS;
    }

    public static enum IGGMobileDeviceMessageState {
        OFFLINE_ARRIVAL,
        OFFLINE_READ,
        ONLINE_ARRIVAL;
    }

    public static enum IGGLoginType {
        NONE,
        GUEST,
        GOOGLE_PLAY,
        IGG,
        FACEBOOK;
    }

    public static enum IGGAppConfigContentFormat {
        DEFAULT,
        JSON,
        XML;
    }

    /**
     * IGGStorage maps each of these nodes to a storage host.
     */
    public static enum IGGIDC {
        SND,
        TW,
        SG,
        NL;
    }

    public static enum IGGAppSource {
        REMOTE,
        LOCAL,
        RESCUE;
    }

    public static enum IGGPlatform {
        IGG,
        M176;
    }

    /**
     * IGGSDK.getFamily returns IGG when no family has been set.
     */
    public static enum IGGFamily {
        IGG,
        FP;
    }

}
