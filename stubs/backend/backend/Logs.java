/*
 * Part of the server stand-in (see Backend): the parent's log of quizzes played and the review of one quiz.
 *
 * The log is Home's getLastPlayed (the child's submitted quizzes, newest first, paged, of the period the parent
 * chose by log_duration). The review of a submitted quiz: its questions in the form the quiz views read (the
 * seed's question bank, as Quizzes serves them) with the child's answer (given_answer_metadata_ids), time
 * (seconds_used, -1: ran out of time) and score (mark_obtained) as submitted. A spoken quiz's review is the
 * spoken quizzes' own, when they serve one.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Logs {
    private final Backend b;

    Logs(Backend backend) {
        b = backend;
    }

    void register() throws JSONException {
        Backend.Handler spoken = b.handler("POST /ws/getReviewQuiz");
        b.route("POST /ws/getReviewQuiz", r -> review(r, spoken));
    }

    private Backend.Reply review(Backend.Request r, Backend.Handler spoken) throws Exception {
        JSONObject request = r.json();
        JSONObject quiz = null;
        for (JSONObject submitted : b.submissions()) {
            if (submitted.optInt("quiz_id") == request.optInt("quiz_id") && submitted.optString("child_id").equals(request.optString("child_id"))) {
                quiz = submitted;
            }
        }
        if (quiz == null) {
            return Backend.json(Backend.fail(404, "No such quiz"));
        }
        if (quiz.optString("subject_type").equals("SE") && spoken != null) {
            return spoken.handle(r);
        }
        JSONArray bank = b.seed.getJSONObject("questions").optJSONArray(String.valueOf(quiz.getInt("skill_id")));
        JSONArray asked = quiz.getJSONArray("questions");
        JSONArray questions = new JSONArray();
        for (int i = 0; i < asked.length(); i++) {
            JSONObject given = asked.getJSONObject(i);
            for (int q = 0; bank != null && q < bank.length(); q++) {
                if (bank.getJSONObject(q).getInt("id") == given.getInt("question_id")) {
                    questions.put(Quizzes.appForm(bank.getJSONObject(q)).put("given_answer_metadata_ids", given.optString("user_answer"))
                            .put("seconds_used", given.optInt("time_taken")).put("mark_obtained", given.optInt("score")));
                }
            }
        }
        return Backend.json(Backend.ok(new JSONObject().put("questions", questions).put("quiz_question_time", Quizzes.QUIZ_TIME)
                .put("TotalScore", quiz.optInt("total_mark"))));
    }
}
