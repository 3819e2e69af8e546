// Stand-in for Firebase Instance ID: one generated token for the app process, handed out through a play-services
// Task (the real one needs Google's servers to issue it).
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseInstanceId private constructor() {

    private val result = InstanceIdResult(UUID.randomUUID().toString().replace("-", ""))

    val instanceId: Task<InstanceIdResult>
        get() = Tasks.forResult(result)

    companion object {
        private val instance = FirebaseInstanceId()

        fun getInstance(): FirebaseInstanceId = instance
    }
}
