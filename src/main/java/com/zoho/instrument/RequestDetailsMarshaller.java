/*
 * Converts a Request into a map keyed by small Integer codes and reads fields back from such a
 * map. The getters go through toString before parsing, so they accept numbers stored as any boxed
 * type or as strings. The start time, URL, user, thread and org getters throw on a missing entry,
 * while group name and type return null instead.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.Map;

public class RequestDetailsMarshaller {

    public static Map<Object, Object> asMap(Request req) {
        Map<Object, Object> map = new HashMap<>();
        map.put(RequestDetailsMarshallerUtil.REQ_STARTTIME, req.getStartTime());
        map.put(RequestDetailsMarshallerUtil.URL, req.getURL());
        map.put(RequestDetailsMarshallerUtil.USER_ID, req.getUserid());
        map.put(RequestDetailsMarshallerUtil.THREAD_ID, req.getThreadID());
        map.put(RequestDetailsMarshallerUtil.ORG_ID, req.getOrgId());
        map.put(RequestDetailsMarshallerUtil.URLGROUPNAME,req.getUrlGroupName());
        map.put(RequestDetailsMarshallerUtil.REQ_TYPE,req.getRequestType());
        return map;
    }

    /**
     * The codes 1 to 7 are the map keys used by both asMap and every getter, so changing one value
     * here changes writing and reading together.
     */
    static class RequestDetailsMarshallerUtil {

        static final Integer REQ_STARTTIME = 1;
        static final Integer URL = 2;
        static final Integer USER_ID = 3;
        static final Integer THREAD_ID = 4;
        static final Integer ORG_ID = 5;
        static final Integer URLGROUPNAME = 6;
        static final Integer REQ_TYPE = 7;
    }

    public static Long getRequestStartTime(Map map) {
        // A stored Long, Integer or numeric String all parse; "42" yields 42L, and a non-numeric
        // value throws NumberFormatException.
        return Long.parseLong(map.get(RequestDetailsMarshallerUtil.REQ_STARTTIME).toString());
    }

    public static String getURL(Map map) {
        return map.get(RequestDetailsMarshallerUtil.URL).toString();
    }

    public static Long getUserID(Map map) {
        return Long.parseLong(map.get(RequestDetailsMarshallerUtil.USER_ID).toString());
    }

    public static Long getThreadID(Map map) {
        return Long.parseLong(map.get(RequestDetailsMarshallerUtil.THREAD_ID).toString());
    }

    public static Long getOrgID(Map map) {
        return Long.parseLong(map.get(RequestDetailsMarshallerUtil.ORG_ID).toString());
    }

    public static String getUrlGroupName(Map map){
        // Returns null rather than throwing when the request had no group name, because asMap
        // stores a null value in that case.
        return map.get(RequestDetailsMarshallerUtil.URLGROUPNAME) != null? map.get(RequestDetailsMarshallerUtil.URLGROUPNAME).toString():null;
    }

    public  static Integer getReqType(Map map){
        // Parsed as an int, so a value outside the Integer range throws NumberFormatException.
        return map.get(RequestDetailsMarshallerUtil.REQ_TYPE) != null ? Integer.parseInt(map.get(RequestDetailsMarshallerUtil.REQ_TYPE).toString()) : null;
    }
}
