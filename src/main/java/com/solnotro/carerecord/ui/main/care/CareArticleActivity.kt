/*
 * Shows one article's title and content, both passed in as intent extras, with a back control that
 * closes the screen.
 */
package com.solnotro.carerecord.ui.main.care

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.solnotro.carerecord.R

class CareArticleActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_care_article)
        // A missing extra becomes an empty string, so the screen opens blank instead of failing.
        findViewById<TextView>(R.id.article_title).text =
            intent.getStringExtra(EXTRA_TITLE).orEmpty()
        findViewById<TextView>(R.id.article_content).text =
            intent.getStringExtra(EXTRA_CONTENT).orEmpty()
        findViewById<TextView>(R.id.article_back).setOnClickListener { finish() }
    }

    /**
     * Callers must store the title and content under these keys when starting this activity.
     */
    companion object {
        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_CONTENT = "extra_content"
    }
}
