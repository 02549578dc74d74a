/*
 * Draws a 3x3 grid of circles and turns a finger drag across them into a string of their marks.
 * Touch events set point states and fill the ordered pressedPoint list, then call invalidate.
 * onDraw paints from those states, joining consecutive pressed points and adding a line to the
 * finger while it moves. On lift the mark string goes to the listener, which may call onError to
 * turn the pattern red and block input. A delayed runnable then clears the grid and turns touch
 * back on.
 */
package com.obvetro.safebox.ui.gesturelock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obvetro.safebox.utils.Slog;

import java.util.ArrayList;
import java.util.List;

public class ScreenLockView extends View {
	/** 点的半径 **/
	private int radius;
	/** 控件的宽度 **/
	private int width;
	/** 控件的高度 **/
	private int height;
	/** 宽高差的一半，用于纵向偏移 **/
	private int offset;
	/** 是否初始化 **/
	private boolean init;
	/** 绘制普通点的画笔 **/
	private Paint normalPointPaint;
	/** 绘制已经按下的点的画笔 **/
	private Paint pressedPointPaint;
	/** 已经绘制按下点外环的画笔 **/
	private Paint pressedRingPaint;
	/** 绘制出错点的画笔 **/
	private Paint errorPointPaint;
	/** 绘制出错点外环的画笔 **/
	private Paint errorRingPaint;
	/** 已经绘制按下点之间的画笔 **/
	private Paint linePressedPaint;
	/** 出错时绘制点之间的画笔 **/
	private Paint lineErrorPaint;
	/** 用户触摸到屏幕的点 **/
	private List<Point> pressedPoint;
	/** 画布的矩阵 **/
	private Matrix matrix;
	/** 存放9个点 **/
	private Point[][] points = new Point[3][3];
	/** 存储手指触摸屏幕时X轴的位置 **/
	private float moveX = -1;
	/** 存储手指触摸屏幕时Y轴的位置 **/
	private float moveY = -1;
	/** 是否能够触摸 **/
	private boolean isTouch = true;
	/** 监听屏幕 **/
	private OnScreenLockListener listener;
	/** 是否移动 **/
	private boolean isMove;
	/**
	 * Runs 500 ms after a finger-up that hit points, unless a new gesture starts first. It turns
	 * touch back on after onError and returns every point to state 1.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			isTouch = true;
			reset();
			invalidate();
		}
	};
	/**
	 * 监听图案
	 */
	public interface OnScreenLockListener {
		/**
		 * 手势密码
		 */
		public void getStringPassword(String password);

		/**
		 * 按下
		 */
		public void onPressed();
	}

	public ScreenLockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		pressedPoint = new ArrayList<>();
		matrix = new Matrix();

		normalPointPaint = new Paint();
		normalPointPaint.setColor(0xFFAAAAAA);
		normalPointPaint.setAntiAlias(true);
		normalPointPaint.setStyle(Paint.Style.STROKE);
		normalPointPaint.setStrokeWidth(2);

		pressedPointPaint = new Paint();
		pressedPointPaint.setColor(0xFFA4EED0);
		pressedPointPaint.setAntiAlias(true);

		pressedRingPaint = new Paint();
		pressedRingPaint.setColor(0xFFA4EED0);
		pressedRingPaint.setAntiAlias(true);
		pressedRingPaint.setStyle(Paint.Style.STROKE);
		pressedRingPaint.setStrokeWidth(2);

		errorPointPaint = new Paint();
		errorPointPaint.setColor(0xFFDE3E3E);
		errorPointPaint.setAntiAlias(true);

		errorRingPaint = new Paint();
		errorRingPaint.setColor(0xFFDE3E3E);
		errorRingPaint.setAntiAlias(true);
		errorRingPaint.setStyle(Paint.Style.STROKE);
		errorRingPaint.setStrokeWidth(2);

		linePressedPaint = new Paint();
		linePressedPaint.setColor(0xFFA4EED0);
		linePressedPaint.setAntiAlias(true);
		linePressedPaint.setStrokeWidth(10.0F);

