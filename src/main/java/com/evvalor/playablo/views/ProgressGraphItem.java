/*
 * Draws a titled line graph straight on its canvas. bindGraph copies the x labels, one value map
 * per x position (subject name to value), the subjects, their colours and the y range, while
 * showDataSet and hideDataSet toggle subjects by name; each of these invalidates so onDraw
 * repaints. onDraw lays out a plot box from the padding and text size, writes the title, axes, y
 * end labels and x labels, then for each visible subject joins its points in x order with a path
 * and marks each point with a circle.
 */
package com.evvalor.playablo.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * A titled line graph with one line per subject over dates (or weeks). Lines can be shown or hidden by
 * subject name. For a ranking, rank 1 is at the top and the points with no rank are left out.
 */
public class ProgressGraphItem extends View {

    private String title = "", unit = "";
    private final ArrayList<String> xLabels = new ArrayList<>();
    /**
     * Entry i holds the values at xLabels entry i, keyed by subject; a subject missing from a map
     * has no point there.
     */
    private final ArrayList<HashMap<String, Integer>> values = new ArrayList<>();
    private final ArrayList<String> subjectNames = new ArrayList<>();
    private final HashMap<String, Integer> subjectColors = new HashMap<>();
    /**
     * Not touched by bindGraph, so a hidden subject stays hidden when new data is bound.
     */
    private final Set<String> hiddenSubjects = new HashSet<>();
    private boolean isRanking;
    private int maxVal;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp;

    public ProgressGraphItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(11 * dp);
        axisPaint.setColor(Color.LTGRAY);
        axisPaint.setStrokeWidth(dp);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * dp);
    }

    public void setLabel(String title, String unit) {
        this.title = title;
        this.unit = unit;
        invalidate();
    }

    public void bindGraph(ArrayList<String> xLabels, ArrayList<HashMap<String, Integer>> values, ArrayList<String> subjectNames,
                          HashMap<String, Integer> subjectColors, boolean isRanking, int maxVal) {
        this.xLabels.clear();
        this.xLabels.addAll(xLabels);
        this.values.clear();
        // Each map is copied, so later changes to the caller's maps leave the graph as it is until
        // bindGraph runs again.
        for (HashMap<String, Integer> map : values) {
            this.values.add(new HashMap<>(map));
        }
        this.subjectNames.clear();
        this.subjectNames.addAll(subjectNames);
        this.subjectColors.clear();
        this.subjectColors.putAll(subjectColors);
        this.isRanking = isRanking;
        this.maxVal = maxVal;
        invalidate();
    }

    public void showDataSet(String subjectName) {
        hiddenSubjects.remove(subjectName);
        invalidate();
    }

    public void hideDataSet(String subjectName) {
        hiddenSubjects.add(subjectName);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float lineHeight = textPaint.getTextSize() * 1.4f;
        float top = getPaddingTop() + lineHeight * 1.5f;
        float bottom = getHeight() - getPaddingBottom() - lineHeight;
        // Leaves room left of the y axis for labels of up to four digits plus a gap.
        float left = getPaddingLeft() + textPaint.measureText("0000") + 4 * dp;
        float right = getWidth() - getPaddingRight() - 8 * dp;

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setFakeBoldText(true);
        canvas.drawText(title + " (" + unit + ")", getPaddingLeft(), getPaddingTop() + lineHeight, textPaint);
        textPaint.setFakeBoldText(false);

        canvas.drawLine(left, top, left, bottom, axisPaint);
        canvas.drawLine(left, bottom, right, bottom, axisPaint);
        // When the view is too small for a plot box, only the title and the axes are drawn.
        if (bottom <= top || right <= left) return;

        // y scale: 0 (or rank 1) to the largest value
        int low = isRanking ? 1 : 0;
        // High is at least low + 1, so the range used below is never zero; a ranking with maxVal 1
        // gives low 1 and high 2.
        int high = Math.max(maxVal, low + 1);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        // For a ranking the top label is the best rank, 1, and the bottom one the worst, the
        // reverse of a value graph.
        canvas.drawText(String.valueOf(isRanking ? low : high), left - 4 * dp, top + textPaint.getTextSize() / 2, textPaint);
        canvas.drawText(String.valueOf(isRanking ? high : low), left - 4 * dp, bottom, textPaint);

        int count = xLabels.size();
        if (count == 0) return;
        // A single label is centred in the plot rather than put on the y axis.
        float step = count > 1 ? (right - left) / (count - 1) : 0;
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < count; i++) {
            float x = count > 1 ? left + i * step : (left + right) / 2;
            canvas.drawText(xLabels.get(i), x, bottom + lineHeight, textPaint);
        }

        for (String subject : subjectNames) {
            if (hiddenSubjects.contains(subject)) continue;
            Integer color = subjectColors.get(subject);
            linePaint.setColor(color != null ? color : Color.LTGRAY);
            Path path = new Path();
            boolean started = false;
            for (int i = 0; i < count && i < values.size(); i++) {
                Integer value = values.get(i).get(subject);
                // A missing value is skipped, and the path's next lineTo joins the points on
                // either side of the gap.
                if (value == null) continue;
                float x = count > 1 ? left + i * step : (left + right) / 2;
                // Example: value 30 with low 0 and high 60 gives fraction 0.5, halfway up; rank 1
                // on a 1 to 5 scale gives 0, flipped to 1, at the top.
                float fraction = (float) (value - low) / (high - low);
                if (isRanking) fraction = 1 - fraction;
                float y = bottom - fraction * (bottom - top);
                if (started) {
                    path.lineTo(x, y);
                } else {
                    path.moveTo(x, y);
                    started = true;
                }
                // The circle uses the stroke paint, so each point shows as a ring in the subject's
                // colour.
                canvas.drawCircle(x, y, 3 * dp, linePaint);
            }
            canvas.drawPath(path, linePaint);
        }
    }
}
