/*
 * Supplies the pager with one TutorialFragment for each entry of the tutorial list.
 */
package com.obtatix.evlatec.tutorial

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class TutorialAdapter(fragmentManager: FragmentManager, val tutorial: List<TutorialViewModel>) : FragmentPagerAdapter(fragmentManager) {

    /**
     * The page count is fixed at 3 rather than read from tutorial.size. Because getItem indexes
     * tutorial directly, the list must hold at least three entries.
     */
    private val tutorialNumber = 3

    var currentPosition: Int = 0

    override fun getItem(position: Int): Fragment {
        // Records the last position the pager asked for. This can be a neighbouring page being
        // preloaded rather than the page on screen.
        currentPosition = position
        val model = tutorial[position]
        return TutorialFragment.newInstance(model.id, model.image, model.title, model.subtitle)
    }

    override fun getCount(): Int {
        return tutorialNumber
    }
}
