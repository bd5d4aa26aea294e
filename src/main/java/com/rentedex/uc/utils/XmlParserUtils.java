/*
 * Turns XML strings returned by the server into address-book entity objects: members, organisation
 * units, level lists, privilege lists, the server type and the photo URL prefix. Each public
 * method that takes a String encodes it as UTF-8, feeds it to a fresh Android pull parser and
 * walks the events, acting only on start tags. For each start tag it either copies attributes into
 * a new entity, reads the element's text, or hands the parser to a private or public helper that
 * reads one element's attributes. Any exception ends the walk and is printed, so the caller gets
 * whatever had been filled in up to that point. Nothing is shared between calls, because every
 * method builds its own parser, stream and result.
 */
package com.rentedex.uc.utils;

import android.text.TextUtils;
import android.util.Xml;

import com.rentedex.uc.entity.address.AddressAccountDepts;
import com.rentedex.uc.entity.address.AddressDeptPersons;
import com.rentedex.uc.entity.address.OaPriUnit;
import com.rentedex.uc.entity.address.OrgLevelVo;
import com.rentedex.uc.entity.address.OrgMemberinfoVo;
import com.rentedex.uc.entity.address.OrgUnitVo;
import com.rentedex.uc.entity.address.PriUnitInfo;
import com.rentedex.uc.entity.address.ServerType;
import com.rentedex.uc.entity.address.UnitLevelsBack;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Every member is static and keeps no fields, so the methods can be called in any order and from
 * any thread without affecting one another.
 */
public class XmlParserUtils {


    /**
     * 解析推送的人员信息
     */
    public static List<OrgMemberinfoVo> parserPersonInfo(String xml) {
        XmlPullParser parser = Xml.newPullParser();//由android.util.Xml创建一个XmlPullParser实例
        InputStream is = null;
        List<OrgMemberinfoVo> list = new ArrayList<OrgMemberinfoVo>();

        // Both the byte encoding and the parser input use UTF-8, so the declared encoding matches
        // the bytes. A null xml throws NullPointerException here, inside the try, so the method
        // returns an empty list instead of failing.
        try {
            is = new ByteArrayInputStream(xml.getBytes("utf-8"));
            parser.setInput(is, "utf-8");
            int type = parser.getEventType();
            // Only START_TAG events are acted on; text and end tags fall through to next(), which
            // advances one event at a time until END_DOCUMENT.
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                    case XmlPullParser.START_TAG:
                        String nodeName = parser.getName();
                        // Each jid element is one member. Its data sits in the start tag's
                        // attributes, so the helper reads them at this position without moving the
                        // parser.
                        if ("jid".equals(nodeName)) {
                            OrgMemberinfoVo memberinfoVo = parserPersonInfo(parser);
                            list.add(memberinfoVo);
                        }
                        break;
                }
                type = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This finally block runs after a normal exit and after a caught exception alike, so
            // the byte stream is closed on both paths.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        // Never null: a document with no jid elements, or one that failed before the first member,
        // yields an empty list.
        return list;
    }

