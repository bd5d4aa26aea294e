/*
 * Orders chat messages: equal longTime values tie, and every other pair is ranked by ChatMessage's
 * own compareTo.
 */
package com.rentedex.uc.bean;

import java.util.Comparator;

/**
 * 聊天记录排序：按消息时间（longTime）从旧到新，时间相同返回0
 */
public class Mycomparator implements Comparator<ChatMessage> {

	@Override
	public int compare(ChatMessage lhs, ChatMessage rhs) {
		if (lhs.getLongTime() == rhs.getLongTime()) {
			return 0;
		}
		return lhs.compareTo(rhs);
	}

}
