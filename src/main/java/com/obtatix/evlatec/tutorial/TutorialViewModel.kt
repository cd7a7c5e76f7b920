/*
 * Holds one tutorial page: an id, a drawable resource id, a title and a subtitle.
 */
package com.obtatix.evlatec.tutorial

class TutorialViewModel(val id: Int,
                        val image: Int,
                        val title: String,
                        val subtitle: String)
