/*
 * Plays a bundled raw video with standard media controls, and when it ends, or when back or home
 * is pressed, it returns to WelcomeActivity with the welcome_exit action. Setting the URI makes
 * the view prepare the video, and onPrepared then starts playback through mVideoPlayer.
 */
package no.ixvomex.alarmapplication.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import no.ixvomex.alarmapplication.R;

public class VideoActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

	final String TAG = VideoActivity.class.getSimpleName();
	
	private VideoView mVideoPlayer;
	private String path;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.videoview);
	    path = "android.resource://" + getPackageName() + "/" + R.raw.diabetesalarm_android;
	    playVideo();
	}
	
	private void playVideo(){
		try{
			
			mVideoPlayer = (VideoView) findViewById(R.id.surface);
			mVideoPlayer.setVideoURI(Uri.parse(path));			
			mVideoPlayer.setOnCompletionListener(this);
			mVideoPlayer.setOnPreparedListener(this);
	        mVideoPlayer.setMediaController(new MediaController(this));
	        
		}catch(Exception e){}		
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		onBackPressed();
	}
	
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
	    startVideoPlayback();
	}
	
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // The view prepares the video again on return, and onPrepared starts it through this field.
	    mVideoPlayer = (VideoView) findViewById(R.id.surface);
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    releaseMediaPlayer();
	    
	}
	
	@Override
	protected void onDestroy() {
    	super.onDestroy();
    	releaseMediaPlayer();
	}
	
	/**
	 * Drops only the field reference; the VideoView stays in the layout, and onResume looks it up
	 * again.
	 */
	private void releaseMediaPlayer(){
	    if (mVideoPlayer != null) {
	    	mVideoPlayer = null;
	    }
	}
	
		
	private void startVideoPlayback() {
	    	mVideoPlayer.start();
	}
	
    public void onHomeClick(View v) {
    	this.onBackPressed();
    }
	
	@Override
    public void onBackPressed() {
		setResult(Activity.RESULT_OK);
		// CLEAR_TOP brings an existing WelcomeActivity forward and removes the activities above
		// it, including this one.
		Intent intent = new Intent(this, WelcomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setAction("welcome_exit");
		startActivity(intent);
		overridePendingTransition(0, 0);

	}

}
