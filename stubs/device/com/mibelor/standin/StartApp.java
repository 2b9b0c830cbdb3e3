/*
 * Starts the app under Robolectric, its host here, and prints what its screen shows. Run it with
 * the README's start command.
 */
package com.mibelor.standin;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mibelor.cj1000.MainActivity;
import com.mibelor.service.BluedeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		shadowOf(BluedeviceManager.getInstance().mBluetoothAdapter).setEnabled(true);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		System.out.println("== MainActivity ==");
		print(activity.getWindow().getDecorView());
	}

	/** Prints the text of every text view and button that has some, in screen order. */
	static void print(View view) {
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text.length() > 0) {
				System.out.println(text.toString().replace("\n", " / "));
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
