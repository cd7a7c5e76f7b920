/*
 * Exception subclass that carries only a message and adds no fields or behavior.
 */
package com.obtatix.evlatec.exceptions

class EvlatecException(message: String) : Exception(message)
