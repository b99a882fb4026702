/*
 * Holds the ordered quiz words and a cursor over them. The cursor starts at -1 with nothing shown,
 * each advance moves it one step, and it equals words.size() once the quiz is finished, so
 * hasCurrent is true only between those ends. total is the loaded count and is the denominator for
 * progress.
 */
package com.dranetec.android.tangocho.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class WordQueue implements Serializable {
    private final ArrayList<Word> words = new ArrayList<>();
    private int total;
    private int position = -1;

    public Word current() {
        return this.hasCurrent() ? this.words.get(this.position) : null;
    }

    // Drops words from the end until only the given number is left.
    public void truncate(int number) {
        // Keeps the head: with 10 words, truncate(3) removes the last 7. A number at or above
        // total changes nothing.
        if (number < this.total) {
            this.total = number;

            while (number < this.words.size()) {
                this.words.remove(this.words.size() - 1);
            }
        }

    }

    public void replaceCurrent(Word word) {
        this.words.set(this.position, word);
    }

    /**
     * Consumes the given list: each step removes a random element from it and appends it here, so
     * the caller's list ends up empty.
     */
    public void loadShuffled(List<Word> collection) {
        this.total = collection.size();

        while(collection.size() > 0) {
            int index = new Random().nextInt(collection.size());
            Word word = collection.get(index);
            collection.remove(index);
            this.words.add(word);
        }

    }

    public void appendAll(List<Word> words) {
        // total becomes this batch's size only, not the sum with any words already queued.
        this.total = words.size();
        this.words.addAll(words);
    }

    public boolean hasCurrent() {
        return this.position >= 0 && this.position < this.words.size();
    }

    public boolean isFirst() {
        return this.position == 0;
    }

    public boolean isFinished() {
        return this.position == this.words.size();
    }

    public String getProgressText() {
        // At position 3 of total 10 progress is 0.3 and the text reads "30% (3 / 10)"; the
        // position counts the cards before the current one.
        int percent = (int)(100.0F * this.getProgress());
        String percentText = String.valueOf(percent);
        return percentText + "% (" + (this.position < 0 ? 0 : this.position) + " / " + this.total + ")";
    }

    public float getProgress() {
        return this.total != 0 && this.position >= 0 ? (float)this.position / this.total : 0.0F;
    }

    /**
     * Neither move checks bounds; QuizSession guards retreat with canRetreat.
     */
    public void advance() {
        ++this.position;
    }

    public void retreat() {
        --this.position;
    }
}
