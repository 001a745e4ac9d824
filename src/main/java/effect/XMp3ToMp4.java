/*
 * Wraps a native transcoder that turns an input file into an output file and moves it through four
 * states: unknown, opened, started and stopped. Callers call open, then start, then either stop or
 * wait for the end event, and finally release; start and stop return -1 when the state is wrong.
 * After a successful start, a background thread polls native progress about every 100 ms and
 * passes the ratio to the listener. The native side also sends end, progress and self-stop events
 * through postEventFromNative to a Handler bound to a Looper. The volatile mIsRun flag is shared
 * by these threads and ends the polling loop.
 */
package effect;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;

public class XMp3ToMp4 {
    private final static String TAG = "ZC_JAVA_XMp3ToMp4";
    /**
     * DEBUG copies the shared flag once at class load, and most log calls here are gated on it.
     */
    private static boolean DEBUG = XEffectJniUtils.OPEN_DEBUG;
    private String mInputFileName;
    private String mOutputFileName;
    private double mTotalTime;

    public final static int STATUS_UNKNOW = 0;
    public final static int STATUS_OPENED = 1;
    public final static int STATUS_START = 2;
    public final static int STATUS_STOP = 3;
    /**
     * Holds one of the four STATUS_ constants; open, start, stop, release and the handler's end
     * event write it, and isRuning and getStatus read it.
     */
    public int mStatus;
    static {
        XEffectJniUtils.loaderJni();
    }

    /**
     * 创建对象
     */
    public XMp3ToMp4(){
        // init runs first so that the event handler exists and native_setup has the weak
        // back-reference before any native event can be posted.
        init();
        mIsRun = false;
        mStatus = STATUS_UNKNOW;
    }



    /**
     * 打开输入输出文件，成功后状态为STATUS_OPENED，再调用start()开始转码保存
     * @param infilename    输入文件的绝对路径
     * @param outfilename   输出文件的绝对路径
     * @return              0为正常；返回-1为出错，具体错误问题可通过查看打印信息分析
     */
    public int open(String infilename,String outfilename){
        int res = 0;
        mInputFileName = infilename;
        mOutputFileName = outfilename;

        // A missing input returns -1 before any native call and leaves the status unchanged.
        File f = new File(infilename);
        if(!f.exists()){
            return -1;
        }

        // An existing output is deleted first; when it is absent, its parent directories are
        // created so the native side can create the file.
        File vf = new File(outfilename);
        if(vf.exists()){
            vf.delete();
        }else{
            vf.getParentFile().mkdirs();
        }
        mIsRun = false;
        // Any non-zero native result is collapsed to -1; only 0 moves the status to STATUS_OPENED,
        // which start requires.
        res = native_open( infilename, outfilename);
        if(res != 0){
           if(DEBUG) Log.e(TAG, "open error.");
            res = -1;
        }else{
            if(DEBUG) Log.i(TAG, "open res:"+res);
            mStatus = STATUS_OPENED;
        }
        return  res;
    }


    /** 功  能： 获取音频长度
     * @return 转码获取音频总时间
     */
    public double getTotalTime(){
        return mTotalTime;
    }

    /**
     * 开始转码保存
     * @return  0为正常；返回-1为出错，具体错误问题可通过查看打印信息分析
     */
    public int start(){
        if(DEBUG) Log.i(TAG, "startSave mStatus:"+mStatus);
        // start is allowed only from STATUS_OPENED, so calling it twice or after stop returns -1
        // without a native call.
        if(mStatus != STATUS_OPENED){
            return -1;
        }
        int res = native_start();
        // Only a native start that succeeded moves the state to START and launches the progress
        // thread; a failed one stays OPENED.
        if(res == 0){
            mStatus = STATUS_START;
            mIsRun = true;
            new ThreadTime().start();
        }
        if(DEBUG) Log.i(TAG, "startSave res:"+res);
        return  res;
    }

    /**
     * 停止转码保存
     * @return  0为正常；返回-1为出错，具体错误问题可通过查看打印信息分析
     */
    public int stop(){
        if(DEBUG) Log.i(TAG, "stopSave mStatus:"+mStatus);
        // Only a running transcode can be stopped; from any other state this returns -1.
        if(mStatus != STATUS_START){
            return -1;
        }
        int res = 0;
        // mIsRun is cleared before native_stop so ThreadTime leaves its loop at its next check,
        // and the status becomes STATUS_STOP whatever native_stop returns.
        mIsRun = false;
        res = native_stop();
        mStatus = STATUS_STOP;
        if(DEBUG) Log.i(TAG, "stopSave res:"+res);
        return  res;
    }

    /**
     * release can be called in any state; it ends the polling loop, calls native_release and
     * resets the status to STATUS_UNKNOW, so open is needed again before start.
     */
    public void release(){
        if(DEBUG) Log.i(TAG, "release transcode");
        mIsRun = false;
        native_release();
        mStatus = STATUS_UNKNOW;
    }

    /**
     * 判断是否正在转码
     * @return              true 为正在转码，false为停止或没开始转码
     */
    public boolean isRuning(){
        if(DEBUG) Log.i(TAG, "isWriteing mStatus "+mStatus);
        // Only STATUS_START counts as running; the status leaves it either through stop or through
        // the native end event.
        return mStatus == STATUS_START;
    }

    /**
     * 获取当前转码的状态
     * @return              STATUS_UNKNOW、STATUS_OPENED、STATUS_START、STATUS_STOP其中一种状态
     */
    public int getStatus(){
        return mStatus;
    }


    /**
     * set for on writemp4 info listener
     * @param listener
     */
    public void setOnInfoListener(OnScheduleListener listener) {
        mOnInfoListener = listener;
    }

