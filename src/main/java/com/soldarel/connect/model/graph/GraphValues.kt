package com.soldarel.connect.model.graph

/**
 * A percentile curve: its label, colour ("#RRGGBB") and one value per standard age ("" where none).
 */
class GraphValues(
    var name: String? = null,
    var color: String? = null,
    var values: List<String> = emptyList()
)
