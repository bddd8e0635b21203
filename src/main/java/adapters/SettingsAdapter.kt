package adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velvatra.R

/**
 * The settings list: one row_setting row per index, titled from the setting_items array. A row
 * reports its index to onFocus when it gains focus and to onSelect when clicked.
 */
class SettingsAdapter(
    private val activity: Activity,
    private val isGrid: Boolean,
    private val items: List<Int>,
    private val onFocus: (Int) -> Unit,
    private val onSelect: (Int) -> Unit
) : RecyclerView.Adapter<SettingsAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.setting_title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(activity).inflate(R.layout.row_setting, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val index = items[position]
        holder.title.text = activity.resources.getStringArray(R.array.setting_items)[index]
        holder.itemView.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) onFocus(index) }
        holder.itemView.setOnClickListener { onSelect(index) }
    }
}
