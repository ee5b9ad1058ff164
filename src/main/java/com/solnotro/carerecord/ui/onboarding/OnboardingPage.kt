package com.solnotro.carerecord.ui.onboarding

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/** 一页引导：配图、标题与副标题。 */
data class OnboardingPage(
    @DrawableRes val imageRes: Int,
    @StringRes val titleRes: Int,
    @StringRes val subtitleRes: Int
)
