/*
 * Supplies view-model creation extras on demand for view models scoped to the fragment's hosting
 * activity.
 */
package com.evberel.auditor.DeviceModule.Ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class ActivityViewModelExtrasProducer(
    private val extrasProducer:(()->CreationExtras)?,
    private val thisActivityViewModels:Fragment
):(()-> CreationExtras) {
    /**
     * A null producer falls back to the activity's default extras, and requireActivity throws if
     * the fragment is detached.
     */
    override fun invoke(): CreationExtras = extrasProducer?.invoke()
        ?: thisActivityViewModels.requireActivity().defaultViewModelCreationExtras
}
