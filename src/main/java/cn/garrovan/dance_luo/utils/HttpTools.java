/*
 * Gives each server endpoint the app uses its own method. Each method builds the request, hands it
 * to HttpUtils with a JsonHttpResponseHandler, and reports back only through a listener, since
 * every method returns void. Endpoints that reply with one JSON object report to OnHttpListener.
 * The city-ranking and other-team endpoints reply with a JSON array and report to Oncallback.
 * Every success callback passes the status code, the parsed body and the fixed text 访问成功; every
 * failure callback passes 访问失败 with an error body or null. POST methods send caller-built
 * RequestParams, and GET methods splice their arguments into the query string.
 */
package cn.garrovan.dance_luo.utils;

import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class HttpTools {
    HttpUtils httpUtils = new HttpUtils();
    // 获取验证码
    public void getYzm(RequestParams params,final OnHttpListener onHttpListener){
        // The caller's params are sent as they are, with nothing added, and the reply object is
        // forwarded unchanged. Any 2xx reply arrives as 访问成功 even if its payload reports an error,
        // so callers must inspect the body themselves.
        String url = "https://api.dance-team.example/index.php?g=app&m=login&a=sendsms";
        HttpUtils.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                onHttpListener.getDataFromHttp(statusCode,response,"访问成功");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Runs when the request fails with an error body that is a JSON object or empty;
                // errorResponse may be null, for example when there was no body.
                onHttpListener.getDataFromHttp(statusCode,errorResponse,"访问失败");
            }
        });
    }
    // 登录
    public void askLogin(RequestParams params,final OnHttpListener onHttpListener){
        // Same post-and-forward flow as getYzm, against the login action. Nothing is parsed or
        // stored here, so keeping any login result is up to the listener.
        String url = "https://api.dance-team.example/index.php?g=app&m=login&a=login";
        HttpUtils.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                onHttpListener.getDataFromHttp(statusCode,response,"访问成功");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onHttpListener.getDataFromHttp(statusCode,errorResponse,"访问失败");
            }
        });
    }

    // 请求团队列表
    public void getTeamDate(double lat,double lon,int id,String token,int page,final OnHttpListener onHttpListener){
        // The query is built from fixed fragments and the arguments in this order: lat, lon, a
        // fixed ascending sort by distance, u_id, token, page, and a fixed page size of 10.
        String url1 = "https://api.dance-team.example/index.php?g=app&m=team&a=index&lat=";
        String url2 = "&lon=";
        String url3 = "&sort=distance&order=ASC&u_id=";
        String url4 = "&token=";
        String url5 = "&page=";
        String url6 = "&pagesize=10";
        // For lat 31.2, lon 121.5, id 7, token abc and page 2, the URL ends
        // &lat=31.2&lon=121.5&sort=distance&order=ASC&u_id=7&token=abc&page=2&pagesize=10. Values
        // are concatenated without URL encoding, so the token must already be safe in a query.
        String url = url1+lat+url2+lon+url3+id+url4+token+url5+page+url6;
        // The reply is handled as one JSON object, the shape JsonUtils.jsonTeamDate reads through
        // its count, pagecount and list keys.
        HttpUtils.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                onHttpListener.getDataFromHttp(statusCode,response,"访问成功");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onHttpListener.getDataFromHttp(statusCode,errorResponse,"访问失败");
            }

        });
    }
    /*
    请求城市排名
     */
    public void getCityRank(int id, final String token, final Oncallback onHttpListener){
        // Only u_id and token go into the query; for example, id 7 and token abc end the URL with
        // u_id=7&token=abc.
        String url1 = "https://api.dance-team.example/index.php?g=app&m=team&a=ranking&u_id=";
        String url2 = "&token=";
        String url = url1+id+url2+token;
        HttpUtils.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // Only the JSONArray success overload is overridden, so the ranking must come back
                // as a top-level array. An object body would reach the handler's default
                // JSONObject overload and never get to the listener.
                onHttpListener.getDataFromHttp(statusCode,response,"访问成功");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Oncallback always gets null on this path, even if the server sent an error
                // object, so a null response marks failure.
                onHttpListener.getDataFromHttp(statusCode, null, "访问失败");
            }
        });
    }

    /*
    建立团队
     */
    public void askCreateTeam(RequestParams params,final OnHttpListener onHttpListener){
        // Posts the team-creation params unchanged and forwards the reply object as it is.
        String url = "https://api.dance-team.example/index.php?g=app&m=team&a=add";
        HttpUtils.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                onHttpListener.getDataFromHttp(statusCode,response,"访问成功");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onHttpListener.getDataFromHttp(statusCode, errorResponse, "访问失败");
            }
        });
    }

    // 获取我的团队数据
    public void getMyTeam(RequestParams params, final OnHttpListener onHttpListener){
        // Unlike the GET-based team reads, this one is a POST, so its identifying fields travel in
        // params rather than in the URL.
        String url = "https://api.dance-team.example/index.php?g=app&m=team&a=my";
        HttpUtils.post(url,params,new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                onHttpListener.getDataFromHttp(statusCode,response,"访问成功");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onHttpListener.getDataFromHttp(statusCode, errorResponse, "访问失败");
            }
        });
    }

    //申请加入团队
    public void askJoinTeam(RequestParams params, final OnHttpListener onHttpListener){
        // A join request goes to the member module's add action, with params passed through
        // untouched.
        String url = "https://api.dance-team.example/index.php?g=app&m=member&a=add";
        HttpUtils.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                onHttpListener.getDataFromHttp(statusCode,response,"访问成功");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onHttpListener.getDataFromHttp(statusCode, errorResponse, "访问失败");
            }
        });
    }

    /*
    获取其他团队的信息
     */

    public void getOtherTeam(int u_id,String token,int page,int uid,final Oncallback onHttpListener){
        // Query order is u_id, token, page, then a fixed pagesize of 1 and uid. For example, u_id
        // 7, token abc, page 2 and uid 9 end the URL with
        // &u_id=7&token=abc&page=2&pagesize=1&uid=9, so the two ids must not be swapped.
        String url1 = "https://api.dance-team.example/index.php?g=app&m=team&a=other&u_id=";
        String url2 = "&token=";
        String url3 = "&page=";
        String url4 = "&pagesize=1&uid=";
        String url = url1+u_id+url2+token+url3+page+url4+uid;
        HttpUtils.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                onHttpListener.getDataFromHttp(statusCode, response, "访问成功");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onHttpListener.getDataFromHttp(statusCode, null, "访问失败");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onHttpListener.getDataFromHttp(statusCode, null, "访问失败");
            }

        });
    }

    /*
    提交跳舞的时间到服务器
     */
    public void postMoveRecord(RequestParams params, final OnHttpListener onHttpListener){
        // Posts the dance record carried in the caller's params to the energy module's add action
        // and forwards the reply.
        String url = "https://api.dance-team.example/index.php?g=app&m=energy&a=add";
        HttpUtils.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                onHttpListener.getDataFromHttp(statusCode,response,"访问成功");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onHttpListener.getDataFromHttp(statusCode, errorResponse, "访问失败");
            }
        });
    }
    /*
    请求跳舞分数的数据
     */
    public void askRecord(RequestParams params, final OnHttpListener onHttpListener){
        // Posts params to the energy_time action and forwards the reply object unchanged.
        String url = "https://api.dance-team.example/index.php?g=app&m=energy&a=energy_time";
        HttpUtils.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                onHttpListener.getDataFromHttp(statusCode,response,"访问成功");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onHttpListener.getDataFromHttp(statusCode, errorResponse, "访问失败");
            }
        });
    }
    /*
    请求跳舞的汇总数据
     */
    public void askAllMove(RequestParams params, final OnHttpListener onHttpListener){
        // Same post-and-forward flow, against the energy info action.
        String url = "https://api.dance-team.example/index.php?g=app&m=energy&a=info";
        HttpUtils.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                onHttpListener.getDataFromHttp(statusCode,response,"访问成功");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onHttpListener.getDataFromHttp(statusCode, errorResponse, "访问失败");
            }
        });
    }

    /*
    获取团队的成员数据
     */
    public void askMemberDate(int id, String token, String team_id, final OnHttpListener onHttpListener){
        // team_id is a String and id is an int, but both are plainly concatenated. For example, id
        // 7, token abc and team_id "12" end the URL with &u_id=7&token=abc&team_id=12.
        String url1 = "https://api.dance-team.example/index.php?g=app&m=team&a=info&u_id=";
        String url2 = "&token=";
        String url3 = "&team_id=";
        String url = url1+id+url2+token+url3+team_id;
        HttpUtils.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                onHttpListener.getDataFromHttp(statusCode,response,"访问成功");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onHttpListener.getDataFromHttp(statusCode, errorResponse, "访问失败");
            }
        });
    }

    /*
    退出团队
     */
    public void askTuichu(int u_id, String token, int uid, final OnHttpListener onHttpListener){
        // Quitting is a GET that carries u_id, token and uid in the query.
        String url1 = "https://api.dance-team.example/index.php?g=app&m=team&a=quit&u_id=";
        String url2 = "&token=";
        String url3 = "&uid=";
        String url = url1+u_id+url2+token+url3+uid;
        HttpUtils.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The reply is logged under a debug tag before being handed on; the listener
                // receives the same object.
                Log.d("-请求退出的数据--",response.toString());
                onHttpListener.getDataFromHttp(statusCode,response,"访问成功");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onHttpListener.getDataFromHttp(statusCode, errorResponse, "访问失败");
            }
        });
    }
    /*
    上传图片
     */
    public void postPic(RequestParams params, final OnHttpListener onHttpListener){
        // The picture travels in the caller-built params, and the success body is logged before it
        // is forwarded.
        String url = "https://api.dance-team.example/index.php?g=app&m=picture&a=add";
        HttpUtils.post(url,params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("图片上传==",response.toString());
                onHttpListener.getDataFromHttp(statusCode,response,"访问成功");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onHttpListener.getDataFromHttp(statusCode,errorResponse,"访问失败");
            }
        });
    }

    /*
    提交用户个人信息
     */
    public void postPriDate(RequestParams params, final OnHttpListener onHttpListener){
        // Profile edits go up as POST params. The reply is forwarded untouched, so no local user
        // object is refreshed here.
        String url = "https://api.dance-team.example/index.php?g=app&m=user&a=edit";
        HttpUtils.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                onHttpListener.getDataFromHttp(statusCode,response,"访问成功");
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onHttpListener.getDataFromHttp(statusCode,errorResponse,"访问失败");
            }
        });
    }
    // 获取用户的个人信息
    public void askPriDate(int id, String token, final OnHttpListener onHttpListener){
        // This query uses the key id, not u_id as the other GETs do; for example, id 7 and token
        // abc end the URL with &id=7&token=abc.
        String url1 = "https://api.dance-team.example/index.php?g=app&m=user&a=info&id=";
        String url2 = "&token=";
        String url = url1+id+url2+token;
        HttpUtils.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                onHttpListener.getDataFromHttp(statusCode,response,"访问成功");
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onHttpListener.getDataFromHttp(statusCode, errorResponse, "访问失败");
            }
        });
    }
    /*
    点赞接口
     */
    public void askPraise(RequestParams params, final OnHttpListener onHttpListener){
        // Sends a like through POST params and forwards the reply.
        String url = "https://api.dance-team.example/index.php?g=app&m=picture&a=praise";
        HttpUtils.post(url,params,new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                onHttpListener.getDataFromHttp(statusCode,response,"访问成功");
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onHttpListener.getDataFromHttp(statusCode, errorResponse, "访问失败");
            }

        });
    }
    /**
     * Callback for endpoints that reply with a JSON object. On failure, response is the error body
     * and may be null, and msg is 访问成功 or 访问失败.
     */
    public interface OnHttpListener{
        void getDataFromHttp(int statusCode, JSONObject response,String msg);
    }
    /**
     * Callback for endpoints that reply with a top-level JSON array; on every failure path
     * response is null.
     */
    public interface Oncallback{
        void getDataFromHttp(int statusCode, JSONArray response,String msg);
    }
}
