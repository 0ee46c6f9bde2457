/*
 * On-screen combined button. While a pointer holds it, both the A and B bits stay pressed (plus UP
 * when Compatible.JUMP is set) and the pressed image is drawn. enter() records the pointer, over()
 * repeats the presses on each move, and exit() releases every key it set and frees the item.
 * setEngine() must be called before touches arrive.
 */
package com.telsavo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.zennofen.hundouluo.R;
import com.telsavo.base.Compatible;
import com.telsavo.hundouluo.Main;
import com.telsavo.simulator.Engine;

public class Cbutton extends Rocker.Item {
	
	private Context cont;
	
    private Paint paint;
    private Bitmap bmpUp;
    private Bitmap bmpPress;
    private Rect srcRect;
    private Rect dstRect;
    
    public Cbutton(Context cont) {
    	this.cont = cont;
        paint = new Paint();
        paint.setColor( 0x800000ff );
        paint.setAntiAlias( true );
        
        srcRect = new Rect();
        dstRect = new Rect();
        
        bmpUp = BitmapFactory.decodeResource(this.cont.getResources(), R.drawable.button_c_up);
        bmpPress = BitmapFactory.decodeResource(this.cont.getResources(), R.drawable.button_c_press);
        
        srcRect.set(0, 0, bmpUp.getWidth(), bmpUp.getHeight());
        // Half an inch square: densityDpi 240 gives 120 x 120 pixels.
        dstRect.set(0, 0, (int)(0.5 * Main.dm.densityDpi), (int)(0.5 * Main.dm.densityDpi));
    }
    
    private Engine mE;
    public void setEngine(Engine engine) {
		mE = engine;
	}

    @Override
    public boolean accept( int id, int x, int y )	{ 
    	return (( this.id < 0 ) || ( id == this.id )); 
    }

    private boolean isPressed = false;
    @Override
    public void enter( int id, int x, int y )
    {
        this.id = id;
        isPressed = true;
        if (Compatible.JUMP) mE.updateKeyCode(Engine.KeyState.SNES_UP_MASK, false);
        // A and B go to the engine as separate calls, each posting its own key poll.
        mE.updateKeyCode(Engine.KeyState.SNES_A_MASK, false);
        mE.updateKeyCode(Engine.KeyState.SNES_B_MASK, false);
    }
    @Override
    public void exit()
    {
        isPressed = false;
        // The releases mirror the presses in enter(), so no key stays set after the touch ends.
        if (Compatible.JUMP) mE.updateKeyCode(Engine.KeyState.SNES_UP_MASK, true);
        mE.updateKeyCode(Engine.KeyState.SNES_A_MASK, true);
        mE.updateKeyCode(Engine.KeyState.SNES_B_MASK, true);
        // An id of -1 reopens accept() to any pointer.
        id = -1;
    }
    @Override
    public void over( int id, int x, int y )
    {
        isPressed = true;
        if (Compatible.JUMP) mE.updateKeyCode(Engine.KeyState.SNES_UP_MASK, false);
        mE.updateKeyCode(Engine.KeyState.SNES_A_MASK, false);
        mE.updateKeyCode(Engine.KeyState.SNES_B_MASK, false);
    }
    @Override
    public void draw(final Canvas canvas) {    	
        // Alpha 0xA0 draws the bitmaps at about 63% opacity.
        paint.setColor(0xA0000000);

        if (isPressed) {
        	canvas.drawBitmap(bmpPress, srcRect, dstRect, paint);
        } else {
        	canvas.drawBitmap(bmpUp, srcRect, dstRect, paint);
        }
    }
}
