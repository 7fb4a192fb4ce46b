// Stand-in for the classroom SDK's TBSSdkManageCallback: how TCICManager reports the X5 core's start.
package com.tencent.tcic;

public interface TBSSdkManageCallback {
    void onViewInitFinished(boolean success);

    void onCoreInitFinished();
}
