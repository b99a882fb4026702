/*
 * Shows a list of Word entries as one text row each, reading the word and its answer. getView
 * reuses a recycled row when one is given, or else inflates the small item layout. It then fills
 * the row's text and puts the Word in the row's tag, so code holding the row can get the Word
 * back.
 */
package com.dranetec.android.tangocho.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.dranetec.android.tangocho.R
import com.dranetec.android.tangocho.entity.Word

class WordAdapter(context: Context, items: List<Word>) : ArrayAdapter<Word>(context, R.id.name, items) {
    companion object {
        private val itemLayoutId = R.layout.item_word_small
    }

    private val mInflater: LayoutInflater

    init {
        mInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    @SuppressLint("SetTextI18n")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView

        // A null convertView means there is no recycled row, so a fresh one is inflated.
        if (convertView == null) {
            convertView = mInflater.inflate(itemLayoutId, null)
        }

        if (position < count) {
            val word = getItem(position)
            if (word != null) {
                val wordText = convertView!!.findViewById<TextView>(R.id.word)
                // A word "cat" whose answer is "neko" shows as "cat / neko".
                wordText.text = word.getWord() + " / " + word.getAnswer()
                convertView.tag = word
            }
        }

        return convertView!!
    }
}
