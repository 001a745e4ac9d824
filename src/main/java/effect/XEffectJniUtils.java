/*
 * Finds and loads the native libraries the effect code needs, then wraps native media and CPU
 * queries behind checks that the load succeeded. Callers register directories with addSearchPath.
 * loaderJni then loads fileinfo, tries each directory in order and falls back to the app's default
 * lib directory, setting mIsLoader once the effects library loads. The directory that loads also
 * fixes mAndroid_media_so_path, which loadMediaMatch and unloadMediaMatch later load and unload
 * under a reference count. All state is static, so every caller shares it.
 */
package effect;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.lanranex.utils.ContextHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class XEffectJniUtils {
	// 打开日志
	public static boolean OPEN_DEBUG = true;
	/**
	 * When true, the media library is counted as present without being checked or loaded.
	 */
	public static boolean NO_USE_ANDROID_SO = false;	//不加载android media so

	private static final String TAG = "ZC_Java_XEffectJniUtils";
	private static XEffectJniUtils mXEffectJniUtils = null;
	private static boolean mIsLoader = false;
	private static boolean mFileInfoIsLoader = false;
    
    private static String meffect_EffectsDefaultPath = "effect_Effects";
    private static List<String> mlibeffect_Effects_paths=null;
    private static String SO_LIBS_EFFECTS = "libeffect_Effects.so";
    private static String SO_LiB_MEDIA_18 = "libandroid_mediaZC.so";
    private static String SO_LiB_MEDIA_20 = "libandroid_mediaZC_4.4.2.so";
    /**
     * A directory must account for both the effects library and the media library to count as
     * usable.
     */
    private static int SO_LIB_COUNT = 2;
    
    private static String mAndroid_media_so_path ="";
    /**
     * Counts successful media loads; unloadMediaMatch unloads only when this falls to zero.
     */
    private static int mAndroid_media_so_load_count=0;
    
	private XEffectJniUtils(){
		loaderJni();
	}

	/**
	 * Created on first call, and construction runs loaderJni, so the first getInstance also
	 * attempts the load.
	 */
	public static XEffectJniUtils getInstance(){
		if(mXEffectJniUtils == null){
			mXEffectJniUtils = new XEffectJniUtils();
		}
		
        return mXEffectJniUtils;
	}
			
	/**
	 * Checks files only and loads nothing: true when some search path, or else the default lib
	 * directory, holds every required library.
	 */
	public static boolean isSetup(){
        boolean bret = false;
        if(mlibeffect_Effects_paths!=null){
        	for(int i=0;i<mlibeffect_Effects_paths.size();i++){
        		if(isSoExists(mlibeffect_Effects_paths.get(i))){
        			bret = true;
        			break;
        		}
        	}
        }
        
        if(!bret){
        	String packageName = ContextHolder.getContext().getPackageName();
        	bret = isSoExists("/data/data/"+packageName+"/lib/");
        }
        return bret;
    }
	
	/**
	 * The media file name depends on the API level: below 19 the first name is checked, otherwise
	 * the 4.4.2 name. The media path is recorded whenever that file exists, even if the effects
	 * library is missing from the same directory.
	 */
	private static boolean isSoExists(String path){
		int count = 0;
        if(isExists(path+"/"+SO_LIBS_EFFECTS)){
        	count++;
        }
        
        if (NO_USE_ANDROID_SO) {
			count++;
		}else if(Build.VERSION.SDK_INT<19) {
        	if(isExists(path+"/"+SO_LiB_MEDIA_18)){
            	count++;
	        	mAndroid_media_so_path = path+"/"+SO_LiB_MEDIA_18;
            }
        }else if(Build.VERSION.SDK_INT>=19){
        	if(isExists(path+"/"+SO_LiB_MEDIA_20)){
            	count++;
            	mAndroid_media_so_path = path+"/"+SO_LiB_MEDIA_20;
        	}
        }
        
        return count==SO_LIB_COUNT;
	}
	
	private static boolean isExists(String path){
		 File file = new File(path);
	     return file.exists();
	}

	public static boolean isLoad(){
		return mIsLoader;
	}
	
	/**
	 * 添加搜索路径
	 * @param path
	 */
	public static void addSearchPath(String path){
		if(mlibeffect_Effects_paths==null){
    		mlibeffect_Effects_paths=new ArrayList<String>();
    	}
    	mlibeffect_Effects_paths.add(path);
	}
	
	private static void loadlibwithpath(String path){
		// Once a path has loaded the library, later paths are skipped and keep its media path.
		if(path!=null&&!mIsLoader){
			int load_count = 0;
			// Only the effects library is loaded here; the media path is just recorded for
			// load_media_so_by_version and always counted, so a directory succeeds exactly when
			// its effects library loads.
			if(loadso(path+"/"+SO_LIBS_EFFECTS)){
				load_count++;
			}
			Log.i(TAG, "android SDK_INT."+Build.VERSION.SDK_INT+",android RELEASE:"+Build.VERSION.RELEASE);
			if (NO_USE_ANDROID_SO) {
				load_count++;
			}else if(Build.VERSION.SDK_INT< 19){
				mAndroid_media_so_path = path+"/"+SO_LiB_MEDIA_18;
				load_count++;
			}else if (Build.VERSION.SDK_INT >= 19) {//4.4 兼容代码
				mAndroid_media_so_path = path+"/"+SO_LiB_MEDIA_20;
				load_count++;
			}
			
			if(load_count==SO_LIB_COUNT){
				mIsLoader = true;
				Log.d(TAG, "load so succes.");
				return;
			}
		}
	}
	
	/**
	 * Returns false instead of throwing when the file is missing or System.load fails, so the
	 * caller can go on to the next directory.
	 */
	private static boolean loadso(String path){
		File file = new File(path);
		if(file.exists()){
			try {
				if(!TextUtils.isEmpty(path)){
					System.load(path);
					Log.d(TAG, "load "+path+" succes.");
					return true;
				}
			} catch (final UnsatisfiedLinkError e) {
				e.printStackTrace();
			}catch (final Throwable e) {
				e.printStackTrace();
			}
		}else{
			Log.e(TAG, path+" no exist");
		}
		Log.e(TAG, "loadso path:"+path+",failed");
		return false;
	}
	
	private static String getCurProcessName() 
	{
        Context context = ContextHolder.getContext();
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager =
        		(ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
                .getRunningAppProcesses()) 
        {
            if (appProcess.pid == pid) 
            {
                return appProcess.processName;
            }
        }
        return null;
    }
	
	/**
	 * fileinfo is loaded first, and the effects load is skipped while its flag is false. Once
	 * mIsLoader is true, later calls only log, so getNumCores and static initializers can call
	 * this repeatedly.
	 */
	public synchronized static void loaderJni() {
		String sname= getCurProcessName();
		Log.e("", sname);
		
		loadFileInfo();
		
		if(!mFileInfoIsLoader){
			Log.e(TAG, "file info don't load.");
			return;
		}
		
		if(!mIsLoader){
	        if(mlibeffect_Effects_paths!=null){
	        	// Paths are tried in order; the first that loads determines which media library is
	        	// used.
	        	for(int i=0;i<mlibeffect_Effects_paths.size();i++){
	        		loadlibwithpath(mlibeffect_Effects_paths.get(i));
	        	}
	        }
			
	        // 搜索路径都没加载成功时，从默认lib目录加载
	        if(!mIsLoader){
				String packageName = ContextHolder.getContext().getPackageName();
		    	loadlibwithpath("/data/data/"+packageName+"/lib/");
		    		    	
				Log.d(TAG, "load default so succes.");
	        }
		}
				
		
		Log.e(TAG, "loaderJni() is END");

    }
	
	/**
	 * System.loadLibrary throws on failure, so the flag is set only after a successful load.
	 */
	public static void loadFileInfo() {
		if(!mFileInfoIsLoader){
			System.loadLibrary("fileinfo");
			mFileInfoIsLoader = true;
		}
	}
		
	/**
	 * Native methods throw UnsatisfiedLinkError when their library isn't loaded, so each wrapper
	 * checks mIsLoader first and returns a fallback instead.
	 */
	public String getJniVersion(){
		if(!mIsLoader) {
			Log.e(TAG, "the lib do'nt load.please load it.");
			return null;
		}
		
		return native_getVersion();
	}

	/**
	 * Classes that copied OPEN_DEBUG into their own DEBUG field at class initialization keep the
	 * old value.
	 */
	public void setLogLevel(EffectType.LOGLevel loglevel){
		if(!mIsLoader) {
			Log.e(TAG, "the lib do'nt load.please load it.");
			return;
		}
		
		if(loglevel!=EffectType.LOGLevel.LOG_NONE){
			OPEN_DEBUG=true;
		}else{
			OPEN_DEBUG=false;
		}
		
		native_setLogLevel(loglevel.ordinal());
	}
	
	/**
	 * 获取媒体文件总时长
	 * @param filePath 媒体的路径
	 * @return 时间
	 */
	public static double getTotalTime(String filePath){
		
		// Returns 0 when the library isn't loaded, the path is null or the file is missing, so 0
		// can't be told apart from a real zero result.
		if(!mIsLoader) {
			Log.e(TAG, "the lib do'nt load.please load it.");
			return 0;
		}
		
		if (filePath != null) {
			File file = new File(filePath);
			if (file.exists()) {
				return native_getTotalTime(filePath);
			}
		}
		
		return 0;
	}
	
	/**
	 * 获取mp4的角度
	 * @param filePath 媒体的路径
	 * @return 角度
	 */
	public static int getMp4Angle(String filePath){
		
		if(!mIsLoader) {
			Log.e(TAG, "the lib do'nt load.please load it.");
			return 0;
		}
		
		if (filePath != null) {
			File file = new File(filePath);
			if (file.exists()) {
				return native_getMp4Angle(filePath);
			}
		}
		
		return 0;
	}
	
	/**
	 * 把mp4文件中的moov移到文件头
	 * @param infile 输入文件
	 * @param outfile 输出文件
	 */
	public static int PreMoov(String infile,String outfile){
		// Returns 0 both when the library isn't loaded and when infile is missing; outfile is not
		// checked.
		if(!mIsLoader) {
			Log.e(TAG, "the lib do'nt load.please load it.");
		}else{
			File file = new File(infile);
			if (!file.exists()) {
		    	Log.e(TAG, "the file not exist.");
		    }else{
		    	return native_PreMoov(infile, outfile);
			}
		}
		return 0;
	}
	
	/**
	 * 判断Moov是否已经提前
	 * @param filename 输入文件
	 */
	public static int MoovIsPre(String filename){
		// Fallbacks differ: 0 when the library isn't loaded, 1 when the file is missing.
		if(!mIsLoader) {
			Log.e(TAG, "the lib do'nt load.please load it.");
			return 0;
		}else{
			File file = new File(filename);
			if (!file.exists()) {
		    	Log.e(TAG, "the file not exist.");
		    }else{
		    	return native_MoovIsPre(filename);
			}
		}
		return 1;
	}
	
	/**
	 * native方法
	 */
	private native String native_getVersion();
	private native void native_setLogLevel(int level);
	private static native double native_getTotalTime(String filePath);
	private static native int native_getMp4Angle(String filePath);
	private static native int native_PreMoov(String inFile,String outFile);
	private static native int native_MoovIsPre(String filename);

	/**
	 * 获取核数
	 */
	private static native int native_NumCores();
	
	/**
	 * 获取主频
	 */
	private static native int native_CpuFrequence();

	public static int getNumCores() {
		
		// Unlike the other wrappers, this tries loading first, and returns 2 if the load still
		// fails.
		if (!mIsLoader) {
			loaderJni();
		}
		
		if(!mIsLoader) {
			Log.e(TAG, "the lib do'nt load.please load it.");
			return 2;
		}
		return native_NumCores();
	}
	
	/**
	 * 获取频率
	 */

	public static double getCpuFrequence() {
		if (!mIsLoader) {
			loaderJni();
		}

		if(!mIsLoader) {
			Log.e(TAG, "the lib do'nt load.please load it.");
			return 1.6;
		}
		// The native integer is divided by 1000, so 1800 becomes 1.8.
		return native_CpuFrequence()/1000.0f;
	}
	
	/**
	 * =========================================================
	 * android audio media so 匹配库。
	 */
	
	private static native int load_mediaSo(String path);
	
	private static native int unload_mediaSo(String path);
	
	/**
	 * 匹配 android 版本加载 android media so库
	 * @return
	 */
	public static int  loadMediaMatch() {
		// The count rises only on a native result of 0, so a failed load is not matched by a later
		// unload.
		int re = 0 ;
		if (NO_USE_ANDROID_SO) {
		}else {
			re = load_media_so_by_version();
			if (re == 0 ) {
				mAndroid_media_so_load_count++;
			}
			Log.i(TAG, "[unLoadMediaMatch]mAndroid_media_so_load_count:"+mAndroid_media_so_load_count+",res:"+re);
		}
		return re ;
	}
	
	/**
	 *  匹配 卸载android media so库
	 * @return
	 */
	public static int unloadMediaMatch()  {
		int res = 0;
		if (NO_USE_ANDROID_SO) {
		}else {
			// With two successful loads, the first unload only drops the count to 1; the second
			// reaches 0 and unloads. Extra unloads clamp at 0 and call the native unload again.
			mAndroid_media_so_load_count--;
			Log.i(TAG, "[unLoadMediaMatch]mAndroid_media_so_load_count:"+mAndroid_media_so_load_count);
			if (mAndroid_media_so_load_count <= 0) {
				mAndroid_media_so_load_count = 0;
				res = unload_mediaSo(mAndroid_media_so_path);
			}
		}
		return res;
	}
	
	/**
	 * Throws unless isSoExists or loadlibwithpath has recorded a path to an existing media
	 * library.
	 */
	private static int load_media_so_by_version(){
		if (mAndroid_media_so_path == null ) {
			throw new NullPointerException("mAndroid_media_so_path is null");
		}
		
		File f = new File(mAndroid_media_so_path);
		if (!f.exists()) {
			throw new RuntimeException("mAndroid_media_so_path:"+mAndroid_media_so_path+" not exist!");
		}
		return load_mediaSo(mAndroid_media_so_path);
	}
}
