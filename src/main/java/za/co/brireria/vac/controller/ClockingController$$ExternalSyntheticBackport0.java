/*
 * Declares an empty final class with no fields or methods.
 */
package za.co.brireria.vac.controller;

public final class ClockingController$$ExternalSyntheticBackport0 {}
