/*
 * The three activation states a check can report, with OTHER_LOGIN kept apart from INACTIVE.
 */
package io.github.pritavio.pay.services;

public enum ActiveStatus {
    ACTIVE, INACTIVE, OTHER_LOGIN
}
