/*
 * Stand-in for the bank's peripheral callback interface, which no registry serves: the bank's
 * app hands one in to learn how a card write ended.
 */
package com.bankcomm.peripheral;

import android.os.Bundle;

public interface PeripheralCallback {

	void onSuccess(Bundle bundle);

	void onFail(Bundle bundle);
}
