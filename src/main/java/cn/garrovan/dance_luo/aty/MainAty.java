/*
 * Loads the saved user profile from the "user" preferences into a UserDate and stores it and the
 * coordinates in MyApplication. If a network is present, it uploads any workout left in the
 * "record" preferences and refreshes the profile from the server. Three buttons swap the team,
 * dance and find fragments inside fg_layout, and page_num tracks which one is visible. A location
 * client keeps MyApplication's latitude and longitude current while the activity is resumed.
 * startMove runs a one-second counter thread and an accelerometer listener that add to score and
 * move_time; stopMove and onDestroy unregister that listener.
 */
package cn.garrovan.dance_luo.aty;

import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.garrovan.dance_luo.R;
import cn.garrovan.dance_luo.app.MyApplication;
import cn.garrovan.dance_luo.bean.UserDate;
import cn.garrovan.dance_luo.fg.Find_fg;
import cn.garrovan.dance_luo.fg.Main_fg;
import cn.garrovan.dance_luo.fg.Team_fg;
import cn.garrovan.dance_luo.utils.AtyUtils;
import cn.garrovan.dance_luo.utils.HttpTools;
import cn.garrovan.dance_luo.utils.JsonUtils;
import cn.garrovan.dance_luo.utils.NcbUtil;
import cn.garrovan.dance_luo.utils.Util;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * 主页
 */
public class MainAty extends FragmentActivity implements View.OnClickListener {
    private LinearLayout fg_layout;//放fragment的layout
    private Button team_bt, dance_bt, find_bt;//三个按钮
    /**
     * Holds 1 for team, 2 for main and 3 for find; switchContent uses it to pick the fragment to
     * hide, so it must always match the fragment on screen.
     */
    private int page_num;//显示第几个fragment页面
    private FragmentManager manager;//用于管理Fragment的类
    /**
     * Used only for the first add in initView; switchContent opens a fresh transaction for every
     * switch.
     */
    private FragmentTransaction transaction;//用于处理Fragment的类
    private Main_fg main_fg;//主页Fragment对象
    /**
     * Each fragment is created once in initView and then hidden or shown rather than recreated, so
     * its state survives tab changes.
     */
    public Team_fg team_fg;//团队fragment对象
    public Find_fg find_fg;//发现fragment对象
    /**
     * Running sum of rounded instantaneous power values, added to by the sensor listener and never
     * reset in this class.
     */
    public float score = 0;//当前总得功率

    /**
     * Incremented on the timer thread and read on the sensor callback, which compares it with
     * last_time.
     */
    public int all_time = 0;//用于计算时间的秒数
    public int move_time = 0;//实际用时
    /**
     * Starts true and stays true after stopMove; only onDestroy clears it, which ends the MyThread
     * loop.
     */
    public boolean is_time = true;//计时的标志位
    /**
     * Starts at 0 like all_time, so the first reading can be scored once the counter first reaches
     * 1.
     */
    int last_time = all_time;//用于计算时间的秒数

    public LocationClient mLocationClient;//定位客户端
    public MyLocationListener mMyLocationListener;//自定义监听回调
    private double latitude, longitude;//纬度和经度
    private MyApplication mInstance;//全局变量实例

