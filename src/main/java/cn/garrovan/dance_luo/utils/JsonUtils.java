/*
 * Turns the server's JSON replies into the app's bean objects, one method per reply shape. Most
 * methods fill a fresh list from an array inside one try, so a missing or mistyped key ends
 * parsing early and the items read so far are still returned. jsonOtherTeamDate instead drops only
 * the bad item, and jsonRecord only the rest of the failing key. JSONExceptions are caught and
 * printed rather than passed to the caller. jsonPriDate writes into the UserDate held by
 * MyApplication instead of creating a new object.
 */
package cn.garrovan.dance_luo.utils;

import android.content.Context;
import android.util.Log;

import cn.garrovan.dance_luo.app.MyApplication;
import cn.garrovan.dance_luo.bean.CityRankDate;
import cn.garrovan.dance_luo.bean.MyTeamDate;
import cn.garrovan.dance_luo.bean.OtherTeamDate;
import cn.garrovan.dance_luo.bean.RecordDate;
import cn.garrovan.dance_luo.bean.RememberData;
import cn.garrovan.dance_luo.bean.TeamDate;
import cn.garrovan.dance_luo.bean.UserDate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    /*
    解析附近团队列表的数据
     */
    public List<TeamDate> jsonTeamDate(JSONObject json) {
        // count and pagecount are read once from the top level and copied onto every TeamDate, so
        // each row carries the paging totals. If count, pagecount or list is missing, the result
        // is an empty list.
        TeamDate date;
        JSONObject jsonObj;
        List<TeamDate> teamList = new ArrayList<>();
        try {
            int count = json.getInt("count");
            int pageCount = json.getInt("pagecount");
            JSONArray jsonArr = json.getJSONArray("list");
            for (int i = 0; i < jsonArr.length(); i++) {
                date = new TeamDate();
                date.setCount(count);
                date.setPagecount(pageCount);
                jsonObj = jsonArr.getJSONObject(i);
                // These keys are required. A missing one throws and ends the loop; for example, if
                // the third team lacks distance, only the first two teams come back.
                date.setId(jsonObj.getString("id"));
                date.setUid(jsonObj.getInt("uid"));
                date.setName(jsonObj.getString("name"));
                date.setDance(jsonObj.getString("dance"));
                date.setLongitude(jsonObj.getString("longitude"));
                date.setLatitude(jsonObj.getString("latitude"));
                date.setAdd_time(jsonObj.getString("add_time"));
                date.setStatus(jsonObj.getString("status"));
                date.setDistance(jsonObj.getString("distance"));
                // isNull is true for an absent key or an explicit JSON null. province and lead
                // then keep TeamDate's defaults, while people_number is set to 0.
                if (!jsonObj.isNull("province")) {
                    date.setProvince(jsonObj.getString("province"));
                }
                if (!jsonObj.isNull("people_number")) {
                    date.setPeople_number(jsonObj.getInt("people_number"));
                } else {
                    date.setPeople_number(0);
                }
                if (!jsonObj.isNull("lead")) {
                    date.setLead(jsonObj.getString("lead"));
                }
                teamList.add(date);
            }
            return teamList;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return teamList;
    }

    /*
    解析城市排名的数据
     */
    public List<CityRankDate> jsonCityRank(JSONArray response) {
        // Maps each array element to a CityRankDate, storing uid and team_energy as strings. An
        // empty array gives an empty list, and a bad element cuts the list off at that point.
        List<CityRankDate> cityList = new ArrayList<>();
        CityRankDate date;
        JSONObject jsonObj;
        try {
            for (int i = 0; i < response.length(); i++) {
                date = new CityRankDate();
                jsonObj = response.getJSONObject(i);
                date.setId(jsonObj.getString("id"));
                date.setUid(jsonObj.getString("uid"));
                date.setName(jsonObj.getString("name"));
                date.setDance(jsonObj.getString("dance"));
                date.setLongitude(jsonObj.getString("longitude"));
                date.setLatitude(jsonObj.getString("latitude"));
                date.setAdd_time(jsonObj.getString("add_time"));
                date.setStatus(jsonObj.getString("status"));
                date.setTeam_energy(jsonObj.getString("team_energy"));
                cityList.add(date);
            }
            return cityList;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cityList;
    }

    /*
    解析其他人团队的数据
     */

    public List<OtherTeamDate> jsonOtherTeamDate(JSONArray jsonArray) {
        List<OtherTeamDate> dates = new ArrayList<>();
        OtherTeamDate date;
        JSONObject jsonObj;
        // The try sits inside the loop, so an element that fails is skipped and the next one is
        // still parsed; for example, if element 1 of 3 fails, elements 0 and 2 are returned.
        for (int i = 0; i < jsonArray.length(); i++) {
            date = new OtherTeamDate();
            try {
                jsonObj = jsonArray.getJSONObject(i);
                date.setId(jsonObj.getString("id"));
                date.setUid(jsonObj.getString("uid"));
                date.setName(jsonObj.getString("name"));
                date.setDance(jsonObj.getString("dance"));
                date.setLongitude(jsonObj.getString("longitude"));
                date.setLatitude(jsonObj.getString("latitude"));
                date.setAdd_time(jsonObj.getString("add_time"));
                date.setStatus(jsonObj.getString("status"));
                // An empty picture_id marks a team without a picture. Picture fields become empty
                // strings and praise becomes 0, and picture_url and praise are never read, so they
                // may be absent.
                if (jsonObj.getString("picture_id").length() == 0) {
                    date.setPicture_id("");
                    date.setPicture_url("");
                    date.setPraise(0);
                } else {
                    Log.d("", i + "");
                    date.setPicture_id(jsonObj.getString("picture_id"));
                    date.setPicture_url(jsonObj.getString("picture_url"));
                    date.setPraise(jsonObj.getInt("praise"));
                }
                // is_praise is read for every element, with or without a picture, so it is always
                // required.
                date.setIs_praise(jsonObj.getInt("is_praise"));
                dates.add(date);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return dates;
    }

    /*
    解析跳舞分数的数据
     */
    public static List<RecordDate> jsonRecord(JSONObject json) {
        // Treats every top-level key as holding an array of records and merges them into one list
        // in the order the keys are iterated; the key names are not kept.
        RecordDate date;
        List<RecordDate> mList = new ArrayList<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            JSONObject jsonObj;
            String key = keys.next();
            // Each key's array has its own try, so a value that is not an array, or a bad record,
            // stops only that key. Records already added stay, and the next key is still
            // processed.
            try {
                JSONArray jsonArray = json.getJSONArray(key);
                for (int i = 0; i < jsonArray.length(); i++) {
                    date = new RecordDate();
                    jsonObj = jsonArray.getJSONObject(i);
                    date.setId(jsonObj.getInt("id"));
                    date.setUid(jsonObj.getInt("uid"));
                    date.setTime(jsonObj.getString("time"));
                    date.setScore(jsonObj.getDouble("score"));
                    date.setEnergy(jsonObj.getString("energy"));
                    date.setAdd_time(jsonObj.getString("add_time"));
                    date.setStatus(jsonObj.getInt("status"));
                    jsonObj.getInt("energy");
                    mList.add(date);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mList;
    }

    /*
    解析我的团队成员的数据
     */
    public static List<RememberData> jsonMember(JSONObject json) {
        // A null json gives an empty list. Each row combines team-level values from the outer
        // object with one member's uid, team_id, nickname and sum_energy; for example, 3 members
        // give 3 rows sharing the same team name and my_ranking.
        List<RememberData> mList = new ArrayList<>();
        if (json != null) {
            try {
                JSONArray jsonArr = json.getJSONArray("member");
                for (int i = 0; i < jsonArr.length(); i++) {
                    RememberData date = new RememberData();
                    if (!json.isNull("name")) {
                        date.setName(json.getString("name"));
                    }
                    // people_number and my_ranking are required at the top level, unlike name,
                    // dance and lead. If either is missing, the first iteration throws and the
                    // list comes back empty.
                    date.setPeople_num(json.getInt("people_number"));
                    if (!json.isNull("dance")) {
                        date.setDance(json.getString("dance"));
                    }
                    if (!json.isNull("lead")) {
                        date.setLead(json.getString("lead"));
                    }
                    date.setMy_ranking(json.getString("my_ranking"));
                    JSONObject jsonObj = jsonArr.getJSONObject(i);
                    date.setId(jsonObj.getInt("uid"));
                    date.setTeam_id(jsonObj.getInt("team_id"));
                    date.setNickname(jsonObj.getString("nickname"));
                    date.setSum_energy(jsonObj.getString("sum_energy"));
                    mList.add(date);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mList;
    }

    /*
    解析我的团队图片数据
     */
    public static List<MyTeamDate> jsonMyTeam(JSONObject json) {
        // Reads only the picture array. Each entry needs id, url, name, praise and is_praise, and
        // a failing entry cuts the list off there.
        MyTeamDate date;
        List<MyTeamDate> mList = new ArrayList<>();
        try {
            JSONArray jsonArr = json.getJSONArray("picture");
            for (int i = 0; i < jsonArr.length(); i++) {
                date = new MyTeamDate();
                JSONObject jsonObj = jsonArr.getJSONObject(i);
                date.setId(jsonObj.getInt("id"));
                date.setUrl(jsonObj.getString("url"));
                date.setName(jsonObj.getString("name"));
                date.setPraise(jsonObj.getInt("praise"));
                date.setIs_praise(jsonObj.getInt("is_praise"));
                mList.add(date);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mList;
    }

    /*
    解析用户个人信息
     */
    public static UserDate jsonPriDate(JSONObject json, Context context) {
        // Overwrites the fields of the object that MyApplication.getUserDate returns and returns
        // that same object, not a copy. The context's application must be a MyApplication, or the
        // cast throws ClassCastException.
        UserDate date = ((MyApplication) context.getApplicationContext()).getUserDate();
        // Fields are set in order, so a missing key leaves earlier fields updated and later ones
        // unchanged; for example, a missing age leaves age, weight, height, reg_time, status and
        // team_id as they were.
        try {
            date.setId(json.getInt("id"));
            date.setNickname(json.getString("nickname"));
            date.setUsername(json.getString("username"));
            date.setToken(json.getString("token"));
            date.setLogo(json.getString("logo"));
            date.setSex(json.getInt("sex"));
            date.setAddress(json.getString("address"));
            date.setAge(json.getInt("age"));
            date.setWeight(json.getInt("weight"));
            date.setHeight(json.getInt("height"));
            date.setReg_time(json.getString("reg_time"));
            date.setStatus(json.getInt("status"));
            date.setTeam_id(json.getString("team_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return date;
    }
}
