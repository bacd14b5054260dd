package com.evberel.auditor.ui.main.data

data class GetParametersThing(
    val code: Byte,
    val size: Int,
    val hasAnotherByte: Boolean = false,
    val appendZeroByte: Boolean = false,
) {
    /**
     * Prints as "Thing(...)" rather than the class name, with all four fields.
     */
    override fun toString() =
        "Thing(code=${code}, size=${size}, hasAnotherByte=${hasAnotherByte}, appendZeroByte=${appendZeroByte})"
}
