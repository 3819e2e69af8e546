package com.soldarel.connect.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.soldarel.connect.R
import com.soldarel.connect.base.BaseFragment
import com.soldarel.connect.model.medicalHistory.Invoice
import com.soldarel.connect.util.AppImagesUtils

/**
 * A simple [androidx.fragment.app.Fragment] subclass that shows the file of an invoice.
 */
class InvoiceDetailFragment : BaseFragment() {

    // Invoice to show, taken from the arguments.
    private var invoice: Invoice = Invoice()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_medical_history_detail,
            container,
            false
        )
    }

    // Reads the selected invoice from the arguments.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing "MODEL" argument falls back to an empty Invoice, so invoice is never null.
        invoice = arguments?.getParcelable<Invoice>(
            "MODEL"
        ) ?: Invoice()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This runs after onViewCreated, so invoice is already set when the file is fetched.
        setUpDataWithView()
    }

    // Loads the invoice file into the image view.
    private fun setUpDataWithView() {
        // requireActivity and requireView throw if the fragment is detached or has no view. A null
        // file is passed as an empty string.
        AppImagesUtils.fetchTouchImage(requireActivity(),requireView().findViewById(R.id.touchImageViewRecord),requireView().findViewById(R.id.progressBar),invoice.file ?: "")
    }
}
