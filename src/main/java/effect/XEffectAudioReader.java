/*
 * Wraps a native audio reader in a Java state machine. Callers open a file, then start, pause,
 * resume or stop reading, and pull bytes with read. Each transition calls native code and moves
 * mStatus only when that call returns 0. Start, stop, pause and resume return -1 without calling
 * native code when the current state does not allow them. Native code posts events through
 * postEventFromNative, which finds the reader through a weak reference and passes the message to
 * an EventHandler on the creating thread's looper or the main looper.
 */
package effect;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class XEffectAudioReader{
    private final static String TAG = "ZC_JAVA_XEffectAudioReader";
    private static boolean DEBUG = XEffectJniUtils.OPEN_DEBUG;

    /**
     * Status values are consecutive: UNKNOW 0, OPENED 1, START 2, STOP 3, PAUSE 4; mStatus always
     * holds one of them.
     */
    public static final int STATUS_UNKNOW = 0;
    public final static int STATUS_OPENED = STATUS_UNKNOW + 1;
    public final static int STATUS_START = STATUS_OPENED+1;
    public final static int STATUS_STOP = STATUS_START+1;
    public final static int STATUS_PAUSE = STATUS_STOP+1;

    private int mStatus;
    private int mNativeContext; // accessed by native methods

    static {
        XEffectJniUtils.loaderJni();
    }

    public XEffectAudioReader()
    {
        mStatus = STATUS_UNKNOW;
        initMediaPlayer();
    }

    /**
     * Only a 0 result moves the reader to OPENED; open does not check the current status, and a
     * failing call leaves the status unchanged.
     */
    public int open(String filename) {
        if(DEBUG) Log.i(TAG,"open");
        int res = native_open(filename);
        if(res == 0)
            mStatus = STATUS_OPENED;
        return res;
    }

    public int start() {
        if(DEBUG) Log.i(TAG,"start status:"+mStatus);
        int res = -1;
        // Start is allowed only from OPENED, so after stop or a finish event the reader must be
        // opened again before it can restart.
        if(mStatus != STATUS_OPENED){
            return res;
        }else {
            res = native_startRead();
            if(DEBUG) Log.i(TAG,"start res:"+res);
            if (res == 0)
                mStatus = STATUS_START;
            return res;
        }
    }

    public int stop() {
        if(DEBUG) Log.i(TAG,"stop status:"+mStatus);
        int res = -1;
        // Stop is accepted while reading or paused; from STOP, OPENED or UNKNOW it returns -1.
        if (mStatus != STATUS_START && mStatus != STATUS_PAUSE){
            return res;
        }
        else {
            res = native_stopRead();
            if (res == 0)
                mStatus = STATUS_STOP;
            return res;
        }
    }


    public int pause() {
        if(DEBUG) Log.i(TAG,"pause status:"+mStatus);
        int res = -1;
        // Only a running reader can pause.
        if (mStatus != STATUS_START){
            return res;
        }
        else {
            res = native_pauseRead();
            if (res == 0)
                mStatus = STATUS_PAUSE;
            return res;
        }
    }

    public int resume() {
        if(DEBUG) Log.i(TAG,"resume status:"+mStatus);
        int res = -1;
        // Resume works only from PAUSE, and success returns the reader to START.
        if (mStatus != STATUS_PAUSE){
            return res;
        }
        else {
            res  = native_resumeRead();
            if (res == 0)
                mStatus = STATUS_START;
            return res;
        }
    }

    public int release() {
        if(DEBUG) Log.i(TAG,"release status:" +mStatus);
        // Status is reset before the native release, so even if native_release fails, start, stop,
        // pause and resume refuse until a later open succeeds.
        mStatus = STATUS_UNKNOW;
        //need vaild mNativeContext
        int res = native_release();
        if(DEBUG) Log.i(TAG,"release end");
        return res;
    }

    /**
     * Calls native code directly with no status check and returns whatever native_readData
     * reports.
     */
    public int read(byte[] data,int size) {
        return native_readData(data, size);
    }

    public boolean isStart(){
        return mStatus == STATUS_START;
    }

    public boolean isStop(){
        return mStatus == STATUS_STOP;
    }

    public int getStatus(){
        return mStatus;
    }

    public void setOnInfoListener(OnInfoListener l){
        mOnInfoListener = l;
    }

    private OnInfoListener mOnInfoListener;

    public interface OnInfoListener{
        public void OnFinishRead(XEffectAudioReader reader);
    }

    class MyOnInfoListener implements OnInfoListener{

        @Override
        public void OnFinishRead(XEffectAudioReader r) {
            Log.i(TAG,"[OnFinishRead] ");
        }
    }

    private void initMediaPlayer(){

        setOnInfoListener(mOnInfoListener);
        Looper looper;
        // Events go to the creating thread's looper when it has one, otherwise to the main looper;
        // with neither, events from native code are dropped.
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }

        // The native side receives only a weak reference, so it does not keep the reader alive;
        // postEventFromNative unwraps it.
        native_setup(new WeakReference<XEffectAudioReader>(this));

    }

    private EventHandler mEventHandler;

    // ----------------------------------------------------------------
    // Constants

    private static final int MEDIA_READER_EVENT_FINISH = 1;
    private static final int MEDIA_AUDIO_READER_EVENT_SELF_STOP = 2;

    private class EventHandler extends Handler
    {
        private XEffectAudioReader mXEffectAudioReader;

        public EventHandler(XEffectAudioReader player, Looper looper) {
            super(looper);
            mXEffectAudioReader = player;
        }

        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG,"handleMessage:" + msg.what);
            switch (msg.what) {
                //for info
                case MEDIA_READER_EVENT_FINISH:
                    // A finish event marks the reader stopped directly, without calling
                    // native_stopRead, then notifies the listener on the handler's thread.
                    mStatus = STATUS_STOP;
                    if(mOnInfoListener != null)
                        mOnInfoListener.OnFinishRead(mXEffectAudioReader);
                    break;
                case MEDIA_AUDIO_READER_EVENT_SELF_STOP:
                    // A self-stop goes through stop(), so it is ignored unless the reader is
                    // started or paused.
                    stop();
                    break;

                default:
                    break;
            }
        }
    }

    // Called from native code to post events to the Java side
    @SuppressWarnings("unused")
    private static void postEventFromNative(Object this_ref, int what, int arg1, int arg2, Object obj) {

        // If the reader has already been garbage collected, the weak reference yields null and the
        // event is discarded.
        XEffectAudioReader reader = (XEffectAudioReader) ((WeakReference) this_ref).get();
        if (reader == null) {
            return;
        }
        if (reader.mEventHandler != null) {
            Message m = reader.mEventHandler.obtainMessage(what, arg1, arg2, obj);
            reader.mEventHandler.sendMessage(m);
        }

    }

    private native int native_readData(byte[] data, int size);

    private native int native_startRead();

    private native int native_stopRead();

    private native int native_pauseRead();

    private native int native_resumeRead();

    private native int native_open(String filename);

    private native int native_release();

    private native int native_setup(Object weakThis);
}
