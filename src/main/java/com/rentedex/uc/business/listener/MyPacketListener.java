/*
 * Receives each packet from the Smack connection and routes it by kind. Messages are either
 * dropped, turned into group-list updates, or saved and counted, with a notification raised only
 * while canRemind is true. Feed IQ packets are dispatched first by namespace and then by packet
 * ID. Other IQ packets are only checked for a shutdown notice. Results reach the rest of the app
 * through Android broadcasts and through Observable, which hands observers the raw packet after a
 * saved chat message, a file-transfer message or an unrouted feed IQ.
 */
package com.rentedex.uc.business.listener;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.rentedex.uc.AppContext;
import com.rentedex.uc.R;
import com.rentedex.uc.bean.ChatMessage;
import com.rentedex.uc.bean.FeedIQ;
import com.rentedex.uc.bean.GroupInfoListData;
import com.rentedex.uc.bean.RecentContacts;
import com.rentedex.uc.business.addressbook.AddressBookService;
import com.rentedex.uc.business.addressbook.CalculPriUtils;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.business.nodification.Notifier;
import com.rentedex.uc.commmon.DomXMLReader;
import com.rentedex.uc.commmon.ExpressionUtil;
import com.rentedex.uc.commmon.SendPacket;
import com.rentedex.uc.entity.address.OaPriUnit;
import com.rentedex.uc.entity.address.OrgMemberinfoVo;
import com.rentedex.uc.entity.address.PriUnitInfo;
import com.rentedex.uc.entity.address.UpdateTimeVo;
import com.rentedex.uc.ui.chat.HistoryContactListFragment;
import com.rentedex.uc.utils.RecentContactUtils;
import com.rentedex.uc.utils.XmlParserUtils;
import com.rentedex.uc.utils.log.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Observable;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Message.Type;
import org.jivesoftware.smack.packet.Packet;

/**
 * Observers get the original Packet as the notify argument, not the parsed ChatMessage, so they
 * must cast and parse it themselves.
 */
public class MyPacketListener extends Observable implements PacketListener {

    public static final String TAG = MyPacketListener.class.getSimpleName();

    private Context context;

    private AppContext app;

    /**
     * Static, so the setting is shared by every instance; while false, incoming messages are still
     * saved, counted and passed to observers, but Notifier is never called.
     */
    public static boolean canRemind = false;

    public MyPacketListener(Context context, AppContext app) {
        this.context = context;
        this.app = app;
    }

