package de.beltatix.phonerset.data.queries;

import de.beltatix.phonerset.data.models.City;

public final class CityQueries {



    private CityQueries() {
        // Prevent instantiation
    }

    public static String findCity(String cityName) {

        return String.format(
                "SELECT * FROM TH_City WHERE City = '%s' " +
                        "ORDER BY City OFFSET 0 ROWS FETCH FIRST 1 ROWS ONLY",
                escapeSql(cityName));
    }


    public static String addOrUpdateCity(City city) {
        /*
        If the city has an ID, it will be updated
        Otherwise, a new city record will be created.

         */
        String query;



        if (city.getId() != null) {
            query = String.format(
                    "UPDATE TH_City SET City = '%s' WHERE CityID = %d",
                    escapeSql(city.getName()),
                    city.getId()
                    );

        } else {
            query = String.format(
                    "INSERT INTO TH_City(City) VALUES ('%s')",
                    escapeSql(city.getName())
            );
        }

        return query;
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

}
