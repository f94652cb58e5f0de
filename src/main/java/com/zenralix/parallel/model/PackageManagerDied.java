package com.zenralix.parallel.model;

/**
 * Thrown when the package manager could not be reached (its binder died) while a package list was
 * read; the caller may try again.
 */
public class PackageManagerDied extends Exception {
    public PackageManagerDied(Throwable cause) {
        super(cause);
    }
}
