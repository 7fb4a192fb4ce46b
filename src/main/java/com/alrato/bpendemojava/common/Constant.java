/*
 * Holds app-wide string keys and action names together with mutable static state: a shared list of
 * PointData history and two drawing flags that any class can read or change, so their values last
 * as long as the process.
 */
package com.alrato.bpendemojava.common;

import com.dalrilor.bpen.model.PointData;

import java.util.ArrayList;
import java.util.List;

public class Constant {
    public static final String BLUE_NAME = "BBB-";
    public static final String draw_history_data = "draw_history_data";
    public static List<PointData> historyPointList = new ArrayList<>();
    public static boolean isdrawViewInit = false;
    public static boolean isdrawshow = false;
    public static final String ACTION_DRAW_VIEW_INIT = "ACTION_DRAW_VIEW_INIT";
    public static final String ACTION_CLOSE_DRAW_ACTIVITY = "ACTION_CLOSE_DRAW_ACTIVITY";
    public static final String ACTION_RECIEVE_DBUFF = "ACTION_RECIEVE_DBUFF";
    public static final String ACTION_RECIEVE_STOREDBUFF = "ACTION_RECIEVE_STOREDBUFF";
    public static final String ACTION_RECIEVE_POW = "ACTION_RECIEVE_POW";

}
