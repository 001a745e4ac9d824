/*
 * Exposes native MP4 operations: cutting a time range out of one file, joining files into one
 * output, and writing a rotation angle into a file. Joining needs appendOpen, then any number of
 * appendFile calls, then appendClose. mIsAppendOpen tracks this sequence, and out-of-order calls
 * return -1 without reaching native code.
 */
package effect;

import android.util.Log;

/**
 * 一些Mp4相关操作
 */
public class XMp4Box {

    private final static String TAG = "ZC_JAVA_XMp4Box";
    private static boolean DEBUG = XEffectJniUtils.OPEN_DEBUG;

    static {
        XEffectJniUtils.loaderJni();
    }

    private long mNativeFileId;

    private native int native_splitFile(String inputFilePath, String outputFilePath, float startTime,float endTime);
    private native int native_appendOpen(String outputFilePath);
    private native int native_appendFile(String appendPath);
    private native int native_appendClose();
    /**
     * 截取输入视频文件中startTime到endTime之间的片段并写入输出文件
     * @param inputFilePath
     * @param outputFilePath
     * @param startTime
     * @param endTime
     * @return native层的返回值
     */
    public int splitFile(String inputFilePath, String outputFilePath, float startTime,float endTime){
        return native_splitFile( inputFilePath,  outputFilePath,  startTime, endTime);
    }

    /**
     * Set only by a native open that returned 0 and cleared only by a close that returned 0, so a
     * failed close leaves the session open and can be retried.
     */
    private boolean mIsAppendOpen = false;

    public int appendOpen(String outputFilePath){
        if(DEBUG) Log.i(TAG, "[appendOpen] outputFilePath:"+outputFilePath);
        int res = -1;
        // A second open while a session is active is refused with -1 and does not reopen the
        // native output.
        if(!mIsAppendOpen){
            res = native_appendOpen( outputFilePath);
            if(res == 0){
                mIsAppendOpen = true;
            }
        }else{
            Log.e(TAG, "[appendFile] appendOpen already");
        }
        if(DEBUG) Log.i(TAG, "[appendOpen] res:"+res);
        return res;
    }

    public int appendFile(String appendPath){
        if(DEBUG) Log.i(TAG, "[appendFile] outputFilePath:"+appendPath);
        int res = -1;
        if(mIsAppendOpen){
            res = native_appendFile( appendPath);
        }else{
            Log.e(TAG, "[appendFile] appendOpen is not open");
        }
        if(DEBUG) Log.i(TAG, "[appendFile] res:"+res);
        return res;
    }

    public int appendClose(){
        if(DEBUG) Log.i(TAG, "[appendClose] mIsAppendOpen:"+mIsAppendOpen);
        int res = -1;
        if(mIsAppendOpen){
            res = native_appendClose();
            if(res == 0){
                mIsAppendOpen = false;
            }
        }
        if(DEBUG) Log.i(TAG, "[appendClose] res:"+res);
        return res;
    }

    public boolean isAppendOpen() {
        return mIsAppendOpen;
    }
    private native int native_writeMp4Angle(String filePath, int angle);
    public int writeMp4Angle(String filePath, int angle){
        // Adding 360 before the remainder maps angles from -360 upward into 0 to 359, so -90
        // becomes 270 and 450 becomes 90; below -360 the Java remainder stays negative, so -450
        // gives -90.
        angle = (angle+360)%360;
        return  native_writeMp4Angle( filePath,  angle);
    }
}
