/*
 * A file-private enum of period choices: today, week, month or custom.
 */
package com.quameria.businessstarter.ui

private enum class HomePeriod { TODAY, WEEK, MONTH, CUSTOM }
