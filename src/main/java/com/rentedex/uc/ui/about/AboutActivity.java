/*
 * Shows the about screen, fills the version line from the app's own package version, and closes
 * when the back area is tapped.
 */
package com.rentedex.uc.ui.about;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rentedex.uc.R;
import com.rentedex.uc.ui.login.SplashActivity;

/**
 * 关于页面：显示当前版本号及公司、网站、邮箱、客服电话
 */
public class AboutActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		findViewById(R.id.ll_all_left).setOnClickListener(this);
		TextView tvVersion = (TextView) findViewById(R.id.tv_version);
		// R.string.version is a format string, and getAppVersion's result fills its placeholder.
		tvVersion.setText(getString(R.string.version,
				SplashActivity.getAppVersion(this, getPackageName())));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_all_left:// 返回
			finish();
			// Called right after finish() so the back-transition animation pair replaces the
			// default exit animation.
			overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
			break;
		default:
			break;
		}
	}
}
