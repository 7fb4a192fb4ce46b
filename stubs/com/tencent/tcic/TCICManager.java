/*
 * Stand-in for the classroom SDK's TCICManager. The X5 core starts only with a licence that the
 * maker's licence server grants; that server can't be had, and its stand-in here refuses every
 * key, so the view never starts.
 */
package com.tencent.tcic;

public class TCICManager {
    private static final TCICManager INSTANCE = new TCICManager();

    public static TCICManager getInstance() {
        return INSTANCE;
    }

    public void initX5Core(String licenseKey, TBSSdkManageCallback callback) {
        callback.onCoreInitFinished();
        callback.onViewInitFinished(licenceGranted(licenseKey));
    }

    /** The licence server's answer: always a refusal. */
    private boolean licenceGranted(String licenseKey) {
        return false;
    }
}
