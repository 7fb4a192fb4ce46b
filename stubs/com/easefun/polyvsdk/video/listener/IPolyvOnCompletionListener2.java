// Stand-in for the video SDK's IPolyvOnCompletionListener2: what the view tells when its video has played to the end.
package com.easefun.polyvsdk.video.listener;

public interface IPolyvOnCompletionListener2 {
    void onCompletion();
}
