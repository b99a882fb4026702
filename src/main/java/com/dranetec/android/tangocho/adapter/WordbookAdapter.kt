/*
 * Feeds a RecyclerView with a mixed list of wordbooks and words, followed by one footer row, and
 * binds counts, dates, answer text and status icons for each row type. Two lists are kept:
 * displayItems holds the full set and items holds the rows now shown. WordFilter therefore always
 * filters from the full set and writes its matches into items. Clicks go to caller-supplied
 * listeners, and in selection mode taps toggle positions in a set that getSelectedItems and
 * clearSelection read. Only enableSelectionMode turns that mode on, so a long-click that marks a
 * row does not by itself make later taps toggle.
 */
package com.dranetec.android.tangocho.adapter

import android.content.Context
import android.preference.PreferenceManager
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.TextView
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.view.IconicsImageView
import com.mikepenz.material_design_iconic_typeface_library.MaterialDesignIconic
import com.dranetec.android.tangocho.R
import com.dranetec.android.tangocho.entity.Entity
import com.dranetec.android.tangocho.entity.Word
import com.dranetec.android.tangocho.entity.Wordbook
import com.dranetec.android.tangocho.support.VisibleItems
import com.dranetec.android.tangocho.support.SettingKey
import java.util.ArrayList
import java.util.Locale

/**
 * Wordbook Adapter.
 */
@Suppress("WeakerAccess", "unused")
class WordbookAdapter(context: Context, items: List<Entity>) : RecyclerView.Adapter<WordbookAdapter.BaseViewHolder>() {
    /**
     * Used to build icon drawables and resolve colours while binding.
     */
    private val context: Context
    /**
     * Rows currently shown, read by binding, view typing and the click handlers; filtering and
     * updateItems overwrite it.
     */
    private val items: MutableList<Entity>
    /**
     * Full set that filtering starts from; only the constructor and updateItems assign it, so
     * filtering never narrows it.
     */
    private var displayItems: List<Entity>
    private var selectionMode: Boolean = false
    /**
     * Adapter positions marked as selected; they index into items as it is at the time of reading.
     */
    private val selectedPositions: HashSet<Int>
    private val filter: WordFilter
    /**
     * Read once from preferences in init, so a later change to the setting only shows in a newly
     * built adapter.
     */
    private val showAnswers: Boolean

    /**
     * Stores the view type so onBindViewHolder can branch on the holder without asking the adapter
     * again.
     */
    open class BaseViewHolder(view: View, val viewType: Int) : RecyclerView.ViewHolder(view)

    /**
     * Shared by both entity rows so the click wiring in onBindViewHolder works the same for either
     * type.
     */
    open class ItemViewHolder(view: View, viewType: Int) : BaseViewHolder(view, viewType) {
        val rootView: View
        val prefButton: View

        init {
            rootView = view.findViewById(R.id.root) as View
            prefButton = view.findViewById(R.id.btn_item_pref) as View
        }
    }

    class ItemWordbookViewHolder(view: View, viewType: Int) : ItemViewHolder(view, viewType) {
        val name: TextView
        val wordbookCount: TextView
        val wordCount: TextView
        val memorizedCount: TextView
        val weakCount: TextView
        val updatedAt: TextView

        init {
            name = view.findViewById(R.id.name) as TextView
            wordbookCount = view.findViewById(R.id.number_of_wordbooks) as TextView
            wordCount = view.findViewById(R.id.number_of_words) as TextView
            memorizedCount = view.findViewById(R.id.number_of_memorized_words) as TextView
            weakCount = view.findViewById(R.id.number_of_weak_words) as TextView
            updatedAt = view.findViewById(R.id.updated_at) as TextView
        }
    }

    class ItemWordViewHolder(view: View, viewType: Int) : ItemViewHolder(view, viewType) {
        val name: TextView
        val updatedAt: TextView
        val meaning: TextView
        val memorizedIcon: IconicsImageView
        val weakIcon: IconicsImageView

        init {
            name = view.findViewById(R.id.name) as TextView
            updatedAt = view.findViewById(R.id.updated_at) as TextView
            meaning = view.findViewById(R.id.meaning) as TextView
            memorizedIcon = view.findViewById(R.id.memorized) as IconicsImageView
            weakIcon = view.findViewById(R.id.weak) as IconicsImageView
        }
    }

    /**
     * Matches are case-insensitive substrings: a Wordbook is tested on its name and a Word on its
     * word text, and entries with a null name or word never match.
     */
    inner class WordFilter : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val allItems: MutableList<Entity>
            val newItems: MutableList<Entity>

            // Works on a copy of displayItems, the full set, which is never the items list that
            // replaceItems clears and refills.
            allItems = ArrayList(displayItems)
            newItems = ArrayList(allItems.size)
            val filterResults = FilterResults()

