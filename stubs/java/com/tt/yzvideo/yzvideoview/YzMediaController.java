/*
 * Stand-in for the third-party video controller com.tt.yzvideo.yzvideoview.YzMediaController:
 * an empty type, only named as a field type by effect.XHsmVideoPlayer.
 */
package com.tt.yzvideo.yzvideoview;

public class YzMediaController {
}
