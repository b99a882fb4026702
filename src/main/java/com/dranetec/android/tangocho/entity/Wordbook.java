/*
 * Models one wordbook row: its id, name, parent id, stored counts of child wordbooks, words,
 * memorized words and weak words, and timestamps, mirroring the wordbooks table in
 * WordbookDatabaseHelper. Besides plain accessors it offers copyFrom, which overwrites one
 * instance in place with another's values. It travels between components as a Parcelable whose
 * writeToParcel and Parcel constructor share one field order, reached through the static CREATOR.
 */
package com.dranetec.android.tangocho.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Representing a wordbook.
 */
public final class Wordbook implements Parcelable, Entity, Serializable {

    public static final Companion Companion = new Companion();
    public static final Creator<Wordbook> CREATOR;

    private int wordbookId;
    private String name;
    /**
     * The four count fields are plain stored values; nothing in this class recomputes them from
     * words, so they are only as current as whoever last set them.
     */
    private int numOfWordbooks;
    private int numOfWords;
    private int numOfMemorizedWords;
    private int numOfWeakWords;
    /**
     * Stored as an int id; the matching wordbooks.parent column defaults to 0.
     */
    private int parent;
    private String createdAt;
    private String updatedAt;

    public final int getId() {
        return this.wordbookId;
    }

    public final void setId(int id) {
        this.wordbookId = id;
    }

    public final int getNumOfWordbooks() {
        return this.numOfWordbooks;
    }

    public final void setNumOfWordbooks(int numOfWordbooks) {
        this.numOfWordbooks = numOfWordbooks;
    }

    public final int getNumOfWords() {
        return this.numOfWords;
    }

    public final void setNumOfWords(int numOfWords) {
        this.numOfWords = numOfWords;
    }

    public final int getNumOfMemorizedWords() {
        return this.numOfMemorizedWords;
    }

    public final void setNumOfMemorizedWords(int numOfMemorizedWords) {
        this.numOfMemorizedWords = numOfMemorizedWords;
    }

    public final int getNumOfWeakWords() {
        return this.numOfWeakWords;
    }

    public final void setNumOfWeakWords(int numOfWeakWords) {
        this.numOfWeakWords = numOfWeakWords;
    }

    public final int getParent() {
        return this.parent;
    }

    public final void setParent(int parent) {
        this.parent = parent;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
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
     * Overwrites all nine fields, the id included, so the receiver becomes a full copy of the
     * argument while staying the same object, and every reference to it sees the new values; a
     * null argument throws NullPointerException at the first getter.
     */
    public final void copyFrom(Wordbook wordbook) {
        this.wordbookId = wordbook.getId();
        this.name = wordbook.getName();
        this.numOfWordbooks = wordbook.getNumOfWordbooks();
        this.numOfWords = wordbook.getNumOfWords();
        this.numOfMemorizedWords = wordbook.getNumOfMemorizedWords();
        this.numOfWeakWords = wordbook.getNumOfWeakWords();
        this.parent = wordbook.getParent();
        this.updatedAt = wordbook.getUpdatedAt();
        this.createdAt = wordbook.getCreatedAt();
    }

    public void writeToParcel(Parcel dest, int flags) {
        // The order is id, name, the four counts, parent, createdAt, updatedAt; the Parcel
        // constructor must read the same sequence, or values shift into the wrong fields.
        dest.writeInt(this.wordbookId);
        dest.writeString(this.name);
        dest.writeInt(this.numOfWordbooks);
        dest.writeInt(this.numOfWords);
        dest.writeInt(this.numOfMemorizedWords);
        dest.writeInt(this.numOfWeakWords);
        dest.writeInt(this.parent);
        dest.writeString(this.createdAt);
        dest.writeString(this.updatedAt);
    }

    public int describeContents() {
        return 0;
    }

    public Wordbook() {
    }

    /**
     * Reads in exactly the order writeToParcel wrote: the fifth readInt call fills numOfWeakWords
     * and the sixth fills parent.
     */
    public Wordbook(Parcel source) {
        this.wordbookId = source.readInt();
        this.name = source.readString();
        this.numOfWordbooks = source.readInt();
        this.numOfWords = source.readInt();
        this.numOfMemorizedWords = source.readInt();
        this.numOfWeakWords = source.readInt();
        this.parent = source.readInt();
        this.createdAt = source.readString();
        this.updatedAt = source.readString();
    }

    static {
        CREATOR = new Creator<Wordbook>() {
            public Wordbook createFromParcel(Parcel source) {
                return new Wordbook(source);
            }

            public Wordbook[] newArray(int size) {
                return new Wordbook[size];
            }
        };
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
