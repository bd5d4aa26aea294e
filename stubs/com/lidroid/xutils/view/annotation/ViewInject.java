/*
 * 替身：xUtils 2.x（com.lidroid.xutils，Apache-2.0）的 @ViewInject 注解，只含本应用用到的部分。
 * 标在 Activity 或 Fragment 的字段上，值为控件 id，由 ViewUtils.inject 按 id 查找控件后赋给字段。
 */
package com.lidroid.xutils.view.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * xUtils's annotation also has a parentId, which is not offered here.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewInject {
	/** 控件 id */
	int value();
}
