/*
 * Shows SpinnerModel entries, one row_popup row each, labelled with id followed by gmtOffset, and
 * passes the clicked entry to onSelect.
 */
package adapters

import models.SpinnerModel
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velvatra.R

/** The time-zone popup's rows (row_popup): "id GMT+hh:mm"; a click hands the zone on. */
class SpinnerAdapter(
    private val items: List<SpinnerModel>,
    private val onSelect: (SpinnerModel) -> Unit
) : RecyclerView.Adapter<SpinnerAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val label: TextView = view.findViewById(R.id.popup_text)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.row_popup, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        // No separator is added, so any space between the two must already be part of gmtOffset.
        holder.label.text = item.id + item.gmtOffset
        holder.itemView.setOnClickListener { onSelect(item) }
    }
}
