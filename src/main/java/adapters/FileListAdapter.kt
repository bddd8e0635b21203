/*
 * Shows a fixed list of LayoutElementParcelable items as row_file rows. Each row shows the title
 * and either the folder label or the item's size text. A click is passed to onItemClick of the
 * fragment the adapter was built with, when that is a FileManagerHomeFragment or MainFragment; for
 * any other fragment a click does nothing.
 */
package adapters

import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.velvatra.R
import com.velvatra.ui.activities.FileManagerActivity
import com.velvatra.ui.fragments.FileManagerHomeFragment
import com.velvatra.ui.fragments.MainFragment
import models.LayoutElementParcelable

/** A file list's rows (name, then size or "Folder"); a click goes to the list's fragment. */
class FileListAdapter(
    private val activity: FileManagerActivity,
    private val fragment: Fragment,
    private val prefs: SharedPreferences,
    private val recyclerView: RecyclerView,
    private val items: List<LayoutElementParcelable>
) : RecyclerView.Adapter<FileListAdapter.Holder>() {

    /**
     * Both text views are looked up once per inflated row, and rebinding reuses them.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.file_name)
        val info: TextView = view.findViewById(R.id.file_info)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(activity).inflate(R.layout.row_file, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.name.text = item.title
        // The folder label replaces the size, since folder items carry no size text.
        holder.info.text = if (item.isDirectory) activity.getString(R.string.folder) else item.size
        // The listener is set again on each bind, so a recycled row always reports its current
        // item.
        holder.itemView.setOnClickListener {
            when (fragment) {
                is FileManagerHomeFragment -> fragment.onItemClick(item)
                is MainFragment -> fragment.onItemClick(item)
            }
        }
    }
}
