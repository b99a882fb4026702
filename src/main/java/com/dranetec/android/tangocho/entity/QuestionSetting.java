/*
 * Holds the options for one memorization test (which side is shown first, how many questions, how
 * words are ordered and which words are included) and passes them between Android components as a
 * Parcelable. The three choices are nested enums that go into the parcel by constant name and come
 * back through valueOf, with the question count as an int between them. writeToParcel and the
 * Parcel constructor must keep the same order of four values, and the CREATOR built in the static
 * block sends unparceling through that constructor.
 */
package com.dranetec.android.tangocho.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Represents a setting for memorization test.
 */

public final class QuestionSetting implements Parcelable, Serializable {

    private QuestionAnswerOrder questionAnswerOrder;

    private int numberOfQuestions;

    private QuestionWordOrder questionWordOrder;

    private TargetWordFilter targetWordFilter;

    public final QuestionAnswerOrder getQuestionAnswerOrder() {
        return this.questionAnswerOrder;
    }

    public final void setQuestionAnswerOrder(QuestionAnswerOrder questionAnswerOrder) {
        this.questionAnswerOrder = questionAnswerOrder;
    }

    public final int getNumberOfQuestions() {
        return this.numberOfQuestions;
    }

    public final void setNumberOfQuestions(int numberOfQuestions) {
        this.numberOfQuestions = numberOfQuestions;
    }

    public final QuestionWordOrder getQuestionWordOrder() {
        return this.questionWordOrder;
    }

    public final void setQuestionWordOrder(QuestionWordOrder questionWordOrder) {
        this.questionWordOrder = questionWordOrder;
    }

    public final TargetWordFilter getTargetWordFilter() {
        return this.targetWordFilter;
    }

    public final void setTargetWordFilter(TargetWordFilter targetWordFilter) {
        this.targetWordFilter = targetWordFilter;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Each enum field must be set before writing, because name() is called on it; an instance
        // from the no-argument constructor has all three as null.
        dest.writeString(this.questionAnswerOrder.name());
        dest.writeInt(numberOfQuestions);

        dest.writeString(this.questionWordOrder.name());

        dest.writeString(this.targetWordFilter.name());
    }

    @Override
    public int describeContents() {

        return 0;
    }

    public static final class Companion {

        private Companion() {
        }
    }

    public enum QuestionAnswerOrder {

        WORD_FIRST, ANSWER_FIRST;

        private QuestionAnswerOrder() {
        }
    }

    public enum QuestionWordOrder {

        RANDOM, UPDATED_AT_ASC, UPDATED_AT_DESC, CREATED_AT_ASC, CREATED_AT_DESC;

        private QuestionWordOrder() {
        }
    }

    public enum TargetWordFilter {

        NONE, EXCLUDE_MEMORIZED, ONLY_WEAK_WORDS;

        private TargetWordFilter() {
        }
    }

    public QuestionSetting() {

    }

    public QuestionSetting(Parcel source) {

        // valueOf throws IllegalArgumentException when the string matches no constant, so renaming
        // a constant breaks parcels written under the old name; "ANSWER_FIRST", for example, maps
        // back to ANSWER_FIRST.
        questionAnswerOrder = QuestionAnswerOrder.valueOf(source.readString());
        numberOfQuestions = source.readInt();

        questionWordOrder = QuestionWordOrder.valueOf(source.readString());

        targetWordFilter = TargetWordFilter.valueOf(source.readString());
    }

    static {
        Companion = new Companion();

        CREATOR = new Creator<QuestionSetting>() {

            @Override
            public QuestionSetting createFromParcel(Parcel source) {
                return new QuestionSetting(source);
            }

            @Override
            public QuestionSetting[] newArray(int size) {
                return new QuestionSetting[size];
            }
        };
    }

    public static final Companion Companion;
    public static final Creator<QuestionSetting> CREATOR;
}
