/*
 * Computes address-book visibility through UCDao: a can-see flag for each unit from the special
 * permission rules, a maximum visible level for each account, and a see flag for each member
 * checked against a level threshold. Results are written back through the dao rather than kept in
 * memory, so later reads depend on these calls having run. calculMembers takes its threshold and
 * level scope from the unit object it is given. Helpers also map my level to the group level and
 * detect whether my account memberships changed.
 */
package com.rentedex.uc.business.addressbook;

import android.content.Context;
import android.text.TextUtils;

import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.business.cache.PersonHeadCache;
import com.rentedex.uc.dao.UCDao;
import com.rentedex.uc.entity.address.OaPriUnit;
import com.rentedex.uc.entity.address.OrgLevelVo;
import com.rentedex.uc.entity.address.OrgMemberinfoVo;
import com.rentedex.uc.entity.address.OrgUnitVo;

import java.util.List;

public class CalculPriUtils {

    /**
     * 权限设置计算
     * @param dao UCDao
     */
    public static void calculPriAll(UCDao dao){
        // 现有的所有部门
        List<OrgUnitVo> unitVos =  dao.getAllUnit();

        // 所有特殊的权限部门
        List<OaPriUnit> list = dao.selectUnitPriAll();

        // Each unit is tested against the whole rule list and stored as 1 or 0, so a unit that no
        // rule matches is stored as 0.
        for (int i = 0; i < unitVos.size(); i++) {
            OrgUnitVo orgUnitVo = unitVos.get(i);
            boolean isSee = calculPriAllWithAccount(list, orgUnitVo,dao);
            if(isSee){
                dao.setUnitCanSee(orgUnitVo.getId(), 1);
            }else{
                dao.setUnitCanSee(orgUnitVo.getId(), 0);
            }
        }
    }

    /**
     * 某个单位是否显示计算 (最耗时函数)
     * @param list
     * @param otherUnit 某个单位
     * @return
     */
    private static boolean calculPriAllWithAccount(List<OaPriUnit> list,OrgUnitVo otherUnit,UCDao dao){
        // The first matching rule returns true at once. Only a loop that ends with no match
        // returns false, so an empty rule list hides the unit.
        boolean result = true;
        for (OaPriUnit oaPriUnit : list) {
            // A rule keyed on this same unit makes it visible regardless of the rule's types.
            if(otherUnit.getId().equals(oaPriUnit.getId())){
                return result;
            }
            if("0000".equals(otherUnit.getPath())){
                return result;
            }
            // f_type 0 with s_type 0 makes any unit visible as soon as this rule is reached. Other
            // s_type values move on to the next rule.
            if(oaPriUnit.getF_type() == 0){// 单位拥有权限对单位设置

                if(oaPriUnit.getS_type() == 0){
                    return result;
                }
            }else if(1 == oaPriUnit.getF_type()){
                //根据权限计算是否可见
                // 1.查看该单位的信息，得到自己的path，parentpath
                // 2.计算这个点的位置，成为主动或被动的，或者两个点是否有层级关系 -- 有层级关系不分先后 --
                // 3.如果被动权限等于2：选择单位，4：全选 ； type == 1时，false
                // 4.如果主动权限选择等于0,4时，可见true

                String other_path = otherUnit.getPath();    // 兄弟最长
                // The rule's own unit is fetched by id so its path can be compared with the tested
                // unit. Paths nest by prefix, so a longer path that begins with a shorter one lies
                // below it.
                OrgUnitVo vo = dao.getUnitInfo(oaPriUnit.getId());//做主动权限
                String selfvo_path = vo.getPath();     // 祖宗最短
                int other_pathLength = other_path.length();
                int selfvo_pathLength = selfvo_path.length();

                // Example: rule unit path "00010002" and tested path "0001" have lengths 8 and 4,
                // and the first starts with the second. The tested unit is therefore above the
                // rule's unit and is visible if t_type is 0, 3, 4 or 6.
                if(selfvo_pathLength>other_pathLength){   //我是选择方
                    if(selfvo_path.startsWith(other_path) && ("0".equals(oaPriUnit.getT_type()) || "3".equals(oaPriUnit.getT_type()) ||"4".equals(oaPriUnit.getT_type()) || "6".equals(oaPriUnit.getT_type()) )){
                        //type :0只能看下级，1只能看平级，2只能看上级然后平级，3只能看下级然后平级，4全能看，5只能看上级然后下级，6只能看上级然后平级然后下级
                        return result;
                    }
                }else if(selfvo_pathLength<other_pathLength){// 我是被选择方
                    // Here the tested unit lies below the rule's unit, e.g. tested "00010002"
                    // against rule "0001", and t_type must be 2, 4, 5 or 6.
                    if( other_path.startsWith(selfvo_path)&& ("2".equals(oaPriUnit.getT_type()) || "4".equals(oaPriUnit.getT_type()) ||"5".equals(oaPriUnit.getT_type()) || "6".equals(oaPriUnit.getT_type()) )) {
                        return result;
                    }
                }else{//同一父级
                    // Equal path lengths alone are not enough. The parent paths must match and
                    // t_type must be 1, 3, 5 or 6.
                    if(vo.getParentpath().equals(otherUnit.getParentpath()) && ("1".equals(oaPriUnit.getT_type()) || "3".equals(oaPriUnit.getT_type()) ||"5".equals(oaPriUnit.getT_type()) || "6".equals(oaPriUnit.getT_type()) )) {
                        return result;
                    }
                }
            }else if( 2 == oaPriUnit.getF_type() ){
                // 判断是主动权还是被动权
                if(oaPriUnit.getS_type()==0){// 我对别人有主权

                    // 根据类型做->主动权
                    if(oaPriUnit.getT_type().contains(otherUnit.getId())){
                        // t_type is searched with String.contains, so the match is on a substring
                        // of the stored text.
                        return result;
                    }
                }
                else if(1 == oaPriUnit.getS_type()){// 所有人对我有主权

                    if(!oaPriUnit.getT_type().contains(otherUnit.getId())){// 所有人对我设置权限不包含该cmp_id
                        // This is the inverse of the branch above: the unit is visible when its id
                        // is absent from t_type.
                        return result;
                    }
                }
            }
        }
        result = false;
        return result;
    }

