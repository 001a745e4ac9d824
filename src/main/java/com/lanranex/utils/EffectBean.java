/*
 * Mutable data holder for one effect entry: two int group codes (tag and effects type), an int
 * type, a config file path, a display name and a picture name.
 */
package com.lanranex.utils;

public class EffectBean {
	

	public static final int TYPE_EFFECTS_AUDIO = 1;
	public static final int TYPE_EFFECTS_VIDEO = 2;
	public static final int TYPE_EFFECTS_IMAGE = 4;
	
	/**
	 * EffectList groups beans by this value, so changing it on a stored bean does not move it to
	 * another group.
	 */
	private int mEffectsType;
	private int mEffectsTag;
	
	private int mType;
	private String mFilePath;
	private String mZHName;
	private String mPicName;
	/**
	 * 
	 * @param effectstag 标签
	 * @param effectstype 类型
	 * @param type 种类
	 * @param filePath 文件路径
	 * @param zhName 描述
	 * @param picName 图片名称
	 */
	public EffectBean(int effectstag, int effectstype, int type, String filePath, String zhName, String picName) {
		// The constructor takes the tag before the effects type, so callers must keep that order,
		// since both are ints and a swap would not be caught.
		mEffectsType = effectstype;
		mEffectsTag = effectstag;
		mType = type;
		mFilePath = filePath;
		mZHName = zhName;
		mPicName = picName;
	}

	public int getEffectsType() {
		return mEffectsType;
	}

	public void setEffectsType(int effectsType) {
		this.mEffectsType = effectsType;
	}

	public int getEffectsTag() {
		return mEffectsTag;
	}

	public void setEffectsTag(int effectsTag) {
		this.mEffectsTag = effectsTag;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		this.mType = type;
	}

	public String getFilePath() {
		return mFilePath;
	}

	public void setFilePath(String filePath) {
		this.mFilePath = filePath;
	}

	public String getZHName() {
		return mZHName;
	}

	public void setZHName(String zhName) {
		this.mZHName = zhName;
	}

	public String getPicName() {
		return mPicName;
	}

	public void setPicName(String picName) {
		this.mPicName = picName;
	}

}
