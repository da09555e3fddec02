/*
 * Shows app rows with a checkbox and a copy button, and keeps the checked package names in its own
 * set keyed by package name rather than by position. Callers fill it with submit and read the
 * choice back through selectedPackages. Every checkbox change updates the set first and then calls
 * onSelectionChanged.
 */
package selrero.cauto.help

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class AppListAdapter(
    private val onCopyOne: (AppListItem) -> Unit,
    private val onSelectionChanged: () -> Unit,
) : RecyclerView.Adapter<AppListAdapter.Holder>() {

    private val items = ArrayList<AppListItem>()
    /**
     * Checked state is kept here and not in the views, so recycled rows get it back on bind. Rows
     * that share a package name share one state.
     */
    private val selected = HashSet<String>()

    /**
     * Replaces the rows and the selection together and redraws every row. A selected package that
     * matches no row stays in the set.
     */
    fun submit(list: List<AppListItem>, selectedPackages: Set<String>) {
        items.clear()
        items.addAll(list)
        selected.clear()
        selected.addAll(selectedPackages)
        notifyDataSetChanged()
    }

    /**
     * Returns a copy, so callers can't change the adapter's set.
     */
    fun selectedPackages(): Set<String> = HashSet(selected)

    fun setPackageSelected(packageName: String, checked: Boolean) {
        // Changes only the set and never notifies the adapter, so a visible checkbox keeps its
        // state until its row binds again.
        if (checked) selected.add(packageName) else selected.remove(packageName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_app, parent, false)
        return Holder(v)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.label.text = item.label
        holder.pkg.text = item.packageName
        if (item.iconBitmap != null) {
            holder.icon.setImageBitmap(item.iconBitmap)
        } else {
            holder.icon.setImageDrawable(null)
        }
        // Without this, setting isChecked on a recycled view would fire the previous row's
        // listener and flip that package's selection.
        holder.check.setOnCheckedChangeListener(null)
        holder.check.isChecked = selected.contains(item.packageName)
        holder.check.setOnCheckedChangeListener { _, checked ->
            setPackageSelected(item.packageName, checked)
            onSelectionChanged()
        }
        holder.btnCopy.setOnClickListener { onCopyOne(item) }
    }

    override fun getItemCount(): Int = items.size

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val check: CheckBox = view.findViewById(R.id.appCheck)
        val icon: ImageView = view.findViewById(R.id.appIcon)
        val label: TextView = view.findViewById(R.id.appLabel)
        val pkg: TextView = view.findViewById(R.id.appPackage)
        val btnCopy: ImageButton = view.findViewById(R.id.btnCopyOne)
    }
}
