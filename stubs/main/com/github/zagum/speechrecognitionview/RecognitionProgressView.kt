// Stands in for SpeechRecognitionView's RecognitionProgressView
// (com.github.zagum.speechrecognitionview), which is not served by the registry: a view of
// coloured bars that listens to a SpeechRecognizer, passes each of its events on to the
// listener the app sets, and moves the bars with the voice level while playing.
package com.github.zagum.speechrecognitionview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import android.util.AttributeSet
import android.view.View

class RecognitionProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), RecognitionListener {

    private var recognitionListener: RecognitionListener? = null
    private var colors: IntArray = intArrayOf(Color.GRAY, Color.GRAY, Color.GRAY, Color.GRAY)
    private var levels: FloatArray = FloatArray(colors.size)
    private var playing = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = context.resources.displayMetrics.density

    fun setSpeechRecognizer(recognizer: SpeechRecognizer?) {
        recognizer?.setRecognitionListener(this)
    }

    fun setRecognitionListener(listener: RecognitionListener?) {
        recognitionListener = listener
    }

    fun setColors(colors: IntArray?) {
        if (colors != null && colors.isNotEmpty()) {
            this.colors = colors.copyOf()
            levels = FloatArray(colors.size)
            invalidate()
        }
    }

    /**
     * This stub's play only sets a flag and redraws, so the bars stay at their lowest height until
     * onRmsChanged reports a level. The library's view starts its idle bar animation here.
     */
    fun play() {
        playing = true
        invalidate()
    }

    fun stop() {
        playing = false
        levels.fill(0f)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val barWidth = 8 * density
        val spacing = 6 * density
        val minHeight = 8 * density
        val maxHeight = height.toFloat().coerceAtLeast(minHeight)
        val total = colors.size * barWidth + (colors.size - 1) * spacing
        var left = (width - total) / 2
        val centerY = height / 2f
        for (i in colors.indices) {
            val barHeight = minHeight + (maxHeight - minHeight) * levels[i]
            paint.color = colors[i]
            canvas.drawRoundRect(left, centerY - barHeight / 2, left + barWidth, centerY + barHeight / 2,
                barWidth / 2, barWidth / 2, paint)
            left += barWidth + spacing
        }
    }

    // RecognitionListener: each event of the recognizer goes on to the app's listener.

    override fun onReadyForSpeech(params: Bundle?) {
        recognitionListener?.onReadyForSpeech(params)
    }

    override fun onBeginningOfSpeech() {
        recognitionListener?.onBeginningOfSpeech()
    }

    override fun onRmsChanged(rmsdB: Float) {
        recognitionListener?.onRmsChanged(rmsdB)
        if (playing) {
            // Recognizers report roughly -2..10 dB; each bar takes a share of that level.
            val level = ((rmsdB + 2f) / 12f).coerceIn(0f, 1f)
            for (i in levels.indices) {
                levels[i] = level * (if (i % 2 == 0) 1f else 0.6f)
            }
            invalidate()
        }
    }

    override fun onBufferReceived(buffer: ByteArray?) {
        recognitionListener?.onBufferReceived(buffer)
    }

    /**
     * The stub only passes the end of speech on to the app's listener. The library's view also
     * starts changing its bars into a rotating circle at this point.
     */
    override fun onEndOfSpeech() {
        recognitionListener?.onEndOfSpeech()
    }

    override fun onError(error: Int) {
        recognitionListener?.onError(error)
    }

    override fun onResults(results: Bundle?) {
        recognitionListener?.onResults(results)
    }

    override fun onPartialResults(partialResults: Bundle?) {
        recognitionListener?.onPartialResults(partialResults)
    }

    override fun onEvent(eventType: Int, params: Bundle?) {
        recognitionListener?.onEvent(eventType, params)
    }
}
