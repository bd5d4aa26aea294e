/*
 * Builds GET IQ requests for the office-auto organization service: unit lists, departments, staff,
 * privileges, unit levels, server type and the photo URL prefix. Each method wraps a hand-built
 * query string in a FeedIQ and gives it a fixed packet ID and the GET type. It then either sends
 * the packet on the given connection or returns it unsent for the caller to send. Most methods
 * first register FeedIQProvider with Smack's global ProviderManager for the query element in that
 * namespace. Every method that takes an update time turns a null or empty value into an empty
 * element.
 */
package com.rentedex.uc.utils;

import android.text.TextUtils;

import com.rentedex.uc.bean.FeedIQ;
import com.rentedex.uc.bean.FeedIQProvider;
import com.rentedex.uc.utils.log.Logger;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * Builds address-book and organization requests as GET IQs whose query element is in the
 * jabber:iq:rentedex:office-auto namespace. Each packet ID is a fixed string, so two pending
 * requests of the same kind carry the same ID. Argument values go into the XML unescaped, so a
 * value holding <, & or a double quote breaks the markup.
 */
public class SendAccountPacket {

    private static final String TAG = SendAccountPacket.class.getSimpleName();

    public static void getAllAccountList(XMPPConnection connection, String updateTime) {
        // TextUtils.isEmpty is true for null as well as for "", so a null updateTime becomes ""
        // and is written as <update_time></update_time> rather than as the text null.
        if (TextUtils.isEmpty(updateTime)) {
            updateTime = "";
        }
        // The provider is registered before the send, so a reply arriving on the connection
        // already finds it. The key is the element name plus namespace, and each repeated call
        // replaces the earlier provider under that key.
        ProviderManager.getInstance().addIQProvider("query", "jabber:iq:rentedex:office-auto", new FeedIQProvider());
        StringBuilder xml = new StringBuilder();
        // accid is always empty here. The same unit query with type dept and an account ID returns
        // departments instead, as in getDepartmentList.
        xml.append("<query xmlns=\"jabber:iq:rentedex:office-auto\">").append("<client_version>1.2</client_version>").append("<organization xmlns=\"organization:unit:query\">").append("<unit>").append("<type>unit</type>").append("<accid></accid>").append("<update_time>").append(updateTime).append("</update_time>").append("</unit>").append("</organization>").append("</query>");
        FeedIQ myIQ = new FeedIQ(xml.toString());
        myIQ.setPacketID("address_book_get_all_account_list");
        myIQ.setType(IQ.Type.GET);
        // The whole serialized IQ, update time included, is logged before it is sent.
        Logger.i("单位更新时间", myIQ.toXML());
        connection.sendPacket(myIQ);
    }

    /**
     * 获取服务器的类型
     */
    public static void getServerType(XMPPConnection connection) {
        // The request is an empty organization element in the organization:server:type namespace,
        // with no client_version. This method registers no provider before sending.
        StringBuilder xml = new StringBuilder();
        xml.append("<query xmlns=\"jabber:iq:rentedex:office-auto\">").append("<organization xmlns=\"organization:server:type\">").append("</organization>").append("</query>");
        FeedIQ myIQ = new FeedIQ(xml.toString());
        myIQ.setPacketID("get_server_type");
        myIQ.setType(IQ.Type.GET);
        connection.sendPacket(myIQ);
    }

    /**
     * 获取服务器的类型
     */
    public static Packet getServerTypePacket() {
        // Builds the same XML and the same get_server_type ID as getServerType, but returns the
        // packet unsent so the caller decides when and how to send it.
        StringBuilder xml = new StringBuilder();
        xml.append("<query xmlns=\"jabber:iq:rentedex:office-auto\">").append("<organization xmlns=\"organization:server:type\">").append("</organization>").append("</query>");
        FeedIQ myIQ = new FeedIQ(xml.toString());
        myIQ.setPacketID("get_server_type");
        myIQ.setType(IQ.Type.GET);
        return myIQ;
    }

    /**
     * Sends a staff-info query for one jid, with the department id, account id and update time
     * carried as attributes of the jid element. Only updatetime is guarded; a null jid, depid or
     * accid is concatenated as the text null.
     */
    public static void getPersonInfo(XMPPConnection connection, String jid, String depid, String accid, String updatetime) {
        if (TextUtils.isEmpty(updatetime)) {
            updatetime = "";
        }
        ProviderManager.getInstance().addIQProvider("query", "jabber:iq:rentedex:office-auto", new FeedIQProvider());
        // After the guard above, updatetime is never null, so time ends up equal to it; for
        // example, null gives update_time="" in the attribute.
        String time = "";
        if (!TextUtils.isEmpty(updatetime)) {
            time = updatetime;
        }
        StringBuilder xml = new StringBuilder();
        // Worked example: jid a@b, depid 3, accid 7 and an empty time produce <jid deptid="3"
        // accid="7" update_time="">a@b</jid> inside the staff element.
        xml.append("<query xmlns=\"jabber:iq:rentedex:office-auto\">").append("<organization xmlns=\"organization:staff:info:query\">").append("<staff>").append("<jid deptid=\"" + depid + "\" accid=\"" + accid + "\" update_time=\"" + time + "\">" + jid + "</jid>").append("</staff>").append("</organization>").append("</query>");
        FeedIQ myIQ = new FeedIQ(xml.toString());
        myIQ.setPacketID("get_person_info");
        myIQ.setType(IQ.Type.GET);
        connection.sendPacket(myIQ);
    }

