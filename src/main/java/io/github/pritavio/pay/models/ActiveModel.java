/*
 * Plain holder for a numeric code and a device id, set field by field.
 */
package io.github.pritavio.pay.models;

public class ActiveModel {
    public int code;
    public String deviceId;
}
