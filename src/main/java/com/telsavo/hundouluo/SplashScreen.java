/*
 * Shows an animated coin splash and, three seconds after each resume, launches Main when the
 * stored coin balance is zero or more; otherwise it shows a dialog whose buttons call
 * Dianle.showOffers or close the activity. The balance lives under "costs" in the private
 * preferences file "data". startGameWithJudge seeds it with INIT_MONEY when absent, and onResume
 * reloads it and asks Dianle for a total that getTotalMoneyListener adds and saves. onStop cancels
 * the pending launch and writes the in-memory value back.
 */
package com.telsavo.hundouluo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenreren.Dianle;
import com.fenreren.GetTotalMoneyListener;
import com.fenreren.SpendMoneyListener;
import com.zennofen.hundouluo.R;

/**
 * Display a splash screen.
 */
public class SplashScreen extends Activity {
	/**
	 * Delay before the splash screen tries to launch the game; it is posted again on every
	 * onResume, in place of one still pending.
	 */
	private int delayTime = 3000; /* milidecond */
	
	Handler mHandler;
	
	/**
	 * Kept so that another launch attempt does not stack a second dialog while this one is still
	 * showing.
	 */
	AlertDialog mPayDialog;
	
	/**
	 * 启动主应用需要花费的游戏币数
	 */
	static final float EVERY_COST = 0.0f;
	
	/**
	 * 初始游戏币数
	 */
	static final float INIT_MONEY = 10.0f;
	
	/**
	 * 当前游戏币数
	 */
	float money;
	
	/**
	 * 保存游戏币数
	 */
	SharedPreferences mPreferences;
	
	/**
	 * Runs on the main thread through mHandler once delayTime has passed after a resume.
	 */
	Runnable mRunnable = new Runnable() {
		
		@Override
		public void run() {
			startGameWithJudge();
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Dianle.initDianleContext(this, "YOUR_DIANLE_APP_ID");
        Dianle.setUpdateOnlyWifi(false);
        
        setContentView(R.layout.splash_screen);
        
        DisplayMetrics dm = new DisplayMetrics();
        
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        /*
         * Set ImageView's size parameter according to phone's density-dpi.
         */
        int buttonSize = (int) (dm.densityDpi * 0.5f); 
        
        // Sized to half an inch in pixels, for example 160 by 160 at a densityDpi of 320.
        final ImageView imageView = (ImageView) findViewById(R.id.goldcoinView);
        
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        
        params.height = buttonSize;
        
        params.width = buttonSize;
        
        imageView.setLayoutParams(params);
        
        // The cast requires the layout's goldcoinView drawable to be an AnimationDrawable, or
        // onCreate throws ClassCastException.
        AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getDrawable();
        
        animationDrawable.start();
        
        imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Dianle.showOffers();
			}
		});
    }

	@Override
	protected void onResume() {
		super.onResume();
		
		// When "costs" is absent, money keeps its current value, which on a first run is the field
		// default of zero.
		mPreferences = getSharedPreferences("data",
				Activity.MODE_PRIVATE);
		
		if (mPreferences.contains("costs")) {
			/* the user alreadyed playd. */
			money = mPreferences.getFloat("costs", -1.0f);
		}
		
		/*
		 * append money if possible.
		 */
		synchronizeMoneyToLocal();
		
		// One Handler for every resume, so onStop removes each pending launch.
		if (mHandler == null) {
			mHandler = new Handler();
		}
		
		/*
		 * start the game delay a few seconds.
		 */
		mHandler.removeCallbacks(mRunnable);
		// The earlier pending launch was removed just above, so at most one launch is pending, due
		// 3000 ms after the latest resume.
		mHandler.postDelayed(mRunnable, delayTime);
	}
	
	@Override
	protected void onStop() {
		if (mHandler != null) {
			mHandler.removeCallbacks(mRunnable);
		}
		
		/*
		 * save money to local.
		 */
		if (mPreferences != null && mPreferences.contains("costs")) {
			// Written only once the key exists, so the balance left after startGameWithJudge
			// subtracts EVERY_COST is persisted here when startGame's finish stops the activity.
			mPreferences.edit().putFloat("costs", money).commit();
		}
		
		super.onStop();
	}

	/**
	 * On a first run nothing is stored, so money becomes 10 and is saved; 10 minus an EVERY_COST
	 * of 0 leaves 10, which is non-negative, so Main starts.
	 */
	private void startGameWithJudge() {
		mPreferences = getSharedPreferences("data",
				Activity.MODE_PRIVATE);
		
		if (mPreferences.contains("costs")) {
			/* the user alreadyed playd. */
			money = mPreferences.getFloat("costs", -1.0f);
		} else {
			
			/*
			 * initialize the user's money to 10.
			 */
			money = INIT_MONEY;
			
			mPreferences.edit().putFloat("costs", money).commit();
		}
		
		// Only a negative stored balance reaches the dialog branch, for example a saved value of
		// -0.5.
		if (money >= 0.0f) {
			/* judge whether cost or not */
			money = money - EVERY_COST;
			
			startGame();
			
		} else {
			if (mPayDialog == null || false == mPayDialog.isShowing()) {
				mPayDialog = new AlertDialog.Builder(SplashScreen.this)
						.setTitle("游戏币不足")
						.setMessage("您的游戏币不足，点击继续免费获取游戏币，更有精彩游戏等着你！")
						.setNegativeButton(R.string.next,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Dianle.showOffers();
									}
								}
						)
								.setPositiveButton(R.string.quit, 
										new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										SplashScreen.this.finish();
									}
								}).create();
				mPayDialog.show();
			}
		}
	}

	/**
	 * finish removes the splash so that back from Main does not return to it;
	 * overridePendingTransition follows startActivity and finish to apply the fade pair to this
	 * switch.
	 */
	private void startGame() {
		Intent i = new Intent(SplashScreen.this, Main.class);
		startActivity(i);
		finish();
		
		overridePendingTransition(R.anim.cover_fade_in, R.anim.cover_fade_out);
	}
	
	/**
	 * 首次查询用户可获取游戏币，方便计费。
	 */
	private void synchronizeMoneyToLocal() {
		// The total is delivered to getTotalMoneyListener rather than returned.
		Dianle.getTotalMoney(getTotalMoneyListener);
	}
	
	/**
	 * 监听类，处理积分墙返回结果。
	 */
	private GetTotalMoneyListener getTotalMoneyListener = new GetTotalMoneyListener() {
		
		@Override
		public void getTotalMoneyFailed(String error) {
		}
		
		@Override
		public void getTotalMoneySuccessed(String pointsName, long extra) {
			// Adds the whole reported total: a stored 10 and a total of 5 give 15, then 5 is spent
			// through Dianle and 15 is saved.
			money = money + extra;
			
			// The local credit stays even if this spend fails, since spendMoneyListener ignores
			// both outcomes.
			Dianle.spendMoney((int) extra, spendMoneyListener);
			
			mPreferences = getSharedPreferences("data",
					Activity.MODE_PRIVATE);
			
			// Saves only when "costs" already exists; otherwise the credit is held only in memory.
			if (mPreferences != null && mPreferences.contains("costs")) {
				/*
				 * save money to local.
				 */
				mPreferences.edit().putFloat("costs", money).commit();
			}
		}
	};
	
	private SpendMoneyListener spendMoneyListener = new SpendMoneyListener() {
		
		@Override
		public void spendMoneySuccess(long remainingMoney) {
			
		}
		
		@Override
		public void spendMoneyFailed(String error) {
			
		}
	};
}
