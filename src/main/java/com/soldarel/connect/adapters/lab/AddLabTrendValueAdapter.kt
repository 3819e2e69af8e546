/*
 * Shows one text field per lab trend and writes what the user types straight into that trend's
 * value, so the caller reads the entries back from itemList. Each hint names the test and, when
 * the trend has a unit, its reference range from getMinMaxValue and the unit.
 */
package com.soldarel.connect.adapters.lab

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.soldarel.connect.R
import com.soldarel.connect.model.lab.LabTrend

class AddLabTrendValueAdapter(val itemList: List<LabTrend>) : RecyclerView.Adapter<AddValueBindViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddValueBindViewHolder {
        return AddValueBindViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.row_add_lab_trend_value, parent, false)
        )
    }

    override fun onBindViewHolder(holder: AddValueBindViewHolder, position: Int) {
        val model = itemList[position]
        var minMax = getMinMaxValue(model)
        minMax = if (minMax.isEmpty()) "" else minMax

        if (!model.unit.isNullOrEmpty()) {
            // Example: name "Hb", min "12.0", max "16.5" and unit "g/dL" give the hint "Hb(12 -
            // 16.5g/dL)"; without a usable range it is "Hb(g/dL)".
            holder.textInputLayoutValue.hint = "${model.name}($minMax${model.unit})"
        } else {
            holder.textInputLayoutValue.hint = model.name
        }

        // A recycled row drops the watcher of the item it showed before and shows this item's
        // value.
        holder.editTextTestValue.removeTextChangedListener(holder.watcher)
        // The new watcher is added only after setText, so loading the stored value does not fire
        // it.
        holder.editTextTestValue.setText(model.value)
        holder.watcher = object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable) {
                model.value = editable.toString()
            }

        }
        holder.editTextTestValue.addTextChangedListener(holder.watcher)
    }

    /**
     * Returns "min - max" with a trailing ".0" dropped from each bound. It returns an empty string
     * when either bound is null, empty, "0" or "0.0".
     */
    private fun getMinMaxValue(model: LabTrend): String {
        if (!model.min_unit.isNullOrEmpty() && !model.max_unit.isNullOrEmpty() && model.min_unit != "0" && model.max_unit != "0" &&
            model.min_unit != "0.0" && model.max_unit != "0.0"
        ) {
            return "${model.min_unit?.removeSuffix(".0")} - ${model.max_unit?.removeSuffix(".0")}"
        }
        return ""
    }

    override fun getItemCount(): Int {
        return itemList.size
    }
}
