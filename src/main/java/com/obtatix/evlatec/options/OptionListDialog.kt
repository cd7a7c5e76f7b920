/*
 * Dialog fragment that lets the user pick one reason from a list loaded for an option id, then
 * send it as a report for a route. Arguments are read in onCreate, and onCreateDialog then builds
 * the view and asks the presenter for the options. The presenter answers through
 * onOptionsLoadedFromServer, onReportSent and onReportSentError, while the adapter reports taps
 * through optionSelected. The dialog closes only on Cancel or when a send has finished.
 */
package com.obtatix.evlatec.options

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.obtatix.evlatec.R
import com.obtatix.evlatec.customviews.LoadingRecyclerView
import com.obtatix.evlatec.session.UserPreferences

import java.util.ArrayList

class OptionListDialog : DialogFragment(), IOptionListDialog, IOnOptionSelected {
    /**
     * Bundle keys for the arguments written by newInstance and read back in onCreate.
     */
    private val TITLE: String = "title"
    private val MESSAGE: String = "message"
    private val OPTION_ID: String = "id"
    private val ROUTE_ID: String = "routeId"
    private lateinit var title: String
    private lateinit var message: String
    private lateinit var presenter: IOptionPresenter
    /**
     * Stays -1 when no id argument was supplied.
     */
    private var optionId: Int = -1
    private lateinit var adapter: OptionListAdapter
    private lateinit var routeId: String
    private lateinit var otherOptionEditText: EditText
    /**
     * Option last tapped; it is null until the user picks one, and while it is null sending is
     * blocked.
     */
    private var optionViewModel: OptionViewModel? = null
    private lateinit var optionsRecyclerView: LoadingRecyclerView
    private lateinit var userPreferences: UserPreferences

    companion object {
        @JvmStatic
        fun newInstance(title: String, message: String, optionId: Int, routeId: String): OptionListDialog {
            val dialog = OptionListDialog()
            val args = Bundle()
            // with(dialog) gives the companion an instance through which it can read the private
            // key fields.
            with(dialog) {
                args.putString(TITLE, title)
                args.putString(MESSAGE, message)
                args.putInt(OPTION_ID, optionId)
                args.putString(ROUTE_ID, routeId)
            }

            dialog.arguments = args
            return dialog
        }
    }

    /**
     * Arguments must be read here, before onCreateDialog uses title, message, optionId and
     * routeId; missing keys fall back to empty strings and -1.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            title = it.getString(TITLE, "")
            message = it.getString(MESSAGE, "")
            optionId = it.getInt(OPTION_ID, -1)
            routeId = it.getString(ROUTE_ID, "")
        }
        // The presenter and the adapter both call back into this fragment.
        presenter = OptionListPresenter(context!!, this)
        adapter = OptionListAdapter(context = context!!, viewListener = this)
        userPreferences = UserPreferences(context!!)
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity!!)
        val inflater = activity!!.layoutInflater
        val view = inflater.inflate(R.layout.option_dialog, null)
        builder.setView(view)
        builder.setTitle(title)
        builder.setMessage(message)

        optionsRecyclerView = view.findViewById(R.id.options_recycler_view)
        otherOptionEditText = view.findViewById(R.id.other_option_edit_text)
        optionsRecyclerView.layoutManager = LinearLayoutManager(context)
        optionsRecyclerView.setEmptyView(view.findViewById(R.id.empty_view))
        optionsRecyclerView.setProgressDiaog(view.findViewById(R.id.progress_bar))
        optionsRecyclerView.adapter = adapter
        // Loading starts as soon as the view is built, and the list fills in when
        // onOptionsLoadedFromServer arrives.
        presenter.getOptionList(optionId)
        builder.setPositiveButton(getString(R.string.send)) { _, _ ->
            // Replaced by the click listener set in the show listener below
        }
        builder.setNegativeButton(getString(R.string.cancel)) { _, _ ->
            dismiss()
        }

        val dialog = builder.create()
        // The button only exists once the dialog is shown. A listener set directly on it stops the
        // automatic dismiss, so a failed check leaves the dialog open.
        dialog.setOnShowListener {
            val positiveButton: Button = (it as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton.setOnClickListener {
                if (optionViewModel != null) {
                    // Option 4 needs free text; if the field is empty, an error is shown and
                    // nothing is sent.
                    if ((optionViewModel!!.id == 4 && otherOptionEditText.text.isEmpty())) {
                        otherOptionEditText.error = getString(R.string.required)
                        return@setOnClickListener
                    } else {
                        // For any other option the text is empty, because optionSelected clears it
                        // on every pick. The dialog stays open until the presenter calls back.
                        presenter.sendReport(optionViewModel!!.id, otherOptionEditText.text.toString(),
                                userPreferences.getCityID(), routeId)
                    }
                } else {
                    Toast.makeText(context, getString(R.string.select_one_option), Toast.LENGTH_SHORT).show()
                }
            }
        }
        return dialog
    }


    /**
     * Clearing the field on each pick keeps text typed for option 4 from being sent with another
     * option.
     */
    override fun optionSelected(optionViewModel: OptionViewModel) {
        this.optionViewModel = optionViewModel
        otherOptionEditText.setText("")
        // Option 4 takes free text
        otherOptionEditText.visibility = if (optionViewModel.id == 4) View.VISIBLE else View.GONE
    }

    override fun onOptionsLoadedFromServer(options: ArrayList<OptionViewModel>) {
        adapter.setOptions(options)
    }

    /**
     * Both outcomes close the dialog, but only a successful send shows a message.
     */
    override fun onReportSent() {
        Toast.makeText(context, getString(R.string.report_sent), Toast.LENGTH_SHORT).show()
        dismiss()
    }

    override fun onReportSentError() {
        dismiss()
    }
}
