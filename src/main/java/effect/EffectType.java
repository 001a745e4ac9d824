package effect;

/**
 * Camera modes, preview modes and the effect constants that effects.xml names.
 */
public class EffectType {

	/**
	 * The plugin modes come first: their ordinals index VIDEO_EFFECT_PARAM.
	 */
	public enum CamaraMode {
		/**
		 * The first four are the plugin modes; reordering them changes which VIDEO_EFFECT_PARAM
		 * row each mode gets.
		 */
		DEF_VIDEO_COMMON, DEF_PHOTO_COMMON, DEF_VIDEO_240_240, DEF_VIDEO_1280_720,
		DEF_VIDEO_HEIGHT, DEF_PHOTO_HEIGHT, DEF_VIDEO_COMMON_API, DEF_VIDEO_AUTO
	}

	public enum PreviewMode {
		V_SHOW_MODLE_16P9, V_SHOW_MODLE_4P3
	}

	public enum FlashMode {
		OFF, ON, AUTO, TORCH
	}

	/**
	 * The ordinal is passed to native code.
	 */
	public enum LOGLevel {
		LOG_NONE, LOG_ERROR, LOG_INFO, LOG_DEBUG
	}

	/**
	 * Rows {previewW, previewH, videoW, videoH}, one per plugin mode.
	 */
	public static final int[][] VIDEO_EFFECT_PARAM = {
		{640, 480, 640, 480},
		{640, 480, 640, 480},
		{320, 240, 240, 240},
		{1280, 720, 1280, 720}
	};
	/**
	 * Must equal the number of rows in VIDEO_EFFECT_PARAM and the number of plugin modes at the
	 * head of CamaraMode.
	 */
	public static final int VIDEO_EFFECT_PARAM_COUNT = 4;

	/**
	 * {cameraW, cameraH, surfaceW, surfaceH} of DEF_VIDEO_COMMON_API.
	 */
	public static final int[][] VIDEO_API_PARAM = {{640, 480, 640, 480}};

	public static final int KEF_EFFECTS_AUDIO = 1;
	public static final int KEF_EFFECTS_VIDEO = 2;
	public static final int KEF_EFFECTS_IMAGE = 4;

	public static final int KEF_TAG_FILTER = 1;
	public static final int KEF_TAG_MOSAIC = 2;

	public static final int KEF_TYPE_FILTER = 1;
	public static final int KEF_TYPE_MOSAIC = 13;
}
