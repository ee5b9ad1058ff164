/*
 * The lessons tab: today's care article on top, then category chips (all, each lesson category,
 * favourites) over the lesson rows of the chosen chip. A row shows its cover icon on its cover
 * colour, title, summary, read time and a favourite toggle; tapping it opens the lesson in
 * CareArticleActivity with its blocks' text.
 */
package com.solnotro.carerecord.ui.main

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.solnotro.carerecord.R
import com.solnotro.carerecord.ui.main.care.CareArticle
import com.solnotro.carerecord.ui.main.care.CareArticleActivity
import com.solnotro.carerecord.util.LessonStore

/**
 * Today's article is bound once per view, while the chips and rows are rebuilt from LessonStore on
 * every resume, so category or favourite changes made elsewhere show up when the tab returns.
 */
class GuidelinesFragment : Fragment() {

    /** The chosen chip: a category, ALL_CATEGORY, or null for favourites. */
    private var selectedCategory: String? = LessonStore.ALL_CATEGORY

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_guidelines, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val article = CareArticle.today()
        view.findViewById<TextView>(R.id.guide_today_title).text = article.title
        view.findViewById<TextView>(R.id.guide_today_desc).text = article.desc
        view.findViewById<View>(R.id.guide_today_card).setOnClickListener {
            openArticle(article.title, article.content)
        }
    }

    /**
     * Chips are rebuilt before rows, so both follow the same selectedCategory.
     */
    override fun onResume() {
        super.onResume()
        refreshChips()
        refreshLessons()
    }

    private fun refreshChips() {
        // view is null outside the view lifecycle; the method then does nothing.
        val chips = view?.findViewById<LinearLayout>(R.id.guide_chips) ?: return
        chips.removeAllViews()
        // The chips are ordered all, each LessonStore category, then null for favourites; for
        // example, categories [A, B] give four chips [ALL_CATEGORY, A, B, null].
        val choices = listOf<String?>(LessonStore.ALL_CATEGORY) + LessonStore.categories() + null
        choices.forEach { category ->
            val chip = layoutInflater.inflate(R.layout.item_guide_chip, chips, false) as TextView
            // The null chip has no category name, so it shows the favourites string.
            chip.text = category ?: getString(R.string.guide_chip_favorites)
            // A chip is marked when its value equals selectedCategory; null equals null, so the
            // favourites chip is marked in favourites mode.
            chip.isSelected = category == selectedCategory
            // The click stores the choice and rebuilds both the chips and the rows, so the marks
            // and the list change together.
            chip.setOnClickListener {
                selectedCategory = category
                refreshChips()
                refreshLessons()
            }
            chips.addView(chip)
        }
    }

    private fun refreshLessons() {
        val list = view?.findViewById<LinearLayout>(R.id.guide_lessons) ?: return
        list.removeAllViews()
        // Any non-null choice, ALL_CATEGORY included, goes to byCategory; only null reads
        // favourites.
        val lessons = selectedCategory?.let { LessonStore.byCategory(it) } ?: LessonStore.favorites()
        view?.findViewById<View>(R.id.guide_empty)?.visibility = if (lessons.isEmpty()) View.VISIBLE else View.GONE
        lessons.forEach { lesson ->
            val row = layoutInflater.inflate(R.layout.item_lesson, list, false)
            row.findViewById<ImageView>(R.id.lesson_cover).apply {
                // The cover drawable is looked up by name at run time, and getIdentifier gives 0
                // when no drawable has that name. coverColor must be a string Color.parseColor
                // accepts, such as #RRGGBB, or the call throws.
                setImageResource(resources.getIdentifier(lesson.coverIcon, "drawable", requireContext().packageName))
                setBackgroundColor(Color.parseColor(lesson.coverColor))
            }
            row.findViewById<TextView>(R.id.lesson_title).text = lesson.title
            row.findViewById<TextView>(R.id.lesson_summary).text = lesson.summary
            row.findViewById<TextView>(R.id.lesson_read_time).text = getString(R.string.guide_read_time_fmt, lesson.readTime)
            val fav = row.findViewById<TextView>(R.id.lesson_fav)
            fav.isSelected = LessonStore.isFavorite(lesson.id)
            fav.setOnClickListener {
                // The state returned by toggleFavorite sets the mark, so the row shows what the
                // store now holds.
                fav.isSelected = LessonStore.toggleFavorite(lesson.id)
                // On the favourites chip an unfavoured lesson leaves the list at once.
                if (selectedCategory == null) refreshLessons()
            }
            row.setOnClickListener {
                // The lesson body is its blocks' text joined with a blank line between blocks.
                openArticle(lesson.title, lesson.blocks.joinToString("\n\n") { it.text })
            }
            list.addView(row)
        }
    }

    /**
     * Shared by the today card and the lesson rows, so both open the same article screen with a
     * title and plain text.
     */
    private fun openArticle(title: String, content: String) {
        startActivity(
            Intent(requireContext(), CareArticleActivity::class.java)
                .putExtra(CareArticleActivity.EXTRA_TITLE, title)
                .putExtra(CareArticleActivity.EXTRA_CONTENT, content)
        )
    }
}
