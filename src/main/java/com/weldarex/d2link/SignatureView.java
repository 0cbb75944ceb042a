package com.weldarex.d2link;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Draws a signature's strokes. On the pad a finger's strokes are recorded; in a form a tap goes to
 * the layout's onClick. The value is each stroke's points "x,y" separated by spaces, strokes
 * separated by ";", and "" when blank.
 */
public class SignatureView extends View {
	boolean _isPad = false;
	private ArrayList<ArrayList<Point>> _strokes = new ArrayList<ArrayList<Point>>();
	private Paint _paint = new Paint();

	public SignatureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_paint.setColor(Color.BLACK);
		_paint.setStrokeWidth(3);
		_paint.setAntiAlias(true);
	}

	public String getValue() {
		StringBuffer sb = new StringBuffer();
		for (ArrayList<Point> stroke : _strokes) {
			if (sb.length() > 0) sb.append(';');
			for (int i = 0; i < stroke.size(); i++) {
				if (i > 0) sb.append(' ');
				sb.append(stroke.get(i).x).append(',').append(stroke.get(i).y);
			}
		}
		return sb.toString();
	}

	public void setValue(String value) {
		_strokes.clear();
		if (value != null && value.length() > 0) {
			for (String s : value.split(";")) {
				ArrayList<Point> stroke = new ArrayList<Point>();
				for (String p : s.trim().split(" ")) {
					String[] xy = p.split(",");
					stroke.add(new Point(Integer.parseInt(xy[0]), Integer.parseInt(xy[1])));
				}
				_strokes.add(stroke);
			}
		}
		invalidate();
	}

	public void clear() {
		_strokes.clear();
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!_isPad) return super.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			_strokes.add(new ArrayList<Point>());
		}
		if (_strokes.size() > 0) {
			ArrayList<Point> stroke = _strokes.get(_strokes.size() - 1);
			for (int h = 0; h < event.getHistorySize(); h++) {
				stroke.add(new Point((int) event.getHistoricalX(h), (int) event.getHistoricalY(h)));
			}
			stroke.add(new Point((int) event.getX(), (int) event.getY()));
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (ArrayList<Point> stroke : _strokes) {
			for (int i = 1; i < stroke.size(); i++) {
				canvas.drawLine(stroke.get(i - 1).x, stroke.get(i - 1).y, stroke.get(i).x, stroke.get(i).y, _paint);
			}
		}
	}
}
