/*
 * Plays engine audio through a streaming AudioTrack. prepare builds a 44100 Hz mono 8-bit track
 * and a direct buffer sized by the engine, and hands both the buffer and this writer to the
 * engine. Each write copies that buffer out and queues the requested bytes. start begins playback,
 * and stop releases the track, so prepare must run again before the next start.
 */
package com.telsavo.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.telsavo.simulator.Engine;
import com.telsavo.simulator.GameEntry;

import java.nio.ByteBuffer;

public class SoundPlayer implements GameEntry.SoundWriter {

	private static final String TAG = "SoundPlayer";
	
	private Engine mEngine;
	
	private BufObj mBufObj;
	
	private AudioTrack mTracker;
	
	public SoundPlayer() {
		mBufObj = new BufObj();
	}
	
	public void setEngine(Engine engine) {
		mEngine = engine;
	}
	
	public void prepare() {
		if (mEngine == null) {
			Log.e(TAG, "no engine");
			return;
		}
		
		int frq = 44100;		
        	int config = AudioFormat.CHANNEL_OUT_MONO;
        	int fmt = AudioFormat.ENCODING_PCM_8BIT;
        	int bufferSize = AudioTrack.getMinBufferSize(
            		frq, config, fmt); //get the buffersize to use
        
        	int calSize = mEngine.getSoundBufferSize();
        
        	mTracker = new AudioTrack(AudioManager.STREAM_MUSIC, frq,
            	    config,
            	    fmt,
            	    bufferSize, AudioTrack.MODE_STREAM);
        
        	// Both copies use the engine's sound buffer size, and write copies the whole direct
        	// buffer into the array each time.
        	mBufObj.byteArray = new byte[calSize];
		mBufObj.dbuffer = ByteBuffer.allocateDirect(calSize);
		mBufObj.size = calSize;
		
		mEngine.setSoundBuffer(mBufObj.dbuffer);
		mEngine.setSoundWriter(this);
	}
	
	@Override
	public void write(int size) {
		if (mTracker != null) {
			BufObj buf = mBufObj;
			buf.dbuffer.position(0);
    			buf.dbuffer.get(buf.byteArray);
    			buf.dbuffer.position(0);
			
			try {
            				// A failed write is swallowed and drops that chunk.
            				mTracker.write(buf.byteArray, 0, size);
        			} catch (Exception e){
            
        			}
		}
	}
	
	public boolean start() {
		if (mEngine == null) {
			return false;
		}
		
		if (mTracker != null) {
			mTracker.play();
		}
		
		return true;
	}
	
	public void stop() {
		if (mTracker != null) {
			mTracker.flush();
			mTracker.stop();
			mTracker.release();
			mTracker = null;
		}
	}
}
