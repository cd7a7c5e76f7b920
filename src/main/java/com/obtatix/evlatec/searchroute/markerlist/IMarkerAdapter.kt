/*
 * Callback through which the marker list adapter reports which marker a user tapped.
 */
package com.obtatix.evlatec.searchroute.markerlist

import com.obtatix.evlatec.evlatec.MarkerViewModel

interface IMarkerAdapter { fun selectMarker(marker: MarkerViewModel) }
