/*
 * Lists region names from a key-to-name map. A tapped region is reported as a key and name Pair to
 * the Context that created the adapter.
 */
package com.soldarel.connect.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.soldarel.connect.R
import com.soldarel.connect.interfaces.OnListItemClickListener

class SearchAddressListAdapter(private val addressListWithKey: Map<String, String>, val context: Context) :
    RecyclerView.Adapter<SearchViewHolder>() {

    /**
     * Keys and values are copied from the same map in its iteration order, so index i of both
     * lists is one entry. For a map of "a" to "North", position 0 gives the key "a" and the name
     * "North".
     */
    private val regionsList: ArrayList<String> = ArrayList(addressListWithKey.values)
    private val regionsKeys: ArrayList<String> = ArrayList(addressListWithKey.keys)
    private val onListItemClickListener: OnListItemClickListener<Pair<String, String>>

    init {
        // The hosting context is expected to receive the region selections
        onListItemClickListener = context as OnListItemClickListener<Pair<String, String>>

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchViewHolder =
        SearchViewHolder(
            LayoutInflater.from(context).inflate(
                R.layout.item_search_address,
                parent,
                false
            )
        )

    override fun onBindViewHolder(holder: SearchViewHolder, position: Int) {
        holder.textViewRegion.text = regionsList[position]
        holder.textViewRegion.setOnClickListener {
            onListItemClickListener.onListItemClick(
                Pair(
                    regionsKeys[position],
                    regionsList[position]
                )
            )

        }
    }

    override fun getItemCount(): Int = addressListWithKey.size

}
