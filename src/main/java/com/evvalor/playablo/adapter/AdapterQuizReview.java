/*
 * Supplies ViewPager pages for reviewing a quiz, each page a freshly built review view that is
 * added to the container and filled from the question object at that index. All pages share one
 * score map and get their index and the total count, so a page can combine the scores of others.
 * Pages are the keys themselves: destroyItem removes the view and isViewFromObject compares by
 * identity.
 */
package com.evvalor.playablo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;

import com.evvalor.playablo.data.CommonData;
import com.evvalor.playablo.fragments.ViewQuizReviewContent;

import java.util.HashMap;

import org.json.JSONArray;

/**
 * Pages of the quiz review: one {@link ViewQuizReviewContent} per question.
 */
public class AdapterQuizReview extends PagerAdapter {
	private Context mContext;
	private JSONArray jsonArrQuestions;
	private int quizMaxTime;
	private CommonData.QuizModeType quizMode;
	private FragmentManager fragmentManager;
	private int maxQuestionScore;
	private String subjectName;
	/** Score of each question shown so far, by question index; the pages sum it into the points bar */
	private HashMap<Integer, Integer> mapScoreForQuestion = new HashMap<>();

	public AdapterQuizReview(Context context, JSONArray jsonArrQuestions, int quizMaxTime,
			CommonData.QuizModeType quizMode, FragmentManager fragmentManager, int maxQuestionScore, String subjectName) {
		this.mContext = context;
		this.jsonArrQuestions = jsonArrQuestions;
		this.quizMaxTime = quizMaxTime;
		this.quizMode = quizMode;
		this.fragmentManager = fragmentManager;
		this.maxQuestionScore = maxQuestionScore;
		this.subjectName = subjectName;
	}

	@Override
	public int getCount() {
		// A null question array gives an empty pager instead of failing.
		return jsonArrQuestions == null ? 0 : jsonArrQuestions.length();
	}

	@NonNull
	@Override
	public Object instantiateItem(@NonNull ViewGroup container, int position) {
		ViewQuizReviewContent content = new ViewQuizReviewContent(mContext, null, subjectName);
		container.addView(content);
		// A question that fails to load, through a bad JSON index or an error in showQuestion, is
		// only logged; the empty or partly filled page stays in the container.
		try {
			content.showQuestion(jsonArrQuestions.getJSONObject(position), quizMaxTime, quizMode,
					mapScoreForQuestion, position, getCount(), maxQuestionScore);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}

	@Override
	public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
		return view == object;
	}
}
