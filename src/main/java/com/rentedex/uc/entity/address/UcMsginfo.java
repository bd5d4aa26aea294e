/*
 * One stored message row: the ids of both parties, the combined key used for conversation queries,
 * the raw message XML, a numeric state and a datetime string. The full constructor sets every
 * field, and the no-arg one leaves every string null and state at 0.
 */
package com.rentedex.uc.entity.address;

/**
 * 本地保存的消息报文（uc_msginfo表）
 */
public class UcMsginfo {
	private String id;
	/**
	 * 自己的jid与对方jid拼接而成，用于查询某个会话
	 */
	private String tofromjid;
	private String tojid;
	private String fromjid;
	/**
	 * 消息报文XML
	 */
	private String msgxml;
	private int state;
	/**
	 * Stored as text, so ordering and comparison only hold between values written in the same
	 * format.
	 */
	private String datetime;

	public UcMsginfo() {
		super();
	}

	public UcMsginfo(String id, String tofromjid, String tojid, String fromjid, String msgxml, int state,
			String datetime) {
		super();
		this.id = id;
		this.tofromjid = tofromjid;
		this.tojid = tojid;
		this.fromjid = fromjid;
		this.msgxml = msgxml;
		this.state = state;
		this.datetime = datetime;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTofromjid() {
		return tofromjid;
	}

	public void setTofromjid(String tofromjid) {
		this.tofromjid = tofromjid;
	}

	public String getTojid() {
		return tojid;
	}

	public void setTojid(String tojid) {
		this.tojid = tojid;
	}

	public String getFromjid() {
		return fromjid;
	}

	public void setFromjid(String fromjid) {
		this.fromjid = fromjid;
	}

	public String getMsgxml() {
		return msgxml;
	}

	public void setMsgxml(String msgxml) {
		this.msgxml = msgxml;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getDatetime() {
		return datetime;
	}

	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}

}
