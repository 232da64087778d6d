package com.alnevex.otdrv3rt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnevex.otdrv3rt.view.OtdrMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: Robolectric hosts the app. It does the host's part only (the app's service made
 * bindable, the OTDR stand-in paired with the Bluetooth adapter), launches the main screen and
 * prints the texts it shows. Run by name: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		Application app = RuntimeEnvironment.getApplication();
		Host.prepare(app);
		ActivityController<OtdrMainActivity> main = Robolectric.buildActivity(OtdrMainActivity.class).setup();
		Host.idle();
		System.out.println("Screen: " + main.get().getClass().getSimpleName());
		print(main.get().getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
		}
	}
}
