/*
 * Shows a fixed-size dialog with no window title, a title line, an optional message and up to two
 * buttons, all set up through the nested Builder. build() hands the fragment that Builder object
 * itself. onCreateDialog later reads its texts into a view binding, and each button click calls
 * into its callbacks. The setters write into that same builder, so they only work on an instance
 * made by build(). showDialog is the usual entry point.
 */
package com.velvatra.ui.dialogs

import databinding.CommonDialogBinding
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.velvatra.R

/**
 * The builder is only assigned by Builder.build(), and onCreateDialog reads it, so an instance
 * must come from build() before it is shown. One that the system rebuilds (rotation, process
 * restore) has no builder or callbacks, and closes instead.
 */
class CommonDialog : DialogFragment() {

    /**
     * Shared with the Builder that made this instance, so later changes to that Builder object are
     * seen here too.
     */
    private lateinit var builder: Builder
    /**
     * Inflated in onCreateDialog and only valid after it.
     */
    private lateinit var binding: CommonDialogBinding

    data class Builder(
        var context: Context? = null,
        var title: String? = null,
        var content: String? = null,
        var positiveText: String? = null,
        var negativeText: String? = null,
        var onPositiveClick: ((DialogFragment) -> Unit)? = null,
        var onNegativeClick: ((DialogFragment) -> Unit)? = null
    ) {
        /**
         * The fragment keeps a reference to this Builder, not a copy.
         */
        fun build() = CommonDialog().also { it.builder = this }

        /**
         * Each with* method returns the same Builder through apply, so calls chain before build().
         */
        fun withTitle(s: String) = apply { this.title = s }

        fun withContent(s: String) = apply { this.content = s }

        fun withPositiveText(s: String) = apply { this.positiveText = s }

        fun withNegativeText(s: String) = apply { this.negativeText = s }

        fun withOnNegativeClick(onClick: ((DialogFragment) -> Unit)?) = apply { this.onNegativeClick = onClick }

        fun withOnPositiveClick(onClick: ((DialogFragment) -> Unit)?) = apply { this.onPositiveClick = onClick }
    }


    /**
     * Calling this or setOnNegativeClick before build() assigned the builder throws, because it is
     * lateinit.
     */
    fun setOnPositiveClick(onClick: ((DialogFragment) -> Unit)? = null) {
        builder.onPositiveClick = onClick
    }

    fun setOnNegativeClick(onClick: ((DialogFragment) -> Unit)? = null) {
        builder.onNegativeClick = onClick
    }

    /**
     * Every CommonDialog is shown under the same TAG.
     */
    fun showDialog(fragmentManager: FragmentManager) {
        this.show(fragmentManager, TAG)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Clearing showsDialog stops a dialog being created, so onCreateDialog never reads the
        // missing builder.
        if (!::builder.isInitialized) {
            showsDialog = false
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // getDimension gives pixels as a float, and toInt truncates, so 300.6 becomes 300.
        val generatedWidth = resources.getDimension(R.dimen.searchWidth).toInt()
        val generatedHeight = resources.getDimension(R.dimen.defaultDialogHeight).toInt()

        // Window features must be requested before setContentView adds content.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        binding = CommonDialogBinding.inflate(layoutInflater, null, false)
        dialog.setContentView(binding.root, ViewGroup.LayoutParams(generatedWidth, generatedHeight))
        // With a transparent window background, only the inflated layout draws what the user sees.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val title = builder.title
        val content = builder.content

        var positiveButtonText = builder.positiveText
        var negativeButtonText = builder.negativeText

        binding.commonDialogTitle.text = title
        // The message stays hidden unless there is non-empty text.
        if (!content.isNullOrEmpty()) {
            binding.txtMessage.visibility = View.VISIBLE
            binding.txtMessage.text = builder.content
        }

        // The buttons check only for null, unlike the message.
        if (positiveButtonText != null) {
            binding.btnYes.visibility = View.VISIBLE
            binding.btnYes.text = positiveButtonText
        }

        if (negativeButtonText != null) {
            binding.btnNo.visibility = View.VISIBLE
            binding.btnNo.text = negativeButtonText
        }

        // Callbacks are read on click; without one the dialog just closes
        binding.btnYes.setOnClickListener { _ ->
            builder.onPositiveClick?.let { callback -> callback(this) } ?: this.dismiss()
        }

        binding.btnNo.setOnClickListener { _ ->
            builder.onNegativeClick?.let { callback -> callback(this) } ?: this.dismiss()
        }

        return dialog
    }

    companion object {
        const val TAG = "CommonDialog"
    }
}
