package com.soldarel.connect.adapters.lab

import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.soldarel.connect.R
import com.google.android.material.textfield.TextInputLayout

/**
 * The layout's hint shows the test name, range and unit. The edit text holds the entered value.
 */
class AddValueBindViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val textInputLayoutValue: TextInputLayout = view.findViewById(R.id.textInputLayoutValue)
    val editTextTestValue: EditText = view.findViewById(R.id.editTextTestValue)
    /** The watcher the last bind added to editTextTestValue, removed when the holder is bound again. */
    var watcher: TextWatcher? = null
}
