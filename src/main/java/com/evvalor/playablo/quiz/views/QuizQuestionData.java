/*
 * An empty class with no fields or methods.
 */
package com.evvalor.playablo.quiz.views;

public class QuizQuestionData {
}
