/*
 * Converts an update-info JSON string into an UpdateAppInfo with fastjson's parseObject; the
 * object built first is always replaced by the parse result.
 */
package com.rentedex.uc.utils;

import com.alibaba.fastjson.JSON;
import com.rentedex.uc.bean.UpdateAppInfo;

/**
 * 专门解析更新信息
 * 
 */
public class ParseUpdateAppInfo {
	public static UpdateAppInfo parseInfo(String result) {
		UpdateAppInfo info = null;
		info = new UpdateAppInfo();
		info=JSON.parseObject(result, UpdateAppInfo.class);
		return info;
	}
}
