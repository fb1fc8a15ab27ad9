/*
 * Shows a full-screen popup while a background thread walks the scan root and hands each .mp3 or
 * .wav file to AppConfig.scanFile, one file at a time. The label shows the name each report
 * carries. About 200 ms after construction, ScanThread starts unless stop was already pressed. The
 * scan thread and its callers share the volatile cancelled and fileCompleted flags. After each
 * file, the scan thread polls fileCompleted until fileCallback sets it, and it checks cancelled
 * between entries. At the end, finishRunnable goes through cancel, which refreshes the music list
 * and calls listener.onDone.
 */
package com.ellerio.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellerio.callback.Listener;
import com.ellerio.callback.TextListener;
import com.ellerio.truckcar.R;

import java.io.File;

public class ScanMusicDialog extends PopupWindow{
	
	private View dialogView = null;
	private ImageView scanIcon = null;
	private ImageButton stopButton = null;
	private Activity activity = null;
	private Listener listener = null;
	private TextListener fileCallback = null;
	private volatile boolean cancelled = false;
	private boolean scanDone = false;
	private TextView fileNameLabel = null;
	private RelativeLayout contentLayout = null;
	
	private volatile boolean fileCompleted = false;
	
	/**
	 * Created during construction, so it is bound to the constructing thread's looper;
	 * finishRunnable therefore runs there, not on the scan thread.
	 */
	private Handler handler	= new Handler();
	private Runnable finishRunnable = new Runnable() {
		
		@Override
		public void run() {
			// After a stop, cancel has already refreshed, reported and dismissed. Normal completion
			// also goes through cancel, so the list refresh and listener.onDone run once either way.
			if (cancelled)
			{
				return;
			}
			cancel();
			AppConfig.showMessage("Completed", "Scan music completed!", activity);
			dismiss();
		}
	};
    
	private synchronized void setFileCompleted(boolean b)
	{
		fileCompleted = b;
	}
	
	public ScanMusicDialog(Activity activity, Listener listener) {
		super(activity);
		
		this.activity = activity;
		
		LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dialogView = layoutInflater.inflate(R.layout.scan_music_dialog, null);
		
		contentLayout = (RelativeLayout) dialogView.findViewById(R.id.layout_content);
		scanIcon = (ImageView)dialogView.findViewById(R.id.btn_ok);
	    stopButton = (ImageButton)dialogView.findViewById(R.id.btn_stop);
	    fileNameLabel = (TextView)dialogView.findViewById(R.id.lbl_filename);	    
	    
	    if (AppConfig.carType == 0)
	    {
	    	stopButton.setImageResource(R.drawable.btn_stop_scan_music_racing);
	    	scanIcon.setImageResource(R.drawable.scanicon_racing);
	    }
	    else if (AppConfig.carType == 1)
	    {
	    	stopButton.setImageResource(R.drawable.btn_stop_scan_music_truck);
	    	scanIcon.setImageResource(R.drawable.scanicon_truck);
	    }
	    else if (AppConfig.carType == 2)
	    {
	    	stopButton.setImageResource(R.drawable.btn_stop_scan_music_gladiator);
	    	scanIcon.setImageResource(R.drawable.scanicon_gladiator);
	    }
	    
	    setContentView(dialogView);
	    setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
	    setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
	    setFocusable(true);
	    setBackgroundDrawable(new ColorDrawable(0xb0000000));
	    showAtLocation(dialogView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	    
	    // Stop runs cancel at once, so the list refresh and onDone happen before the scan thread
	    // has actually stopped.
	    stopButton.setOnClickListener(new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			cancel();
			dismiss();
		}
	  });
	  
	  scanIcon.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.scaleanim));
	  
	  this.listener = listener;
	  fileNameLabel.setText("");
	  scanDone = false;
	  
	  fileCallback = new TextListener() {
			
		@Override
		public void onText(String data) {
			// Reports arriving after cancel release the wait but do not update the label.
			setFileCompleted(true);
			if (cancelled)
			{
				return;
			}
			fileNameLabel.setText(data);
		}
	};
		
	  new Handler().postDelayed(new Runnable() {
		
		@Override
		public void run() {
			// A stop pressed before this leaves no scan to run.
			if (!cancelled)
			{
				new ScanThread().start();
			}
		}
	}, 200);
	}
	
	public class ScanThread extends Thread{
		@Override
		public void run() {
			super.run();
			startScan();
		}
	}

	public void startScan()
	{
		long startTime = AppConfig.now();
		cancelled = false;
		scanDone = false;
		
		scanDirectory(FileUtils.getScanRootPath());
		
		scanDone = true;
		long endTime = AppConfig.now();
		Log.e("Dev", "SpendTime(ms)==" + (endTime - startTime));
		// Posted even after a stop; finishRunnable then sees cancelled and returns, so no
		// completion message appears.
		handler.postDelayed(finishRunnable, 100);
	}
	
	public void scanDirectory(String dir)
	{
		// Cancel is checked on entry and before each entry. The wait below does not check it, so a
		// stop takes effect only after the current file's report arrives.
		if (cancelled)
		{
			return;
		}
		
		File[] files = new File(dir).listFiles();
		// listFiles gives null for unreadable or non-directory paths; those are skipped silently.
		if (files == null)
		{
			return;
		}
		
		for (int i=0; i < files.length; i++)
		{
			if (cancelled)
			{
				break;
			}
			
			File file = files[i];
			String filePath = file.getAbsolutePath();
			if (file.isDirectory())
			{
				// Hidden directories are not descended into, but hidden files in a visited
				// directory are still checked.
				if (!file.isHidden())
				{
					scanDirectory(filePath);
				}
			}
			else
			{
				// Lower-casing makes the extension test case-insensitive, so "SONG.MP3" matches.
				String lowerPath = filePath.toLowerCase();
				if (lowerPath.endsWith(".mp3") || lowerPath.endsWith(".wav"))
				{
					// Cleared before scanFile so that only this file's report can end the wait.
					setFileCompleted(false);
					AppConfig.scanFile(AppConfig.appContext, filePath, fileCallback);
					// Wait until the callback reports this file before moving on.
					while (!fileCompleted)
					{
						AppConfig.sleep(5);
					}
				}
			}
		}
				
	}
	
	public void cancel() {
		cancelled = true;
		Log.e("Dev","刷新歌曲列表");
		MusicListRefresher.refresh(this.activity);
		Log.e("Dev","刷新歌曲列表----END");
		if (listener != null)
		{
			listener.onDone();
		}
	}
	
		
}
