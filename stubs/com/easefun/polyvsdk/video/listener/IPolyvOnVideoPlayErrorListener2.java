// Stand-in for the video SDK's IPolyvOnVideoPlayErrorListener2: what the view tells of a playback error (true when handled).
package com.easefun.polyvsdk.video.listener;

public interface IPolyvOnVideoPlayErrorListener2 {
    boolean onVideoPlayError(int what);
}
