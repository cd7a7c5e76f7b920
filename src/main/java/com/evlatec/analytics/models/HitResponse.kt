package com.evlatec.analytics.models

/**
 * Declares an internal class with no members or state.
 */
internal class HitResponse
