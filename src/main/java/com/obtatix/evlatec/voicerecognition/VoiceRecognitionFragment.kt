package com.obtatix.evlatec.voicerecognition

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.obtatix.evlatec.R
import com.github.zagum.speechrecognitionview.RecognitionProgressView
import com.github.zagum.speechrecognitionview.adapters.RecognitionListenerAdapter

/**
 * Fragmento que permite el reconocimiento de voz a texto
 */
class VoiceRecognitionFragment : DialogFragment() {


    /**
     * Set only when the attaching context implements IVoiceRecognition, and cleared on detach.
     * Without it, results are not delivered.
     */
    private var listener: IVoiceRecognition? = null
    private lateinit var recognitionProgressView: RecognitionProgressView
    private lateinit var speechRecognizer: SpeechRecognizer
    /**
     * Request code checked again in onRequestPermissionsResult.
     */
    private val MICROPHONE_PERMITION = 1
    /**
     * True while the system's permission prompt, which pauses this dialog, is open.
     */
    private var askingPermission = false

    override fun onStart() {
        super.onStart()
        // Establer altura y anchura del dialog
        val params = dialog!!.window!!.attributes
        params.width = WindowManager.LayoutParams.WRAP_CONTENT
        // Width follows the content, while height is fixed by a dimension resource.
        params.height = resources.getDimensionPixelSize(R.dimen.voice_dialog_height)
        dialog!!.window!!.attributes = params
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Crear el reconocedor de voz
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_voice_recognition, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // preparando la float view de rerconocimiento
        recognitionProgressView = view.findViewById(R.id.recognition_view)

        // pasar el SpeechRecognizer a la vista de reconocimiento
        recognitionProgressView.setSpeechRecognizer(speechRecognizer)

        // Establecemos la lista de colores
        val colors = intArrayOf(
            ContextCompat.getColor(requireContext(), R.color.first_voice_color),
            ContextCompat.getColor(requireContext(), R.color.second_voice_color),
            ContextCompat.getColor(requireContext(), R.color.third_voice_color),
            ContextCompat.getColor(requireContext(), R.color.fourth_voice_color)
        )
        // y se los entregamos a la función de la vista de reconocimiento
        recognitionProgressView.setColors(colors)

        // Ahora se configura el listener para obtener los eventos
        recognitionProgressView.setRecognitionListener(object : RecognitionListenerAdapter() {
            override fun onResults(results: Bundle?) {
                // With no listener or null results, nothing stops recognition here and the dialog
                // stays open.
                listener?.let { ls ->
                    results?.let {
                        val stringsList: ArrayList<String>? =
                            it.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        // Only the first entry of the candidate list is delivered. An empty list
                        // delivers nothing but still closes the dialog.
                        if (!stringsList.isNullOrEmpty()) ls.voiceResult(stringsList[0])

                        stopRecognition()
                        dismiss()
                    }
                }
            }

            // Every recognizer error ends the session the same way, whatever the error code: the
            // no-address message is shown and the dialog closes.
            override fun onError(error: Int) {
                super.onError(error)

                Toast.makeText(
                    context,
                    requireContext().getString(R.string.no_address_found),
                    Toast.LENGTH_SHORT
                ).show()
                stopRecognition()
                dismiss()
            }
        })

        // Revisar permisos
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // pedir el permiso para grabar audio; the answer comes to this fragment
            askingPermission = true
            requestPermissions(
                arrayOf(Manifest.permission.RECORD_AUDIO),
                MICROPHONE_PERMITION
            )
        } else {
            // The animation starts first. Recognition starts 50 ms later on the view's message
            // queue.
            recognitionProgressView.play()
            // iniciar el reconocimiento de voz luego de 50ms
            recognitionProgressView.postDelayed(
                { startRecognition() },
                50
            )
        }
    }

    // Función que se llama cuando la aplicación tiene permiso para acceder
    private fun startRecognition() {
        // The calling package identifies this app to the recognition service. The free-form model
        // is for arbitrary dictation rather than search phrases.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, requireContext().packageName)
            putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
            )
        }
        speechRecognizer.startListening(intent)
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is IVoiceRecognition) listener = context
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        askingPermission = false
        // Esto valida si se tiene permiso para grabar audio
        if (requestCode == MICROPHONE_PERMITION && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecognition()
        }
    }


    /**
     * Leaving the foreground closes the dialog, so listening never resumes after returning. The
     * permission prompt is the exception: its answer starts the recognition.
     */
    override fun onPause() {
        super.onPause()
        if (!askingPermission) dismiss()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }


    override fun onStop() {
        super.onStop()
        // Stops listening and the animation. The recognizer itself is released only in onDestroy.
        stopRecognition()
    }


    override fun onDestroy() {
        super.onDestroy()
        // Releases the recognizer; it must not be used after this.
        speechRecognizer.destroy()
    }

    /**
     * Can run more than once, for example after a result and again in onStop.
     */
    private fun stopRecognition() {
        speechRecognizer.stopListening()
        recognitionProgressView.stop()
    }

    companion object {

        /**
         * Takes no arguments; the listener comes from the host in onAttach.
         */
        @JvmStatic
        fun newInstance(): VoiceRecognitionFragment {
            return VoiceRecognitionFragment()
        }
    }

}
