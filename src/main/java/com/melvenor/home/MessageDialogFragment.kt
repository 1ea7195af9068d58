/*
 * Shows a dialog whose layout holds one text view, filled with a string resource chosen by
 * messageResId.
 */
package com.melvenor.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.lq.wifi.guangtraffic.R

class MessageDialogFragment : DialogFragment() {
    /**
     * Set before the dialog is shown; when null, onViewCreated falls back to a default string. It
     * is a plain field, not a fragment argument.
     */
    var messageResId: Int? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.network_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val tvMessage: TextView = view.findViewById(R.id.tvMessage)
        tvMessage.text = getString(messageResId ?: R.string.str_key_facility_hint6)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
