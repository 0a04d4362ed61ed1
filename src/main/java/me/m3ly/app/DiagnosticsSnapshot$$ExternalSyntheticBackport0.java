/*
 * Declares an empty final class with no fields or methods.
 */
package me.m3ly.app;

public final class DiagnosticsSnapshot$$ExternalSyntheticBackport0 {}
