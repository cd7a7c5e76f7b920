package com.obtatix.evlatec.session

/**
 * Holds one user's id, name, email and token, as SessionManager.getUserDetails returns them.
 */
class UserSession(val userId: Int, val name: String, val emailAddress: String, val token: String)