    /**
     * Returns an unsent query in the organization:self:info:query namespace whose staff element
     * holds only update_time; jid, depid and accid do not appear in the XML. It uses the same
     * get_person_info ID as getPersonInfo, so replies to the two cannot be told apart by ID.
     */
    public static Packet getPersonInfoPacket(String jid, String depid, String accid, String updatetime) {
        if (TextUtils.isEmpty(updatetime)) {
            updatetime = "";
        }
        ProviderManager.getInstance().addIQProvider("query", "jabber:iq:rentedex:office-auto", new FeedIQProvider());
        String time = "";
        if (!TextUtils.isEmpty(updatetime)) {
            time = updatetime;
        }
        StringBuilder xml = new StringBuilder();
        xml.append("<query xmlns=\"jabber:iq:rentedex:office-auto\">").append("<organization xmlns=\"organization:self:info:query\">").append("<staff>").append("<update_time>").append(time).append("</update_time>").append("</staff>").append("</organization>").append("</query>");
        FeedIQ myIQ = new FeedIQ(xml.toString());
        myIQ.setPacketID("get_person_info");
        myIQ.setType(IQ.Type.GET);
        return myIQ;
    }

    /**
     * 根据单位id返回单位信息
     */
    public static void getAccountInfo(XMPPConnection connection, String id) {
        // Sends a unit-info query for one unit id with client_version 1.2 and no update time. The
        // provider is registered after the builder is created, which changes nothing because the
        // packet is only sent at the end. A null id is written as the text null.
        StringBuilder xml = new StringBuilder();
        ProviderManager.getInstance().addIQProvider("query", "jabber:iq:rentedex:office-auto", new FeedIQProvider());
        xml.append("<query xmlns=\"jabber:iq:rentedex:office-auto\">").append("<client_version>1.2</client_version>").append("<organization xmlns=\"organization:unit:info:query\">").append("<unit>").append("<id>" + id + "</id>").append("</unit>").append("</organization>").append("</query>");
        FeedIQ myIQ = new FeedIQ(xml.toString());
        myIQ.setPacketID("address_book_get_account_info");
        myIQ.setType(IQ.Type.GET);
        connection.sendPacket(myIQ);
    }

    /**
     * 根据单位ID查询对应的部门列表
     */
    public static void getDepartmentList(XMPPConnection connection, String accid, String updatetime) {
        // Builds the same organization:unit:query request as getAllAccountList, but with type dept
        // and the given accid. A null or empty updatetime yields an empty update_time element,
        // while accid is written as given.
        String time = "";
        if (!TextUtils.isEmpty(updatetime)) {
            time = updatetime;
        }
        ProviderManager.getInstance().addIQProvider("query", "jabber:iq:rentedex:office-auto", new FeedIQProvider());
        StringBuilder xml = new StringBuilder();
        xml.append("<query xmlns=\"jabber:iq:rentedex:office-auto\">").append("<client_version>1.2</client_version>").append("<organization xmlns=\"organization:unit:query\">").append("<unit>").append("<type>dept</type>").append("<accid>" + accid + "</accid>").append("<update_time>" + time + "</update_time>").append("</unit>").append("</organization>").append("</query>");
        FeedIQ myIQ = new FeedIQ(xml.toString());
        myIQ.setPacketID("address_book_get_depatment_list");
        myIQ.setType(IQ.Type.GET);
        connection.sendPacket(myIQ);
    }

    /**
     * 根据部门ID查询部门下人员信息
     */
    public static void getPersonInfoList(XMPPConnection connection, String currentdep, String id, String updatetime) {
        // Sends a staff query for the people of department id, with currentdep sent alongside as
        // current_department. Both are concatenated as given, so a null value appears as the text
        // null.
        String time = "";
        if (!TextUtils.isEmpty(updatetime)) {
            time = updatetime;
        }
        ProviderManager.getInstance().addIQProvider("query", "jabber:iq:rentedex:office-auto", new FeedIQProvider());
        StringBuilder xml = new StringBuilder();
        xml.append("<query xmlns=\"jabber:iq:rentedex:office-auto\">").append("<client_version>1.2</client_version>").append("<organization xmlns=\"organization:staff:query\">").append("<staff>").append("<current_department>" + currentdep + "</current_department>").append("<department_id>" + id + "</department_id>").append("<update_time>" + time + "</update_time>").append("</staff>").append("</organization>").append("</query>");
        FeedIQ myIQ = new FeedIQ(xml.toString());
        myIQ.setPacketID("address_book_get_personinfo_list");
        myIQ.setType(IQ.Type.GET);
        Logger.i("SendAccountPacket", "**********************************");
        // The XML is logged between two separator lines, so the full request can be found in the
        // log before it goes out.
        Logger.i("SendAccountPacket", myIQ.toXML());
        Logger.i("SendAccountPacket", "**********************************");
        connection.sendPacket(myIQ);
    }

