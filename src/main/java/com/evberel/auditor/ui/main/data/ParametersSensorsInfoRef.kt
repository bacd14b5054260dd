/*
 * Adapts a two-argument (UShort, ByteArray) callback to DataViewModel.handleParametersSensorsInfo,
 * passing both values through unchanged.
 */
package com.evberel.auditor.ui.main.data

internal class ParametersSensorsInfoRef(private val viewModel: DataViewModel) : Function2<UShort, ByteArray, Unit> {
    override fun invoke(result: UShort, data: ByteArray) {
        viewModel.handleParametersSensorsInfo(result, data)
    }
}
