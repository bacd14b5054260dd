package com.evberel.auditor.ui.main.data

data class ParameterFormat(
    val code: Byte,
    val size: Int,
    val hasAnotherByte: Boolean = false,
    val appendZeroByte: Boolean = false,
) {
    /**
     * Prints the class name with all four fields.
     */
    override fun toString() =
        "ParameterFormat(code=${code}, size=${size}, hasAnotherByte=${hasAnotherByte}, appendZeroByte=${appendZeroByte})"
}
