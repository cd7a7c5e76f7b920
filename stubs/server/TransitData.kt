// Stand-in for the data behind the app's servers (transit API, old bus API, walking-directions API):
// the cities, routes, coordinates, stops, companies, places and report options read from
// evlatec-data.json, and the geography computed from them (distances, route search, legs, buses,
// walking paths). Used by LocalServer.
package com.obtatix.evlatec.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** One point of a route; id = routeId * 1000 + (500 on the return way) + order (from 1). */
class Coordinate(val id: Long, val routeId: Int, val lat: Double, val lng: Double, val order: Int, val orientation: Boolean)

class Stop(val name: String, val lat: Double, val lng: Double, val orientation: Boolean)

class Route(val json: JsonObject, val cityId: Int) {
    val id = json["rutaID"].asInt
    val name: String = json["nombreRuta"].asString
    val gps = json["gps"].asBoolean
    val units = json["unidades"].asInt
    /** Orientation false: going; true: return. */
    val going = readWay("ida", false)
    val back = readWay("regreso", true)
    val ways = listOf(going, back)
    val stops = readStops("paradasIda", going, false) + readStops("paradasRegreso", back, true)

    private fun readWay(key: String, orientation: Boolean): List<Coordinate> = json[key].asJsonArray.mapIndexed { i, p ->
        val pair = p.asJsonArray
        Coordinate(id * 1000L + (if (orientation) 500 else 0) + i + 1, id, pair[0].asDouble, pair[1].asDouble, i + 1, orientation)
    }

    /** Each stop is [index of the coordinate, name] in the data file. */
    private fun readStops(key: String, way: List<Coordinate>, orientation: Boolean): List<Stop> = json[key].asJsonArray.map {
        val c = way[it.asJsonArray[0].asInt]
        Stop(it.asJsonArray[1].asString, c.lat, c.lng, orientation)
    }

    /** The stop of the same way nearest to [c]. */
    fun nearestStop(c: Coordinate): Stop? =
        stops.filter { it.orientation == c.orientation }.minByOrNull { distance(c.lat, c.lng, it.lat, it.lng) }
}

class City(val json: JsonObject) {
    val id = json["ciudadID"].asInt
    val routes = json["rutas"].asJsonArray.map { Route(it.asJsonObject, id) }
    val companies: List<JsonObject> = json["empresas"].asJsonArray.map { it.asJsonObject }
    val places: List<JsonObject> = json["lugares"].asJsonArray.map { it.asJsonObject }
}

/** A ride on one way of a route, from index [from] to index [to] of that way. */
class Leg(val route: Route, val way: List<Coordinate>, val from: Int, val to: Int) {
    val start get() = way[from]
    val end get() = way[to]
}

/** One or two legs; [walk] is the metres walked: to the first stop, at the transfer and from the last stop. */
class Trip(val legs: List<Leg>, val walk: Double)

class TransitData(root: JsonObject) {
    val currentVersion: String = root["versionActual"].asString
    val minimumVersion: String = root["versionMinima"].asString
    /** Option lists by list id; an option with "requiereTexto" needs a text. */
    val reportOptions: JsonObject = root["opcionesReporte"].asJsonObject
    val cities = root["ciudades"].asJsonArray.map { City(it.asJsonObject) }

    fun city(id: Int) = cities.firstOrNull { it.id == id }
    fun route(id: Long) = cities.flatMap { it.routes }.firstOrNull { it.id.toLong() == id }
    fun company(id: Int) = cities.flatMap { it.companies }.firstOrNull { it["sucursalID"].asInt == id }
    fun option(id: Int): JsonObject? =
        reportOptions.entrySet().flatMap { it.value.asJsonArray }.map { it.asJsonObject }.firstOrNull { it["id"].asInt == id }

