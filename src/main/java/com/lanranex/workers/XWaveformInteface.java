package com.lanranex.workers;

public interface XWaveformInteface {
	
	/*
	*读取区间内的波形数据
	*@param startTime 起点
	*@param endTime	终点
	*@param readSampleCount 每次读取的音频采样点数
	*@return 波形因子值
	*/
	short[] readWaveform(float startTime, float endTime,int order,int readSampleCount);
	
	/*
	*输入当前时间
	*@param currentTime 当前时间
	*@return 滑动值
	*/
	int seekFromScroll(float currentTime);	
	
	/*
	*获得当前音乐时间
	*@return 当前音频时间点
	*/
	double getCurrentTime();
	
	
	/*
	*获得总时间
	*@return 音频总时间
	*/
	double getTotalTime();
}