    /**
     * Builds one member from the attributes of the current jid start tag. It reads attributes only
     * and never advances the parser, so the caller's loop position stays valid.
     */
    private static OrgMemberinfoVo parserPersonInfo(XmlPullParser parser) {
        OrgMemberinfoVo orgMemberinfoVo = new OrgMemberinfoVo();

        // The empty namespace matches plain, unprefixed attribute names. An absent attribute gives
        // null, which the String setters receive as it is.
        String jid = parser.getAttributeValue("", "J");

        orgMemberinfoVo.setJid(jid);

        String id = parser.getAttributeValue("", "I");

        if (TextUtils.isEmpty(id)) {
            //如果为空 需要推送更新
            orgMemberinfoVo.setIsupdate(true);
        } else {
            orgMemberinfoVo.setMemberid(id);

            orgMemberinfoVo.setName(parser.getAttributeValue("", "N"));
            orgMemberinfoVo.setPyq(parser.getAttributeValue("", "PYQ"));
            orgMemberinfoVo.setPyj(parser.getAttributeValue("", "PYJ"));
            orgMemberinfoVo.setOrg_account_id(parser.getAttributeValue("", "A"));
            orgMemberinfoVo.setDepartment_id(parser.getAttributeValue("", "D"));
            orgMemberinfoVo.setLevel_id(parser.getAttributeValue("", "L"));
            orgMemberinfoVo.setPost_id(parser.getAttributeValue("", "P"));
            orgMemberinfoVo.setPost_type(parser.getAttributeValue("", "PT"));
            orgMemberinfoVo.setOrg_account_name(parser.getAttributeValue("", "AM"));
            orgMemberinfoVo.setDepartment_name(parser.getAttributeValue("", "DM"));
            orgMemberinfoVo.setLevel_name(parser.getAttributeValue("", "LM"));
            orgMemberinfoVo.setPost_name(parser.getAttributeValue("", "PM"));

            // O must be present and numeric. Otherwise NumberFormatException reaches the calling
            // method's catch, this member is not added, and no later elements are parsed.
            orgMemberinfoVo.setOnLine(Integer.parseInt(parser.getAttributeValue("", "O")));
            orgMemberinfoVo.setPhoto(parser.getAttributeValue("", "H"));
            orgMemberinfoVo.setMood(parser.getAttributeValue("", "M"));
            orgMemberinfoVo.setGender(parser.getAttributeValue("", "G"));

            orgMemberinfoVo.setTelephone(parser.getAttributeValue("", "Y"));
            orgMemberinfoVo.setMobile(parser.getAttributeValue("", "T"));
            orgMemberinfoVo.setEmail(parser.getAttributeValue("", "E"));
            orgMemberinfoVo.setIs_internal(parser.getAttributeValue("", "W"));//是否是外部人员
            orgMemberinfoVo.setAcc(parser.getAttributeValue("", "ACC"));
            // S is parsed the same way as O, so a missing or non-numeric sort id also ends parsing
            // of the whole document.
            orgMemberinfoVo.setSort_id(Integer.parseInt(parser.getAttributeValue("", "S")));
            orgMemberinfoVo.setUse(parser.getAttributeValue("", "USE"));
            // UT is applied only when it is non-empty, so a record without it keeps the entity's
            // existing update time.
            String updatetime = parser.getAttributeValue("", "UT");
            if (!TextUtils.isEmpty(updatetime)) {
                orgMemberinfoVo.setUpdate_time(updatetime);
            }
            String use = parser.getAttributeValue("", "USE");
            if (!TextUtils.isEmpty(use)) {
                orgMemberinfoVo.setUse(use);
            }
        }

        return orgMemberinfoVo;
    }


