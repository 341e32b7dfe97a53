package com.quatera.pokey.configuration;

/**
 * The regions of the API servers; {@link BaseUrl} gives each its address.
 */
public enum Region {
    EU
}
