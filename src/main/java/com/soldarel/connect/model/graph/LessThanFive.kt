package com.soldarel.connect.model.graph

/**
 * One age section of a growth chart: the ages (x values), the percentile curves' values at those
 * ages, and the patient's own recorded points.
 */
class LessThanFive(
    var standard_ages: List<String>? = null,
    var percentile_3rd: GraphValues? = null,
    var percentile_5th: GraphValues? = null,
    var percentile_10th: GraphValues? = null,
    var percentile_25th: GraphValues? = null,
    var percentile_50th: GraphValues? = null,
    var percentile_71st: GraphValues? = null,
    var percentile_75th: GraphValues? = null,
    var percentile_90th: GraphValues? = null,
    var percentile_95th: GraphValues? = null,
    var percentile_97th: GraphValues? = null,
    var child_values: List<ChildValue>? = null
) {
    /** A point of the patient's own curve: age (same unit as standard_ages) and value. */
    class ChildValue(
        var age: String? = null,
        var value: String? = null
    )
}
