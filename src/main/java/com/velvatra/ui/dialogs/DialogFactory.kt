package com.velvatra.ui.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.view.LayoutInflater
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.velvatra.R
import validation.TextValidator

object DialogFactory {
    /**
     * Asks for a name, prefilled with prefix + name. The positive button runs onPositive only when
     * the validator accepts the text; otherwise the field shows the validator's message.
     */
    @JvmStatic
    fun showNameDialog(
        activity: Activity, prefix: String, name: String, title: String, hint: String, neutral: String?,
        positive: String, onPositive: (Dialog, Int) -> Unit, validator: (String) -> TextValidator.ValidationResult
    ): Dialog {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_name, null)
        val input = view.findViewById<EditText>(R.id.singleedittext_input)
        input.hint = hint
        input.setText(prefix + name)
        val builder = AlertDialog.Builder(activity).setTitle(title).setView(view)
            .setPositiveButton(positive, null).setNegativeButton(R.string.cancel, null)
        if (neutral != null) builder.setNeutralButton(neutral, null)
        val dialog = builder.show()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val result = validator(input.text.toString())
            if (result.isValid) {
                onPositive(dialog, DialogInterface.BUTTON_POSITIVE)
                dialog.dismiss()
            } else {
                input.error = activity.getString(result.messageRes)
            }
        }
        return dialog
    }

    /** Explains that the USB drive needs access granted; the positive button goes on to onGrant. */
    @JvmStatic
    fun showOtgSafDialog(activity: Activity, onGrant: (DialogFragment) -> Unit): CommonDialog =
        CommonDialog.Builder(activity)
            .withTitle(activity.getString(R.string.otg_access))
            .withContent(activity.getString(R.string.otg_access_message))
            .withPositiveText(activity.getString(R.string.ok))
            .withNegativeText(activity.getString(R.string.cancel))
            .withOnPositiveClick(onGrant)
            .build()
}
