/*
 * Models one word entry with its answer, owning wordbook id, memorization timestamp, weak flag and
 * creation and update timestamps, matching the columns of the words table that
 * WordbookDatabaseHelper creates. Accessors read and write the fields directly. The instance moves
 * between components as a Parcelable through writeToParcel and the Parcel constructor, which the
 * static CREATOR calls.
 */
package com.dranetec.android.tangocho.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Representing a word.
 */
public final class Word implements Parcelable, Entity, Serializable {

    public static final Word.Companion Companion = new Word.Companion();
    public static final Creator<Word> CREATOR;
    private int wordId;
    private int wordbookId;
    private String word;
    private String answer;
    private String memorizedAt;
    private boolean weak;
    private String createdAt;
    private String updatedAt;

    public final int getId() {
        return this.wordId;
    }

    public final void setId(int id) {
        this.wordId = id;
    }

    public final int getWordbookId() {
        return this.wordbookId;
    }

    public final void setWordbookId(int wordbookId) {
        this.wordbookId = wordbookId;
    }

    public final String getWord() {
        return this.word;
    }

    public final void setWord(String word) {
        this.word = word;
    }

    public final String getAnswer() {
        return this.answer;
    }

    public final void setAnswer(String answer) {
        this.answer = answer;
    }

    public final String getMemorizedAt() {
        return this.memorizedAt;
    }

    public final void setMemorizedAt(String memorizedAt) {
        this.memorizedAt = memorizedAt;
    }

    public final boolean isWeak() {
        return this.weak;
    }

    public final void setWeak(boolean weak) {
        this.weak = weak;
    }

    public final String getCreatedAt() {
        return this.createdAt;
    }

    public final void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public final String getUpdatedAt() {
        return this.updatedAt;
    }

    public final void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * A word counts as memorized only when memorizedAt is non-null; the content of the string is
     * not checked.
     */
    public final boolean hasMemorizedAt() {
        return this.memorizedAt != null;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Fields go out as ints and strings in a fixed order that the Parcel constructor reads
        // back one for one, so adding or moving a field means changing both places the same way.
        dest.writeInt(this.wordId);
        dest.writeInt(this.wordbookId);
        dest.writeString(this.word);
        dest.writeString(this.answer);
        dest.writeString(this.memorizedAt);
        // The boolean is stored as an int, 1 for true and 0 for false.
        dest.writeInt(this.weak?1:0);
        dest.writeString(this.createdAt);
        dest.writeString(this.updatedAt);
    }

    public int describeContents() {
        return 0;
    }

    public Word() {
    }

    public Word(Parcel source) {
        this.wordId = source.readInt();
        this.wordbookId = source.readInt();
        this.word = source.readString();
        this.answer = source.readString();
        // A null memorizedAt survives the round trip, since Parcel string writes and reads carry
        // null.
        this.memorizedAt = source.readString();
        // Any nonzero int reads back as true, so 1 becomes weak and 0 becomes not weak.
        this.weak = source.readInt() != 0;
        this.createdAt = source.readString();
        this.updatedAt = source.readString();
    }

    static {
        CREATOR = new Creator<Word>() {
            public Word createFromParcel(Parcel source) {
                return new Word(source);
            }

            public Word[] newArray(int size) {
                return new Word[size];
            }
        };
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
