package com.evberel.auditor.ui.main.data

/**
 * Passes all three callback arguments unchanged to viewModel.bleHandler.
 */
internal class BleHandlerRef(private val viewModel: DataViewModel) : Function3<UShort, UShort, ByteArray, Unit> {
    override fun invoke(p1: UShort, p2: UShort, p3: ByteArray) {
        viewModel.bleHandler(p1, p2, p3)
    }
}
