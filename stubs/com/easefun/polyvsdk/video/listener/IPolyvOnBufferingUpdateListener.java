// Stand-in for the video SDK's IPolyvOnBufferingUpdateListener: what the view tells of how much is buffered.
package com.easefun.polyvsdk.video.listener;

public interface IPolyvOnBufferingUpdateListener {
    void onBufferingUpdate(int percent);
}
