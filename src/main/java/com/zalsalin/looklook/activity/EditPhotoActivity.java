package com.zalsalin.looklook.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import cn.zipper.framwork.core.ZActivity;
import cn.zipper.framwork.utils.ZGraphics;

import com.zalsalin.looklook.R;
import com.zalsalin.looklook.common.gson.DiaryController;
import com.zalsalin.looklook.common.gson.GsonResponse3;
import com.zalsalin.looklook.common.utils.BitmapUtils;
import com.zalsalin.looklook.common.utils.ZalsalinClickAgentWrapper;
import com.zalsalin.looklook.common.utils.DiaryEditNote;
import com.zalsalin.looklook.common.utils.PhotoClipUtil;
import com.zalsalin.looklook.prompt.Prompt;
import com.zalsalin.statistics.ZalsalinClickAgent;
import com.lanranex.utils.XUtils;
import com.google.gson.Gson;

/**
 * Lets the user rotate and crop a diary's main photo, then writes the result back as new files.
 */
public class EditPhotoActivity extends ZActivity {
	private final String TAG = EditPhotoActivity.class.getSimpleName();
	
	private String picPath = "";
	private ImageView backBtn = null;
	private ImageView doneBtn = null;
	private ImageView photoView = null;                  // 图片view
	private ImageView clipView = null;                   // 裁剪框
	private PhotoClipUtil photoClipUtil = null;          // 裁剪工具

	private GsonResponse3.MyDiary myDiary = null;
	private int rotateMultiple = 0;                      // 旋转次数
	private boolean isPhotoClipped = false;              // 是否裁剪
	private Bitmap originalBmp = null;                   // 加载原始图片
	private Bitmap saveBmp = null;                       // 保存处理过的图片

	private DiaryEditNote diaryEditNote = null;          // 原始note节点
	
