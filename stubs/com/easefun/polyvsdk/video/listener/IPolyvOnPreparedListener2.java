// Stand-in for the video SDK's IPolyvOnPreparedListener2: what the view tells when its video is prepared.
package com.easefun.polyvsdk.video.listener;

public interface IPolyvOnPreparedListener2 {
    void onPrepared();
}
