/*
 * 替身：xUtils 2.x（com.lidroid.xutils，Apache-2.0）的 ViewUtils，只含本应用调用的两个 inject。
 * 用反射把带 @ViewInject 的字段设为 findViewById(id) 找到的控件；须在 setContentView 或 inflate 之后调用。
 */
package com.lidroid.xutils;

import java.lang.reflect.Field;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;

public class ViewUtils {

	private ViewUtils() {
	}

	/** 从 Activity 的内容视图中查找控件 */
	public static void inject(Activity activity) {
		inject(activity, activity.getWindow().getDecorView());
	}

	/** 从 root（如 Fragment 填充出的视图）中查找控件，赋给 handler 的字段 */
	public static void inject(Object handler, View root) {
		// Only @ViewInject fields are set here; xUtils's inject also handles @ContentView,
		// resource and event annotations such as @OnClick.
		for (Field field : handler.getClass().getDeclaredFields()) {
			ViewInject inject = field.getAnnotation(ViewInject.class);
			if (inject == null) {
				continue;
			}
			try {
				field.setAccessible(true);
				field.set(handler, root.findViewById(inject.value()));
			} catch (IllegalAccessException e) {
				throw new RuntimeException("注入控件失败：" + field, e);
			}
		}
	}
}