    /**
     * 获取本人权限所对应的单位
     */
    public static void getAccountAcc(XMPPConnection connection, String unitId, String updatetime) {
        // Sends a privilege query under organization:unit:and:role:privilege with unitId placed in
        // accid and the normalized update time, using the ID get_pre_unit.
        String time = "";
        if (!TextUtils.isEmpty(updatetime)) {
            time = updatetime;
        }
        ProviderManager.getInstance().addIQProvider("query", "jabber:iq:rentedex:office-auto", new FeedIQProvider());
        StringBuilder xml = new StringBuilder();
        xml.append("<query xmlns=\"jabber:iq:rentedex:office-auto\">").append("<organization xmlns=\"organization:unit:and:role:privilege\">").append("<privilege>").append("<accid>" + unitId + "</accid>").append("<update_time>" + time + "</update_time>").append("</privilege>").append("</organization>").append("</query>");
        FeedIQ myIQ = new FeedIQ(xml.toString());
        myIQ.setPacketID("get_pre_unit");
        myIQ.setType(IQ.Type.GET);
        connection.sendPacket(myIQ);
    }

    /**
     * 获取本人权限所对应的单位
     */
    public static Packet getAccountAccPacket(String unitId, String updatetime) {
        // Builds exactly the same XML and get_pre_unit ID as getAccountAcc but returns the packet
        // unsent. Both builders must be changed together if the request format changes.
        String time = "";
        if (!TextUtils.isEmpty(updatetime)) {
            time = updatetime;
        }
        ProviderManager.getInstance().addIQProvider("query", "jabber:iq:rentedex:office-auto", new FeedIQProvider());
        StringBuilder xml = new StringBuilder();
        xml.append("<query xmlns=\"jabber:iq:rentedex:office-auto\">").append("<organization xmlns=\"organization:unit:and:role:privilege\">").append("<privilege>").append("<accid>" + unitId + "</accid>").append("<update_time>" + time + "</update_time>").append("</privilege>").append("</organization>").append("</query>");
        FeedIQ myIQ = new FeedIQ(xml.toString());
        myIQ.setPacketID("get_pre_unit");
        myIQ.setType(IQ.Type.GET);
        return myIQ;
    }

    /**
     * 获取人员照片的url前缀
     */
    public static Packet getPhotoUrlPre() {
        // Builds a query with no arguments in the organization:http:url namespace and the ID
        // get_person_photo, and returns it unsent. Unlike getServerTypePacket, it registers the
        // provider first.
        ProviderManager.getInstance().addIQProvider("query", "jabber:iq:rentedex:office-auto", new FeedIQProvider());
        StringBuilder xml = new StringBuilder();
        xml.append("<query xmlns=\"jabber:iq:rentedex:office-auto\">").append("<organization xmlns=\"organization:http:url\">").append("</organization>").append("</query>");
        FeedIQ myIQ = new FeedIQ(xml.toString());
        myIQ.setPacketID("get_person_photo");
        myIQ.setType(IQ.Type.GET);
        System.out.println(myIQ.toXML());
        return myIQ;
    }

    /**
     * 获取/更新单位层级信息
     */
    public static void getUnitLevel(XMPPConnection connection, String account_id, String update_time) {
        // Sends a level query for account_id with client_version 1.2 and the normalized update
        // time, logging the XML under the tag getUnitLevel just before it is sent.
        String time = "";
        if (!TextUtils.isEmpty(update_time)) {
            time = update_time;
        }
        ProviderManager.getInstance().addIQProvider("query", "jabber:iq:rentedex:office-auto", new FeedIQProvider());
        StringBuilder xml = new StringBuilder();
        xml.append("<query xmlns=\"jabber:iq:rentedex:office-auto\">").append("<client_version>1.2</client_version>").append("<organization xmlns=\"organization:level:query\">").append("<level>").append("<account_id>" + account_id + "</account_id>").append("<update_time>" + time + "</update_time>").append("</level>").append("</organization>").append("</query>");
        FeedIQ myIQ = new FeedIQ(xml.toString());
        myIQ.setPacketID("address_book_get_unit_level");
        myIQ.setType(IQ.Type.GET);
        Logger.i("getUnitLevel", myIQ.toXML());
        connection.sendPacket(myIQ);
    }
}
