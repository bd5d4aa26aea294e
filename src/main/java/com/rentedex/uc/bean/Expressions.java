/*
 * Holds the emoticon tables used to recognize bracketed codes in message text and show them as
 * drawables. Codes and drawable IDs live in parallel arrays: the code at an index is shown with
 * the drawable at the same index of its ID array. Entries must therefore be added or removed in
 * both arrays at the same position. The plain tables hold 32 codes; the compat tables keep those
 * 32 first and append 25 more.
 */
package com.rentedex.uc.bean;

import com.rentedex.uc.R;

/**
 * The regular expression matches any of the 57 compat codes, listing the second group first.
 * Brackets are escaped because they are regex metacharacters.
 */
public class Expressions {

	/**
	 * 正则表达式
	 */
	public static final String regularExpression = "\\[wx\\]|\\[cy\\]|\\[dx\\]|\\[tl\\]|\\[huaix\\]|\\[hx\\]|\\[xa\\]|\\[wq\\]|\\[dk\\]|\\[sx\\]|\\[sq\\]|\\[han\\]|\\[zk\\]"
			+ "|\\[jy\\]|\\[yw\\]|\\[gz\\]|\\[bb\\]|\\[jb\\]|\\[yl\\]|\\[ws\\]|\\[hao\\]|\\[fd\\]|\\[dg\\]|\\[jz\\]|\\[zan\\]"
			// 表情组1
			+ "|\\[5_1\\]|\\[5_2\\]|\\[5_3\\]|\\[5_4\\]|\\[5_5\\]|\\[5_6\\]|\\[5_7\\]|\\[5_8\\]|\\[5_9\\]|\\[5_10\\]|\\[5_11\\]"
			+ "|\\[5_12\\]|\\[5_13\\]|\\[5_14\\]|\\[5_15\\]|\\[5_16\\]|\\[5_17\\]|\\[5_18\\]|\\[5_19\\]|\\[5_20\\]|\\[5_21\\]|\\[5_22\\]"
			+ "|\\[5_23\\]|\\[5_24\\]|\\[5_25\\]|\\[5_26\\]|\\[5_27\\]|\\[5_28\\]|\\[5_29\\]|\\[5_30\\]|\\[5_31\\]|\\[5_32\\]";
	/**
	 * face表情（32个）
	 */
	public static final String[] face = { 
		"[5_1]", "[5_2]", "[5_3]", "[5_4]", "[5_5]", 
		"[5_6]", "[5_7]", "[5_8]", "[5_9]", "[5_10]", 
		"[5_11]", "[5_12]", "[5_13]", "[5_14]", "[5_15]",
		"[5_16]", "[5_17]", "[5_18]", "[5_19]", "[5_20]",
		"[5_21]", "[5_22]", "[5_23]","[5_24]","[5_25]",
		"[5_26]","[5_27]","[5_28]","[5_29]","[5_30]",
		"[5_31]","[5_32]" };

	/**
	 * 表情资源对应的 ID
	 * 
	 */
	public static final int[] image_array = {
		R.drawable.s5_1, R.drawable.s5_2, R.drawable.s5_3,
		R.drawable.s5_4,R.drawable.s5_5, R.drawable.s5_6,
		R.drawable.s5_7, R.drawable.s5_8,R.drawable.s5_9,
		R.drawable.s5_10, R.drawable.s5_11, R.drawable.s5_12,
		R.drawable.s5_13, R.drawable.s5_14, R.drawable.s5_15,
		R.drawable.s5_16, R.drawable.s5_17, R.drawable.s5_18,
		R.drawable.s5_19, R.drawable.s5_20, R.drawable.s5_21,
		R.drawable.s5_22, R.drawable.s5_23, R.drawable.s5_24,
		R.drawable.s5_25, R.drawable.s5_26, R.drawable.s5_27,
		R.drawable.s5_28, R.drawable.s5_29, R.drawable.s5_30,
		R.drawable.s5_31, R.drawable.s5_32};
	
	/**
	 * 兼容的face表情（两组）
	 */
	public static final String[] faceCompat = { 
		// 表情组1
		"[5_1]", "[5_2]", "[5_3]", "[5_4]", "[5_5]", 
		"[5_6]", "[5_7]", "[5_8]", "[5_9]", "[5_10]", 
		"[5_11]", "[5_12]", "[5_13]", "[5_14]", "[5_15]",
		"[5_16]", "[5_17]", "[5_18]", "[5_19]", "[5_20]",
		"[5_21]", "[5_22]", "[5_23]","[5_24]","[5_25]",
		"[5_26]","[5_27]","[5_28]","[5_29]","[5_30]",
		"[5_31]","[5_32]",
		// 表情组2
		"[wx]", "[cy]", "[dx]","[tl]","[huaix]",
		"[hx]", "[xa]", "[wq]","[dk]","[sx]",
		"[sq]", "[han]", "[zk]","[jy]","[yw]",
		"[gz]", "[bb]", "[jb]","[yl]", "[ws]",
		"[hao]", "[fd]", "[dg]","[jz]","[zan]"};

	/**
	 * 表情资源对应的 ID
	 * 
	 */
	public static final int[] imageArrayCompat = {
		// 表情组1
		R.drawable.s5_1, R.drawable.s5_2, R.drawable.s5_3,
		R.drawable.s5_4,R.drawable.s5_5, R.drawable.s5_6,
		R.drawable.s5_7, R.drawable.s5_8,R.drawable.s5_9,
		R.drawable.s5_10, R.drawable.s5_11, R.drawable.s5_12,
		R.drawable.s5_13, R.drawable.s5_14, R.drawable.s5_15,
		R.drawable.s5_16, R.drawable.s5_17, R.drawable.s5_18,
		R.drawable.s5_19, R.drawable.s5_20, R.drawable.s5_21,
		R.drawable.s5_22, R.drawable.s5_23, R.drawable.s5_24,
		R.drawable.s5_25, R.drawable.s5_26, R.drawable.s5_27,
		R.drawable.s5_28, R.drawable.s5_29, R.drawable.s5_30,
		R.drawable.s5_31, R.drawable.s5_32,
		// 表情组2
		R.drawable.wx, R.drawable.cy, R.drawable.dx,R.drawable.tl,R.drawable.huaix,
		R.drawable.hx, R.drawable.xa, R.drawable.wq,R.drawable.dk,R.drawable.sx,
		R.drawable.sq, R.drawable.han, R.drawable.zk,R.drawable.jy,R.drawable.yw,
		R.drawable.gz, R.drawable.bb, R.drawable.jb,R.drawable.yl, R.drawable.ws,
		R.drawable.hao, R.drawable.fd, R.drawable.dg,R.drawable.jz,R.drawable.zan};

	/**
	 * Returns a new array of originalArray's length in which each element is swapped for the entry
	 * at the same index of replaceDatas. replaceDatas must be at least as long, and a null element
	 * throws.
	 */
	public static String[] replaceStrings(String[] originalArray,
			String[] replaceDatas) {
		String[] strings = new String[originalArray.length];
		for (int j = 0; j < originalArray.length; j++) {
			// Each element is the whole target of its own replace, so the result is
			// replaceDatas[j]: {"[5_1]"} with {"x"} gives {"x"}.
			strings[j] = originalArray[j].replace(originalArray[j],
					replaceDatas[j]);
		}
		return strings;
	}

	/**
	 * Returns the shared array itself, so a caller writing into it changes the table for every
	 * user.
	 */
	public static String[] getFace() {
		return face;
	}

	/**
	 * The shared ID array, index-matched with getFace.
	 */
	public static int[] getFaceIds() {
		return image_array;
	}
	
}
