/*
 * Bundle keys that TutorialFragment uses to pass page fields through its arguments.
 */
@file:JvmName("TutorialViewModelKt")

package com.obtatix.evlatec.tutorial

const val ID = "id"

const val IMAGE = "image"

const val TITLE = "title"

const val SUBTITLE = "subtitle"
