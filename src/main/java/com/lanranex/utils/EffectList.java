/*
 * Parses an XML stream of "effects" groups that contain "effect" entries into EffectBean objects,
 * stored in a map keyed by the group's effects type. Attribute values that name constants become
 * ints by reflecting over EffectType's int fields, and unknown names give -1. Callers run parse,
 * fetch a group's list with getEffects, and wrap it with createEffectAdapter to show one text row
 * per bean. clear empties the map.
 */
package com.lanranex.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import effect.EffectType;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EffectList {

	private static final boolean DEBUG = false;
	private static final String TAG = "ZC_JAVA_EffectList";
	
	/**
	 * Each list keeps document order; groups sharing an effects type merge into one list.
	 */
	private Map<Integer, List<EffectBean>>mEffectMap = new HashMap<Integer, List<EffectBean>>();
	
	protected EffectList()
	{
		
	}
	
	/**
	 * 
	 * @param effectstag 标签
	 * @param effectstype 类型
	 * @param type 种类
	 * @param filePath 文件路径
	 * @param zhName 描述
	 * @param picName 图片名称
	 */
	private void addEffects(int effectstag,int effectstype,int type,String filePath,String zhName,String picName)
	{
		EffectBean bean = new EffectBean(effectstag, effectstype, type, filePath, zhName, picName);
		addEffects(bean);
	}
	
	/**
	 * A null bean is ignored, and the first bean of a type creates its list.
	 */
	private void addEffects(EffectBean bean)
	{
		if(bean != null)
		{
			int effectstype = bean.getEffectsType();
			if(mEffectMap.containsKey(effectstype))
			{
				List<EffectBean>effects = mEffectMap.get(effectstype);
				effects.add(bean);
			}
			else
			{
				List<EffectBean>effects = new ArrayList<EffectBean>();
				effects.add(bean);
				mEffectMap.put(effectstype, effects);
			}
		}
	}
	
	protected List<EffectBean> getEffects(int type)
	{
		// Returns the live list from the map, or null for a type never parsed.
		return mEffectMap.get(type);
	}
	
	protected void clear()
	{
		// parse only appends, so reparsing without clear duplicates entries.
		mEffectMap.clear();
	}

    /**
	 * 解析xml信息
	 * @param in
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	protected void parse(InputStream in) throws XmlPullParserException, IOException
	{
		Log.i(TAG, "[parse]");
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, "UTF-8");
		int eventType = parser.getEventType();
		// tag and type of the enclosing "effects" element apply to its "effect" children
		int effectstag=0,effectstype=0;
		// The do-while handles the current event (START_DOCUMENT) before advancing, and stops on
		// END_DOCUMENT.
		do
		{
			int type=0;
			String filePath = null,zhName = null,picName = null;
			switch (eventType)
			{
    			case XmlPullParser.START_DOCUMENT:
    				break;
    			case XmlPullParser.START_TAG:
    				String item = parser.getName(); 
    				if (item.equals("effects"))
    				{
    					// A missing attribute passes a null name, which matches no field and gives
    					// -1.
    					effectstag = getValueByName(EffectType.class,parser.getAttributeValue(null, "effects_tag"));
    					effectstype = getValueByName(EffectType.class,parser.getAttributeValue(null, "effects_type"));
    				}
    				else if (item.equals("effect"))
    				{
    					// An effect outside any effects element gets tag and type 0. After a group
    					// closes, its values carry over, because END_TAG does not reset them.
    					type = getValueByName(EffectType.class,parser.getAttributeValue(null, "type_name"));
    					filePath = parser.getAttributeValue(null, "cfg");
    					zhName = parser.getAttributeValue(null, "ch_name");
    					picName = parser.getAttributeValue(null, "pic_name");
    					addEffects(effectstag,effectstype,type,filePath,zhName,picName);
    				}
    				break;
    			case XmlPullParser.END_TAG:
    			     break;
			}
		}
		while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT);
	}
	
	/**
	 * Looks up the value of an int field of the class by its name, ignoring case.
	 * 
	 * @param beanClass
	 * @param filedName
	 * @return the value, or -1 if not found
	 */
	private int getValueByName(Class beanClass,String filedName)
	{
		int value = -1;
		// getInt is given the Class object as receiver, which Field ignores for static fields, so
		// the values come from static constants.
		Field[] fs = beanClass.getDeclaredFields();
		for(Field f:fs)
		{
			String type = f.getType().toString();
			if(type.endsWith("int")||type.endsWith("Integer"))
			{
				// Matching is case-insensitive, so "foo" resolves a field named FOO.
				if(f.getName().equalsIgnoreCase(filedName))
				{
					try 
					{
						value = f.getInt(beanClass);
					} catch (IllegalAccessException e) {
						e.printStackTrace();
						value = -1;
					}
					// Stops at the first match, so fields differing only in case resolve to
					// whichever getDeclaredFields lists first.
					break;
				}
			}
		}
		return value;
	}

    /**
     * createEffectAdapter
     * 
     * @param context context
     * @param effects List EffectBean
     * @param textViewResourceId layout resource
     * @return EffectAdapter
     */
	protected EffectAdapter createEffectAdapter(Context context,List<EffectBean> effects,int textViewResourceId)
	{
		return new EffectAdapter(context, textViewResourceId ,effects);
	}
	
	public class EffectAdapter extends BaseAdapter
	{
		private Context mContect;
		private List<EffectBean>mEffects;
		private int mResourceId = 0;
		
		public EffectAdapter(Context context,int textViewResourceId ,List<EffectBean>effects)
		{
			this.mContect = context;
			this.mEffects = effects;
			this.mResourceId = textViewResourceId;
			
			// A non-positive id falls back to the platform single-choice row, which has the
			// android.R.id.text1 view that getView uses.
			if (this.mResourceId <= 0)
			{
				this.mResourceId = android.R.layout.simple_list_item_single_choice;
			}
		}

		@Override
		public int getCount() 
		{
			return (mEffects!=null)?mEffects.size():0;
		}

		@Override
		public EffectBean getItem(int posion) 
		{
			// An out-of-range position throws from List.get.
			return (mEffects!=null)?mEffects.get(posion):null;
		}

		@Override
		public long getItemId(int posion)
		{
			return posion;
		}

		@Override
		public View getView(int posion, View convertView, ViewGroup viewGroup)
		{
			
			if (convertView == null) 
			{
				LayoutInflater inflater = LayoutInflater.from(this.mContect);
				// A custom layout must contain a TextView with id android.R.id.text1; otherwise
				// getView fails on the cast or lookup.
				convertView = inflater.inflate(this.mResourceId, null);
			}
			TextView textView = (TextView) convertView
					.findViewById(android.R.id.text1);
			// For example, picName "a" and zhName "b" display "[a],b"; a null name shows as
			// "null".
			textView.setText("["+mEffects.get(posion).getPicName()+"]," + mEffects.get(posion).getZHName());
			textView.setTextColor(Color.GRAY);
			
			return convertView;
		}
		
	}
	
}
