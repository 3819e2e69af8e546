package com.soldarel.connect.chat.activities

import android.os.Bundle
import com.bumptech.glide.Glide
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.chat.utils.RealmHelper
import com.soldarel.connect.custom.TouchImageView

/**
 * Shows a chat contact's photo full screen, zoomable. The contact is read from the chat cache by the "uid" extra.
 */
class ProfilePhotoActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val imageView = TouchImageView(this)
        setContentView(imageView)
        val user = RealmHelper.getInstance().getUser(intent.getStringExtra("uid"))
        title = user?.userName
        Glide.with(this).load(user?.getImagePath()).into(imageView)
    }
}
