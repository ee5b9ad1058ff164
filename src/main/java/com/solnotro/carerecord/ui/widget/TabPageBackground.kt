package com.solnotro.carerecord.ui.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.annotation.DrawableRes

import com.solnotro.carerecord.R

/**
 * Tab 页背景包装：底层背景图 + 主体内容。
 */
object TabPageBackground {
    /**
     * Returns a new FrameLayout that stacks the inflated background image beneath content, with
     * both filling the frame. content must not already have a parent, because addView rejects a
     * view that is attached elsewhere.
     */
    fun wrap(content: View, @DrawableRes backgroundRes: Int): View {
        val ctx = content.context
        val root = FrameLayout(ctx)
        val bg = LayoutInflater.from(ctx).inflate(R.layout.view_tab_page_background, root, false)
        bg.findViewById<ImageView>(R.id.tab_page_bg_image).setImageResource(backgroundRes)
        root.addView(bg, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        root.addView(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return root
    }
}
