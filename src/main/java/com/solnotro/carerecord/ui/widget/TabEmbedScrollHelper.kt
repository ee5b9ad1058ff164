/*
 * Lets a tab fragment's layout live inside an outer NestedScrollView. markEmbedded sets a boolean
 * argument on a newly created fragment. inflateForTabEmbed or applyIfEmbedded then read that flag,
 * strip a lone NestedScrollView root and turn off nested scrolling on RecyclerViews and
 * NestedScrollViews beneath. findParentTabScroll walks up the view parents to find the enclosing
 * scroll container.
 */
package com.solnotro.carerecord.ui.widget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.LayoutRes
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

/**
 * Tab 页嵌入父级滚动容器时的辅助工具。
 * 通过 Fragment 参数 [ARG_TAB_EMBED] 标记，Fragment 在 onCreateView 内即可判断是否为嵌入模式。
 */
object TabEmbedScrollHelper {

    /** 标记嵌入模式的 Fragment 参数键。 */
    const val ARG_TAB_EMBED = "tab_embed_in_parent_scroll"

    fun markEmbedded(factory: () -> Fragment): Fragment {
        val f = factory()
        // Any existing arguments are kept and only the flag is added, so factories that already
        // set arguments keep them.
        val b = f.arguments ?: Bundle()
        b.putBoolean(ARG_TAB_EMBED, true)
        f.arguments = b
        return f
    }

    /**
     * 需在 onCreateView 中调用。嵌入模式下，若根布局是只有一个子项的 NestedScrollView，则取出该子项作为根；
     * 并关闭子树中的嵌套滚动。
     */
    fun inflateForTabEmbed(
        inflater: LayoutInflater,
        container: ViewGroup?,
        @LayoutRes layoutId: Int,
        arguments: Bundle?
    ): View {
        val inner = inflater.inflate(layoutId, container, false)
        // If arguments are missing or the flag is false, the inflated layout is returned
        // unchanged.
        if (arguments?.getBoolean(ARG_TAB_EMBED) != true) {
            return inner
        }
        // The single child is detached from its wrapper so it can become the fragment root without
        // a parent. The outer scroll view is then discarded.
        if (inner is NestedScrollView && inner.childCount == 1) {
            val root = inner.getChildAt(0)
            inner.removeView(root)
            disableNestedScrollOnDescendants(root)
            return root
        }
        disableNestedScrollOnDescendants(inner)
        return inner
    }

    /**
     * Meant for fragments whose view already exists. It does nothing before onCreateView has
     * produced a view or when the fragment is not embedded.
     */
    fun applyIfEmbedded(fragment: Fragment) {
        if (fragment.arguments?.getBoolean(ARG_TAB_EMBED) != true) return
        val v = fragment.view ?: return
        disableNestedScrollOnDescendants(v)
    }

    fun findParentTabScroll(start: View): NestedScrollView? {
        if (start is NestedScrollView) return start
        var p = start.parent
        while (p != null) {
            if (p is NestedScrollView) return p
            p = p.parent
        }
        return null
    }

    /**
     * Recursion stops at the first RecyclerView or NestedScrollView, so views inside them are not
     * visited. Other ViewGroups are traversed completely.
     */
    private fun disableNestedScrollOnDescendants(view: View) {
        when (view) {
            is RecyclerView -> view.isNestedScrollingEnabled = false
            is NestedScrollView -> view.isNestedScrollingEnabled = false
            is ViewGroup -> {
                for (i in 0 until view.childCount) {
                    disableNestedScrollOnDescendants(view.getChildAt(i))
                }
            }
        }
    }
}
