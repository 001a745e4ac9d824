/*
 * Builds audio and video effects from config text stored in the app's assets and places them in an
 * XEffects chain, keyed by an integer tag. Each change method reads the config through
 * readTextFile, creates an effect from it, tags and configures it, then replaces the chain's
 * effect with that tag or appends it. An empty or blank file path removes the tagged effect
 * instead. A separate path parses an XML effect catalogue from assets into mEffectList. getEffects
 * and createEffectAdapter read whatever parseXml last loaded there, and the static-like list
 * helpers filter or search EffectBean lists supplied by the caller.
 */
package com.lanranex.utils;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;

import effect.EffectType;
import effect.XEffects;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class EffectUtils {

    private final static boolean DEBUG = true;
    private final static String TAG = "ZC_JAVA_EffectUtils";
    private Context mcontext = null;
    /**
     * Catalogue filled by parseXml; it is created in the constructor, so getEffects and
     * createEffectAdapter never see it null.
     */
    private EffectList mEffectList;

    public EffectUtils(Context acontext) {
        mcontext = acontext;
        mEffectList = new EffectList();
    }


    /**
     * Loads a whole asset into memory in 1 KB chunks and decodes it with the platform default
     * charset. It returns null when the asset cannot be opened or a read fails, and callers treat
     * null as "leave the chain unchanged".
     */
    private String readTextFile(String filename) {
        if (DEBUG)
            Log.i(TAG, "[readTextFile] filename :" + filename);

        InputStream in;
        try {
            in = mcontext.getAssets().open(filename);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len = 0;
        try {
            while ((len = in.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (bos != null) bos.close();
                if (in != null) in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Closing a ByteArrayOutputStream has no effect, so its contents are still available here
        // after the finally block.
        return bos.toString();
    }

    /**
     * 由EffectBean配置一个新的特效
     *
     * @param effects
     * @param effectBean
     * @param width
     * @param height
     */
    public void changeEffectdWithEffectBean(XEffects effects, EffectBean effectBean, int width, int height, int mosaicSize, Rect rt) {
        changeEffectdWithEffectBean(effects, effectBean, width, height, mosaicSize, rt, 0);
    }

    /**
     * A null bean is rejected with an exception. A bean whose file path is null or blank removes
     * its tag from the chain. A readable config adds or replaces an effect covering the full width
     * by height table. A mosaic bean must also supply a Rect for the region it affects.
     */
    public void changeEffectdWithEffectBean(XEffects effects, EffectBean effectBean, int width, int height, int mosaicSize, Rect rt, int angle) {
        if (DEBUG)
            Log.i(TAG, "[changeEffectdWithEffectBean] width:" + width + ",height:" + height + ",mosaicSize:" + mosaicSize + ",angle:" + angle);
        if (effectBean == null) {
            throw new RuntimeException("effectBean is null");
        }
        if (effectBean.getFilePath() != null && !"".equals(effectBean.getFilePath().trim())) {
            if (DEBUG)
                Log.i(TAG, "[changeEffectdWithEffectBean] tag:" + effectBean.getEffectsTag() + "," + effectBean.getZHName());
            String filePath = effectBean.getFilePath();
            String cfgdata = readTextFile(filePath);
            // An unreadable config returns without touching any effect already stored under this
            // tag.
            if (cfgdata == null) {
                return;
            }
            final XEffects.XEffect teffect = effects.newEffectWithCfgFile(cfgdata, false);
            teffect.setEffectTag(effectBean.getEffectsTag());
            teffect.setTableRect(0, 0, width, height);

            if (DEBUG)
                Log.i(TAG, "angle=" + angle);
            teffect.setEffectAngle(angle);
            //is mosaic effect
            if (effectBean.getType() == EffectType.KEF_TYPE_MOSAIC) {
                if (rt == null) {
                    throw new RuntimeException("KEF_TYPE_MOSAIC request set Rect");
                }
                // The Rect is converted from corner form to origin plus size, so left 10, top 20,
                // right 110, bottom 220 becomes 10, 20, 100, 200.
                teffect.setProcessRect(rt.left, rt.top, rt.width(), rt.height());
                teffect.setEffectMosaic(mosaicSize);
            }

            // The tag was already stored on the effect by setEffectTag, which lets setEffect find
            // and replace an earlier effect of the same kind.
            setEffect(effects, teffect, effectBean.getEffectsTag());
        } else {
            effects.removeEffectsUseTag(effectBean.getEffectsTag());
        }
    }

    /**
     * Does nothing when effects is null. Otherwise an existing effect with the tag is replaced in
     * place, and a new one is appended at the back of the chain.
     */
    private void setEffect(XEffects effects, XEffects.XEffect effect, int ntag) {
        if (effects != null) {
            if (effects.haveTheEffectWithTag(ntag)) {
                if (DEBUG)
                    Log.i(TAG, "[setEffect] repleace effect");
                effects.replaceEffectsWithTag(effect, ntag);
            } else {
                if (DEBUG)
                    Log.i(TAG, "[setEffect] add effect");
                effects.addEffectsInBackWithTag(effect, -1);
            }
        }

    }

    /**
     * 添加音乐特效
     */
    public void addMusic(XEffects effects, String filename, String fmusic, int stertime, int endtime, int atime, double vol, int ntag) {
        // Follows the same tag rules as changeEffectdWithEffectBean: a blank filename removes the
        // tag, and an unreadable config changes nothing.
        if (filename != null && !"".equals(filename.trim())) {
            String cfgdata = readTextFile(filename);
            if (cfgdata != null) {
                final XEffects.XEffect teffect = effects.newEffectWithCfgFile(cfgdata, false);
                teffect.setEffectTag(ntag);
                teffect.setMusicParam(fmusic, stertime, endtime, atime, vol);
                if (effects.haveTheEffectWithTag(ntag)) {
                    effects.replaceEffectsWithTag(teffect, ntag);
                } else {
                    effects.addEffectsInBackWithTag(teffect, -1);
                }
            }
        } else {
            effects.removeEffectsUseTag(ntag);
        }
    }

    public void changeAudioInflexion(XEffects effects, String filename, int inflexionTone, int inflexionSpeed, int inflexionPitch, int ntag) {
        // As in addMusic, an unreadable config leaves any existing effect with this tag untouched.
        if (filename != null && !"".equals(filename.trim())) {
            String cfgdata = readTextFile(filename);
            if (cfgdata == null) {
                return;
            }
            final XEffects.XEffect teffect = effects.newEffectWithCfgFile(cfgdata, false);
            teffect.setEffectTag(ntag);
            teffect.setAInflexionParam(inflexionTone, inflexionSpeed, inflexionPitch);
            if (effects.haveTheEffectWithTag(ntag)) {
                effects.replaceEffectsWithTag(teffect, ntag);
            } else {
                effects.addEffectsInBackWithTag(teffect, -1);
            }
        } else {
            effects.removeEffectsUseTag(ntag);
        }
    }

    public void parseXml(String filename) {
        if (mEffectList == null) {
            mEffectList = new EffectList();
        }
        // The old catalogue is dropped before parsing. If parsing fails, the exception is only
        // printed, and the list keeps whatever was parsed before the failure.
        mEffectList.clear();
        //load files from assets directory; the stream is closed however parsing ends
        try (InputStream input = mcontext.getAssets().open(filename)) {
            //parse xml
            mEffectList.parse(input);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
    }

    public List<EffectBean> getEffects(int exfType) {
        return mEffectList.getEffects(exfType);
    }

    /**
     * 获取第一个EffectBean
     */
    public EffectBean getEffectBean(List<EffectBean> list, int exfType) {
        // Returns the first bean in list order whose type matches. Null entries are skipped, and
        // the result is null when nothing matches.
        if (list == null) {
            return null;
        }
        for (int i = 0; i < list.size(); i++) {
            EffectBean effectBean = list.get(i);
            if (effectBean != null && effectBean.getType() == exfType) {
                return effectBean;
            }
        }
        return null;
    }

    public EffectBean getEffectBean(List<EffectBean> list, String picName) {
        if (list == null) {
            return null;
        }
        for (int i = 0; i < list.size(); i++) {
            EffectBean effectBean = list.get(i);
            // A bean with no picture name never matches, and a null picName argument matches
            // nothing.
            if (effectBean != null && effectBean.getPicName() != null &&
                    effectBean.getPicName().equals(picName)) {
                return effectBean;
            }
        }
        return null;
    }

    /**
     * Edits the given list in place and returns the same list, so the list must be modifiable.
     */
    public List<EffectBean> removeEffectBean(List<EffectBean> list, int exfType) {
        if (list == null) {
            return null;
        }
        for (int i = 0; i < list.size(); i++) {
            EffectBean effectBean = list.get(i);
            if (effectBean != null && effectBean.getType() == exfType) {
                list.remove(i);
                // Stepping back keeps adjacent matches from being skipped. For types [A, A, B]
                // with A removed, index 0 is removed twice and [B] remains.
                i--;
            }
        }
        return list;
    }

    /**
     * 创建用于显示所有特效列表操作
     *
     * @param context
     * @param effectlist
     * @param textViewResourceId
     */
    public EffectList.EffectAdapter createEffectAdapter(Context context, List<EffectBean> effectlist, int textViewResourceId) {
        // Delegates to the catalogue object, though the adapter shows the list passed in here.
        return mEffectList.createEffectAdapter(context, effectlist, textViewResourceId);
    }


}
