/*
 * Holds a temperature in degrees Celsius and converts it to and from Fahrenheit with F = 9C/5 +
 * 32. Example: 100 °C gives 212 °F, and 98.6 °F gives 37 °C. Both static converters are public, so
 * callers can also convert raw doubles without building an object.
 */
package com.ralrevio.common.datatypes;

public class Temperature {

    private final double degreesCelcius;

    private Temperature(double degreesCelcius) {
        this.degreesCelcius = degreesCelcius;
    }

    public double asDegreesCelcius() {
        return degreesCelcius;
    }

    public double asDegreesFahrenheit() {
        return convertDegreesCelciusToFahrenheit(degreesCelcius);
    }
    
    public static double convertDegreesCelciusToFahrenheit(double celsiusdegrees) {
        return (9.0 * celsiusdegrees) / 5.0 + 32;
    }

    public static double convertDegreesFahrenheitToCelcius(double fahrenheitdegrees) {
        return (fahrenheitdegrees - 32) * 5.0 / 9.0;
    }

    public static Temperature fromDegreesCelcius(double degreesCelcius) {
        return new Temperature(degreesCelcius);
    }

    public static Temperature fromDegreesFahrenheit(double degreesFahrenheit) {
        final double degreesCelsius = convertDegreesFahrenheitToCelcius(degreesFahrenheit);
        return new Temperature(degreesCelsius);
    }

    @Override
    public String toString() {
        // Shows the stored Celsius value with Java's default double formatting, not the
        // two-decimal format used by the other unit types.
        return "Temperature [degC=" + degreesCelcius + "]";
    }

}
