/*
 * Draws the lines and handle circles of a match question and turns a drag from a left handle into
 * a link with a right option. The caller passes the options to setIndicatorList and reports a
 * touched left handle with onLineStart; only while such a line is pending does onTouchEvent take
 * touches, moving the loose end on MOVE and calling onLineEnd on UP. onLineEnd finds the right
 * option under the finger, breaks earlier links of both options and stores the new line keyed by
 * the left option's id. Links live in each option's MatchOptionData, while mapLines and
 * mapIndicatorStatus hold what onDraw paints.
 */
package com.evvalor.playablo.quiz.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evvalor.playablo.R;
import com.evvalor.playablo.quiz.views.OptionBtnBase.EnumQuestionOptionStatus;

import java.util.HashMap;
import java.util.Map;

/**
 * Lies under the options of a match question and draws the handle circles and the lines
 * between a left option and a right option. A line is started by {@link #onLineStart} (the
 * left handle was touched), follows the finger, and links both options when it is dropped
 * on a right option.
 */
public class MatchLineDrawView extends View {

	public interface DrawViewListener {
		void onLineDrawn();
	}

	/**
	 * Value of activeFromId while no line is being dragged.
	 */
	private static final int NO_LINE = Integer.MIN_VALUE;

	private class Line {
		float x1, y1, x2, y2;
		EnumQuestionOptionStatus status;

		Line(float x1, float y1, float x2, float y2, EnumQuestionOptionStatus status) {
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
			this.status = status;
		}
	}

	private DrawViewListener listener;
	private HashMap<Integer, QuizViewMatch.IndicatorData> mapIndicators = new HashMap<>();
	/**
	 * Lines keyed by the id of their left option, so a left option has at most one line and a new
	 * line from it replaces the old one.
	 */
	private HashMap<Integer, Line> mapLines = new HashMap<>();
	/**
	 * Status per option id, which sets the colour of its handle; an id missing from the map is
	 * drawn grey.
	 */
	private HashMap<Integer, EnumQuestionOptionStatus> mapIndicatorStatus = new HashMap<>();

	/**
	 * Id of the left option whose line is being dragged, or NO_LINE; onTouchEvent declines every
	 * touch while it is NO_LINE.
	 */
	private int activeFromId = NO_LINE;
	private float startX, startY, endX, endY;

	private int circleRadius;
	private Paint linePaint;
	private Paint circlePaint;
	private int[] myLocation = new int[2];
	private int[] viewLocation = new int[2];

	public MatchLineDrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
		circleRadius = getResources().getDimensionPixelSize(R.dimen.quiz_match_option_circle_diameter) / 2;

		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		// The stroke is a third of the radius: a 60 px circle diameter gives radius 30 and a 10 px
		// line.
		linePaint.setStrokeWidth(circleRadius / 3f);

