/*
 * Shows the doctors passed in the launch intent in a list filtered by a text field, and sends a
 * tapped doctor on to another screen. onCreate fills doctorList and childrenList from the intent
 * extras, and the adapter built from doctorList does the filtering on each text change.
 * onListItemClick chooses the next activity from the doctor's name, the number of eligible
 * children and the build flavor, then clears the search box.
 */
package com.soldarel.connect.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher

import androidx.recyclerview.widget.LinearLayoutManager

import com.soldarel.connect.BuildConfig
import com.soldarel.connect.R
import com.soldarel.connect.adapters.SearchDoctorListAdapter
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.interfaces.OnListItemClickListener
import com.soldarel.connect.model.dashboard.ChildDoctor
import com.soldarel.connect.model.dashboard.Children

import kotlinx.android.synthetic.main.activity_search_doctor.*

class SearchDoctorActivity : BaseActivity(), OnListItemClickListener<ChildDoctor> {

    private var doctorList = arrayListOf<ChildDoctor>()
    private var childrenList = arrayListOf<Children>()
    private var mAdapter: SearchDoctorListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_doctor)
        val title = getString(R.string.search_doctor)
        setUpActivityToolBar(title)
        // A missing extra becomes an empty list, so the adapter and the child loop never receive
        // null.
        doctorList =
            intent.getParcelableArrayListExtra("MODEL") ?: arrayListOf()
        childrenList =
            intent.getParcelableArrayListExtra("MODEL_LIST") ?: arrayListOf()
        setUpDataWithView()
        updateRecyclerView()
    }

    // Setting empty text fires the text watcher, so the adapter is also filtered with an empty
    // string.
    fun clearSearchData() {
        editTextSearchDoctor?.setText("")
    }

    private fun setUpDataWithView() {
        // The listener is added before the adapter exists, which the safe call in
        // filterDoctorList tolerates.
        editTextSearchDoctor?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                filterDoctorList(s.toString())

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    private fun filterDoctorList(searchString: String) {
        mAdapter?.filterItemList(searchString)
    }

    private fun updateRecyclerView() {
        recyclerViewAddDoctor?.layoutManager =
            LinearLayoutManager(this@SearchDoctorActivity)
        mAdapter = SearchDoctorListAdapter(doctorList, this@SearchDoctorActivity)
        recyclerViewAddDoctor?.adapter = mAdapter
    }

    override fun onListItemClick(item: ChildDoctor) {
        // Children whose aadhaar_no is the literal "Empty" are left out; only the rest count
        // toward the choice below.
        val childList = arrayListOf<Children>()
        childrenList.forEach {
            if (it.aadhaar_no != "Empty")
                childList.add(it)
        }
        // A doctor without a name opens SelectChildAddDoctorActivity with the eligible children,
        // whatever their count.
        if (item.doctor_name.isNullOrEmpty()) {
            startActivity(SelectChildAddDoctorActivity.getIntent(this, childList))
        } else {
            // In this flavor no eligible child gives an error toast, exactly one goes straight to
            // getDoctorClinicList, and two or more open DoctorWithChildListActivity. Example:
            // three children with one marked "Empty" leaves two, so the list screen opens.
            if (BuildConfig.FLAVOR == "soldarelConnect") {
                if (childList.isEmpty())
                    showToast(getString(R.string.error_no_child))
                else if (childList.size == 1)
                    getDoctorClinicList(item, childList[0])
                else
                    startActivity(DoctorWithChildListActivity.getIntent(this, item, childList))
            } else {
                // Other flavors have no zero-child check, so an empty list also opens
                // DoctorWithChildListActivity.
                if (childList.size == 1)
                    getDoctorClinicList(item, childList[0])
                else
                    startActivity(DoctorWithChildListActivity.getIntent(this, item, childList))
            }
        }
        // Runs after every branch, the toast included, so the query is cleared after each tap.
        clearSearchData()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        startBackAnimation(this)
    }

    companion object {
        /**
         * Both lists travel as parcelable extras under "MODEL" and "MODEL_LIST", the keys onCreate
         * reads.
         */
        fun getIntent(
            activity: Activity,
            doctorList: ArrayList<ChildDoctor>,
            childrenList: ArrayList<Children>
        ): Intent {
            val intent = Intent(activity, SearchDoctorActivity::class.java)
            intent.putParcelableArrayListExtra("MODEL", doctorList)
            intent.putParcelableArrayListExtra("MODEL_LIST", childrenList)
            return intent
        }
    }
}
