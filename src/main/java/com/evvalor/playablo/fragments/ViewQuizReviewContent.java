/*
 * A custom view that replays one answered quiz question for review, with a timer, a running points
 * bar and a feedback button. showQuestion reads the question JSON and scales the timer and
 * progress bar by quiz mode. It then builds the matching quiz view through getQuizView, asks it to
 * display the review, and writes this question's score into a caller-owned map whose values are
 * summed for the progress. The feedback button opens a dialog built from the stored feedback
 * fields. showCorrectAnswer depends on showQuestion having created the quiz view first.
 */
package com.evvalor.playablo.fragments;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.evvalor.playablo.R;
import com.evvalor.playablo.data.CommonData;
import com.evvalor.playablo.data.EnumQuestionType;
import com.evvalor.playablo.quiz.views.CustomTimerView;
import com.evvalor.playablo.quiz.views.QuizPlayViewBase;
import com.evvalor.playablo.quiz.views.QuizViewMCQ;
import com.evvalor.playablo.quiz.views.QuizViewMMCQ;
import com.evvalor.playablo.quiz.views.QuizViewMatch;
import com.evvalor.playablo.quiz.views.QuizViewOrder;
import com.evvalor.playablo.quiz.views.QuizViewSort;
import com.cyterix.decider.base.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ViewQuizReviewContent extends RelativeLayout {
  private static final String TAG = "ViewQuizReviewContent";
  private FrameLayout reviewContainer;
  private TextView tvPts;
  private SeekBar ptsProgressBar;
  private ImageView ivFeedback;
  private Context mContext;
  private String subjectName;

  /**
   * Null until showQuestion gets a result from displayReview; it is passed to the feedback dialog.
   */
  private Boolean answerStatus;
  private String feedbackForCorrectAnswer;
  private String imageForCorrectAnswer;
  private String feedbackForIncorrectAnswer;
  private String imageForIncorrectAnswer;

  private QuizPlayViewBase quizPlayView = null;
  private TextView tvQuestionNo;

  /**
   * Set when seconds_used is negative and never set back to false afterwards.
   */
  private Boolean ranOutOfTime = false;
  private FragmentDialogResultAnswer fragmentDialogResultAnswer;

  public ViewQuizReviewContent(final Context context, final AttributeSet attrs,
      final String subjectName) {
    super(context, attrs);
    this.mContext = context;
    this.subjectName = subjectName;
    // Inflates the base layout
    LayoutInflater.from(context).inflate(R.layout.fragment_quiz_review_content, this);

    reviewContainer = findViewById(R.id.reviewContainer);

    ptsProgressBar = findViewById(R.id.ptsProgressBar);
    tvPts = findViewById(R.id.tvPts);
    tvQuestionNo = findViewById(R.id.tvQuestionNo);

    ptsProgressBar.setEnabled(false);

    ivFeedback = findViewById(R.id.btnFeedback);
    ivFeedback.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View view) {
        // The dialog is offered only when correct-answer text or image exists; feedback for
        // incorrect answers alone does not enable it.
        if (!TextUtils.isEmpty(feedbackForCorrectAnswer) || !TextUtils.isEmpty(
            imageForCorrectAnswer)) {
          showFeedbackDialog();
        }
      }
    });
  }

  public void showFeedbackDialog() {
    // The view's context must be a BaseActivity, or this cast throws ClassCastException.
    FragmentManager fm = ((BaseActivity) mContext).getSupportFragmentManager();
    fragmentDialogResultAnswer =
        (FragmentDialogResultAnswer) fm.findFragmentByTag("fragment_quiz");
    // Looking up the tag first stops a second tap from stacking another dialog while one is
    // showing.
    if (fragmentDialogResultAnswer == null) {
      fragmentDialogResultAnswer = FragmentDialogResultAnswer.newInstance(answerStatus,
          ranOutOfTime, feedbackForCorrectAnswer, imageForCorrectAnswer,
          feedbackForIncorrectAnswer, imageForIncorrectAnswer);
      fragmentDialogResultAnswer.show(fm, "fragment_quiz");
    }
  }

  public boolean showQuestion(final JSONObject question, int timeLimit,
      CommonData.QuizModeType quizMode,
      HashMap<Integer, Integer> scoreForQuestionWithIndex,
      int index,
      int questionCount, int totalPoints) {
    int score = 0;
    int seconds_used = 0;
    EnumQuestionType question_type = null;
    CustomTimerView timerView = findViewById(R.id.timerView);
    // Any JSON error is caught and printed; if it happens before question_type is set, the method
    // returns false below.
    try {
      // Set the question index
      tvQuestionNo.setText(Html.fromHtml("Question <b>" + (index + 1) + "/" + questionCount + "</b>"));

      final String quesTypeStr = question.getString("question_type");

      feedbackForCorrectAnswer = question.optString("FeedbackForCorrectAnswer");
      imageForCorrectAnswer = question.optString("ImageForCorrectAnswer");

      feedbackForIncorrectAnswer =
          question.optString("FeedbackForIncorrectAnswer");
      imageForIncorrectAnswer = question.optString("ImageForIncorrectAnswer");

      question_type = EnumQuestionType.getQuestionType(quesTypeStr);
      seconds_used = question.getInt("seconds_used");
      // A negative seconds_used marks a question where time ran out.
      if (seconds_used < 0) {
        ranOutOfTime = true;
      }

      // Values outside 0 to timeLimit-1 are clamped to the full limit. For example, -1 or 75 with
      // a 60-second limit both show 60/60 and score as 60 seconds used.
      if (seconds_used >= 0 && seconds_used < timeLimit) {
        timerView.setTimerValue(seconds_used, timeLimit);
      } else {
        seconds_used = timeLimit;
        timerView.setTimerValue(timeLimit, timeLimit);
      }

      // set the SeekBar max limit according to quiz mode
      if (quizMode == CommonData.QuizModeType.PRACTICE) {
        // Practice scores one point per correct answer, so the bar's maximum is the question
        // count; other modes use the total points available.
        timerView.setVisibility(INVISIBLE);
        ptsProgressBar.setMax(questionCount);
      } else {
        timerView.setVisibility(VISIBLE);
        ptsProgressBar.setMax(totalPoints);
      }
    } catch (final Exception e) {
      e.printStackTrace();
    }

    if (question_type == null) {
      return false;
    }

    // Play the content
    quizPlayView = getQuizView(question_type);
    reviewContainer.addView(quizPlayView);
    // displayReview renders the stored answer in review mode and reports whether it was correct.
    boolean isAnswerCorrect = quizPlayView.displayReview(question, false);
    answerStatus = isAnswerCorrect;
    if (isAnswerCorrect) {
      // A correct answer scores 1 in practice; other modes ask the view for a score based on
      // seconds_used. A wrong answer stays at 0.
      score = 1;
      if (quizMode != CommonData.QuizModeType.PRACTICE) {
        score = quizPlayView.getScore(seconds_used);
      }
    }

    // Update the score Map
    scoreForQuestionWithIndex.put(index, score);

    // calculate and update the points in progress bar
    int points = 0;
    // Summing the whole map means showing the same index again overwrites its score rather than
    // counting it twice.
    for (Map.Entry<Integer, Integer> indexPoint : scoreForQuestionWithIndex.entrySet()) {
      points += indexPoint.getValue();
    }

    ptsProgressBar.setProgress(points);
    if (quizMode == CommonData.QuizModeType.PRACTICE) {
      // Example: 3 points over 4 questions gives 3/4*100 = 75, shown as "75 % ".
      tvPts.setText((int) ((float) points / (float) questionCount * 100.0F) + " % ");
    } else {
      tvPts.setText(points + " pts ");
    }

    // hide the feedback button when there is no feedback message available
    if (TextUtils.isEmpty(feedbackForCorrectAnswer) && TextUtils.isEmpty(imageForCorrectAnswer)) {
      // INVISIBLE rather than GONE keeps the button's space in the layout.
      ivFeedback.setVisibility(INVISIBLE);
    }

    return isAnswerCorrect;
  }

  public void showCorrectAnswer() {
    // Requires an earlier showQuestion call that created quizPlayView.
    quizPlayView.calculateResult(true, false);
  }

  /**
   * Maps each question type to its view; a type without a case here returns null.
   */
  private QuizPlayViewBase getQuizView(final EnumQuestionType question_type) {
    QuizPlayViewBase quizView = null;
    switch (question_type) {
      case MCQ:
        quizView = new QuizViewMCQ(mContext, subjectName);
        break;
      case MMCQ:
        quizView = new QuizViewMMCQ(mContext, subjectName);
        break;
      case ORDER:
        quizView = new QuizViewOrder(mContext, subjectName);
        break;
      case MATCH:
        quizView = new QuizViewMatch(mContext);
        break;
      case SORT:
        quizView = new QuizViewSort(mContext, true, subjectName);
        break;
    }
    return quizView;
  }
}
