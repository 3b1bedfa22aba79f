package com.example.ali.bleapp.BLE;

import android.bluetooth.BluetoothGattService;

// Holds data to send together with the service it is meant for.
public class RequestQueueData {

    private byte[] sendData;
    private BluetoothGattService service;

    /**
     * Keeps the caller's array itself, not a copy, so later writes to it show here.
     */
    public RequestQueueData(BluetoothGattService service, byte[] sendData) {
        this.sendData = sendData;
        this.service = service;
    }
}
