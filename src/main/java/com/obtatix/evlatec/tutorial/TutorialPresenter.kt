/*
 * Builds the three tutorial pages in display order from string and drawable resources. Only the
 * first page has a title; the second and third pass an empty title, so their title text view shows
 * nothing.
 */
package com.obtatix.evlatec.tutorial

import android.content.Context

import com.obtatix.evlatec.R

class TutorialPresenter(val context: Context) : ITutorialPresenter {

    override fun prepareTutorials(): List<TutorialViewModel> {
        val tutorial = mutableListOf<TutorialViewModel>()
        val title = context.getString(R.string.title_tutorial_text_one)
        val textOne = context.getString(R.string.tutorial_text_one)

        // All three pages are given id 1.
        tutorial.add(TutorialViewModel(1, R.drawable.im_tutorial_01, title, textOne))

        val textTwo = context.getString(R.string.tutorial_text_two)
        tutorial.add(TutorialViewModel(1, R.drawable.im_tutorial_02, "", textTwo))

        val textThree = context.getString(R.string.tutorial_text_three)
        tutorial.add(TutorialViewModel(1, R.drawable.im_tutorial_03, "", textThree))

        return tutorial
    }
}
