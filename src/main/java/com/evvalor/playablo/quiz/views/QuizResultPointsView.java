/*
 * A result panel that shows the quiz score as HTML-styled text over a pie chart of scored against
 * total. Call initScreen after the layout is inflated, because it relies on the child views that
 * init looks up.
 */
package com.evvalor.playablo.quiz.views;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvalor.playablo.R;
import com.evvalor.playablo.data.CommonData;

public class QuizResultPointsView extends RelativeLayout {
	private TextView tvScore;
	private QuizResultProgressView progressView;

	public QuizResultPointsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.quiz_result_points_view, this);
		init();
	}
	
	private void init() {
		this.progressView = (QuizResultProgressView) this.findViewById(R.id.progressView);
		this.tvScore = (TextView) this.findViewById(R.id.tvScore);
	}
	
	public void initScreen(CommonData.QuizModeType quizModeType, int totalScore, int scored) {
		String boldTxt;
		// The percentage is truncated, not rounded: 7 of 9 gives 77.7, stored as 77. The float
		// division means a totalScore of 0 does not throw.
		int percentage= (int)(((float)scored/(float)totalScore)*100);
		
		// Practice mode shows the percentage; every other mode shows the raw points.
		if(quizModeType==CommonData.QuizModeType.PRACTICE)
			boldTxt= "<font color=#55bb96><b>"+percentage+"%</b></font><br/><small><font color=#3c3c3c>Quiz score</font></small>";
		else
			boldTxt = "<font color=#55bb96><b>"+scored+"Pts</b></font><br/><small><font color=#3c3c3c>Quiz score</font></small>";
		
		this.tvScore.setText(Html.fromHtml(boldTxt));
		
		int circleSize = getResources().getDimensionPixelSize(R.dimen.quiz_result_points_circle_size);
		int iconColor = getResources().getColor(R.color.app_theme_color_green);
		// Passing -1 as the second progress makes the progress view skip its second wedge, so only
		// the green one is drawn.
		this.progressView.init(circleSize, totalScore, scored, -1, iconColor, Color.RED);
	}
}
