/*
 * Runs the app from its launcher entry and steps through first-run screens as a user would, then
 * reports where it stopped. Each loop settles the host until the top activity stays put, acts once
 * on that screen by its class, and ends when a settle lands on the same activity it last acted on.
 * The report walks the decor view for visible texts, prints them with the screen's class and the
 * latest toast, and renders the view into a PNG.
 */
package com.rentedex.uc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.rentedex.uc.ui.login.LoginActivity;
import com.rentedex.uc.ui.login.MainActivity;
import com.rentedex.uc.ui.login.ServerSettingActivity;
import com.rentedex.uc.ui.login.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the manifest's launcher activity and follows the app as a user would until a screen
 * waits for input it has not been given; then prints that screen's activity and texts and saves it as
 * target/screen.png. With -Duc.host and -Duc.port it fills in the server settings (a running stand-in's
 * address), with -Duc.user and -Duc.password it logs in.
 *
 *     mvn -B test -Dtest=AppStart -Duc.host=127.0.0.1 -Duc.port=5222 -Duc.user=zhangsan -Duc.password=123456
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// A new host resets the app's static state before anything is launched.
		AppHost host = new AppHost();
		host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
		// The activity acted on last; settling back onto it means the action led nowhere, and a
		// screen with no matching branch also ends the loop on its second visit.
		Activity acted = null;
		while (true) {
			Activity top = settle(host);
			if (top == acted) {
				break;
			}
			acted = top;
			if (top instanceof SplashActivity) {
				// Jumps to the last guide page without animation, then pumps so its views exist
				// before the start button is looked for.
				ViewPager pager = (ViewPager) top.findViewById(R.id.vPager);
				pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
				host.pump();
				// Every attached page child is checked, since child order need not follow page
				// order; only a visible start button is clicked.
				for (int i = 0; i < pager.getChildCount(); i++) {
					View start = pager.getChildAt(i).findViewById(R.id.ib_splash_start);
					if (start.getVisibility() == View.VISIBLE) {
						start.performClick();
					}
				}
			} else if (top instanceof ServerSettingActivity && System.getProperty("uc.host") != null) {
				((EditText) top.findViewById(R.id.et_login_server)).setText(System.getProperty("uc.host"));
				((EditText) top.findViewById(R.id.et_port)).setText(System.getProperty("uc.port", "5222"));
				// The port falls back to the default given in getProperty when only the host
				// property is set.
				top.findViewById(R.id.bt_next).performClick();
			} else if (top instanceof LoginActivity && System.getProperty("uc.user") != null) {
				((EditText) top.findViewById(R.id.et_login_username)).setText(System.getProperty("uc.user"));
				((EditText) top.findViewById(R.id.et_login_password)).setText(System.getProperty("uc.password", ""));
				// An empty password is typed when only the user property is set.
				top.findViewById(R.id.bt_login).performClick();
			}
		}
		report(host.top());
	}

	/** Runs the app until the top screen has stayed the same for five seconds (at most a minute). */
	private static Activity settle(AppHost host) {
		// A 60 s cap on wall time; with no change the loop exits after about 5 s plus one 200 ms
		// step.
		long end = System.currentTimeMillis() + 60000;
		Activity top = host.top();
		long since = System.currentTimeMillis();
		while (System.currentTimeMillis() < end) {
			// Each step lets real time pass so background connects and sync can finish and open
			// new screens.
			host.run(200);
			if (host.top() != top) {
				top = host.top();
				since = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - since > 5000) {
				break;
			}
		}
		return top;
	}

	private static void report(Activity top) throws Exception {
		StringBuilder texts = new StringBuilder();
		View root = top.getWindow().getDecorView();
		collect(root, texts);
		System.out.println("Screen: " + top.getClass().getName());
		System.out.println("Texts:" + texts);
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());
		}
		// At least 1x1 pixels, since createBitmap rejects a zero width or height when the decor
		// was never laid out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		// Real pixels come from the NATIVE graphics mode set on the class.
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved: " + png.getAbsolutePath());
	}

	private static void collect(View view, StringBuilder texts) {
		// A view that is invisible or gone is skipped with its whole subtree, so only what the
		// user sees is reported.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and EditTexts are TextViews too, so labels and typed input are included; empty
		// texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
