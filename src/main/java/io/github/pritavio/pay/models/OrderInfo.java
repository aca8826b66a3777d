/*
 * Holds an order id and whether that order has been paid.
 */
package io.github.pritavio.pay.models;

public class OrderInfo {
    public String orderId;
    public boolean paid;
}
