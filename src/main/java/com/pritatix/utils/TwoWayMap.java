package com.pritatix.utils;

import java.util.HashMap;

/**
 * Maps contact values (phone numbers, emails) to their raw contact ids.
 */
public class TwoWayMap<K, V> extends HashMap<K, V> {
}
