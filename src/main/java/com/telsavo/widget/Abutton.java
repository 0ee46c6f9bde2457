/*
 * On-screen A button. While a pointer holds it, the button keeps the A bit pressed in the Engine
 * and draws the pressed image. enter() records the pointer id, over() repeats the press on each
 * move, and exit() releases A and frees the item for the next pointer. setEngine() must be called
 * before any touch arrives.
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

public class Abutton extends Rocker.Item {
	
	private Context cont;
	
    private Paint paint;
    private Bitmap bmpUp;
    private Bitmap bmpPress;
    private Rect srcRect;
    private Rect dstRect;
    
    public Abutton(Context cont) {
    	this.cont = cont;
        paint = new Paint();
        paint.setColor( 0x80ff0000 );
        paint.setAntiAlias( true );
        
        srcRect = new Rect();
        dstRect = new Rect();
        
        bmpUp = BitmapFactory.decodeResource(this.cont.getResources(), R.drawable.button_a_up);
        bmpPress = BitmapFactory.decodeResource(this.cont.getResources(), R.drawable.button_a_press);
        
        srcRect.set(0, 0, bmpUp.getWidth(), bmpUp.getHeight());
        // Drawn half an inch square: with densityDpi 320 the target is 160 x 160 pixels.
        dstRect.set(0, 0, (int)(0.5 * Main.dm.densityDpi), (int)(0.5 * Main.dm.densityDpi));
    }
    
    private Engine mE;
    public void setEngine(Engine engine) {
		mE = engine;
	}

    @Override
    public boolean accept( int id, int x, int y )	{ 
    	// Claims a pointer only when no pointer is tracked (id < 0) or the pointer is the tracked
    	// one.
    	return (( this.id < 0 ) || ( id == this.id )); 
    }

    private boolean isPressed = false;
    @Override
    public void enter( int id, int x, int y )
    {
        this.id = id;
        isPressed = true;
        mE.updateKeyCode(Engine.KeyState.SNES_A_MASK, false);
    }
    @Override
    public void exit()
    {
        isPressed = false;
        mE.updateKeyCode(Engine.KeyState.SNES_A_MASK, true);
        id = -1;
    }
    @Override
    public void over( int id, int x, int y )
    {
        isPressed = true;
        mE.updateKeyCode(Engine.KeyState.SNES_A_MASK, false);
    }
    @Override
    public void draw(final Canvas canvas) {    	
        // The paint's alpha of 0xA0 (160 of 255) draws the bitmaps semi-transparent; it replaces
        // the colour set in the constructor.
        paint.setColor(0xA0000000);

        if (isPressed) {
        	canvas.drawBitmap(bmpPress, srcRect, dstRect, paint);
        } else {
        	canvas.drawBitmap(bmpUp, srcRect, dstRect, paint);
        }
    }
}
