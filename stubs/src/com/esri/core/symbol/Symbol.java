// Stand-in for the ArcGIS Runtime SDK for Android class com.esri.core.symbol.Symbol, written from the app's callers.
package com.esri.core.symbol;

public abstract class Symbol {
}
