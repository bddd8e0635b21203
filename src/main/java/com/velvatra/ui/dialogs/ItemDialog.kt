/*
 * Shows a side panel pinned to the end edge of the screen that lists items vertically. A tap on an
 * item passes this fragment and that item to onItemClick. The adapter gets the items list when the
 * dialog is created, so the list must be filled before the dialog is shown.
 */
package com.velvatra.ui.dialogs

import databinding.ItemDialogBinding
import model.DialogItem
import adapter.ItemAdapter
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.velvatra.R

class ItemDialog(private val onItemClick: (DialogFragment, item: DialogItem) -> Unit) : DialogFragment() {

    private lateinit var binding: ItemDialogBinding

    /**
     * The adapter receives this list object in onCreateDialog, so replacing it with a new list
     * later does not reach the adapter.
     */
    var items = ArrayList<DialogItem>()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // END gravity with this animation style makes the panel open from the end side.
        dialog.window?.setGravity(Gravity.END)
        dialog.window?.attributes?.windowAnimations =  R.style.ItemDialogAnimation

        val generatedWidth = resources.getDimension(R.dimen.sortSettingsWidth).toInt()

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        binding = ItemDialogBinding.inflate(layoutInflater, null, false)
        dialog.setContentView(binding.root, ViewGroup.LayoutParams(generatedWidth, ViewGroup.LayoutParams.MATCH_PARENT))
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // This replaces the window size: the height fills the screen and the width follows the
        // content's fixed dimension set just above.
        dialog.window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)

        binding.itemDialogFilters.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        binding.itemDialogFilters.adapter = ItemAdapter(items) { onItemClick(this, it) }

        return dialog
    }

    companion object {
        const val TAG = "ItemDialog"
    }
}
