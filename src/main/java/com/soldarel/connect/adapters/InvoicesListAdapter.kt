/*
 * Lists invoices as rows with a date and a record image, and reports a tap as a Pair of the row
 * position and its Invoice. The listener from the constructor is copied into a private field in
 * init, and each row's click handler uses that field.
 */
package com.soldarel.connect.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.soldarel.connect.R
import com.soldarel.connect.interfaces.OnListItemClickListener
import com.soldarel.connect.model.medicalHistory.Invoice
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.AppImagesUtils

import kotlin.Pair

class InvoicesListAdapter(private val invoiceList: List<Invoice>, val context: Context, val listener: OnListItemClickListener<Pair<Int, Invoice>>) : RecyclerView.Adapter<InvoicesViewHolder>() {
    private lateinit var onListItemClickListener: OnListItemClickListener<Pair<Int, Invoice>>

    init {
        onListItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InvoicesViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.item_records_medical_history, parent, false)
        return InvoicesViewHolder(view)
    }

    override fun getItemCount(): Int  = invoiceList.size

    override fun onBindViewHolder(holder: InvoicesViewHolder, position: Int) {
        // invoice_date must be non-null, since a null value throws here while binding.
        holder.textViewDate.text = AppAndroidUtils.getDateFromUTC(invoiceList[position].invoice_date!!)
        // A null file is passed on as an empty string. The row's progress bar is handed over
        // together with the image view.
        AppImagesUtils.fetchNormalImage(context, holder.imageViewRecord, holder.progressBar, invoiceList[position].file ?: "")

        holder.itemView.setOnClickListener {
            onListItemClickListener.onListItemClick(Pair(position, invoiceList[position]))
        }
    }

}
