/*
 * Draws a select key inside a Rocker and forwards its press and release to the emulator engine.
 * Rocker calls enter when a pointer lands on it and exit when that pointer lifts or slides to
 * another item, and draw picks the pressed or released bitmap from the flag those calls set.
 * setEngine must be called before the first touch, since enter and exit use the engine directly.
 */
package com.telsavo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.zennofen.hundouluo.R;
import com.telsavo.hundouluo.Main;
import com.telsavo.simulator.Engine;

/**
 * Button drawn inside a Rocker; a press sends SNES_SELECT_MASK to the engine as false and a
 * release sends it back as true.
 */
public class OptionButton extends Rocker.Item{

	private Context cont;
	
	private boolean isPressed = false;
	private Paint paint;
	private Rect srcRect;
	private Rect dstRect;
	
	private Engine mE;
	private Bitmap bmpOptionUp;
	private Bitmap bmpOptionPress;

	/**
	 * One flag shared by every OptionButton, reset to true by each constructor and flipped on
	 * every press.
	 */
	public static boolean bStart = true;
	
	public OptionButton(Context cont){
		this.cont = cont;
		bStart = true;
		paint = new Paint();
		paint.setAntiAlias(true);
		srcRect = new Rect();
		dstRect = new Rect();
		bmpOptionUp = BitmapFactory.decodeResource(
				cont.getResources(), R.drawable.button_option_up);
		bmpOptionPress = BitmapFactory.decodeResource(
				cont.getResources(), R.drawable.button_option_press);
		
		srcRect.set(0, 0, bmpOptionUp.getWidth(), bmpOptionUp.getHeight());
		// Half an inch wide and a fifth of an inch tall at the screen's density, so 320 dpi gives
		// 160 by 64 pixels, placed at the origin because Rocker has already translated the canvas.
		dstRect.set(0, 0, (int) (Main.dm.densityDpi * 0.5),(int) (Main.dm.densityDpi * 0.2));
	}
	public void setEngine(Engine e){
		this.mE = e;
	}
	
	@Override
	public boolean accept(int id, int x, int y) {
		// Returns false only when this button already holds the same pointer, so Rocker neither
		// re-enters it nor calls over for it.
		if (this.id < 0 || id != this.id) {
			return true;
		}
		return false;
	}

	@Override
	public void enter(int id, int x, int y) {
		this.id = id;
		isPressed = true;
		if (!bStart)
			bStart = true;
		else
			bStart = false;
		mE.updateKeyCode(Engine.KeyState.SNES_SELECT_MASK, false);
	}

	@Override
	public void exit() {
		isPressed = false;
		mE.updateKeyCode(Engine.KeyState.SNES_SELECT_MASK, true);
		id = -1;
	}

	@Override
	public void over(int id, int x, int y) {

	}

	@Override
	public void draw(Canvas canvas) {
		paint.setColor(0xA0000000);
		if(isPressed)
			canvas.drawBitmap(bmpOptionPress, srcRect, dstRect, paint);
		else
			canvas.drawBitmap(bmpOptionUp, srcRect, dstRect, paint);
	}
}
