/*
 * Bluetooth RFCOMM transport to a bonded peer. peer() takes whichever device the adapter's bonded
 * set returns first. It finds none without an adapter, with Bluetooth off, with no bonds, or when
 * the connect permission is denied. available() reports whether such a peer exists. send()
 * connects to the fixed service UUID on that peer and writes a length-prefixed frame.
 */
package me.m3ly.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.UUID;

/** Sends envelopes, length first, over RFCOMM to a bonded Bluetooth peer. */
public final class NearbyTransport implements M3lyTransport {
    /**
     * Fixed service record UUID that the receiving device must listen on.
     */
    static final UUID SERVICE = UUID.fromString("6d336c79-0000-4e65-6172-627900000001");

    private final BluetoothAdapter adapter;

    public NearbyTransport(Context context) {
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        // A device without a Bluetooth service leaves the adapter null, which peer() treats as
        // unavailable.
        this.adapter = manager == null ? null : manager.getAdapter();
    }

    @Override
    public Kind kind() { return Kind.BLUETOOTH_NEARBY; }

    @Override
    public boolean available() { return peer() != null; }

    @Override
    public void send(EncryptedEnvelope envelope) throws IOException {
        BluetoothDevice peer = peer();
        if (peer == null) throw new IOException("nearby_unavailable");
        byte[] bytes = envelope.ciphertext();
        // try-with-resources closes the socket after the flush and also on any failure.
        try (BluetoothSocket socket = peer.createRfcommSocketToServiceRecord(SERVICE)) {
            socket.connect();
            DataOutputStream output = new DataOutputStream(socket.getOutputStream());
            // writeInt is big-endian. A 300-byte envelope goes out as 00 00 01 2C followed by its
            // 300 bytes.
            output.writeInt(bytes.length);
            output.write(bytes);
            output.flush();
        }
    }

    /** The first bonded device while the adapter is on; none without the connect permission. */
    private BluetoothDevice peer() {
        try {
            if (adapter == null || !adapter.isEnabled()) return null;
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            // With several bonds, the chosen peer depends on the set's iteration order.
            return bonded == null || bonded.isEmpty() ? null : bonded.iterator().next();
        } catch (SecurityException denied) {
            return null;
        }
    }
}
