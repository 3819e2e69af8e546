package com.soldarel.connect.model.other

import android.graphics.drawable.Drawable

/**
 * One onboarding slide: picture, title and text.
 */
class PreLogin(
    var drawable: Drawable? = null,
    var title: String? = null,
    var description: String? = null
)