    /**
     * The routes with a coordinate within [range] metres of the origin and a later one on the same
     * way within [range] of the destination (one leg); when there is none, the pairs of routes that
     * meet within [range] after the boarding point of the first and before the alighting point of
     * the second (two legs). Best first, by metres walked.
     */
    fun search(city: City, oLat: Double, oLng: Double, dLat: Double, dLng: Double, range: Double): List<Trip> {
        val direct = ArrayList<Trip>()
        for (route in city.routes) for (way in route.ways) {
            val i = nearest(way, oLat, oLng, range) ?: continue
            val j = nearest(way, dLat, dLng, range) ?: continue
            if (i < j) direct.add(Trip(listOf(Leg(route, way, i, j)),
                distance(oLat, oLng, way[i].lat, way[i].lng) + distance(way[j].lat, way[j].lng, dLat, dLng)))
        }
        if (direct.isNotEmpty()) return direct.sortedBy { it.walk }

        val twoLegs = ArrayList<Trip>()
        for (r1 in city.routes) for (w1 in r1.ways) {
            val i1 = nearest(w1, oLat, oLng, range) ?: continue
            for (r2 in city.routes) {
                if (r2 === r1) continue
                for (w2 in r2.ways) {
                    val j2 = nearest(w2, dLat, dLng, range) ?: continue
                    var best: Triple<Int, Int, Double>? = null
                    for (j1 in i1 + 1 until w1.size) for (i2 in 0 until j2) {
                        val d = distance(w1[j1].lat, w1[j1].lng, w2[i2].lat, w2[i2].lng)
                        if (d <= range && (best == null || d < best.third)) best = Triple(j1, i2, d)
                    }
                    best?.let { (j1, i2, d) ->
                        twoLegs.add(Trip(listOf(Leg(r1, w1, i1, j1), Leg(r2, w2, i2, j2)),
                            distance(oLat, oLng, w1[i1].lat, w1[i1].lng) + d + distance(w2[j2].lat, w2[j2].lng, dLat, dLng)))
                    }
                }
            }
        }
        return twoLegs.sortedBy { it.walk }.take(5)
    }

    /** Index of the coordinate of [way] nearest to the point, if it is within [range] metres. */
    private fun nearest(way: List<Coordinate>, lat: Double, lng: Double, range: Double): Int? {
        val i = way.indices.minByOrNull { distance(lat, lng, way[it].lat, way[it].lng) } ?: return null
        return if (distance(lat, lng, way[i].lat, way[i].lng) <= range) i else null
    }

    /** The coordinates of one way of [routeId] from [startId] to [endId], both included; null if they do not match. */
    fun leg(routeId: Long, startId: Long, endId: Long): List<Coordinate>? {
        val route = route(routeId) ?: return null
        val way = route.ways.firstOrNull { w -> w.any { it.id == startId } } ?: return null
        val i = way.indexOfFirst { it.id == startId }
        val j = way.indexOfFirst { it.id == endId }
        return if (j >= i) way.subList(i, j + 1) else null
    }

    /**
     * The route's buses at time [now]: [Route.units] buses spread evenly over the loop of both
     * ways, each moving one coordinate every [BUS_STEP_SECONDS]. Returns (coordinate, next
     * coordinate, unit number).
     */
    fun buses(route: Route, now: Long): List<Triple<Coordinate, Coordinate, Int>> {
        val loop = route.going + route.back
        if (loop.isEmpty()) return emptyList()
        val tick = (now / (BUS_STEP_SECONDS * 1000) % loop.size).toInt()
        return (0 until route.units).map { k ->
            val i = (k * loop.size / route.units + tick) % loop.size
            Triple(loop[i], loop[(i + 1) % loop.size], k + 1)
        }
    }

    companion object {
        fun load(path: String): TransitData {
            val file = File(path)
            val text = if (file.exists()) file.readText()
            else TransitData::class.java.classLoader.getResource(file.name)?.readText()
                ?: throw IllegalStateException("data file not found: ${file.absolutePath}")
            return TransitData(JsonParser.parseString(text).asJsonObject)
        }
    }
}

private const val EARTH_RADIUS = 6371000.0

/** Seconds a bus takes from one coordinate to the next. */
const val BUS_STEP_SECONDS = 20

/** Haversine distance in metres. */
fun distance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
    return 2 * EARTH_RADIUS * asin(sqrt(a))
}

/** Initial bearing in degrees, 0 = north, clockwise. */
fun bearing(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val f1 = Math.toRadians(lat1)
    val f2 = Math.toRadians(lat2)
    val dl = Math.toRadians(lng2 - lng1)
    val y = sin(dl) * cos(f2)
    val x = cos(f1) * sin(f2) - sin(f1) * cos(f2) * cos(dl)
    return (Math.toDegrees(atan2(y, x)) + 360) % 360
}

/** Polyline encoding of a list of (lat, lng): signed deltas in 1e-5 degrees, 5-bit chunks plus 63. */
fun encodePolyline(points: List<Pair<Double, Double>>): String {
    val out = StringBuilder()
    var lastLat = 0
    var lastLng = 0
    fun put(delta: Int) {
        var v = if (delta < 0) (delta shl 1).inv() else delta shl 1
        while (v >= 0x20) {
            out.append(((0x20 or (v and 0x1f)) + 63).toChar())
            v = v shr 5
        }
        out.append((v + 63).toChar())
    }
    for ((lat, lng) in points) {
        val la = (lat * 1e5).roundToInt()
        val ln = (lng * 1e5).roundToInt()
        put(la - lastLat)
        put(ln - lastLng)
        lastLat = la
        lastLng = ln
    }
    return out.toString()
}

fun jsonArrayOf(items: List<JsonElement>) = JsonArray().apply { items.forEach { add(it) } }
