/*
 * STAND-IN data for the cloud API (not the real service): El Salvador's 14 departments, their 44
 * municipalities and the 262 districts in them (the territorial order in force since 2024). Codes are
 * the department's two digits, then the district's place in this list.
 */
package cloudstandin

import org.json.JSONArray
import org.json.JSONObject

private val GEO = listOf(
    "01" to "Ahuachapán" to "Norte:Atiquizaya,El Refugio,San Lorenzo,Turín;Centro:Ahuachapán,Apaneca,Concepción de Ataco,Tacuba;Sur:Guaymango,Jujutla,San Francisco Menéndez,San Pedro Puxtla",
    "02" to "Santa Ana" to "Norte:Masahuat,Metapán,Santa Rosa Guachipilín,Texistepeque;Centro:Santa Ana;Este:Coatepeque,El Congo;Oeste:Candelaria de la Frontera,Chalchuapa,El Porvenir,San Antonio Pajonal,San Sebastián Salitrillo,Santiago de la Frontera",
    "03" to "Sonsonate" to "Norte:Juayúa,Nahuizalco,Salcoatitán,Santa Catarina Masahuat;Centro:Sonsonate,Sonzacate,Nahulingo,San Antonio del Monte,Santo Domingo de Guzmán;Este:Izalco,Armenia,Caluco,San Julián,Cuisnahuat,Santa Isabel Ishuatán;Oeste:Acajutla",
    "04" to "Chalatenango" to "Norte:La Palma,Citalá,San Ignacio;Centro:Nueva Concepción,Tejutla,La Reina,Agua Caliente,Dulce Nombre de María,El Paraíso,San Fernando,San Francisco Morazán,San Rafael,Santa Rita;Sur:Chalatenango,Arcatao,Azacualpa,Comalapa,Concepción Quezaltepeque,El Carrizal,La Laguna,Las Vueltas,Las Flores,Nombre de Jesús,Nueva Trinidad,Ojos de Agua,Potonico,San Antonio de la Cruz,San Antonio Los Ranchos,San Francisco Lempa,San Isidro Labrador,San José Cancasque,San Luis del Carmen,San Miguel de Mercedes",
    "05" to "La Libertad" to "Norte:Quezaltepeque,San Matías,San Pablo Tacachico;Centro:San Juan Opico,Ciudad Arce;Oeste:Colón,Jayaque,Sacacoyo,Tepecoyo,Talnique;Este:Antiguo Cuscatlán,Huizúcar,Nuevo Cuscatlán,San José Villanueva,Zaragoza;Costa:Chiltiupán,Jicalapa,La Libertad,Tamanique,Teotepeque;Sur:Comasagua,Santa Tecla",
    "06" to "San Salvador" to "Norte:Aguilares,El Paisnal,Guazapa;Oeste:Apopa,Nejapa;Este:Ilopango,San Martín,Soyapango,Tonacatepeque;Centro:Ayutuxtepeque,Mejicanos,San Salvador,Cuscatancingo,Ciudad Delgado;Sur:Panchimalco,Rosario de Mora,San Marcos,Santo Tomás,Santiago Texacuangos",
    "07" to "Cuscatlán" to "Norte:Suchitoto,San José Guayabal,Oratorio de Concepción,San Bartolomé Perulapía,San Pedro Perulapán;Sur:Cojutepeque,San Rafael Cedros,Candelaria,Monte San Juan,El Carmen,San Cristóbal,Santa Cruz Michapa,San Ramón,El Rosario,Santa Cruz Analquito,Tenancingo",
    "08" to "La Paz" to "Oeste:Cuyultitán,Olocuilta,San Juan Talpa,San Luis Talpa,San Pedro Masahuat,Tapalhuaca,San Francisco Chinameca;Centro:El Rosario,Jerusalén,Mercedes La Ceiba,Paraíso de Osorio,San Antonio Masahuat,San Emigdio,San Juan Tepezontes,San Luis La Herradura,San Miguel Tepezontes,San Pedro Nonualco,Santa María Ostuma,Santiago Nonualco;Este:San Juan Nonualco,San Rafael Obrajuelo,Zacatecoluca",
    "09" to "Cabañas" to "Este:Sensuntepeque,Victoria,Dolores,Guacotecti,San Isidro;Oeste:Ilobasco,Tejutepeque,Jutiapa,Cinquera",
    "10" to "San Vicente" to "Norte:Apastepeque,Santa Clara,San Ildefonso,San Esteban Catarina,San Sebastián,San Lorenzo,Santo Domingo;Sur:San Vicente,Guadalupe,Verapaz,Tepetitán,Tecoluca,San Cayetano Istepeque",
    "11" to "Usulután" to "Norte:Santiago de María,Alegría,Berlín,Mercedes Umaña,Jucuapa,El Triunfo,Estanzuelas,San Buenaventura,Nueva Granada;Este:Usulután,Jucuarán,San Dionisio,Concepción Batres,Santa María,Ozatlán,Tecapán,Santa Elena,California,Ereguayquín;Oeste:Jiquilisco,Puerto El Triunfo,San Agustín,San Francisco Javier",
    "12" to "San Miguel" to "Norte:Ciudad Barrios,Sesori,Nuevo Edén de San Juan,San Gerardo,San Luis de la Reina,Carolina,San Antonio del Mosco,Chapeltique;Centro:San Miguel,Comacarán,Uluazapa,Moncagua,Quelepa,Chirilagua;Oeste:Chinameca,Nueva Guadalupe,Lolotique,San Jorge,San Rafael Oriente,El Tránsito",
    "13" to "Morazán" to "Norte:Arambala,Cacaopera,Corinto,El Rosario,Joateca,Jocoaitique,Meanguera,Perquín,San Fernando,San Isidro,Torola;Sur:Chilanga,Delicias de Concepción,El Divisadero,Gualococti,Guatajiagua,Jocoro,Lolotiquillo,Osicala,San Carlos,San Francisco Gotera,San Simón,Sensembra,Sociedad,Yamabal,Yoloaiquín",
    "14" to "La Unión" to "Norte:Anamorós,Bolívar,Concepción de Oriente,El Sauce,Lislique,Nueva Esparta,Pasaquina,Polorós,San José,Santa Rosa de Lima;Sur:La Unión,San Alejo,Yucuaiquín,Conchagua,Intipucá,El Carmen,Meanguera del Golfo,Yayantique",
)

/** {code, name, districts:[{code, name, municipalityName}]} for each department. */
val geoDepartments: JSONArray by lazy {
    JSONArray(GEO.map { (department, municipalities) ->
        val (code, name) = department
        val districts = municipalities.split(';').flatMap { municipality ->
            val (part, names) = municipality.split(':')
            names.split(',').map { "$name $part" to it }
        }.mapIndexed { i, (municipality, district) ->
            JSONObject().put("code", code + "%02d".format(i + 1)).put("name", district).put("municipalityName", municipality)
        }
        JSONObject().put("code", code).put("name", name).put("districts", JSONArray(districts))
    })
}

fun districtExists(department: String, district: String): Boolean = (0 until geoDepartments.length())
    .map { geoDepartments.getJSONObject(it) }.firstOrNull { it.getString("code") == department }
    ?.getJSONArray("districts")?.let { list -> (0 until list.length()).any { list.getJSONObject(it).getString("code") == district } } == true
