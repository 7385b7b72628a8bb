/*
 * Lays out one equal-width button per entry of tab_titles, keeps the selected tab and reports
 * clicks through onTabClick. Selection and the new-lead marker are shown through each button's
 * selected and activated states. refresh recomputes both for every button, so it has to run after
 * selectedTab or LeadState.hasNewLead changes.
 */
package net.bodas.empresas.screens.main

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import app.utils.LeadState
import app.utils.LeadUrls
import com.weddingwire.business.R

/**
 * One button per tab; a click selects the tab and opens its page.
 */
class NavigationBar(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    var selectedTab = 0
        private set
    var onTabClick: (Int) -> Unit = {}

    /**
     * Built during construction, so all buttons are in the layout before any select or refresh;
     * tab_titles must list tabs in the same order as paths.
     */
    private val buttons = resources.getStringArray(R.array.tab_titles).mapIndexed { tab, title ->
        val button = Button(context)
        button.text = title
        button.setBackgroundResource(R.drawable.tab_background)
        button.setOnClickListener {
            select(tab)
            onTabClick(tab)
        }
        // Width 0 with weight 1 shares the bar's width equally among the buttons.
        addView(button, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        button
    }

    fun select(tab: Int) {
        selectedTab = tab
        refresh()
    }

    /**
     * Marks the selected tab, and the leads tab while there is a new lead.
     */
    fun refresh() {
        buttons.forEachIndexed { tab, button ->
            button.isSelected = tab == selectedTab
            // Index 2 is the leads tab, the third entry of paths.
            button.isActivated = tab == 2 && LeadState.hasNewLead
        }
    }

    companion object {
        /**
         * handleInternalUrl tests these as path prefixes in this order, so a path that also starts
         * with an earlier entry would go to the earlier tab.
         */
        val paths = listOf("/vendors/home", "/vendors/reviews", LeadUrls.leadPath)
    }
}
