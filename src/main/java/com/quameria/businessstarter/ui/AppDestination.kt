package com.quameria.businessstarter.ui

/**
 * The workspace destinations. The workspace keeps the current one and its route history by
 * [name], so renaming an entry drops a saved route back to TODAY.
 */
enum class AppDestination {
    TODAY, SALES, SALES_HISTORY, QUOTES, PRODUCTS, PURCHASES, RETASEOS, SUPPLIERS, CASH, FINANCE, ASSETS,
    FLOW_ANALYSIS, MORE, EXPENSES, CUSTOMERS, PRODUCTION, FOOD_CATALOG, FOOD_RECIPES, FOOD_PROFILE, FOOD_KITCHEN,
    TEAM, TEAM_CREATE, BRANCHES, BRANCH_CREATE, CAPACITY, INTEGRATIONS, HELP, NOTIFICATIONS, BILLING, LEGAL,
    SETTINGS, LEDGER
}
