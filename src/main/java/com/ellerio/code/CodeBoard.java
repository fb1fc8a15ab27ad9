/*
 * Draws a grid of square cells on a custom ViewGroup, three rows by colCount columns, where
 * columns backed by a DrawStore ColorCell show icons chosen from its channelA, channelB and
 * channelC values for rows 0, 1 and 2. init loads the frame, line and connector bitmaps for the
 * current AppConfig.carType. It then starts InitThread, which waits for the view to be sized,
 * derives frame_size, grows DrawStore to 30 cells and posts a redraw through the handler. cellRect
 * supplies the geometry shared by hit testing, columnX, get_actual_window_width and onDraw.
 * Callers drive the pressed, selected, dragging and animation markers through the public fields
 * and setters.
 */
package com.ellerio.code;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;

import com.ellerio.common.AppConfig;

import java.io.IOException;
import java.io.InputStream;

public class CodeBoard extends ViewGroup {
	/**
	 * Cell highlighted with frame_select_resource after a padded hit in hitTestCell; -1 in both
	 * means none.
	 */
	public int pressedCol, pressedRow;

	/**
	 * Cell drawn with only the plain frame and no icon; set by findCellAt or the setters, -1 means
	 * none.
	 */
	public int select_col, select_row;

	/**
	 * Left x of each of the 30 columns, filled by InitThread with the same formula as cellRect;
	 * with frame_size 112, columnX[1] is 12 + 132 = 144.
	 */
	public int columnX[] = new int[30];

	/**
	 * Zero until InitThread stores the measured size; volatile, so the values that thread writes
	 * are visible to onDraw on the UI thread.
	 */
	private volatile int height, width;

	/**
	 * Starts at 20 in init and becomes 30 once InitThread runs, so loops and widths computed
	 * before that see 20 columns.
	 */
	private int colCount;

	private InitThread init_data_thread;

	/**
	 * Gap between neighbouring cells, inset of icons within a cell, and extra slack around each
	 * cell in hitTestCell.
	 */
	private final int padding = 20;

	/**
	 * Offset of the first cell from the top-left corner, and corner radius of the background.
	 */
	private final int margin = 12;

	/**
	 * Row 0 holds action icons, row 1 sound icons and row 2 light icons, as mapped in
	 * getSelectIcon.
	 */
	private final int rowCount = 3;

	private int state;

	private Context context;

	private float progress;//进度

	/**
	 * Number of equal steps the width of the cell at current_index is divided into for the
	 * progress fill.
	 */
	public int count = 0;//动画的总步数


	/**
	 * Columns left of this index are filled light grey and this column is partly filled; -1 fills
	 * none.
	 */
	public int current_index;//当前的位置

	/**
	 * Number of steps of count already filled in the current column.
	 */
	public int current_animation_index;//当前动画的位置

	//存放图片的Resource
	private Bitmap frame_resource;//后面框图

	private Bitmap frame_select_resource;//选中框图

	private Bitmap line_resource; //连线框

	private Bitmap line_select_resource;//连线框的选中图

	private Bitmap two_point_resource;//动作之间连线

	private Bitmap two_point_select_resource;//动作之间连线的选中图

	/**
	 * Row left at the background colour while the other rows are darkened in onDraw; -1 disables
	 * the shading.
	 */
	public int dragging_row;

	private final int MSG_REDRAW = 1001;

	private final int MSG_ANIMATE = 1002;

	/**
	 * Side of each square cell in pixels; 0 until InitThread derives it from the view height.
	 */
	private int frame_size;

