/*
 * Side panel for choosing one of four sort options and a reverse flag. It reports the choice to a
 * listener on apply or reset, then closes. The starting option and reverse state come from the
 * constructor. Clicking a row or its radio updates selectedIndex and re-checks the radios. Both
 * action buttons read selectedIndex and the checkbox when clicked.
 */
package com.velvatra.ui.dialogs

import databinding.SortBinding
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import android.widget.RadioButton
import androidx.fragment.app.DialogFragment
import com.velvatra.R

/**
 * selectedIndex is changed by row clicks and handed to the listener. Values 0 to 3 match the four
 * rows; any other value checks no row and is passed on unchanged. The defaults give the empty
 * constructor that the system rebuilds the fragment with; the state and listener are gone then,
 * so a rebuilt dialog closes.
 */
class SortDialog(private val reverse: Boolean = false, private var selectedIndex: Int = 0, private val listener: Listener? = null) : DialogFragment() {
    private lateinit var binding: SortBinding

    /**
     * Lazy, so it is built on first use inside onCreateDialog, after binding is assigned; reading
     * it earlier would fail on the uninitialized binding. An entry's array position is its option
     * index.
     */
    private val optionRows: Array<Pair<ViewGroup, RadioButton>> by lazy { buildOptionRows() }

    private fun buildOptionRows(): Array<Pair<ViewGroup, RadioButton>> {
        return arrayOf(
            binding.row0 to binding.radio0,
            binding.row1 to binding.radio1,
            binding.row2 to binding.radio2,
            binding.row3 to binding.radio3
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any saved state means the fragment was rebuilt, so it dismisses itself without showing.
        if (savedInstanceState != null) {
            showsDialog = false
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.setGravity(Gravity.END)
        dialog.window?.attributes?.windowAnimations = R.style.AnimateDialog
        // Must come before setContentView below, since window features cannot be requested after
        // content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        binding = SortBinding.inflate(layoutInflater, null, false)
        dialog.setContentView(binding.root, ViewGroup.LayoutParams(WRAP_CONTENT, MATCH_PARENT))
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(WRAP_CONTENT, MATCH_PARENT)

        binding.reverseCheck.isChecked = reverse

        binding.applyButton.setOnClickListener {
            // The values are read at click time, so they include changes made in the dialog. With
            // a null listener the click only closes the dialog.
            listener?.onApply(selectedIndex, binding.reverseCheck.isChecked)
            dismiss()
        }

        binding.resetButton.setOnClickListener {
            // Reset passes the same current values as apply; the listener alone decides what
            // resetting means.
            listener?.onReset(selectedIndex, binding.reverseCheck.isChecked)
            dismiss()
        }

        // This pass only checks the starting row. An index outside 0 to 3 matches no row, so
        // nothing is checked until the user clicks.
        optionRows.forEachIndexed { index, pair ->
            if (index == selectedIndex) updateSelection(pair)

            // A click on either the row or its radio sets the index first, because updateSelection
            // reads it.
            pair.first.setOnClickListener {
                selectedIndex = index
                updateSelection(pair)
            }

            pair.second.setOnClickListener {
                selectedIndex = index
                updateSelection(pair)
            }
        }

        binding.closeButton.setOnClickListener {
            this.dismiss()
        }
        return dialog
    }

    /**
     * Checks only the radio at selectedIndex and clears the rest, and focuses the passed row when
     * its index matches. For example, with index 2 only radio2 stays checked. Callers pass the
     * pair at selectedIndex, so the focused row and the checked radio agree.
     */
    private fun updateSelection(selected: Pair<ViewGroup, RadioButton>) {
        optionRows.forEachIndexed { index:Int, pair: Pair<ViewGroup, RadioButton> ->
            if (index == selectedIndex) selected.first.requestFocus()

            pair.second.isChecked = index == selectedIndex
        }
    }

    /**
     * Both callbacks receive the same two values, and the dialog dismisses itself after calling
     * either one.
     */
    interface Listener {
        fun onApply(selectedIndex: Int, reverse: Boolean)
        fun onReset(selectedIndex: Int, reverse: Boolean)
    }

    companion object {
        const val TAG = "SortDialog"
    }
}
