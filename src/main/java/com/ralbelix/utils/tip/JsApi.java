package com.ralbelix.utils.tip;

/**
 * An empty public class with no fields or methods.
 */
public class JsApi {
}