	public CodeBoard(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The handler field is already set here, because field initialisers run before the
		// constructor body, so the thread started by init can post to it.
		this.init(context);
	}
	/**
	 * Resolves a drawable by name in the app package and decodes it, closing the stream once
	 * BitmapDrawable has read it. Nothing is cached, so each call decodes again.
	 */
	public Bitmap loadBitmap(String resourceName)
	{
		Resources res = context.getResources();
		InputStream is = res.openRawResource(res.getIdentifier(resourceName, "drawable", context.getPackageName()));
		BitmapDrawable bitmapDrawable = new BitmapDrawable(is);
		try { is.close(); } catch (IOException e) { e.printStackTrace(); }
		return bitmapDrawable.getBitmap();
	}
	/**
	 * 返回指定屏幕坐标点所在的矩形单元，并记录其行列
	 */
	public Rect findCellAt(int x, int y) {
		// Scans column by column with the exact cell rectangles, without hitTestCell's padding.
		// The first match is recorded in select_col and select_row; on a miss they keep their old
		// values, and no repaint is requested either way.
		for (int col = 0; col < colCount; col++) {
			for (int row = 0; row < rowCount; row++) {
				Rect rect = cellRect(col, row);
				if (rect.contains(x, y)) {//在区域里面
					select_col = col;//指定列
					select_row = row;//指定行
					return rect;
				}
			}
		}

		return null;
	}

	/**
	 * 判断坐标(x, y)位于某一列的第row个部分
	 */
	public Rect hitTestCell(int x, int y, int row) {
		// Only rows 0 to 2 are tested; any other row returns null without touching pressedCol or
		// pressedRow.
		if (row == 0)//第1行
			row = 0;
		else if (row == 1)//第2行
			row = 1;
		else if (row == 2)//第3行
			row = 2;
		else
			return null;

		// Each rectangle grows by padding on every side, so neighbouring zones overlap and the
		// lower column wins. With frame_size 112, x = 140 lies in both column 0 (-8..144) and
		// column 1 (124..276), and column 0 is picked.
		for (int col = 0; col < colCount; col++) {//多个区域开始检测
			Rect rect = cellRect(col, row);//某一个确定的区域
			rect.left -= padding;
			rect.top -= padding;
			rect.right += padding;
			rect.bottom += padding;

			if (rect.contains(x, y)) {
				pressedCol = col;
				pressedRow = row;
				invalidate();
				return rect;
			}
		}

		// A miss clears the highlight and still repaints, so an old highlight disappears.
		pressedCol = -1;
		pressedRow = -1;
		invalidate();
		return null;
	}

	/**
	 * 异步重绘视图
	 */
	public void requestRedraw() {
		// Posting to the handler moves the invalidate onto the handler's thread, so this can be
		// called from InitThread or any other thread.
		Message msg = handler.obtainMessage(MSG_REDRAW);
		handler.sendMessage(msg);
	}

