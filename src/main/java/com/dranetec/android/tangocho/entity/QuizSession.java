/*
 * Runs one flashcard quiz over a wordbook. loadDeck fetches words through WordDao using the
 * setting's order and filter, fills a WordQueue, optionally caps its length and moves onto the
 * first card; before that call the queue cursor sits before any word, so nothing is current. Each
 * card then has a question side and an answer side, and advance and retreat walk through them
 * using frontShown and frontIsWord, which the text methods update and canRetreat reads.
 * markCorrect and markIncorrect write the memorized and weak flags through WordDao and copy the
 * stored result back into the current word.
 */
package com.dranetec.android.tangocho.entity;

import android.content.Context;

import com.dranetec.android.tangocho.dao.WordDao;
import com.dranetec.android.tangocho.dao.WordOrder;

import java.io.Serializable;
import java.util.List;

public final class QuizSession implements Serializable {
    private final Wordbook wordbook;
    private final QuestionSetting questionSetting;
    private WordQueue wordQueue;

    /**
     * True while the question side is on display; advance and retreat branch on it, and its
     * initial false makes the first advance move onto the first card.
     */
    private boolean frontShown;
    /**
     * True when the displayed text is the word rather than the answer; canRetreat reads it to
     * tell, on the first card, whether the answer side is up.
     */
    private boolean frontIsWord;

    public QuizSession(
            Wordbook wordbook, QuestionSetting questionSetting) {
        this.wordbook = wordbook;
        this.questionSetting = questionSetting;
        this.wordQueue = new WordQueue();
    }

    /**
     * The first flag is true only for EXCLUDE_MEMORIZED and the second only for ONLY_WEAK_WORDS;
     * any other filter passes false for both.
     */
    private List<Word> loadWords(Context context, WordOrder wordOrder) {
        return new WordDao(context).queryWords(wordbook, wordOrder,
                QuestionSetting.TargetWordFilter.EXCLUDE_MEMORIZED.equals(questionSetting.getTargetWordFilter()),
                QuestionSetting.TargetWordFilter.ONLY_WEAK_WORDS.equals(questionSetting.getTargetWordFilter()));
    }

    /**
     * The query's updated-at order is discarded, because loadShuffled draws the words out in
     * random order.
     */
    private void loadRandom(Context context) {
        wordQueue.loadShuffled(loadWords(context, WordOrder.BY_UPDATED_AT_DESC));
    }

    /**
     * The four ordered loaders append the query result as returned, and appendAll sets the queue
     * total to that result's size.
     */
    private void loadUpdatedAsc(Context context) {
        wordQueue.appendAll(loadWords(context, WordOrder.BY_UPDATED_AT_ASC));
    }

    private void loadUpdatedDesc(Context context) {
        wordQueue.appendAll(loadWords(context, WordOrder.BY_UPDATED_AT_DESC));
    }

    private void loadCreatedAsc(Context context) {
        wordQueue.appendAll(loadWords(context, WordOrder.BY_CREATED_AT_ASC));
    }

    private void loadCreatedDesc(Context context) {
        wordQueue.appendAll(loadWords(context, WordOrder.BY_CREATED_AT_DESC));
    }

    // Shows the question side of the current card; null when there is no current card.
    private String frontText() {
        // Both flags are set before the current-card check, so even at the finished state the
        // session records a question side as shown.
        frontShown = true;
        if (isWordFirst()) {
            frontIsWord = true;
        } else if (isAnswerFirst()) {
            frontIsWord = false;
        }

        if (!this.hasCurrent()) {
            return null;
        }
        // With an order that is neither word-first nor answer-first the text is empty, and a
        // missing word or answer also comes back as an empty string rather than null.
        String text = this.isWordFirst() ? this.getCurrentWord().getWord() : (this.isAnswerFirst() ? this.getCurrentWord().getAnswer() : "");
        return text != null ? text : "";
    }

    // Shows the answer side of the current card; null when there is no current card.
    private String backText() {
        frontShown = false;
        if (isWordFirst()) {
            frontIsWord = false;
        } else if (isAnswerFirst()) {
            frontIsWord = true;
        }

        if (!this.hasCurrent()) {
            return null;
        }
        String text = this.isWordFirst() ? this.getCurrentWord().getAnswer() : (this.isAnswerFirst() ? this.getCurrentWord().getWord() : "");
        return text != null ? text : "";
    }

    private boolean isWordFirst() {
        return QuestionSetting.QuestionAnswerOrder.WORD_FIRST.equals(questionSetting.getQuestionAnswerOrder());
    }

    private boolean isAnswerFirst() {
        return QuestionSetting.QuestionAnswerOrder.ANSWER_FIRST.equals(this.questionSetting.getQuestionAnswerOrder());
    }

