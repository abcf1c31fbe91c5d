/*
 * Binds OtherTeamDate records to fg3_other_lv rows, each with a square photo, a team name, a
 * praise count and a praise icon. getView recycles rows through a tagged ViewHolder, sizes the
 * photo from the screen width, shows only the last space-separated word of the name and loads the
 * photo with Universal Image Loader. The photo opens ShowIMG with its URL. The icon posts a praise
 * toggle through HttpTools, and the reply updates the item in the shared list and refreshes the
 * adapter.
 */
package cn.garrovan.dance_luo.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import cn.garrovan.dance_luo.bean.OtherTeamDate;
import cn.garrovan.dance_luo.utils.AtyUtils;
import cn.garrovan.dance_luo.utils.HttpTools;
import cn.garrovan.dance_luo.utils.ScreenUtil;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherTeamAdapter extends BaseAdapter {

	/**
	 * Must be an Activity, because the error path casts it. Its application object provides the
	 * user's id and token.
	 */
	private Context mContext;
	private List<OtherTeamDate> mList;
	Bitmap bm;

	public OtherTeamAdapter(Context context, List<OtherTeamDate> list) {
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
		// Inflate only when nothing is recycled, caching the child views in the tag.
		if (convertView == null) {
			mHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.fg3_other_lv, null);
			mHolder.picture = (ImageView) convertView
					.findViewById(R.id.other_picture);
			mHolder.is_praise = (ImageView) convertView
					.findViewById(R.id.is_praise);
			mHolder.other_teamname = (TextView) convertView
					.findViewById(R.id.other_teamname);
			mHolder.praise = (TextView) convertView.findViewById(R.id.praise);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		int width = ScreenUtil.getScreenWidthPix(mContext);
		int paddingDp = 3;
		float densityDpi = ScreenUtil.getDensity(mContext);
		// This is density × 18 px. At 720 px and density 2 it is 36 px, giving sides of (720 − 36)
		// / 2 = 342 px.
		int padding = (int) (densityDpi * 6 * paddingDp);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				(width - padding) / 2, (width - padding) / 2);

		mHolder.picture.setLayoutParams(lp);

		String name = mList.get(position).getName();
		// Keeps the text after the last space, so "North Side Crew" shows "Crew". With no space,
		// lastIndexOf gives −1, and −1 + 1 = 0 keeps the whole name.
		mHolder.other_teamname.setText(name.substring(name.lastIndexOf(" ") + 1, name.length()));
		mHolder.praise.setText("" + mList.get(position).getPraise());

		// 0 shows the unpraised icon, and any other value shows the praised one.
		if (mList.get(position).getIs_praise() == 0) {
			mHolder.is_praise.setImageResource(R.drawable.sy_10);
		} else {
			mHolder.is_praise.setImageResource(R.drawable.sy_10d);
		}

		// Rebound each time so a recycled row opens the current item's picture.
		mHolder.picture.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent in = new Intent(mContext, ShowIMG.class);
				in.putExtra("url", mList.get(position).getPicture_url());
				mContext.startActivity(in);
			}
		});

		// Placeholder defbg for loading, empty and failed URLs, and the recycled view is reset
		// before loading.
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

		ImageLoader.getInstance().displayImage(mList.get(position).getPicture_url(),
				mHolder.picture, options);

		// Captured for the delayed reply, whose views may by then show another team.
		final ViewHolder holder = mHolder;
		mHolder.is_praise.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				RequestParams params = new RequestParams();
				params.put("uid",((
								MyApplication)mContext
								.getApplicationContext()).getUserDate()
								.getId());
				// The key is picture_id, taken from getPicture_id rather than an item id.
				params.put("picture_id",mList.get(position).getPicture_id());
				params.put("token",
						((MyApplication) mContext
								.getApplicationContext()).getUserDate()
								.getToken());
				HttpTools tools = new HttpTools();
				tools.askPraise(params, new HttpTools.OnHttpListener() {

					@Override
					public void getDataFromHttp(int httpCode, JSONObject response, String result) {
						// Non-200 goes to ErrorAty. A 200 with state false changes nothing.
						if(httpCode==200){
							try {
								if(response.getBoolean("state")){
									// The first message sets flag 1 and count +1, and the second
									// sets flag 0 and count −1. Other messages only refresh and
									// toast.
									if(response.getString("message").equals("点赞成功")){
										holder.is_praise.setImageResource(R.drawable.sy_10d);
										mList.get(position).setIs_praise(1);
										mList.get(position).setPraise(mList.get(position).getPraise()+1);
										holder.praise.setText(""+mList.get(position).getPraise());
									}else if(response.getString("message").equals("取消成功")){
										holder.is_praise.setImageResource(R.drawable.sy_10);
										mList.get(position).setIs_praise(0);
										mList.get(position).setPraise(mList.get(position).getPraise()-1);
										holder.praise.setText(""+mList.get(position).getPraise());
									}
									// 行若已被复用给别的队伍，按数据重绘显示中的行
									notifyDataSetChanged();
									Toast.makeText(mContext, response.getString("message"), Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {


							}
						}else{
							AtyUtils.goNext((Activity) mContext, ErrorAty.class);
						}
					}
				});
			}
		});

		return convertView;
	}

	/**
	 * Caches one row's four child views.
	 */
	class ViewHolder {
		ImageView picture;
		TextView praise;
		TextView other_teamname;
		ImageView is_praise;
	}

}