	/**
	 * 初始化视图
	 */
	public void init(Context context) {
		Log.e("CodeBoard", "init==" + colCount);

		this.setWillNotDraw(false);//确保onDraw被调用
		progress = 0;
		// Placeholder column count until InitThread sets 30 and grows DrawStore.
		colCount = 20;
		// -1 in these markers means nothing is pressed, selected, dragged or animating.
		pressedCol = -1;
		pressedRow = -1;
		select_row = select_col = -1;
		dragging_row = -1;
		current_index = -1;
		current_animation_index = -1;

		this.context = context;
		state = 1;

		// The background frame uses one image for every carType; each of the five bitmaps below
		// has a variant per type.
		Resources res = this.context.getResources();
        InputStream is = res.openRawResource(res.getIdentifier("frame", "drawable", context.getPackageName()));
        BitmapDrawable bitmapDrawable = new BitmapDrawable(is);
        frame_resource = bitmapDrawable.getBitmap();
        try { is.close(); } catch (IOException e) { e.printStackTrace(); }
		String string = "";//资源名
		// Each block like this picks the drawable variant for AppConfig.carType 0, 1 or 2.
		if( AppConfig.carType == 0)
		{
			string="frame_select_racing";
			is = res.openRawResource(res.getIdentifier(string, "drawable", context.getPackageName()));
		}
		else  if( AppConfig.carType == 1)
		{
			string = "frame_select_truck";
			is = res.openRawResource(res.getIdentifier(string, "drawable", context.getPackageName()));
		}
		else if( AppConfig.carType == 2)
		{
			string="frame_select_gladiator";
			is = res.openRawResource(res.getIdentifier(string, "drawable", context.getPackageName()));
		}
        bitmapDrawable = new BitmapDrawable(is);
        frame_select_resource = bitmapDrawable.getBitmap();
        try { is.close(); } catch (IOException e) { e.printStackTrace(); }

        //归类至line
        if( AppConfig.carType == 0)
        {
            string="line_racing";
            is = res.openRawResource(res.getIdentifier(string, "drawable", context.getPackageName()));
        }
        else  if( AppConfig.carType == 1)
        {
            string = "line_truck";
            is = res.openRawResource(res.getIdentifier(string, "drawable", context.getPackageName()));
        }
        else if( AppConfig.carType == 2)
        {
            string="line_gladiator";
            is = res.openRawResource(res.getIdentifier(string, "drawable", context.getPackageName()));
        }
        bitmapDrawable = new BitmapDrawable(is);
        line_resource = bitmapDrawable.getBitmap();
        try { is.close(); } catch (IOException e) { e.printStackTrace(); }

        if( AppConfig.carType == 0)
        {
            string="line_select_racing";
            is = res.openRawResource(res.getIdentifier(string, "drawable", context.getPackageName()));
        }
        else  if( AppConfig.carType == 1)
        {
            string = "line_select_truck";
            is = res.openRawResource(res.getIdentifier(string, "drawable", context.getPackageName()));
        }
        else if( AppConfig.carType == 2)
        {
            string="line_select_gladiator";
            is = res.openRawResource(res.getIdentifier(string, "drawable", context.getPackageName()));
        }
        bitmapDrawable = new BitmapDrawable(is);
        line_select_resource = bitmapDrawable.getBitmap();
        try { is.close(); } catch (IOException e) { e.printStackTrace(); }


        //归类至two_point关于动作连接图标的转换
		if( AppConfig.carType == 0)
		{
			string="two_point_racing";
			is = res.openRawResource(res.getIdentifier(string, "drawable", context.getPackageName()));
		}
		else  if( AppConfig.carType == 1)
		{
			string = "two_point_truck";
			is = res.openRawResource(res.getIdentifier(string, "drawable", context.getPackageName()));
		}
		else if( AppConfig.carType == 2)
		{
			string="two_point_gladiator";
			is = res.openRawResource(res.getIdentifier(string, "drawable", context.getPackageName()));
		}
		bitmapDrawable = new BitmapDrawable(is);
		two_point_resource = bitmapDrawable.getBitmap();
		try { is.close(); } catch (IOException e) { e.printStackTrace(); }


        if( AppConfig.carType == 0)
        {
            string="two_point_select_racing";
            is = res.openRawResource(res.getIdentifier(string, "drawable", context.getPackageName()));
        }
        else  if( AppConfig.carType == 1)
        {
            string = "two_point_select_truck";
            is = res.openRawResource(res.getIdentifier(string, "drawable", context.getPackageName()));
        }
        else if( AppConfig.carType == 2)
        {
            string="two_point_select_gladiator";
            is = res.openRawResource(res.getIdentifier(string, "drawable", context.getPackageName()));
        }
        bitmapDrawable = new BitmapDrawable(is);
        two_point_select_resource = bitmapDrawable.getBitmap();
        try { is.close(); } catch (IOException e) { e.printStackTrace(); }

		// The thread polls until layout gives a size; until then frame_size is 0 and onDraw stops
		// after the background.
		init_data_thread = new InitThread();
		init_data_thread.start();
	}

	/**
	 * 返回第col列第row行单元格的矩形区域
	 */
	public Rect cellRect(int col, int row) {
		// Cells are frame_size squares spaced frame_size + padding apart after margin. With
		// frame_size 112, cell (2, 1) spans x 276..388 and y 144..256.
		int l = col * frame_size + margin + col * padding;
		int t = row * frame_size + margin + row * padding;
		int r = l + frame_size;
		int b = t + frame_size;
		return new Rect(l, t, r, b);
	}

