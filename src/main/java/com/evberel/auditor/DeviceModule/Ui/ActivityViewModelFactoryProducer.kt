/*
 * Yields the hosting activity's default view-model factory when invoked, so activity-scoped view
 * models are built by it, not the fragment's.
 */
package com.evberel.auditor.DeviceModule.Ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class ActivityViewModelFactoryProducer(private val thisActivityViewModels:Fragment)
    :(()-> ViewModelProvider.Factory) {
    override fun invoke(): ViewModelProvider.Factory = thisActivityViewModels.requireActivity().defaultViewModelProviderFactory
}
