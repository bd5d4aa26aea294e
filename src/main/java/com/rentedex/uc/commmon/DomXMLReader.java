/*
 * Turns the server's XMPP replies into the app's beans: group lists and members, recent-contact
 * rows, chat history, single live messages, upload descriptors and jid lookups. Most public
 * parsers work the same way. They take the IQ's child XML (or a given string), feed its UTF-8
 * bytes to an Android XmlPullParser, and walk events until END_DOCUMENT, filling fields from
 * elements or attributes by name. Most of them catch exceptions, print them and return whatever
 * was built so far. The message readers pass one parser to private helpers that consume events up
 * to a matching end tag, so the caller resumes after that element. Some methods write shared
 * statics (AppContext counters and memberidMap, GlobalEntityCache.serverVersion), and
 * sent/received detection reads AppContext.JID.
 */
package com.rentedex.uc.commmon;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.Xml;

import com.alibaba.fastjson.JSON;
import com.rentedex.uc.AppContext;
import com.rentedex.uc.bean.ChatMessage;
import com.rentedex.uc.bean.Filetrans;
import com.rentedex.uc.bean.GroupInfo;
import com.rentedex.uc.bean.GroupInfoListData;
import com.rentedex.uc.bean.GroupMemberInfo;
import com.rentedex.uc.bean.GroupMemberListData;
import com.rentedex.uc.bean.Microtalk;
import com.rentedex.uc.bean.Mycomparator;
import com.rentedex.uc.bean.RecentContacts;
import com.rentedex.uc.bean.Recentcomparator;
import com.rentedex.uc.bean.UserMember;
import com.rentedex.uc.bean.VCardInfo;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.utils.RecentContactUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParser;

/**
 * xml解析
 */
@SuppressLint("DefaultLocale")
public class DomXMLReader {

	/**
	 * Type strings compared with the message type attribute and packet ids, and written into the
	 * type fields of ChatMessage and RecentContacts; TYPE_CHAT marks a one-to-one recent contact.
	 */
	public static final String TYPE_CHAT = "chat";// 会话IQ
	public static final String TYPE_GROUP = "groupchat";// 群组IQ
	public static final String TYPE_MICROTALK = "microtalk";// 微语音
	public static final String TYPE_FILETRANS = "filetrans";// 文件传输
	public static final String TYPE_IMAGE = "image";// 图片
	public static final String TYPE_VCARD_LIST = "vcardlist";
	public static final String TYPE_VCARD = "vcard";

	/**
	 * Drops a trailing resource, the part after the last "/" when that slash comes after the last
	 * "@", and then always appends "/ucandroid". For example "u@host/phone" becomes
	 * "u@host/ucandroid" and "u@host" also becomes "u@host/ucandroid".
	 */
	private static String changeFrom(String from) {
		String temp_from = from;
		if (!StringUtils.isEmpty(from)) {
			if (from.contains("/") && from.lastIndexOf("/") > from.lastIndexOf("@")) {
				temp_from = from.substring(0, from.lastIndexOf("/"));
			}
		}
		temp_from = temp_from + "/" + "ucandroid";
		return temp_from;
	}

	/**
	 * Same resource stripping as changeFrom but with nothing appended: "u@host/phone" becomes
	 * "u@host". A slash before the "@", as in "a/b@host", is kept because lastIndexOf("/") is then
	 * below lastIndexOf("@").
	 */
	private static String changeTo(String to) {
		String temp_to = to;
		if (!StringUtils.isEmpty(to)) {
			if (to.contains("/") && to.lastIndexOf("/") > to.lastIndexOf("@")) {
				temp_to = to.substring(0, to.lastIndexOf("/"));
			}
		}
		return temp_to;
	}
	
	/**
	 * 将GroupInfo信息数据封装到GroupInfo对象中
	 * @param parser
	 * @return
	 */
	private static GroupInfo parseGroupInfo(XmlPullParser parser) {
		// Reads only the attributes of the group_info start tag the parser is on and does not
		// advance it. T must be an integer string: a missing or non-numeric T makes parseInt
		// throw, and the caller's catch then ends the whole parse.
		GroupInfo groupInfo = new GroupInfo();
		groupInfo.setGroupId(parser.getAttributeValue("", "I"));// 群组id
		groupInfo.setGroupName(parser.getAttributeValue("", "NA"));// 群组昵称
		groupInfo.setGroupType(Integer.parseInt(parser.getAttributeValue("", "T")));// 群组类型
		groupInfo.setGroupMasterJid(parser.getAttributeValue("", "NI"));// 群组所属jid
		groupInfo.setCreateTime(parser.getAttributeValue("", "C"));// 日期
		groupInfo.setUpdateStatus(parser.getAttributeValue("", "USE"));// 类型
		return groupInfo;

	}

