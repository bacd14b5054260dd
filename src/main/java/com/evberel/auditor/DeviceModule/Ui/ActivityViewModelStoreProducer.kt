/*
 * Yields the hosting activity's view-model store, so view models fetched through it live with that
 * activity.
 */
package com.evberel.auditor.DeviceModule.Ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ActivityViewModelStoreProducer(private val thisActivityViewModels:Fragment):(()-> ViewModelStore) {
    override fun invoke(): ViewModelStore = thisActivityViewModels.requireActivity().viewModelStore
}
