/*
 * Intent extra keys written by newIntent and read in onCreate; a key changed on one side alone
 * stops the extra from being found.
 */
package com.obtatix.evlatec.busroutedetail

const val ROUTE_DESCRIPTION = "routeDescription"

const val ROUTE_ID = "ROUTE_ID"

const val ROUTE_NAME = "busName"
