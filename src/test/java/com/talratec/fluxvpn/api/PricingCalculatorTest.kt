/*
 * Checks PricingCalculator totals, per-GB price and discount percent, including clamping of sizes
 * to 1..50 GB.
 */
package com.talratec.fluxvpn.api

import org.junit.Assert.assertEquals
import org.junit.Test

class PricingCalculatorTest {
    @Test
    fun totalsPerGigabyteAndDiscount() {
        assertEquals(500, PricingCalculator.calculateTotalCup(1))
        // At 10 GB the price drops from 500 to 463 per GB (4630 total), reported as a 7 percent
        // discount.
        assertEquals(4630, PricingCalculator.calculateTotalCup(10))
        assertEquals(15000, PricingCalculator.calculateTotalCup(50))
        assertEquals(463, PricingCalculator.calculateCupPerGb(10))
        assertEquals(0, PricingCalculator.calculateDiscountPercent(1))
        assertEquals(7, PricingCalculator.calculateDiscountPercent(10))
        assertEquals(1, PricingCalculator.calculateDiscountPercent(2))
    }

    @Test
    fun sizesOutsideOneToFiftyAreClamped() {
        // A size of 0 is priced as 1 GB and 80 as 50 GB, so the rate bottoms out at 300 per GB.
        assertEquals(500, PricingCalculator.calculateTotalCup(0))
        assertEquals(15000, PricingCalculator.calculateTotalCup(80))
        assertEquals(300, PricingCalculator.calculateCupPerGb(80))
        assertEquals(0, PricingCalculator.calculateDiscountPercent(-3))
    }
}