		lineErrorPaint = new Paint();
		lineErrorPaint.setColor(0xFFDE3E3E);
		lineErrorPaint.setAntiAlias(true);
		lineErrorPaint.setStrokeWidth(10.0F);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
		int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
		// offset is half the gap between the two sides, e.g. 1080 by 1400 gives 160; initPoint
		// adds it to every y.
		if (sizeWidth > sizeHeight) {
			offset = (sizeWidth - sizeHeight) / 2;
		} else {
			offset = (sizeHeight - sizeWidth) / 2;
		}
		// The spec sizes are used as given, whatever the measure mode.
		setMeasuredDimension(sizeWidth, sizeHeight);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Points are laid out once, from the size at the first draw; a later size change does not
		// move them.
		if (!init) {
			width = getWidth();
			height = getHeight();
			// For width 1080 the radius is 72. The grid spacing is width / 4 = 270, more than two
			// radii, so circles never overlap and isPoint matches at most one.
			radius = width / 15;
			initPoint();
			init = true;
		}
		drawPoint(canvas);
		// moveX and moveY stay -1 until the first move, so no lines are drawn before then.
		if (moveX != -1 && moveY != -1) {
			drawLine(canvas);
		}
	}

	/**
	 * 点的状态：1 普通，2 按下，3 出错
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While touch is off, events are ignored but still consumed, because the method returns
		// true.
		if (isTouch) {
			float x = event.getX();
			float y = event.getY();
			Point point = null;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A new gesture starts on a clear grid: a reset still pending from the last one runs now.
				removeCallbacks(runnable);
				reset();
				point = isPoint(x, y);
				if (point != null) {
					point.setState(2);
					pressedPoint.add(point);
					// After reset the list holds only this point, so onPressed fires whenever the
					// down lands on a point.
					if (pressedPoint.size() == 1 && this.listener != null) {
						this.listener.onPressed();
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// A drag that starts away from every point never begins a pattern.
				if (pressedPoint.size() > 0) {
					point = isPoint(x, y);
					if (point != null) {
						// Each point enters the list at most once, so a pattern has 1 to 9 marks.
						if (!crossPoint(point)) {
							point.setState(2);
							pressedPoint.add(point);
						}
					}
					moveX = x;
					moveY = y;
					isMove = true;
				}
				break;
			case MotionEvent.ACTION_UP:
				isMove = false;
				// Marks run 1 to 9 row by row, so going down the left column and then along the
				// bottom row gives "14789". With no pressed points the listener still gets an
				// empty string.
				String tempPwd = "";
				for (Point tempPoint : pressedPoint) {
					tempPwd += tempPoint.getMark();
				}
				if (this.listener != null) {
					this.listener.getStringPassword(tempPwd);
					
				}
				if (pressedPoint.size() > 0) {
					// The listener runs before this post, so an onError it calls shows through the
					// invalidate below for 500 ms before the runnable clears it.
					postDelayed(runnable, 500);
				}
				break;
			default:
				break;
			}
			invalidate();
		}
		return true;
	}

	private boolean crossPoint(Point currentPoint) {
		if (pressedPoint.contains(currentPoint)) {
			return true;
		}
		return false;
	}

	public void setOnScreenLockListener(OnScreenLockListener listener) {
		this.listener = listener;
	}

	/**
	 * 是否点击到了点
	 */
	private Point isPoint(float x, float y) {
		for (int i = 0; i < points.length; i++) {
			for (int j = 0; j < points[i].length; j++) {
				Point point = points[i][j];
				if (isContain(point, x, y)) {
					return point;
				}
			}
		}
		return null;
	}

	private boolean isContain(Point point, float x, float y) {
		// The test is inclusive, so a touch exactly one radius from the centre still counts.
		return Math.sqrt(Math.pow(x - point.getX(), 2) + Math.pow(y - point.getY(), 2)) <= radius;
	}
	private void drawPoint(Canvas canvas) {
		for (int i = 0; i < points.length; i++) {
			for (int j = 0; j < points[i].length; j++) {
				int state = points[i][j].getState();
				if (state == 1) {
					canvas.drawCircle(points[i][j].getX(), points[i][j].getY(), radius, normalPointPaint);
				} else {
					// Every state other than 1 or 2 uses the error paints, so state 3 is drawn
					// here.
					if (state == 2) {
						canvas.drawCircle(points[i][j].getX(), points[i][j].getY(), radius, pressedRingPaint);
						canvas.drawCircle(points[i][j].getX(), points[i][j].getY(), radius / 2, pressedPointPaint);
					} else {
						canvas.drawCircle(points[i][j].getX(), points[i][j].getY(), radius, errorRingPaint);
						canvas.drawCircle(points[i][j].getX(), points[i][j].getY(), radius / 2, errorPointPaint);
					}
				}
			}
		}
	}

	private void initPoint() {
		// With width 1080 and offset 160, the columns sit at x 270, 540, 810 and the rows at y
		// 430, 700, 970.
		points[0][0] = new Point(width / 4, offset + width / 4, "1");
		points[0][1] = new Point(width / 2, offset + width / 4, "2");
		points[0][2] = new Point(width * 3 / 4, offset + width / 4, "3");
		points[1][0] = new Point(width / 4, offset + width / 2, "4");
		points[1][1] = new Point(width / 2, offset + width / 2, "5");
		points[1][2] = new Point(width * 3 / 4, offset + width / 2, "6");
		points[2][0] = new Point(width / 4, offset + width * 3 / 4, "7");
		points[2][1] = new Point(width / 2, offset + width * 3 / 4, "8");
		points[2][2] = new Point(width * 3 / 4, offset + width * 3 / 4, "9");
	}

	private void drawLine(Canvas canvas) {
		for (int i = 0; i < pressedPoint.size() - 1; i++) {
			Point pointFirst = pressedPoint.get(i);
			Point pointSecond = pressedPoint.get(i + 1);
			// Each segment takes its colour from its first point; after onError every pressed
			// point is state 3, so the whole path turns red.
			if (pointFirst.getState() == 2) {
				canvas.drawLine(pointFirst.getX(), pointFirst.getY(), pointSecond.getX(), pointSecond.getY(), linePressedPaint);
			} else {
				canvas.drawLine(pointFirst.getX(), pointFirst.getY(), pointSecond.getX(), pointSecond.getY(), lineErrorPaint); 
			}
		}
		// The line to the finger is drawn only during a move; on lift isMove is false, so only the
		// joined segments remain.
		if (isMove && !pressedPoint.isEmpty()) {
			Slog.e("pressedPoint.size = " + pressedPoint.size());
			Point currentP = pressedPoint.get(pressedPoint.size()- 1);
			canvas.drawLine(currentP.getX(), currentP.getY(), moveX, moveY, linePressedPaint);
		}
	}

	/**
	 * It does not call invalidate, so the red points show at the next redraw. Touch stays off
	 * until the runnable turns it back on.
	 */
	public void onError() {
		for (Point errorPoint : pressedPoint) {
			errorPoint.setState(3);
		}
		isTouch = false;

	}
	private float getDistance(Point point1, Point point2) {
		return (float) (Math.sqrt(Math.pow(point2.getX() - point1.getX(), 2) + Math.pow(point2.getY() - point1.getY(), 2)));
	}

	private float getDistance(Point point1, float x2, float y2) {
		Point point2 = new Point(x2, y2, null);
		return getDistance(point1, point2);
	}

	/**
	 * moveX and moveY keep their values, and nothing is redrawn here; callers invalidate
	 * afterwards.
	 */
	private void reset() {
		for (int i = 0; i < points.length; i++) {
			for (int j = 0; j < points[i].length; j++) {
				points[i][j].setState(1);
			}
		}
		pressedPoint.clear();
	}

}