    /**
     * 计算单位内最低职务级别，0 记为 -1
     * @param accountId 根单位ID
     */
    public static int calculMinLevelInUnit(UCDao dao, String accountId){
        int min_level = dao.getUnitMinLevel(accountId);
        if(min_level == 0) min_level = -1;
        // The adjusted value is stored before it is returned, so the dao and the caller see the
        // same number.
        dao.setUnitMinLevel(accountId, min_level);
        return min_level;
    }

    /**
     * 获取我在这个单位可以查看的等级
     * @param dao dao
     * @param accountId 单位
     * @param unit_level_scope 内部职务界别级别 -1 代表没开启单位内部职务级别  -2 代表从库中读取
     * @return
     */
    public static int calculMaxCanSeeLevelInUnit(Context context,UCDao dao, String accountId, int unit_level_scope){

        // A passed -2 is replaced by the stored scope for the account before any other check.
        if(unit_level_scope == -2 ){
            unit_level_scope = dao.getUnitLevel_scope(accountId);
        }
        int max_canSee = 10000;// 默认是最大可看等级
        if(unit_level_scope == -1) {// 代表没开启单位内部职务级别
            max_canSee = 1;
            // Every exit path stores its result with setUnitMaxSeeLevel before returning.
            dao.setUnitMaxSeeLevel(accountId, max_canSee);
            return max_canSee;
        }
        // Without my own level info the method skips to the end and stores 1.
        OrgLevelVo vo = GlobalEntityCache.getInstance(context).getMyLevelInfo();
        if(vo != null){
            // parseInt throws NumberFormatException if the level text is not a decimal number.
            int my_level_scope = Integer.parseInt(vo.getLevel());
            List<OrgMemberinfoVo> myInfos = dao.getMyInfos();
            boolean inThisAccount = false;
            // inThisAccount turns true when isAtThisAccount(accountId) reports true. The loop runs
            // only while myInfos has entries, so an empty list leaves it false.
            for (int i = 0; i < myInfos.size(); i++) {
                if(dao.isAtThisAccount(accountId)){
                    inThisAccount = true;
                    break;
                }
            }
            // 根据我在该单位的职务级别计算
            if(inThisAccount){// 如果我在这个单位
                // Example: my level 5 and unit scope 3 give 2. My level 3 and scope 5 give -2,
                // which is raised to the floor of 1.
                max_canSee = my_level_scope - unit_level_scope;
                if(max_canSee < 1){
                    max_canSee = 1;
                }
                dao.setUnitMaxSeeLevel(accountId, max_canSee);
                return max_canSee;
            }

            // 根据我在集团中的职务对应的单位的职务计算
            OrgLevelVo mainVo = GlobalEntityCache.getInstance(context).getMainLevelScopeAtGroup();
            // Outside the account, my group-level mapping decides, and a null id keeps the default
            // of 10000.
            String pos_levelId = mainVo.getId();
            if(pos_levelId == null)// 集团职未开启,或设置职务但未设置级别
            {
                dao.setUnitMaxSeeLevel(accountId, max_canSee);
                return max_canSee;
            }
            // The group level id is mapped to this account's level, and that level's number
            // becomes the limit. With no mapping the limit falls back to 10000.
            OrgLevelVo unitVo = dao.getLevelInfoWithGroupLevelId(pos_levelId);
            if(unitVo != null){
                max_canSee = Integer.parseInt(unitVo.getLevel());
            }else {
                max_canSee = 10000;//默认最大可看
                // 1.如果单位内部此职务对应的单位职务为未定义：该职务未对应单位职务且在单位中不可见

                // 2.未配置新职务级别了：该职务不在单位中
            }
            dao.setUnitMaxSeeLevel(accountId, max_canSee);
            return max_canSee;
        }
        // Reached only when getMyLevelInfo returned null.
        max_canSee = 1;
        dao.setUnitMaxSeeLevel(accountId, max_canSee);
        return max_canSee;
    }