    /*
    * 获取代表的单位信息
    * */
    public static AddressAccountDepts parseOrgUnitVos(String xml, String itemid, String ytype) {
        // Reads one page of organisation units together with the page counters, the account id and
        // the update time. Units whose id equals itemid, or whose path is "0000", are moved toward
        // the front of the list. Every unit gets ytype as its type.
        AddressAccountDepts addressAccountDepts = new AddressAccountDepts();
        XmlPullParser parser = Xml.newPullParser();//由android.util.Xml创建一个XmlPullParser实例
        InputStream is = null;
        String accountid = "";
        List<OrgUnitVo> oulist = new ArrayList<OrgUnitVo>();
        // The list is attached before parsing starts, so the early return and the exception path
        // both hand back an object whose unit list is present, though possibly empty.
        addressAccountDepts.setOrgUnitVos(oulist);
        try {
            is = new ByteArrayInputStream(xml.getBytes("utf-8"));
            parser.setInput(is, "utf-8");
            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                    case XmlPullParser.START_TAG:
                        String nodeName = parser.getName();

                        // accid is read with nextText, which leaves the parser on the end tag; the
                        // next() call then moves past it. The value is also kept locally so that
                        // units read afterwards can be stamped with it.
                        if ("accid".equals(nodeName)) {
                            accountid = parser.nextText();
                            addressAccountDepts.setAccountid(accountid);
                        }
                        if ("units".equals(nodeName)) {
                            // total is checked before current is read. When total is 0 the method
                            // returns at once with current and total left unset, and the finally
                            // block still closes the stream.
                            int total = Integer.parseInt(parser.getAttributeValue("", "total"));
                            if (total == 0) { //等于0 没有数据 直接返回
                                return addressAccountDepts;
                            }
                            int current = Integer.parseInt(parser.getAttributeValue("", "current"));
                            addressAccountDepts.setCurrent(current);
                            addressAccountDepts.setTotal(total);

                        }
                        if ("update_time".equals(nodeName)) {
                            String update_time = parser.nextText();
                            addressAccountDepts.setUpdatetime(update_time);
                        }
                        if ("unit".equals(nodeName)) {
                            OrgUnitVo orgUnitVo = parseOrgUnitVo(parser);
                            // ytype replaces the type the helper copied from the T attribute.
                            orgUnitVo.setType(ytype);
                            // Ordering example: units A (ordinary), B (path "0000") and C (id
                            // equals itemid) arrive in that order. A is appended, giving [A]. B is
                            // inserted at 0, giving [B, A]. C is inserted at 1, giving [B, C, A].
                            // If C came first, it would go in at 0.
                            if (!TextUtils.isEmpty(itemid) && itemid.equals(orgUnitVo.getId())) {
                                if (oulist.size() > 0) {
                                    oulist.add(1, orgUnitVo);
                                } else {
                                    oulist.add(orgUnitVo);
                                }
                            } else if ("0000".equals(orgUnitVo.getPath())) {//传自己身份时 0000肯定在0位置
                                oulist.add(0, orgUnitVo);
                            } else {
                                oulist.add(orgUnitVo);
                            }


                            // Only units that come after the accid element get the account id,
                            // because accountid is still "" before that element is seen.
                            if (!TextUtils.isEmpty(accountid)) {
                                orgUnitVo.accid = accountid;
                            }
                        }

                        break;
                }
                type = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return addressAccountDepts;
    }


    /**
     * Copies the attributes of the current unit start tag into a new OrgUnitVo without moving the
     * parser. S, L, W and C must be numeric, or NumberFormatException ends the caller's parse.
     */
    private static OrgUnitVo parseOrgUnitVo(XmlPullParser parser) {
        OrgUnitVo orgUnitVo = new OrgUnitVo();
        orgUnitVo.setId(parser.getAttributeValue("", "I"));
        orgUnitVo.setName(parser.getAttributeValue("", "N"));
        orgUnitVo.setType(parser.getAttributeValue("", "T"));
        orgUnitVo.setSort_id(Integer.parseInt(parser.getAttributeValue("", "S")));
        String path = parser.getAttributeValue("", "P");
        orgUnitVo.setPath(path);//部门id 个人的话是个人的id  叫mypath
        orgUnitVo.setLevel_scope(Integer.parseInt(parser.getAttributeValue("", "L")));
        orgUnitVo.setIs_internal(Integer.parseInt(parser.getAttributeValue("", "W")));
        orgUnitVo.setMembercount(Integer.parseInt(parser.getAttributeValue("", "C")));
        orgUnitVo.setUse(parser.getAttributeValue("", "USE"));

        // The parent path is the path minus its last four characters. For example, "00010002"
        // gives "0001", and "0000" gives "". A path shorter than four characters throws, and a
        // missing P throws NullPointerException; either way the caller's catch ends the parse.
        String parentpath = path.substring(0, path.length() - 4);
        orgUnitVo.setParentpath(parentpath);

        return orgUnitVo;
    }


