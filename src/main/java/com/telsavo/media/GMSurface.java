/*
 * Shows a game engine's frames on a SurfaceView, drawn by a dedicated render thread with on-screen
 * controls painted on top, and feeds every touch to those controls. surfaceCreated copies the
 * bundled game file to internal storage, selects it and prepares sound. surfaceChanged lays out
 * the controls the first time, stops any earlier render thread, reallocates the frame bitmap,
 * starts the engine, a new render thread and sound. surfaceDestroyed stops sound and the render
 * thread and frees the bitmap. setEngine must run before the surface is created.
 */
package com.telsavo.media;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.telsavo.base.Debug;
import com.telsavo.hundouluo.Main;
import com.telsavo.simulator.Engine;
import com.telsavo.widget.Abutton;
import com.telsavo.widget.Bbutton;
import com.telsavo.widget.Cbutton;
import com.telsavo.widget.DirectionPad;
import com.telsavo.widget.OptionButton;
import com.telsavo.widget.Rocker;
import com.telsavo.widget.StartButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GMSurface extends SurfaceView implements SurfaceHolder
		.Callback {
	
	private static final String TAG = "GMSurface";
	
	private Engine mEngine;
	
	/**
	 * Frame at the engine's display size, written by mEngine.render on the render thread and
	 * replaced or recycled only after that thread has stopped.
	 */
	private Bitmap mBitmap;
	
	private RendererRunnable mRenderer;
	
	private SoundPlayer mPlayer;
	
	private Context cont;
	
	private Rocker mRocker = null;
	
	private boolean bFirst=true;
	
	/**
	 * Draw loop for one "gmrenderer" thread; surfaceChanged makes a new instance each time and
	 * stops the old one first.
	 */
	private class RendererRunnable implements Runnable {

		private SurfaceHolder holder;
		
		/**
		 * Volatile so that the loop on the render thread sees a stop set from another thread.
		 */
		private volatile boolean stop;
		
		private volatile boolean terminate;
		
		private Object lock;
		
		private Rect srcRect;
		
		private Rect dstRect;
		
		/**
		 * start and count are used only when Debug.DEBUG_PERFORMACE is on, to space frames at
		 * least 50 ms apart, with the timing base reset every 21 frames.
		 */
		private long start;
		
		private int count;
		
		public RendererRunnable(SurfaceHolder holder) {
			this.holder = holder;
			lock = new Object();
			stop = false;
			terminate = false;
			
			srcRect = new Rect();
			dstRect = new Rect();
			if (Debug.DEBUG_PERFORMACE) {
				start = SystemClock.elapsedRealtime();
				count = 0;
			}
		}
		
		/**
		 * Sets the flag, wakes the loop, then blocks the caller until run() has exited. The
		 * terminate check is made under the lock that run() notifies with, so a thread that has
		 * already finished is not waited for.
		 */
		public void stop() {
			stop = true;
			render();
			
			synchronized (this) {
				while (!terminate) {
					try {
						this.wait();
					} catch (InterruptedException e) {
					}
				}
			}
		}
		
		public boolean isStop() {
			return stop;
		}
		
		public void render() {
			synchronized (lock) {
				lock.notify();
			}
		}
		
		@Override
		public void run() {
			android.os.Process.setThreadPriority(
	                android.os.Process.THREAD_PRIORITY_DISPLAY);
			while (!stop) {
				if (Debug.DEBUG_PERFORMACE) {
					if (count > 20) {
						start = SystemClock.elapsedRealtime();
						count = 0;
					}
					
					count++;
				}
				
				Canvas canvas;
				do {
					// lockCanvas gives null while the surface is not ready, so this retries until
					// it yields a canvas or stop is set.
					canvas = holder.lockCanvas();
				} while (canvas == null && !stop);
				
				// Without a live bitmap nothing is drawn, but a locked canvas is still posted
				// below, so the surface lock is released.
				if (canvas != null && mBitmap!=null && !mBitmap.isRecycled()) {
					if (Debug.DEBUG_PERFORMACE) {
						long now = SystemClock.elapsedRealtime();
						
						// For example, 30 ms after the last frame it sleeps 20 ms, holding the
						// debug frame rate near 20 per second.
						if (now - start < 50) {
							try {
								Thread.sleep(50 - (now - start));
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						
						start = now;
					}
					
					mEngine.render(mBitmap, false);
					
					// The whole frame is stretched to the whole canvas with no aspect correction,
					// so a 256 by 240 frame fills a 1280 by 720 surface.
					srcRect.set(0, 0, mBitmap.getWidth(),
							mBitmap.getHeight());
					
					dstRect.set(0, 0, canvas.getWidth(), 
							canvas.getHeight());
					
					canvas.drawBitmap(mBitmap, srcRect, dstRect, null);
					
					// Controls are drawn after the frame so they sit on top, in the same surface
					// pixel coordinates that initRocker used.
					mRocker.draw(canvas);
				}
				if (canvas != null) {
					holder.unlockCanvasAndPost(canvas);
				}
			}
			terminate = true;
			synchronized (this) {
				this.notify();
			}
			Log.i(TAG, "render thread terminate");
		}
		
	}
	
	public GMSurface(Context context) {
    	this(context, null);
    	cont=context;
    	init();
    }

	public GMSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
		cont=context;
		init();
	}
	
	/**
	 * Must be called before the surface is created, since the surface callbacks and the render
	 * loop use mEngine and the sound player needs it in prepare.
	 */
	public void setEngine(Engine engine) {
		mEngine = engine;
		mPlayer.setEngine(engine);
	}
	private void init() {
		getHolder().addCallback(this);
		mPlayer = new SoundPlayer();
		mRocker = new Rocker();
		bFirst=true;
		
	}
	
	/**
	 * Places each control as a pixel rectangle measured in fractions of an inch from the window
	 * edges. At 320 dpi half an inch is 160 px: start spans width-192 to width-32 and 64 to 128,
	 * with option at 147 to 211 below it. B is the bottom-right 160 px square inset 32 px, A sits
	 * left of B, and C sits above B.
	 */
	private void initRocker(Rocker rocker, int windowWidth, int windowHeight) {
		/**
		 * 添加开始按键
		 */
		StartButton startButton = new StartButton(cont);
		startButton.setEngine(mEngine);
		startButton.left = (windowWidth - (int) (Main.dm.densityDpi * 0.5 * 1.2));
		startButton.right = (windowWidth - (int) (Main.dm.densityDpi * 0.5 * 0.2));
		startButton.top = (int) (Main.dm.densityDpi * 0.2);
		startButton.bottom = (int) (Main.dm.densityDpi * 0.2 * 2.0);
		rocker.addItem(startButton);
		/**
		 * 添加选项按键
		 */
		OptionButton optionButton = new OptionButton(cont);
		optionButton.setEngine(mEngine);
		optionButton.left = (windowWidth - (int) (Main.dm.densityDpi * 0.5 * 1.2));
		optionButton.right = (windowWidth - (int) (Main.dm.densityDpi * 0.5 * 0.2));
		optionButton.top = (int) (Main.dm.densityDpi * 0.2 * 2.3);
		optionButton.bottom = (int) (Main.dm.densityDpi * 0.2 * 3.3);
		rocker.addItem(optionButton);
		/**
		 * 添加A键
		 */
		Abutton aButton = new Abutton(cont);
		aButton.setEngine(mEngine);
		aButton.left = (windowWidth - (int) (Main.dm.densityDpi * 0.5 * 2.2));
		aButton.right = (windowWidth - (int) (Main.dm.densityDpi * 0.5 * 1.2));
		aButton.top = (windowHeight - (int) (Main.dm.densityDpi * 0.5 * 1.2));
		aButton.bottom = (windowHeight - (int) (Main.dm.densityDpi * 0.5 * 0.2));
		rocker.addItem(aButton);
		
		/*
		 * 添加 B键
		 */
		Bbutton bButton = new Bbutton(cont);
		bButton.setEngine(mEngine);
		bButton.left = (windowWidth - (int) (Main.dm.densityDpi * 0.5 * 1.2));
		bButton.right = (windowWidth - (int) (Main.dm.densityDpi * 0.5 * 0.2));
		bButton.top = (windowHeight - (int) (Main.dm.densityDpi * 0.5 * 1.2));
		bButton.bottom = (windowHeight - (int) (Main.dm.densityDpi * 0.5 * 0.2));
		rocker.addItem(bButton);
		
		/*
		 * 添加 C键
		 */
		Cbutton cButton = new Cbutton(cont);
		cButton.setEngine(mEngine);
		cButton.left = (windowWidth - (int) (Main.dm.densityDpi * 0.5 * 1.2));
		cButton.right = (windowWidth - (int) (Main.dm.densityDpi * 0.5 * 0.2));
		cButton.top = (windowHeight - (int) (Main.dm.densityDpi * 0.5 * 2.2));
		cButton.bottom = (windowHeight - (int) (Main.dm.densityDpi * 0.5 * 1.2));
		rocker.addItem(cButton);
		
		/**
		 * 添加方向板
		 */
		DirectionPad directionPad = new DirectionPad(cont);
		directionPad.setEngine(mEngine);
		// At 320 dpi the pad is a 640 px square centred half an inch in from the bottom-left
		// corner, so it reaches past the left and bottom edges.
		directionPad.left = 0 - (int) (Main.dm.densityDpi * 0.5);
		directionPad.right = (int) (Main.dm.densityDpi * 1.5);
		directionPad.top = windowHeight - (int) (Main.dm.densityDpi * 1.5);
		directionPad.bottom = (int) (Main.dm.densityDpi * 0.5) + windowHeight;
		rocker.addItem(directionPad);
		
		rocker.setUnHandleTouchListener(directionPad);
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Per Android's touch rules, returning false for a down event stops the rest of that
		// gesture from reaching this view.
		return mRocker.onTouchEvent(event);
	}
	
	

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
		if(bFirst){
			// Later size changes leave the controls where the first size put them.
			initRocker(mRocker,width,height);
			bFirst=false;
		}
			
		// The old render thread must fully exit before its bitmap is recycled and the new one
		// starts, so that no thread draws a recycled bitmap and two threads never lock the same
		// holder.
		if (mRenderer != null) {
			// Blocks until the old thread has exited; after surfaceDestroyed it returns at once
			// because that thread has already terminated.
			mRenderer.stop();
		}
		
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
		}
			
		// Reallocated on every size change at the engine's own resolution; scaling to the surface
		// happens only when drawing.
		mBitmap = Bitmap.createBitmap(mEngine.getDisplayWidth(),
				mEngine.getDisplayHeight(), Bitmap.Config.ARGB_8888);
		
		// The engine is sized and started before the render thread that calls mEngine.render is
		// launched.
		mEngine.setWindowSize(width, height);
		mEngine.start();
		
		mRenderer = new RendererRunnable(holder);
		
		new Thread(mRenderer, "gmrenderer").start();
		
		mPlayer.start();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		/**
		 * 设置默认的仿真文件。
		 */
		String simFile = loadSimulateFile("hundouluo.nes");
		if (simFile != null) {
			mEngine.selectSimulateFile(simFile);
		}

		// Creates a fresh audio track to replace the one that surfaceDestroyed released through
		// mPlayer.stop.
		mPlayer.prepare();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mPlayer.stop();
		if (mRenderer != null && !mRenderer.isStop()) {
			mRenderer.stop();
		}
		// The render thread has been joined above, so the loop never draws this bitmap after it is
		// recycled.
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	
	
	/**
	 * 将文件从 asset 中load到本地存储。
	 * @param filename 仿真文件的名字
	 * @return 保存到本地的绝对路径。如果为null,表示失败。
	 */
	private String loadSimulateFile(String filename) {
		// Returns the absolute path of the copy inside getFilesDir, or null after any IOException
		// while opening, reading or writing; both streams are closed either way.
		String localfile = null;
		Context context = getContext();
		File f = context.getFilesDir();
		localfile = f.getAbsolutePath() + File.separator + filename;
		AssetManager manager = context.getAssets();
		InputStream input = null;
		OutputStream output = null;
		try {
			input = manager.open(filename);
			output = new FileOutputStream(localfile);
			byte[] buffer = new byte[1024];
			while (input.available() > 0) {
				int count = input.read(buffer);
				output.write(buffer, 0, count);
			}
		} catch (IOException e) {
			localfile = null;
			Log.e(TAG, "error when load simulate file: " + filename);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					/* ignore */
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					/* ignore */
				}
			}
		}
		return localfile;
	}
}
