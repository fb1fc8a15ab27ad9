/*
 * Draws a square-cell grid centred across the view, the path in PathStore.points as a thick trail,
 * and a car bitmap moving along that path. initialize resets the state, loads the car and pen
 * images and starts AnimationThread. That thread waits until the view has a size, sizes the cells
 * from the height, drops columns until the grid fits the width, then posts refreshMessage to
 * handler so invalidate runs on the handler's thread. onDraw reads the public fields currentIndex,
 * stepProgress, stepCount, direction, lastDirection and isTurning to place and rotate the car, so
 * a new step shows only after a redraw.
 */
package com.ellerio.draw;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.ellerio.common.AppConfig;

import java.io.IOException;
import java.io.InputStream;

public class DrawBoard extends View {
	public int viewHeight;
	public int viewWidth;
	/**
	 * Equal to cellHeight once the view is sized. Both stay 0 until AnimationThread has run, and
	 * everything drawn scales from them.
	 */
	public float cellWidth;
	public float cellHeight;
	public int columns;
	public int rows;
	
	public int gridWidth;
	public int gridHeight;
	
	/**
	 * Left margin that centres the grid horizontally. getCellRect and the grid lines in onDraw
	 * shift grid-local x values by it.
	 */
	public int offsetX;
	
	public boolean showGrid;	
	
	public boolean initialized;
	/**
	 * Index in PathStore.points of the point the car is leaving. Trail segments up to and
	 * including this index are drawn grey.
	 */
	public int currentIndex;
	/**
	 * Step within the current move, counted from 0 to stepCount-1. Each step moves the car
	 * cellWidth/stepCount pixels or turns it 90/stepCount degrees.
	 */
	public int stepProgress;
	public int stepCount;
	public Bitmap carBitmap;
	public Bitmap penBitmap;
	public AnimationThread animThread;
	public boolean isTurning;
	
	// 0 = down, 1 = up, 2 = right, 3 = left
	public int direction;
	/**
	 * Heading before the current turn. onDraw copies direction into it on the last step of a move.
	 */
	public int lastDirection;
	public Context context;
	public boolean finished;
	
	public final int refreshMessage = 1001;
	/**
	 * Pixels added on each side of the cell-sized car rect, so the car image is drawn
	 * cellHeight+40 pixels square.
	 */
	public final int carPadding = 20;
	
	
	/**
	 * Maps a view point to the grid cell that holds it, in view coordinates, or null when the
	 * point lies in no cell. x is made grid-local by subtracting offsetX and every cell is tested;
	 * Rect.contains includes the left and top edges but not the right and bottom. Example: offsetX
	 * 22, cellWidth 55 and x 140 give gridX 118, which falls in column 2 (110..165), so the
	 * returned rect runs from left 132 to right 187.
	 */
	public Rect getCellRect(int x, int y){
		Rect rc = new Rect(0, 0, 0, 0);
		int gridX = x - offsetX;
		for(int i = 0; i < rows; i ++){
			for(int j = 0; j < columns; j ++){
				int left = (int)(j*cellWidth);
				int top = (int)(i*cellHeight);
				rc = new Rect(left, top, (int)(left + cellWidth), (int)(top + cellHeight));
				if(rc.contains( gridX, y))
					return new Rect(rc.left+offsetX, rc.top, rc.right+offsetX, rc.bottom);
			}
		}
		return null;
	}
	
