/*
 * The four care flows as collapsible cards. Each card shows its label and today's checked count;
 * expanded, it lists the flow's steps, and a tap on a step checks or unchecks it for today in
 * CareFlowStore.
 */
package com.solnotro.carerecord.ui.main.home

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.CareFlowStore

/**
 * Cards are built once in onCreate and not refreshed on resume. Label i belongs to FLOW_KEYS[i],
 * so care_flow_labels needs at least as many entries as FLOW_KEYS.
 */
class CareFlowActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_care_flow)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        val list = findViewById<LinearLayout>(R.id.care_flow_list)
        val labels = resources.getStringArray(R.array.care_flow_labels)
        CareFlowStore.FLOW_KEYS.forEachIndexed { i, key ->
            val card = layoutInflater.inflate(R.layout.item_care_flow, list, false)
            card.findViewById<TextView>(R.id.care_flow_title).text = labels[i]
            val progress = card.findViewById<TextView>(R.id.care_flow_progress)
            val steps = card.findViewById<LinearLayout>(R.id.care_flow_steps)
            val toggle = card.findViewById<TextView>(R.id.care_flow_toggle)
            // Each flow's step names come from the string array that stepsRes returns, and a
            // step's position in that array is the index stored as checked.
            val names = resources.getStringArray(CareFlowStore.stepsRes(key))
            // The count is read from the store on each call, so it shows saved state rather than
            // the boxes; for example, 2 of 5 steps checked shows 2 and 5.
            val showProgress = {
                progress.text = getString(R.string.care_flow_progress_fmt, CareFlowStore.getCheckedSteps(key).size, names.size)
            }
            // Read once here, only to set each box's starting state.
            val checked = CareFlowStore.getCheckedSteps(key)
            names.forEachIndexed { index, name ->
                steps.addView(CheckBox(this).apply {
                    text = name
                    isChecked = index in checked
                    setOnClickListener {
                        // The box has already toggled itself on click, and this overwrites it with
                        // toggleStep's returned state, so the box matches the store.
                        isChecked = CareFlowStore.toggleStep(key, index)
                        showProgress()
                    }
                })
            }
            showProgress()
            toggle.setOnClickListener {
                // Any visibility other than VISIBLE counts as closed, so the first tap opens a
                // card whose steps start hidden.
                val open = steps.visibility != View.VISIBLE
                steps.visibility = if (open) View.VISIBLE else View.GONE
                toggle.setText(if (open) R.string.care_flow_collapse else R.string.care_flow_expand)
            }
            list.addView(card)
        }
    }
}
