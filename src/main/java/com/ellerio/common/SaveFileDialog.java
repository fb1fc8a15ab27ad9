/*
 * Shows a full-screen popup that asks for a file name and pre-fills it with the next free
 * "<date>-<number>" name found in the chosen directory. The constructor inflates the layout, picks
 * close-button art by AppConfig.carType and shows the popup at once. It then posts two 100 ms
 * delayed tasks that fill in the suggestion, focus and select the field, and raise the soft
 * keyboard. The save button has no click handler until the caller passes one to
 * setSaveClickListener after construction.
 */
package com.ellerio.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.ellerio.truckcar.R;

import java.io.File;

public class SaveFileDialog extends PopupWindow {
  
  private ImageButton saveButton = null;
  private ImageButton closeButton 	= null;
  private View contentView 		= null;
  private Activity activity 		= null;
  private RelativeLayout contentLayout = null;
  /**
   * Chooses which directory suggestFileName scans: FileUtils.getDirectory when true,
   * FileUtils.getDataDir when false.
   */
  private boolean internalStorage = true;
  public EditText fileNameInput	= null;
	
  public SaveFileDialog(Activity activity, boolean isInternalStorage) {
    super(activity);
		
    this.activity = activity;
    this.internalStorage = isInternalStorage;
    
    LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    contentView = inflater.inflate(R.layout.save_dialog, null);
    
    contentLayout = (RelativeLayout)contentView.findViewById(R.id.layout_content);
		
    fileNameInput = (EditText)contentView.findViewById(R.id.edt_filename);
    saveButton = (ImageButton)contentView.findViewById(R.id.btn_save);
    closeButton = (ImageButton)contentView.findViewById(R.id.btn_close);

    // A carType other than 0, 1 or 2 keeps the layout's own background and close image.
    if (AppConfig.carType == 0)
    {
      contentLayout.setBackgroundResource(R.drawable.save_dialog);
      closeButton.setImageResource(R.drawable.close_racing);
    }
    else if (AppConfig.carType == 1)
    {
      contentLayout.setBackgroundResource(R.drawable.save_dialog);
      closeButton.setImageResource(R.drawable.close_truck);
    }
    else if (AppConfig.carType == 2)
    {
      contentLayout.setBackgroundResource(R.drawable.save_dialog);
      closeButton.setImageResource(R.drawable.close_gladiator);
    }

    setContentView(contentView);
    setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
    setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
    setFocusable(true);
    setBackgroundDrawable(new ColorDrawable(0xb0000000));
    setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
    setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    // The popup is already on screen when the constructor returns, before any save listener is
    // set.
    showAtLocation(contentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        
    closeButton.setOnTouchListener(AppConfig.buttonTouchListener);
    saveButton.setOnTouchListener(AppConfig.buttonTouchListener);
    
    // Closing only dismisses the popup; no listener is told.
    closeButton.setOnClickListener(new View.OnClickListener() {			
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
    
    fileNameInput.setFocusable(true);
    fileNameInput.setFocusableInTouchMode(true);
    fileNameInput.setSelectAllOnFocus(true);
          
    // Both tasks use the same 100 ms delay, so they run on the UI thread after the constructor has
    // finished. This one writes the suggested name before the field is focused and selected.
    // Because select-all-on-focus is set, the whole suggestion can be typed over.
    saveButton.postDelayed(new Runnable() {			
      @Override
      public void run() {
        suggestFileName();
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
          fileNameInput.setShowSoftInputOnFocus(true);
        }
        
        fileNameInput.requestFocus();
        fileNameInput.selectAll();
      }
    }, 100);
		
    // Repeats the focus and selection, then asks the InputMethodManager to show the keyboard for
    // the field; if the service is unavailable, nothing is done.
    fileNameInput.postDelayed(new Runnable() {			
      @Override
      public void run() {        
        InputMethodManager inputMgr = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMgr != null)
        {
          fileNameInput.requestFocus();
          fileNameInput.selectAll();
          inputMgr.showSoftInput(fileNameInput, 0);
        }
      }
    }, 100);
  }
	
  /**
   * Scans the directory for names carrying today's date and puts the next number after the highest
   * one found into the input field.
   */
  public void suggestFileName()
  {
    String dir = FileUtils.getDirectory();
   
    if (!internalStorage)
    {
      dir = FileUtils.getDataDir();
    }
        
    File[] files = (new java.io.File(dir)).listFiles();
    // listFiles returns null for a missing or unreadable directory; treating that as empty makes
    // the suggestion "<today>-1".
    if (files == null) files = new File[0];
    int maxNumber = 0;
    int tmpNum = 0;
                
    String today = AppConfig.getDateString();
    
    // Existing names look like "<date>-<number>.<ext>"; find the highest number used with the current date.
    for (int i = 0; i < files.length; i++)
    {
      String fileName = files[i].getName();
      int extensionPos = 0;
            
      // Names shorter than 11 characters, or without '-' at indices 4, 7 and 10, are skipped
      // before any substring is taken.
      if (fileName.length() < 11 || fileName.charAt(4) != '-' || fileName.charAt(7) != '-' || fileName.charAt(10) != '-')
      {
        continue;
      }
      
      if (fileName.substring(0, 10).compareToIgnoreCase(today) != 0)
        continue;
      
      String[] fields = fileName.split("\\.");
      if (fields != null && fields.length > 0)
      {
        // extensionPos is the length of the text before the first '.'. For a 10-character date
        // followed by "-7.mp3", fields[0] has 12 characters, so the number field is substring(11,
        // 12) = "7".
        extensionPos = fields[0].length();
      }
            
      // A name with no '.' makes extensionPos equal the full length and is skipped. There must
      // also be at least one character between the dash and the dot.
      if (extensionPos > 11 && extensionPos < fileName.length())
      {
        String numField = fileName.substring(11, extensionPos);
        Log.e("Dev", i + "==" + numField);
        try
        {
          tmpNum = Integer.parseInt(numField);
        }
        catch (Exception ex)
        {
                    
        }
                    
        if (tmpNum > maxNumber)
        {
          maxNumber = tmpNum;
        }
      }
    }
        
    // maxNumber starts at 0, so with no matching files the suggestion ends in "-1". With files
    // numbered 3 and 7 it ends in "-8"; gaps are never reused.
    fileNameInput.setText(today + "-" + String.format("%d", maxNumber + 1));
  }

  /**
   * Nothing in this class reads the entered name or dismisses the popup on save; the listener must
   * do both.
   */
  public void setSaveClickListener(View.OnClickListener listener)
  {
	  this.clickListener = listener;
	  this.saveButton.setOnClickListener(clickListener);
  }

  private View.OnClickListener clickListener	= null;
}
