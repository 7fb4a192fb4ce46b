/*
 * Holds the name and address text views of one device row in a RecyclerView.
 */
package com.alrato.bpendemojava.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.flutter_lantalix_pen.R;

public class BlueDeviceholder extends RecyclerView.ViewHolder {
    public TextView tx_name;
    public TextView tx_mac;

    public BlueDeviceholder(View itemView) {
        super(itemView);
        // Looked up once per row here, so binding a row needs no further searches of its layout.
        tx_name = itemView.findViewById(R.id.tx_name);
        tx_mac = itemView.findViewById(R.id.tx_mac);
    }
}
