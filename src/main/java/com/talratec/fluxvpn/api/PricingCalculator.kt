/*
 * Prices data packs in CUP: the per-GB rate falls linearly from 500 at 1 GB to 300 at 50 GB.
 * Totals round to tens, and the per-GB and discount figures derive from that total.
 */
package com.talratec.fluxvpn.api

import kotlin.math.roundToInt

object PricingCalculator {
    private const val BASE_CUP_PER_GB = 500.0
    private const val MIN_CUP_PER_GB_AT_MAX = 300.0
    const val MIN_GB = 1
    const val MAX_GB = 50

    /**
     * Input is clamped to 1..50 first, so 50 GB gives 300 per GB and a total of 15000.
     */
    fun calculateTotalCup(gb: Int): Int {
        val safeGb = gb.coerceIn(MIN_GB, MAX_GB)
        if (safeGb == MIN_GB) return 500
        
        // Interpolación lineal desde 1 GB (500/GB) hasta 50 GB (300/GB)
        val ratio = (safeGb - MIN_GB) / (MAX_GB - MIN_GB).toDouble()
        val cupPerGb = BASE_CUP_PER_GB - (BASE_CUP_PER_GB - MIN_CUP_PER_GB_AT_MAX) * ratio
        
        // Redondeo a la decena más cercana
        return (safeGb * cupPerGb / 10.0).roundToInt() * 10
    }

    fun calculateCupPerGb(gb: Int): Int {
        val safeGb = gb.coerceIn(MIN_GB, MAX_GB)
        return (calculateTotalCup(safeGb) / safeGb.toDouble()).roundToInt()
    }

    /**
     * Compares against a flat 500 per GB, so 2 GB costs 990 versus 1000, which is 1%; a result
     * that rounds to 0 is lifted to 1.
     */
    fun calculateDiscountPercent(gb: Int): Int {
        val safeGb = gb.coerceIn(MIN_GB, MAX_GB)
        if (safeGb <= MIN_GB) return 0
        val standardTotal = safeGb * BASE_CUP_PER_GB
        val dynamicTotal = calculateTotalCup(safeGb).toDouble()
        return (((standardTotal - dynamicTotal) / standardTotal) * 100.0).roundToInt().coerceAtLeast(1)
    }
}
