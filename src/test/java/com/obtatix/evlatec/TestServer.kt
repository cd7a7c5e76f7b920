package com.obtatix.evlatec

import com.obtatix.evlatec.server.LocalServer

/** One local server for the whole run: the analytics client reads its base URL once. */
object TestServer {
    val server: LocalServer by lazy { LocalServer().apply { start() } }
}