    @Override
    public void processPacket(Packet packet) {
        Logger.i(TAG, "packet=" + packet.toXML());
        if (packet instanceof Message) {
            // 错误消息
            if (((Message) packet).getType() == Type.error) {
                // An error message is checked only against the chat that is open now; any other
                // error message is dropped without being saved or passed to observers.
                ChatMessage message = DomXMLReader.readNewOneMessage((Message) packet);
                if (message.getBare().equals(app.getNowChatTo())) {
                    System.out.println("弹出人员已删除的提示");
                    Intent intentitem = new Intent("uc.intent.action.chatto.disable");
                    context.sendBroadcast(intentitem);
                }
            } else {

                Message msg = (Message) packet;
                // message 的数据类型
                String type = msg.getType().name();

                // Taken from context here but from app further down; both are passed to
                // getInstance.
                GlobalEntityCache entityCache = GlobalEntityCache.getInstance(context);
                // 加入群组 type=add_group or no_tip_add_group
                if (Type.add_group.name().equals(type) || Type.no_tip_add_group.name().equals(type)) {
                    // 更新群列表
                    String currJid = entityCache.getMyJid();
                    // Nothing is stored for a join notice; the group table is only written when
                    // all_chat_group IQ pages are handled in the IQ branch below.
                    String updateTime = entityCache.getUcdao().getUpdateTime("group", currJid);
                    // Without a connection the join notice is dropped, and nothing retries the
                    // query.
                    if (app.getConnection() != null) {
                        SendPacket.queryAllGroupList(app.getConnection(), currJid, updateTime);
                    }

                    // Returning here keeps join notices out of the message store, the unread count
                    // and notifications.
                    return;
                }

                // 群组解散或踢出 destroy_group or no_tip_destroy_group kitout_group or no_tip_kitout_group
                // exit_group 退出群
                if (Type.no_tip_kitout_group.name().equals(type) || Type.no_tip_destroy_group.name().equals(type)
                        || Type.exit_group.name().equals(type) || Type.kitout_group.name().equals(type)
                        || Type.destroy_group.name().equals(type)) {
                    // 删除对应group
                    String groupId = msg.getFrom();
                    // Removal notices delete the group keyed by the sender address, then ask the
                    // group list and the recent list to refresh. Nothing is stored or notified.
                    entityCache.getUcdao().deleteGroup(groupId);
                    Intent intentGroupJoinOver = new Intent("uc.intent.action.GROUP_LIST");
                    context.sendBroadcast(intentGroupJoinOver);
                    // The recent-contacts screen receives the removed group's JID in the groupJid
                    // extra.
                    Intent intentDestroy = new Intent(HistoryContactListFragment.DESTORY_GROUP_ACTION_NAME);
                    intentDestroy.putExtra("groupJid", groupId);
                    context.sendBroadcast(intentDestroy);
                    return;
                }
                // 存储消息
                final ChatMessage message = DomXMLReader.readNewOneMessage(msg);
                // Parsing has already happened, but a message without a sender stops before
                // anything is stored or counted.
                if (TextUtils.isEmpty(msg.getFrom())) {
                    return;
                }
                // 附件消息直接过滤掉，不存储也不提醒
                if (message.getType().equals("filetrans")) {
                    // File-transfer messages are not stored, counted or notified; they only go to
                    // the observing screens, so an open chat shows them.
                    super.setChanged();
                    super.notifyObservers(packet);
                    return;
                }
                // The message and its recent-contact entry are saved before any broadcast or
                // observer call, so a receiver that reads the database finds it there.
                GlobalEntityCache.getInstance(app).getUcdao().updateMessageAndContacts(message);

                // 发送广播更新待阅消息数
                Intent intent = new Intent("uc.intent.action.unread.conut");
                // One broadcast is sent per saved message, and each one carries receiver_unread 1.
                intent.putExtra("type", 0);
                intent.putExtra("receiver_unread", 1);
                context.sendBroadcast(intent);

                // The notification text is built even when canRemind is false and it goes unused.
                CharSequence messageCharSequence = getOfflineMessage(context, message);

                if (MyPacketListener.canRemind) {
                    // Uses the throttled overload, so if Notifier posted a system notification
                    // less than 3000 ms ago, this message raises no notification or reminder.
                    Notifier.notify(app, messageCharSequence, 3000);
                }

                super.setChanged();
                super.notifyObservers(packet);
            }
        } else if (packet instanceof IQ) {
            // Feed IQs are matched first on two fixed namespaces; only when neither matches is the
            // packet ID used.
            boolean isFeedIQ = packet instanceof FeedIQ;
            if (isFeedIQ) {
                FeedIQ iq = (FeedIQ) packet;
                Logger.i("xxx", "namespace=" + iq.getNameSpace());
                // 先做了几个特例，不是这些的再通过xmlid去判断是哪个操作的
                if ("organization:self:info:query".equals(iq.getNameSpace()) && IQ.Type.SET == iq.getType()) {
                    List<OrgMemberinfoVo> parserPersonInfo = XmlParserUtils.parserPersonInfo(packet.toXML());
                    if (parserPersonInfo != null) {
                        // 自己的信息存入缓存
                        GlobalEntityCache.getInstance(app).getUcdao().setMyInfo(parserPersonInfo);
                        // Clears the cached details object so it no longer holds the values from
                        // before this update.
                        GlobalEntityCache.getInstance(app).setMyDetails(null);
                        // 重算全部
                        CalculPriUtils.calculPriAll(GlobalEntityCache.getInstance(app).getUcdao());
                    }
                } else if ("organization:unit:and:role:privilege".equals(iq.getNameSpace())) {
                    // Privileges may come in several packets; each batch is inserted as it
                    // arrives, but the update time is saved only with the last one, so an
                    // interrupted transfer keeps the old time.
                    PriUnitInfo info = XmlParserUtils.getPriList(packet.toXML());
                    String updatetime = info.getUpdatetime();
                    List<OaPriUnit> priList = info.getList();
                    GlobalEntityCache.getInstance(app).getUcdao().insertMemberPri(priList, true);
                    // 是否是最后一个包了
                    Boolean isLast = info.isLastPacket();
                    if (isLast) {
                        UpdateTimeVo vo = new UpdateTimeVo();
                        vo.setType("privilege");
                        vo.setTypeId("privilege");
                        vo.setUpdateTime(updatetime);
                        GlobalEntityCache.getInstance(app).getUcdao().setUpdateTime(vo);
                    }
                    // The task broadcast is sent for every non-empty batch, not just the last, and
                    // uses the account ID of the batch's first entry.
                    if (priList.size() != 0) {
                        OaPriUnit oaPriUnit = priList.get(0);
                        AddressBookService.calculPri = true;
                        Intent pintent = new Intent("uc.intent.action.add.update.task");
                        pintent.putExtra("currentAccId", oaPriUnit.getOrg_account_id());
                        context.sendBroadcast(pintent);
                    }

                } else {
                    String packetId = packet.getPacketID();

                    // 根据packetId区分需要处理的操作
                    if (packetId.startsWith("address_book_")) {
                        // 通过xmlId，broadcast 带过去 ，看具体是哪个在处理。
                        Intent intentitem = new Intent("uc.intent.action.ADDRESS_BOOK");
                        intentitem.putExtra("packetId", packetId);
                        intentitem.putExtra("content", packet.toXML());
                        context.sendBroadcast(intentitem);
                    } else if (packetId.equals("all_chat_group")) {
                        // Only the child element XML is parsed, not the whole packet.
                        GroupInfoListData allGrouplist = DomXMLReader.getAllGroupList(iq.getChildElementXML());
                        if (allGrouplist != null) {
                            GlobalEntityCache cache = GlobalEntityCache.getInstance(context);
                            String page = allGrouplist.getCurrent();
                            String total = allGrouplist.getTotal();
                            String updateTime = allGrouplist.getUpdateTime();

                            // 保存到数据库
                            if (allGrouplist.getResultList() != null) {
                                cache.getUcdao().saveOrUpdateGroupList(allGrouplist.getResultList());
                            }

                            // Page and total are compared as strings: for a three-page list, pages
                            // "1" and "2" are only saved, and page "3" also saves the update time
                            // and triggers the group-list broadcast.
                            if (page.equals(total)) {
                                // 最后一条消息则修改群的更新时间
                                cache.getUcdao().modifyGroupUpdateTime("group", cache.getMyJid(), updateTime);
                                // 群列表更新广播
                                Intent intentGroupJoinOver = new Intent("uc.intent.action.GROUP_LIST");
                                context.sendBroadcast(intentGroupJoinOver);
                            }

                        }
                    } else {
                        // Any feed IQ not routed above goes to observers unchanged.
                        super.setChanged();
                        super.notifyObservers(packet);
                    }
                }
            } else {
                // Non-feed IQs are only searched for the text system-shutdown anywhere in their
                // XML; all others are ignored.
                String xml = packet.toXML();
                if (xml.contains("system-shutdown")) {
                    // 服务器关闭，通知连接错误
                    context.sendBroadcast(new Intent("uc.intent.action.ACTION_LOGIN_CONNECTION_ERROR"));
                }
            }
        }
    }

