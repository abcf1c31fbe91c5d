/*
 * Binds a list of MyTeamDate records to rows that each show a square photo, a name, a praise count
 * and a praise icon. getView reuses rows through a ViewHolder kept in the view's tag, sizes the
 * photo from the screen width and loads it asynchronously with Universal Image Loader. Tapping the
 * photo opens ShowIMG with the item's URL. Tapping the icon sends a praise request through
 * HttpTools, and a recognised reply flips the item's flag and count in the list before the adapter
 * is refreshed. The list is the caller's own reference, so those edits are visible to the caller
 * as well.
 */
package cn.garrovan.dance_luo.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.garrovan.dance_luo.R;
import cn.garrovan.dance_luo.app.MyApplication;
import cn.garrovan.dance_luo.aty.ErrorAty;
import cn.garrovan.dance_luo.aty.ShowIMG;
import cn.garrovan.dance_luo.bean.MyTeamDate;
import cn.garrovan.dance_luo.utils.AtyUtils;
import cn.garrovan.dance_luo.utils.HttpTools;
import cn.garrovan.dance_luo.utils.ScreenUtil;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyTeamAdapter extends BaseAdapter {
    Bitmap bm;
    /**
     * Must be an Activity: the non-200 branch of the praise callback casts it before calling
     * AtyUtils.goNext. Its application object also supplies the uid and token that are sent.
     */
    public Context mContext;
    /**
     * getCount treats null as empty, but getView and the click handlers index it directly, so it
     * must hold every position the list view asks for.
     */
    public List<MyTeamDate> mList;

    public MyTeamAdapter(Context context, List<MyTeamDate> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder = null;
        // No recycled row is available, so inflate myteam_item and cache its four child views in a
        // tagged holder; later binds then skip findViewById.
        if (convertView == null) {
            mHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.myteam_item, null);
            mHolder.url_mt = (ImageView) convertView
                    .findViewById(R.id.url_mt);
            mHolder.name_mt = (TextView) convertView
                    .findViewById(R.id.name_mt);
            mHolder.is_praise_mt = (ImageView) convertView
                    .findViewById(R.id.is_praise_mt);
            mHolder.praise_mt = (TextView) convertView
                    .findViewById(R.id.praise_mt);
            convertView.setTag(mHolder);
        } else {
            // A recycled row still shows whatever item last used it, so every view below is
            // rebound.
            mHolder = (ViewHolder) convertView.getTag();
        }

        // ImageView的layoutparams
        int width = ScreenUtil.getScreenWidthPix(mContext);
        int paddingDp = 3;
        float densityDpi = ScreenUtil.getDensity(mContext);
        // Padding is density × 6 × 3 px. At width 1080 px and density 3 it is 54 px, so each side
        // is (1080 − 54) / 2 = 513 px.
        int padding = (int) (densityDpi * 6 * paddingDp);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((width-padding)/2,(width-padding)/2);
        mHolder.url_mt.setLayoutParams(lp);
        //对照片的数据进行判断
        mHolder.name_mt.setText(mList.get(position).getName());
        mHolder.praise_mt.setText(""+mList.get(position).getPraise());
        // 0 means not praised (sy_10), and any other value shows sy_10d. These match the 0 and 1
        // the callback writes.
        if(mList.get(position).isIs_praise()==0){
            mHolder.is_praise_mt.setImageResource(R.drawable.sy_10);
        }else{
            mHolder.is_praise_mt.setImageResource(R.drawable.sy_10d);
        }

        // Reattached on every bind so that a recycled view opens the URL for the current position,
        // not the one it was created for.
        mHolder.url_mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent in = new Intent(mContext, ShowIMG.class);
                in.putExtra("url", mList.get(position).getUrl());
                mContext.startActivity(in);
            }
        });

        // defbg covers loading, empty URLs and failures. resetViewBeforeLoading clears a recycled
        // row's old bitmap before the new one arrives.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.defbg) // 在ImageView加载过程中显示图片
                .showImageForEmptyUri(R.drawable.defbg) // image连接地址为空时
                .showImageOnFail(R.drawable.defbg) // image加载失败
                .cacheInMemory() // 加载图片时会在内存中加载缓存
                .cacheInMemory(true) // 设置下载的图片是否缓存在内存中
                .cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
                .considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)// 显示图像设置成缩放类型
                .bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
                .resetViewBeforeLoading(true)// 下载前重置图片
                .build();// 构建完成

        ImageLoader.getInstance().displayImage(mList.get(position).getUrl(),
                mHolder.url_mt, options);

        // The reply arrives later, so the callback captures this holder and position. By then the
        // holder's views may belong to another item.
        final ViewHolder holder = mHolder;
        mHolder.is_praise_mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                RequestParams params = new RequestParams();
                // Only uid, picture_id and token are sent, with no like or unlike choice, so the
                // server's reply decides which way the toggle went.
                params.put("uid",((MyApplication)mContext.getApplicationContext()).getUserDate().getId());
                params.put("picture_id",mList.get(position).getId());
                params.put("token", ((MyApplication)mContext.getApplicationContext()).getUserDate().getToken());
                HttpTools tools=new HttpTools();
                tools.askPraise(params, new HttpTools.OnHttpListener() {
                    @Override
                    public void getDataFromHttp(int httpCode, JSONObject response, String result) {
                        // Any non-200 status navigates to ErrorAty. With 200, nothing happens
                        // unless state is true.
                        if(httpCode==200){
                            try {
                                if(response.getBoolean("state")){
                                    // The first message adds praise (flag 1, count +1) and the
                                    // second removes it (flag 0, count −1), so a count of 7
                                    // becomes 8 or 6. Any other message changes no data but still
                                    // refreshes and toasts.
                                    if(response.getString("message").equals("点赞成功")){
                                        holder.is_praise_mt.setImageResource(R.drawable.sy_10d);
                                        mList.get(position).setIs_praise(1);
                                        mList.get(position).setPraise(mList.get(position).getPraise()+1);
                                        holder.praise_mt.setText(""+mList.get(position).getPraise());
                                    }else if(response.getString("message").equals("取消成功")){
                                        holder.is_praise_mt.setImageResource(R.drawable.sy_10);
                                        mList.get(position).setIs_praise(0);
                                        mList.get(position).setPraise(mList.get(position).getPraise()-1);
                                        holder.praise_mt.setText(""+mList.get(position).getPraise());
                                    }
                                    // 行若已被复用给别的图片，按数据重绘显示中的行
                                    notifyDataSetChanged();
                                    Toast.makeText(mContext, response.getString("message"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {

                            }
                        }else{
                            AtyUtils.goNext((Activity)mContext, ErrorAty.class);
                        }
                    }
                });
            }
        });

        return convertView;
    }

    private Bitmap returnBitmap(String url) {
        URL fileUrl = null;
        Bitmap bitmap = null;
        try {
            fileUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) fileUrl
                    .openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Holds one row's child views so rebinding needs no lookups.
     */
    class ViewHolder {
        ImageView url_mt;
        TextView name_mt;
        ImageView is_praise_mt;
        TextView praise_mt;
    }
}
