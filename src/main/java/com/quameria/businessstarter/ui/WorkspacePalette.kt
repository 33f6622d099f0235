package com.quameria.businessstarter.ui

import androidx.compose.ui.graphics.Color
import com.quameria.businessstarter.ui.theme.BsCream
import com.quameria.businessstarter.ui.theme.BsInk
import com.quameria.businessstarter.ui.theme.BsMuted
import com.quameria.businessstarter.ui.theme.BsWarning
import com.quameria.businessstarter.ui.theme.SoftlyWine

// Colours of the sales (V*), purchase and statement screens, taken from the Softly palette.
val VWine = SoftlyWine
val VInk = BsInk
val VGreen = So50Green
val VOrange = BsWarning
val VOlive = Color(0xFF6B6B2E)
val VUpgrade = Color(0xFFB8860B)
val StatementWine = SoftlyWine
val purchaseInk = BsInk
val purchaseMuted = BsMuted
val purchasePaper = BsCream
