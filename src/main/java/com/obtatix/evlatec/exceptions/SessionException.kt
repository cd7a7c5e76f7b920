/*
 * SocketTimeoutException subtype with only a message, so handlers for socket timeouts or
 * IOException also catch it.
 */
package com.obtatix.evlatec.exceptions

import java.net.SocketTimeoutException

class SessionException(message: String) : SocketTimeoutException(message)
