/*
 * Holds the replace flag that the library passes to Params.merge.
 */
package com.iflytek.param;

public class ParamConstants {

	/** 合并参数时新值覆盖旧值 */
	public static final boolean MERGE_MODE = true;
}
