// Stand-in for Firebase Authentication's AuthResult: the signed-in user of a sign-in or sign-up.
package com.google.firebase.auth

class AuthResult(val user: FirebaseUser?)