	private DisplayMetrics dm = new DisplayMetrics();    // 分辨率属性

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_photo);

		// 初始化data
		backBtn = (ImageView) findViewById(R.id.iv_back);
		doneBtn = (ImageView) findViewById(R.id.iv_save);
		backBtn.setOnClickListener(this);
		doneBtn.setOnClickListener(this);
		// Save stays disabled until a rotate or a successful crop changes the picture.
		doneBtn.setEnabled(false);

		// The display metrics are read first, so loadPicture decodes the picture to the screen's size.
		dm = getResources().getDisplayMetrics();         // 分辨率属性
		loadPicture();                                   // 载入图片

		// 初始化UI
		photoView = (ImageView) findViewById(R.id.iv_pic);         // 图片view
		clipView = (ImageView) findViewById(R.id.clip_view);       // 裁剪框view
		findViewById(R.id.iv_rotate_photo).setOnClickListener(this);   // 旋转
		findViewById(R.id.iv_clip_photo).setOnClickListener(this);     // 裁剪
		
		// Built after loadPicture so picPath already holds the diary's main path.
		photoClipUtil = new PhotoClipUtil(this, photoView, clipView, picPath);  //裁切工具
	}

	/**
	 * Reads the diary and note from intent JSON; a missing extra makes fromJson return null and
	 * the getters below throw.
	 */
	private void loadPicture() {
		String diaryString = getIntent().getStringExtra("diarystring");
		myDiary = new Gson().fromJson(diaryString, GsonResponse3.MyDiary.class);

		picPath = myDiary.getMainPath();
		
		String diaryEditString = getIntent().getStringExtra("intent_action_edit_notelist");
		diaryEditNote = new Gson().fromJson(diaryEditString, DiaryEditNote.class);

		String originalBmpPath = diaryEditNote.mediaPath;
		
		if (picPath == null) {
			Prompt.Alert(this, "图片不存在");
			finish();
		} else {
			int exifOrientation = 0 ;
			
			// When an effect was applied, the original working copy is read from the note's media
			// path instead of the main path.
			if (diaryEditNote.isEffect) {
				originalBmp = BitmapUtils.readBitmapAutoSize(originalBmpPath, dm.widthPixels, dm.heightPixels);
				exifOrientation = XUtils.getExifOrientation(originalBmpPath); 
			} else {
				originalBmp = BitmapUtils.readBitmapAutoSize(picPath, dm.widthPixels, dm.heightPixels);
				exifOrientation = XUtils.getExifOrientation(picPath);
			}
			if(exifOrientation != 0) {
				originalBmp = ZGraphics.rotate(originalBmp, exifOrientation, true);
			}
		}
	}
	@Override
	protected void onPause() {
		ZalsalinClickAgentWrapper.onPause(this);
		super.onPause();
	}
	@Override
	protected void onResume() {
		ZalsalinClickAgentWrapper.onResume(this);
		super.onResume();
	}
	@Override
	protected void onStop() {
		ZalsalinClickAgentWrapper.onStop(this);
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		BitmapUtils.releaseBmp(originalBmp);
		BitmapUtils.releaseBmp(saveBmp);
		super.onDestroy();
	}
	

	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what) {
		default:
			break;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.iv_save:
			modifyMainAttach();
			break;
		case R.id.iv_rotate_photo:     // 旋转
			// Counts quarter turns, wrapping from 3 back to 0, e.g. five taps leave 1.
			rotateMultiple++;
			
			if(rotateMultiple >= 4) {
				rotateMultiple = 0;
			}
			
			BitmapDrawable drawable = (BitmapDrawable) photoView.getDrawable();
			Bitmap image = drawable.getBitmap();
			// Each tap turns both the displayed bitmap and the original copy by 270 degrees so
			// the two stay in step.
			saveBmp = BitmapUtils.rotate(image, 270, true);
			// The image matrix is kept and restored so the view's scale and offset survive the
			// bitmap swap.
			Matrix matrix = photoView.getImageMatrix();
			photoView.setImageBitmap(saveBmp);
			photoView.setImageMatrix(matrix);
			doneBtn.setEnabled(true);
			originalBmp = BitmapUtils.rotate(originalBmp, 270, true);
			break;
		case R.id.iv_clip_photo:       // 裁剪
			// Nothing happens unless a crop region has been chosen.
			if (photoClipUtil.isClipped()) {
				saveBmp = photoClipUtil.getClipBmp();
				// The same crop is applied to the original bitmap so the saved original matches
				// the preview.
				originalBmp = photoClipUtil.getClipBmp(originalBmp);			
				photoClipUtil.resetPic(saveBmp);
				
				isPhotoClipped = true;
				doneBtn.setEnabled(true);
				
				ZalsalinClickAgent.onEvent(this, "cut_pic"); // 统计sd：cut_pic  --裁剪图片
			}
			break;
		}
	}

	public static final int PHOTO_CLIP_REQUEST = 23; //裁剪请求常量
	
	/**
	 * Writes two new JPEGs under the user's pic folder, each with a fresh UUID name: the original
	 * bitmap and the displayed one. If either cannot be written, the user is told and the screen stays.
	 */
	private void modifyMainAttach(){
		String imageID = DiaryController.getNextUUID();
		String outputFilePath = DiaryController.getAbsolutePathUnderUserDir() + "/pic/"+ imageID + ".jpg";
		if(BitmapUtils.saveBitmap2file(originalBmp, outputFilePath)){
			Log.d(TAG, "saveBitmap2file sucessed");
		} else {
			Prompt.Alert(this, "保存失败");
			return;
		}
		
		
		imageID = DiaryController.getNextUUID();
		String outPhotoPath = DiaryController.getAbsolutePathUnderUserDir() + "/pic/"+ imageID + ".jpg";
		if(BitmapUtils.saveBitmap2file(saveBmp, outPhotoPath)){
			Log.d(TAG, "saveBitmap2file sucessed");
		} else {
			Prompt.Alert(this, "保存失败");
			return;
		}
		// The diary's main attachment now points at the displayed file, while the caller
		// receives the original file path separately.
		myDiary.modifyMainAttach(outPhotoPath,"");
		String diaryString = new Gson().toJson(myDiary);
		
		Intent intent = new Intent();
		intent.putExtra("intent_action_diary_string", diaryString);
		intent.putExtra("intent_action_media_path", outputFilePath);	
		Log.d(TAG, "outputFilePath = "+outputFilePath);
		setResult(RESULT_OK, intent);		
		finish();
	}

}
