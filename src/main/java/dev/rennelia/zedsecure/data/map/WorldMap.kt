/*
 * The country data the map draws, in its plainest working form: for each country its ISO code,
 * English name, a centre (longitude, latitude) and an outline, an octagon around the centre sized
 * to the country. Positions map onto a 0..65535 grid (equirectangular: x from longitude, y from
 * latitude, north at 0) for drawing; anchorOf finds where a country's marker goes.
 */
package dev.rennelia.zedsecure.data.map

import kotlin.math.cos
import kotlin.math.PI
import kotlin.math.sin

/** Countries of the world map and the map's grid. */
object WorldMap {

    /** Side of the square grid positions map to. */
    const val GRID = 65535f

    /**
     * One country: [lon]/[lat] is its centre, [outline] the ring of (lon, lat) points drawn for
     * it.
     */
    data class Country(
        val code: String,
        val name: String,
        val lon: Double,
        val lat: Double,
        val outline: List<Pair<Float, Float>>,
    )

    /** Every country of the map. */
    val countries: List<Country> by lazy {
        DATA.trim().lines().map { row ->
            val (code, name, lat, lon, radius) = row.trim().split('|')
            Country(code, name, lon.toDouble(), lat.toDouble(), outline(lon.toDouble(), lat.toDouble(), radius.toDouble()))
        }
    }

    /** The (lon, lat) of [code]'s marker among [countries]; null for a blank or unknown code. */
    fun anchorOf(countries: List<Country>, code: String): Pair<Double, Double>? {
        if (code.isBlank()) return null
        val c = countries.firstOrNull { it.code.equals(code.trim(), ignoreCase = true) } ?: return null
        return c.lon to c.lat
    }

    /** The grid position (x, y) of a longitude and latitude. */
    fun gridOf(lon: Float, lat: Float): Pair<Float, Float> {
        val x = ((lon + 180f) / 360f).coerceIn(0f, 1f) * GRID
        val y = ((90f - lat) / 180f).coerceIn(0f, 1f) * GRID
        return x to y
    }

    /** An octagon of [radius] degrees around a centre, wider in longitude away from the equator. */
    private fun outline(lon: Double, lat: Double, radius: Double): List<Pair<Float, Float>> {
        val stretch = 1.0 / cos(lat.coerceIn(-70.0, 70.0) * PI / 180.0)
        return (0 until 8).map { i ->
            val a = i * PI / 4 + PI / 8
            (lon + radius * stretch * cos(a)).toFloat() to (lat + radius * sin(a)).toFloat()
        }
    }