    /*
       * 获取代表的单位信息
       * */
    public static OrgUnitVo parseOrgUnitVo(String xml) {

        // Returns only the first unit element of the document. It returns null if there is no unit
        // element, if xml is null, or if reading the first unit throws.
        XmlPullParser parser = Xml.newPullParser();//由android.util.Xml创建一个XmlPullParser实例
        InputStream is = null;
        OrgUnitVo orgUnitVo = null;
        try {
            is = new ByteArrayInputStream(xml.getBytes("utf-8"));
            parser.setInput(is, "utf-8");
            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                    case XmlPullParser.START_TAG:
                        String nodeName = parser.getName();
                        if ("unit".equals(nodeName)) {
                            orgUnitVo = parseOrgUnitVo(parser);
                            // Returning from inside the try still runs the finally block, so the
                            // stream is closed before the caller gets the unit.
                            return orgUnitVo;
                        }
                        break;
                }
                type = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return orgUnitVo;
    }


    /**
     * 获取人员信息
     */
    public static AddressDeptPersons parserPersonInfos(String xml) {
        // Reads one page of members for a department, together with the page counters, the
        // department id and the update time. Members are kept in document order.
        XmlPullParser parser = Xml.newPullParser();//由android.util.Xml创建一个XmlPullParser实例
        InputStream is = null;
        AddressDeptPersons addressDeptPersons = new AddressDeptPersons();
        String deptid = "";
        String update_time = "";
        List<OrgMemberinfoVo> list = new ArrayList<OrgMemberinfoVo>();
        addressDeptPersons.setMemberinfoVos(list);
        try {
            is = new ByteArrayInputStream(xml.getBytes("utf-8"));
            parser.setInput(is, "utf-8");
            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                    case XmlPullParser.START_TAG:
                        String nodeName = parser.getName();
                        // As with units, a total of 0 returns at once, leaving current and total
                        // unset and the member list empty.
                        if ("staff".equals(nodeName)) {
                            int total = Integer.parseInt(parser.getAttributeValue("", "total"));
                            if (total == 0) { //等于0 没有数据 直接返回
                                return addressDeptPersons;
                            }
                            int current = Integer.parseInt(parser.getAttributeValue("", "current"));
                            addressDeptPersons.setCurrent(current);
                            addressDeptPersons.setTotal(total);

                        }
                        if ("department_id".equals(nodeName)) {
                            deptid = parser.nextText();
                            addressDeptPersons.setDeptid(deptid);
                        }
                        // The update time is kept locally as well as on the result, because the
                        // members that follow are stamped with it.
                        if ("update_time".equals(nodeName)) {
                            update_time = parser.nextText();
                            addressDeptPersons.setUpdatetime(update_time);
                        }
                        if ("jid".equals(nodeName)) {
                            OrgMemberinfoVo memberinfoVo = parserPersonInfo(parser);
                            // This overwrites any UT value the helper set. Members that come
                            // before the update_time element get "", and later ones get the most
                            // recent update_time text.
                            memberinfoVo.setUpdate_time(update_time);
                            list.add(memberinfoVo);
                        }
                        break;
                }
                type = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return addressDeptPersons;
    }


    /**
     * Collects the server type and the database update time. Either one stays at the entity's
     * default if its element is absent. If an element repeats, the last occurrence wins.
     */
    public static ServerType getServerType(String xml) {
        XmlPullParser parser = Xml.newPullParser();//由android.util.Xml创建一个XmlPullParser实例
        InputStream is = null;
        ServerType servertype = new ServerType();
        try {
            is = new ByteArrayInputStream(xml.getBytes("utf-8"));
            parser.setInput(is, "utf-8");
            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                    case XmlPullParser.START_TAG:
                        String nodeName = parser.getName();
                        // The else-if chain stops once a name has matched; these two names are
                        // checked against each tag, and every other tag is ignored.
                        if ("servertype".equals(nodeName)) {
                            String t = parser.nextText();
                            servertype.setType(t);
                        } else if ("serverdbupdatetime".equals(nodeName)) {
                            String updatetime = parser.nextText();
                            servertype.setUpdatetime(updatetime);
                        }
                        break;
                }
                type = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return servertype;
    }

