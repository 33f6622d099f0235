/*
 * Builds a BusinessStarterViewModel from a shared repository, account store and pending food
 * store, ignoring the requested class and creation extras.
 */
package com.quameria.businessstarter.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass
import com.quameria.businessstarter.auth.AccountStore
import com.quameria.businessstarter.data.BusinessRepository
import com.quameria.businessstarter.food.FoodPendingStore

class BusinessStarterViewModelFactory(
    private val repository: BusinessRepository,
    private val accountStore: AccountStore,
    private val foodPendingStore: FoodPendingStore
) : ViewModelProvider.Factory {
    /**
     * The cast is unchecked: every requested modelClass gets a BusinessStarterViewModel, so asking
     * for another ViewModel type fails only where the result is used.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
        return BusinessStarterViewModel(repository, accountStore, foodPendingStore) as T
    }
}
