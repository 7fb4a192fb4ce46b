// Stand-in for the video SDK's IPolyvOnVideoSizeChangedListener2: what the view tells of a new video size.
package com.easefun.polyvsdk.video.listener;

public interface IPolyvOnVideoSizeChangedListener2 {
    void onVideoSizeChanged(int width, int height, int prevWidth, int prevHeight);
}
