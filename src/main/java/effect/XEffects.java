/*
 * Wraps a native image and audio effect engine. Each XEffects object owns a native effect list,
 * and each inner XEffect owns one native effect. The usual path is to build effects with newEffect
 * or newEffectWithCfgFile, configure them with their setters, and attach them to the list under an
 * integer tag. The list is then applied to bitmaps or to raw RGBA or NV21 byte arrays. Java mostly
 * forwards handles and arguments to native methods. The static initializer must load the library
 * first, and each object needs release() to free its native side.
 */
package effect;

import android.graphics.Bitmap;
import android.util.Log;

public class XEffects {
    /**
     * Copied once from XEffectJniUtils.OPEN_DEBUG when the class loads; when true, successful
     * effect construction logs the native handle in hex.
     */
    private static boolean DEBUG;
    private final String TAG = "ZC_JAVA_Effects";
    /**
     * Native list handle, filled in by native code during construction as the constructor notes;
     * it stays 0 if native code never stores it.
     */
    public long mNativeEffectList = 0;

    static {
        // The class initializer runs before any constructor, so the JNI library is loaded before
        // the first native call from this class or XEffect.
        XEffectJniUtils.loaderJni();
        DEBUG = XEffectJniUtils.OPEN_DEBUG;
    }

    /**
     * A non-static inner class, so every effect is tied to the XEffects instance that created it
     * through newEffect or newEffectWithCfgFile.
     */
    public class XEffect {
        private final String TAG = "ZC_JAVA_Effect";
        public long mNativeEffect;

        /**
         * A zero return is treated as failure but only logged; the object is still built, and
         * mNativeEffect keeps whatever native code stored, 0 by default.
         */
        public XEffect(int ntype) {
            // the native side stores the handle in mNativeEffect
            if (native_CreateEffect(ntype) == 0) {
                Log.e(TAG, "create effect is error.");
            } else if (DEBUG) {
                Log.i(TAG, "mEffect=0x" + Long.toHexString(mNativeEffect));
            }
        }

        public XEffect(String cfg, Boolean isfile) {
            // Chooses whether cfg is a file path or inline configuration text; a null isfile fails
            // with NullPointerException when it is unboxed here.
            if (isfile) {
                if (native_CreateEffectWithFile(cfg) == 0) {
                    Log.e(TAG, "create effect is error.");
                } else if (DEBUG) {
                    Log.i(TAG, "mEffect=0x" + Long.toHexString(mNativeEffect));
                }
            } else {
                if (native_CreateEffectWithCfg(cfg) == 0) {
                    Log.e(TAG, "create effect is error.");
                } else if (DEBUG) {
                    Log.i(TAG, "mEffect=0x" + Long.toHexString(mNativeEffect));
                }
            }
        }

        /**
         * Frees the native effect but leaves mNativeEffect unchanged, so this object should not be
         * configured or added to a list afterwards.
         */
        public void release() {
            native_DestroyEffect();
        }

        public void setEffectTag(int tag) {
            native_SetEffectTag(tag);
        }

        public void setEffectColor(int R, int G, int B) {
            native_SetEffectColor(R, G, B);
        }

        public void setEffectBWv(int nBw) {
            native_SetEffectBWv(nBw);
        }

        /**
         * Brightness goes as an int and contrast as a double, in that order.
         */
        public void setEffectLumAndCon(int nLum, double nCon) {
            native_SetEffectLumAndCon(nLum, nCon);
        }

        public void setEffectFrame(Bitmap frame) {
            native_SetEffectFrame(frame);
        }

        public void setEffectFactor(double nfactor) {
            native_SetEffectFactor(nfactor);
        }

        public void setEffectMosaic(int nMosaic) {
            native_SetEffectMosaic(nMosaic);
        }

        public void setProcessRect(int left, int top, int width, int height) {
            native_SetProcessRect(left, top, width, height);
        }

        /**
         * Takes the same left, top, width, height order as setProcessRect.
         */
        public void setTableRect(int left, int top, int width, int height) {
            native_SetTableRect(left, top, width, height);
        }

        public void setEffectAngle(int angle) {
            native_SetEffectAngle(angle);
        }

        public void setMusicParam(String Fmusic, int channels,
                                  int samplerate, int bitspersample, double percent) {
            // All three audio format values must be positive; for example channels 2, samplerate
            // 44100, bitspersample 16 passes, while channels 0 goes to the else branch.
            if (channels > 0 && samplerate > 0 && bitspersample > 0) {
                native_SetMusicParam(Fmusic, channels, samplerate, bitspersample, percent);
            } else {
                Log.i(TAG, "[setMusicParam]channels:" + channels
                        + ",samplerate:" + samplerate + ",bitspersample" + bitspersample);
                // The exception is only printed, not thrown, so the caller returns normally and
                // the native effect keeps its previous settings.
                new IllegalArgumentException("非法参数").printStackTrace();
            }

        }

        public void setAInflexionParam(int channels,
                                  int samplerate, int bitspersample) {
            if (channels > 0 && samplerate > 0 && bitspersample > 0) {
                native_SetAInflexionParam(channels, samplerate, bitspersample);
            } else {
                // Uses the same [setMusicParam] log label as the setter above, so both setters'
                // rejections show under that label.
                Log.i(TAG, "[setMusicParam]channels:" + channels
                        + ",samplerate:" + samplerate + ",bitspersample" + bitspersample);
                new IllegalArgumentException("非法参数").printStackTrace();
            }

        }

        private native long native_CreateEffect(int ntype);

        private native void native_DestroyEffect();

        private native long native_CreateEffectWithCfg(String cfg);

