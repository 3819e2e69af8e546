// Stand-in for Firebase Instance ID's InstanceIdResult: the messaging token.
package com.google.firebase.iid

class InstanceIdResult(val token: String)
