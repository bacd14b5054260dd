/*
 * Adapts a three-argument (command, result, data) callback to DataViewModel.bleHandler, forwarding
 * every argument unchanged.
 */
package com.evberel.auditor.ui.main.data

internal class BleHandlerRef(private val viewModel: DataViewModel) : Function3<UShort, UShort, ByteArray, Unit> {
    override fun invoke(command: UShort, result: UShort, data: ByteArray) {
        viewModel.bleHandler(command, result, data)
    }
}
