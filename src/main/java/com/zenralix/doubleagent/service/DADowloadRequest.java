/*
 * Declares an empty class with no fields and no methods.
 */
package com.zenralix.doubleagent.service;

public class DADowloadRequest {
}