            // A null or empty constraint returns the whole set, which restores the unfiltered
            // list.
            if (constraint == null || constraint.isEmpty()) {
                newItems.addAll(allItems)
            } else {
                val filterText: String

                filterText = constraint.toString().toLowerCase()

                for (item in allItems) {
                    if (item is Wordbook && item.getName() != null && item.getName()!!.toLowerCase().contains(filterText)
                            || item is Word && item.word != null && item.word!!.toLowerCase().contains(filterText)) {
                        newItems.add(item)
                    }
                }
            }

            filterResults.values = newItems
            filterResults.count = newItems.size

            return filterResults
        }

        /**
         * Copies the matches into items and redraws every row, because positions and view types
         * can both shift.
         */
        override fun publishResults(constraint: CharSequence?, filterResults: FilterResults) {
            replaceItems(filterResults.values as MutableList<Entity>)
            notifyDataSetChanged()
        }
    }

    // Events
    var itemClickListener: ((View, Entity) -> Unit)? = null
    /**
     * Receives the row root, the pref image view inside it, the item and its adapter position.
     */
    var prefClickListener: ((View, View, Entity, Int) -> Unit)? = null
    /**
     * Its return value is also the long-click's consumed flag, and true marks the row as selected.
     */
    var itemLongClickListener: ((View, Entity) -> Boolean)? = null
    /**
     * Fired only when a tap in selection mode deselects the last row; clearSelection and
     * setSelection do not fire it.
     */
    var onSelectionCleared: (() -> Unit)? = null

    init {
        this.context = context
        // items gets its own list, so replaceItems clearing it leaves the caller's list alone.
        this.items = ArrayList(items)
        this.displayItems = items
        this.selectedPositions = HashSet()
        this.filter = WordFilter()

        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        // A missing setting falls back to WORDS_AND_ANSWERS, which shows answers.
        val visibleItemSetting = pref.getString(SettingKey.VISIBLE_ITEMS_IN_WORDBOOK.key, VisibleItems.WORDS_AND_ANSWERS.code)
        this.showAnswers = (VisibleItems.Companion).fromCode(visibleItemSetting!!) == VisibleItems.WORDS_AND_ANSWERS
    }

    private fun getColorCompat(context: Context, color: Int): Int {
        return ResourcesCompat.getColor(context.resources, color, null)
    }

    /**
     * Flips the row's state in both the set and the view; emptying the set reports that selection
     * is cleared.
     */
    private fun toggleSelection(view: View, position: Int) {
        if (selectedPositions.contains(position)) {
            selectedPositions.remove(position)
            view.isSelected = false

            if (selectedPositions.size == 0) {
                onSelectionCleared?.invoke()
            }
        } else {
            selectedPositions.add(position)
            view.isSelected = true
        }
    }

    /**
     * Sets the state directly with no callback, used when a long-click marks a row.
     */
    private fun setSelection(view: View, position: Int, selected: Boolean) {
        if (selected) {
            selectedPositions.add(position)
        } else {
            selectedPositions.remove(position)
        }

        view.isSelected = selected
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // Colour for icons whose status is off.
        val inactiveColor = R.color.unchecked

        // The footer has nothing to bind
        if (holder.viewType == viewTypeFooter) {
            return
        }
        val itemHolder = holder as ItemViewHolder

        when {
            holder.viewType == viewTypeWordbook -> {
                val wordbook = items[position] as Wordbook
                val h = holder as ItemWordbookViewHolder

                h.name.text = wordbook.getName()
                h.name.setCompoundDrawables(IconicsDrawable(context)
                        .icon(MaterialDesignIconic.Icon.gmi_folder)
                        .color(context.resources.getColor(R.color.text_list_updated_at))
                        .sizeDp(16), null, null, null)
                // Pixels, not dp, since compoundDrawablePadding takes a raw pixel value.
                h.name.compoundDrawablePadding = 20
                // Locale.US with %,d groups thousands with commas, so 12345 shows as 12,345.
                h.wordbookCount.text = String.format(Locale.US, "%,d", wordbook.numOfWordbooks)
                h.wordCount.text = String.format(Locale.US, "%,d", wordbook.numOfWords)
                h.memorizedCount.text = String.format(Locale.US, "%,d", wordbook.getNumOfMemorizedWords())
                h.weakCount.text = String.format(Locale.US, "%,d", wordbook.getNumOfWeakWords())
                h.updatedAt.text = wordbook.getUpdatedAt()
            }
            holder.viewType == viewTypeWord -> {
                val word = items[position] as Word
                val h = holder as ItemWordViewHolder

                h.name.text = word.word
                h.name.setCompoundDrawables(null, null, null, null)
                // With answers hidden the meaning view stays visible but empty, so the row height
                // does not change.
                h.meaning.text = if (showAnswers) word.answer else ""
                h.updatedAt.text = word.updatedAt
                // A word with a memorized date gets the memorized tint, otherwise the unchecked
                // tint; the weak icon follows the same rule with isWeak.
                h.memorizedIcon.setColorFilter(getColorCompat(context,
                        if (word.hasMemorizedAt()) R.color.memorized else inactiveColor))
                h.weakIcon.setColorFilter(getColorCompat(context, if (word.isWeak) R.color.weak else inactiveColor))
                h.meaning.visibility = View.VISIBLE
                h.memorizedIcon.visibility = View.VISIBLE
                h.weakIcon.visibility = View.VISIBLE
            }
            else -> return
        }

        // Ignored in selection mode so a tap on the button cannot open options while rows are
        // being picked.
        itemHolder.prefButton.setOnClickListener { view ->
            if (selectionMode) {
                return@setOnClickListener
            }

            if (prefClickListener != null) {
                // Walks up from the button until it reaches the view with id root; if none is
                // found, the listener is not called.
                var root: View? = view.parent as View

                while (root != null && root.id != R.id.root) {
                    root = root.parent as View
                }

                if (root != null) {
                    val img = root.findViewById<View>(R.id.pref_btn_image)
                    // Uses the holder's current adapter position, not the bound position, to pick
                    // the item.
                    prefClickListener!!.invoke(root, img, items[holder.getAdapterPosition()], holder.getAdapterPosition())
                }
            }
        }
        itemHolder.rootView.setOnClickListener { view ->
            if (selectionMode) {
                toggleSelection(view, position)
            } else {
                itemClickListener?.invoke(view, items[position])
            }
        }
        // Consumes the long press only when the listener returns true, and leaves it unconsumed
        // when no listener is set.
        itemHolder.rootView.setOnLongClickListener { view ->
            var result = false
            itemLongClickListener?.let { l ->
                result = l.invoke(view, items[position])
                if (result) {
                    setSelection(view, position, true)
                }
            }
            result
        }
        // Set on every bind because recycled views keep the selected state of the row they showed
        // before.
        itemHolder.rootView.isSelected = selectedPositions.contains(position)
    }

    /**
     * Replaces both lists so later filtering starts from the new set; it raises no change
     * notification itself.
     */
    fun updateItems(newItems: List<Entity>) {
        replaceItems(newItems)
        this.displayItems = newItems
    }

    /**
     * Changes only the shown list, so a later filter works from displayItems without this
     * replacement.
     */
    fun replaceItem(position: Int, item: Entity) {
        items[position] = item
        notifyItemChanged(position)
    }

    /**
     * Raises no notification; publishResults follows it with notifyDataSetChanged.
     */
    fun replaceItems(newItems: List<Entity>) {
        items.clear()
        items.addAll(newItems)
    }

    /**
     * The order follows the HashSet's iteration, not the order in which rows were selected.
     */
    fun getSelectedItems(): List<Entity> {
        val selectedItems = ArrayList<Entity>()

        for (selectedPosition in selectedPositions) {
            selectedItems.add(items[selectedPosition])
        }

        return selectedItems
    }

    fun enableSelectionMode() {
        this.selectionMode = true
    }

    /**
     * Leaves selection mode and redraws all rows so no highlight remains; onSelectionCleared is
     * not fired.
     */
    fun clearSelection() {
        selectedPositions.clear()
        selectionMode = false
        notifyDataSetChanged()
    }

    fun getFilter(): WordFilter {
        return filter
    }

    override fun getItemCount(): Int {
        // One extra slot for the footer, so 3 items give 4 rows with the footer at position 3.
        return items.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            // Any position at or past the last item is the footer, as in position 3 of 3 items.
            items.size <= position -> viewTypeFooter
            items[position] is Wordbook -> viewTypeWordbook
            else -> viewTypeWord
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val viewHolder: BaseViewHolder

        if (viewType == viewTypeWordbook) {
            val view = LayoutInflater.from(parent.context)
                    .inflate(wordbookLayout, parent, false)

            viewHolder = ItemWordbookViewHolder(view, viewType)
        } else if (viewType == viewTypeWord) {
            val view = LayoutInflater.from(parent.context)
                    .inflate(wordLayout, parent, false)

            viewHolder = ItemWordViewHolder(view, viewType)
        } else {
            // Every view type other than wordbook or word falls back to the footer layout and a
            // plain holder.
            val view = LayoutInflater.from(parent.context)
                    .inflate(footerLayout, parent, false)

            viewHolder = BaseViewHolder(view, viewType)
        }

        return viewHolder
    }

    companion object {

        /**
         * Footer type; getItemViewType and onBindViewHolder both compare against these codes.
         */
        private val viewTypeFooter = 0

        private var viewTypeWordbook = 1

        private var viewTypeWord = 2

        private var wordbookLayout: Int = R.layout.item_wordbook

        private var wordLayout: Int = R.layout.item_word

        private var footerLayout: Int = R.layout.listview_footer_wordbook
    }
}
