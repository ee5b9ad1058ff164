/*
 * Supplies the four onboarding pages as a function object. Each invoke builds a fresh list in
 * which each OnboardingPage pairs an image with a title and a subtitle string resource, in the
 * order duty, check-in, records, mine.
 */
package com.solnotro.carerecord.ui.onboarding

import com.solnotro.carerecord.R

/** 引导页数据，共 4 页。 */
internal object OnboardingPagesSupplier : () -> List<OnboardingPage> {
    override fun invoke(): List<OnboardingPage> = listOf(
        OnboardingPage(
            R.drawable.img_onboard_duty,
            R.string.onboard_duty_title,
            R.string.onboard_duty_subtitle
        ),
        OnboardingPage(
            R.drawable.img_onboard_checkin,
            R.string.onboard_checkin_title,
            R.string.onboard_checkin_subtitle
        ),
        OnboardingPage(
            R.drawable.img_onboard_records,
            R.string.onboard_records_title,
            R.string.onboard_records_subtitle
        ),
        OnboardingPage(
            R.drawable.img_onboard_mine,
            R.string.onboard_mine_title,
            R.string.onboard_mine_subtitle
        )
    )
}
