/*
 * Draws a start key inside a Rocker and reports its press and release to the emulator engine as
 * SNES_START_MASK updates. Rocker drives enter, exit and draw, and setEngine must run before the
 * first touch.
 */
package com.telsavo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.zennofen.hundouluo.R;
import com.telsavo.hundouluo.Main;
import com.telsavo.simulator.Engine;

/**
 * Same behaviour as the option button but sends SNES_START_MASK to the engine.
 */
public class StartButton extends Rocker.Item{

	private Context cont;
	
	private boolean isPressed = false;
	private Paint paint;
	private Rect srcRect;
	private Rect dstRect;
	
	private Engine mE;
	private Bitmap bmpStartUp;
	private Bitmap bmpStartPress;
	
	/**
	 * One flag for all StartButtons, separate from OptionButton's; each constructor sets it to
	 * true and each press flips it.
	 */
	public static boolean bStart = true;
	
	public StartButton(Context cont){
		this.cont = cont;
		bStart = true;
		paint = new Paint();
		paint.setAntiAlias(true);
		srcRect = new Rect();
		dstRect = new Rect();
		bmpStartUp = BitmapFactory.decodeResource(
				cont.getResources(), R.drawable.button_start_up);
		bmpStartPress = BitmapFactory.decodeResource(
				cont.getResources(), R.drawable.button_start_press);
		
		srcRect.set(0, 0, bmpStartUp.getWidth(), bmpStartUp.getHeight());
		// Half an inch wide and a fifth of an inch tall at the screen's density, so 240 dpi gives
		// 120 by 48 pixels, drawn at the local origin.
		dstRect.set(0, 0, (int) (Main.dm.densityDpi * 0.5),(int) (Main.dm.densityDpi * 0.2));
	}
	public void setEngine(Engine e){
		this.mE = e;
	}
	
	@Override
	public boolean accept(int id, int x, int y) {
		// Returns false only when this button already holds the same pointer, so Rocker then
		// neither enters it nor calls over for it.
		if (this.id < 0 || id != this.id) {
			return true;
		}
		return false;
	}

	@Override
	public void enter(int id, int x, int y) {
		this.id = id;
		Log.d("", "enter");
		isPressed = true;
		if(!bStart)
			bStart = true;
		else
			bStart = false;
		mE.updateKeyCode(Engine.KeyState.SNES_START_MASK, false);
	}

	@Override
	public void exit() {
		Log.d("", "exit" + ", id -> " + id);
		isPressed = false;
		mE.updateKeyCode(Engine.KeyState.SNES_START_MASK, true);
		// Setting the id to -1 marks the button free again; the old id is logged before it is
		// cleared.
		id = -1;
	}

	@Override
	public void over(int id, int x, int y) {
		
	}

	@Override
	public void draw(Canvas canvas) {
		paint.setColor(0xA0000000);
		if(isPressed)
			canvas.drawBitmap(bmpStartPress, srcRect, dstRect, paint);
		else
			canvas.drawBitmap(bmpStartUp, srcRect, dstRect, paint);
	}

}
