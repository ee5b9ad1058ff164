/*
 * The promo card at the top of a tab page: an image with a title and a subtitle, put first into
 * the given layout.
 */
package com.solnotro.carerecord.ui.widget

import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.solnotro.carerecord.R

object TabPromoCard {

    fun attach(parent: LinearLayout, @DrawableRes imageRes: Int, @StringRes titleRes: Int, @StringRes subtitleRes: Int) {
        val card = LayoutInflater.from(parent.context).inflate(R.layout.view_tab_promo_card, parent, false)
        card.findViewById<ImageView>(R.id.tab_promo_image).setImageResource(imageRes)
        card.findViewById<TextView>(R.id.tab_promo_title).setText(titleRes)
        card.findViewById<TextView>(R.id.tab_promo_subtitle).setText(subtitleRes)
        parent.addView(card, 0)
    }
}