		circlePaint = new Paint();
		circlePaint.setAntiAlias(true);
		circlePaint.setStyle(Paint.Style.FILL);
	}

	public void setListener(DrawViewListener listener) {
		this.listener = listener;
	}

	/** A new set of options: forget the lines of the previous question */
	public void setIndicatorList(HashMap<Integer, QuizViewMatch.IndicatorData> mapIndicators) {
		// The map is kept, not copied, so onLineEnd links the same option data the caller holds.
		this.mapIndicators = mapIndicators;
		mapLines.clear();
		mapIndicatorStatus.clear();
		activeFromId = NO_LINE;
		invalidate();
	}

	/** The handle of the left option optionId was touched at (x, y) */
	public void onLineStart(int optionId, float x, float y) {
		activeFromId = optionId;
		startX = endX = x;
		startY = endY = y;
		invalidate();
	}

	/** A fixed line, used to show the given or the correct answers */
	public void drawLine(int fromId, float x1, float y1, float x2, float y2, boolean isCorrect) {
		mapLines.put(fromId, new Line(x1, y1, x2, y2, isCorrect ? EnumQuestionOptionStatus.RIGHT : EnumQuestionOptionStatus.WRONG));
		invalidate();
	}

	public void setIndicatorStatus(QuizViewMatch.IndicatorData indicatorData, EnumQuestionOptionStatus status) {
		int id = indicatorData.optionData.getId();
		mapIndicatorStatus.put(id, status);
		// Lines are keyed only by left ids, so a right option's status changes its handle colour
		// and never a line.
		if (indicatorData.optionData.isLeftSide() && mapLines.containsKey(id)) {
			mapLines.get(id).status = status;
		}
		invalidate();
	}

	public boolean isAllLinesDrawn() {
		for (QuizViewMatch.IndicatorData data : mapIndicators.values()) {
			if (data.optionData.isLeftSide() && data.optionData.getCurrentLinkedAnswerId() == MatchOptionData.NOT_LINKED) {
				return false;
			}
		}
		// With no options at all the answer is false, not true.
		return !mapIndicators.isEmpty();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (activeFromId == NO_LINE) {
			return false;
		}

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Only a touch that began on the handle just reported by onLineStart
				if (Math.hypot(event.getX() - startX, event.getY() - startY) > 3 * circleRadius) {
					activeFromId = NO_LINE;
					invalidate();
					return false;
				}
				return true;

			case MotionEvent.ACTION_MOVE:
				endX = event.getX();
				endY = event.getY();
				invalidate();
				return true;

			case MotionEvent.ACTION_UP:
				onLineEnd(event.getX(), event.getY());
				return true;

			case MotionEvent.ACTION_CANCEL:
				activeFromId = NO_LINE;
				invalidate();
				return true;
		}
		return true;
	}

	private void onLineEnd(float x, float y) {
		int fromId = activeFromId;
		// Cleared first, so onDraw stops drawing the loose line whether or not the drop lands on a
		// right option.
		activeFromId = NO_LINE;
		QuizViewMatch.IndicatorData from = mapIndicators.get(fromId);
		QuizViewMatch.IndicatorData target = findRightOption(x, y);

		// A drop outside every right option, or an id absent from mapIndicators, leaves every link
		// as it was.
		if (from == null || target == null) {
			invalidate();
			return;
		}

		int targetId = target.optionData.getId();

		// The left option leaves its previous right option
		int oldRightId = from.optionData.getCurrentLinkedAnswerId();
		// If the left option was linked elsewhere, that right option is freed; its old line needs
		// no removal, since the put below replaces it under the same key.
		if (oldRightId != MatchOptionData.NOT_LINKED && oldRightId != targetId) {
			unlink(oldRightId);
		}

		// The right option leaves its previous left option, and that line goes
		int oldLeftId = target.optionData.getCurrentLinkedAnswerId();
		// Example: left 1 is joined to right 5 and the user drags left 2 onto 5; left 1 is
		// unlinked and its line removed, then 2 and 5 are linked.
		if (oldLeftId != MatchOptionData.NOT_LINKED && oldLeftId != fromId) {
			unlink(oldLeftId);
			mapLines.remove(oldLeftId);
		}

		from.optionData.setCurrentLinkedAnswerId(targetId);
		target.optionData.setCurrentLinkedAnswerId(fromId);

		float[] end = getHandleCenter(target);
		// The line runs from the touch point reported by onLineStart to the centre of the target's
		// handle.
		mapLines.put(fromId, new Line(startX, startY, end[0], end[1], EnumQuestionOptionStatus.SELECTED));
		mapIndicatorStatus.put(fromId, EnumQuestionOptionStatus.SELECTED);
		mapIndicatorStatus.put(targetId, EnumQuestionOptionStatus.SELECTED);
		invalidate();

		if (listener != null) {
			listener.onLineDrawn();
		}
	}

	private void unlink(int optionId) {
		QuizViewMatch.IndicatorData data = mapIndicators.get(optionId);
		if (data != null) {
			// Only the link and the status are cleared here; the caller removes a line when one
			// must go.
			data.optionData.setCurrentLinkedAnswerId(MatchOptionData.NOT_LINKED);
		}
		mapIndicatorStatus.remove(optionId);
	}

	/** The right option under (x, y); a drop a little outside the card, toward the handle, counts too */
	private QuizViewMatch.IndicatorData findRightOption(float x, float y) {
		getLocationOnScreen(myLocation);
		for (QuizViewMatch.IndicatorData data : mapIndicators.values()) {
			if (data.optionData.isLeftSide()) {
				continue;
			}
			OptionBtnMatch btn = data.optionBtn;
			btn.getLocationOnScreen(viewLocation);
			// The hit box reaches two radii left of the option, so a drop just short of its left
			// edge still counts.
			float left = viewLocation[0] - myLocation[0] - 2 * circleRadius;
			float top = viewLocation[1] - myLocation[1];
			float right = viewLocation[0] - myLocation[0] + btn.getWidth();
			float bottom = top + btn.getHeight();
			if (x >= left && x <= right && y >= top && y <= bottom) {
				return data;
			}
		}
		return null;
	}

	/** Centre of the handle of an option, in this view's coordinates */
	private float[] getHandleCenter(QuizViewMatch.IndicatorData data) {
		getLocationOnScreen(myLocation);
		View handle = data.optionBtn.indicatorImage;
		handle.getLocationOnScreen(viewLocation);
		// Subtracting this view's screen position from the handle's gives the handle in this
		// view's coordinates wherever both sit in the layout.
		return new float[]{viewLocation[0] - myLocation[0] + handle.getWidth() / 2f, viewLocation[1] - myLocation[1] + handle.getHeight() / 2f};
	}

	private int getStatusColor(EnumQuestionOptionStatus status) {
		if (status == null) {
			return Color.parseColor("#b0b0b0");
		}
		switch (status) {
			case RIGHT:
				return Color.parseColor("#55bb96");
			case WRONG:
				return Color.parseColor("#ff5756");
			case SELECTED:
				return Color.parseColor("#2ebfca");
			default:
				return Color.parseColor("#b0b0b0");
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		for (Line line : mapLines.values()) {
			linePaint.setColor(getStatusColor(line.status));
			canvas.drawLine(line.x1, line.y1, line.x2, line.y2, linePaint);
		}

		if (activeFromId != NO_LINE) {
			linePaint.setColor(getStatusColor(EnumQuestionOptionStatus.SELECTED));
			canvas.drawLine(startX, startY, endX, endY, linePaint);
		}

		for (Map.Entry<Integer, QuizViewMatch.IndicatorData> entry : mapIndicators.entrySet()) {
			// Options not laid out yet are skipped, since getHandleCenter would otherwise read
			// positions from before layout.
			if (entry.getValue().optionBtn.getWidth() == 0) {
				continue;
			}
			float[] center = getHandleCenter(entry.getValue());
			circlePaint.setColor(getStatusColor(mapIndicatorStatus.get(entry.getKey())));
			canvas.drawCircle(center[0], center[1], circleRadius, circlePaint);
		}
	}
}
