/*
 * Displays one tutorial page. newInstance packs the id, drawable resource, title and subtitle into
 * the argument bundle under the keys from TutorialViewModelKt. onCreate rebuilds a
 * TutorialViewModel from that bundle, and onViewCreated fills in the image and the two text views.
 * The fragment has to be created through newInstance: without arguments, tutorialViewModel stays
 * null and the !! calls in onViewCreated throw.
 */
package com.obtatix.evlatec.tutorial

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.obtatix.evlatec.R


class TutorialFragment : Fragment() {

    private val TUTORIAL = "tutorial"

    private var tutorialViewModel: TutorialViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Missing keys fall back to 0 for the numbers and to an empty string for the texts.
            val id = it.getInt(ID, 0)
            val image = it.getInt(IMAGE, 0)
            val title = it.getString(TITLE, "")
            val subtitle = it.getString(SUBTITLE, "")

            tutorialViewModel = TutorialViewModel(id, image, title, subtitle)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tutorial, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val image = requireView().findViewById<ImageView>(R.id.tutorial_image)
        // If the image falls back to 0, getDrawable receives resource id 0 and throws
        // Resources.NotFoundException.
        image.setImageDrawable(requireContext().getDrawable(tutorialViewModel!!.image))

        val title = requireView().findViewById<TextView>(R.id.title_tutorial_text)
        title.text = tutorialViewModel!!.title

        val subtitle = requireView().findViewById<TextView>(R.id.subtitle_tutorial_text)
        subtitle.text = tutorialViewModel!!.subtitle
    }

    companion object {
        @JvmStatic
        fun newInstance(id: Int, image: Int, title: String, subtitle: String) =
            TutorialFragment().apply {
                arguments = Bundle().apply {
                    putInt(ID, id)
                    putInt(IMAGE, image)
                    putString(TITLE, title)
                    putString(SUBTITLE, subtitle)
                }
            }
    }
}