    // code|name|lat|lon|radius in degrees
    private const val DATA = """
AF|Afghanistan|33.9|67.7|4.5
AL|Albania|41.2|20.2|1.0
DZ|Algeria|28.0|1.7|9.0
AO|Angola|-11.2|17.9|6.5
AR|Argentina|-38.4|-63.6|9.0
AM|Armenia|40.1|45.0|0.9
AU|Australia|-25.3|133.8|16.0
AT|Austria|47.5|14.6|1.6
AZ|Azerbaijan|40.1|47.6|1.5
BH|Bahrain|26.0|50.6|0.3
BD|Bangladesh|23.7|90.4|2.0
BY|Belarus|53.7|27.9|2.8
BE|Belgium|50.5|4.5|0.9
BO|Bolivia|-16.3|-63.6|5.5
BA|Bosnia and Herzegovina|43.9|17.7|1.1
BR|Brazil|-14.2|-51.9|17.0
BG|Bulgaria|42.7|25.5|1.7
KH|Cambodia|12.6|105.0|2.2
CM|Cameroon|7.4|12.4|3.8
CA|Canada|56.1|-106.3|20.0
CL|Chile|-35.7|-71.5|4.0
CN|China|35.9|104.2|16.0
CO|Colombia|4.6|-74.3|5.5
CR|Costa Rica|9.7|-83.8|1.0
HR|Croatia|45.1|15.2|1.4
CU|Cuba|21.5|-77.8|2.0
CY|Cyprus|35.1|33.4|0.6
CZ|Czechia|49.8|15.5|1.7
DK|Denmark|56.3|9.5|1.2
DO|Dominican Republic|18.7|-70.2|1.0
EC|Ecuador|-1.8|-78.2|2.6
EG|Egypt|26.8|30.8|5.5
EE|Estonia|58.6|25.0|1.2
ET|Ethiopia|9.1|40.5|5.5
FI|Finland|61.9|25.7|3.5
FR|France|46.2|2.2|4.5
GE|Georgia|42.3|43.4|1.3
DE|Germany|51.2|10.5|3.5
GH|Ghana|7.9|-1.0|2.3
GR|Greece|39.1|21.8|2.3
HK|Hong Kong|22.3|114.2|0.3
HU|Hungary|47.2|19.5|1.7
IS|Iceland|64.9|-19.0|2.5
IN|India|20.6|79.0|12.0
ID|Indonesia|-0.8|113.9|10.0
IR|Iran|32.4|53.7|7.0
IQ|Iraq|33.2|43.7|3.8
IE|Ireland|53.4|-8.2|1.6
IL|Israel|31.0|34.9|0.9
IT|Italy|41.9|12.6|3.5
JP|Japan|36.2|138.3|5.0
JO|Jordan|30.6|36.2|1.8
KZ|Kazakhstan|48.0|66.9|11.0
KE|Kenya|-0.0|37.9|4.0
KW|Kuwait|29.3|47.5|0.7
KG|Kyrgyzstan|41.2|74.8|2.5
LV|Latvia|56.9|24.6|1.5
LB|Lebanon|33.9|35.9|0.5
LY|Libya|26.3|17.2|7.5
LT|Lithuania|55.2|23.9|1.4
LU|Luxembourg|49.8|6.1|0.3
MY|Malaysia|4.2|102.0|4.0
MX|Mexico|23.6|-102.6|9.0
MD|Moldova|47.4|28.4|1.0
MN|Mongolia|46.9|103.8|8.0
MA|Morocco|31.8|-7.1|3.5
NL|Netherlands|52.1|5.3|1.1
NZ|New Zealand|-40.9|174.9|4.0
NG|Nigeria|9.1|8.7|5.0
KP|North Korea|40.3|127.5|1.8
MK|North Macedonia|41.6|21.7|0.8
NO|Norway|60.5|8.5|4.5
OM|Oman|21.5|55.9|3.0
PK|Pakistan|30.4|69.3|6.0
PA|Panama|8.5|-80.8|1.3
PY|Paraguay|-23.4|-58.4|3.5
PE|Peru|-9.2|-75.0|6.5
PH|Philippines|12.9|121.8|4.0
PL|Poland|51.9|19.1|3.0
PT|Portugal|39.4|-8.2|1.6
QA|Qatar|25.4|51.2|0.5
RO|Romania|45.9|25.0|2.5
RU|Russia|61.5|105.3|25.0
SA|Saudi Arabia|23.9|45.1|8.5
RS|Serbia|44.0|21.0|1.6
SG|Singapore|1.4|103.8|0.3
SK|Slovakia|48.7|19.7|1.2
SI|Slovenia|46.2|15.0|0.7
ZA|South Africa|-30.6|22.9|6.5
KR|South Korea|35.9|127.8|1.8
ES|Spain|40.5|-3.7|4.5
LK|Sri Lanka|7.9|80.8|1.3
SD|Sudan|12.9|30.2|7.0
SE|Sweden|60.1|18.6|4.5
CH|Switzerland|46.8|8.2|1.2
SY|Syria|34.8|39.0|2.5
TW|Taiwan|23.7|121.0|1.3
TJ|Tajikistan|38.9|71.3|2.2
TZ|Tanzania|-6.4|34.9|5.0
TH|Thailand|15.9|101.0|4.5
TN|Tunisia|33.9|9.5|2.0
TR|Türkiye|39.0|35.2|5.0
TM|Turkmenistan|38.97|59.6|3.8
UA|Ukraine|48.4|31.2|4.5
AE|United Arab Emirates|23.4|53.8|1.6
GB|United Kingdom|55.4|-3.4|3.5
US|United States|37.1|-95.7|18.0
UY|Uruguay|-32.5|-55.8|2.2
UZ|Uzbekistan|41.4|64.6|4.0
VE|Venezuela|6.4|-66.6|5.5
VN|Vietnam|14.1|108.3|3.5
YE|Yemen|15.6|48.5|3.8
ZM|Zambia|-13.1|27.8|4.5
ZW|Zimbabwe|-19.0|29.2|3.0
"""
}
