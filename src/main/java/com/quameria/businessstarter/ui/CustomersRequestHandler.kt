/*
 * Makes the view model's suspending customers request callable as an object and returns its JSON
 * reply unchanged.
 */
package com.quameria.businessstarter.ui

import org.json.JSONObject

class CustomersRequestHandler(private val vm: BusinessStarterViewModel) {
    suspend operator fun invoke(method: String, path: String, body: JSONObject?, entityId: String): JSONObject =
        vm.customersRequest(method, path, body, entityId)
}