    /**
     * 获取人员信息
     */
    public static AddressDeptPersons parserStaffsPersonInfos(String xml) {
        // Handles member pages whose counter element is staffs instead of staff. It records the
        // department id, the update time and the members the same way parserPersonInfos does, but
        // stores neither total nor current on the result.
        XmlPullParser parser = Xml.newPullParser();//由android.util.Xml创建一个XmlPullParser实例
        InputStream is = null;
        AddressDeptPersons addressDeptPersons = new AddressDeptPersons();
        String deptid = "";
        String update_time = "";
        List<OrgMemberinfoVo> list = new ArrayList<OrgMemberinfoVo>();
        addressDeptPersons.setMemberinfoVos(list);
        try {
            is = new ByteArrayInputStream(xml.getBytes("utf-8"));
            parser.setInput(is, "utf-8");
            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                    case XmlPullParser.START_TAG:
                        String nodeName = parser.getName();
                        if ("staffs".equals(nodeName)) {
                            int total = Integer.parseInt(parser.getAttributeValue("", "total"));
                            // A total of 0 returns immediately with an empty member list.
                            if (total == 0) { //等于0 没有数据 直接返回
                                return addressDeptPersons;
                            }
                            Integer.parseInt(parser.getAttributeValue("", "current"));

                        }
                        if ("department_id".equals(nodeName)) {
                            deptid = parser.nextText();
                            addressDeptPersons.setDeptid(deptid);
                        }
                        if ("update_time".equals(nodeName)) {
                            update_time = parser.nextText();
                            addressDeptPersons.setUpdatetime(update_time);
                        }
                        if ("jid".equals(nodeName)) {
                            OrgMemberinfoVo memberinfoVo = parserPersonInfo(parser);
                            // Each member takes the latest update_time text, or "" if the element
                            // has not been seen yet, replacing any UT attribute value.
                            memberinfoVo.setUpdate_time(update_time);
                            list.add(memberinfoVo);
                        }
                        break;
                }
                type = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return addressDeptPersons;
    }


    //获取代表授权单位信息
    public static PriUnitInfo getPriList(String xml) {
        // Reads a page of authorised units: the packet counters, the update time, the account id
        // and one entry per privilege element. Unlike the unit and staff parsers, there is no
        // early return when total is 0.
        PriUnitInfo priUnitInfo = new PriUnitInfo();
        XmlPullParser parser = Xml.newPullParser();//由android.util.Xml创建一个XmlPullParser实例
        InputStream is = null;
        List<OaPriUnit> oaPriUnits = new ArrayList<>();
        priUnitInfo.setList(oaPriUnits);
        try {
            is = new ByteArrayInputStream(xml.getBytes("utf-8"));
            parser.setInput(is, "utf-8");
            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                    case XmlPullParser.START_TAG:
                        String nodeName = parser.getName();
                        if ("privileges".equals(nodeName)) {
                            // Both counters must be numeric. A failure here ends parsing before
                            // any privilege entries are read, leaving the list empty.
                            priUnitInfo.setTotalPacketNum(Integer.parseInt(parser.getAttributeValue("", "total")));
                            priUnitInfo.setCurrentPacketNum(Integer.parseInt(parser.getAttributeValue("", "current")));
                        } else if ("update_time".equals(nodeName)) {
                            String updatetime = parser.nextText();
                            priUnitInfo.setUpdatetime(updatetime);
                        } else if ("accid".equals(nodeName)) {
                            String accountId = parser.nextText();
                            priUnitInfo.setAccountId(accountId);
                        } else if ("privilege".equals(nodeName)) {
                            // The helper reads attributes only, so the loop's next() call
                            // correctly moves on from the privilege start tag.
                            OaPriUnit oaPriUnit = getOaPriUnit(parser);
                            oaPriUnits.add(oaPriUnit);
                        }
                        break;
                }
                type = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return priUnitInfo;
    }

    /**
     * Reads one privilege start tag. f_type and s_type are parsed as ints, so a missing or
     * non-numeric value throws to the caller. t_type and unit_id stay strings, and unit_id is
     * stored as the org account id.
     */
    public static OaPriUnit getOaPriUnit(XmlPullParser parser) {
        OaPriUnit oaPriUnit = new OaPriUnit();
        oaPriUnit.setF_type(Integer.parseInt(parser.getAttributeValue("", "f_type")));
        oaPriUnit.setS_type(Integer.parseInt(parser.getAttributeValue("", "s_type")));
        oaPriUnit.setT_type(parser.getAttributeValue("", "t_type"));
        oaPriUnit.setOrg_account_id(parser.getAttributeValue("", "unit_id"));
        return oaPriUnit;
    }

