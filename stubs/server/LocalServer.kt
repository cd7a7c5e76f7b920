// Stand-in for the four servers the app talks to: the transit API (EvlatecAPI, and EvlatecOldAPI for
// the buses of city 9), the profiling API (ProfilingAPI), the walking-directions API
// (EvlatecRouteAPI) and the analytics API (com.evlatec.analytics.AnalyticsAPI). One HTTP server on
// 127.0.0.1 (okhttp's MockWebServer with its own Dispatcher) answers only the calls those Retrofit
// interfaces make, computing each answer from the request and evlatec-data.json.
package com.obtatix.evlatec.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** Relative to the working directory (Maven's basedir); else the class path is tried. */
const val DATA_FILE = "stubs/server/evlatec-data.json"

/** The city whose buses are asked of the old bus API. */
const val OLD_API_CITY = 9

/** Each base URL setting and the path prefix that stands for that server. */
val BASE_URL_PROPERTIES = linkedMapOf(
    "evlatec.api.url" to "transit/",
    "evlatec.oldapi.url" to "old/",
    "evlatec.profiling.url" to "profiling/",
    "evlatec.routeapi.url" to "route/",
    "evlatec.analytics.url" to "analytics/"
)

/** The transit API's calls and their methods, as in EvlatecAPI.API. */
private val TRANSIT_CALLS = mapOf(
    "cities" to "GET", "routes" to "GET", "route" to "GET", "coordinates" to "GET",
    "companies" to "GET", "places" to "GET", "promotions" to "GET", "options" to "GET",
    "reports" to "POST", "search" to "POST", "routecoordinates" to "POST", "buses" to "POST",
    "version" to "POST"
)

/** Keys of the data file that are the server's own, never sent. */
private val INTERNAL_KEYS = setOf("rutas", "empresas", "lugares", "promociones", "gps", "unidades",
    "ida", "regreso", "paradasIda", "paradasRegreso", "requiereTexto")

private class BadRequest(message: String) : Exception(message)

class LocalServer(dataPath: String = DATA_FILE) {
    val data: TransitData = TransitData.load(dataPath)
    private val server = MockWebServer()
    private val gson = GsonBuilder().serializeNulls().create()

    /** Every call answers HTTP 500 (with IsValid false) while true. */
    @Volatile var failing = false
    /** While set, every call waits to be answered until it counts down. */
    @Volatile var gate: CountDownLatch? = null
    /** The analytics endpoint answers HTTP 500 while true. */
    @Volatile var refuseHits = false
    /** Time used for the buses' positions and the promotions' dates. */
    @Volatile var clock: () -> Long = { System.currentTimeMillis() }

    private val storedReports = Collections.synchronizedList(ArrayList<JsonObject>())
    private val receivedHits = Collections.synchronizedList(ArrayList<JsonObject>())
    private val issuedIds = LinkedHashMap<String, String>()
    private val log = Collections.synchronizedList(ArrayList<String>())
    private val profilingCount = AtomicInteger()
    private val hitBatchCount = AtomicInteger()

    /** The reports received (OptionRequest JSON plus the "folio" given). */
    val reports: List<JsonObject> get() = synchronized(storedReports) { ArrayList(storedReports) }
    /** The hits accepted by the analytics endpoint (HitRequest JSON: ca, ac, va, de, lo, eid, ...). */
    val hits: List<JsonObject> get() = synchronized(receivedHits) { ArrayList(receivedHits) }
    /** The analytics requests accepted. */
    val hitBatches: Int get() = hitBatchCount.get()
    /** Device id (imei) to the app id issued for it. */
    val profilingIds: Map<String, String> get() = synchronized(issuedIds) { LinkedHashMap(issuedIds) }
    /** The profiling requests received, valid or not. */
    val profilingRequests: Int get() = profilingCount.get()
    /** Every request received, as "METHOD /path?query". */
    val received: List<String> get() = synchronized(log) { ArrayList(log) }

    /** "http://127.0.0.1:PORT/" once started. */
    var baseUrl = ""
        private set

    /** Starts the server and points the five base URL settings at it; returns its base URL. */
    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        baseUrl = "http://127.0.0.1:${server.port}/"
        BASE_URL_PROPERTIES.forEach { (property, prefix) -> System.setProperty(property, baseUrl + prefix) }
        return baseUrl
    }

    fun shutdown() {
        BASE_URL_PROPERTIES.keys.forEach { System.clearProperty(it) }
        server.shutdown()
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return json(400, envelope(JsonNull.INSTANCE, false, "Solicitud inválida"))
        val method = request.method ?: ""
        val body = request.body.readUtf8()
        log.add("$method ${url.encodedPath}" + (url.encodedQuery?.let { "?$it" } ?: ""))
        val api = url.pathSegments.first()
        val call = url.pathSegments.drop(1).joinToString("/")
        if (api == "profiling") profilingCount.incrementAndGet()
        gate?.await()
        if (failing) return json(500, envelope(JsonNull.INSTANCE, false, "Error interno del servidor"))
        return try {
            when {
                api == "transit" && call in TRANSIT_CALLS ->
                    if (TRANSIT_CALLS[call] == method) transit(call, url, body) else notAllowed(method, url)
                api == "old" && call == "buses" -> if (method == "POST") buses(body, true) else notAllowed(method, url)
                api == "profiling" && call == "profiling" -> if (method == "GET") profiling(url) else notAllowed(method, url)
                api == "route" && call == "directions" -> if (method == "GET") directions(url) else notAllowed(method, url)
                api == "analytics" && call == "analytics" -> if (method == "POST") analytics(body) else notAllowed(method, url)
                else -> json(404, envelope(JsonNull.INSTANCE, false, "No existe ${url.encodedPath}"))
            }
        } catch (e: Exception) {
            val bad = e is BadRequest || e is JsonParseException || e is IllegalStateException ||
                    e is NumberFormatException || e is UnsupportedOperationException || e is ClassCastException
            if (bad) json(400, envelope(JsonNull.INSTANCE, false, "Solicitud inválida: ${e.message}"))
            else json(500, envelope(JsonNull.INSTANCE, false, "Error interno del servidor: $e"))
        }
    }

    // region transit API

    private fun transit(call: String, url: HttpUrl, body: String): MockResponse {
        val host = baseUrl.trimEnd('/')
        return when (call) {
            "cities" -> ok(jsonArrayOf(data.cities.map { exposed(it.json, host) }))
            "routes" -> {
                val city = data.city(intQuery(url, "cityId")) ?: return invalid("Ciudad no encontrada")
                ok(jsonArrayOf(city.routes.map { routeJson(it, host) }))
            }
            "route" -> {
                val route = data.route(intQuery(url, "routeId").toLong()) ?: return invalid("Ruta no encontrada")
                ok(routeJson(route, host))
            }
            "coordinates" -> {
                val route = data.route(intQuery(url, "routeId").toLong()) ?: return invalid("Ruta no encontrada")
                ok(jsonArrayOf((route.going + route.back).map { c ->
                    JsonObject().apply {
                        addProperty("coordenadasRutaID", c.id)
                        addProperty("rutaID", c.routeId)
                        addProperty("latitud", c.lat)
                        addProperty("longitud", c.lng)
                        addProperty("orden", c.order)
                        addProperty("orientacion", c.orientation)
                    }
                }))
            }
            "companies" -> {
                val city = data.city(intQuery(url, "cityId")) ?: return invalid("Ciudad no encontrada")
                ok(jsonArrayOf(city.companies.map { company ->
                    exposed(company, host).apply { addProperty("tienePromocion", activePromotions(company).isNotEmpty()) }
                }))
            }
            "places" -> {
                val city = data.city(intQuery(url, "cityId")) ?: return invalid("Ciudad no encontrada")
                ok(jsonArrayOf(city.places.map { exposed(it, host) }))
            }
            "promotions" -> {
                val company = data.company(intQuery(url, "companyId")) ?: return invalid("Empresa no encontrada")
                ok(jsonArrayOf(activePromotions(company).map { exposed(it, host) }))
            }
            "options" -> {
                val options = data.reportOptions[intQuery(url, "id").toString()] ?: return invalid("Lista de opciones no encontrada")
                ok(jsonArrayOf(options.asJsonArray.map { exposed(it.asJsonObject, host) }))
            }
            "reports" -> report(parse(body))
            "search" -> search(parse(body), host)
            "routecoordinates" -> routeCoordinates(parse(body))
            "buses" -> buses(body, false)
            else -> version(parse(body))
        }
    }

    private fun report(request: JsonObject): MockResponse {
        val option = data.option(request.int("tipoInformacionEspecialID")) ?: return invalid("Opción no encontrada")
        val text = request.str("valor")
        if (option["requiereTexto"]?.asBoolean == true && text.isBlank()) return invalid("Describe el problema")
        val city = data.city(request.int("ciudadID")) ?: return invalid("Ciudad no encontrada")
        val target = request.str("identificadorID")
        if (city.routes.none { it.id.toString() == target }) return invalid("La ruta $target no es de la ciudad ${city.id}")
        val answer = synchronized(storedReports) {
            val id = storedReports.size + 1
            val folio = "R-%05d".format(id)
            storedReports.add(request.deepCopy().apply { addProperty("folio", folio) })
            JsonObject().apply { addProperty("folio", folio); addProperty("id", id) }
        }
        return ok(answer, "Reporte recibido")
    }

    private fun search(request: JsonObject, host: String): MockResponse {
        val points = request["puntos"]?.asJsonArray ?: throw BadRequest("puntos")
        if (points.size() != 2) return invalid("Se necesitan un origen y un destino")
        val range = request.num("rango")
        if (range <= 0) return invalid("Rango no válido")
        val city = data.city(request.int("ciudadId")) ?: return invalid("Ciudad no encontrada")
        val o = points[0].asJsonObject
        val d = points[1].asJsonObject
        val trips = data.search(city, o.num("latitud"), o.num("longitud"), d.num("latitud"), d.num("longitud"), range)
        return ok(jsonArrayOf(trips.map { trip ->
            val a = trip.legs[0]
            val b = trip.legs.getOrNull(1)
            JsonObject().apply {
                addProperty("a", trip.legs.joinToString("/") { it.route.id.toString() })
                addProperty("b", trip.legs.joinToString(" / ") { it.route.name })
                addProperty("c", trip.walk.roundToInt().toString())
                addProperty("gps", a.route.gps)
                addProperty("coordenadaRuta1A", a.start.id)
                addProperty("coordenadaRuta1B", a.end.id)
                addProperty("coordenadaRuta2A", b?.start?.id ?: 0L)
                addProperty("coordenadaRuta2B", b?.end?.id ?: 0L)
                add("rutasDetalle", jsonArrayOf(trip.legs.map { routeJson(it.route, host) }))
            }
        }), if (trips.isEmpty()) "No se encontraron rutas" else "")
    }

    /** Leg B is asked for only when both of its coordinate ids are given and not 0. */
    private fun routeCoordinates(request: JsonObject): MockResponse {
        val legs = ArrayList<List<Coordinate>>()
        legs.add(data.leg(request.long("rutaAID"), request.long("coordenadaRutaAInicio"), request.long("coordenadaRutaAFin"))
            ?: return invalid("Coordenadas de la ruta A no válidas"))
        val startB = request.optLong("coordenadaRutaBInicio") ?: 0L
        val endB = request.optLong("coordenadaRutaBFin") ?: 0L
        if (startB != 0L && endB != 0L) {
            legs.add(data.leg(request.long("rutaBID"), startB, endB) ?: return invalid("Coordenadas de la ruta B no válidas"))
        }
        fun point(c: Coordinate): String {
            val name = data.route(c.routeId.toLong())?.nearestStop(c)?.name ?: ""
            return "${c.lat},${c.lng},${name.replace(',', ' ').replace('/', ' ')}"
        }
        return ok(JsonObject().apply {
            add("a", jsonArrayOf(legs.map { leg -> gson.toJsonTree(leg.joinToString("/") { "${it.lat},${it.lng}" }) }))
            addProperty("b", legs.flatMap { listOf(point(it.first()), point(it.last())) }.joinToString("/"))
        })
    }

    /** The old API serves the buses of city 9 only (provider 3, orientation codes 1 to 8 from north); the new API the others (provider 1, degrees). */
    private fun buses(body: String, old: Boolean): MockResponse {
        val request = parse(body)
        val lat = request.num("latitud")
        val lng = request.num("longitud")
        val radius = request.num("radio")
        val route = data.route(request.long("rutaID")) ?: return invalid("Ruta no encontrada")
        if (old != (route.cityId == OLD_API_CITY)) return invalid("La ruta ${route.id} no se consulta en este servicio")
        if (radius <= 0) return invalid("Radio no válido")
        if (!route.gps) return ok(JsonArray(), "La ruta no tiene GPS")
        val buses = data.buses(route, clock()).filter { distance(lat, lng, it.first.lat, it.first.lng) <= radius }
        return ok(jsonArrayOf(buses.map { (at, next, unit) ->
            val heading = bearing(at.lat, at.lng, next.lat, next.lng)
            JsonObject().apply {
                addProperty("nombre", "Unidad ${route.id}-$unit")
                addProperty("latitud", at.lat)
                addProperty("longitud", at.lng)
                addProperty("velocidad", (distance(at.lat, at.lng, next.lat, next.lng) / BUS_STEP_SECONDS * 3.6).roundToInt())
                addProperty("orientacion", if (old) (heading / 45).roundToInt() % 8 + 1 else heading.roundToInt() % 360)
                addProperty("proveedorID", if (old) 3 else 1)
            }
        }), if (buses.isEmpty()) "No hay unidades cerca" else "")
    }

    /** nueva_version: older than the current version; avanzar: not older than the minimum, so the app may go on. */
    private fun version(request: JsonObject): MockResponse {
        val version = request.str("version")
        val current = compareVersions(version, data.currentVersion) ?: return invalid("Versión no válida: $version")
        val newer = current < 0
        val goOn = (compareVersions(version, data.minimumVersion) ?: 0) >= 0
        return ok(JsonObject().apply {
            addProperty("nueva_version", newer)
            addProperty("avanzar", goOn)
            addProperty("mensaje", if (!newer) "Tienes la versión más reciente"
                else "Hay una nueva versión (${data.currentVersion})" + if (goOn) "" else "; actualiza para continuar")
        })
    }

    // endregion

    /** The same app id again for a device already seen; a blank device id gets no id. */
    private fun profiling(url: HttpUrl): MockResponse {
        intQuery(url, "os")
        val device = url.queryParameter("imei")
        if (device.isNullOrBlank()) return json(200, JsonObject().apply { add("data", JsonNull.INSTANCE) })
        val (id, known) = synchronized(issuedIds) {
            val seen = issuedIds[device]
            val id = seen ?: UUID.randomUUID().toString()
            issuedIds[device] = id
            Pair(id, seen != null)
        }
        return json(200, JsonObject().apply {
            add("data", JsonObject().apply { addProperty("id", id); addProperty("type", if (known) "existing" else "new") })
        })
    }

    /** A walk along two streets: first east or west to the destination's longitude, then north or south. */
    private fun directions(url: HttpUrl): MockResponse {
        fun point(name: String) = url.queryParameter(name)?.split(",")?.takeIf { it.size == 2 }
            ?.let { p -> p[0].trim().toDoubleOrNull()?.let { lat -> p[1].trim().toDoubleOrNull()?.let { lng -> Pair(lat, lng) } } }
        fun status(status: String, message: String) =
            json(200, JsonObject().apply { add("routes", JsonArray()); addProperty("status", status); addProperty("error_message", message) })
        val origin = point("origin") ?: return status("INVALID_REQUEST", "origin no válido")
        val destination = point("destination") ?: return status("INVALID_REQUEST", "destination no válido")
        if (url.queryParameter("key").isNullOrBlank()) return status("REQUEST_DENIED", "Falta la clave")
        if (url.queryParameter("mode") != "walking") return status("INVALID_REQUEST", "Solo se calculan rutas a pie")

        val path = arrayListOf(origin)
        for (p in listOf(Pair(origin.first, destination.second), destination)) {
            if (distance(path.last().first, path.last().second, p.first, p.second) >= 1) path.add(p)
        }
        fun location(p: Pair<Double, Double>) = JsonObject().apply { addProperty("lat", p.first); addProperty("lng", p.second) }
        fun amount(metres: Double) = JsonObject().apply {
            addProperty("text", if (metres < 1000) "${metres.roundToInt()} m" else String.format(Locale.US, "%.1f km", metres / 1000))
            addProperty("value", metres.roundToInt())
        }
        fun time(metres: Double) = JsonObject().apply {
            val seconds = (metres / WALKING_SPEED).roundToInt()
            addProperty("text", "${(seconds + 59) / 60} min")
            addProperty("value", seconds)
        }
        val steps = path.zipWithNext().map { (a, b) ->
            val metres = distance(a.first, a.second, b.first, b.second)
            JsonObject().apply {
                add("distance", amount(metres))
                add("duration", time(metres))
                add("start_location", location(a))
                add("end_location", location(b))
                addProperty("html_instructions", "Camina hacia el ${COMPASS[(bearing(a.first, a.second, b.first, b.second) / 45).roundToInt() % 8]}")
                addProperty("travel_mode", "WALKING")
            }
        }
        val total = path.zipWithNext().sumOf { (a, b) -> distance(a.first, a.second, b.first, b.second) }
        val leg = JsonObject().apply {
            add("distance", amount(total))
            add("duration", time(total))
            add("start_location", location(origin))
            add("end_location", location(destination))
            add("steps", jsonArrayOf(steps))
        }
        val route = JsonObject().apply {
            addProperty("summary", "A pie")
            add("bounds", JsonObject().apply {
                add("northeast", location(Pair(maxOf(origin.first, destination.first), maxOf(origin.second, destination.second))))
                add("southwest", location(Pair(minOf(origin.first, destination.first), minOf(origin.second, destination.second))))
            })
            add("legs", jsonArrayOf(listOf(leg)))
            add("overview_polyline", JsonObject().apply { addProperty("points", encodePolyline(path)) })
        }
        return json(200, JsonObject().apply { add("routes", jsonArrayOf(listOf(route))); addProperty("status", "OK") })
    }

    /** Keeps the hits of a well-formed {"hits":[...]} body; refuses with 500 while refuseHits. */
    private fun analytics(body: String): MockResponse {
        if (refuseHits) return json(500, JsonObject().apply { addProperty("message", "Hits rechazados") })
        val hits = parse(body)["hits"]?.takeIf { it.isJsonArray }?.asJsonArray ?: throw BadRequest("hits")
        if (hits.size() == 0 || hits.any { !it.isJsonObject || !it.asJsonObject.has("ca") || !it.asJsonObject.has("ac") })
            throw BadRequest("hit sin categoría o acción")
        synchronized(receivedHits) {
            hits.forEach { receivedHits.add(it.asJsonObject) }
            hitBatchCount.incrementAndGet()
        }
        return json(200, JsonObject().apply { addProperty("received", hits.size()) })
    }

    // region helpers

    private fun routeJson(route: Route, host: String) = exposed(route.json, host).apply {
        add("listParadas", jsonArrayOf(route.stops.map { stop ->
            JsonObject().apply {
                addProperty("descripcion", stop.name)
                addProperty("latitud", stop.lat)
                addProperty("longitud", stop.lng)
            }
        }))
    }

    /** A copy without the server's own keys, with image paths ("/img/...") made absolute on this server. */
    private fun exposed(json: JsonObject, host: String): JsonObject {
        val copy = JsonObject()
        for ((key, value) in json.entrySet()) {
            if (key in INTERNAL_KEYS) continue
            copy.add(key, when {
                value.isJsonPrimitive && value.asJsonPrimitive.isString && value.asString.startsWith("/") -> gson.toJsonTree(host + value.asString)
                value.isJsonArray -> jsonArrayOf(value.asJsonArray.map { if (it.isJsonObject) exposed(it.asJsonObject, host) else it })
                else -> value.deepCopy()
            })
        }
        return copy
    }

    /** Promotions already begun and not yet ended, by the app's date format in the default time zone. */
    private fun activePromotions(company: JsonObject): List<JsonObject> {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        val now = clock()
        return company["promociones"].asJsonArray.map { it.asJsonObject }.filter {
            format.parse(it["inicio"].asString).time <= now && now <= format.parse(it["vigencia"].asString).time
        }
    }

    private fun envelope(data: JsonElement, valid: Boolean, message: String) = JsonObject().apply {
        add("Data", data)
        addProperty("IsValid", valid)
        addProperty("Message", message)
        addProperty("Type", if (valid) 0 else 1)
        addProperty("HasMessages", message.isNotEmpty())
    }

    private fun ok(data: JsonElement, message: String = "") = json(200, envelope(data, true, message))

    /** A well-formed request naming something unknown: IsValid false with the reason. */
    private fun invalid(message: String) = json(200, envelope(JsonNull.INSTANCE, false, message))

    private fun notAllowed(method: String, url: HttpUrl) =
        json(405, envelope(JsonNull.INSTANCE, false, "$method no se admite en ${url.encodedPath}"))

    private fun json(code: Int, body: JsonElement) = MockResponse()
        .setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(gson.toJson(body))

    private fun parse(body: String): JsonObject = JsonParser.parseString(body).asJsonObject

    private fun intQuery(url: HttpUrl, name: String): Int =
        url.queryParameter(name)?.toIntOrNull() ?: throw BadRequest("falta $name")

    private fun JsonObject.field(key: String): JsonElement =
        get(key)?.takeIf { !it.isJsonNull } ?: throw BadRequest("falta $key")
    private fun JsonObject.num(key: String) = field(key).asDouble
    private fun JsonObject.int(key: String) = field(key).asInt
    private fun JsonObject.long(key: String) = field(key).asLong
    private fun JsonObject.str(key: String): String = field(key).asString
    private fun JsonObject.optLong(key: String) = get(key)?.takeIf { !it.isJsonNull }?.asLong

    /** Dotted versions compared part by part by their leading digits ("1.10" > "1.9"); null if one has none. */
    private fun compareVersions(a: String, b: String): Int? {
        fun parts(v: String) = v.trim().split(".").map { part -> part.takeWhile { it.isDigit() }.toIntOrNull() }
        val pa = parts(a)
        val pb = parts(b)
        if (pa.any { it == null } || pb.any { it == null }) return null
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val c = (pa.getOrNull(i) ?: 0).compareTo(pb.getOrNull(i) ?: 0)
            if (c != 0) return c
        }
        return 0
    }

    // endregion
}

/** Metres per second. */
private const val WALKING_SPEED = 1.3

private val COMPASS = listOf("norte", "noreste", "este", "sureste", "sur", "suroeste", "oeste", "noroeste")
