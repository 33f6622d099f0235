package com.quameria.businessstarter.ui

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import com.quameria.businessstarter.R

/** The Softly illustrations the screens show, each backed by its softly_* drawable. */
enum class SoftlyAsset(val drawable: Int) {
    CASH(R.drawable.softly_cash),
    CROWN(R.drawable.softly_crown),
    EQUIPMENT513(R.drawable.softly_equipment513),
    EXPIRY(R.drawable.softly_expiry),
    FINANCE(R.drawable.softly_finance),
    HELP(R.drawable.softly_help_41),
    MONEY(R.drawable.softly_money),
    POS(R.drawable.softly_pos),
    PROFILE(R.drawable.softly_profile),
    PROPERTY5132(R.drawable.softly_property5132),
    ROTATION(R.drawable.softly_rotation),
    SALES(R.drawable.softly_sales),
    SETTINGS(R.drawable.softly_settings),
    SUPPLIERS(R.drawable.softly_suppliers),
    TEAM(R.drawable.softly_team_41),
}

@Composable
fun SoftlyIcon(asset: SoftlyAsset, contentDescription: String? = null, modifier: Modifier = Modifier) {
    Image(painterResource(asset.drawable), contentDescription, modifier)
}