	/**
	 * 将选中标记清除
	 */
	public void clearPressed() {
		// Unlike clearSelection, this ends dragging but leaves select_col and select_row as they
		// are.
		pressedCol = -1;
		pressedRow = -1;
		this.dragging_row = -1;
		invalidate();
	}

	/**
	 * 返回单元格中已设置项目的选中图标，没有则返回null
	 */
	public Bitmap getSelectIcon(int col, int row) {
		// Returns null when col is outside DrawStore or when the channel value or carType has no
		// matching icon; the bitmap is decoded anew on each call.
		ColorCell cell = null;
		String icon_name = null;
		Bitmap bitmap = null;
		if (col >= 0 && col < DrawStore.size()) {
			cell = DrawStore.get(col);

			if (row == 0)//第一行
			{
				// channelA values 0 to 5 map to the forward, backward, left, right, 180 and 360
				// icons.
				if (cell.channelA == 0)
				{
					if( AppConfig.carType == 0)
						icon_name = "action_forward_select_racing";
					else  if( AppConfig.carType == 1)
						icon_name = "action_forward_select_truck";
					else if( AppConfig.carType == 2)
						icon_name = "action_forward_select_gladiator";
				} else if (cell.channelA == 1)
				{
					if( AppConfig.carType == 0)
						icon_name = "action_backward_select_racing";
					else  if( AppConfig.carType == 1)
						icon_name = "action_backward_select_truck";
					else if( AppConfig.carType == 2)
						icon_name = "action_backward_select_gladiator";
				}
				else if (cell.channelA == 2) {
					if( AppConfig.carType == 0)
						icon_name = "action_left_select_racing";
					else  if( AppConfig.carType == 1)
						icon_name = "action_left_select_truck";
					else if( AppConfig.carType == 2)
						icon_name = "action_left_select_gladiator";

				} else if (cell.channelA == 3) {
					if( AppConfig.carType == 0)
						icon_name = "action_right_select_racing";
					else  if( AppConfig.carType == 1)
						icon_name = "action_right_select_truck";
					else if( AppConfig.carType == 2)
						icon_name = "action_right_select_gladiator";

				}else if (cell.channelA == 4) {
					if( AppConfig.carType == 0)
						icon_name = "action_180_select_racing";
					else  if( AppConfig.carType == 1)
						icon_name = "action_180_select_truck";
					else if( AppConfig.carType == 2)
						icon_name = "action_180_select_gladiator";

				}else if (cell.channelA == 5) {
					if( AppConfig.carType == 0)
						icon_name = "action_360_select_racing";
					else  if( AppConfig.carType == 1)
						icon_name = "action_360_select_truck";
					else if( AppConfig.carType == 2)
						icon_name = "action_360_select_gladiator";
				}


			} else if (row == 1) {
				// channelB values 0 to 5 map to sound icons 1 to 6; other values leave icon_name
				// null.
				switch (cell.channelB) {
					default:
						break;
					case 0:
						if( AppConfig.carType == 0)
							icon_name = "sound_1_select_racing";
						else  if( AppConfig.carType == 1)
							icon_name = "sound_1_select_truck";
						else if( AppConfig.carType == 2)
							icon_name = "sound_1_select_gladiator";
						break;
					case 1:
						if( AppConfig.carType == 0)
							icon_name = "sound_2_select_racing";
						else  if( AppConfig.carType == 1)
							icon_name = "sound_2_select_truck";
						else if( AppConfig.carType == 2)
							icon_name = "sound_2_select_gladiator";
						break;
					case 2:
						if( AppConfig.carType == 0)
							icon_name = "sound_3_select_racing";
						else  if( AppConfig.carType == 1)
							icon_name = "sound_3_select_truck";
						else if( AppConfig.carType == 2)
							icon_name = "sound_3_select_gladiator";
						break;
					case 3:
						if( AppConfig.carType == 0)
							icon_name = "sound_4_select_racing";
						else  if( AppConfig.carType == 1)
							icon_name = "sound_4_select_truck";
						else if( AppConfig.carType == 2)
							icon_name = "sound_4_select_gladiator";
						break;
					case 4:
						if( AppConfig.carType == 0)
							icon_name = "sound_5_select_racing";
						else  if( AppConfig.carType == 1)
							icon_name = "sound_5_select_truck";
						else if( AppConfig.carType == 2)
							icon_name = "sound_5_select_gladiator";
						break;
					case 5:
						if( AppConfig.carType == 0)
							icon_name = "sound_6_select_racing";
						else  if( AppConfig.carType == 1)
							icon_name = "sound_6_select_truck";
						else if( AppConfig.carType == 2)
							icon_name = "sound_6_select_gladiator";
						break;
				}
			} else if (row == 2) {
				// channelC values 1 to 6 map to light icons; 0, -1 and any other value give no
				// icon.
				switch (cell.channelC) {
					default:
						break;
					case 1:
						if( AppConfig.carType == 0)
							icon_name = "light_high_beams_select_racing";
						else  if( AppConfig.carType == 1)
							icon_name = "light_high_beams_select_truck";
						else if( AppConfig.carType == 2)
							icon_name = "light_high_beams_select_gladiator";
						break;
					case 2:
						if( AppConfig.carType == 0)
							icon_name = "light_low_beams_select_racing";
						else  if( AppConfig.carType == 1)
							icon_name = "light_low_beams_select_truck";
						else if( AppConfig.carType == 2)
							icon_name = "light_low_beams_select_gladiator";
						break;
					case 3:
						if( AppConfig.carType == 0)
							icon_name = "light_left_turn_select_racing";
						else  if( AppConfig.carType == 1)
							icon_name = "light_left_turn_select_truck";
						else if( AppConfig.carType == 2)
							icon_name = "light_left_turn_select_gladiator";
						break;
					case 4:
						if( AppConfig.carType == 0)
								icon_name = "light_right_turn_select_racing";
						else  if( AppConfig.carType == 1)
							icon_name = "light_right_turn_select_truck";
						else if( AppConfig.carType == 2)
							icon_name = "light_right_turn_select_gladiator";
						break;
					case 5:
						if( AppConfig.carType == 0)
							icon_name = "light_hazards_select_racing";
						else  if( AppConfig.carType == 1)
							icon_name = "light_hazards_select_truck";
						else if( AppConfig.carType == 2)
							icon_name = "light_hazards_select_gladiator";
						break;
					case 6:
						if( AppConfig.carType == 0)
							icon_name = "light_strobe_select_racing";
						else  if( AppConfig.carType == 1)
							icon_name = "light_strobe_select_truck";
						else if( AppConfig.carType == 2)
							icon_name = "light_strobe_select_gladiator";
						break;
				}
			}

			if (icon_name != null) {
				bitmap = loadBitmap(icon_name);
			}
		}
		return bitmap;
	}

