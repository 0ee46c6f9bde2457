/*
 * Virtual direction stick. A touch moves a knob image, and the angle from the pad centre to the
 * touch picks one of eight 45-degree sectors that set one or two direction bits in the Engine.
 * enter() and over() go through update(), which clears all directions and then sets the new ones;
 * exit() recentres the knob and releases all four. onUnHandleTouchEvent() takes a touch on the
 * left half of the screen when no pointer is tracked. setEngine() must be called first.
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

public class DirectionPad extends Rocker.Item implements Rocker.UnHandleTouchListener {
    private final static String TAG = "Pad";
    private final static boolean DBG = false;

    /**
     * Radii in pixels, computed once from Main.dm when the class loads: at densityDpi 320,
     * RockerCircleR is 96 and SmallRockerCircleR is 80.
     */
    public static int RockerCircleR      = (int)(0.3 * Main.dm.densityDpi);
    public static int SmallRockerCircleR = (int)(0.25 * Main.dm.densityDpi);
    
    private Context cont;
	
    private Paint paint;
    private Bitmap bmpPad;
    private Bitmap bmpDirection;
    private Rect srcRect;
    private Rect dstRect;
    private Rect srcRectSmall;
    private Rect dstRectSmall;
    private int RockerCircleX;
    private int RockerCircleY;
    private float SmallRockerCircleX;
    private float SmallRockerCircleY;
    	
    public DirectionPad(Context cont) {
    	this.cont = cont;
        paint = new Paint();
        paint.setAntiAlias( true );
        
        srcRect = new Rect();
        dstRect = new Rect();
        
        srcRectSmall = new Rect();
        dstRectSmall = new Rect();
        
        bmpPad = BitmapFactory.decodeResource(this.cont.getResources(), R.drawable.pad);
        bmpDirection = BitmapFactory.decodeResource(this.cont.getResources(), R.drawable.direction);
        
        // The pad centre starts densityDpi pixels, one inch, from the left and top edges, and the
        // knob starts on it.
        RockerCircleX = Main.dm.densityDpi;
        RockerCircleY = Main.dm.densityDpi;
        
        SmallRockerCircleX = Main.dm.densityDpi;
        SmallRockerCircleY = Main.dm.densityDpi;
        
        srcRect.set(0, 0, bmpPad.getWidth(), bmpPad.getHeight());
        // The pad is drawn 0.8 inch square around the centre; the knob rectangle is
        // SmallRockerCircleR wide and centred on the knob point.
        dstRect.set(RockerCircleX - (int) (0.4 * Main.dm.densityDpi), RockerCircleY - (int) (0.4 * Main.dm.densityDpi), RockerCircleX + (int) (0.4 * Main.dm.densityDpi), RockerCircleY + (int) (0.4 * Main.dm.densityDpi));
        srcRectSmall.set(0, 0, bmpDirection.getWidth(), bmpDirection.getHeight());
        dstRectSmall.set((int)SmallRockerCircleX - SmallRockerCircleR / 2, (int)SmallRockerCircleY - SmallRockerCircleR / 2, (int)SmallRockerCircleX + SmallRockerCircleR / 2, (int)SmallRockerCircleY + SmallRockerCircleR / 2);
    }

    private Engine mE;
    public void setEngine(Engine engine) {
		mE = engine;
	}

    @Override
    public boolean accept( int id, int x, int y ) { 
        return (this.id < 0) || (id == this.id);
    }
    @Override
    public void enter( int id, int x, int y ) {
        this.id = id;
        // A touch at or beyond RockerCircleR puts the knob on the circle's edge along the touch
        // angle; a nearer touch puts the knob under the finger.
        if (Math.sqrt(Math.pow(RockerCircleX - x, 2) + Math.pow(RockerCircleY - y, 2)) >= RockerCircleR) {
	        double k = getRad(RockerCircleX, RockerCircleY, x, y);
	        getXY(RockerCircleX, RockerCircleY, RockerCircleR, k);
        } else {
            SmallRockerCircleX = x;
            SmallRockerCircleY = y;
        }
        update(x, y);
    }
    @Override
    public void exit() {        
        // Resets both centres to their defaults, so the next touch starts from a centred knob.
        RockerCircleX = Main.dm.densityDpi;
        RockerCircleY = Main.dm.densityDpi;
        SmallRockerCircleX = Main.dm.densityDpi;
        SmallRockerCircleY = Main.dm.densityDpi;
        
        dstRectSmall.set((int)SmallRockerCircleX - SmallRockerCircleR / 2, (int)SmallRockerCircleY - SmallRockerCircleR / 2, (int)SmallRockerCircleX + SmallRockerCircleR / 2, (int)SmallRockerCircleY + SmallRockerCircleR / 2);
        
        mE.updateKeyCode(Engine.KeyState.SNES_UP_MASK, true);
        mE.updateKeyCode(Engine.KeyState.SNES_DOWN_MASK, true);
        mE.updateKeyCode(Engine.KeyState.SNES_LEFT_MASK, true);
        mE.updateKeyCode(Engine.KeyState.SNES_RIGHT_MASK, true);
        // An id of -1 lets accept() take a new pointer.
        id = -1;
    }
    @Override
    public void over( int id, int x, int y ) {
        update(x, y);
    }
    private void update(int x, int y) {
    	double k = getRad(RockerCircleX, RockerCircleY, x, y);
    	
        if (Math.sqrt(Math.pow(RockerCircleX - x, 2) + Math.pow(RockerCircleY - y, 2)) >= RockerCircleR) {
	        getXY(RockerCircleX, RockerCircleY, RockerCircleR, k);
        } else {
            SmallRockerCircleX = x;
            SmallRockerCircleY = y;
        }
        
        dstRectSmall.set((int)SmallRockerCircleX - SmallRockerCircleR / 2, (int)SmallRockerCircleY - SmallRockerCircleR / 2, (int)SmallRockerCircleX + SmallRockerCircleR / 2, (int)SmallRockerCircleY + SmallRockerCircleR / 2);
        
        // getRad() returns radians with y growing downward, so positive angles point below the
        // centre. For a touch 10 px right and 10 px down: acos(10 / 14.14) = 45 degrees, it stays
        // positive, and the down-right branch is taken.
        double a = k * 180 / Math.PI;
        mE.updateKeyCode(Engine.KeyState.SNES_DIRECTION_MASK, true); // clear all the direction keys
        if (a > -(22.5) && a <= (22.5)) {    // right
            mE.updateKeyCode(Engine.KeyState.SNES_RIGHT_MASK, false);
            return;
        }
        if (a > (22.5) && a <= (67.5)) {    // down-right
            mE.updateKeyCode(Engine.KeyState.SNES_RIGHT_MASK | Engine.KeyState.SNES_DOWN_MASK, false);
            return;
        }
        if (a > (67.5) && a <= (112.5)) {    // down
            mE.updateKeyCode(Engine.KeyState.SNES_DOWN_MASK, false);
            return;
        }
        if (a > (112.5) && a <= (157.5)) {    // down-left
            mE.updateKeyCode(Engine.KeyState.SNES_LEFT_MASK | Engine.KeyState.SNES_DOWN_MASK, false);
            return;
        }
        // Covers both ends of the range: a touch level with the centre on its left gives 180
        // degrees, and the up-left side reaches down towards -180.
        if (Math.abs(a) > 157.5) {    // left
            mE.updateKeyCode(Engine.KeyState.SNES_LEFT_MASK, false);
            return;
        }
        if (a > -(112.5) && a <= -(67.5 )) {     // up
            mE.updateKeyCode(Engine.KeyState.SNES_UP_MASK, false);
            return;
        }
        if (a > -(157.5) && a <= -(112.5)) {     // up-left
            mE.updateKeyCode(Engine.KeyState.SNES_LEFT_MASK | Engine.KeyState.SNES_UP_MASK, false);
            return;
        }
        if (a > -(67.5) && a <= -(22.5)) {    // up-right
            mE.updateKeyCode(Engine.KeyState.SNES_RIGHT_MASK | Engine.KeyState.SNES_UP_MASK, false);
            return;
        }
    }
    //获取两点的弧度
    public double getRad(float px1, float py1, float px2, float py2) {
    	// A touch exactly on the centre gives l = 0 and a NaN angle. Every sector test in update()
    	// then fails, so all directions stay released.
    	float angle = 0;
    	float oricosvalue = px2 - px1;
    	float l = (float)Math.sqrt(Math.pow(px2 - px1, 2) + Math.pow(py1 - py2, 2));
    	float cosvalue = oricosvalue / l;
    	angle = (float)Math.acos(cosvalue);
    	// acos alone only yields 0 to pi; negating it when the touch is above the centre extends
    	// the range to -pi to 0.
    	if(py2 < py1) {
    		angle = -angle;
    	}
    	
    	return angle;
    }
    //根据摇杆的圆心，获取所在圆周是移动的XY坐标
    private void getXY(float centerx, float centery, float R, double rad) {        
        // Uses the same downward y as getRad(), so the knob lands on the side of the touch.
        SmallRockerCircleX = (float) (R * Math.cos(rad)) + centerx;
        SmallRockerCircleY = (float) (R * Math.sin(rad)) + centery;
    }
    
    @Override
    public Rocker.Item onUnHandleTouchEvent(int pid, int x, int y) {
        Rocker.Item item = null;
        // Acts only when no pointer is tracked and the touch is in the left half of the screen.
        // The point is clamped to at least half an inch from the left, top and bottom edges: with
        // densityDpi 320 on a 720-pixel-high screen, x 40 becomes 160 and y is kept between 160
        // and 560.
        if (id < 0 && x <= Main.dm.widthPixels / 2) {
            if (x < (int)(0.5 * Main.dm.densityDpi)) x = (int)(0.5 * Main.dm.densityDpi);
            if (y < (int)(0.5 * Main.dm.densityDpi)) y = (int)(0.5 * Main.dm.densityDpi);
            if (y > Main.dm.heightPixels - (int)(0.5 * Main.dm.densityDpi)) y = Main.dm.heightPixels - (int)(0.5 * Main.dm.densityDpi);

            // The hit bounds keep their size and are recentred on the clamped point; returning
            // this hands the touch to this item.
            int w = (right - left) / 2;
            int h = (bottom - top) / 2;
            left = x - w;
            right = x + w;
            top = y - h;
            bottom = y + h;

            item = this;
        }

        return item;
    }
    
    @Override
    public void draw(final Canvas canvas) {    	
    	// The pad is drawn fully opaque, with the knob on top at alpha 0xA0.
    	paint.setColor(0xffff0000);
    	canvas.drawBitmap(bmpPad, srcRect, dstRect, paint);
    	
        paint.setColor(0xA0000000);    	
    	canvas.drawBitmap(bmpDirection, srcRectSmall, dstRectSmall, paint);
    }
}
