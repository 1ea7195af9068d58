/*
 * A TextWatcher whose three callbacks are empty, so attaching it leaves text and edits unchanged.
 */
package com.dramenia

import android.text.Editable
import android.text.TextWatcher

class PhoneNumberWatcher : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {}
}
