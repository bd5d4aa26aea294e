/*
 * Builds XMPP IQ requests and sends them over a Smack connection. The requests cover
 * recent-message history, user and staff lookups, group creation and membership, the offline-push
 * setting, and upload and download URLs for voice, image, video and file transfers. Each sender
 * registers a new FeedIQProvider in Smack's global ProviderManager for the query namespace it
 * uses. It then builds the payload, either by concatenating strings escaped with
 * escapeGroupNameXML or with an XmlSerializer, wraps it in a FeedIQ, sets the packet ID, GET or
 * SET type and addresses, and calls sendPacket, which does not wait for a reply. Many methods use
 * the static AppContext.JID as sender, and several send identical payloads that differ only in
 * packet ID.
 */
package com.rentedex.uc.commmon;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.rentedex.uc.AppContext;
import com.rentedex.uc.bean.FeedIQ;
import com.rentedex.uc.bean.FeedIQProvider;
import com.rentedex.uc.utils.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class SendPacket {

	public static final String TAG = SendPacket.class.getSimpleName();
	// 查询消息记录条数
	private static final String COUNT="20";
	/**
	 * The constants from here down are packet IDs set on outgoing IQs. Under XMPP a result or
	 * error IQ carries the id of its request, so these strings are what tell replies apart.
	 * CREATE_GROUP_FLAG also makes createOrModifyGroupInfo send GET instead of SET.
	 */
	public static final String CREATE_GROUP_FLAG="create_group_flag";
	public static final String DESTROY_GROUP_FLAG="destory_group_flag";
	public static final String FILETRANS_1="filetrans_1";// 检测图片上传
	public static final String FILETRANS_2="filetrans_2";// 获取图片缩略上传url 
	public static final String FILETRANS_3="filetrans_3";// 获取图片上传url
	public static final String FILETRANS_4="filetrans_4";// 获取图片缩略下载url
	public static final String FILETRANS_44="filetrans_44";//获取图片下载url
	
	public static final String FILETRANS_5="filetrans_5";//检测视频上传
	public static final String FILETRANS_6="filetrans_6";//获取视频上传url
	public static final String FILETRANS_7="filetrans_7";//下载视频url
	
	public static final String FILETRANS_8="filetrans_8";//检测文件上传
	public static final String FILETRANS_9="filetrans_9";//获取文件上传url
	public static final String FILETRANS_77="filetrans_77";//下载文件url
	public static final String FILETRANS_78="filetrans_78";//下载附件url
	
	public static final String MICROTALK_1="microtalk_1";// 检测语音上传
	public static final String MICROTALK_2="microtalk_2";//获取语音上传url
	public static final String MICROTALK_3="microtalk_3";//获取语音播放url
	
	/**
	 * STATUS_ON and STATUS_OFF hold the same two strings as PUSHMSG_ON and PUSHMSG_OFF below.
	 * setOffLinemsgstatus escapes whatever status and pushmsg strings it is given and writes them
	 * into its query.
	 */
	public static final String STATUS_ON="on";
	public static final String STATUS_OFF="off";
	
	public static final String PUSHMSG_ON="on";
	public static final String PUSHMSG_OFF="off";
	
	/**
	 * JID is also used as a packet ID: getJidByMemberid sends it as the id of its request.
	 */
	public static final String JID="jid";
	public static final String MEMBERID="memberid";
	public static final String EXIT_GROUP_FLAG="exit_group_flag";
	/**
	 * ALL_CHAT_GROUP and ALL_CHAT_GROUP_BACKGROUND label identical group-list queries, so the
	 * packet ID is the only difference between them.
	 */
	public static final String ALL_CHAT_GROUP = "all_chat_group";
	public static final String ALL_CHAT_GROUP_BACKGROUND = "all_chat_group_background";
	public static final String SINGLE_GROUP_INFO = "single_group_info";
	public static final String GET_MOOD_FLAG = "get_mood_flag";
	public static final String GET_GROUP_MEMBERS_FLAG = "get_group_members_flag";
	public static final String GET_MEMBERID_LIST_FLAG = "get_memberid_list_flag";
	public static final String GET_JID_LIST_FLAG = "get_jid_list_flag";
	public static final String ADD_GROUP_MEMBER_FLAG = "add_group_member_flag";
	public static final String REMOVE_GROUP_MEMBER_FLAG = "remove_group_member_flag";
	public static final String RENAME_GROUP_NAME_FLAG = "rename_group_name_flag";
	public static final String MODIFY_GROUP_FLAG = "modify_group_flag";
	
	/**
	 * 首次获取最近消息记录<br />
	 * @param ac AppContext
	 * @param myJid 我的Jid
	 */
	public static void requestFirstRecentlyMsg(AppContext ac,String myJid) {
		// With a null connection nothing is sent and nothing is queued for later; the call simply
		// returns.
		XMPPConnection connection = ac.getConnection();
		if (connection != null){
			// Sends packet ID first_recently_msg with empty begin and end times and COUNT, the
			// string 20, as the count.
			getRecentlyContactList(connection,myJid,"first_recently_msg", "","", COUNT);
		}
	}
	
	/**
	 * 首次加载加载消息，与requestFirstRecentlyMsg相似。<br />
	 * 
	 * @param ac AppContext
	 * @param myJid String 登录用户信息
	 */
	public static void initFirstRecentlyMsg(AppContext ac,String myJid) {
		XMPPConnection connection = ac.getConnection();
		if (connection != null){
			// This is the same request as requestFirstRecentlyMsg, with the same packet ID, so a
			// reply to either call cannot be told apart.
			getRecentlyContactList(connection,myJid,"first_recently_msg", "","", COUNT);
		}
	}

	/**
	 * 获取新的消息记录（用于消息页面的下拉刷新）<br />
	 * @param ac AppContext
	 * @param myJid 我的Jid
	 * @param count 查询条数
	 */
	public static void requestNewRecentlyMsg(AppContext ac,String myJid,String count){
		XMPPConnection connection = ac.getConnection();
		if (connection != null){
			// The caller's count string is escaped and written as-is, and both time bounds stay
			// empty. Only the packet ID new_recently_msg separates this request from the
			// first-load one.
			getRecentlyContactList(connection,myJid,"new_recently_msg", "","", count);
		}
		
	}

	/**
	 * 加载更多的消息（用于消息上滑加载）<br />
	 * @param ac AppContext
	 * @param myJid 我的Jid
	 * @param endTime 结束时间
	 */
	public static void loadMoreRecentlyMsg(AppContext ac,String myJid,String endTime) {
		XMPPConnection connection = ac.getConnection();
		if (connection != null){
			// Example: endTime T gives begin_time empty, end_time T and count 20, under packet ID
			// next_recently_msg.
			getRecentlyContactList(connection,myJid,"next_recently_msg", "",endTime, COUNT);
			
		}
	}

	/**
	 * 获取消息记录列表
	 * @param connection
	 * @param myJid
	 * @param packetId 
	 * @param beginTime
	 * @param endTime
	 * @param count
	 */
	private static void getRecentlyContactList(XMPPConnection connection,String myJid,String packetId,String beginTime,String endTime,String count) {
        FeedIQProvider fp = new FeedIQProvider();
        // Registers a new provider on every call for element query in namespace
        // recently:msg:query. Each call registers again under the same pair in Smack's shared
        // ProviderManager.
        ProviderManager.getInstance().addIQProvider("query", "recently:msg:query", fp);
        StringBuilder xml = new StringBuilder();
        // The type element is always written empty. Each variable value goes through
        // escapeGroupNameXML, which returns null unchanged, so StringBuilder would append a null
        // value as the text null.
        xml.append("<query xmlns=\"").append("recently:msg:query").append("\">")
        .append("<type>").append("").append("</type>").append("<begin_time>").
        append(escapeGroupNameXML(beginTime)).append("</begin_time>").
        append("<end_time>")
        .append(escapeGroupNameXML(endTime))
        .append("</end_time>")
        .append("<count>").append(escapeGroupNameXML(count)).append("</count>")
        .append("</query>");
        FeedIQ myIQ = new FeedIQ(xml.toString());
        myIQ.setPacketID(packetId);
        myIQ.setType(IQ.Type.GET);
        // The sender is the bare JID with the resource ucandroid, and the recipient is the same
        // bare JID. Example: myJid u@h gives from u@h/ucandroid and to u@h.
        myIQ.setFrom(new StringBuilder().append(myJid).append("/").append("ucandroid").toString());
        myIQ.setTo(myJid);
        connection.sendPacket(myIQ);
        Log.i("im", "sendPacket_MyIQ=" + myIQ.toXML());
    }

	 /**
     * 查询jid
     * @param conn
     * @param username
     */
    public static void queryJid(XMPPConnection conn,String username) {
        FeedIQProvider fp = new FeedIQProvider();
        // Registers the provider for the user:jid namespace that this query uses.
        ProviderManager.getInstance().addIQProvider("query", "user:jid", fp); 
        StringBuilder xml = new StringBuilder();
        xml.append("<query xmlns=\"").append("user:jid").append("\">")
        .append("<user>").append(org.jivesoftware.smack.util.StringUtils.escapeForXML(username)).append("</user>").append("</query>");
        FeedIQ myIQ = new FeedIQ(xml.toString());
        // The fixed ID org1 marks the reply. No from or to is set, so under XMPP the server
        // answers on behalf of the sending account.
        myIQ.setPacketID("org1");
        myIQ.setType(IQ.Type.GET);

        conn.sendPacket(myIQ);
        Logger.i("im", "sendPacket_queryJid=" + myIQ.toXML());
    }
    
    /**
     * 根据jid列表获取memberid列表
     * @param connection
     * @param jidList
     */
    public static void getMemberIdListByJidList(XMPPConnection connection,List<String> jidList) {
        try {
            FeedIQProvider fp = new FeedIQProvider();
            ProviderManager.getInstance().addIQProvider("query", "jabber:iq:rentedex:office-auto", fp);
            StringBuilder xml = new StringBuilder();
            xml.append("<query xmlns=\"jabber:iq:rentedex:office-auto\">");
            // The organization element, with its own namespace, sits inside the office-auto query
            // and selects the memberid lookup.
            xml.append("<organization xmlns=\"organization:staff:getmemberid:query\">").append("<jids>");
            // An empty list sends an empty jids element. A null list throws inside the try, and
            // the exception is only printed.
            for (String jid : jidList) {
                xml.append("<jid>").append(escapeGroupNameXML(jid)).append("</jid>");
            }
            xml.append("</jids>").append("</organization>").append("</query>");
            FeedIQ myIQ = new FeedIQ(xml.toString());
            myIQ.setPacketID(GET_MEMBERID_LIST_FLAG);
            myIQ.setType(IQ.Type.GET);
            Log.i("talk_send","getJidListByMemberIdList="+myIQ.toXML());
            connection.sendPacket(myIQ);

        } catch (Exception e) {
            // Any failure here, including a null connection, is printed and then dropped; the
            // caller gets no signal.
            e.printStackTrace();
        }
    }
	
    /**
     * 根据memberid列表查询jid
     * @param connection
     * @param memberIdList 
     */
    public static void getJidListByMemberIdList(XMPPConnection connection,List<String> memberIdList) {
        try {
            FeedIQProvider fp = new FeedIQProvider();
            ProviderManager.getInstance().addIQProvider("query", "jabber:iq:rentedex:office-auto", fp);
            StringBuilder xml = new StringBuilder();
            xml.append("<query xmlns=\"jabber:iq:rentedex:office-auto\">");
            // Same envelope as getMemberIdListByJidList, but the getjid namespace and memberid
            // children select the reverse lookup.
            xml.append("<organization xmlns=\"organization:staff:getjid:query\">")
                    .append("<memberids>");
            // Each member ID is escaped separately. An empty list gives an empty memberids
            // element.
            for (String memberId : memberIdList) {
                xml.append("<memberid>").append(escapeGroupNameXML(memberId)).append("</memberid>");
            }
            xml.append("</memberids>").append("</organization>").append("</query>");
            FeedIQ myIQ = new FeedIQ(xml.toString());
            myIQ.setPacketID(GET_JID_LIST_FLAG);
            myIQ.setType(IQ.Type.GET);
            Log.i("talk_send","getJidListByMemberIdList="+myIQ.toXML());
            connection.sendPacket(myIQ);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 添加群成员
     * @param conn
     * @param jidList
     * @param myJid
     * @param toGroup
     */
    public static void addGroupMember(XMPPConnection conn,List<String> jidList,String myJid,String toGroup){
    	// The namespace fixes what the server does, and the packet ID ADD_GROUP_MEMBER_FLAG is
    	// shared with addGroupMemberInfo. A reply ID alone therefore does not show which of the
    	// two methods sent the request.
    	String nameSpace = "rentedex:group:add";
    	String packetId = ADD_GROUP_MEMBER_FLAG;
    	FeedIQProvider fp = new FeedIQProvider();
    	ProviderManager.getInstance().addIQProvider("query", nameSpace, fp);
    	// There is no try block here. A null jidList throws NullPointerException in
    	// getAddOrRemoveGroupMemberXML, which does not catch it, and the exception reaches the
    	// caller.
    	String xml= getAddOrRemoveGroupMemberXML(jidList,nameSpace);
    	FeedIQ myIQ = new FeedIQ(xml);
    	myIQ.setPacketID(packetId);
    	myIQ.setType(IQ.Type.SET);
    	myIQ.setFrom(myJid);
    	// The request is addressed to the group's JID and sent from myJid exactly as given, with
    	// no resource added.
    	myIQ.setTo(toGroup);
    	conn.sendPacket(myIQ);
    	Log.i("im", "addGroupMember_MyIQ=" + myIQ.toXML());
    	
    }
    
    /**
     * 删除群成员
     * @param conn
     * @param jidList
     * @param myJid
     * @param toGroup
     */
    public static void removeGroupMember(XMPPConnection conn,List<String> jidList,String myJid,String toGroup){
    	String nameSpace = "rentedex:group:remove";
    	// REMOVE_GROUP_MEMBER_FLAG is also used by deleteMemberGroupInfo, which sends to a
    	// different namespace.
    	String packetId = REMOVE_GROUP_MEMBER_FLAG;
    	FeedIQProvider fp = new FeedIQProvider();
    	ProviderManager.getInstance().addIQProvider("query", nameSpace, fp);
    	// Same payload shape as addGroupMember; only the namespace in the xmlns attribute differs.
    	String xml = getAddOrRemoveGroupMemberXML(jidList,nameSpace);
    	FeedIQ myIQ = new FeedIQ(xml);
    	myIQ.setPacketID(packetId);
    	myIQ.setType(IQ.Type.SET);
    	myIQ.setFrom(myJid);
    	myIQ.setTo(toGroup);
    	conn.sendPacket(myIQ);
    	Log.i("im", "removeGroupMember_MyIQ=" + myIQ.toXML());
    }
    /**
     * 修改群名称
     * @param conn
     * @param myJid
     * @param toGroup
     * @param groupName
     */
    public static void renameGroupName(XMPPConnection conn,String myJid,String toGroup,String groupName){
    	String nameSpace = "rentedex:group:rename";
    	String packetId = RENAME_GROUP_NAME_FLAG;
    	FeedIQProvider fp = new FeedIQProvider();
        ProviderManager.getInstance().addIQProvider("query", nameSpace, fp);
        StringBuilder xml = new StringBuilder();
        // This payload is concatenated rather than serialized, so the group name has to be escaped
        // by hand.
        xml.append("<query xmlns=\"rentedex:group:rename\">")
           .append("<group_info>")
           .append("<group_name>")
           .append(escapeGroupNameXML(groupName))
           .append("</group_name>")
           .append("</group_info>")
           .append("</query>");
        FeedIQ myIQ = new FeedIQ(xml.toString());
        myIQ.setPacketID(packetId);
        myIQ.setType(IQ.Type.SET);
        myIQ.setFrom(myJid);
        myIQ.setTo(toGroup);
        conn.sendPacket(myIQ);
        Log.i("im", "renameGroupName_MyIQ=" + myIQ.toXML());
    }
    
    /**
     * XML转义
     * @param xmlFile
     * @return
     */
    public static String escapeGroupNameXML(String xmlFile){
    	String xml = xmlFile;
    	// Null or empty input comes back unchanged, and so does any string without one of the five
    	// characters. Only otherwise are the replacements run. Example: Tom's "x" becomes
    	// Tom&apos;s &quot;x&quot;. Escaping the double quote is what lets callers put values
    	// inside double-quoted attributes such as to.
    	if(!TextUtils.isEmpty(xmlFile) && 
    		(xmlFile.contains("&") || 
        	xmlFile.contains("<") || 
        	xmlFile.contains(">")|| 
        	xmlFile.contains("'") || 
        	xmlFile.contains("\""))){
    		
    		// The ampersand is replaced first. If it came later, it would also turn the "&" of
    		// each entity already inserted into "&amp;", so "<" would end up as "&amp;lt;".
    		// Example: a<b&c becomes a&lt;b&amp;c.
    		xml = xmlFile.replace("&", "&amp;")
        			     .replace("<", "&lt;")
        			     .replace(">", "&gt;")
        			     .replace("'", "&apos;")
            			 .replace("\"","&quot;");
    	}
    		
    	
    	return xml;
    }
    /**
     * 获取添加/删除群成员XML
     * @param jidList
     * @param nameSpace
     * @return
     */
    private static String getAddOrRemoveGroupMemberXML(List<String> jidList,String nameSpace){
    	// startDocument is never called, so no XML declaration is written and the string can be
    	// embedded as an IQ child.
    	StringWriter xmlWriter = new StringWriter();
		XmlSerializer xmlSerializer;
		try {
			XmlPullParserFactory factory =XmlPullParserFactory.newInstance();
			xmlSerializer = factory.newSerializer();
			xmlSerializer.setOutput(xmlWriter);
			// The empty-string namespace puts elements in no namespace. xmlns is then written as
			// an ordinary attribute holding nameSpace.
			xmlSerializer.startTag("", "query");
			xmlSerializer.attribute("", "xmlns", nameSpace);
			xmlSerializer.startTag("", "group_members");
			for(String jid: jidList){
				xmlSerializer.startTag("","group_member");
				// text escapes markup characters in each JID, so no escapeGroupNameXML call is
				// needed here.
				xmlSerializer.text(jid);
				xmlSerializer.endTag("", "group_member");
			}
			
			xmlSerializer.endTag("", "group_members");
			
			xmlSerializer.endTag("", "query");
			
			// endDocument closes any open tags and flushes output into the StringWriter. The
			// string is complete only after this call.
			xmlSerializer.endDocument();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// After a caught exception, whatever reached the writer is returned, possibly partial or
		// empty, and the caller still sends it.
		return  xmlWriter.toString();
    }
    /**
	 * 解散群组<br />
	 * @param conn XMPPConnection
	 * @param myJid 我的JID
	 * @param toGroupJid 要解散群的Jid
	 */
	public static void destroyGroupInfo(XMPPConnection conn , String myJid , String toGroupJid ) {
		FeedIQProvider fp = new FeedIQProvider();
        ProviderManager.getInstance().addIQProvider("query", "rentedex:group:destroy", fp);
        StringBuilder xml = new StringBuilder();
        // The query is self-closing. The destination group JID alone identifies the group.
        xml.append("<query xmlns=\"rentedex:group:destroy\" />");
        try {
			FeedIQ myIQ = new FeedIQ(xml.toString());
			myIQ.setPacketID(DESTROY_GROUP_FLAG);
			myIQ.setType(IQ.Type.SET);
			myIQ.setFrom(myJid);
            myIQ.setTo(toGroupJid);
			conn.sendPacket(myIQ);
			Log.i("im", "sendPacket_destoryGroupInfo=" + myIQ.toXML());
		} catch (Exception e) {
			Log.e("im", "destoryGroupInfo_Send_error=" + e);
			e.printStackTrace();
		}
	}

	/**
	 * 退出群组<br />
	 * @param conn XMPPConnection
	 * @param name 群成员的名称
	 * @param myJid  群成员的Jid
	 * @param toGroupJid 退出群组Jid
	 */
	public static void exitGroupInfo(XMPPConnection conn , String name , String myJid , String toGroupJid ) {
		FeedIQProvider fp = new FeedIQProvider();
        ProviderManager.getInstance().addIQProvider("query", "rentedex:group:exit", fp); 
        StringBuilder xml = new StringBuilder();
        // The leaving member's name is sent escaped inside the exit query, and the group JID is
        // the destination.
        xml.append("<query xmlns=\"rentedex:group:exit\" >")
       .append("<name>")
       .append(escapeGroupNameXML(name))
       .append("</name>")
       .append("</query>");
        try {
			FeedIQ myIQ = new FeedIQ(xml.toString());
			myIQ.setPacketID(EXIT_GROUP_FLAG);
			myIQ.setType(IQ.Type.SET);
			myIQ.setFrom(myJid);
            myIQ.setTo(toGroupJid);
			conn.sendPacket(myIQ);
			Log.i("im", "sendPacket_exitGroupInfo=" + myIQ.toXML());
		} catch (Exception e) {
			Log.e("im", "exitGroupInfo_Send_error=" + e);
			e.printStackTrace();
		}
	}
	
	/**
     * 创建单个群组<br/>
     * 
     * @param conn XMPPConnection
     * @param myJid
     * @param jidList
     * @param groupName
     */
	public static void createGroupInfo(XMPPConnection conn , String myJid , List<String> jidList , String groupName ) {
    	String packetId = CREATE_GROUP_FLAG;
    	// Creation goes to the fixed address group.localhost instead of a group JID. The group
    	// type is passed on unchanged as 4.
    	String toGroup = "group.localhost";
    	int groupType = 4;
    	String nameSpace = "rentedex:group:create";
    	createOrModifyGroupInfo(conn,myJid,jidList,groupName,toGroup,packetId,nameSpace,groupType);
    }
	/**
     * 修改单个群组信息。<br/>
     * 
     * @param conn XMPPConnection
     * @param myJid
     * @param jidList
     * @param groupName
     * @param toGroup
     */
	
    public static void modifyGroupInfo(XMPPConnection conn , String myJid , List<String> jidList , String groupName , String toGroup ) {
    	String packetId = MODIFY_GROUP_FLAG;
    	int groupType = 4;
    	// Modification targets the existing group's JID, supplied as toGroup.
    	String nameSpace = "rentedex:group:modify:info";
    	createOrModifyGroupInfo(conn,myJid,jidList,groupName,toGroup,packetId,nameSpace,groupType);
    
    }
    
 
    /**
     * 添加群成员<br/>
     * 
     * @param conn XMPPConnection
     * @param myJid
     * @param jidList
     * @param groupName
     * @param toGroup
     */
	
    public static void addGroupMemberInfo(XMPPConnection conn , String myJid , List<String> jidList , String groupName , String toGroup ) {
    	String packetId = ADD_GROUP_MEMBER_FLAG;
    	int groupType = 4;
    	// Same namespace and payload builder as modifyGroupInfo, with the whole jidList given.
    	// Only the packet ID differs from a modify request.
    	String nameSpace = "rentedex:group:modify:info";
    	createOrModifyGroupInfo(conn,myJid,jidList,groupName,toGroup,packetId,nameSpace,groupType);
    	
    }
    
    /**
     * 删除群成员<br/>
     * 
     * @param conn XMPPConnection
     * @param myJid
     * @param jidList
     * @param groupName
     * @param toGroup
     */
	
    public static void deleteMemberGroupInfo(XMPPConnection conn , String myJid , List<String> jidList , String groupName , String toGroup ) {
    	String packetId = REMOVE_GROUP_MEMBER_FLAG;
    	int groupType = 4;
    	// Like addGroupMemberInfo, this sends the modify-info payload built from the whole
    	// jidList. Only REMOVE_GROUP_MEMBER_FLAG marks it as a removal.
    	String nameSpace = "rentedex:group:modify:info";
    	createOrModifyGroupInfo(conn,myJid,jidList,groupName,toGroup,packetId,nameSpace,groupType);
    	
    }
	
	/**
	 * 创建或者修改群组信息。<br />
	 * @param conn XMPPConnection
	 * @param myJid 我得JID
	 * @param jidList 创建或者修改群成员
	 * @param groupName 群组名称
	 * @param toGroup 创建群时不用其参数，发送：group.localhost。修改群时给其参数为：被修改群的JID
	 * @param packetId 创建或者修改flag
	 * @param nameSpace 创建或者修改 命名空间 
	 * @param groupType 群类型
	 */
    private static void createOrModifyGroupInfo(XMPPConnection conn , String myJid, List<String> jidList,
            String groupName ,String toGroup, String packetId,String nameSpace, int groupType) {
			try {
				FeedIQProvider fp = new FeedIQProvider();
				ProviderManager.getInstance().addIQProvider("query", nameSpace, fp);// 注册Provider.
				// getCreateGroupXML builds name, type, member count and members. A null jidList
				// throws there, and the catch below logs it.
				String xml = getCreateGroupXML(jidList, groupType, nameSpace, groupName);
				FeedIQ myIQ = new FeedIQ(xml);
				myIQ.setPacketID(packetId);
				// Only creation is sent as GET; every other packet ID goes out as SET. Example:
				// createGroupInfo passes CREATE_GROUP_FLAG and gets GET, while modifyGroupInfo
				// passes MODIFY_GROUP_FLAG and gets SET.
				if(CREATE_GROUP_FLAG.equals(packetId)){
					myIQ.setType(IQ.Type.GET);
				}else{
					myIQ.setType(IQ.Type.SET);
				}
				myIQ.setFrom(myJid);
				myIQ.setTo(toGroup);
				conn.sendPacket(myIQ);
				Log.i(TAG , "createOrModifyGroupInfo_Send.xml=" + myIQ.toXML());
			} catch (Exception e) {
				// Errors are logged and swallowed, so the caller cannot tell whether anything was
				// sent.
				Log.e("im", "createOrModifyGroupInfo_Send_error=" + e);
				e.printStackTrace();
			}
		
	}
    /**
     * 构建XML
     * @param jidList
     * @param groupType
     * @param nameSpace
     * @param groupName
     * @return
     */
    private static String getCreateGroupXML(List<String> jidList , int groupType , String nameSpace , String groupName ) {
		
		StringWriter xmlWriter = new StringWriter();
		XmlSerializer xmlSerializer;
		try {
			// This uses Android's Xml.newSerializer, whereas getAddOrRemoveGroupMemberXML obtains
			// a serializer through XmlPullParserFactory. Both write into an in-memory
			// StringWriter.
			xmlSerializer = Xml.newSerializer();
			xmlSerializer.setOutput(xmlWriter);
			xmlSerializer.startTag(null, "query");
			xmlSerializer.attribute(null, "xmlns", nameSpace);
			xmlSerializer.startTag(null, "group_info");
			xmlSerializer.startTag(null, "group_name");
			// 序列化器自行转义文本
			xmlSerializer.text(groupName);
			xmlSerializer.endTag(null, "group_name");
			xmlSerializer.startTag(null, "group_type");
			// The int is written as decimal text; with the callers in this class it is always 4.
			xmlSerializer.text(String.valueOf(groupType));
			xmlSerializer.endTag(null, "group_type");
			xmlSerializer.startTag(null, "group_member_num");
			// Counts the same non-empty JIDs that the loop below writes as group_member elements.
			int memberNum = 0;
			for (String jid : jidList) {
				if (!TextUtils.isEmpty(jid)) {
					memberNum++;
				}
			}
			xmlSerializer.text("" + memberNum);
			xmlSerializer.endTag(null, "group_member_num");
			xmlSerializer.startTag(null, "group_members");
			// Null and empty entries are skipped by the same test the counting loop uses. Example:
			// [a@h, "", null, b@h] gives group_member_num 2 and two group_member elements.
			for (String jid : jidList) {
				if (!TextUtils.isEmpty(jid)) {
					xmlSerializer.startTag(null, "group_member");
					xmlSerializer.text(jid);
					xmlSerializer.endTag(null, "group_member");
				}
			}
			xmlSerializer.endTag(null, "group_members");
			xmlSerializer.endTag(null, "group_info");
			xmlSerializer.endTag(null, "query");
			// endDocument flushes into xmlWriter. If an exception is caught before this point, the
			// returned string may be partial.
			xmlSerializer.endDocument();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return xmlWriter.toString();
	}

    /**
     * 查询我所有的群组列表
     * @param conn 
     * @param myJid
     * @param updateTime
     */
    public static void queryAllGroupList(XMPPConnection conn, String myJid, String updateTime) {
    	// The all-groups query goes to the group service address, not to any one group.
    	String toGroup = "group.localhost";
    	String packetId = ALL_CHAT_GROUP;
    	String nameSpace = "rentedex:group:query:info";
    	queryGroupInfo(conn,myJid,toGroup,packetId,updateTime,nameSpace);
	}

    /**
     * 查询我所有的群组列表 用于后台查询最新
     * @param conn 
     * @param myJid
     * @param updateTime
     */
    public static void queryAllGroupListForBackground(XMPPConnection conn, String myJid, String updateTime) {
    	String toGroup = "group.localhost";
    	String packetId = ALL_CHAT_GROUP_BACKGROUND;
    	// Identical to queryAllGroupList except for the packet ID, which lets a background refresh
    	// reply be handled apart from a foreground one.
    	String nameSpace = "rentedex:group:query:info";
    	queryGroupInfo(conn,myJid,toGroup,packetId,updateTime,nameSpace);
	}
    
    
    /**
     * The single-group variant is addressed to groupId itself and uses the member namespace, with
     * the same update_time payload.
     */
    public static void querySingleGroupInfo(XMPPConnection conn, String myJid, String groupId, String updateTime) {
    	String packetId = SINGLE_GROUP_INFO;
    	String nameSpace = "rentedex:group:query:member";
    	queryGroupInfo(conn,myJid,groupId,packetId,updateTime,nameSpace);
	}
    
    private static void queryGroupInfo(XMPPConnection conn , String myJid , String toGroup , String packetId , String updateTime , String nameSpace){
    	try {
    		FeedIQProvider fp = new FeedIQProvider();
    		ProviderManager.getInstance().addIQProvider("query", nameSpace, fp);
    		String xml = buildGroupInfoXML(nameSpace, updateTime);
    		FeedIQ myIQ = new FeedIQ(xml);
    		myIQ.setPacketID(packetId);
    		// Every group query built by this helper is sent as GET.
    		myIQ.setType(IQ.Type.GET);
    		myIQ.setFrom(myJid);
    		myIQ.setTo(toGroup);
    		conn.sendPacket(myIQ);
    		Logger.i(TAG, "queryGroupInfo_Send.xml=" + myIQ.toXML());
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e("im", "queryGroupInfo_Send_error=" + e);
		}
    }
    private static String buildGroupInfoXML(String nameSpace, String updateTime) {

		// The payload is a query element, with xmlns set to nameSpace, wrapping one update_time
		// element. That element holds updateTime as text escaped by the serializer.
		StringWriter xmlWriter = new StringWriter();
		XmlSerializer xmlSerializer;
		try {
			xmlSerializer = Xml.newSerializer();
			xmlSerializer.setOutput(xmlWriter);
			xmlSerializer.startTag(null, "query");
			xmlSerializer.attribute(null, "xmlns", nameSpace);
			xmlSerializer.startTag(null, "update_time");
			xmlSerializer.text(updateTime);
			xmlSerializer.endTag(null, "update_time");
			xmlSerializer.endTag(null, "query");
			xmlSerializer.endDocument();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return xmlWriter.toString();
    }
    
    public static void getMood(XMPPConnection conn, String jid) {
        try {
            FeedIQProvider fp = new FeedIQProvider();
            ProviderManager.getInstance().addIQProvider("query", "jabber:iq:rentedex:office-auto", fp);
            StringBuffer xml = new StringBuffer();
            // Asks the office-auto service for one staff entry. The deptid and accid attributes
            // are always empty, and no from or to is set.
            xml.append("<query xmlns=\"jabber:iq:rentedex:office-auto\">")
            		.append("<organization xmlns=\"organization:staff:info:query\"><staff>")
            		.append("<jid deptid=\"\" accid=\"\">").append(escapeGroupNameXML(jid)).append("</jid>")
            		.append("</staff></organization></query>");
            FeedIQ myIQ = new FeedIQ(xml.toString());
            myIQ.setPacketID(GET_MOOD_FLAG);
            myIQ.setType(IQ.Type.GET);
            conn.sendPacket(myIQ);
            Log.i(TAG , "getMood.xml=" + myIQ.toXML());
        } catch (Exception e) {
            // Failures are only logged, with no stack trace.
            Log.e("im", "queryGroupInfo_Send_error=" + e);
        }
    }

	public static void getGroupMembers(XMPPConnection conn, String myJid, String groupJid) {
		try {
			FeedIQProvider fp = new FeedIQProvider();
			ProviderManager.getInstance().addIQProvider("query", "rentedex:group:query:member", fp);
			// The empty member query is sent from the bare JID plus resource ucandroid.
			// getGroupJidsXml sends the same payload from AppContext.JID instead.
			FeedIQ myIQ = new FeedIQ("<query xmlns=\"rentedex:group:query:member\"></query>");
			myIQ.setPacketID(GET_GROUP_MEMBERS_FLAG);
			myIQ.setType(IQ.Type.GET);
			myIQ.setFrom(new StringBuilder().append(myJid).append("/").append("ucandroid").toString());
			myIQ.setTo(groupJid);
			conn.sendPacket(myIQ);
			Log.i(TAG , "getGroupMembers=" + myIQ.toXML());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("im", "getGroupMembers_error=" + e);
		}
	}

	public static void getGroupImageUrl(XMPPConnection conn, String jids, String flag) {
		try {
			FeedIQProvider fp = new FeedIQProvider();
			ProviderManager.getInstance().addIQProvider("query", "jabber:iq:rentedex:office-auto", fp);
			StringBuffer xml = new StringBuffer();
			// jids is appended without escaping. The caller must pass ready-made, escaped XML for
			// the staff element's children, such as jid elements.
			xml.append("<query xmlns=\"jabber:iq:rentedex:office-auto\">")
					.append("<organization xmlns=\"organization:staff:info:query\">")
					.append("<staff>")
					.append(jids)
					.append("</staff>")
					.append("</organization>")
					.append("</query>");
			FeedIQ myIQ = new FeedIQ(xml.toString());
			// The caller picks the packet ID, so several requests of this shape can be in flight
			// with distinct IDs.
			myIQ.setPacketID(flag);
			myIQ.setType(IQ.Type.GET);
			conn.sendPacket(myIQ);
			Log.i(TAG , "memberids_Send.xml=" + myIQ.toXML());
		} catch (Exception e) {
			Log.e("im", "getGroupImageUrl_error=" + e);
		}
	}
	/**
	 * 是否接受离线消息
	 * @param ac AppContext
	 * @param context Context
	 * @param pushmsg String
	 * @param status String
	 */
	public static void setOffLinemsgstatus(AppContext ac,Context context, String pushmsg,String status) {
		try {
			String packetId = "setofflinemsgstatus";
			// Strips the resource from the logged-in JID, so u@h/ucandroid becomes u@h. If the JID
			// has no slash, substring(0, -1) throws, the catch logs the exception, and nothing is
			// sent.
			String to = AppContext.JID.substring(0,AppContext.JID.lastIndexOf("/"));
			FeedIQProvider fp = new FeedIQProvider();
			ProviderManager.getInstance().addIQProvider("query",
					"jabber:iq:rentedex:m1:setpushmsgstatus", fp);
			StringBuffer xml = new StringBuffer();
			xml.append("<query xmlns=\"jabber:iq:rentedex:m1:setpushmsgstatus\">")
			.append("<status>").append(escapeGroupNameXML(status)).append("</status>")
			.append("<pushmsg>").append(escapeGroupNameXML(pushmsg)).append("</pushmsg>")
			.append("</query>");
			FeedIQ myIQ = new FeedIQ(xml.toString());
			myIQ.setPacketID(packetId);
			myIQ.setType(IQ.Type.SET);
			// Only the destination is set here; no from address is added.
			myIQ.setTo(to);
			XMPPConnection conn = ac.getConnection();
			// With a null connection the IQ is still built and logged but never sent.
			if (conn != null) {
				conn.sendPacket(myIQ);
			}
			Log.i("SendPacket", "setOffLinemsgstatus.xml=" + myIQ.toXML());
		} catch (Exception e) {
			Log.e("SendPacket", "setOffLinemsgstatus_error="+e);
		}
		
		
	}
	
	/**
	 * 获取群成员<br/>
	 * @param conn XMPPConnection
	 * @param groupJid String
	 * @param flag String
	 */
	public static void getGroupJidsXml(XMPPConnection conn, String groupJid, String flag) {
		try {
			FeedIQProvider fp = new FeedIQProvider();
			ProviderManager.getInstance().addIQProvider("query",
					"rentedex:group:query:member", fp);
			// Same empty member query as getGroupMembers and getGroupContactList. Here the
			// caller's flag becomes the packet ID and AppContext.JID the sender.
			FeedIQ myIQ = new FeedIQ("<query xmlns=\"rentedex:group:query:member\"></query>");
			myIQ.setPacketID(flag);
			myIQ.setType(IQ.Type.GET);
			myIQ.setFrom(AppContext.JID);
			myIQ.setTo(groupJid);
			Log.e("group", myIQ.toXML());
			conn.sendPacket(myIQ);
		} catch (Exception e) {
			Log.e("im", "getGroupJidsXml_error="+e);
		}
		
	}
	/**
	 * 指定人员头像
	 * @param conn XMPPConnection
	 * @param context Context
	 * @param jid String
	 * @param flag String
	 */
	public static void getMemberImageUrl(XMPPConnection conn, Context context, String jid,
			String flag) {
		try {
			FeedIQProvider fp = new FeedIQProvider();
			ProviderManager.getInstance().addIQProvider("query", "jabber:iq:rentedex:office-auto", fp);// 注册Provider.
			// The payload is identical to getMemberDetailInfoByJid's staff-info query with an
			// empty deptid. The caller-chosen flag is the only difference.
			FeedIQ myIQ = new FeedIQ("<query xmlns=\"jabber:iq:rentedex:office-auto\"> <organization xmlns=\"organization:staff:info:query\"><staff><jid deptid=\"\">" + escapeGroupNameXML(jid) + "</jid></staff></organization></query>");
			myIQ.setType(IQ.Type.GET);
			myIQ.setPacketID(flag);
			conn.sendPacket(myIQ);
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
	
	public static void checkVoiceUplaod(XMPPConnection connection, String chatto) {

		try {
			FeedIQProvider fp = new FeedIQProvider();
			ProviderManager.getInstance().addIQProvider("query", "microtalk", fp);// 注册Provider.
			// chatto is escaped, including double quotes, because it sits inside the double-quoted
			// to attribute. The IQ itself goes to localhost.
			FeedIQ myIQ = new FeedIQ("<query xmlns=\"microtalk\" to=\"" + escapeGroupNameXML(chatto) + "\"></query>");
			myIQ.setPacketID(MICROTALK_1);
			myIQ.setType(IQ.Type.GET);
			myIQ.setFrom(AppContext.JID);
			myIQ.setTo("localhost");
			Log.e("talk_send",myIQ.toXML());
			connection.sendPacket(myIQ);

		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
	public static void getVoiceUplaodUrl(XMPPConnection connection, String chatto) {

		try {
			FeedIQProvider fp = new FeedIQProvider();
			ProviderManager.getInstance().addIQProvider("query", "microtalk", fp);// 注册Provider.
			// The same check query plus type get_upload_url, under MICROTALK_2, asks for the voice
			// upload address.
			FeedIQ myIQ = new FeedIQ("<query xmlns=\"microtalk\" to=\"" + escapeGroupNameXML(chatto) + "\" type=\"get_upload_url\"></query>");
			myIQ.setPacketID(MICROTALK_2);
			myIQ.setType(IQ.Type.GET);
			myIQ.setFrom(AppContext.JID);
			myIQ.setTo("localhost");
			Log.e("talk_send",myIQ.toXML());
			connection.sendPacket(myIQ);

		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
	public static void getVoiceDownloadUrl(XMPPConnection connection, String from,String id) {

		try {
			FeedIQProvider fp = new FeedIQProvider();
			ProviderManager.getInstance().addIQProvider("query", "microtalk", fp);// 注册Provider.
			// A download request names the item by id and has no to attribute. The sender is the
			// caller-supplied from, not AppContext.JID.
			FeedIQ myIQ = new FeedIQ("<query xmlns=\"microtalk\" type=\"get_download_url\"><id>" + escapeGroupNameXML(id) + "</id></query>");
			myIQ.setPacketID(MICROTALK_3);
			myIQ.setType(IQ.Type.GET);
			myIQ.setFrom(from);
			myIQ.setTo("localhost");
			Log.e("talk_send",myIQ.toXML());
			connection.sendPacket(myIQ);

		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
	
	
	public static void checkImageUplaod(XMPPConnection connection, String chatto) {

		try {
			FeedIQProvider fp = new FeedIQProvider();
			ProviderManager.getInstance().addIQProvider("query", "filetrans", fp);// 注册Provider.
			// The same payload as checkVideoUplaod and checkFileUplaod, apart from whitespace.
			// Only FILETRANS_1 marks the reply as the image check.
			FeedIQ myIQ = new FeedIQ("<query xmlns=\"filetrans\" to=\"" + escapeGroupNameXML(chatto) + "\" ></query>");
			myIQ.setPacketID(FILETRANS_1);
			myIQ.setType(IQ.Type.GET);
			myIQ.setFrom(AppContext.JID);
			myIQ.setTo("localhost");
			connection.sendPacket(myIQ);
			Logger.i(TAG,"checkImageUplaod=" + myIQ.toXML());
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}

	public static void getSmallImageUplaodUrl(XMPPConnection connection, String chatto,
											  String localSelectImage) {

		try {
			// The File object only names the path; no content is read. length() is 0 when the path
			// does not exist, and hashCode is computed from the path name, not the file bytes.
			File file = new File(localSelectImage);
			FeedIQProvider fp = new FeedIQProvider();
			ProviderManager.getInstance().addIQProvider("query", "filetrans", fp);// 注册Provider.
			// The name is escaped, while size, hash and date are inserted as they are. The type
			// get_picture_upload_url and the filetrans.localhost destination set this apart from
			// the check request.
			FeedIQ myIQ = new FeedIQ("<query xmlns=\"filetrans\" to=\"" + escapeGroupNameXML(chatto) + "\" type=\"get_picture_upload_url\"><name>"+escapeGroupNameXML(file.getName())+"</name><size>"+FileUtil.getFileSizek(file.length()) +"</size><hash>"+file.hashCode()+"</hash><date>"+DateUtil.getUTCDate()+"</date></query>");
			myIQ.setPacketID(FILETRANS_2);
			myIQ.setType(IQ.Type.GET);
			myIQ.setFrom(AppContext.JID);
			myIQ.setTo("filetrans.localhost");
			connection.sendPacket(myIQ);
			Logger.i(TAG,"getSmallImageUplaodUrl=" + myIQ.toXML());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * 取得图片上传地址
	 */
	@Deprecated
	public static void getImageUplaodUrl(XMPPConnection connection, String chatto,
			String localSelectImage) {

		try {
			File file = new File(localSelectImage);
			FeedIQProvider fp = new FeedIQProvider();
			ProviderManager.getInstance().addIQProvider("query", "filetrans", fp);// 注册Provider.
			// Same as the small-image request except for type get_upload_url, an empty hash
			// element and packet ID FILETRANS_3.
			FeedIQ myIQ = new FeedIQ("<query xmlns=\"filetrans\" to=\"" + escapeGroupNameXML(chatto) + "\" type=\"get_upload_url\"><name>"+escapeGroupNameXML(file.getName())+"</name><size>"+FileUtil.getFileSizek(file.length()) +"</size><hash/><date>"+DateUtil.getUTCDate()+"</date></query>");
			myIQ.setPacketID(FILETRANS_3);
			myIQ.setType(IQ.Type.GET);
			myIQ.setFrom(AppContext.JID);
			myIQ.setTo("filetrans.localhost");
			connection.sendPacket(myIQ);

		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
	public static void getThumbImageDownloadUrl(XMPPConnection connection, String from,String id) {

		try {
			FeedIQProvider fp = new FeedIQProvider();
			ProviderManager.getInstance().addIQProvider("query", "filetrans", fp);// 注册Provider.
			// The thumbnail form uses type get_picture_download_url with FILETRANS_4.
			// getImageDownloadUrl uses get_download_url with FILETRANS_44.
			FeedIQ myIQ = new FeedIQ("<query xmlns=\"filetrans\" type=\"get_picture_download_url\"><id>" + escapeGroupNameXML(id) + "</id></query>");
			myIQ.setPacketID(FILETRANS_4);
			myIQ.setType(IQ.Type.GET);
			myIQ.setFrom(from);
			myIQ.setTo("filetrans.localhost");
			Log.e("talk_send",myIQ.toXML());
			connection.sendPacket(myIQ);

		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
	public static void getImageDownloadUrl(XMPPConnection connection, String from,String id) {

		try {
			FeedIQProvider fp = new FeedIQProvider();
			ProviderManager.getInstance().addIQProvider("query", "filetrans", fp);// 注册Provider.
			FeedIQ myIQ = new FeedIQ("<query xmlns=\"filetrans\" type=\"get_download_url\"><id>" + escapeGroupNameXML(id) + "</id></query>");
			myIQ.setPacketID(FILETRANS_44);
			myIQ.setType(IQ.Type.GET);
			myIQ.setFrom(from);
			myIQ.setTo("filetrans.localhost");
			Log.e("talk_send",myIQ.toXML());
			connection.sendPacket(myIQ);

		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}

	public static void getImageFileDownloadUrl(XMPPConnection connection, String from,String id,String packetID) {

		try {
			FeedIQProvider fp = new FeedIQProvider();
			ProviderManager.getInstance().addIQProvider("query", "filetrans", fp);// 注册Provider.
			// Same payload as getThumbImageDownloadUrl, but with a caller-chosen packet ID, so
			// concurrent requests can carry distinct IDs.
			FeedIQ myIQ = new FeedIQ("<query xmlns=\"filetrans\" type=\"get_picture_download_url\"><id>" + escapeGroupNameXML(id) + "</id></query>");
			myIQ.setPacketID(packetID);
			myIQ.setType(IQ.Type.GET);
			myIQ.setFrom(from);
			myIQ.setTo("filetrans.localhost");
			Log.e("talk_send",myIQ.toXML());
			connection.sendPacket(myIQ);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public static FeedIQ getImageFileDownUrl(String from,String id,String packetID){
		FeedIQProvider fp = new FeedIQProvider();
		ProviderManager.getInstance().addIQProvider("query", "filetrans", fp);// 注册Provider.
		// Builds the same IQ as getImageFileDownloadUrl but returns it unsent. The caller must
		// send it, and the provider is registered here anyway.
		FeedIQ myIQ = new FeedIQ("<query xmlns=\"filetrans\" type=\"get_picture_download_url\"><id>" + escapeGroupNameXML(id) + "</id></query>");
		myIQ.setPacketID(packetID);
		myIQ.setType(IQ.Type.GET);
		myIQ.setFrom(from);
		myIQ.setTo("filetrans.localhost");
		return myIQ;
	}
	
	public static void checkVideoUplaod(XMPPConnection connection, String chatto) {

		try {
			FeedIQProvider fp = new FeedIQProvider();
			ProviderManager.getInstance().addIQProvider("query", "filetrans", fp);// 注册Provider.
			// The video upload check reuses the filetrans namespace and payload; FILETRANS_5 is
			// what distinguishes it.
			FeedIQ myIQ = new FeedIQ("<query xmlns=\"filetrans\" to=\"" + escapeGroupNameXML(chatto) + "\"></query>");
			myIQ.setPacketID(FILETRANS_5);
			myIQ.setType(IQ.Type.GET);
			myIQ.setFrom(AppContext.JID);
			myIQ.setTo("localhost");
			Log.e("talk_send",myIQ.toXML());
			connection.sendPacket(myIQ);

		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
	public static void getVideoUplaodUrl(XMPPConnection connection, String chatto,
			String videoPath) {

		try {
			File file = new File(videoPath);
			FeedIQProvider fp = new FeedIQProvider();
			ProviderManager.getInstance().addIQProvider("query", "filetrans", fp);// 注册Provider.
			// Same payload shape as getFileUplaodUrl. Only FILETRANS_6, versus FILETRANS_9,
			// separates the video request from the file request.
			FeedIQ myIQ = new FeedIQ("<query xmlns=\"filetrans\" to=\"" + escapeGroupNameXML(chatto) + "\" type=\"get_upload_url\"><name>"+escapeGroupNameXML(file.getName())+"</name><size>"+FileUtil.getFileSizek(file.length()) +"</size><hash>"+file.hashCode()+"</hash><date>"+DateUtil.getUTCDate()+"</date></query>");
			myIQ.setPacketID(FILETRANS_6);
			myIQ.setType(IQ.Type.GET);
			myIQ.setFrom(AppContext.JID);
			myIQ.setTo("filetrans.localhost");
			Log.e("talk_send",myIQ.toXML());
			connection.sendPacket(myIQ);

		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
	public static void getVideoDownloadUrl(XMPPConnection connection, String from,String id) {

		try {
			FeedIQProvider fp = new FeedIQProvider();
			ProviderManager.getInstance().addIQProvider("query", "filetrans", fp);// 注册Provider.
			// getImageDownloadUrl, getFileDownloadUrl and getAttachmentDownloadUrl send this same
			// payload, so only the packet ID tells their replies apart.
			FeedIQ myIQ = new FeedIQ("<query xmlns=\"filetrans\" type=\"get_download_url\"><id>" + escapeGroupNameXML(id) + "</id></query>");
			myIQ.setPacketID(FILETRANS_7);
			myIQ.setType(IQ.Type.GET);
			myIQ.setFrom(from);
			myIQ.setTo("filetrans.localhost");
			Log.e("talk_send",myIQ.toXML());
			connection.sendPacket(myIQ);

		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
	/**
	 * 删除最近消息记录<br/>
	 * @param connection XMPPConnection
	 * @param deletetime String
	 * @param type String
	 */
	public static void deleteRecentMsg(XMPPConnection connection, String deletetime,String type) {
		
		try {
				FeedIQProvider fp = new FeedIQProvider();
				ProviderManager.getInstance().addIQProvider("query", "delete:recently:msg:query", fp); 
				// query_record_time is always sent empty. The delete time and type are escaped
				// into their elements.
				FeedIQ myIQ = new FeedIQ("<query xmlns=\"delete:recently:msg:query\" ><delete_record_time>"+escapeGroupNameXML(deletetime)+"</delete_record_time><query_record_time/><type>"
						 					+ escapeGroupNameXML(type)
						+ "</type></query>");
				// No packet ID is set, so none of the flag constants marks the reply to this
				// request.
				myIQ.setType(IQ.Type.SET);
				myIQ.setFrom(AppContext.JID);
				// Sent to the user's own bare JID, computed from AppContext.JID by deleteUCSuffix.
				myIQ.setTo(deleteUCSuffix(AppContext.JID));
				Log.e("delete", "deleteRecentMsg="+myIQ.toXML());
				connection.sendPacket(myIQ);
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	
		/**
		 * 删除jid的资源后缀<br/>
		 * @param source String
		 * @return String
		 */
		private static String deleteUCSuffix(String source) {
			// An empty source, as judged by StringUtils.isEmpty, yields an empty string rather
			// than null.
			if (StringUtils.isEmpty(source)) {
				return "";
			} else {
				StringBuilder result = new StringBuilder();
				if (source.contains("/")) {
					// A slash counts as the resource separator only when it follows the last @.
					// Example: u@h/r becomes u@h, while a/b@h stays unchanged because its slash
					// comes before the @.
					if (source.lastIndexOf("/") > source.lastIndexOf("@")) {
						result.append(source.substring(0, source.lastIndexOf("/")));
					} else {
						result.append(source);
					}
				} else {
					result.append(source);
				}

				return result.toString();
			}
		}
	
	public static void checkFileUplaod(XMPPConnection connection, String chatto) {

		try {
			FeedIQProvider fp = new FeedIQProvider();
			ProviderManager.getInstance().addIQProvider("query", "filetrans", fp);// 注册Provider.
			FeedIQ myIQ = new FeedIQ("<query xmlns=\"filetrans\" to=\"" + escapeGroupNameXML(chatto) + "\"></query>");
			myIQ.setPacketID(FILETRANS_8);
			myIQ.setType(IQ.Type.GET);
			myIQ.setFrom(AppContext.JID);
			myIQ.setTo("localhost");
			Log.e("talk_send",myIQ.toXML());
			connection.sendPacket(myIQ);

		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
	public static void getFileUplaodUrl(XMPPConnection connection, String chatto,
			String filePath) {

		try {
			File file = new File(filePath);
			FeedIQProvider fp = new FeedIQProvider();
			ProviderManager.getInstance().addIQProvider("query", "filetrans", fp);// 注册Provider.
			// File name, size, path hash and UTC date are built the same way as for image and
			// video uploads.
			FeedIQ myIQ = new FeedIQ("<query xmlns=\"filetrans\" to=\"" + escapeGroupNameXML(chatto) + "\" type=\"get_upload_url\"><name>"+escapeGroupNameXML(file.getName())+"</name><size>"+FileUtil.getFileSizek(file.length()) +"</size><hash>"+file.hashCode()+"</hash><date>"+DateUtil.getUTCDate()+"</date></query>");
			myIQ.setPacketID(FILETRANS_9);
			myIQ.setType(IQ.Type.GET);
			myIQ.setFrom(AppContext.JID);
			myIQ.setTo("filetrans.localhost");
			Log.e("talk_send",myIQ.toXML());
			connection.sendPacket(myIQ);

		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
	public static void getFileDownloadUrl(XMPPConnection connection, String from,String id) {

		try {
			FeedIQProvider fp = new FeedIQProvider();
			ProviderManager.getInstance().addIQProvider("query", "filetrans", fp);// 注册Provider.
			FeedIQ myIQ = new FeedIQ("<query xmlns=\"filetrans\" type=\"get_download_url\"><id>" + escapeGroupNameXML(id) + "</id></query>");
			// FILETRANS_77 separates this reply from the identical attachment request, which uses
			// FILETRANS_78.
			myIQ.setPacketID(FILETRANS_77);
			myIQ.setType(IQ.Type.GET);
			myIQ.setFrom(from);
			myIQ.setTo("filetrans.localhost");
			Log.e("talk_send",myIQ.toXML());
			connection.sendPacket(myIQ);

		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
	public static void getAttachmentDownloadUrl(XMPPConnection connection,String from, String id) {

		try {
			FeedIQProvider fp = new FeedIQProvider();
			ProviderManager.getInstance().addIQProvider("query", "filetrans", fp);// 注册Provider.
			FeedIQ myIQ = new FeedIQ("<query xmlns=\"filetrans\" type=\"get_download_url\"><id>" + escapeGroupNameXML(id) + "</id></query>");
			myIQ.setPacketID(FILETRANS_78);
			myIQ.setType(IQ.Type.GET);
			myIQ.setFrom(from);
			myIQ.setTo("filetrans.localhost");
			Log.e("talk_send",myIQ.toXML());
			connection.sendPacket(myIQ);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 根据人员JID 获取人员详细信息
	 * @param connection XMPPConnection
	 * @param jid String
	 * @param packetId String
	 */
	public static void getMemberDetailInfoByJid(XMPPConnection connection,String jid,String packetId) {

		try {
			FeedIQProvider fp = new FeedIQProvider();
			ProviderManager.getInstance().addIQProvider("query", "jabber:iq:rentedex:office-auto", fp);// 注册Provider.
			// The staff-info lookup for one escaped JID uses an empty deptid attribute, and the
			// caller's packetId labels the reply.
			FeedIQ myIQ = new FeedIQ("<query xmlns=\"jabber:iq:rentedex:office-auto\">"
									+" <organization xmlns=\"organization:staff:info:query\">"
									+"<staff><jid deptid=\"\">" + escapeGroupNameXML(jid) + "</jid></staff></organization></query>");
			myIQ.setPacketID(packetId);
			myIQ.setType(IQ.Type.GET);
			connection.sendPacket(myIQ);

		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
	public static void getMemberidsByJid(XMPPConnection connection,String jids) {

		try {
			FeedIQProvider fp = new FeedIQProvider();
			ProviderManager.getInstance().addIQProvider("query", "jabber:iq:rentedex:office-auto", fp);// 注册Provider.
			// jids is inserted raw, so it must already be escaped staff children. No packet ID is
			// set on this request.
			FeedIQ myIQ = new FeedIQ("<query xmlns=\"jabber:iq:rentedex:office-auto\">"
					+" <organization xmlns=\"organization:staff:info:query\">"
					+"<staff>" + jids + "</staff></organization></query>");
			myIQ.setType(IQ.Type.GET);
			
			connection.sendPacket(myIQ);
			Log.i(TAG,"memberids_Send.xml=" + myIQ.toXML());
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
    
    /**
     * 根据JID 获取人员信息（packetId为该JID）
     * @param connection XMPPConnection
     * @param jid String
     */
    public static void getMemberid(XMPPConnection connection,String jid) {

        try {
            FeedIQProvider fp = new FeedIQProvider();
            ProviderManager.getInstance().addIQProvider("query", "jabber:iq:rentedex:office-auto", fp);// 注册Provider.
            FeedIQ myIQ = new FeedIQ("<query xmlns=\"jabber:iq:rentedex:office-auto\">"
                                    +" <organization xmlns=\"organization:staff:info:query\">"
                                    +"<staff><jid deptid=\"\">" + escapeGroupNameXML(jid) + "</jid></staff></organization></query>");
            // The raw, unescaped JID becomes the packet ID, so the reply's id equals the JID that
            // was looked up.
            myIQ.setPacketID(jid);
            myIQ.setType(IQ.Type.GET);
            connection.sendPacket(myIQ);
            Log.e("im", "sendGetMemberId="+myIQ.toXML());

        } catch (Exception e) {
            e.printStackTrace();
        }
    
    }
    
	/**
	 * 根据MEMBERID 获取人员JID
	 * @param connection XMPPConnection
	 * @param memberid String
	 */
	public static void getJidByMemberid(XMPPConnection connection,String memberid) {

		try {
			FeedIQProvider fp = new FeedIQProvider();
			ProviderManager.getInstance().addIQProvider("query", "jabber:iq:rentedex:office-auto", fp);// 注册Provider.
			FeedIQ myIQ = new FeedIQ("<query xmlns=\"jabber:iq:rentedex:office-auto\">"
									+" <organization xmlns=\"organization:staff:getjid:query\">"
									+"<memberids><memberid>" + escapeGroupNameXML(memberid) + "</memberid></memberids></organization></query>");
			// The constant JID, the string jid, is the packet ID, so concurrent calls cannot be
			// told apart by their replies.
			myIQ.setPacketID(JID);
			myIQ.setType(IQ.Type.GET);
			Log.e("talk_send", myIQ.toXML());
			connection.sendPacket(myIQ);

		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
	
    /**
     * 查询群联系人 获取群人员的JID
     */
    public static void getGroupContactList(XMPPConnection connection,String chatTo) {
        try {
            FeedIQProvider fp = new FeedIQProvider();
            ProviderManager.getInstance().addIQProvider("query",
                    "rentedex:group:query:member", fp); 
            // The member query is addressed to chatTo with no packet ID set, unlike
            // getGroupJidsXml and getGroupMembers.
            FeedIQ myIQ = new FeedIQ("<query xmlns=\"rentedex:group:query:member\"></query>");
            myIQ.setType(IQ.Type.GET);
            myIQ.setFrom(AppContext.JID);
            myIQ.setTo(chatTo);
            Log.i(TAG , myIQ.toXML());
            connection.sendPacket(myIQ);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	
}
