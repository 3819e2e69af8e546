package com.soldarel.connect.model.graph

/**
 * Body of the add and update measurement calls.
 */
class AddWeightHeightRequest(var anthropometry: AddAnthropometry? = null)
