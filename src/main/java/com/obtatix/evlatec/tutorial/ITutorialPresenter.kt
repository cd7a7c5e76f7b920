/*
 * Contract for building the ordered list of tutorial pages.
 */
package com.obtatix.evlatec.tutorial

interface ITutorialPresenter {
    fun prepareTutorials(): List<TutorialViewModel>
}
