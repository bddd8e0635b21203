package com.velvatra.ui.dialogs

import adapter.ListItemAdapter
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvatra.R
import databinding.DialogListBinding

// Yeh class ek dialog banata hai jisme saare items ek list me dikhte hain.
// List me koi bhi item select karne par ek callback ke through select hua item aur uska index pass hota hai.
class ListDialog : DialogFragment() {

    interface ListCallback {
        fun onItemSelected(dialog: DialogFragment, which: Int, text: CharSequence)
    }

    // The system rebuilds the dialog (rotation, process restore) without its builder and
    // callbacks, so a rebuilt one closes instead of showing.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!::builder.isInitialized) {
            showsDialog = false
            dismiss()
        }
    }

    // Jab dialog create hota hai, tab yeh call hota hai.
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // View binding use karke layout inflate kiya.
        binding = DialogListBinding.inflate(layoutInflater, null, false)

        // Dialog ko end (right) aligned aur animation set kiya.
        dialog.window?.setGravity(Gravity.END)
        dialog.window?.attributes?.windowAnimations = R.style.WrapContent_Animation_Dialog

        // Layout set kiya aur width set kiya.
        dialog.setContentView(
            binding.root,
            ViewGroup.LayoutParams(
                resources.getDimension(R.dimen.dialog_max_width).toInt(),
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        // Transparent background set kiya.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Dialog ki width wrap content aur height pure screen ke according set ki.
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // Title ko builder se set kiya.
        binding.txtTitle.text = builder.title

        // Agar content diya gaya ho to dikhayega.
        if (!builder.content.isNullOrEmpty()) {
            binding.txtMessage.visibility = View.VISIBLE
            binding.txtMessage.text = builder.content
        }

        // Agar list items liye gaye hain ya custom adapter diya gaya ho to list show karega.
        if (builder.items.isNotEmpty() || builder.adapter != null) {
            binding.list.visibility = View.VISIBLE
            binding.list.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            binding.list.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

            // Agar custom adapter diya ho to usay use karega, warna default adapter.
            if (builder.adapter != null) {
                // A custom adapter wins over items. listCallback is then never called, so
                // selection is up to that adapter.
                binding.list.adapter = builder.adapter
            } else {
                // Jab list ka koi item select hota hai to callback ko call karega aur dialog band kar dega.
                binding.list.adapter = ListItemAdapter(builder.items.toList()) { item, index ->
                    builder.listCallback?.onItemSelected(this, index, item)
                    // The callback runs before dismiss(), while the dialog is still attached.
                    dismiss()
                }
            }
        }

        // Agar positive button ka text diya gaya ho to dikhega.
        builder.positiveText?.let {
            binding.btnYes.visibility = View.VISIBLE
            binding.btnYes.text = it
        }

        // Agar negative button ka text diya gaya ho to dikhega.
        builder.negativeText?.let {
            binding.btnNo.visibility = View.VISIBLE
            binding.btnNo.text = it
        }

        // Buttons par click listener lagaya gaya: callback hoga ya dialog dismiss hoga.
        binding.btnYes.setOnClickListener { builder.onPositiveClick?.invoke(this) ?: dismiss() }
        binding.btnNo.setOnClickListener { builder.onNegativeClick?.invoke(this) ?: dismiss() }

        return dialog
    }

    /**
     * Writes into the shared builder, so it must be called after build() and before the dialog is
     * shown.
     */
    fun setPositiveClickListener(listener: ((DialogFragment) -> Unit)? = null) {
        this.builder.onPositiveClick = listener
    }

    fun setNegativeClickListener(listener: ((DialogFragment) -> Unit)? = null) {
        this.builder.onNegativeClick = listener
    }

    // Dialog ko show karne ke liye.
    fun showDialog(fragmentManager: FragmentManager) {
        show(fragmentManager, TAG)
    }

    // Dialog simple banane ke liye builder.
    data class Builder(
        var context: Context? = null,
        var title: String? = null,
        var content: String? = null,
        var positiveText: String? = null,
        var negativeText: String? = null,
        var onPositiveClick: ((DialogFragment) -> Unit)? = null,
        var onNegativeClick: ((DialogFragment) -> Unit)? = null,
        var items: MutableCollection<CharSequence> = arrayListOf(),
        var adapter: RecyclerView.Adapter<out RecyclerView.ViewHolder>? = null,
        var listCallback: ListCallback? = null
    ) {
        /**
         * Returns Unit rather than the builder, so it cannot be chained like the with* methods.
         */
        fun withListCallback(callback: ListCallback) {
            this.listCallback = callback
        }
        fun withTitle(title: String) = apply { this.title = title }
        fun withContent(content: String) = apply { this.content = content }
        fun withPositiveText(text: String) = apply { this.positiveText = text }
        fun withNegativeText(text: String) = apply { this.negativeText = text }
        fun withOnPositiveClick(listener: ((DialogFragment) -> Unit)?) = apply { this.onPositiveClick = listener }
        fun withOnNegativeClick(listener: ((DialogFragment) -> Unit)?) = apply { this.onNegativeClick = listener }
        /**
         * Replaces the list instead of appending. With no items and no adapter, the list stays
         * hidden.
         */
        fun withItems(vararg items: CharSequence) = apply { this.items = items.toMutableList() }
        fun withAdapter(adapter: RecyclerView.Adapter<out RecyclerView.ViewHolder>) = apply { this.adapter = adapter }
        /**
         * The dialog keeps this same Builder object, so changes made after build() still show if
         * they happen before onCreateDialog runs.
         */
        fun build() = ListDialog().apply { builder = this@Builder }
    }

    companion object {
        const val TAG = "CommonDialog"  // Dialog ka tag.
    }

    private lateinit var binding: DialogListBinding  // View binding layout.
    /**
     * Set only by Builder.build(), and read by onCreateDialog and both listener setters, so a
     * ListDialog must be created through build(); a rebuilt one closes in onCreate.
     */
    private lateinit var builder: Builder  // Builder object.
}