	/**
	 * 获取所有的jid
	 *
	 * @param iq
	 * @return
	 */
	public static ArrayList<String> getJidList(IQ iq) {
		// Only logs whether the reply carries the jid-list packet id; parsing goes ahead whatever
		// the id is.
		Log.d("aa",iq.getPacketID().equals("get_jid_list_flag")+"");
		String xml = iq.getChildElementXML();
		ArrayList<String> list = null;
		// Empty child XML skips parsing, so the caller gets null rather than an empty list.
		if (!StringUtils.isEmpty(xml)) {
			XmlPullParser parser = Xml.newPullParser();
			try {
				InputStream in = new ByteArrayInputStream(xml.getBytes("utf-8"));
				parser.setInput(in, "utf-8");
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							String eleName = parser.getName();
							// The list is created when the enclosing "jids" element opens, and
							// each later "jid" element appends its text to it.
							if ("jids".equals(eleName)) {
								list = new ArrayList<>();
							} else if ("jid".equals(eleName)) {
								// nextText returns the element's text and leaves the parser on its
								// end tag, so the next() at the bottom of the loop continues after
								// the element. Empty texts are skipped.
								String jid = parser.nextText();
								if (!TextUtils.isEmpty(jid)) {
									list.add(jid);
								}
							}
							break;
						case XmlPullParser.END_TAG:
							break;
					}
					eventType = parser.next();

				}
				// On success the list is returned here; after an exception the code falls through
				// to the final return with the entries collected so far.
				return list;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("im", "getNewJid error " + e.getMessage());
			}
		}
		return list;

	}

	/**
	 *
	 *
	 * 获取所有的成员数据信息
	 *
	 * @param iq
	 * @return
	 */
	public static List<Pair<String, String>> getMemberIdList(IQ iq) {
		// Logs whether the packet id is the member-id-list flag; as in getJidList the result does
		// not gate parsing.
		Log.d("aa",iq.getPacketID().equals("get_memberid_list_flag")+"");
		String xml = iq.getChildElementXML();
		List<Pair<String, String>> list = null;
		if (!StringUtils.isEmpty(xml)) {
			XmlPullParser parser = Xml.newPullParser();
			try {
				InputStream in = new ByteArrayInputStream(xml.getBytes("utf-8"));
				parser.setInput(in, "utf-8");
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							String eleName = parser.getName();
							// The list starts at the "memberids" element, and each "memberid"
							// child adds one pair.
							if ("memberids".equals(eleName)) {
								list = new ArrayList<>();
							} else if ("memberid".equals(eleName)) {
								// Each pair holds the element text first and the jid attribute
								// second: <memberid jid="u@host">7</memberid> gives ("7",
								// "u@host"). The attribute must be read before nextText moves the
								// parser off the start tag.
								String jid = parser.getAttributeValue("", "jid");
								String memberId = parser.nextText();
								// Jid类型的对象表示用户帐号，即组成Jid的是: 用户名@域名/资源名，
								list.add(Pair.create(memberId, jid));
							}
							break;
						case XmlPullParser.END_TAG:
							break;
					}
					eventType = parser.next();

				}
				return list;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("im", "getNewJid error " + e.getMessage());
			}
		}
		return list;

	}


	/**
	 * 判断是不是创建群组成功
	 *
	 * @param iq
	 * @return
	 */
	public static Pair<Boolean, GroupInfo> isSuccessCreateGroup(IQ iq) {
		boolean isSuccessCreateGroup = false;
		GroupInfo singleGroupInfo = null;
		// Only a reply whose packet id is exactly "create_group_flag" counts. Any other id, an
		// ERROR, or a type other than RESULT yields (false, null).
		if (iq.getPacketID().equals("create_group_flag")) {
			if (iq.getType() == IQ.Type.ERROR) {
				isSuccessCreateGroup = false;
			} else if (iq.getType() == IQ.Type.RESULT) {
				isSuccessCreateGroup = true;
				// On success the created group's group_info element is parsed from the same reply,
				// so the pair also carries the new GroupInfo (or null if the reply has none).
				singleGroupInfo = getSingleGroupInfo(iq);
			}
		}
		return Pair.create(isSuccessCreateGroup, singleGroupInfo);
	}

	/**
	 * 判断是否移除群成员成功
	 *
	 * @param iq
	 * @return
	 */
	public static boolean isSuccessRemoveGroupMember(IQ iq) {
		boolean isRemovedSuccess = false;
		// True only for a RESULT whose packet id matches. ERROR, other types and other ids all
		// give false.
		if (iq.getPacketID().equals("remove_group_member_flag")) {
			if (iq.getType() == IQ.Type.ERROR) {
				isRemovedSuccess = false;
			} else if (iq.getType() == IQ.Type.RESULT) {
				isRemovedSuccess = true;
			}
		}
		return isRemovedSuccess;

	}

	/**
	 * 判断重命名群名称是否成功
	 *
	 * @param iq
	 * @return
	 */
	public static String isSuccessRenameGroupName(IQ iq) {
		String group_name = "";
		// Returns the new group name only for a matching RESULT. Otherwise it returns "", which a
		// caller cannot tell apart from an empty name in a successful reply.
		if (iq.getPacketID().equals("rename_group_name_flag")) {
			if (iq.getType() == IQ.Type.RESULT) {
				group_name = getRenameGroupName(iq);
			}
		}
		return group_name;

	}

	private static String getRenameGroupName(IQ iq) {
		String name = "";
		String xml = iq.getChildElementXML();
		if (!StringUtils.isEmpty(xml)) {
			XmlPullParser parser = Xml.newPullParser();
			try {
				InputStream in = new ByteArrayInputStream(xml.getBytes("utf-8"));
				parser.setInput(in, "utf-8");
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							String eleName = parser.getName();
							// The element match ignores case, so "GROUP_NAME" is also accepted. If
							// several are present, the last one's text wins, with "&amp;" turned
							// back into "&".
							if ("group_name".equalsIgnoreCase(eleName)) {
								name = restoreXML(parser.nextText());
							}
							break;
						case XmlPullParser.END_TAG:
							break;
					}

					eventType = parser.next();
				}
				return name;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("im", "getRenameGroupName error " + e.getMessage());
			}
		}
		return name;

	}

	/**
	 * 退出群组
	 */
	public static boolean isSuccessExitGroup(IQ iq) {
		boolean isSuccess = false;
		// True only for a RESULT with the exit packet id; any other id or type gives false.
		if (iq.getPacketID().equals("exit_group_flag")) {
			if (iq.getType() == IQ.Type.ERROR) {
				isSuccess = false;
			} else if (iq.getType() == IQ.Type.RESULT) {
				isSuccess = true;
			}
		}
		return isSuccess;
	}

	/**
	 * 解散群组
	 */

	public static boolean isSuccessDestroyGroup(IQ iq) {
		boolean isSuccess = false;
		// The packet id must equal the string exactly as written here for a RESULT to count as
		// success.
		if (iq.getPacketID().equals("destory_group_flag")) {
			if (iq.getType() == IQ.Type.ERROR) {
				isSuccess = false;
			} else if (iq.getType() == IQ.Type.RESULT) {
				isSuccess = true;
			}
		}
		return isSuccess;
	}

	/**
	 * 添加群成员
	 */
	public static boolean isSuccessAddGroupMember(IQ iq) {
		boolean isSuccess = false;
		// True only for a RESULT carrying the add-member packet id; anything else gives false.
		if (iq.getPacketID().equals("add_group_member_flag")) {
			if (iq.getType() == IQ.Type.ERROR) {
				isSuccess = false;
			} else if (iq.getType() == IQ.Type.RESULT) {
				isSuccess = true;
			}
		}
		return isSuccess;
	}

	/**
	 * 返回自己所加入的群组节点
	 *
	 * @param xml
	 * @return
	 */
	public static GroupInfoListData getAllGroupList(String xml) {
		// Takes raw XML instead of an IQ. A null string throws inside the try, and the method then
		// returns an empty GroupInfoListData.
		XmlPullParser parser = Xml.newPullParser();
		GroupInfoListData allGroupInfo = new GroupInfoListData();
		ArrayList<GroupInfo> list = new ArrayList<GroupInfo>();
		try {
			InputStream in = new ByteArrayInputStream(xml.getBytes("utf-8"));
			parser.setInput(in, "utf-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						String eleName = parser.getName();
						// 自己所在的群组信息
						if ("group_info".equals(eleName)) {
							GroupInfo parseGroupInfo = parseGroupInfo(parser);
							list.add(parseGroupInfo);
						} else if ("groups".equals(eleName)) {
							// 总个数
							String total = parser.getAttributeValue("", "total");
							// 返回的个数
							String current = parser.getAttributeValue("", "current");

							// total and current are stored as the raw attribute strings without
							// parsing, so a missing attribute stores null.
							allGroupInfo.setCurrent(current);
							allGroupInfo.setTotal(total);
						} else if ("update_time".equals(eleName)) {
							allGroupInfo.setUpdateTime(parser.nextText());
						}
						break;
					case XmlPullParser.END_TAG:
						// The collected list is attached only when </groups> is reached. A failure
						// before that point leaves the result list unset, while total, current and
						// update time may already be filled.
						if ("groups".equals(parser.getName())) {
							allGroupInfo.setResultList(list);
						}
						break;
				}
				eventType = parser.next();
			}
			return allGroupInfo;
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("Other", "pull " + e.getMessage());
		}
		return allGroupInfo;

	}

	/**
	 * 获取单个我所加入的群组消息
	 *
	 * @param iq
	 * @return
	 */
	public static GroupInfo getSingleGroupInfo(IQ iq) {
		XmlPullParser parser = Xml.newPullParser();
		// There is no empty-XML check here; a null child XML throws inside the try and the method
		// returns null.
		String xml = iq.getChildElementXML();
		GroupInfo parseGroupInfo = null;
		try {
			InputStream in = new ByteArrayInputStream(xml.getBytes("utf-8"));
			parser.setInput(in, "utf-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						String eleName = parser.getName();
						// 自己所在的群组信息
						if ("group_info".equals(eleName)) {
							parseGroupInfo = parseGroupInfo(parser);

						}
						break;
					case XmlPullParser.END_TAG:
						break;
				}
				eventType = parser.next();
			}
			return parseGroupInfo;
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("Other", "pull " + e.getMessage());
		}
		return parseGroupInfo;

	}

	/**
	 * Takes the M attribute of the last jid element, with "&amp;" restored. If no jid element
	 * appears, the method returns "".
	 */
	public static String getMood(IQ iq) {
		XmlPullParser parser = Xml.newPullParser();
		String xml = iq.getChildElementXML();
		String mood = "";
		try {
			InputStream in = new ByteArrayInputStream(xml.getBytes("utf-8"));
			parser.setInput(in, "utf-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_TAG:
						String eleName = parser.getName();
						if ("jid".equals(eleName)) {
							mood = restoreXML(parser.getAttributeValue("", "M"));
						}
						break;
				}
				eventType = parser.next();
			}
			return mood;
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("Other", "getMood " + e.getMessage());
		}
		return mood;
	}

	/**
	 * 读取群组内的成员信息
	 *
	 * @param iq
	 * @return
	 */

	public static GroupMemberListData getGroupMembers(IQ iq) {
		XmlPullParser parser = Xml.newPullParser();
		String xml = iq.getChildElementXML();
		// The result stays null until a groups_members element opens, so a reply without that
		// element returns null.
		GroupMemberListData groupListData = null;
		ArrayList<GroupMemberInfo> memberList = new ArrayList<GroupMemberInfo>();
		String total = null, current = null, updateTime = null;
		GroupInfo groupInfo = null;
		try {
			InputStream in = new ByteArrayInputStream(xml.getBytes("utf-8"));
			parser.setInput(in, "utf-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						String eleName = parser.getName();
						// total and current come from the groups_members attributes but are only
						// copied into the result at its end tag.
						if ("groups_members".equals(eleName)) {
							groupListData = new GroupMemberListData();
							total = parser.getAttributeValue("", "total");
							current = parser.getAttributeValue("", "current");

						} else if ("jid".equals(eleName)) {
							// Each jid element becomes a member whose group id is the IQ's from
							// address, with J, N and USE attributes as jid, name and status.
							GroupMemberInfo groupMemberInfo = new GroupMemberInfo();
							groupMemberInfo.setGroupId(iq.getFrom());
							groupMemberInfo.setJid(parser.getAttributeValue("", "J"));
							groupMemberInfo.setName(parser.getAttributeValue("", "N"));
							groupMemberInfo.setStatus(parser.getAttributeValue("", "USE"));
							memberList.add(groupMemberInfo);
						} else if ("update_time".equals(eleName)) {
							updateTime = parser.nextText();
						} else if ("group_info".equals(eleName)) {
							// This group_info reads N, M and T, unlike the NA, NI and T attributes
							// that parseGroupInfo uses. T is parsed only when it is non-empty, so
							// a missing type leaves the GroupInfo default.
							groupInfo = new GroupInfo();
							groupInfo.setGroupName(parser.getAttributeValue("", "N"));
							groupInfo.setGroupMasterJid(parser.getAttributeValue("", "M"));
							String type = parser.getAttributeValue("", "T");
							if (!TextUtils.isEmpty(type)) {
								groupInfo.setGroupType(Integer.parseInt(type));
							}
							groupInfo.setGroupId(iq.getFrom());

						}
						break;
					case XmlPullParser.END_TAG:
						// All collected values are attached at </groups_members>, including an
						// update_time or group_info that appeared anywhere earlier in the
						// document.
						if ("groups_members".equals(parser.getName())) {
							groupListData.setCurrent(current);
							groupListData.setTotal(total);
							groupListData.setUpdateTime(updateTime);
							groupListData.setGroupInfo(groupInfo);
							groupListData.setGroupMemberList(memberList);
						}
						break;
				}
				eventType = parser.next();
			}
			return groupListData;
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("Other", "GroupMemberListData " + e.getMessage());
		}
		return groupListData;
	}

	public static ArrayList<RecentContacts> readNewXML(IQ iq) {
		ArrayList<RecentContacts> list = null;
		String xml = iq.getChildElementXML();
		if (!StringUtils.isEmpty(xml)) {
			XmlPullParser parser = Xml.newPullParser();
			try {
				InputStream in = new ByteArrayInputStream(xml.getBytes("utf-8"));
				parser.setInput(in, "utf-8");
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							String eleName = parser.getName();
							if ("totalnum".equals(eleName)) {
								// The total is stored globally as the raw text. This check is
								// deliberately not part of the else-if chain below, so it runs for
								// every start tag.
								AppContext.TOTAL_CONTACTS_NUMBER = parser.nextText();
							}
							if ("messages".equals(eleName)) {
								list = new ArrayList<RecentContacts>();
							} else if ("message".equals(eleName)) {
								// parserMessageToContact consumes events up to the matching
								// </message>, so this loop resumes after the whole message. A
								// contact is kept only once a "messages" element has created the
								// list.
								RecentContacts contact = parserMessageToContact(parser);
								if (list != null) {
									list.add(contact);
								}
							}
							break;
						case XmlPullParser.END_TAG:
							break;
					}
					eventType = parser.next();

				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("im", "readNewXML error " + e.getMessage());
			}

			// Sorting with Recentcomparator also runs after a partial parse, on whatever contacts
			// were collected before the exception.
			if (list != null) {
				Collections.sort(list, new Recentcomparator());
			}
		}
		return list;
	}

	private static RecentContacts parserMessageToContact(XmlPullParser parser) {
		boolean flag = false;
		RecentContacts contact = new RecentContacts();
		String from = parser.getAttributeValue("", "from");
		String to = parser.getAttributeValue("", "to");
		String time = parser.getAttributeValue("", "timestamp");
		String chatType = parser.getAttributeValue("", "type");
		contact.setFrom(from);
		contact.setTo(to);
		contact.setTimestamp(time);
		contact.setMsgType(chatType);
		// Resources are stripped so that from and to compare as bare jids; the unstripped values
		// were already stored on the contact above.
		from = deleteSuffix(from);
		to = deleteSuffix(to);
		// AppContext.JID must contain a "/", otherwise this substring throws. The same holds if
		// from or to is missing, because the check below calls contains on it. Neither case is
		// inside the loop's try, so the exception ends readNewXML's whole parse.
		String myJid = AppContext.JID.substring(0, AppContext.JID.lastIndexOf("/"));// 自己的jid

		// to或from中包含 @group则说明是群聊信息，否则是个人信息
		if (to.contains("@group")) { // this is group type
			contact.setBare(to);
			contact.setType(TYPE_GROUP);
		} else if (from.contains("@group")) {

			contact.setBare(from);
			contact.setType(TYPE_GROUP);
		} else {
			contact.setType(TYPE_CHAT);
			if (myJid.equals(from)) {
				// 发送的消息需要根据To的jid来判断是哪一个会话
				contact.setBare(to);
			} else {
				// 接收的消息需要根据From的jid来判断是哪一个会话
				contact.setBare(from);
			}
		}
		// Reads events until </message>. The microtalk, filetrans and image helpers are called
		// with a null message only to skip their children, so that the "name" or "id" inside a
		// filetrans cannot overwrite the contact's own fields.
		while (!flag) {
			try {
				int eventType = parser.next();
				switch (eventType) {
					case XmlPullParser.START_TAG:
						String eleName = parser.getName();
						if ("name".equals(eleName)) {
							contact.setName(restoreXML(parser.nextText()));
						} else if ("body".equals(eleName)) {
							contact.setBody(parser.nextText());
						} else if ("toname".equals(eleName)) {
							contact.setToname(restoreXML(parser.nextText()));
						} else if ("count".equals(eleName)) {
							contact.setCount(parser.nextText());
						} else if ("groupname".equals(eleName)) {
							contact.setGroupname(restoreXML(parser.nextText()));
						} else if ("type".equals(eleName)) {
							// A nested "type" element is only logged; the message type comes from
							// the attribute or from the nested-element branches below.
							Log.d("readNewXML", "readNewXML type " + parser.nextText());
						} else if ("microtalk".equals(eleName)) {
							contact.setMsgType(TYPE_MICROTALK);
							parseMicrotalk(parser, null);
						} else if ("filetrans".equals(eleName)) {
							contact.setMsgType(TYPE_FILETRANS);
							parseFileTrans(parser, null, false);
						} else if ("image".equals(eleName)) {
							contact.setMsgType(TYPE_IMAGE);
							parseImage(parser, null);
						} else if ("vcard".equals(eleName)) {
							contact.setMsgType(TYPE_VCARD);
						}
						break;
					case XmlPullParser.END_TAG:
						if (parser.getName().equals("message")) {
							flag = true;
						}
						break;
				}

			} catch (Exception e) {
				// An exception is logged and the loop continues with the next event. Only a
				// </message> end tag sets flag and ends the loop.
				Log.e("im", "parserMessage error " + e.getMessage());
				e.printStackTrace();
			}
		}
		return contact;
	}

	/**
	 * 解析的逻辑
	 *
	 * @param iq
	 * @return
	 */
	public static ArrayList<ChatMessage> readNewMessage(IQ iq) {
		ArrayList<ChatMessage> list = null;
		String xml = iq.getChildElementXML();
		if (!StringUtils.isEmpty(xml)) {
			XmlPullParser parser = Xml.newPullParser();
			try {
				InputStream in = new ByteArrayInputStream(xml.getBytes("utf-8"));
				parser.setInput(in, "utf-8");
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							String eleName = parser.getName();
							// The total is parsed as an int. A null text gives 0, and non-numeric
							// text throws and stops the whole parse in the outer catch.
							if ("totalnum".equals(eleName)) {
								String num = parser.nextText();
								AppContext.TOTAL_CHAT_NUMBER = num == null ? 0 : Integer.parseInt(num);
							}
							if ("messages".equals(eleName)) {
								list = new ArrayList<ChatMessage>();
							} else if ("message".equals(eleName)) {

								// parserMessage consumes the message through its end tag. A
								// "message" element before any "messages" element leaves list
								// null, and the add then throws into the outer catch.
								ChatMessage msg = parserMessage(parser);
								list.add(msg);
							}
							break;
						case XmlPullParser.END_TAG:
							break;
					}
					eventType = parser.next();

				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("im", "readNewXML error " + e.getMessage());
			}
		}
		// The returned list is never null; it is empty when nothing was parsed or when no message
		// had a usable timestamp.
		ArrayList<ChatMessage> result = new ArrayList<ChatMessage>();
		if (list != null && list.size() > 0) {
			// Messages are put in Mycomparator order before the time labels are assigned, because
			// each label depends on the previous kept message.
			Collections.sort(list, new Mycomparator());
			//时间数据设置：与上一条相隔超过interval分钟才显示时间
			int interval = 1;
			Long lastTime = null;
			for (int i = 0; i < list.size(); i++) {
				ChatMessage msg=list.get(i);
				// Messages whose timestamp is null or 19 characters or shorter are left out of the
				// result entirely, not just left without a label.
				if (msg.getTimestamp() != null && msg.getTimestamp().length() > 19) {
					// Whole minutes are truncated by integer division before they are compared
					// with interval. So a gap of 119 s counts as 1 and gets no label, while 120 s
					// counts as 2 and gets one. lastTime moves on with every kept message, so each
					// gap is measured from the previous kept message, not from the last labelled
					// one.
					if ((lastTime != null && (int) ((msg.getLongTime() - lastTime) / 60000) > interval) || i == 0) {
						// The first 19 characters, date and time to the second in ISO form with a
						// "T" separator, become a space-separated string that fits the yyyy-MM-dd
						// HH:mm:ss pattern.
						String time = msg.getTimestamp().substring(0, 19); // UTC数据
						time = time.replaceAll("T", " ");
						Date date = DateUtil.parseDateFormat(time, "yyyy-MM-dd HH:mm:ss");
						// The label is formatted relative to the current time by DateUtil; the
						// first kept message (i == 0) always gets one.
						msg.setDateString(DateUtil.getDateFotSample(new Date(), date));
						lastTime=msg.getLongTime();
					}else {
						// A null date string means no time label is shown above this message.
						msg.setDateString(null);
						lastTime=msg.getLongTime();
					}
					result.add(msg);
				}
			}
			return result;
		}

		return result;
	}

	/**
	 * Builds one ChatMessage from the message start tag the parser is on, then consumes its
	 * children up to </message>. Attributes must be read first, before next() moves the parser.
	 */
	private static ChatMessage parserMessage(XmlPullParser parser) {
		boolean flag = false;
		ChatMessage msg = new ChatMessage();
		String from = parser.getAttributeValue("", "from");
		String to = parser.getAttributeValue("", "to");
		String time = parser.getAttributeValue("", "timestamp");
		String type = parser.getAttributeValue("", "type");
		msg.setFrom(from);
		msg.setTo(to);
		msg.setTimestamp(time);
		msg.setType(type);

		from = deleteSuffix(from);
		to = deleteSuffix(to);
		// The message jid is always the sender's bare address, even for messages this user sent.
		msg.setJid(from); // 发送者JID

		// Like parserMessageToContact, this needs AppContext.JID to contain a "/" and needs the
		// from attribute to be present. Otherwise the exception escapes to readNewMessage's outer
		// catch.
		String myJid = AppContext.JID.substring(0, AppContext.JID.lastIndexOf("/"));

		boolean isSend = myJid.equals(from);//是否自己发送的消息
		// Direction codes come in pairs, the odd value for sent and the even value for received:
		// 1/0 for text, 3/2 for image, 5/4 for file, 7/6 for video, 9/8 for voice, 11/10 for card.
		// The type attribute sets a first value, and nested elements below may replace it.
		msg.setDirection(isSend ? 1 : 0);

		if (TYPE_MICROTALK.equals(type)) { // 微语音
			msg.setDirection(isSend ? 9 : 8);
		} else if (TYPE_GROUP.equals(type)) { // 群组聊天

		} else if (TYPE_FILETRANS.equals(type)) {
			// 文件传输
			msg.setDirection(isSend ? 5 : 4);
		} else if (TYPE_IMAGE.equals(type)) { // 图片
			msg.setDirection(isSend ? 3 : 2);
		}

		while (!flag) {
			try {
				int event = parser.next();
				switch (event) {
					case XmlPullParser.START_TAG:
						String eleName = parser.getName();
						if ("name".equals(eleName)) {
							msg.setName(restoreXML(parser.nextText()));
						} else if ("body".equals(eleName)) {
							msg.setBody(parser.nextText());
						} else if ("toname".equals(eleName)) {
							msg.setToname(restoreXML(parser.nextText()));
						} else if ("count".equals(eleName)) {
							msg.setCount(parser.nextText());
						} else if ("groupname".equals(eleName)) {
							msg.setGroupname(restoreXML(parser.nextText()));
						} else if ("type".equals(eleName)) {
							Log.d("readNewXML", "readNewXML type " + parser.nextText());
						} else if ("microtalk".equals(eleName)) {
							msg.setType(TYPE_MICROTALK);
							parseMicrotalk(parser, msg);
						} else if ("filetrans".equals(eleName)) {
							msg.setType(TYPE_FILETRANS);
							// isSend is passed on so that parseFileTrans can choose between the
							// file pair and the video pair from the file name.
							parseFileTrans(parser, msg, isSend);
						} else if ("image".equals(eleName)) {
							msg.setType(TYPE_IMAGE);
							parseImage(parser, msg);
						} else if ("vcard".equals(eleName)) {
							msg.setType(TYPE_VCARD);
							// A vcard child always overrides the direction with the card pair,
							// whatever the type attribute said.
							msg.setDirection(isSend ? 11 : 10);
							parseVCard(parser, msg);
						}
						break;
					case XmlPullParser.END_TAG:
						if (parser.getName().equals("message"))
							flag = true;
						break;
				}

			} catch (Exception e) {
				// Errors inside the loop are logged and reading continues; the loop ends only on a
				// </message> end tag.
				Log.e("im", "parserMessage error " + e.getMessage());
				e.printStackTrace();
			}
		}
		return msg;
	}

	/**
	 * Consumes events through </image>, copying the id and id_thumbnail texts when a message is
	 * given. With a null message it only skips the image's children.
	 */
	private static void parseImage(XmlPullParser parser, ChatMessage msg) {
		boolean flag = false;
		while (!flag) {
			try {
				int event = parser.next();
				switch (event) {
					case XmlPullParser.START_TAG:
						String eleName = parser.getName();
						if (msg != null) {
							if ("id".equals(eleName)) {
								msg.setPicId(parser.nextText());
							} else if ("id_thumbnail".equals(eleName)) {
								msg.setPicThumbid(parser.nextText());
							}
						}
						break;
					case XmlPullParser.END_TAG:
						if (parser.getName().equals("image"))
							flag = true;
						break;
				}

			} catch (Exception e) {
				Log.e("im", "parseImage error " + e.getMessage());
				e.printStackTrace();
			}
		}

	}

	/**
	 * Collects the card's fields into a VCardInfo and stores it on the message as a JSON string
	 * when </vcard> is reached.
	 */
	private static void parseVCard(XmlPullParser parser, ChatMessage msg) {
		boolean flag = false;
		VCardInfo vcardInfo = new VCardInfo();
		while (!flag) {
			try {
				int event = parser.next();
				switch (event) {
					case XmlPullParser.START_TAG:
						String eleName = parser.getName();
						if (msg != null) {
							// The text is read before the name is checked, so every child's text
							// is consumed, including unknown ones. A missing text is stored as ""
							// rather than null.
							String info = parser.nextText();
							if (info == null) {
								info = "";
							}
							if ("N".equals(eleName)) {
								vcardInfo.setCardName(info);
							} else if ("MT".equals(eleName)) {
								vcardInfo.setMobilePhone(info);
							} else if ("IPH".equals(eleName)) {
								vcardInfo.setIphone(info);
							} else if ("AD".equals(eleName)) {
								vcardInfo.setHomePhone(info);
							} else if ("WK".equals(eleName)) {
								vcardInfo.setWorkPhone(info);
							} else if ("HE".equals(eleName)) {
								vcardInfo.setHostPhone(info);
							} else if ("ADF".equals(eleName)) {
								vcardInfo.setHomeFax(info);
							} else if ("WKF".equals(eleName)) {
								vcardInfo.setWorkFax(info);
							} else if ("OTF".equals(eleName)) {
								vcardInfo.setOtherFax(info);
							} else if ("PG".equals(eleName)) {
								vcardInfo.setPager(info);
							} else if ("OT".equals(eleName)) {
								vcardInfo.setOtherPhone(info);
							} else if ("ADE".equals(eleName)) {
								vcardInfo.setHomeEmail(info);
							} else if ("WKE".equals(eleName)) {
								vcardInfo.setWorkEmail(info);
							} else if ("OTE".equals(eleName)) {
								vcardInfo.setOtherEmail(info);
							}
						}
						break;
					case XmlPullParser.END_TAG:
						if ("vcard".equals(parser.getName())) {
							// The card is serialized only here, so a parse that never reaches
							// </vcard> leaves the message's card info unset.
							msg.setVcardInfo(JSON.toJSONString(vcardInfo));
							flag = true;
						}
						break;
				}

			} catch (Exception e) {
				Log.e("im", "parseImage error " + e.getMessage());
				e.printStackTrace();
			}
		}

	}

	/**
	 * Consumes events through </filetrans>, filling file id, name and size when a message is
	 * given; with null it only skips the children.
	 */
	private static void parseFileTrans(XmlPullParser parser, ChatMessage msg, boolean isSend) {
		boolean flag = false;
		while (!flag) {
			try {
				int event = parser.next();
				switch (event) {
					case XmlPullParser.START_TAG:
						String eleName = parser.getName();
						if (msg != null) {
							if ("id".equals(eleName)) {
								msg.setFileId(parser.nextText());
							} else if ("name".equals(eleName)) {
								String filename = parser.nextText();
								msg.setFileName(filename);
								// The extension check ignores case: "Clip.MP4" picks the video
								// pair (7 sent, 6 received), while "notes.pdf" picks the file pair
								// (5/4). This overrides whatever direction the type attribute set.
								if (filename.toLowerCase().endsWith(".mov") || filename.toLowerCase().endsWith(".mp4")) {
									msg.setDirection(isSend ? 7 : 6);
								} else {
									msg.setDirection(isSend ? 5 : 4);
								}
							} else if ("size".equals(eleName)) {
								// The size text must be a number for parseDouble. Non-numeric text
								// throws, is logged, and the loop moves on to the next event with
								// no size set.
								msg.setFileSize(FileUtil.getFileSizebyk(Double.parseDouble(parser.nextText())));
							}
						}
						break;
					case XmlPullParser.END_TAG:
						if (parser.getName().equals("filetrans"))
							flag = true;
						break;
				}

			} catch (Exception e) {
				Log.e("im", "parseFileTrans error " + e.getMessage());
				e.printStackTrace();
			}
		}

	}

	/**
	 * Consumes events through </microtalk>, keeping the voice clip's id and size as text when a
	 * message is given.
	 */
	private static void parseMicrotalk(XmlPullParser parser, ChatMessage msg) {
		boolean flag = false;
		while (!flag) {
			try {
				int event = parser.next();
				switch (event) {
					case XmlPullParser.START_TAG:
						String eleName = parser.getName();
						if (msg != null) {
							if ("id".equals(eleName)) {
								msg.setTalkid(parser.nextText());
							} else if ("size".equals(eleName)) {
								msg.setSize(parser.nextText());
							}
						}
						break;
					case XmlPullParser.END_TAG:
						if (parser.getName().equals("microtalk"))
							flag = true;
						break;
				}

			} catch (Exception e) {
				Log.e("im", "parseMicrotalk error " + e.getMessage());
				e.printStackTrace();
			}
		}

	}

	/**
	 * Xmpp Message数据解析成 ChatMessage
	 *
	 * @param message
	 * @return
	 */
	public static ChatMessage readNewOneMessage(Message message) {
		// Works from a Smack Message object rather than pull-parsed XML. It returns null only for
		// a null message.
		Log.d("message", "message="+(message == null ? null : message.toXML()));
		ChatMessage msg = null;
		if (message != null) {
			String id = message.getPacketID();
			msg = new ChatMessage();
			String from = message.getFrom();
			String to = message.getTo();
			msg.setFrom(from);
			msg.setTo(to);
			// getType() must be non-null here. The enum name is stored as the type and later
			// compared with the group-operation type names.
			String type = message.getType().name();
			msg.setType(type);
			// parseBareAddress drops the resource, so "u@host/phone" becomes "u@host". The jid is
			// set only when a from address exists.
			String fromValue = org.jivesoftware.smack.util.StringUtils.parseBareAddress(from);
			if (!StringUtils.isEmpty(from)) {
				msg.setJid(fromValue); // 发送者JID
			}

			String myJid = org.jivesoftware.smack.util.StringUtils.parseBareAddress(AppContext.JID);
			// Both sides are bare addresses, so a different resource on the same account still
			// counts as sent. A packet without a sender is neither sent nor keyed to a contact.
			boolean isSend = fromValue != null && fromValue.equals(myJid);//是否是自己发送的消息
			// The conversation key comes from RecentContactUtils using this user's jid and both
			// addresses; a packet without a from address gets "".
			String bare = from == null ? "" : RecentContactUtils.getInstance().getBare(AppContext.JID, from, to);

			msg.setBare(bare);
			// The extension element named "extension" with an empty namespace carries the display
			// names, the server timestamp and the real sender.
			PacketExtension extension = message.getExtension("extension", "");
			if (extension != null && extension instanceof DefaultPacketExtension) {
				DefaultPacketExtension extensionInfo = (DefaultPacketExtension) extension;
				String groupName = extensionInfo.getValue("groupname");
				msg.setGroupname(groupName);
				String name = extensionInfo.getValue("name");
				msg.setName(name);
				msg.setToname(extensionInfo.getValue("toname"));
				String timestamp = extensionInfo.getValue("timestamp");
				//若时间数据为空，则用当前时间作为时间数据
				msg.setTimestamp(TextUtils.isEmpty(timestamp) ? DateUtil.getUTCDate() : timestamp);
				// isHaveTime records whether the server supplied the timestamp, as opposed to the
				// local UTC time filled in above.
				msg.isHaveTime = !StringUtils.isEmpty(timestamp);
				// When present, user replaces the sender jid. Whenever this user's bare jid is
				// known, the sent/received decision is also redone against user instead of the
				// packet's from address.
				String user = extensionInfo.getValue("user");
				if (user != null) {
					msg.setJid(user);
					if (!StringUtils.isBlank(myJid)) {
						isSend = user.equals(myJid);
					}
				}
			}

			// add group, exit group, kitout group, destroy group 等群组操作类型的消息直接返回
			if (Message.Type.add_group.name().equals(type)
					|| Message.Type.exit_group.name().equals(type)
					|| Message.Type.kitout_group.name().equals(type)
					|| Message.Type.destroy_group.name().equals(type)
					|| Message.Type.no_tip_add_group.name().equals(type)
					|| Message.Type.no_tip_kitout_group.name().equals(type)
					|| Message.Type.no_tip_destroy_group.name().equals(type)) {
				// For these group-operation types the message is returned before any direction is
				// set or any body or attachment is read.
				return msg;
			}

			// Plain messages use 1 for sent and 0 for received; the packet-id prefixes and
			// extensions below may replace this.
			msg.setDirection(isSend ? 1 : 0);

			if (id != null) {
				// Packet-id prefixes are matched without regard to case, so "FileTrans_12" becomes
				// a filetrans with the video pair 7/6. The filetrans extension block further down
				// can narrow that to the file pair 5/4 from the file name.
				if (id.toLowerCase().startsWith("microtalk")) {
					msg.setDirection(isSend ? 9 : 8);
					msg.setType(TYPE_MICROTALK);
				} else if (id.toLowerCase().startsWith("filetrans")) {
					msg.setDirection(isSend ? 7 : 6);
					msg.setType(TYPE_FILETRANS);
				} else if (id.toLowerCase().startsWith("image")) {
					msg.setDirection(isSend ? 3 : 2);
					msg.setType(TYPE_IMAGE);
				}
			}
			String body = message.getBody();
			if (!StringUtils.isEmpty(body)) {
				msg.setBody(body); // 消息主体
			}

			// The extension blocks run in a fixed order: microtalk, filetrans, image, vcardlist.
			// Each match overwrites the type and direction, so if a packet carried several, the
			// last matching block would decide.
			PacketExtension xmlExt = message.getExtension("microtalk", TYPE_MICROTALK);
			if (xmlExt != null && xmlExt instanceof DefaultPacketExtension) {
				DefaultPacketExtension extensionInfo = (DefaultPacketExtension) xmlExt;
				String talkid = extensionInfo.getValue("id");
				msg.setTalkid(talkid);
				String talkSize = extensionInfo.getValue("size");
				msg.setSize(talkSize);
				msg.setDirection(isSend ? 9 : 8);
				msg.setType(TYPE_MICROTALK);
			}

			xmlExt = message.getExtension(TYPE_FILETRANS, TYPE_FILETRANS);
			if (xmlExt != null && xmlExt instanceof DefaultPacketExtension) {
				DefaultPacketExtension extensionInfo = (DefaultPacketExtension) xmlExt;
				String fileId = extensionInfo.getValue("id");
				msg.setFileId(fileId);
				String fileName = extensionInfo.getValue("name");
				msg.setFileName(fileName);
				// Unlike parseFileTrans, a missing name is tolerated here and then counts as an
				// ordinary file (5/4).
				if (fileName != null && (fileName.toLowerCase().endsWith(".mov") || fileName.toLowerCase().endsWith(".mp4"))) {
					msg.setDirection(isSend ? 7 : 6);
				} else {
					msg.setDirection(isSend ? 5 : 4);
				}

				String size = extensionInfo.getValue("size");
				if (size != null && size.length() > 0) {
					// Read with parseDouble, as parseFileTrans reads the same field.
					msg.setFileSize(FileUtil.getFileSizebyk(Double.parseDouble(size)));
				}

				msg.setType(TYPE_FILETRANS);
			}

			xmlExt = message.getExtension(TYPE_IMAGE, TYPE_IMAGE);
			if (xmlExt != null && xmlExt instanceof DefaultPacketExtension) {
				DefaultPacketExtension extensionInfo = (DefaultPacketExtension) xmlExt;
				String picId = extensionInfo.getValue("id");
				msg.setPicId(picId);
				picId = extensionInfo.getValue("id_thumbnail");
				msg.setPicThumbid(picId);
				msg.setDirection(isSend ? 3 : 2);
				msg.setType(TYPE_IMAGE);
			}
			// A card arrives in the "vcardlist" extension, but the message type is set to
			// TYPE_VCARD, the same type the history parser uses.
			xmlExt = message.getExtension("vcardlist", TYPE_VCARD_LIST);
			if (xmlExt != null && xmlExt instanceof DefaultPacketExtension) {
				DefaultPacketExtension extensionInfo = (DefaultPacketExtension) xmlExt;
				msg.setDirection(isSend ? 11 : 10);
				msg.setType(TYPE_VCARD);

				VCardInfo vCardInfo = new VCardInfo();
				vCardInfo.setCardName(extensionInfo.getValue("N"));
				vCardInfo.setMobilePhone(extensionInfo.getValue("MT"));
				vCardInfo.setIphone(extensionInfo.getValue("IPH"));
				vCardInfo.setHomePhone(extensionInfo.getValue("AD"));
				vCardInfo.setWorkPhone(extensionInfo.getValue("WK"));
				vCardInfo.setHostPhone(extensionInfo.getValue("HE"));
				vCardInfo.setHomeFax(extensionInfo.getValue("ADF"));
				vCardInfo.setWorkFax(extensionInfo.getValue("WKF"));
				vCardInfo.setOtherFax(extensionInfo.getValue("OTF"));
				vCardInfo.setPager(extensionInfo.getValue("PG"));
				vCardInfo.setOtherPhone(extensionInfo.getValue("OT"));
				vCardInfo.setHomeEmail(extensionInfo.getValue("ADE"));
				vCardInfo.setWorkEmail(extensionInfo.getValue("WKE"));
				vCardInfo.setOtherEmail(extensionInfo.getValue("OTE"));
				try {
					// The card is stored as a JSON string.
					msg.setVcardInfo(JSON.toJSONString(vCardInfo));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return msg;
	}

	/**
	 * 解析获取到新建群成员的jid和memberid
	 * [0] jid, [1] memberid
	 *
	 * @param iq
	 * @return
	 */
	public static String[] getNewMemberid(IQ iq) {
		String xml = iq.getChildElementXML();
		String jidAndMemberid[] = new String[2];
		if (!StringUtils.isEmpty(xml)) {
			XmlPullParser parser = Xml.newPullParser();
			try {
				InputStream in = new ByteArrayInputStream(xml.getBytes("utf-8"));
				parser.setInput(in, "utf-8");
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
						case XmlPullParser.START_TAG:
							String eleName = parser.getName();
							if ("jid".equals(eleName)) {
								jidAndMemberid[0] = parser.getAttributeValue("", "J");
								jidAndMemberid[1] = parser.getAttributeValue("", "I");
							}
							break;
					}
					eventType = parser.next();

				}
				return jidAndMemberid;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("im", "getNewMemberid error " + e.getMessage());
			}
		}
		return jidAndMemberid;
	}

	/**
	 * 返回一个成员
	 *
	 * @param iq
	 * @return
	 */

	public static UserMember getNewOneMemberid(IQ iq) {
		String xml = iq.getChildElementXML();
		UserMember user = null;
		if (!StringUtils.isEmpty(xml)) {
			XmlPullParser parser = Xml.newPullParser();
			try {
				InputStream in = new ByteArrayInputStream(xml.getBytes("utf-8"));
				parser.setInput(in, "utf-8");
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							String eleName = parser.getName();
							if ("jid".equals(eleName)) {
								// A new UserMember is made for each jid element, so the last one
								// is returned; with none the result is null.
								user = new UserMember();
								user.setJidj(parser.getAttributeValue("", "J"));
								user.setJidi(parser.getAttributeValue("", "I"));
								user.setJidm(parser.getAttributeValue("", "M"));
								user.setJidn(parser.getAttributeValue("", "N"));
								String jidh = parser.getAttributeValue("", "H");
								user.setJidh(restoreXML(jidh));
								AppContext.memberidMap.put(parser.getAttributeValue("", "J"), parser.getAttributeValue("", "I"));
							}
							break;
						case XmlPullParser.END_TAG:
							break;
					}
					eventType = parser.next();
				}
				return user;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("im", "getNewJid error " + e.getMessage());
			}
		}
		return user;

	}

	/**
	 * 获取URL
	 *
	 * @param xml
	 * @return
	 */
	public static String getImageUrl(String xml) {
		// Returns the H attribute of the last jid element with "&amp;" restored, or null when the
		// XML has no jid element. A parse error is logged together with the XML.
		String result = null;
		XmlPullParser parser = Xml.newPullParser();
		try {
			InputStream in = new ByteArrayInputStream(xml.getBytes("utf-8"));
			parser.setInput(in, "utf-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_TAG:
						String eleName = parser.getName();
						if ("jid".equals(eleName)) {
							String imageUrl = parser.getAttributeValue("", "H");
							result = restoreXML(imageUrl);
							Log.e("im", "result=" + result);

						}
						break;
				}
				eventType = parser.next();

			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("im", "getImageUrl error=" + e.getMessage() + ",xml=" + xml);
		}
		return result;
	}

	/**
	 * 获取自己的名字
	 *
	 * @param iq
	 * @return
	 */
	public static String getMyName(IQ iq) {
		// There is no empty-XML check; a null child XML throws inside the try and the method
		// returns "". A jid element without an N attribute yields null.
		String xmlFile = iq.getChildElementXML();
		String myName = "";
		XmlPullParser parser = Xml.newPullParser();
		try {
			InputStream in = new ByteArrayInputStream(xmlFile.getBytes("utf-8"));
			parser.setInput(in, "utf-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {

					case XmlPullParser.START_TAG:
						String eleName = parser.getName();
						if ("jid".equals(eleName)) {
							myName = parser.getAttributeValue("", "N");
							Log.d("im", "myName=" + myName);

						}
						break;

				}
				eventType = parser.next();

			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("im", "getMyName error=" + e.getMessage() + ",xml=" + xmlFile);
		}
		return myName;
	}

	/**
	 * 获取jid
	 *
	 * @param iq
	 * @return jid
	 */
	public static String getNewJid(IQ iq) {
		String xml = iq.getChildElementXML();
		String jid = null;
		if (!StringUtils.isEmpty(xml)) {
			XmlPullParser parser = Xml.newPullParser();
			try {
				InputStream in = new ByteArrayInputStream(xml.getBytes("utf-8"));
				parser.setInput(in, "utf-8");
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
						case XmlPullParser.START_TAG:
							String eleName = parser.getName();
							// The text of the last jid element wins; null when the XML is empty or
							// no jid element is present.
							if ("jid".equals(eleName)) {

								jid = parser.nextText();
							}
							break;
					}
					eventType = parser.next();

				}
				return jid;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("im", "getNewJid error " + e.getMessage());
			}
		}
		return jid;

	}

	public static Microtalk getNewMicrotalk(IQ iq) {
		String xml = iq.getChildElementXML();
		Microtalk microtalk = null;
		if (!StringUtils.isEmpty(xml)) {
			// The Microtalk is created before parsing, so any non-empty reply returns an object,
			// possibly with fields left unset after a parse error. The two URLs have "&amp;"
			// restored.
			microtalk = new Microtalk();
			XmlPullParser parser = Xml.newPullParser();
			try {
				InputStream in = new ByteArrayInputStream(xml.getBytes("utf-8"));
				parser.setInput(in, "utf-8");
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
						case XmlPullParser.START_TAG:
							String eleName = parser.getName();
							if ("id".equals(eleName)) {
								String id = parser.nextText();
								microtalk.setId(id);
							} else if ("uploadurl".equals(eleName)) {
								String uploadUrl = parser.nextText();

								microtalk.setUploadUrl(restoreXML(uploadUrl));
							} else if ("downloadurl".equals(eleName)) {
								String downloadUrl = parser.nextText();
								microtalk.setDownloadUrl(restoreXML(downloadUrl));
							}
							break;
					}
					eventType = parser.next();

				}
				return microtalk;
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("im", "pull " + e.getMessage());
			}
		}

		return microtalk;
	}

	public static Filetrans getNewFiletrans(IQ iq) {
		String xml = iq.getChildElementXML();
		Filetrans filetrans = null;
		if (!StringUtils.isEmpty(xml)) {
			// As with getNewMicrotalk, a non-empty reply always returns an object. id_1 and
			// uploadurl_1 describe the thumbnail, and only the URL fields go through restoreXML.
			filetrans = new Filetrans();
			XmlPullParser parser = Xml.newPullParser();
			try {
				InputStream in = new ByteArrayInputStream(xml.getBytes("utf-8"));
				parser.setInput(in, "utf-8");
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
						case XmlPullParser.START_TAG:
							String eleName = parser.getName();
							if ("id".equals(eleName)) {
								String id = parser.nextText();
								filetrans.setId(id);
							} else if ("uploadurl".equals(eleName)) {
								String uploadUrl = parser.nextText();

								filetrans.setUploadUrl(restoreXML(uploadUrl));
							} else if ("downloadurl".equals(eleName)) {
								String downloadUrl = parser.nextText();
								filetrans.setDownloadUrl(restoreXML(downloadUrl));
							} else if ("name".equals(eleName)) {
								String name = parser.nextText();
								filetrans.setName(name);
							} else if ("size".equals(eleName)) {
								String size = parser.nextText();
								filetrans.setSize(size);
							} else if ("date".equals(eleName)) {
								String date = parser.nextText();
								filetrans.setDate(date);
							} else if ("id_1".equals(eleName)) {
								String thumbnailId = parser.nextText();
								filetrans.setThumbnailID(thumbnailId);
							} else if ("uploadurl_1".equals(eleName)) {
								String thumbnailUploadUrl = parser.nextText();
								filetrans.setThumbnailUploadUrl(restoreXML(thumbnailUploadUrl));
							}
							break;
					}
					eventType = parser.next();

				}
				return filetrans;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("im", "getNewFiletrans error" + e.getMessage());
			}
		}
		return filetrans;

	}

	public static String readNewGroupMember(IQ iq) {
		String xml = iq.getChildElementXML();
		// Rebuilds a jid-list fragment from each member's J attribute: two members give "<jid
		// deptid=\"\">a@x</jid><jid deptid=\"\">b@x</jid>". Empty or failed input gives "".
		StringBuilder jids = new StringBuilder();
		if (!StringUtils.isEmpty(xml)) {
			XmlPullParser parser = Xml.newPullParser();
			try {
				InputStream in = new ByteArrayInputStream(xml.getBytes("utf-8"));
				parser.setInput(in, "utf-8");
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
						case XmlPullParser.START_TAG:
							String eleName = parser.getName();
							if ("jid".equals(eleName)) {
								String value = parser.getAttributeValue("", "J");
								jids.append("<jid deptid=\"\">" + value + "</jid>");
							}
							break;
					}
					eventType = parser.next();

				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("im", "readNewGroupMember error" + e.getMessage());
			}
		}
		return jids.toString();
	}

	/**
	 * 获取群成员的jid的列表
	 *
	 * @param iq
	 * @return
	 */

	public static ArrayList<String> readNewMemberJidList(IQ iq) {
		String xml = iq.getChildElementXML();
        // The list is never null. A jid element without a J attribute adds a null entry, and a
        // parse error returns the jids read so far.
        ArrayList<String> jidList = new ArrayList<>();
		if (!StringUtils.isEmpty(xml)) {
			XmlPullParser parser = Xml.newPullParser();
			try {
				InputStream in = new ByteArrayInputStream(xml.getBytes("utf-8"));
				parser.setInput(in, "utf-8");
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
						case XmlPullParser.START_TAG:
							String eleName = parser.getName();
							if ("jid".equals(eleName)) {
								String jid = parser.getAttributeValue("", "J");
								jidList.add(jid);
							}
							break;
					}
					eventType = parser.next();

				}
				return jidList;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("im", "readNewMemberJidList error" + e.getMessage());
			}
		}
		return jidList;
	}

	/**
	 * 获取群成员的列表
	 *
	 * @param iq
	 * @return
	 */
	public static ArrayList<RecentContacts> readNewGroupMembers(IQ iq) {
		String xml = iq.getChildElementXML();

		ArrayList<RecentContacts> contactsList = new ArrayList<>();
		if (!StringUtils.isEmpty(xml)) {
			XmlPullParser parser = Xml.newPullParser();
			try {
				InputStream in = new ByteArrayInputStream(xml.getBytes("utf-8"));
				parser.setInput(in, "utf-8");
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
						case XmlPullParser.START_TAG:
							String eleName = parser.getName();
							if ("jid".equals(eleName)) {
								RecentContacts contacts = new RecentContacts();
								contacts.setName(parser.getAttributeValue("", "N"));
								contacts.setBare(parser.getAttributeValue("", "J"));
								contacts.setJidm(parser.getAttributeValue("", "M"));
								contacts.setMemberid(parser.getAttributeValue("", "I"));
								String imageUrl = parser.getAttributeValue("", "H");
								// H goes through restoreXML, so "&amp;" in the URL becomes "&".
								contacts.filePath = restoreXML(imageUrl);
								contactsList.add(contacts);
							}
							break;
					}
					eventType = parser.next();

				}
				return contactsList;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("im", "readNewGroupMember error" + e.getMessage());
			}
		}
		return contactsList;
	}

	/**
	 * Only "&amp;" is unescaped, one level per call: "a&amp;amp;b" becomes "a&amp;b". Other
	 * entities such as "&lt;" are left as they are.
	 */
	public static String restoreXML(String s) {
		if (!StringUtils.isEmpty(s)) {
			if (s.contains("&amp;")) {
				s = s.replace("&amp;", "&");
			}
		}

		return s;
	}

	/**
	 * Strips a resource the same way changeTo does, so "u@host/res" becomes "u@host", while
	 * "u@host" and "a/b@host" come back unchanged.
	 */
	private static String deleteSuffix(String s) {
		if (!StringUtils.isEmpty(s)) {
			StringBuilder result = new StringBuilder();
			if (s.contains("/") && s.lastIndexOf("/") > s.lastIndexOf("@")) {
				result.append(s.substring(0, s.lastIndexOf("/")));
			} else {
				result.append(s);
			}
			s = result.toString();
		}
		return s;
	}

	/**
	 * 获取群成员的imageurl列表
	 *
	 * @param xmlFile
	 * @return
	 */
	public static List<String> getGroupMembersImageUrlList(String xmlFile) {
		// Parses with DOM instead of the pull parser, and returns at most four image URLs taken
		// from the H attributes of jid elements.
		Log.d("im", "getGroupMembersImageUrlList=" + xmlFile);
		List<String> imageUrlList = new ArrayList<String>();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// 禁止DOCTYPE，防止外部实体注入；不支持该特性的解析器忽略
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
			}
			// Entity references are not expanded; together with the DOCTYPE ban above, this keeps
			// the parse limited to the document's own content.
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document domTree = db.parse(new InputSource(new ByteArrayInputStream(xmlFile.getBytes("utf-8"))));
			Element rootElement = domTree.getDocumentElement();
			// getElementsByTagName finds jid elements at any depth below the root, in document
			// order.
			NodeList items = rootElement.getElementsByTagName("jid");
			for (int i = 0; i < items.getLength(); i++) {
				Element personNode = (Element) items.item(i);
				String imageUrl = personNode.getAttribute("H");
				personNode.getAttribute("J");
				// Members with no H attribute are skipped; getAttribute returns "" for a missing
				// attribute, not null.
				if (!StringUtils.isEmpty(imageUrl)) {
					String result = restoreXML(imageUrl);
					if (!StringUtils.isEmpty(result)) {
						imageUrlList.add(result);
					}else {
                        Log.e("im", "getGroupMembersImageUrlList_result=" + result);
                    }
				}
				// The loop stops at four URLs. Ten members that all have an H attribute give the
				// first four, while a group where only two members have one gives two.
				if(imageUrlList.size()==4){
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return imageUrlList;
	}

	public static Pair<String,String> queryJid(IQ iq) {
		String xml = iq.getChildElementXML();
		String jid="";
		String type="";
		// Stays null when the XML is empty or parsing fails. Otherwise the pair is (jid, type),
		// each defaulting to "" when its element is missing.
		Pair<String,String> pair=null;
		if (!StringUtils.isEmpty(xml)) {
			XmlPullParser parser = Xml.newPullParser();
			try {
				InputStream in = new ByteArrayInputStream(xml.getBytes("utf-8"));
				parser.setInput(in, "utf-8");
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
						case XmlPullParser.START_TAG:
							String eleName = parser.getName();
							if ("jid".equals(eleName)) {
								jid=parser.nextText();
							} else if ("type".equals(eleName)) {
								type=parser.nextText();
							}else if ("version".equals(eleName)) {
								// The server version text is stored in the shared
								// GlobalEntityCache as a side effect of this lookup.
								GlobalEntityCache.serverVersion= parser.nextText();
							}
							break;
					}
					eventType = parser.next();

				}
				pair=Pair.create(jid,type);
				return pair;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("im", "queryJid error" + e.getMessage());
			}
		}
		return pair;
	}
}
