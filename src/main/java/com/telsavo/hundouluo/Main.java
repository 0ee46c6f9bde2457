package com.telsavo.hundouluo;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.telsavo.media.GMSurface;
import com.telsavo.simulator.Engine;
import com.zennofen.hundouluo.R;

/**
 * The game screen: a GMSurface that draws the engine's frames with the controls on top.
 */
public class Main extends Activity {
	/**
	 * The display's metrics; the controls size themselves from it.
	 */
	public static DisplayMetrics dm;

	private Engine mEngine;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Filled before the layout is inflated, so dm is already set when any control in it reads
		// it.
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		setContentView(R.layout.main);

		// Handed to the surface unstarted; onDestroy() relies on isStarted() for the case where
		// the surface never got a size.
		mEngine = new Engine(this);
		((GMSurface) findViewById(R.id.gmsurface)).setEngine(mEngine);
	}

	@Override
	protected void onDestroy() {
		// The surface starts the engine once it has a size; stop() needs a started engine.
		if (mEngine.isStarted()) {
			mEngine.stop();
		}
		super.onDestroy();
	}
}
