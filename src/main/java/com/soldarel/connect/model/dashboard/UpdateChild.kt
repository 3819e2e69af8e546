package com.soldarel.connect.model.dashboard

/**
 * The patient's chat (Firebase) user id, stored on the server.
 */
class UpdateChild(var firebase_uid: String? = null)