    private SensorManager mSensorManager;//传感器管理器
    private Sensor mSensor;//传感器
    private SensorEventListener listener;//传感器监听回调
    private UserDate user;//用户类
    /**
     * Set on each scored reading to half of NcbUtil.getNCB(4.5f), a value that does not depend on
     * the reading.
     */
    public float max_score;//最大功率值
    /**
     * Time of the back press that showed the exit toast; starting at 0 makes the first press
     * always show the toast.
     */
    private long exitTime = 0;//按两次退出按钮的计时变量

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_xml);

        // initView must run first so the fragments exist; latitude and longitude stay at 0.0 until
        // the location listener first runs and then overwrites the values in MyApplication.
        initView();
        getLocation();
        // user is filled from preferences here and stored in MyApplication just below; getRecord
        // reads id and token back from MyApplication, so that store must come first.
        getUserDate();

        ((MyApplication) getApplication()).setLat(latitude);//将经纬度赋值给全局变量
        ((MyApplication) getApplication()).setLon(longitude);
        ((MyApplication) getApplication()).setUserDate(user);

        //查看上一次是否有缓存
        getRecord();

        // With a network, getNetDate replaces the stored UserDate with the server copy; without
        // one the preference copy stays in MyApplication.
        if(Util.isNetworkConnected(MainAty.this)){
            getNetDate();
        } else {
            Toast.makeText(MainAty.this, "你的网络未连接", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * 取出上一次的数据并进行上传
     */
    private void getRecord() {
        // Final so the upload callback can clear the same preferences when the server accepts the
        // record.
        final SharedPreferences get = getSharedPreferences("record", MODE_PRIVATE);
        // The "states" flag marks a workout that has not been uploaded yet; the upload runs only
        // when it is true and a network is present.
        boolean is_date = get.getBoolean("states", false);
        //如果有网络，那么开始上传
        if(is_date&&Util.isNetworkConnected(MainAty.this)){

            int uid = ((MyApplication) getApplication()).getUserDate().getId();
            String token = ((MyApplication) getApplication()).getUserDate().getToken();
            // Missing keys fall back to 0, so a record without values uploads zeros.
            int time = get.getInt("time", 0);
            float score_num = get.getFloat("score_num", 0);
            float energy = get.getFloat("energy", 0);
            //打包需要上传的数据
            RequestParams params = new RequestParams();
            params.put("uid", uid);
            params.put("token", token);
            params.put("time", time);
            params.put("score", score_num);
            params.put("energy", energy);

            HttpTools tools = new HttpTools();
            // On 200 every saved field is zeroed, including all_time and max_energy that were not
            // sent, and "states" goes false so the next launch does not upload again. Any other
            // code leaves the record as it was and opens ErrorAty.
            tools.postMoveRecord(params, new HttpTools.OnHttpListener() {
                @Override
                public void getDataFromHttp(int httpCode, JSONObject response, String result) {
                    //如果返回的状态码是200，那么将记录清除
                    if(httpCode==200){
                        SharedPreferences.Editor editor = get.edit();
                        editor.putBoolean("states", false);
                        editor.putInt("all_time", 0);
                        editor.putInt("time", 0);
                        editor.putFloat("energy", 0);
                        editor.putFloat("max_energy", 0);
                        editor.putFloat("score_num", 0);
                        editor.commit();
                        Toast.makeText(MainAty.this, "已将上一次的数据上传", Toast.LENGTH_LONG).show();

                    } else {
                        AtyUtils.goNext(MainAty.this, ErrorAty.class);
                    }

                }
            });


        }
    }

    /**
     * 更新用户数据信息
     */
    private void getNetDate() {
        HttpTools tools = new HttpTools();
        // Uses the id and token of the UserDate stored in onCreate, so a user who never logged in
        // sends id 0 and an empty token.
        tools.askPriDate(((MyApplication) getApplication()).getUserDate().getId(), ((MyApplication) getApplication()).getUserDate().getToken(), new HttpTools.OnHttpListener() {
            @Override
            public void getDataFromHttp(int httpCode, JSONObject response, String result) {
                if(httpCode == 200){
                    // The parsed profile replaces the one in MyApplication; this class's own user
                    // field keeps the preference copy.
                    UserDate date = JsonUtils.jsonPriDate(response, MainAty.this);
                    ((MyApplication) getApplication()).setUserDate(date);

                } else {
                    AtyUtils.goNext(MainAty.this, ErrorAty.class);
                }
            }
        });
    }

    /**
     * 获得用户的信息
     */
    private void getUserDate() {
        // Each missing key gets a default: 0 for numbers, an empty string for text and the fixed
        // country name for city.
        user = new UserDate();
        SharedPreferences userDate = getSharedPreferences("user", MODE_PRIVATE);
        user.setId(userDate.getInt("id", 0));
        user.setLogo(userDate.getString("logo", ""));
        user.setCity(userDate.getString("city", "中国"));
        user.setSex(userDate.getInt("sex", 0));
        user.setUsername(userDate.getString("username", ""));
        user.setHeight(userDate.getInt("height", 0));
        user.setWeight(userDate.getInt("weight", 0));
        user.setStatus(userDate.getInt("status", 0));
        user.setAddress(userDate.getString("address", ""));
        user.setToken(userDate.getString("token", ""));
        user.setNickname(userDate.getString("nickname", ""));
        user.setAge(userDate.getInt("age", 0));
        user.setReg_time(userDate.getString("reg_time", ""));
        user.setTeam_id(userDate.getString("team_id", ""));

        // Runs before any location fix has arrived, so the logged coordinates are normally 0.0.
        Log.d("--全局变量--", user.toString()+latitude+longitude);
    }

    private void initView() {
        //初始化控件
        team_bt = (Button) findViewById(R.id.team_bt);
        dance_bt = (Button) findViewById(R.id.dance_bt);
        find_bt = (Button) findViewById(R.id.find_bt);
        fg_layout = (LinearLayout) findViewById(R.id.fg_layout);
        //添加按钮监听
        team_bt.setOnClickListener(this);
        dance_bt.setOnClickListener(this);
        find_bt.setOnClickListener(this);
        //创建fragment管理类
        manager = getSupportFragmentManager();
        //开始事务
        transaction = manager.beginTransaction();
        //创建主界面类
        main_fg = new Main_fg();
        //创建团队类
        team_fg = new Team_fg();
        //创建发现类
        find_fg = new Find_fg();

        //设置默认显示 整个主界面
        transaction.add(R.id.fg_layout, main_fg);
        transaction.commit();
        // Matches main_fg having just been added, which is the dance button's page.
        page_num = 2;
    }

    @Override
    public void onClick(View v) {
        // Each case ignores a tap on the tab already shown, gives its own button the selected
        // drawable and the other two the "d" drawables. It calls switchContent with the old
        // page_num before updating it, because that value names the fragment to hide.
        switch (v.getId()) {
            case R.id.team_bt:
                if(page_num!=1) {

                    team_bt.setBackgroundResource(R.drawable.sy_01);
                    dance_bt.setBackgroundResource(R.drawable.sy_02d);
                    find_bt.setBackgroundResource(R.drawable.sy_03d);
                    Log.d("page_num", page_num+"");
                    // Example: on main (2), tapping team calls switchContent(team_fg, 2), which
                    // hides main_fg and adds or shows team_fg; page_num then becomes 1.
                    switchContent(team_fg, page_num);
                    page_num = 1;

                }
                break;
            case R.id.dance_bt:
                if(page_num!=2) {
                    team_bt.setBackgroundResource(R.drawable.sy_01d);
                    dance_bt.setBackgroundResource(R.drawable.sy_02);
                    find_bt.setBackgroundResource(R.drawable.sy_03d);
                    switchContent(main_fg, page_num);
                    page_num = 2;
                }
                break;
            case R.id.find_bt:
                if(page_num!=3) {
                    team_bt.setBackgroundResource(R.drawable.sy_01d);
                    dance_bt.setBackgroundResource(R.drawable.sy_02d);
                    find_bt.setBackgroundResource(R.drawable.sy_03);
                    switchContent(find_fg, page_num);
                    page_num = 3;


                }
                break;

        }
    }


    /**
     * 动态改变fragment
     * @param to 指向要显示的fragment对象
     * @param num 当前显示的页面值
     */
    public void switchContent(Fragment to, int num) {
        // from is chosen from num, which onClick keeps at 1, 2 or 3.
        Fragment from = null;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        switch (num){
            case 1:
                from = team_fg;
                break;
            case 2:
                from = main_fg;
                break;
            case 3:
                from = find_fg;
                break;
        }
            // The first visit adds the fragment into fg_layout and later visits only show the
            // hidden instance, so each fragment is added at most once and keeps its views.
            if (!to.isAdded()) { // 先判断是否被add过
                ft.hide(from); // 隐藏当前的fragment
                ft.add(R.id.fg_layout, to); // 添加to
            } else {
                ft.hide(from); // 隐藏当前的fragment
                ft.show(to); // 显示to
            }
        ft.commit();
    }

    /**
     * 得到经纬度信息
     */
    private void getLocation() {
        mLocationClient = new LocationClient(getApplicationContext());
        mMyLocationListener = new MyLocationListener();
        // The listener is registered before start so that the first fix reaches it.
        mLocationClient.registerLocationListener(mMyLocationListener); //注册监听函数
        mLocationClient.start();
    }


    /**
     * 实现实位回调监听
     */
    public class MyLocationListener implements BDLocationListener {

        // 返回坐标信息
        @Override
        public void onReceiveLocation(BDLocation location) {
            //Receive Location
            StringBuffer sb = new StringBuffer(256);
            // The coordinates are copied for every callback, whatever result type getLocType
            // reports.
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            ((MyApplication) getApplication()).setLat(latitude);
            ((MyApplication) getApplication()).setLon(longitude);

            // The branches only append text to sb describing the reported result type.
            if (location.getLocType() == BDLocation.TypeGpsLocation) {// GPS定位结果
                sb.append("\nspeed : ");
                sb.append(location.getSpeed());// 单位：公里每小时
                sb.append("\nsatellite : ");
                sb.append(location.getSatelliteNumber());
                sb.append("\nheight : ");
                sb.append(location.getAltitude());// 单位：米
                sb.append("\ndirection : ");
                sb.append(location.getDirection());// 单位度
                sb.append("\naddr : ");
                sb.append(location.getAddrStr());
                sb.append("\ndescribe : ");
                sb.append("gps定位成功");

            } else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {// 网络定位结果
                sb.append("\naddr : ");
                sb.append(location.getAddrStr());
                //运营商信息
                sb.append("\noperationers : ");
                sb.append(location.getOperators());
                sb.append("\ndescribe : ");
                sb.append("网络定位成功");
            } else if (location.getLocType() == BDLocation.TypeOffLineLocation) {// 离线定位结果
                sb.append("\ndescribe : ");
                sb.append("离线定位成功，离线定位结果也是有效的");
            } else if (location.getLocType() == BDLocation.TypeServerError) {
                sb.append("\ndescribe : ");
                sb.append("服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@baidu.com，会有人追查原因");
            } else if (location.getLocType() == BDLocation.TypeNetWorkException) {
                sb.append("\ndescribe : ");
                sb.append("网络不同导致定位失败，请检查网络是否通畅");
            } else if (location.getLocType() == BDLocation.TypeCriteriaException) {
                sb.append("\ndescribe : ");
                sb.append("无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机");
            }
        }

    }

    /**
     * 计时线程
     */
    public class MyThread implements Runnable {
        @Override
        public void run() {
            // is_time is checked once per second, so after onDestroy clears it the loop ends
            // within about a second.
            while (is_time) {
                try {
                    Thread.sleep(1000);

                    all_time++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Location updates stop while the activity is not in the foreground and restart in
        // onResume.
        mLocationClient.stop();//停止定位
    }

    @Override
    protected void onResume() {
        super.onResume();
        mLocationClient.start();//重新定位
    }

    /**
     * 停止摇一摇
     */
    public void stopMove() {
        // This unregisters the sensor listener only. The timer thread and the score, move_time
        // and all_time values are left as they are.
        mSensorManager.unregisterListener(listener);
    }

    /**
     * 开启摇一摇，并获取数据
     */
    public void startMove() {

        // The counter thread advances all_time, which the listener below compares with last_time
        // to score at most once per second.
        Thread thread = new Thread(new MyThread());
        thread.start();

        listener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // Only the size of each axis counts, not its direction.
                float x = Math.abs(event.values[0]);
                float y = Math.abs(event.values[1]);
                float z = Math.abs(event.values[2]);

                // all_time advances once per second on the timer thread and last_time holds the
                // last all_time seen, so a reading is scored only while all_time is exactly one
                // ahead of last_time. That gives at most one scored reading per second. If two
                // ticks pass between sensor events, that second is skipped.
                if(all_time==last_time+1){

                    // Example: x+y+z = 21 gives (21-17)/7.8 ≈ 0.51, which is scored; 20 gives
                    // about 0.38 and is rejected. A reading needs a sum of at least about 20.51 to
                    // pass the 0.45 threshold.
                    float cha = (x + y + z - 17) / 7.8f;
                    Log.d("x---y----z", "xyz"+cha);
                    if(cha<0.45f){
                        // Returning here skips the last_time update, so a weak reading does not use up
                        // the current second. A later reading in the same second can still be
                        // scored.
                        return;
                    } else {
                        // NcbUtil.getNCB turns the scaled reading into a power value; a result of
                        // 0 adds nothing and does not count toward move_time.
                        float s = NcbUtil.getNCB(cha);
                        // move_time counts only the seconds that produced a nonzero power, so it can
                        // be lower than all_time.
                        if(s!= 0){
                            //将得到的瞬时功率四舍五入并累加
                            score = Util.sswr(s + score);
                            move_time++;
                        }
                        Log.d("实际时间", move_time+"");
                        max_score = (NcbUtil.getNCB(4.5f)/2);//最大功率
                    }
                }
                // This runs after every event that was not rejected above, so last_time catches up
                // with all_time even when no reading was scored.
                last_time = all_time;

            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int i) {

            }

        };

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // SENSOR_DELAY_NORMAL delivers several events per second, so the per-second check above
        // decides which one is scored.
        mSensorManager.registerListener(listener, mSensor, SensorManager.SENSOR_DELAY_NORMAL);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 结束计时线程和Main_fg的轮询线程
        is_time = false;
        // mSensorManager is set only in startMove, so it is null if the activity is destroyed
        // without a workout having started.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(listener);
        }
    }

    /**
     * 监听退出键
     *
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            // Example: a second press within 2000 ms finishes the activity and ends the process; a
            // later press shows the toast again and restarts the two-second window.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(MainAty.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                MainAty.this.finish();
                System.exit(0);
            }
            // Returning true consumes the back key, so the default back handling never closes the
            // activity on the first press.
            return true;
        }
        // All other keys, and back key-up events, get the default handling.
        return super.onKeyDown(keyCode, event);
    }
}
