/*
 * Holds one price as a double, for example 9.9.
 */
package io.github.pritavio.pay.models;

public class Price {
    public double price;
}
