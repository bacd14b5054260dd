package com.evberel.auditor.SearchModule.Ui

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evberel.auditor.SearchModule.MainBleViewModel
import com.evberel.auditor.databinding.FragmentManualListItemBinding

class ManualBleAdapter(
    values: List<MainBleViewModel.ScannedDevice>
) : RecyclerView.Adapter<ManualBleAdapter.ViewHolder>() {

    var values = values
        set(newValues) {
            // The list is replaced only when its devices change; a list of the same devices leaves
            // the stored list and the rows as they are.
            if (field.map { it.device } != newValues.map { it.device }) {
                val previous = field.size
                field = newValues
                // Shrinking or a same-size change may touch any rows, so all are rebound; growth is
                // reported as one insertion at the new last index, e.g. going from 3 to 4 items
                // notifies position 3.
                if (previous >= newValues.size) {
                    notifyDataSetChanged()
                } else {
                    notifyItemInserted(newValues.size - 1)
                }
            }
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = FragmentManualListItemBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return ViewHolder(binding)
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val scannedDevice = values[position]
        holder.macView.text = scannedDevice.device.address
        holder.userLabelView.text = scannedDevice.userLabel
    }

    override fun getItemCount(): Int {
        return values.size
    }

    inner class ViewHolder(binding: FragmentManualListItemBinding) :
        RecyclerView.ViewHolder(binding.root) {
        val macView: TextView = binding.mac
        val userLabelView: TextView = binding.label

        override fun toString(): String {
            return super.toString() + " '" + macView.text + "' '" + userLabelView.text + "'"
        }
    }

}
