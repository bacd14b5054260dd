package com.evberel.auditor.ui.main.data

/**
 * Passes both arguments unchanged to viewModel.handleParametersMissionInfo.
 */
internal class ParametersMissionInfoRef(private val viewModel: DataViewModel) : Function2<UShort, ByteArray, Unit> {
    override fun invoke(p1: UShort, p2: ByteArray) {
        viewModel.handleParametersMissionInfo(p1, p2)
    }
}
