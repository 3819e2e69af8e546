/*
 * Shows the children passed in through the intent as a wrapping, centred grid, lets the user pick
 * one, and opens the doctor search for the picked child's id. getIntent packs the list under
 * ARG_CHILDREN, and onCreate reads it back, gives each child a placeholder icon and hands the list
 * to the adapter with this activity as its click listener. A row tap stores the chosen child and
 * updates the prompt text. The search button's handler then reads that stored child, so a row must
 * be tapped before the button is used.
 */
package com.soldarel.connect.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.soldarel.connect.R
import com.soldarel.connect.adapters.AddDoctorChildListAdapter
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.interfaces.OnListItemClickListener
import com.soldarel.connect.model.dashboard.Children
import com.soldarel.connect.util.AppAndroidUtils
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent

import kotlinx.android.synthetic.main.activity_select_child_add_doctor.*

class SelectChildAddDoctorActivity : BaseActivity() ,
    OnListItemClickListener<Int> {

    private var childrenList = ArrayList<Children>()
    private lateinit var addDoctorChildListAdapter: AddDoctorChildListAdapter
    // Set only in onListItemClick, so reading it before any row tap throws
    // UninitializedPropertyAccessException.
    private lateinit var selectedChild: Children

    companion object {
        const val ARG_CHILDREN = "ARG_CHILDREN"
        fun getIntent(activity: Activity?, children: ArrayList<Children>): Intent {
            val intent = Intent(activity, SelectChildAddDoctorActivity::class.java)
            intent.putParcelableArrayListExtra(ARG_CHILDREN, children)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_child_add_doctor)
        setUpDataWithView()
    }

    private fun setUpDataWithView() {
        startFwdAnimation(this)
        // A missing extra yields an empty list, so the grid simply has no rows.
        childrenList = intent.getParcelableArrayListExtra(ARG_CHILDREN) ?: ArrayList()
        // Set image place holder according to relation and gender
        for (child in childrenList) {
            // A child with a null or empty child_parent list gets its icon from the fixed relation
            // "None of above"; otherwise the relation of the first parent entry is used.
            child.placeHolderImage = if (child.child_parent.isNullOrEmpty())
                AppAndroidUtils.getRandomIconForChild(child.gender,
                    "None of above")
            else
                AppAndroidUtils.getRandomIconForChild(child.gender,
                    child.child_parent[0].relation)
            childrenList[childrenList.indexOf(child)] = child
        }
        val layoutManager = FlexboxLayoutManager(this)
        layoutManager.flexWrap = FlexWrap.WRAP
        layoutManager.justifyContent = JustifyContent.CENTER
        recyclerViewChildrenList.layoutManager = layoutManager
        addDoctorChildListAdapter =
            AddDoctorChildListAdapter(childrenList, this, this)
        recyclerViewChildrenList.adapter = addDoctorChildListAdapter

        buttonCancel.setOnClickListener {
            onBackPressed()
        }
        buttonSearchDoctor.setOnClickListener {
            startActivity(AddDoctorActivity.getIntent(this,
                selectedChild.id ?: ""))
        }
    }

    // item is a row position in childrenList, and notifyDataSetChanged rebinds every row so each
    // one is drawn again after the pick.
    override fun onListItemClick(item: Int) {
        selectedChild = childrenList[item]
        addDoctorChildListAdapter.notifyDataSetChanged()
        buttonSearchDoctor.visibility = View.VISIBLE
        textViewSelectedChild.text = "${selectedChild.name} has been selected. Assign a doctor to ${selectedChild.name}."
    }


    override fun onBackPressed() {
        super.onBackPressed()
        startBackAnimation(this)
    }
}
