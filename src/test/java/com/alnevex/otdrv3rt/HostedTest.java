package com.alnevex.otdrv3rt;

import android.app.Application;

import com.alnevex.otdrv3rt.preference.PrefManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import otdr.OtdrStandIn;

/** A test of the app under its host, with the OTDR stand-in paired and released around each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest {
	protected final Application app = RuntimeEnvironment.getApplication();
	protected OtdrStandIn otdr;
	protected PrefManager pref;

	@Before
	public void hostUp() {
		otdr = Host.prepare(app);
		pref = PrefManager.getInstance(app);
	}

	@After
	public void hostDown() {
		Host.release(otdr);
	}
}
