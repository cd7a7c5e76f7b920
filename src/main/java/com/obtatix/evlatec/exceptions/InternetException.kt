/*
 * ConnectException subtype with only a message, so any handler catching ConnectException or
 * IOException also catches it.
 */
package com.obtatix.evlatec.exceptions

import java.net.ConnectException

class InternetException(message: String) : ConnectException(message)
