/*
 * Reversing the operands of String.compareTo gives newest-first order. A null timestamp ranks
 * after any non-null one and ties with another null.
 */
package com.rentedex.uc.bean;

import java.util.Comparator;

/**
 * 最近联系人排序：按最后一条消息的时间戳（yyyy-MM-dd'T'HH:mm:ss.SSS，按字符串即可比较先后）
 * 从新到旧，时间戳为空的排在最后。
 */
public class Recentcomparator implements Comparator<RecentContacts> {

	@Override
	public int compare(RecentContacts lhs, RecentContacts rhs) {
		String t1 = lhs.getTimestamp();
		String t2 = rhs.getTimestamp();
		if (t1 == null) {
			return t2 == null ? 0 : 1;
		}
		if (t2 == null) {
			return -1;
		}
		return t2.compareTo(t1);
	}

}
