/*
 * Stand-in for PAX's NeptuneLite API, which no registry serves.
 */
package com.pax.dal;

public interface IDAL {
    IPrinter getPrinter();
}
