/*
 * A ViewPager shows the four guide pictures. One RadioButton dot per page follows the current
 * page, and only the last page shows the start button. Pressing it calls start, which saves the
 * installed versionName in the global preferences. start then opens the screen chosen by the
 * MainActivity.INTENT_NAME extra, or simply closes. PAGE_PICTURES and PAGE_TEXTS are read with the
 * same index, so they must keep the same length and order.
 */
package com.rentedex.uc.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.rentedex.uc.AppContext;
import com.rentedex.uc.R;
import com.rentedex.uc.config.Constants;

/**
 * 引导页：左右滑动浏览引导图片，最后一页点击"立即体验"。
 * 从启动页进入时保存当前版本号并进入 intent_name 指定的页面；从设置页进入时直接关闭。
 */
public class SplashActivity extends Activity {

	/** 引导图片 */
	private static final int[] PAGE_PICTURES = { R.drawable.pic_splash_1,
			R.drawable.pic_splash_2, R.drawable.pic_splash_3,
			R.drawable.pic_splash_4 };

	/** 引导图片说明 */
	private static final int[] PAGE_TEXTS = { R.string.Login_Leading_Page1,
			R.string.Login_Leading_Page2, R.string.Login_Leading_Page3,
			R.string.Login_Leading_Page4 };

	private ViewPager vPager;

	private RadioGroup radioGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		vPager = (ViewPager) findViewById(R.id.vPager);
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);

		// 每页一个指示点
		for (int i = 0; i < PAGE_PICTURES.length; i++) {
			RadioButton radioButton = new RadioButton(this);
			radioButton.setButtonDrawable(R.drawable.splash_radio_selector);
			// The dots only follow the pager; tapping them does nothing.
			radioButton.setClickable(false);
			radioGroup.addView(radioButton);
		}
		((RadioButton) radioGroup.getChildAt(0)).setChecked(true);

		vPager.setAdapter(new SplashPagerAdapter());
		// RadioGroup keeps a single child checked, so checking the new page's dot clears the
		// previous one. Page 0 is checked by hand above because onPageSelected does not fire for
		// the initial page.
		vPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				((RadioButton) radioGroup.getChildAt(position)).setChecked(true);
			}
		});
	}

	/**
	 * 点击"立即体验"：保存版本号，进入下一页面
	 */
	private void start() {
		// Stores versionName under KEY_VERSION; commit writes synchronously, so the value is saved
		// before the next screen starts.
		SharedPreferences sp = getSharedPreferences(AppContext.GLOBAL_SPNAME,
				MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(Constants.GlobalKey.KEY_VERSION,
				getAppVersion(this, getPackageName()));
		editor.commit();

		// A missing extra reads as 0. Any value that is neither TO_SERVERSETTING nor
		// TO_LOGINACTIVITY leaves intent null.
		int target = getIntent().getIntExtra(MainActivity.INTENT_NAME, 0);
		Intent intent = null;
		if (target == MainActivity.TO_SERVERSETTING) {
			intent = new Intent(this, ServerSettingActivity.class);
		} else if (target == MainActivity.TO_LOGINACTIVITY) {
			intent = new Intent(this, LoginActivity.class);
		}
		// 从设置页进入时没有 intent_name，直接返回
		if (intent != null) {
			startActivity(intent);
			overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
		}
		// Finishes on every path, so the guide leaves the back stack whether or not a new screen
		// was opened.
		finish();
	}

	/**
	 * 获取应用版本名称
	 */
	public static String getAppVersion(Context context, String packname) {
		// Stays "" when the package is not found; a manifest without a versionName can also give
		// null.
		String versionname = "";
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = pm.getPackageInfo(packname, 0);
			versionname = packageInfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionname;
	}

	private class SplashPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return PAGE_PICTURES.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is the page view itself, as returned by instantiateItem.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A fresh page is inflated each time; destroyItem only removes it, and nothing is
			// recycled.
			View page = View.inflate(SplashActivity.this,
					R.layout.activity_splash_page, null);
			ImageView ivPage = (ImageView) page.findViewById(R.id.iv_splashpage);
			ivPage.setImageResource(PAGE_PICTURES[position]);
			ivPage.setContentDescription(getString(PAGE_TEXTS[position]));
			View btnStart = page.findViewById(R.id.ib_splash_start);
			// 只有最后一页显示"立即体验"
			if (position == PAGE_PICTURES.length - 1) {
				// For four pictures this is position 3. Only that page gets the click listener
				// that calls start.
				btnStart.setVisibility(View.VISIBLE);
				btnStart.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						start();
					}
				});
			} else {
				btnStart.setVisibility(View.GONE);
			}
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
