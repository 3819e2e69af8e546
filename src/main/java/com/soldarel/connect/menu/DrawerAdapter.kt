package com.soldarel.connect.menu

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * The drawer's menu list. Each item makes and binds its own row; tapping a selectable row checks it
 * (and unchecks the others) and reports its position to the listener.
 */
class DrawerAdapter(private val items: List<DrawerItem<*>>) : RecyclerView.Adapter<DrawerAdapter.ViewHolder>() {

    private var listener: OnItemSelectedListener? = null

    fun setListener(listener: OnItemSelectedListener) {
        this.listener = listener
    }

    /** Rows are typed by the position of the first item of the same class. */
    override fun getItemViewType(position: Int): Int {
        val type = items[position].javaClass
        return items.indexOfFirst { it.javaClass == type }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = items[viewType].createViewHolder(parent)
        holder.adapter = this
        return holder
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        (items[position] as DrawerItem<ViewHolder>).bindViewHolder(holder)
    }

    override fun getItemCount(): Int = items.size

    fun setSelected(position: Int) {
        val newChecked = items[position]
        if (!newChecked.isSelectable) return
        items.forEachIndexed { index, item ->
            if (item.isChecked && index != position) {
                item.setChecked(false)
                notifyItemChanged(index)
            }
        }
        newChecked.setChecked(true)
        notifyItemChanged(position)
        listener?.onItemSelected(position)
    }

    /** A drawer row; a tap selects its position. */
    abstract class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var adapter: DrawerAdapter? = null

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            val position = adapterPosition
            if (position != RecyclerView.NO_POSITION) adapter?.setSelected(position)
        }
    }

    interface OnItemSelectedListener {
        fun onItemSelected(position: Int)
    }
}
