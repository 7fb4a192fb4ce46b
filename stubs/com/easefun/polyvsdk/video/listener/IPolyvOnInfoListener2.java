// Stand-in for the video SDK's IPolyvOnInfoListener2: what the view tells of MediaPlayer's info events (buffering start and end among them).
package com.easefun.polyvsdk.video.listener;

public interface IPolyvOnInfoListener2 {
    boolean onInfo(int what, int extra);
}
