package com.quameria.businessstarter.ui

// References to top-level label functions, bound without capture.
private object CostMethodLabelReference : (String) -> String { override fun invoke(value: String) = costMethodLabel(value) }
