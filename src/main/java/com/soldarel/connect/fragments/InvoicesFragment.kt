/*
 * Shows a list of invoices from the fragment arguments as a grid and opens a detail screen when
 * one is tapped. The list is read in onViewCreated, which runs before onActivityCreated, so
 * setUpDataWithView sees it already loaded. A tapped item reaches the untyped listener method and
 * is narrowed to a position and invoice pair. The position and the whole invoiceList are then
 * handed to InvoiceDetailActivity.
 */
package com.soldarel.connect.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soldarel.connect.R
import com.soldarel.connect.activity.InvoiceDetailActivity
import com.soldarel.connect.adapters.InvoicesListAdapter
import com.soldarel.connect.base.BaseFragment
import com.soldarel.connect.interfaces.OnListItemClickListener
import com.soldarel.connect.model.medicalHistory.Invoice
import com.soldarel.connect.util.AppAndroidUtils

class InvoicesFragment : BaseFragment(),
    OnListItemClickListener<Any?> {

    /**
     * Holds the list that both the adapter and the detail intent use, so an adapter position
     * indexes into the same list the activity receives.
     */
    private val invoiceList = ArrayList<Invoice>()

    // Invoices taken from the arguments.
    private var data: ArrayList<Invoice> = ArrayList()

    override fun onListItemClick(item: Any?) {
        // Narrows the item to a position and invoice pair and passes it to the typed overload
        // below; an item of any other type throws ClassCastException.
        onListItemClick(item as Pair<Int, Invoice>)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_invoices, container, false)
    }

    // Reads the invoice list from the arguments.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing bundle or key gives an empty list, which makes setUpDataWithView show the
        // error text.
        data = arguments?.getParcelableArrayList<Invoice>(
            "MODEL_LIST"
        ) ?: ArrayList<Invoice>()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setUpDataWithView()
    }

    // Shows the invoices in the recycler view, or the error text when there are none.
    private fun setUpDataWithView() {
        if (data.isEmpty()) {
            //If list is empty
            requireView().findViewById<TextView>(R.id.textViewError)?.visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.recyclerViewInvoices)?.visibility = View.GONE
        } else {
            invoiceList.addAll(data)

            requireView().findViewById<TextView>(R.id.textViewError)?.visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.recyclerViewInvoices)?.visibility = View.VISIBLE

            // The column count comes from AppAndroidUtils for the current activity rather than
            // from a fixed number.
            requireView().findViewById<RecyclerView>(R.id.recyclerViewInvoices)?.layoutManager =
                GridLayoutManager(activity, AppAndroidUtils.calculateNoOfColumns(requireActivity()), RecyclerView.VERTICAL, false)

            val adapter =
                InvoicesListAdapter(
                    invoiceList,
                    requireActivity(),
                    this
                )
            requireView().findViewById<RecyclerView>(R.id.recyclerViewInvoices)?.adapter = adapter
        }
    }

    /**
     * Only the position is used, so tapping the third card passes 2.
     */
    fun onListItemClick(item: Pair<Int, Invoice>) {
        openInvoiceDetailActivity(item.first)
    }

    private fun openInvoiceDetailActivity(position:Int)
    {
        startActivity(
            InvoiceDetailActivity.getIntent(requireActivity(),position,invoiceList)
        )
    }

}