    /**
     * 获取我对应于集团级别的职务级别
     * @param dao  uc数据库
     * @param mineLevelVo 我的职务级别
     * @return  可能为null
     */
    public static  OrgLevelVo getMainPostAtGroupLevel(UCDao dao, OrgLevelVo mineLevelVo){
        // The text "null" is treated the same as an empty id, so both return null without a dao
        // lookup.
        String postlevel_jt = mineLevelVo.getGroup_level_id();
        if(!TextUtils.isEmpty(postlevel_jt) && !"null".equals(postlevel_jt)){
           return dao.getLevelInfoWithLevelId(postlevel_jt);// 可返回为null
        }
        return null;
    }

    /**
     * 查看我所在的单位与上次比是否变更
     * @param newInfos 新得到的
     * @param oldInfos 库里现有的
     * @return
     */
    public static boolean  calculMyDetailsChange( List<OrgMemberinfoVo> newInfos,   List<OrgMemberinfoVo> oldInfos){
        // Both passes compare only org_account_id, so the result says whether the two id sets
        // differ. Order and duplicates are ignored: [A, A] against [A] gives false, and two empty
        // lists give false.
        boolean result = false;
        boolean found ;
        for (int i = 0; i < newInfos.size(); i++) {
            OrgMemberinfoVo vo = newInfos.get(i);
            found = false;
            for (int j = 0; j < oldInfos.size(); j++) {
                if(vo.getOrg_account_id().equals(oldInfos.get(j).getOrg_account_id())){
                    found =  true;
                }
            }
            if(!found) return true;
        }


        // The second pass catches accounts that were removed, which the first pass cannot see.
        for (int i = 0; i < oldInfos.size(); i++) {
            found = false;
            for (int j = 0; j < newInfos.size(); j++) {
                if(newInfos.get(j).getOrg_account_id().equals(oldInfos.get(i).getOrg_account_id())){
                    found = true;
                }
            }
            if(!found) return true;
        }

        return result;
    }

    /**
     * 界别权限设置计算
     * @param unitInfo 单位
     * @param personInfos  离线下取的所有人员
     */
    public static void calculMembers(UCDao ucdao, OrgUnitVo unitInfo, List<OrgMemberinfoVo> personInfos ) {
        // The unit's max-see level is the threshold: a member whose level number is at or above it
        // is visible.
        int iCanSee = unitInfo.getMax_see_level();

        int other_level_scope;
        for(OrgMemberinfoVo orgMemberinfoVo: personInfos){
            // Each member is deleted before any check, so a member marked use "no" stays removed
            // and is not stored again.
            ucdao.deleteMember(orgMemberinfoVo);
            if("no".equals(orgMemberinfoVo.getUse())){
                continue;
            }
            if(unitInfo.getLevel_scope() == -1){// 该单位未开启单位内部级别
                orgMemberinfoVo.setSee("1");
            }else {// 准备用职务级别暴力判断该单位该人是否可见
                String other_level_id = orgMemberinfoVo.getLevel_id();
                // Level id "-1" marks the member visible without a lookup.
                if("-1".equals(other_level_id))
                {
                    orgMemberinfoVo.setSee("1");
                }else{
                    OrgLevelVo other_levelInfo = ucdao.getLevelInfoWithLevelId(other_level_id);
                    // A missing level record or an empty level counts as 10000, so the member is
                    // visible whenever the threshold is 10000 or less.
                    if(other_levelInfo == null || TextUtils.isEmpty(other_levelInfo.getLevel())){
                        other_level_scope = 10000;
                    }else {
                        other_level_scope = Integer.parseInt(other_levelInfo.getLevel());
                    }

                    // Example: with iCanSee 2, a level of 3 gives see "1" and a level of 1 gives
                    // see "0".
                    if(other_level_scope >= iCanSee){
                        orgMemberinfoVo.setSee("1");
                    }else {
                        orgMemberinfoVo.setSee("0");

                    }
                }
            }
            // The member is rewritten with its new see flag and then passed to
            // PersonHeadCache.checkMemberUpdate.
            ucdao.setMember(orgMemberinfoVo);
            PersonHeadCache.getInstance().checkMemberUpdate(orgMemberinfoVo);
        }
    }


}
