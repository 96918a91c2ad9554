/*
 * Full-screen, untitled activity whose only content is a VideoView built in code; it starts
 * playback on creation and finishes itself from onCompletion.
 */
package com.syvitia.galaxy2;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

public class VedioActivity extends Activity implements MediaPlayer.OnCompletionListener {



	@Override
	public void onCompletion(MediaPlayer player) {
		Log.d("hh", "VedioActivity, onCompletion()");
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, otherwise Android throws an
		// AndroidRuntimeException.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		VideoView videoView = new VideoView(this);
		this.setContentView(videoView);
		// The listener is registered before start, so the completion callback is in place before
		// playback begins.
		videoView.setOnCompletionListener(this);
		Log.d("hh", "VedioActivity, view.start();");
		videoView.start();	
	}
}
