/*
 * Collects images into an upload queue, uploads them, and shows a grid of local history copies.
 * Album picks arrive through the application object and are read in onRestart; camera shots are
 * written to /sdcard/dance/img in onActivityResult. Both paths append to picLoads and bump a
 * counter that the handler shows in the prompt. post sends one request per queued path and counts
 * the replies down in post_num. Each reply whose "state" is true saves a re-encoded copy into
 * /sdcard/dance/his_img and prepends it to the grid list.
 */
package cn.garrovan.dance_luo.aty;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.garrovan.dance_luo.R;
import cn.garrovan.dance_luo.adapter.HistoryAdapter;
import cn.garrovan.dance_luo.app.MyApplication;
import cn.garrovan.dance_luo.utils.AtyUtils;
import cn.garrovan.dance_luo.utils.HttpTools;

import com.loopj.android.http.RequestParams;
import com.why.photoaibum.PhotoAlbumActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/* 目前上传是逐条进行的*/
@SuppressWarnings("deprecation")
public class PostPic extends Activity implements View.OnClickListener{
	/**
	 * tishi is the prompt that the handler rewrites with the queue counts; remove_his starts the
	 * deletion of every history copy.
	 */
	private TextView tishi,remove_his;
	private LinearLayout goback;
	private ImageButton choose_pic;
	private Button post;
	private GridView gv_his;
	/**
	 * mList backs the history grid through the adapter, so adding to it and re-setting the adapter
	 * shows new copies; picLoads is the upload queue and is cleared only after a post in which at
	 * least one image succeeded.
	 */
	private List<String>mList,picLoads;
	private HistoryAdapter adapter;	
	/**
	 * CAMERA_RESULT tags the camera request so onActivityResult can tell its reply apart.
	 */
	private int CAMERA_RESULT=100,RESULT_LOAD_IMAGE=200;
	/**
	 * These counts only feed the prompt text; they are reset to 0 together with the queue after a
	 * post with at least one success.
	 */
	private int pic_num=0,cam_num=0;
	/**
	 * post sets post_num to the queue size before any request starts, so it reaching 0 means every
	 * reply has arrived.
	 */
	private int post_num=0,ok_num=0;// 还在等回复的张数，上传成功的张数
	/**
	 * Created when post starts and dismissed from the reply callbacks.
	 */
	private ProgressDialog dialog= null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_post);
		goback=(LinearLayout) findViewById(R.id.go_back);
		goback.setOnClickListener(this);
		tishi= (TextView) findViewById(R.id.tishi);
		choose_pic=(ImageButton) findViewById(R.id.choose_pic);
		choose_pic.setOnClickListener(this);
		post=(Button) findViewById(R.id.post);
		post.setOnClickListener(this);
		remove_his=(TextView) findViewById(R.id.remove_his);
		remove_his.setOnClickListener(this);
		pic_num=0;cam_num=0;
		picLoads=new ArrayList<String>();
		gv_his=(GridView) findViewById(R.id.gv_his);
		// The adapter is built over this same list object, so later inserts into mList reach the
		// grid once the adapter is set again.
		mList=addHisLoad();
		adapter=new HistoryAdapter(this, mList);
		gv_his.setAdapter(adapter);
	}
	
	
	/**
	 * Creates the history directory if it is absent, then keeps only the paths whose extension
	 * checkIsImageFile accepts; the order is whatever listFiles returns.
	 */
	public List<String> addHisLoad(){
		List<String> picList=new ArrayList<String>();
		File mfile= new File("/sdcard/dance/his_img");
		if(!mfile.exists()){
			mfile.mkdirs();
		}
	    File[] files=mfile.listFiles();
		// 存储不可用或无权限时列不出目录，当作没有历史
		if(files==null){
			return picList;
		}
		for(int i=0;i<files.length;i++){
			File file=files[i];
			if(checkIsImageFile(file.getPath())){
				picList.add(file.getPath());
			}
		}
		return picList;
	}
	/**
	 * Takes the text after the last dot, lower-cased, and compares it with five extensions:
	 * ".../A.JPG" gives "jpg" and is accepted. A path with no dot makes lastIndexOf return -1, so
	 * the whole path is compared and rejected.
	 */
	private   boolean checkIsImageFile(String fName) {
	    boolean isImageFile=false;
	    String FileEnd = fName.substring(fName.lastIndexOf(".") + 1,fName.length()).toLowerCase();
	    if (FileEnd.equals("jpg") || FileEnd.equals("gif") || FileEnd.equals("png") || FileEnd.equals("jpeg") || FileEnd.equals("bmp")) {
	        isImageFile = true;
	    } else {
	        isImageFile = false;
	    }
	    return isImageFile;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Album picks come back through the application object after PhotoAlbumActivity returns,
		// so they are read on restart. pic_num counts the paths as they are appended, and the
		// application's list is emptied, so a later restart (after the camera) adds them no more.
		ArrayList<String> mlist=((MyApplication)getApplication()).getPicLoad();
		// Null means no album picks are waiting, so the counts and the prompt stay as they are.
		if(mlist!=null){
			pic_num+=mlist.size();
			for(int i=0;i<mlist.size();i++){
				picLoads.add(mlist.get(i));
			}
			((MyApplication)getApplication()).setPicLoad(null);
			Message msg=Message.obtain();
			msg.what=1;
			// what=1 redraws the prompt with both counts.
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * what=1 shows the album and camera counts, and what=2 restores the "tap to choose" prompt; 2
	 * then falls into default, which does nothing.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				tishi.setText("相册图片"+pic_num+",相机图片"+cam_num);
				break;
			case 2:
				tishi.setText("点击选择图片");
			default:
				break;
			}
		}
	};
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_back:
			this.finish();
			break;
		case R.id.remove_his:
			removeHis();
			break;
		case R.id.post:
			// With an empty queue the button does nothing: no dialog and no request.
			if(picLoads.size()>0){
				post();
			}
			break;
		case R.id.choose_pic:
			// Index 0 opens the album screen, whose picks come back through onRestart; 1 starts
			// the camera for a result; 2 only shows the toast and closes the list.
			final String[] charSequences={"相册","相机","取消"};
				AlertDialog.Builder builder= new AlertDialog.Builder(this);
				builder.setItems(charSequences, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Toast.makeText(PostPic.this, charSequences[which], Toast.LENGTH_SHORT).show();
						switch (which) {
						case 0:
							AtyUtils.goNext(PostPic.this, PhotoAlbumActivity.class);
							break;
						case 1:
							Intent min =new Intent();
							min.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
							startActivityForResult(min, CAMERA_RESULT);
						default:
							break;
						}
					}
				}).show();
			break;
		default:
			break;
		}
	}
	/* 删除所有本地图片*/
	private void removeHis() {
		// Each listed file is deleted without checking the result; the directory is then
		// rescanned, so anything that could not be deleted still shows in the rebuilt grid.
		for(int i=0;i<mList.size();i++){
			File file=new File(mList.get(i));
			file.delete();
		}
		mList=addHisLoad();
		adapter=new HistoryAdapter(this, mList);
		gv_his.setAdapter(adapter);
	}
	/**
	 * uid and token are read from the application's user data for each file, and every file goes
	 * in its own request under "picture[]". The dialog stays up until the last reply or the first
	 * non-200 reply.
	 */
	private void post() {
		/* 需要传输的数据包括：uid，token，图片文件*/
		dialog = ProgressDialog.show(this, "", "正在上传....", true);
		post_num=picLoads.size();
		ok_num=0;
		for(int i=0;i<picLoads.size();i++){
			// Final so that each callback decodes the exact file its request sent.
			final File file= new File(picLoads.get(i));
			int uid=((MyApplication)getApplication()).getUserDate().getId();
			String token=((MyApplication)getApplication()).getUserDate().getToken();
			RequestParams params= new RequestParams();
			try {
				params.put("uid", uid);
				params.put("token", token);
				params.put("picture[]", file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}	
			HttpTools tools= new HttpTools();
			 tools.postPic(params, new HttpTools.OnHttpListener() {
				@Override
				public void getDataFromHttp(int httpCode, JSONObject response,
						String result) {
					// Counted down on every reply, failed or not, so the completion check below
					// still runs.
					post_num--;
					if(httpCode==200){
						try {
							// A 200 reply whose "state" is false is neither counted as a success
							// nor reported; it only lowers post_num.
							if(response.getBoolean("state")){
								// 历史记录里放的是保存下来的副本；图片到这时才解码，一次一张
								String copy=saveImg(BitmapFactory.decodeFile(file.getPath()));
								if(copy!=null){
									mList.add(0, copy);
								}
								ok_num++;
								// Setting the adapter again makes the grid redraw with the new
								// copy at the head.
								gv_his.setAdapter(adapter);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else if(httpCode != 200){
						Toast.makeText(PostPic.this, "上传失败...", Toast.LENGTH_SHORT).show();
						dialog.dismiss();
					}
					// Only the last reply, in whatever order they come, closes the dialog; if any image
					// went up it also empties the queue, resets the prompt and sets the share flags.
					// Any non-200 reply closes the dialog at once.
					if(post_num==0){
						dialog.dismiss();
						if(ok_num>0){
							picLoads.clear();
							pic_num=0;cam_num=0;
							Message msg=Message.obtain();
							msg.what=2;
							handler.sendMessage(msg);
							Toast.makeText(PostPic.this, ok_num+"张照片上传成功", Toast.LENGTH_SHORT).show();
							((MyApplication)getApplication()).setIs_share(true);
							((MyApplication)getApplication()).setIs_reShowImg(true);
						}
					}
				}
			});
		}
		((MyApplication)getApplication()).setPicLoad(null);
	}
	/**
	 * A null bitmap, which happens when decoding failed, is skipped. Each copy gets a random UUID
	 * name so copies never overwrite each other. Returns the copy's path, or null when none was made.
	 */
	private String saveImg(Bitmap bm){
		// Any source format is stored as a quality-100 JPEG under a .jpg name, so a PNG upload
		// becomes a JPEG copy.
		if(bm!=null){
			File file= new File("/sdcard/dance/his_img");
			if(!file.exists()){
				file.mkdirs();
			}
			UUID uuid = UUID.randomUUID();
	        String picName = uuid.toString() + ".jpg";
	        String fileName = "/sdcard/dance/his_img/" + picName;
	        try {
				FileOutputStream out = new FileOutputStream(fileName);
				bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
				return fileName;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK) {
	    	Bitmap bitmap=(Bitmap) data.getExtras().get("data");
	    }
	    if(requestCode == CAMERA_RESULT && resultCode == Activity.RESULT_OK){
	    	// A capture intent with no output location returns only a small thumbnail Bitmap in
	    	// the "data" extra, so that thumbnail is what gets saved and queued.
	    	Bitmap bitmap=(Bitmap) data.getExtras().get("data");
	    		FileOutputStream stream = null;
				// Shots go to a directory separate from the history, so they appear in the grid
				// only after an upload succeeds and a copy is made.
				File file= new File("/sdcard/dance/img");
				if(!file.exists()){
					file.mkdirs();
				}
				UUID uuid = UUID.randomUUID();
		        String picName = uuid.toString() + ".jpg";
		        String fileName = "/sdcard/dance/img/" + picName;
		        try {
		        	stream = new FileOutputStream(fileName);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
					// The path is queued and counted only after the stream opened; on
					// FileNotFoundException the queue and cam_num stay unchanged.
					picLoads.add(fileName);
					cam_num++;
					Message msg=Message.obtain();
					msg.what=1;
					handler.sendMessage(msg);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}finally{
					// Runs whenever the stream was opened, flushing and closing it even after a
					// failed write.
					if(stream!=null){
						try {
							stream.flush();
							stream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
	    }
	}
}
