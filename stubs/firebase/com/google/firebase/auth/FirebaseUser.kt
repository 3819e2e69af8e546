// Stand-in for Firebase Authentication's FirebaseUser: an account's generated uid and its e-mail.
package com.google.firebase.auth

class FirebaseUser(val uid: String, val email: String?)