        private native long native_CreateEffectWithFile(String CfgFile);

        private native void native_SetEffectTag(int tag);

        private native void native_SetEffectColor(int R, int G, int B);

        private native void native_SetEffectLumAndCon(int nLum, double nCon);

        private native void native_SetEffectFrame(Bitmap frame);

        private native void native_SetEffectBWv(int nBw);

        private native void native_SetEffectFactor(double nfactor);

        private native void native_SetEffectMosaic(int nMosaic);

        private native void native_SetProcessRect(int left, int top, int width, int height);

        private native void native_SetTableRect(int left, int top, int width, int height);

        private native void native_SetEffectAngle(int angle);

        private native void native_SetMusicParam(String Fmusic, int channels,
                                                 int samplerate, int bitspersample, double percent);

        private native void native_SetAInflexionParam(int channels,
                                                     int samplerate, int bitspersample);
    }

    public XEffects() {
        // the native side stores the handle in mNativeEffectList
        native_CreateEffectList();
    }

    /**
     * The new effect is not in the list yet; it joins only through one of the add or replace
     * methods.
     */
    public XEffect newEffect(int ntype) {
        return new XEffect(ntype);
    }

    public XEffect newEffectWithCfgFile(String cfg, Boolean isfile) {
        return new XEffect(cfg, isfile);
    }

    /**
     * Passes the effect's native handle with a tag that remove, replace, have and the audio
     * setters later look up; the native int result is discarded and 0 is always returned.
     */
    public int addEffectsInFrontWithTag(XEffect efct, int tag) {
        native_AddEffectsInFrontWithTag(efct.mNativeEffect, tag);
        return 0;
    }

    public int addEffectsInBackWithTag(XEffect efct, int tag) {
        native_AddEffectsInBackWithTag(efct.mNativeEffect, tag);
        return 0;
    }

    public int removeEffectsUseTag(int tag) {
        native_RemoveEffectsUseTag(tag);
        return 0;
    }

    /**
     * The native int is mapped to a Boolean, with any non-zero value meaning true.
     */
    public Boolean haveTheEffectWithTag(int tag) {
        return native_HaveTheEffectWithTag(tag) != 0;
    }

    public void setMusicPercent(double percent, int ntag) {
        native_SetMusicPercent(percent, ntag);
    }

    /**
     * The tag is passed with the volume so the native side can target effects under that tag.
     */
    public void setVolume(double dvolume, int ntag){
        native_SetVolume(dvolume, ntag);
    }

    public int replaceEffectsWithTag(XEffect effect, int tag) {
        native_ReplaceEffectsWithTag(effect.mNativeEffect, tag);
        return 0;
    }

    /**
     * Total, video and audio counts each come straight from their own native call.
     */
    public int getEffectsCount() {
        return native_GetEffectCount();
    }

    public int getVideoEffectsCount() {
        return native_GetVideoCount();
    }

    public int getAudioEffectsCount() {
        return native_GetAudioCount();
    }

    /**
     * Returns 0 whatever the native call reports.
     */
    public int cleanEffects() {
        native_CleanEffects();
        return 0;
    }

    /**
     * Destroys the native list; release each XEffect separately through its own release().
     */
    public void release() {
        native_DestroyEffectList();
    }

    /**
     * The single-bitmap overload passes one Bitmap and returns the native int result unchanged.
     */
    public int processBitmap(Bitmap effected) {
        return native_ProcessBitmap1(effected);
    }

    public int processBitmap(Bitmap bmp, Bitmap effectBitmap) {
        return native_ProcessBitmap2(bmp, effectBitmap);
    }

    /**
     * Expects 4 bytes per pixel, so a 100x50 image is a 20000-byte array; the native call returns
     * a new array.
     */
    public byte[] processBitmap(byte[] rgba, int width, int height) {
        return native_ProcessBitmap3(rgba, width, height);
    }

    /**
     * NV21 carries a full-size luma plane plus a half-size interleaved chroma plane, so a 640x480
     * frame is 640*480*3/2 = 460800 bytes.
     */
    public byte[] processNv21Bitmap(byte[] nv21, int width, int height) {
        return native_ProcessBitmap4(nv21, width, height);
    }

    private native void TwirlBitmap(byte[] pixels, int oriWidth, int oriHeight,
                                    Bitmap bmpOverlay, Bitmap effectBitmap);

    private native void FrameBitmap(byte[] pixels, int oriWidth, int oriHeight,
                                    Bitmap bmpOverlay, Bitmap effectBitmap);

    /**
     * The constructor ignores this return value and relies on native code writing
     * mNativeEffectList.
     */
    private native long native_CreateEffectList();

    private native void native_DestroyEffectList();

    private native int native_AddEffectsInFrontWithTag(long nEffect, int tag);

    private native int native_AddEffectsInBackWithTag(long nEffect, int tag);

    private native int native_RemoveEffectsUseTag(int tag);

    private native int native_HaveTheEffectWithTag(int tag);

    private native int  native_ReplaceEffectsWithTag(long nEffect, int tag);

    private native void native_SetMusicPercent(double percent,int ntag);

    private native void native_SetVolume(double percent,int ntag);

    private native int native_GetEffectCount();

    private native int native_GetVideoCount();

    private native int native_GetAudioCount();

    private native int native_CleanEffects();

    private native int native_ProcessBitmap1(Bitmap bmpOverlay);

    private native int native_ProcessBitmap2(Bitmap bmp, Bitmap bmpOverlay);

    private native byte[] native_ProcessBitmap3(byte[] rgba, int width, int height);

    private native byte[] native_ProcessBitmap4(byte[] nv21, int width, int height);
}
