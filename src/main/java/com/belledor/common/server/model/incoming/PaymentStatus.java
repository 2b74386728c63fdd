/*
 * Payment states, whose constant names must match the payment_status strings exactly.
 */
package com.belledor.common.server.model.incoming;

public enum PaymentStatus {
    free,
    paid,
    god,
    block,
}
