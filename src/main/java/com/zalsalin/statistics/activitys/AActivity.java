package com.zalsalin.statistics.activitys;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zalsalin.looklook.R;
import com.zalsalin.statistics.ZalsalinClickAgent;

/**
 * Second screen, opened from MainActivity. It reports its own resume, pause and stop to
 * ZalsalinClickAgent, so the agent can attribute time to this activity as well.
 */
public class AActivity extends Activity implements View.OnClickListener {
	
	private Button btn1;
	private Button btn2;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accept_send_comment_item);
		btn1 = (Button)findViewById(R.dimen.padding_small);
		btn1.setOnClickListener(this);
		
		btn2 = (Button)findViewById(R.dimen.padding_medium);
		btn2.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Records "tagOnA" before finish(), while the activity is still active.
		case R.dimen.padding_small:
			ZalsalinClickAgent.onEvent(this, "tagOnA");
			finish();
			break;
			
		default:
			break;
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		ZalsalinClickAgent.onResume(this);
	}


	@Override
	protected void onPause() {
		super.onPause();
		ZalsalinClickAgent.onPause(this);
	}


	@Override
	protected void onStop() {
		super.onStop();
		ZalsalinClickAgent.onStop(this);
	}
	
	

}
