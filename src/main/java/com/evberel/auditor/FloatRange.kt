/*
 * Closed float interval where a NaN bound leaves that side open; inRange rejects NaN values, and
 * with both bounds NaN it accepts every other number.
 */
package com.evberel.auditor

data class FloatRange(var l : Float = Float.NaN, var h : Float = Float.NaN) { // { l <= x <= h }
    fun inRange(v: Float): Boolean {
        if(v.isNaN())
            return false
        if(l.isNaN()) {
            if(h.isNaN())
                return true
            else
                return v <= h
        }
        if(h.isNaN())
            return v >= l
        return (v >= l) && (v <= h)
    }
}
