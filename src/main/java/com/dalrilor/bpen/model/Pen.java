/*
 * Describes a scanned pen by address, name, signal strength and firmware-update (DFU) mode, and
 * can be passed between components as a Parcelable. When built from a BluetoothDevice, a DFU
 * device's address is mapped back to the pen's own address. Because equality and hash use the
 * address alone, a pen matches itself in both modes.
 */
package com.dalrilor.bpen.model;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.dalrilor.bpen.common.ByteCodec;

public class Pen implements Parcelable {
    String address;
    String name;
    int rssi;
    boolean isIndfu = false;

    public Pen(String address, String name, int rssi, boolean isIndfu) {
        this.address = address;
        this.name = name;
        this.rssi = rssi;
        this.isIndfu = isIndfu;
    }

    public Pen(BluetoothDevice device, int rssi) {
        this.rssi = rssi;
        // A null device, or one with no name, leaves address and name null; rssi is still stored.
        if (null != device) {
            if (device.getName() == null) {
                return;
            }
            try {
                String mac = device.getAddress();
                String mac_split[] = mac.split(":");
                // A name containing B2DFU or B5DFU marks DFU mode.
                if (device.getName() != null && (device.getName().contains("B2DFU") || device.getName().contains("B5DFU"))) {
                    // In DFU mode the advertised address is one above the pen's own; step the last byte back
                    String s = Integer.toHexString((ByteCodec.hexToBytes(mac.replaceAll(":", ""))[5] - 0x01) & 0xFF);
                    // Example: a last byte of 0x0B becomes 0x0A, hex "a", padded to "0a" and
                    // uppercased to "0A"; a last byte of 0x00 wraps through & 0xFF to "FF".
                    if (s.length() == 1) {
                        s = "0" + s;
                    }
                    this.address = mac_split[0] + ":" + mac_split[1] + ":" + mac_split[2] + ":" + mac_split[3] + ":" + mac_split[4] + ":" + s.toUpperCase();
                    this.name = device.getName();
                    isIndfu = true;
                } else {
                    this.address = device.getAddress();
                    this.name = device.getName();
                    isIndfu = false;
                }
            } catch (Exception ex) {
                // An exception while parsing the address is printed, and fields not yet set stay
                // unset.
                ex.printStackTrace();
            }


        }
    }


    /**
     * Reads in the same order writeToParcel writes: address, name, rssi, then the DFU flag as a
     * byte.
     */
    protected Pen(Parcel in) {
        this.isIndfu = false;
        this.address = in.readString();
        this.name = in.readString();
        this.rssi = in.readInt();
        this.isIndfu = (in.readByte() != 0);

    }

    public static final Creator<Pen> CREATOR = new Creator<Pen>() {
        @Override
        public Pen createFromParcel(Parcel in) {
            return new Pen(in);
        }

        @Override
        public Pen[] newArray(int size) {
            return new Pen[size];
        }
    };

    @Override
    public boolean equals(Object obj) {

        // Pens are equal when their addresses match; name, rssi and DFU flag are ignored,
        // consistent with hashCode.
        if (obj instanceof Pen) {
            if (this.address.equals(((Pen) obj).getAddress())) {
                return true;
            } else return false;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return address != null ? address.hashCode() : 0;
    }


    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    public boolean isIndfu() {
        return isIndfu;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setIndfu(boolean indfu) {
        isIndfu = indfu;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order must stay in step with Pen(Parcel).
        dest.writeString(this.address);
        dest.writeString(this.name);
        dest.writeInt(this.rssi);
        dest.writeByte((byte) (this.isIndfu ? 1 : 0));
    }
}
