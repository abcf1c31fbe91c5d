/*
 * Holds process-wide state that every screen reaches by casting getApplication(): the last
 * coordinates, the logged-in UserDate, a list of picture addresses, and flags such as network,
 * share and team refresh. onCreate configures the Universal Image Loader singleton once, before
 * any activity starts. After that, every ImageLoader.getInstance() call in the app shares one
 * memory cache and one disk cache. Values are plain fields, so a screen sees whatever another
 * screen last set.
 */
package cn.garrovan.dance_luo.app;

import android.app.Application;
import android.content.Context;

import cn.garrovan.dance_luo.bean.UserDate;
import cn.garrovan.dance_luo.utils.Util;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;
import java.util.ArrayList;

public class MyApplication extends Application {

	/**
	 * Longitude and latitude start at 0.0 until a caller sets them. CreateTeam copies them to
	 * build its reverse geocode query and sends them with the create request.
	 */
	private double lon;
	private double lat;
	private MyApplication mInstance;
	/**
	 * Null until setUserDate runs. CreateTeam dereferences it without a check, so it must be set
	 * before a team is created.
	 */
	private UserDate userDate;
	private ArrayList<String> picLoad = null;// 所有的图片地址

	private boolean isNet = false;// 判断是否有网络
	private boolean is_share = true;// 是否可以分享
	/**
	 * CreateTeam sets this to true, and sets is_reShowImg to false, when the user taps the success
	 * message after creating a team.
	 */
	private boolean is_freshTeam = false;
	private boolean is_reShowImg = false;

	
	public boolean isIs_freshTeam() {
		return is_freshTeam;
	}

	public void setIs_freshTeam(boolean is_freshTeam) {
		this.is_freshTeam = is_freshTeam;
	}

	public boolean isIs_reShowImg() {
		return is_reShowImg;
	}

	public void setIs_reShowImg(boolean is_reShowImg) {
		this.is_reShowImg = is_reShowImg;
	}

	public boolean isIs_share() {
		return is_share;
	}

	public void setIs_share(boolean is_share) {
		this.is_share = is_share;
	}

	public boolean isNet() {
		return isNet;
	}

	public void setNet(boolean isNet) {
		this.isNet = isNet;
	}

	public ArrayList<String> getPicLoad() {
		return picLoad;
	}

	public void setPicLoad(ArrayList<String> picLoad) {
		this.picLoad = picLoad;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Application.onCreate runs before any activity's onCreate, so the loader is ready before
		// the first screen asks it to display an image.
		initImageLoader(getApplicationContext());
	}

	public MyApplication getmInstance() {
		return mInstance;
	}

	public void setLat(double mlat) {
		lat = mlat;
	}

	public double getLat() {
		return lat;
	}

	public void setLon(double mlon) {
		lon = mlon;
	}

	public double getLon() {
		return lon;
	}

	public void setUserDate(UserDate date) {
		userDate = date;
	}

	public UserDate getUserDate() {
		return userDate;
	}

	// 图片加载的初始化
	public void initImageLoader(Context context) {
		// 缓存地址=sd/dance/cache/img
		File cacheDir = new File(Util.getSDPath() + "/dance/cache/img");
		// Bitmaps are cached in memory at no more than 480x800, using an LRU cache of 2*1024*1024
		// = 2,097,152 bytes. Downloads run on 3 threads one step below normal priority, in request
		// order. Files go under the sd path plus /dance/cache/img, each named by its URI's
		// hashCode.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).memoryCacheExtraOptions(480, 800)
				// 内存缓存尺寸
				.threadPoolSize(3)
				// 线程池大小
				.threadPriority(Thread.NORM_PRIORITY - 1)
				// 线程优先级
				.tasksProcessingOrder(QueueProcessingType.FIFO)
				// 被请求的图片的处理顺序先进先出
				.denyCacheImageMultipleSizesInMemory()
				// 当同一个Uri获取不同大小的图片，缓存到内存时，只缓存一个
				.memoryCache(new LruMemoryCache(2 * 1024 * 1024))
				// 缓存策略,这里使用LruMemory
				.memoryCacheSize(2 * 1024 * 1024).memoryCacheSizePercentage(13)
				// 内存缓存大小
				.discCacheSize(50 * 1024 * 1024).discCacheFileCount(100)
				// 磁盘文件数
				.discCache(new UnlimitedDiskCache(cacheDir))
				// 缓存路径
				.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
				// 保存时用URI的hashCode作为文件名
				.imageDownloader(new BaseImageDownloader(context))
				// 下载器，如无特殊需求，使用默认即可
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				.writeDebugLogs().build();
		// Installs the configuration on the shared singleton that all screens use.
		ImageLoader.getInstance().init(config);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
}
