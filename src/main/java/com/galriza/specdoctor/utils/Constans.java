/*
 * Chooses the backend environment by overwriting the three static host fields of Api with the
 * production, staging or test URLs for the ONLINE, PRE_ONLINE or TEST code. It only affects
 * requests that read those fields after it has run.
 */
package com.galriza.specdoctor.utils;

import com.galriza.specdoctor.network.Api;

public class Constans {

    public static final int ONLINE = 1;
    public static final int PRE_ONLINE = 2;
    public static final int TEST = 3;

    public static void initServer(int which) {
        switch (which) {
        case ONLINE:
            Api.HOST_HTML5 = "http://h5.prod.example";
            Api.HOST_LOGIN = "http://api.prod.example";
            Api.HOST_VERSION_CHECK = "http://h5.prod.example/api/GetAPPVersion";
            break;

        case PRE_ONLINE:
            Api.HOST_HTML5 = "http://h5.staging.example";
            Api.HOST_LOGIN = "http://api.staging.example";
            Api.HOST_VERSION_CHECK = "http://h5.staging.example/api/GetAPPVersion";
            break;

        case TEST:
            Api.HOST_LOGIN = "http://api.test.example";
            Api.HOST_HTML5 = "http://h5.test.example";
            Api.HOST_VERSION_CHECK = "http://h5.test.example/api/GetAPPVersion";
            break;

        // Any other code leaves the Api hosts exactly as they were.
        default:
            break;
        }
    }

}
