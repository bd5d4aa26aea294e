package com.rentedex.uc.business.atoz;

import android.util.Pair;

import com.rentedex.uc.entity.address.OrgMemberinfoVo;

import java.util.Comparator;

/**
 *  首字母排序
 */
public class PinyinComparator implements Comparator<Pair<OrgMemberinfoVo, String>> {

    /**
     * "@" sorts first and "#" sorts last. All other tags compare as plain strings; equal tags compare
     * as 0.
     */
    @Override
    public int compare(Pair<OrgMemberinfoVo, String> o1, Pair<OrgMemberinfoVo, String> o2) {
        // "@" 排在最前，"#" 排在最后
        if(o1.second.equals(o2.second)) {
            return 0;
        }
        if(!o1.second.equals("@") && !o2.second.equals("#")) {
            // Reached only when o1 is not "@" and o2 is not "#". If o1 is "#" or o2 is "@", o1
            // goes after o2.
            if(!o1.second.equals("#") && !o2.second.equals("@")) {
                return o1.second.compareTo(o2.second);
            }else {
               return 1;
            }
        }else{
            return -1;
        }
    }
}
