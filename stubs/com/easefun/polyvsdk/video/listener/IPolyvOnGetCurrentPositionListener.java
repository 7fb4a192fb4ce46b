// Stand-in for the video SDK's IPolyvOnGetCurrentPositionListener: a listener for the playing position.
package com.easefun.polyvsdk.video.listener;

public interface IPolyvOnGetCurrentPositionListener {
    void onGet(int position);
}
