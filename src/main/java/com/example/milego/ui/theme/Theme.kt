/*
 * Wraps the given content in MaterialTheme with its default colors, typography and shapes.
 */
package com.example.milego.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun MileGOTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