    public interface OnScheduleListener {
        /**
         * 获取转码的进度
         * @param percent 当前转码总音频的进度（等于当前转码总音频进度/总音频长度）
         */
        void OnSchedule(double percent);

        /**
         * 转码保存结束
         */
        void OnFinish();
    }

    /**
     * 监听器，获取进度和转码结束的返回
     */
    private OnScheduleListener mOnInfoListener = new MyOnInfoListener();

    /**
     * Default listener that only logs, in place until setOnInfoListener replaces it.
     */
    class MyOnInfoListener implements OnScheduleListener {
        @Override
        public void OnSchedule(double percent){
            if(DEBUG) Log.i(TAG, "[OnSchedule] percent:"+percent);
        }

        @Override
        public void OnFinish(){
            if(DEBUG) Log.i(TAG, "[OnFinish] ");
        }
    }


    /**
     * volatile because ThreadTime reads it while start, stop, release and the end event write it
     * from other threads.
     */
    private volatile boolean mIsRun;
    /**
     * Polls native_getTime about every 100 ms while mIsRun is true and reports time divided by
     * mTotalTime, so 30 against 120 gives 0.25; a -1 from native ends the loop at once.
     */
    class ThreadTime extends Thread{
        @Override
        public void run(){
            double time;
            while(mIsRun){
                // With no listener set, the loop still sleeps and rechecks mIsRun but does not
                // query native.
                if(mOnInfoListener != null){
                    time = native_getTime();
                    if(time == -1){
                        //已经关闭获取时间线程
                        break;
                    }
                    mOnInfoListener.OnSchedule(time/mTotalTime);
                }
                try {
                    // mIsRun is checked again so that a stop during the callback ends the thread
                    // without a further 100 ms wait.
                    if(mIsRun){
                        sleep(100);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.i(TAG,"ThreadTime thread end");
        }
    }

    /**
     * 获取转码进度，具体使用参照获取进度子线程代码
     * @return
     */
    public native double native_getTime();
    public native int native_release();
    public native int native_open(String infilename, String aacfilename);
    public native int native_start();
    public native int native_stop();
    public native int native_setup(Object xmp3tomp4_this);

    private int mNativeContext; // accessed by native methods

    /**
     * Sets up the EventHandler on the current thread's Looper, falling back
     * to the main Looper, and registers this object with the native side.
     */
    public void init() {
        setOnInfoListener(mOnInfoListener);
        Looper looper;
        // Events are handled on the constructing thread's Looper when it has one, otherwise on the
        // main Looper; with neither, native events are logged and dropped in postEventFromNative.
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }
        // The WeakReference comes back as the first argument of postEventFromNative, where a
        // cleared reference makes the event be discarded.
        native_setup(new WeakReference(this));
    }

    private EventHandler mEventHandler;
    private class EventHandler extends Handler {
        private static final int MEDIA_TRAN_EVENT_END = 1;
        private static final int MEDIA_TRAN_EVENT_UPDATE_TIME = 2;
        private static final int MEDIA_MP3MP4_EVENT_SELF_STOP = 3;
        private XMp3ToMp4 mtransCode;

        public EventHandler(XMp3ToMp4 transCode, Looper looper) {
            super(looper);
            mtransCode = transCode;
        }

        @Override
        public void handleMessage(Message msg) {
            if(DEBUG) Log.i(TAG, "handleMessage:"+msg.what);
            switch(msg.what) {
            // The end event clears mIsRun so ThreadTime stops, marks the status stopped and then
            // calls OnFinish.
            case MEDIA_TRAN_EVENT_END:
                mIsRun = false;
                mStatus = STATUS_STOP;
                if(mOnInfoListener!=null)
                    mOnInfoListener.OnFinish();
                break;
            case MEDIA_TRAN_EVENT_UPDATE_TIME:
                if(mOnInfoListener!=null){
                    double t = -1;
                    try{
                        // msg.obj is turned into text and parsed, so a Double or a numeric string
                        // works; a null obj becomes "null", throws, is caught, and t stays -1 so
                        // no progress is sent. This value reaches OnSchedule as is, not divided by
                        // mTotalTime.
                        t = Double.parseDouble("" + msg.obj);
                    }catch(Exception e){
                        e.printStackTrace();
                        if(DEBUG) Log.i(TAG, ""+e.getMessage());
                    }
                    if(t>=0)
                        mOnInfoListener.OnSchedule(t);
                }
                break;
            case MEDIA_MP3MP4_EVENT_SELF_STOP:
                // stop acts only in STATUS_START; if the transcode has already ended, it returns
                // -1 and nothing changes.
                stop();
                break;
            default:
                return;
            }
        }
    }

    /*
     * Called from native code when an interesting event happens.  This method
     * just uses the EventHandler system to post the event back to the main app thread.
     * We use a weak reference to the original XMp3ToMp4 object so that the native
     * code is safe from the object disappearing from underneath it.  (This is
     * the cookie passed to native_setup().)
     */
    @SuppressWarnings("unchecked")
    private static void postEventFromNative(Object mp4transcode_ref,
            int what, int arg1, int arg2, Object obj) {
        // Runs on the native caller's thread and only posts a message, so listeners run on the
        // handler's Looper thread; if the object was already collected, the event is logged and
        // discarded.
        XMp3ToMp4 xmpTrans = ((WeakReference<XMp3ToMp4>)mp4transcode_ref).get();
        if (xmpTrans == null) {
            Log.e(TAG,"XEffectTransCode is null");
            return;
        }
        if (xmpTrans.mEventHandler != null) {
            Message m = xmpTrans.mEventHandler.obtainMessage(what, arg1, arg2, obj);
            xmpTrans.mEventHandler.sendMessage(m);
        }else{
            Log.e(TAG,"mEventHandler is null");
        }
    }
}