	public void clearSelection() {
		// Also ends dragging but keeps the pressed highlight; compare clearPressed.
		this.select_row = this.select_col = -1;
		this.dragging_row = -1;
		invalidate();
	}

	public int get_actual_window_width() {
		// Width of all columns with their gaps, plus margin on both sides. With 30 columns of 112,
		// this is 30 * 132 - 20 + 24 = 3964, the right edge of the last cell plus margin.
		return colCount * (frame_size + padding) - padding + margin * 2;
	}

	public int get_col_count() {
		return colCount;
	}

	public int get_frame_size() {
		return frame_size;
	}

	public int get_margin() {
		return margin;
	}

	public int get_padding() {
		return padding;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setStrokeWidth(10F);
		p.setStyle(Paint.Style.FILL);

		int bg_color = Color.rgb(69, 69, 69);
		// The background spans the content width from get_actual_window_width, not the view width.
		// It is drawn even before sizes are known.
		RectF bg_rect = new RectF(0f, 0f, get_actual_window_width(), height);

		p.setColor(bg_color);
		canvas.drawRoundRect(bg_rect, margin, margin, p);


		if( height==0 || width==0 )//尚未获得尺寸
			return;

		// Columns before this index get the selected connecting line in row 0.
		int last_not_null_index = DrawStore.lastIndexOfChannelA();
		for (int col = 0; col < colCount; col++)//列数
		{
			for (int row = 0; row < rowCount; row++)//行数
			{
				Rect rect = this.cellRect(col, row);//第几个篇章[col][row]
				RectF inner_rect = new RectF(rect.left + 3, rect.top + 6, rect.right - 6, rect.bottom - 3);
				// While a row is being dragged, every cell is refilled: the dragged row keeps the
				// background colour and the other rows are darkened.
				if (dragging_row >= 0) {
					if (dragging_row == row) {
						p.setColor(bg_color);
					} else {
						p.setColor(Color.rgb(37, 37, 37));
					}
					canvas.drawRoundRect(inner_rect, 16f, 16f, p);
				}
				// Finished columns are filled light grey, and the current column gets a yellow
				// fill of current_animation_index steps. With frame_size 112, count 4 and step 2,
				// each step is 28 px and the fill ends 56 px right of rect.left.
				if (col < current_index) {
					p.setColor(Color.LTGRAY);
					canvas.drawRoundRect(inner_rect, 16f, 16f, p);
				}
				else if (col == current_index ) {//当前位置按动画进度填充
					float step_width = rect.width() / (float) count;
					float fill_right = rect.left + step_width * current_animation_index;
					RectF progress_rect = new RectF(inner_rect.left, inner_rect.top, fill_right, inner_rect.bottom);
					p.setColor(Color.rgb(238, 230, 19));
					canvas.drawRoundRect(progress_rect, 16f, 16f, p);
				}
				p.setColor(Color.WHITE);
				canvas.drawBitmap(frame_resource, null, rect, p);//第一圈子，矩形背景框

				// A padding-wide, 40 px tall line joins each row-0 cell to the next column at its
				// vertical centre; the last column has none.
				if (col != colCount - 1 && row == 0)//连接线的处理
				{
					int cw = padding;
					int cx = rect.right;
					int cy = rect.top + rect.height() / 2 - 20;
					int cr = rect.right + cw;
					int cb = cy + 40;
					Rect line_rect = new Rect(cx, cy, cr, cb);

					Bitmap line_image_bitmap = null;
					if (col < last_not_null_index) {
						line_image_bitmap = line_select_resource;
					} else {
						line_image_bitmap = line_resource;
					}

					canvas.drawBitmap(line_image_bitmap, null, line_rect, p);
				}

				// A 6 x 14 px connector sits centred under rows 0 and 1, linking each to the row
				// below.
				if( row != 2)//行之间的连接点
				{
					int connector_x = rect.left + frame_size / 2 - 3;
					int connector_y = rect.bottom + 2;
					int connector_w = 6;
					int connector_h = 14;
					Rect connector_rect = new Rect(connector_x, connector_y, connector_x + connector_w, connector_y + connector_h);

					Bitmap img = null;//关于图标的获取
					if (col < DrawStore.size())//表征，上传数据中的这一个区域是否带有数据
					{
						//第index次动作
						ColorCell cell = DrawStore.get(col);
						if (row == 0) {
							// Row 0's connector is highlighted when either lower row of this cell
							// holds a value other than -1.
							if( cell.channelB==-1 && cell.channelC==-1)//后两行无数据
								img = two_point_resource;
							else
								img = two_point_select_resource;
							canvas.drawBitmap(img, null, connector_rect, p);
						}

						if (row == 1) {
							if (cell.channelC != -1)//第三行有数据
								img = two_point_select_resource;
							else
								img = two_point_resource;
							canvas.drawBitmap(img, null, connector_rect, p);
						}
					} else {
						img = two_point_resource;
						canvas.drawBitmap(img, null, connector_rect, p);
					}
				}

				// On an empty cell this frame is the only sign of the press; a cell with an icon
				// draws the same frame again further down.
				if (pressedCol == col && pressedRow == row)
					canvas.drawBitmap(frame_select_resource, null, rect, p);

				// The selected cell shows only the plain frame, which covers the pressed frame and
				// takes the place of the icon.
				if (select_col == col && select_row == row) {
					canvas.drawBitmap(frame_resource, null, rect, p);
					Log.e("Tony", "select_col==" + select_col + ", select_row==" + select_row);
				} else {
					// Icons sit inside the cell, inset by padding on every side.
					Rect icon_rect = new Rect(
							rect.left + padding,
							rect.top + padding,
							rect.right - padding,
							rect.bottom - padding);
					Bitmap icon = getSelectIcon(col, row);
					if (icon != null) {
						canvas.drawBitmap(icon, null, icon_rect, p);
						// Cells holding a value get the selected frame on top of the icon.
						canvas.drawBitmap(frame_select_resource, null, rect, p);
					} else if (col == 0)//第一列显示默认图标
					{
						// Empty cells of column 0 show a default icon for their row; for carType
						// 0, 1 and 2 each row uses the racing image.
						icon = null;
						switch (row) {
							case 0:
								if( AppConfig.carType == 0 || AppConfig.carType == 1 || AppConfig.carType == 2){
									icon = loadBitmap("default_action_racing");
									break;
								}
							case 1:
								if( AppConfig.carType == 0 ){
									icon = loadBitmap("default_sound_racing");
									break;
								}
								else if( AppConfig.carType == 1 || AppConfig.carType == 2){
									icon = loadBitmap("default_sound_racing");
									break;
								}
							case 2:
								if( AppConfig.carType == 0){
									icon = loadBitmap("default_light_racing");
									break;
								}
								else if( AppConfig.carType == 1 || AppConfig.carType == 2){
									icon = loadBitmap("default_light_racing");
									break;
								}
						}
						canvas.drawBitmap(icon, null, icon_rect, p);
					}
				}
			}
		}
	}

