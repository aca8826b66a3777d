/*
 * Carries a single order id and has no other fields.
 */
package io.github.pritavio.pay.models;

public class PayInfo {
    public String orderId;
}