    //获取个人人头地址信息
    public static String getPersonPhotoPre(String xml) {
        // Returns the text of the httpurl element. It is "" when the element is absent, when xml
        // is null, or when parsing fails before the element is reached. If the element appears
        // more than once, the last one wins.
        XmlPullParser parser = Xml.newPullParser();//由android.util.Xml创建一个XmlPullParser实例
        InputStream is = null;
        String httpurl = "";
        try {
            is = new ByteArrayInputStream(xml.getBytes("utf-8"));
            parser.setInput(is, "utf-8");
            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                    case XmlPullParser.START_TAG:
                        String nodeName = parser.getName();

                        if ("httpurl".equals(nodeName)) {
                            // nextText consumes the element's text and leaves the parser on its
                            // end tag, so the loop's next() continues with the following event.
                            httpurl = parser.nextText();
                        }
                        break;
                }
                type = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return httpurl;
    }


    public static UnitLevelsBack getUnitLevelBack(String xml) {
        // Reads one page of unit levels, together with the counters, the update time and the
        // account id. The list is attached first, so the result always carries a list, even when
        // parsing fails.
        UnitLevelsBack unitLevels = new UnitLevelsBack();
        XmlPullParser parser = Xml.newPullParser();//由android.util.Xml创建一个XmlPullParser实例
        InputStream is = null;
        List<OrgLevelVo> list = new ArrayList<OrgLevelVo>();
        unitLevels.setLevelInfos(list);
        try {
            is = new ByteArrayInputStream(xml.getBytes("utf-8"));
            parser.setInput(is, "utf-8");
            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                    case XmlPullParser.START_TAG:
                        String nodeName = parser.getName();
                        // There is no early return on a zero total here; any level elements
                        // present are still collected.
                        if ("levels".equals(nodeName)) {
                            unitLevels.setTotal(Integer.parseInt(parser.getAttributeValue("", "total")));
                            unitLevels.setCurrent(Integer.parseInt(parser.getAttributeValue("", "current")));
                        } else if ("update_time".equals(nodeName)) {
                            String updatetime = parser.nextText();
                            unitLevels.setUpdatetime(updatetime);
                        } else if ("account_id".equals(nodeName)) {
                            String accountId = parser.nextText();
                            unitLevels.setAccountid(accountId);
                        } else if ("level".equals(nodeName)) {
                            // Levels are appended in document order. A level whose SORTID is not
                            // numeric throws, so it and every level after it are left out.
                            OrgLevelVo orgLevelVo = getUnitLevel(parser);
                            list.add(orgLevelVo);
                        }
                        break;
                }
                type = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return unitLevels;
    }

    /**
     * Reads one level start tag, whose attribute names are upper case, unlike the member and unit
     * tags. SORTID is the only attribute that is parsed as a number.
     */
    public static OrgLevelVo getUnitLevel(XmlPullParser parser) {
        OrgLevelVo levelVo = new OrgLevelVo();
        levelVo.setId(parser.getAttributeValue("", "ID"));
        levelVo.setName(parser.getAttributeValue("", "NAME"));
        levelVo.setOrg_account_id(parser.getAttributeValue("", "ACCOUNTID"));
        // IDENTITYTAG is stored as the group level id and LEVEL as the level value, both as raw
        // strings.
        levelVo.setGroup_level_id(parser.getAttributeValue("", "IDENTITYTAG"));
        levelVo.setLevel(parser.getAttributeValue("", "LEVEL"));
        levelVo.setSort_id(Integer.parseInt(parser.getAttributeValue("", "SORTID")));
        levelVo.setUse(parser.getAttributeValue("", "USE"));
        return levelVo;
    }
}
