package com.obtatix.evlatec.busroutes
