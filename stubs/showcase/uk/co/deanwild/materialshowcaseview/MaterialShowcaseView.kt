// Stand-in for MaterialShowcaseView: the one-time hint overlay is not shown; the builder accepts its settings and
// show() does nothing.
@file:Suppress("UNUSED_PARAMETER")

package uk.co.deanwild.materialshowcaseview

import android.app.Activity
import android.view.View

class MaterialShowcaseView private constructor() {

    class Builder(activity: Activity) {
        fun setTarget(target: View) = this

        fun setDismissText(text: CharSequence) = this

        fun setContentText(text: CharSequence) = this

        fun setDelay(delayMillis: Int) = this

        fun singleUse(showcaseId: String) = this

        fun show() {}
    }
}
