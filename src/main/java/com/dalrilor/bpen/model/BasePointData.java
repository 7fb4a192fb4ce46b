/*
 * Serializable holder for one pen sample. Raw and normalized pressure are kept side by side:
 * setRawPressure refreshes the normalized value through ByteCodec.normalizePressure, while
 * setPressure writes it directly, so whichever is called last decides the stored pressure.
 */
package com.dalrilor.bpen.model;

import com.dalrilor.bpen.common.ByteCodec;

import java.io.Serializable;

public class BasePointData implements Serializable {
    long timestamp;            // timestamp
    int sequence;              // sequence number
    /**
     * A new sample is not ready until setReady(true) is called.
     */
    boolean ready = false;
    boolean penDown;                       // pen up and down
    boolean erasing;                       // if use erasing
    int rawPressure;           // raw  pressure
    float pressure;            // Normalization of raw pressure
    float posX, posY;          // x ,y
    double angle;
    float tilt;
    public void setTilt(float tilt) {
        this.tilt = tilt;
    }

    public long getTimestamp() {
        return this.timestamp;
    }
    public int getSequence() {
        return this.sequence;
    }
    public int getRawPressure() {
        return this.rawPressure;
    }
    public double getAngle() {
        return this.angle;
    }
    public float getPosX() {
        return this.posX;
    }
    public float getPosY() {
        return this.posY;
    }
    public float getPressure() {
        return this.pressure;
    }
    public boolean isReady() {
        return this.ready;
    }
    public boolean isErasing() {
        return this.erasing;
    }
    public boolean isPenDown() {
        return this.penDown;
    }
    /**
     * Recomputes pressure from rawPressure, replacing any value set through setPressure.
     */
    public void updatePressure() {
        pressure = ByteCodec.normalizePressure(rawPressure);
    }
    public float getTilt() {
        return this.tilt;
    }

    /**
     * Because this also normalizes, a custom normalized value has to be set with setPressure after
     * this call.
     */
    public void setRawPressure(int pressure) {
        this.rawPressure = pressure;
        updatePressure();
    }

    public void setPosX(float posX){
        this.posX = posX;
    }
    public void setPosY(float posY){
        this.posY = posY;
    }
    public void setReady(boolean ready) {
        this.ready = ready;
    }
    public void setPenDown(boolean down) {
        this.penDown = down;
    }
    public void setSequence(int sequence) {
        this.sequence = sequence;
    }
    /**
     * Skips normalization; a later setRawPressure replaces this value.
     */
    public void setPressure(float pressure) {
        this.pressure = pressure;
    }
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setErasing(boolean erasing) {
        this.erasing = erasing;
    }

    public void setAngle(double angle) {
        this.angle = angle;
    }

}