	/**
	 * Polls every 10 ms until the view has a size. It then sets the sizes, adds cells to
	 * DrawStore, fills columnX, posts a redraw and broadcasts "BROADCAST_INIT_COMPLETED", all in
	 * one pass. height and width are set last, so onDraw never sees them before the rest.
	 */
	class InitThread extends Thread {
		public void run() {
			while (true) {
				// Reads the sizes fresh on each pass; both stay 0 until the view has been laid
				// out.
				int height = getHeight();
				int width = getWidth();

				if (height <= 0 || width <= 0) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}

				// The three rows share the height less both margins and 40 px; a height of 400
				// gives (400 - 24 - 40) / 3 = 112.
				frame_size = (height - 2 * get_margin() - 40) / rowCount;
				colCount = 30;
				// DrawStore is grown to 30 cells to match the final column count.
				DrawStore.addCells(colCount);


				for (int i = 0; i < 30; i++)
					columnX[i] = get_margin() + i * (frame_size + get_padding());//X值就是画矩形的地方
				CodeBoard.this.height = height;
				CodeBoard.this.width = width;

				Message msg = handler.obtainMessage(MSG_REDRAW);
				handler.sendMessage(msg);

				// Announces through a context broadcast that the geometry and DrawStore are ready.
				Intent intent = new Intent("BROADCAST_INIT_COMPLETED");
				context.sendBroadcast(intent);

				// Single pass: the thread ends after the first successful measurement.
				return;
			}
		}
	}

	/**
	 * The setters below only store the value; a call to requestRedraw or invalidate is needed
	 * before the change shows.
	 */
	public void set_dragging_row(int dr) {
		this.dragging_row = dr;
	}

	public void set_select_col(int col) {
		this.select_col = col;
	}

	public void set_select_row(int row) {
		this.select_row = row;
	}

	public void set_current_index(int i) {
		this.current_index = i;
	}

	public void set_current_animation_index(int i) {
		this.current_animation_index = i;
	}

	public void set_count(int c) {
		this.count = c;
	}

	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Only MSG_REDRAW is acted on; other messages are ignored.
			if (msg.what == MSG_REDRAW) {
				invalidate();
			}
		}
	};
}
