/*
 * Holds one pen point's position, time, page, line width and stroke flags as plain fields with
 * getters and setters.
 */
package com.dalrilor.bpen.model;

/**
 * One point of a pen stroke. x, y and the time stamp live in BasePointData's posX, posY and
 * timestamp; this adds the page it was written on, the line width and the stroke flags.
 */
public class PointData extends BasePointData {
    float linewidth;
    /**
     * paper_type and page_id together pick the page; DrawView keys its bitmaps as paper_type, an
     * underscore, then page_id.
     */
    int paper_type;
    long page_id;
    /**
     * A true stroke_start makes DrawView begin with a dot instead of joining the previous point.
     */
    boolean stroke_start;
    boolean stroke_end;
    boolean isvirtual;

    public float get_x() {
        return posX;
    }

    public void setX(float x) {
        this.posX = x;
    }

    public float get_y() {
        return posY;
    }

    public void setY(float y) {
        this.posY = y;
    }

    public long getTime_stamp() {
        return timestamp;
    }

    /**
     * Stored in the inherited timestamp field, so BasePointData code sees the same value.
     */
    public void setTime_stamp(long time_stamp) {
        this.timestamp = time_stamp;
    }

    public float getlinewidth() {
        return linewidth;
    }

    public void setLinewidth(float linewidth) {
        this.linewidth = linewidth;
    }

    public int getPaper_type() {
        return paper_type;
    }

    public void setPaper_type(int paper_type) {
        this.paper_type = paper_type;
    }

    public long getPage_id() {
        return page_id;
    }

    public void setPage_id(long page_id) {
        this.page_id = page_id;
    }

    public boolean isStroke_start() {
        return stroke_start;
    }

    public void setStroke_start(boolean stroke_start) {
        this.stroke_start = stroke_start;
    }

    public boolean isStroke_end() {
        return stroke_end;
    }

    public void setStroke_end(boolean stroke_end) {
        this.stroke_end = stroke_end;
    }

    public boolean isIsvirtual() {
        return isvirtual;
    }

    public void setIsvirtual(boolean isvirtual) {
        this.isvirtual = isvirtual;
    }
}
