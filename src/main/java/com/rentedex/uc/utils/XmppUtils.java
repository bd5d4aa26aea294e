/*
 * Makes a blocking request and reply over a Smack XMPPConnection: it sends a packet and waits for
 * the IQ answer that carries the same packet id.
 */
package com.rentedex.uc.utils;

import com.rentedex.uc.utils.log.Logger;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

/**
 * XMPP 工具类
 */
public class XmppUtils {

	private static final String TAG = "XmppUtils";

	/**
	 * 同步请求：发送 packet，等待 id 相同的 IQ 回复（最长 SmackConfiguration.getPacketReplyTimeout() 毫秒）。
	 * 会阻塞，只能在后台线程调用。超时或发送失败（如连接已断开）返回 null。
	 */
	public static IQ queryIQwithPacketId(XMPPConnection connection, Packet packet) {
		// The collector is created before sending, so a reply that arrives at once is still
		// caught. It accepts only IQ packets with this id.
		PacketCollector collector = connection.createPacketCollector(new AndFilter(new PacketIDFilter(packet
				.getPacketID()), new PacketTypeFilter(IQ.class)));
		try {
			connection.sendPacket(packet);
			// The cast holds because the filter only lets IQ packets through.
			IQ result = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
			if (result == null) {
				Logger.i(TAG, "等待回复超时, packetId=" + packet.getPacketID());
			}
			return result;
		} catch (IllegalStateException e) {
			// 未连接时 sendPacket 抛出
			Logger.e(TAG, "发送失败, packetId=" + packet.getPacketID(), e);
			return null;
		} finally {
			// Cancelling on every path removes the collector from the connection, so collectors do
			// not build up across requests.
			collector.cancel();
		}
	}
}
