/*
 * Draws a grid of square cells and a path plotted across it, with a rotated role bitmap on the
 * current cell. plotStep turns an action into a move of a 1-based column and row and a heading
 * from 0 to 3, then appends the cell's centre as a point. When the position leaves the grid, every
 * stored point shifts by half the grid so the path scrolls. Other threads request redraws by
 * posting redrawCode to a handler that calls invalidate. LayoutThread sizes the grid once the view
 * has a size, and AnimThread spins the role bitmap.
 */
package com.ellerio.code;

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
import java.util.ArrayList;

public class ViewBoard extends View {
    public Context context;
    public boolean ready, paused;
    private boolean animating;
    public Bitmap roleBitmap, penBitmap;

    private AnimThread animThread;
    private int animOffset;

    /**
     * Cells are square: cellWidth is copied from cellHeight, which LayoutThread sets, and both are
     * 0 before that.
     */
    public float cellWidth, cellHeight;
    public volatile int viewWidth, viewHeight;
    public int columns, rows; //列数和行数
    public int gridLeft; //网格的左侧位置
    public int gridWidth, gridHeight;
    public int reserved, column, row; //默认的索引位置
    /**
     * Pixel centres of each plotted cell, in order, with the last one being the current position.
     * The move methods shift them in place when the grid scrolls.
     */
    public ArrayList<PointF> points;
    public boolean showGrid;
    /**
     * On action 0, heading 0 moves right, 1 moves up, 2 moves left and 3 moves down on the screen.
     */
    public int orientation;
    public LayoutThread layoutThread;
    public final int redrawCode = 1001;
    private final int margin = 20;

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case redrawCode:
                    invalidate();
                    break;
            }
        }
    };

    /**
     * column runs from 1 to columns. Stepping past the right edge moves column back by columns/2
     * (19 becomes 10 for 18 columns) and shifts every stored point left by half the grid width.
     */
    private void moveRight() {
        column ++;
        if (column > columns) {
            column -= columns /2;
            for (int n=0; n<points.size(); n++) {
                PointF point = points.get(n);
                point.x -= gridWidth /2;
            }
        }
    }
    /**
     * Stepping left of column 1 puts column at columns/2 (9 for 18 columns). It also shifts every
     * stored point right by half the grid width, which is the same nine columns.
     */
    private void moveLeft() {
        column--;
        if (column < 1) {
            column = columns /2;
            for (int n=0; n<points.size(); n++) {
                PointF point = points.get(n);
                point.x += gridWidth /2;
            }
        }
    }
    /**
     * row runs from 1 to rows, with 1 at the top. Stepping above row 1 puts row back at rows/2 and
     * shifts every stored point down by rows/2 rows.
     */
    private void moveUp() {
        row --;
        if (row < 1) {
            row = rows /2;
            for (int n=0; n<points.size(); n++) {
                PointF point = points.get(n);
                point.y += rows /2 * cellHeight;
            }
        }
    }
    /**
     * Stepping below the last row moves row back by rows/2 (9 becomes 5 for 8 rows) and shifts every
     * stored point up by rows/2 rows.
     */
    private void moveDown() {
        row ++;
        if (row > rows) {
            row -= rows /2;
            for (int n=0; n<points.size(); n++) {
                PointF point = points.get(n);
                point.y -= rows /2 * cellHeight;
            }
        }
    }
    /**
     * Headings wrap, so 3 goes to 0 here and 0 goes to 3 in previousOrientation.
     */
    private void nextOrientation() {
        orientation++;
        if (orientation > 3) {
            orientation = 0;
        }
    }
    private void previousOrientation() {
        orientation--;
        if (orientation < 0) {
            orientation = 3;
        }
    }
    /**
     * Starts the path at column 1, row 4, facing heading 0. plotStep(-1) moves nothing but records
     * that start cell as the first point.
     */
    public void reset()
    {
        points.clear();
        animating = false;
        column = 1;
        row = 4;
        orientation=0;
        plotStep(-1);
        invalidate();
    }

    //在画板上规划一步行进路径
    public void plotStep(int action)
    {
        PointF point = new PointF();

        switch (orientation) {
            case 0:
                switch (action)
                {
                    case 0:
                        moveRight();
                        break;
                    case 1:
                        moveLeft();
                        break;
                    case 2: //改方向
                        moveUp();
                        nextOrientation();
                        break;
                    case 3: //改方向
                        moveDown();
                        previousOrientation();
                        break;
                    case 5:
                        animThread = new AnimThread();
                        animThread.start();
                        break;
                }
                break;
            case 1:
                switch (action)
                {
                    case 0:
                        moveUp();
                        break;
                    case 1:
                        moveDown();
                        break;
                    case 2: //改方向
                        moveLeft();
                        nextOrientation();
                        break;
                    case 3: //改方向
                        moveRight();
                        previousOrientation();
                        break;
                    case 5:
                        animThread = new AnimThread();
                        animThread.start();
                        break;
                }
                break;
            case 2:
                switch (action)
                {
                    case 0:
                        moveLeft();
                        break;
                    case 1:
                        moveRight();
                        break;
                    case 2: //改方向
                        moveDown();
                        nextOrientation();
                        break;
                    case 3: //改方向
                        moveUp();
                        previousOrientation();
                        break;
                    case 5:
                        animThread = new AnimThread();
                        animThread.start();
                        break;
                }
                break;
            case 3:
                switch (action)
                {
                    case 0:
                        moveDown();
                        break;
                    case 1:
                        moveUp();
                        break;
                    case 2: //改方向
                        moveRight();
                        nextOrientation();
                        break;
                    case 3: //改方向
                        moveLeft();
                        previousOrientation();
                        break;
                    case 5:
                        animThread = new AnimThread();
                        animThread.start();
                        break;
                }
                break;
        }
        // The point is the centre of the 1-based cell. With gridLeft 60, cellWidth 100 and column
        // 1, x is 60+100-50 = 110; row 4 with cellHeight 100 gives y = 350.
        point.x = gridLeft+column*cellWidth-cellWidth/2;
        point.y = row*cellHeight-cellHeight/2;
        points.add(point);

        // A message is posted instead of calling invalidate, because PlayThread calls plotStep off
        // the view's thread.
        Message redraw_msg = handler.obtainMessage(redrawCode);
        handler.sendMessage(redraw_msg);
    }
    /**
     * Sets an 18 by 8 grid and loads two bitmaps by drawable name. The cell and grid sizes stay 0
     * until LayoutThread finds the view laid out.
     */
    public void init(Context context) {
        cellWidth = cellHeight = 0;
        columns = 18;
        rows=8;
        points = new ArrayList<>();
        reserved = 0;
        this.context = context;
        showGrid = true;
        ready = true;
        paused = false;
        orientation = 0;//面向右

        Resources res = this.context.getResources();
        InputStream is = res.openRawResource(res.getIdentifier("draw_role", "drawable", this.context.getPackageName()));
        BitmapDrawable bd = new BitmapDrawable(is);
        roleBitmap = bd.getBitmap();
        try { is.close(); } catch (IOException e) { e.printStackTrace(); }

        is = res.openRawResource(res.getIdentifier("draw_pen", "drawable", this.context.getPackageName()));
        bd = new BitmapDrawable(is);
        penBitmap = bd.getBitmap();
        try { is.close(); } catch (IOException e) { e.printStackTrace(); }

        layoutThread = new LayoutThread();
        layoutThread.start();
    }

    /**
     * Covers the grid area, centred horizontally and spanning from the top down through the full
     * grid height.
     */
    public Rect get_rect() {
        return new Rect(gridLeft, 0, gridLeft+gridWidth, gridHeight);
    }

    public ViewBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(10);
        paint.setStyle(Paint.Style.FILL);

        paint.setColor(Color.rgb(130, 130, 130));
        canvas.drawRect(get_rect(), paint);

        PointF point = new PointF();
        // Until LayoutThread has run, only the background rectangle is drawn, and it has zero
        // size.
        if (viewHeight == 0 || viewWidth == 0) //坐标系还未准备好
            return;

        //draw grid system if needed
        if (showGrid) {
            int n;
            paint.setColor(Color.rgb(99, 99, 99));
            paint.setStrokeWidth(5);

            //draw horizontal lines
            point.x = gridLeft;
            point.y = 0;
            // rows+1 lines bound rows cells, and the vertical loop likewise draws columns+1 lines.
            for (n=0; n<rows+1; n++) {
                canvas.drawLine(point.x, point.y, point.x+gridWidth, point.y, paint);
                point.y += cellHeight;
            }

            //draw vertical lines
            point.x = gridLeft;
            point.y = 0;
            for (n=0; n<columns+1; n++) {
                canvas.drawLine(point.x, point.y, point.x, point.y+gridHeight, paint);
                point.x += cellWidth;
            }
        }

        //draw pen tracks
        int n;
        paint.setColor(Color.rgb(242, 125, 0));
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(cellHeight*2/5);
        if (points.size() > 0) {
            PointF previous = points.get(0), current;
            canvas.drawCircle(previous.x, previous.y, cellHeight * 2 / 5 / 2, paint);
            for (n=0; n < points.size(); n++) {
                current = points.get(n);
                canvas.drawLine(previous.x, previous.y, current.x, current.y, paint);
                canvas.drawCircle(previous.x, previous.y, cellHeight * 2 / 5 / 2 - 1, paint);
                previous = current;
            }
            canvas.drawCircle(previous.x, previous.y, cellHeight * 2 / 5 / 2, paint);

            //draw role
            PointF pos = points.get(points.size() - 1);
            // The role bitmap fills a square of one cell plus 20 pixels on each side, centred on
            // the last point.
            Rect drawRect = new Rect(
                    (int) (pos.x - cellHeight / 2 - 20), (int) (pos.y - cellHeight / 2 - 20),
                    (int) (pos.x + cellHeight / 2 + 20), (int) (pos.y + cellHeight / 2 + 20)
            );

            Bitmap theBitmap = null;
            // Each heading maps to a fixed angle for AppConfig.rotateBitmap, and during the spin
            // animOffset adds a further rotation on top.
            switch (orientation) {
                case 0:
                    theBitmap = AppConfig.rotateBitmap(roleBitmap, 0);
                    break;
                case 1:
                    theBitmap = AppConfig.rotateBitmap(roleBitmap, 270);
                    break;
                case 2:
                    theBitmap = AppConfig.rotateBitmap(roleBitmap, 180);
                    break;
                case 3:
                    theBitmap = AppConfig.rotateBitmap(roleBitmap, 90);
                    break;
            }
            if (animating) {
                theBitmap = AppConfig.rotateBitmap(theBitmap, animOffset);
            }
            canvas.drawBitmap(theBitmap, null, drawRect, paint);
        }
    }

    /**
     * Polls every 10 ms until the view has a nonzero size, then computes the layout once and
     * exits. The size fields are set last, so onDraw never sees them before the cell sizes.
     */
    class LayoutThread extends Thread {
        @Override
        public void run() {
            while (true) {
                int viewHeight = getHeight();
                int viewWidth = getWidth();

                if (viewHeight > 0 && viewWidth > 0) {
                    // Integer division: a height of 810 with 8 rows gives cells 101 high, so the
                    // eight rows cover 808 pixels.
                    cellHeight = viewHeight/rows;
                    cellWidth = cellHeight;

                    gridHeight = viewHeight;
                    gridWidth = (int)(cellWidth *columns);
                    // A 1920-wide view with 100-pixel cells gives gridWidth 1800 and gridLeft 60,
                    // centring the grid.
                    gridLeft = (viewWidth- gridWidth)/2;
                    ViewBoard.this.viewHeight = viewHeight;
                    ViewBoard.this.viewWidth = viewWidth;
                    Message redraw_msg = handler.obtainMessage(redrawCode);
                    handler.sendMessage(redraw_msg);
                    return;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The constructor sets animating and resets animOffset on the caller's thread, so the flag is
     * already on before the thread starts. run posts 20 redraws 20 ms apart while animOffset falls
     * by 18 each time, 360 in all. It then clears animating and posts a final redraw.
     */
    private class AnimThread extends Thread {
        public AnimThread() {
            animating = true;
            animOffset = 0;
        }
        @Override
        public void run() {
            super.run();
            int n = 20;
            while (n > 0) {
                Message redraw_msg = handler.obtainMessage(redrawCode);
                handler.sendMessage(redraw_msg);
                animOffset -= 90/5;
                AppConfig.sleep(20);
                n--;
            }
            animating = false;
            Message redraw_msg = handler.obtainMessage(redrawCode);
            handler.sendMessage(redraw_msg);
        }
    }

    @Override
    public boolean performClick() {

        return super.performClick();
    }
}