    /**
     * getOfflineMessage:(获取消息内容). <br/>
     *
     * @param context
     * @param message
     * @return
     */
    private CharSequence getOfflineMessage(Context context, ChatMessage message) {

        // All later fields come from this contact bean, not from the ChatMessage directly.
        RecentContacts bean = RecentContactUtils.getInstance().parseMessageToContact(message, app);

        // Indexes 1 to 4 are read; index 0 of the array is not used here.
        String[] blurb = context.getResources().getStringArray(R.array.uc_show_content);
        // Holds two kinds of key: message types map to fixed labels, and contact types map to a
        // sender prefix.
        HashMap<String, String> map = new HashMap<String, String>(5);
        map.put("filetrans", blurb[1]);
        map.put("image", blurb[2]);
        map.put("microtalk", blurb[3]);
        map.put("vcard", blurb[4]);
        map.put("groupchat", bean.getGroupname() + ":");
        map.put("chat", bean.getName() + ":");
        StringBuilder stringBuilder = new StringBuilder();
        // The prefix depends on the contact type, for example "Team:" for a group chat. Other
        // types have no entry in the map and get no prefix.
        stringBuilder.append(map.containsKey(bean.getType()) ? map.get(bean.getType()) : "");
        // A regex alternation of carriage return, newline and tab, so "a\nb" becomes "ab"; the
        // cleaned body is also written back into the bean.
        final String ESCAPE_CHARS = "\\r|\\n|\t";
        String tempBody = bean.getBody();
        if (!TextUtils.isEmpty(tempBody)) {
            tempBody = tempBody.replaceAll(ESCAPE_CHARS, "");
            bean.setBody(tempBody);
        }
        // Media types return the prefix plus a fixed label as a plain String, with the message
        // body discarded.
        if ("filetrans".equals(bean.getMsgType()) || "image".equals(bean.getMsgType())
                || "microtalk".equals(bean.getMsgType()) || "vcard".equals(bean.getMsgType())) {
            stringBuilder.append(map.get(bean.getMsgType()));
            return stringBuilder.toString();
        } else {
            stringBuilder.append(bean.getBody());
            // A text body goes through ExpressionUtil.getSpannable, so this branch returns a
            // spannable, while the media branch returns a String; both fit CharSequence.
            return ExpressionUtil.getSpannable(context, stringBuilder.toString(), 0, 22);
        }
    }
}
