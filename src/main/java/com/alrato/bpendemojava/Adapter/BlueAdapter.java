/*
 * Shows scanned Bluetooth devices as RecyclerView rows, each with the device's address and name,
 * and passes a tapped row's name and address to the ConnectionInterface given at construction. The
 * adapter reads straight from the list it was given, so addDevice and outside edits to that list
 * change what is shown.
 */
package com.alrato.bpendemojava.Adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.alrato.bpendemojava.callback.ConnectionInterface;
import com.alrato.bpendemojava.holder.BlueDeviceholder;
import com.example.flutter_lantalix_pen.R;

import java.util.HashMap;
import java.util.List;

public class BlueAdapter extends RecyclerView.Adapter<BlueDeviceholder> {
    private Context context;
    ConnectionInterface callback;
    private List<BluetoothDevice> data;
    private HashMap<String, Integer> datarssi;

    int time = 60;

    public BlueAdapter(Context context, ConnectionInterface callback, List<BluetoothDevice> data) {
        this.context = context;
        this.data = data;
        this.datarssi = new HashMap<>();
        this.callback = callback;
    }

    @Override
    public BlueDeviceholder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_bluedevice, parent, false);

        return new BlueDeviceholder(view);
    }

    @Override
    public void onBindViewHolder(BlueDeviceholder holder, int position) {
        // Skips a bind request for a position past the current list end, which leaves the holder
        // as it was.
        if (position >= data.size()) return;
        BluetoothDevice device = data.get(position);
        Log.d("scan", " scan###onBindViewHolder " + data.get(position).getName());
        final String mac = device.getAddress();
        final String name = device.getName();

        holder.tx_mac.setText(device.getAddress());
        holder.tx_name.setText(device.getName());

        // Name and address are captured per bind, so a click reports the device this row was last
        // bound to.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.callback(name, mac);
            }
        });

    }

    @Override
    public int getItemCount() {
        Log.d("blueDelegate", " scan###getItemCount " + data.size());
        return data.size();

    }


    public BlueAdapter(Context context, List<BluetoothDevice> data) {
        this.context = context;
        this.data = data;


    }


    /**
     * Appends a device only if it is not already in the list and has a non-null name, returning
     * true only then. The RecyclerView is not notified here, so the caller has to signal the
     * change before the row appears.
     */
    public boolean addDevice(BluetoothDevice device) {
        Log.d("scan", " scan### " + device.getName() + "  " + data.size());
        if (!data.contains(device)) {
            if (device.getName() == null) return false;

            data.add(device);
            Log.d("scan", " scan###  add  ");
            return true;
        }
        return false;
    }

}
