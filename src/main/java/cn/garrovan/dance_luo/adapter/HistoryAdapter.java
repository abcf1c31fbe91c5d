/*
 * Binds a list of local image file paths to grid cells, one image per path, inflating a cell only
 * when no recycled view is offered and decoding the file at reduced size each time a cell is
 * bound.
 */
package cn.garrovan.dance_luo.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.garrovan.dance_luo.R;

import java.util.List;

/**
 * 已上传图片的本地记录，每格显示一张缩小解码的图片
 */
public class HistoryAdapter extends BaseAdapter {
	private List<String> mList;
	private Context mContext;

	public HistoryAdapter(Context context, List<String> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.his_item, null);
		}
		ImageView gv_img = (ImageView) convertView.findViewById(R.id.gv_img);
		// 按八分之一解码，避免整张大图占用内存
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 8;
		// Decoding reruns on every bind with no cache; a file that cannot be decoded gives null
		// and leaves the cell blank.
		gv_img.setImageBitmap(BitmapFactory.decodeFile(mList.get(position), options));
		return convertView;
	}
}