	/**
	 * Created with the constructing thread's looper, so invalidate runs there rather than on
	 * AnimationThread, which must not touch the view directly.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			if(msg.what==refreshMessage){
				DrawBoard.this.invalidate();
			}
		}
	};

	/**
	 * Sizes the grid once the view has been laid out, polling every 10 ms while getHeight or
	 * getWidth is still 0.
	 */
	class AnimationThread extends Thread{
		@Override
		public void run(){
			while(true){
				viewHeight = getHeight();
				viewWidth = getWidth();
				if(viewHeight > 0 && viewWidth > 0)
					break;
				try{
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// viewHeight/rows is integer division, so cellHeight is a whole number: a height of
			// 500 with 9 rows gives 55 and a gridHeight of 495.
			cellHeight = viewHeight/rows;
			cellWidth = cellHeight;
			gridHeight = (int)(cellHeight*rows);
			// Removes columns until the grid fits: with a width of 1200 and 55-pixel cells, 30
			// columns (1650) shrink to 21 (1155), leaving offsetX = (1200-1155)/2 = 22.
			do{
				gridWidth = (int)(cellWidth*columns);
				if(gridWidth <= viewWidth)
					break;
				
				columns --;
			} while(true);
			offsetX = (viewWidth - gridWidth)/2;
			
			Message msg = handler.obtainMessage(refreshMessage);
			handler.sendMessage(msg);
		}
	}

	public DrawBoard(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	/**
	 * Resets the grid to 30 columns and 9 rows with the car heading right, and picks the car image
	 * by AppConfig.carType 0, 1 or 2. It then starts a new AnimationThread to fit the grid, so
	 * each call starts another thread.
	 */
	public void initialize(Context context){
		cellWidth = 0;
		cellHeight = 0;
		columns = 30;
		rows = 9;
		isTurning = false;
		stepCount = 0;
		currentIndex = 0;
		stepProgress = 0;
		direction = 2;
		lastDirection = direction;
		this.context = context;
    	showGrid = true;
    	initialized = true;
    	finished = false;
    	
		Resources res = this.context.getResources();
		InputStream is = null;
		if(AppConfig.carType == 0){
			is = res.openRawResource(res.getIdentifier("draw_car_racing", "drawable", this.context.getPackageName()));
		}else if(AppConfig.carType == 1){
			is = res.openRawResource(res.getIdentifier("draw_car_truck", "drawable", this.context.getPackageName()));
		}else if(AppConfig.carType == 2){
			is = res.openRawResource(res.getIdentifier("draw_car_gladiator", "drawable", this.context.getPackageName()));
		}
		BitmapDrawable drawable = new BitmapDrawable(is);
		carBitmap = drawable.getBitmap();
		try { is.close(); } catch (IOException e) { e.printStackTrace(); }
		
		is = res.openRawResource(res.getIdentifier("draw_pen", "drawable", this.context.getPackageName()));
		drawable = new BitmapDrawable(is);
		penBitmap = drawable.getBitmap();
		try { is.close(); } catch (IOException e) { e.printStackTrace(); }
    	
		animThread = new AnimationThread();
		animThread.start();
	}
	
	/**
	 * Grid bounds in view coordinates. The rect is empty until AnimationThread has set the sizes.
	 */
	public Rect get_rect(){
		return new Rect(offsetX, 0, offsetX + gridWidth, gridHeight);
	}
	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		
		Paint pen = new Paint();
		pen.setAntiAlias(true);
		pen.setStrokeWidth(10f);
		pen.setStyle(Paint.Style.FILL);
		pen.setColor(Color.rgb(130, 130, 130));
		// The grey background is drawn before the size check, so a view that is not yet sized
		// paints only the empty get_rect.
		canvas.drawRect(get_rect(), pen);
		
		PointF pt = new PointF();
		if(viewHeight == 0 || viewWidth == 0)
			return;
		
		if(showGrid){
			pen.setColor(Color.rgb(99,99,99));
			pen.setStrokeWidth(5);
			pt.x = offsetX;
			pt.y = 0;
			// Drawing rows+1 horizontal and columns+1 vertical lines closes the outer border.
			for(int i = 0; i < rows+1; i ++){
				canvas.drawLine(pt.x, pt.y, pt.x+gridWidth, pt.y, pen);
				pt.y += cellHeight;
			}
			
			pt.x = offsetX;
			pt.y = 0;
			for(int i = 0; i < columns+1; i ++){
				canvas.drawLine(pt.x, pt.y, pt.x, pt.y+gridHeight, pen);
				pt.x += cellWidth;
			}
		}
		
		if(AppConfig.carType == 0){
			pen.setColor(Color.rgb(254, 17, 0));
		}else if(AppConfig.carType == 1){
			pen.setColor(Color.rgb(12, 91, 255));
		}else if(AppConfig.carType == 2){
			pen.setColor(Color.rgb(255, 195, 11));
		}
		
		pen.setPathEffect(null);
		pen.setStyle(Paint.Style.FILL);
		// The trail is two fifths of a cell thick, for example 22 pixels for 55-pixel cells.
		// Circles of half that width at each point round off the joints.
		float trailWidth = cellHeight*2/5;
		pen.setStrokeWidth(trailWidth);
		
		if(PathStore.points.size() > 0){
			PointF first = PathStore.points.get(0);
			canvas.drawCircle(first.x, first.y, trailWidth/2 - 1, pen);
			PointF pt1, pt2;
			pt1 = first;
			// Segment i joins point i-1 to point i, and the first pass draws point 0 onto itself.
			// A segment turns grey once currentIndex >= i, so the travelled part fades while the
			// rest keeps the car colour.
			for(int i = 0; i < PathStore.points.size(); i ++){
				if(currentIndex >= i){
					pen.setColor(Color.rgb(153,153,153));
				}else{
					if(AppConfig.carType == 0){
						pen.setColor(Color.rgb(254, 17, 0));
					}else if(AppConfig.carType == 1){
						pen.setColor(Color.rgb(12, 91, 255));
					}else if(AppConfig.carType == 2){
						pen.setColor(Color.rgb(255, 195, 11));
					}
				}
				pt2 = PathStore.points.get(i);
				canvas.drawLine(pt1.x, pt1.y, pt2.x, pt2.y, pen);
				canvas.drawCircle(pt1.x, pt1.y, trailWidth/2 - 1, pen);
				pt1 = pt2;
			}
			
			canvas.drawCircle(pt1.x, pt1.y, trailWidth/2, pen);
			
			// draw the car at the current point
			pen.setColor(Color.rgb(153,153,153));
			// A currentIndex at or past the end of the path gets no car, so drawing ends here.
			if(currentIndex >= PathStore.points.size())
				return;
			pt1 = PathStore.points.get(currentIndex);
			pt2 = new PointF(pt1.x, pt1.y);
			if(isTurning){
				// turning: rotate the car step by step
				Rect rc = new Rect((int)(pt2.x - cellHeight/2 - carPadding), 
						(int)(pt2.y - cellHeight/2 - carPadding), 
						(int)(pt2.x + cellHeight/2 + carPadding), 
						(int)(pt2.y + cellHeight/2 + carPadding));
				Bitmap bmp = carBitmap;
				float angle = 0;
				
				// Base angle for the old heading: right 0, down 90, left 180, up 270.
				if(lastDirection == 0){
					angle = 90;
				}else if(lastDirection == 1){
					angle = 270;
				}else if(lastDirection == 2){
					angle = 0;
				}else if(lastDirection == 3){
					angle = 180;
				}
				// The turns down to right, right to up, up to left and left to down count as
				// clockwise and lower the angle; all other turns raise it.
				boolean clockwise = ((lastDirection == 0 && direction == 2)
				||(lastDirection == 2 && direction == 1) 
				||(lastDirection == 1 && direction == 3) 
				||(lastDirection == 3 && direction == 0));
				if(direction != lastDirection){
					if(clockwise){
						// Each step turns 90/stepCount degrees. Turning from right to up with
						// stepCount 10 and stepProgress 5 gives an angle of 0 - 9*5 = -45.
						angle = angle - (90f / stepCount)*stepProgress;
					}else{
						angle = angle + (90f / stepCount)*stepProgress;
					}
					bmp = AppConfig.rotateBitmap(carBitmap, angle);
					// The ratio rises from 0 near multiples of 90 degrees to 0.43 near 45 degrees
					// and falls back symmetrically. The rect then grows on every side by ratio
					// times half its width, so at -45 degrees a 95-pixel rect gains about 20
					// pixels per side.
					float rem = Math.abs(angle)%90;
					float ratio = 0;
					if(rem >= 0 && rem < 5){
						ratio = 0;
					}else if(rem >= 5 && rem < 10){
						ratio = 0.08f;
					}else if(rem >= 10 && rem < 15){
						ratio = 0.16f;
					}else if(rem >= 15 && rem < 20){
						ratio = 0.20f;
					}else if(rem >= 20 && rem < 25){
						ratio = 0.26f;
					}else if(rem >= 25 && rem < 30){
						ratio = 0.32f;
					}else if(rem >= 30 && rem < 35){
						ratio = 0.38f;
					}else if(rem >= 35 && rem < 40){
						ratio = 0.41f;
					}else if(rem >= 40 && rem < 45){
						ratio = 0.43f;
					}else if(rem >= 45 && rem < 50){
						ratio = 0.43f;
					}else if(rem >= 50 && rem < 55){
						ratio = 0.41f;
					}else if(rem >= 55 && rem < 60){
						ratio = 0.38f;
					}else if(rem >= 60 && rem < 65){
						ratio = 0.32f;
					}else if(rem >= 65 && rem < 70){
						ratio = 0.26f;
					}else if(rem >= 70 && rem < 75){
						ratio = 0.20f;
					}else if(rem >= 75 && rem < 80){
						ratio = 0.16f;
					}else if(rem >= 80 && rem < 85){
						ratio = 0.08f;
					}else if(rem >= 85 && rem < 90){
						ratio = 0;
					}else if(rem == 90){
						ratio = 0;
					}
					float offset = ratio*rc.width()/2;
					rc.left -= offset;
					rc.top -= offset;
					rc.right += offset;
					rc.bottom += offset;
				}
				canvas.drawBitmap(bmp, null, rc, pen);
			}else{
				// On a straight move the car sits cellWidth/stepCount pixels per step past its
				// point along direction: 55/5 = 11 pixels per step, or 22 at stepProgress 2. With
				// stepCount 0 the car stays on the point.
				float x = 0, y = 0;
				if(stepCount != 0){
					x = cellWidth/stepCount;
					y = cellWidth/stepCount;
				}
				if(direction == 3){
					pt2.x -= x*stepProgress;
				}else if(direction == 2){
					pt2.x += x*stepProgress;
				}else if(direction == 1){
					pt2.y -= y*stepProgress;
				}else if(direction == 0){
					pt2.y += y*stepProgress;
				}
				
				// The grey piece from the point to the car extends the travelled trail right up to
				// the car.
				canvas.drawCircle(pt1.x, pt1.y, trailWidth/2 - 1, pen);
				canvas.drawLine(pt1.x, pt1.y, pt2.x, pt2.y, pen);
				
				Rect rc = new Rect((int)(pt2.x - cellHeight/2 - carPadding), 
								(int)(pt2.y - cellHeight/2 - carPadding), 
								(int)(pt2.x + cellHeight/2 + carPadding), 
								(int)(pt2.y + cellHeight/2 + carPadding));
				Bitmap bmp = carBitmap;
				if(direction == 0){
					bmp = AppConfig.rotateBitmap(carBitmap, 90);
				}else if(direction == 1){
					bmp = AppConfig.rotateBitmap(carBitmap, 270);
				}else if(direction == 2){
					bmp = AppConfig.rotateBitmap(carBitmap, 0);
				}else if(direction == 3){
					bmp = AppConfig.rotateBitmap(carBitmap, 180);
				}
				canvas.drawBitmap(bmp, null, rc, pen);
			}
			// lastDirection catches up with direction only at the last step, so a turn's base
			// angle comes from the heading before it.
			if(stepProgress == stepCount - 1){
				lastDirection = direction;
			}
		}// if points.size()>0
	}
	

	@Override
	public boolean performClick() {
		return super.performClick();
	}

}