    /**
     * Needs a current card: the word is looked up again by id, swapped into the queue, and the
     * side already on display is rendered again with the stored text.
     */
    public String reloadCurrent(Context context) {
        Word word = this.getCurrentWord();

        Word updated = new WordDao(context).getWord(word.getId());
        wordQueue.replaceCurrent(updated);
        return this.getCurrentText();
    }

    public boolean isFrontShown() {
        return frontShown;
    }

    /**
     * Saves the memorized flag, then copies the stored memorizedAt into the in-memory word.
     * Marking a weak word memorized also clears its weak flag through markIncorrect(false); that
     * nested call passes false, so it never calls back here. Returns false and changes nothing
     * when there is no current card.
     */
    public boolean markCorrect(Context context, boolean memorized) {
        if (this.hasCurrent()) {
            new WordDao(context).saveWordMemorized(getCurrentWord(), memorized);
            getCurrentWord().setMemorizedAt(new WordDao(context).getWord(getCurrentWord().getId()).getMemorizedAt());
            if (memorized && getCurrentWord().isWeak()) {
                this.markIncorrect(context, false);
            }

            return true;
        }
        return false;
    }

    /**
     * A null word order loads nothing, and a question count of zero or less keeps every loaded
     * word. The final advance moves from position -1 onto the first card and shows its question;
     * with an empty queue it lands straight on the finished state.
     */
    public void loadDeck(Context context) {
        QuestionSetting.QuestionWordOrder wordOrder = this.questionSetting.getQuestionWordOrder();
        if (wordOrder != null) {
            switch (wordOrder) {
                case RANDOM:
                    this.loadRandom(context);
                    break;
                case CREATED_AT_ASC:
                    this.loadCreatedAsc(context);
                    break;
                case CREATED_AT_DESC:
                    this.loadCreatedDesc(context);
                    break;
                case UPDATED_AT_ASC:
                    this.loadUpdatedAsc(context);
                    break;
                case UPDATED_AT_DESC:
                    this.loadUpdatedDesc(context);
            }
        }

        if (this.questionSetting.getNumberOfQuestions() > 0) {
            this.wordQueue.truncate(this.questionSetting.getNumberOfQuestions());
        }

        this.advance();
    }

    public boolean hasCurrent() {
        return wordQueue.hasCurrent();
    }

    /**
     * Mirror of markCorrect: marking a memorized word weak clears its memorized state through
     * markCorrect(false), and the false argument stops the calls from bouncing back here.
     */
    public boolean markIncorrect(Context context, boolean weak) {
        if (hasCurrent()) {
            new WordDao(context).saveWordWeak(this.getCurrentWord(), weak);
            this.getCurrentWord().setWeak(new WordDao(context).getWord(getCurrentWord().getId()).isWeak());
            if ((weak && getCurrentWord().hasMemorizedAt())) {
                markCorrect(context, false);
            }
            return true;
        }
        return false;
    }

    public Word getCurrentWord() {
        return wordQueue.current();
    }

    public boolean isFinished() {
        return wordQueue.isFinished();
    }

    /**
     * Reads the in-memory word, so it reflects what markCorrect, markIncorrect or reloadCurrent
     * last copied into it.
     */
    public boolean isCurrentMastered() {
        return !this.isFinished() && this.getCurrentWord() != null && this.getCurrentWord().hasMemorizedAt();
    }

    public boolean isCurrentWeak() {
        return !this.isFinished() && this.getCurrentWord() != null && this.getCurrentWord().isWeak();
    }

    public String getProgressText() {
        return this.wordQueue.getProgressText();
    }

    public float getProgress() {
        return this.wordQueue.getProgress();
    }

    /**
     * Each card takes two calls: the first flips to the answer, the second moves on. With three
     * words, loadDeck shows word 0's question, the next calls give its answer, then word 1's
     * question, and after word 2's answer one more call reaches the finished state.
     */
    public void advance() {
        if (frontShown) {
            this.backText();
        } else {
            this.wordQueue.advance();
            this.frontText();
        }
    }

    /**
     * From a question side it steps back to the previous card's answer; from an answer side it
     * returns to the same card's question.
     */
    public void retreat() {
        if (this.canRetreat()) {
            if (frontShown) {
                this.wordQueue.retreat();
                this.backText();
            } else {
                this.frontText();
            }
        }
    }

    // Going back is possible everywhere except on the question side of the first card.
    public boolean canRetreat() {
        // On the first card the answer side is up when the displayed text is not the one the order
        // shows first: the answer in word-first mode, the word in answer-first mode.
        return (this.wordQueue.hasCurrent() && !this.wordQueue.isFirst()) || wordQueue.isFinished() ||
                (wordQueue.isFirst() &&
                        ((this.isWordFirst() && !frontIsWord) || (this.isAnswerFirst() && frontIsWord)
                ));
    }

    /**
     * Renders the side already on display again; the called method sets frontShown to the value it
     * already holds.
     */
    public String getCurrentText() {
        return frontShown ? frontText() : backText();
    }

    public Wordbook getWordbook() {
        return wordbook;
    }
}
