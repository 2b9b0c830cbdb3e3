/*
 * Part of the peripheral stand-in: Robolectric's BluetoothDevice, whose RFCOMM sockets reach the
 * stand-in attached at the device's address (ShadowPeripheralSocket). Registered in
 * robolectric.properties.
 */
package com.mibelor.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowPeripheralDevice extends ShadowBluetoothDevice {
	@RealObject
	private BluetoothDevice device;

	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		((ShadowPeripheralSocket) Shadow.extract(socket)).address = device.getAddress();
		return socket;
	}
}
