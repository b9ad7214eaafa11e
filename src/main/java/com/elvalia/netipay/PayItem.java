package com.elvalia.netipay;

/**
 * One line of a payment's PayInfo. The payment pages read nothing from it yet.
 */
public class PayItem {
}
