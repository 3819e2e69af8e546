/*
 * Builds the four tabs of a medical history: prescriptions, records, invoices and certificates.
 * getItem creates a fragment and passes its list through a Bundle under "MODEL_LIST". That list
 * comes from the records response for prescriptions, records and certificates, and from the
 * invoice response for invoices. getPageTitle follows the same position order and getCount fixes
 * the count at four, so positions 0 to 3 must stay in step across all three methods.
 */
package com.soldarel.connect.adapters

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.soldarel.connect.fragments.CertificateFragment
import com.soldarel.connect.fragments.InvoicesFragment
import com.soldarel.connect.fragments.PrescriptionsFragment
import com.soldarel.connect.fragments.RecordsFragment
import com.soldarel.connect.model.medicalHistory.GetMedicalHistoryInvoice
import com.soldarel.connect.model.medicalHistory.GetMedicalHistoryRecords

class PatientHistoryPagerAdapter(fragmentManager: FragmentManager, private val recordsResponse: GetMedicalHistoryRecords, private val invoicesResponse: GetMedicalHistoryInvoice, private val hideAddFab: Boolean) :
    FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    /**
     * FragmentStatePagerAdapter calls this when a page must be created, so each call yields a new
     * fragment with a new Bundle.
     */
    override fun getItem(position: Int): Fragment {
        var fragment = Fragment()
        val bundle = Bundle()
        when (position) {
            0 -> {
                //prescription fragment
                fragment = PrescriptionsFragment()
                // Prescriptions and records both receive the same recordsResponse.data list.
                bundle.putParcelableArrayList("MODEL_LIST", recordsResponse.data)
                fragment.arguments = bundle
            }
            1 -> {
                //records fragment
                fragment = RecordsFragment()
                // Only the records tab gets hideAddFab, stored under the key "tab_type".
                bundle.putBoolean("tab_type", hideAddFab)
                bundle.putParcelableArrayList("MODEL_LIST", recordsResponse.data)
                fragment.arguments = bundle

            }
            2 -> {
                //invoices fragment
                fragment = InvoicesFragment()
                bundle.putParcelableArrayList("MODEL_LIST", invoicesResponse.data)
                fragment.arguments = bundle
            }

            3-> {
                //certificate fragment
                fragment = CertificateFragment()
                bundle.putParcelableArrayList("MODEL_LIST", recordsResponse.certificates)
                fragment.arguments = bundle
            }
        }

        return fragment
    }

    override fun getPageTitle(position: Int): CharSequence? {
        when (position) {
            0 -> { return "Prescriptions" }
            1 -> { return "Records" }
            2 -> { return "Invoices" }
            3 -> { return "Certificates" }
        }
        return "null"
    }

    override fun getCount(): Int {
        return 4
    }

}
