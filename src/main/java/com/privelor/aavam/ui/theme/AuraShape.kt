/*
 * Shared rounded-corner shapes, picked by element kind.
 */
package com.privelor.aavam.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object AuraShape {
    val input = RoundedCornerShape(16.dp)
    val card = RoundedCornerShape(20.dp)
    /**
     * Fifty percent turns both short ends into half circles, whatever the element's height.
     */
    val pill = RoundedCornerShape(percent = 50)
    val otpBox = RoundedCornerShape(12.dp)
}
